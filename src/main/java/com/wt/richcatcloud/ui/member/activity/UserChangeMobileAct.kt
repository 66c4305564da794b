/*
 * Lets the user replace the account's mobile number. It shows the current number taken from the
 * launching intent and checks the new number typed into editMobile. It then asks the server to
 * send an SMS code and submits the new number together with that code. A successful send starts a
 * 60-step countdown on a TimingThread whose ticks reach onLoading and keep textSendCode disabled
 * until the countdown ends. A successful change sets result code 8888 and closes the screen 500 ms
 * later.
 */
package com.wt.richcatcloud.ui.member.activity

import android.graphics.Color
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.library.weight.font.MediumButton
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import org.json.JSONObject

/**
 * 我的-更换手机号
 */
class UserChangeMobileAct : ProAct(), TimingThread.ITimingThreadListener {
    /**
     * Created on the first successful code send and reused by later sends; onDestroy stops it.
     */
    private var mTimingThread: TimingThread? = null

    override fun getLayoutId(): Int {
        return R.layout.act_user_change_mobile
    }

    override fun initView() {
        setTitle("")
        setLineVisible(View.GONE)
        // Hidden at start because the field begins empty; the watcher below shows it once the
        // field has text.
        findViewById<ImageView>(R.id.imgClear).visibility = View.GONE
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.imgClear).setOnClickListener {
            findViewById<MediumEditView>(R.id.editMobile).setText("")
        }
        findViewById<MediumEditView>(R.id.editMobile).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Reads the trimmed field, so input made only of spaces counts as empty and keeps
                // the clear button hidden.
                if (editMobile.isNotEmpty()) {
                    findViewById<ImageView>(R.id.imgClear).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.imgClear).visibility = View.GONE
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        findViewById<MediumTextView>(R.id.textSendCode).setOnClickListener {
            if (editMobile.isEmpty()) {
                showToast("请输入手机号码")
                return@setOnClickListener
            }
            // Only a lower bound is checked on the trimmed value: a 10-character entry is
            // rejected, and 11 or more characters pass.
            if (editMobile.length < 11) {
                showToast("手机号码有误")
                return@setOnClickListener
            }
            loadCodeAction()
        }
        findViewById<MediumButton>(R.id.btnSave).setOnClickListener {
            if (editMobile.isEmpty()) {
                showToast("请输入新手机号")
                return@setOnClickListener
            }
            if (editMobile.length < 11) {
                showToast("新手机号码有误")
                return@setOnClickListener
            }
            if (editCode.isEmpty()) {
                showToast("请输入短信验证码")
                return@setOnClickListener
            }
            showLoading("")
            // The new number and the code are read again inside changeMobileAction when the
            // request is built.
            changeMobileAction()
        }
    }

    override fun initData() {
        findViewById<MediumTextView>(R.id.textMobile).text = "当前手机号：${mobile}"
    }

    /**
     * Throws if the activity was started without extras; a missing "mobile" key gives an empty
     * string.
     */
    private val mobile: String
        get() = intent.extras!!.getString("mobile", "")

    private val editMobile: String
        get() = findViewById<MediumEditView>(R.id.editMobile).text.toString().trim()

    /**
     * Unlike editMobile, this value is not trimmed, so spaces typed around the code are sent as
     * they are.
     */
    private val editCode: String
        get() = findViewById<MediumEditView>(R.id.editCode).text.toString()

    /**
     * Seconds left on the resend countdown; it is set back to 60 each time a countdown starts.
     */
    private var mEndTime: Int = 60
    /**
     * Reuses an existing timer, so a second send restarts the same thread instead of creating
     * another one.
     */
    private fun onStartLoading() {
        if (mTimingThread == null) {
            mTimingThread = TimingThread()
            mTimingThread!!.setThreadDelayMillis(1000)
            mTimingThread!!.setLoadListener(this)
        }
        mEndTime = 60
        mTimingThread!!.startThread()
        findViewById<MediumTextView>(R.id.textSendCode).text =
            String.format(getString(R.string.login_code_endtime), "00:${mEndTime}")
        findViewById<MediumTextView>(R.id.textSendCode).setTextColor(Color.parseColor("#999999"))
        findViewById<MediumTextView>(R.id.textSendCode).isClickable = false
    }

    /**
     * Each tick shows the current value and then decrements it. Because onStartLoading already
     * showed 00:60, the first tick shows 00:60 again, and later ticks show 59 down to 0.
     */
    override fun onLoading() {
        var second: String = "00:${mEndTime}"
        // Pads single digits, so 5 shows as 00:05 while 12 stays 00:12.
        if (mEndTime < 10) {
            second = "00:0${mEndTime}"
        }
        findViewById<MediumTextView>(R.id.textSendCode).text =
            String.format(getString(R.string.login_code_endtime), second)
        findViewById<MediumTextView>(R.id.textSendCode).isClickable = false
        // At zero the timer stops and the label becomes clickable again with the resend text.
        if (mEndTime <= 0) {
            mEndTime = 60
            mTimingThread!!.stopThread()
            findViewById<MediumTextView>(R.id.textSendCode).isClickable = true
            findViewById<MediumTextView>(R.id.textSendCode).text = "重新发送"
            findViewById<MediumTextView>(R.id.textSendCode).setTextColor(Color.parseColor("#2C89F0"))
        }
        // This also runs after the reset above and leaves 59, which onStartLoading overwrites with
        // 60 before the next countdown.
        mEndTime--
    }

    private fun loadCodeAction() {
        val httpParams = HttpParams()
        httpParams.put("mobile", editMobile)
        httpParams.put("event", "changemobile")
        onPostRequestAction(HttpUrls.CODE_SEND_PHONE_URL, httpParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The countdown starts only when the server replies with code 1; any other reply
                // leaves the label clickable, so the user can request again.
                if (jsonObject!!.optInt("code") == 1) {
                    showToast(msg)
                    onStartLoading()
                }
            }

            override fun onRequestError(jsonObject: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    private fun changeMobileAction() {
        val httpParams = HttpParams()
        httpParams.put("mobile", editMobile)
        httpParams.put("captcha", editCode)
        onPostRequestAction(HttpUrls.USER_MOBILE_EDIT_URL, httpParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                if (jsonObject!!.optInt("code") == 1) {
                    showToast("修改成功")
                    // The screen closes 500 ms after the success toast and hands result code 8888
                    // to the caller.
                    Handler().postDelayed({
                        setResult(8888)
                        finish()
                    }, 500)
                }
            }

            override fun onRequestError(jsonObject: JSONObject?) {

            }

            override fun onRequestFinish() {
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping the timer keeps it from calling onLoading on the views of a destroyed activity.
        if (mTimingThread != null) {
            mTimingThread!!.stopThread()
            mEndTime = 60
        }
    }
}
