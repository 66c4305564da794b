/*
 * Lets the user set or change the login password, confirmed by an SMS code sent to the account's
 * own number. initData loads the user info first. setUserInfo stores it in mUserInfoObj, picks the
 * title from whether_password and shows the formatted number. Both the code request and the save
 * depend on that stored object. Sending a code starts the same 60-step TimingThread countdown,
 * with onLoading updating the textSendCode label, and a successful save sets result code 8888 and
 * closes the screen 500 ms later.
 */
package com.wt.richcatcloud.ui.member.activity

import android.graphics.Color
import android.os.Handler
import android.view.View
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumButton
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.utils.StringUtils
import org.json.JSONObject

/**
 * 我的-修改密码
 */
class UserChangePwdAct : ProAct(), TimingThread.ITimingThreadListener {
    /**
     * Null until the user info request succeeds; sending a code or saving before then does nothing.
     */
    var mUserInfoObj: JSONObject? = null
    /**
     * Created on the first successful code send and stopped in onDestroy.
     */
    private var mTimingThread: TimingThread? = null

    override fun getLayoutId(): Int {
        return R.layout.act_user_change_pwd
    }

    override fun initView() {
        setTitle("")
        setLineVisible(View.GONE)
    }

    override fun initListener() {
        // No input is checked here because the number comes from the loaded user info, not from a
        // field.
        findViewById<MediumTextView>(R.id.textSendCode).setOnClickListener {
            loadCodeAction()
        }
        findViewById<MediumButton>(R.id.btnSave).setOnClickListener {
            if (editCode.isEmpty()) {
                showToast("请输入短信验证码")
                return@setOnClickListener
            }
            if (editPwd.isEmpty()) {
                showToast("请输入新密码")
                return@setOnClickListener
            }
            if (editPwdAgain.isEmpty()) {
                showToast("请确认新密码")
                return@setOnClickListener
            }
            // Compares the trimmed values, so "abc " and "abc" count as equal, and "abc" is what
            // gets sent.
            if (!editPwd.equals(editPwdAgain)) {
                showToast("两次密码不一致")
                return@setOnClickListener
            }
            if (mUserInfoObj == null) {
                return@setOnClickListener
            }
            showLoading("")
            changePwdAction()
        }
    }

    override fun initData() {
        // The loading indicator appears before the user info request starts.
        showLoading("")
        loadUserInfoAction()
    }

    /**
     * Leading and trailing spaces are dropped from both password fields before they are compared
     * and sent.
     */
    private val editPwd: String
        get() = findViewById<MediumEditView>(R.id.editPwd).text.toString().trim()
    private val editPwdAgain: String
        get() = findViewById<MediumEditView>(R.id.editPwdAgain).text.toString().trim()
    private val editCode: String
        get() = findViewById<MediumEditView>(R.id.editCode).text.toString()

    private fun setUserInfo(obj: JSONObject) {
        mUserInfoObj = obj
        // A whether_password of 0, or a missing key (which optInt reads as 0), selects the
        // set-password title; any other value selects the change-password title.
        if (obj.optInt("whether_password") == 0) {
            findViewById<BoldTextView>(R.id.textChangeTitle).text = "设置登录密码"
        } else {
            findViewById<BoldTextView>(R.id.textChangeTitle).text = "修改登录密码"
        }
        findViewById<MediumTextView>(R.id.textMobile).text =
            "已发送至${StringUtils.PhoneNumberFormat(obj.optString("mobile"))}"
    }

    /**
     * Countdown seconds shared by onStartLoading, onLoading and onDestroy; it is reset to 60 on
     * every start.
     */
    private var mEndTime: Int = 60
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
     * Shows the value, then decrements it: a value of 7 displays 00:07 and leaves 6 for the next
     * tick. At 0 the timer stops and the label reads resend. The trailing decrement then leaves 59
     * until onStartLoading sets 60 again.
     */
    override fun onLoading() {
        var second: String = "00:${mEndTime}"
        if (mEndTime < 10) {
            second = "00:0${mEndTime}"
        }
        findViewById<MediumTextView>(R.id.textSendCode).text =
            String.format(getString(R.string.login_code_endtime), second)
        findViewById<MediumTextView>(R.id.textSendCode).isClickable = false
        if (mEndTime <= 0) {
            mEndTime = 60
            mTimingThread!!.stopThread()
            findViewById<MediumTextView>(R.id.textSendCode).isClickable = true
            findViewById<MediumTextView>(R.id.textSendCode).text = "重新发送"
            findViewById<MediumTextView>(R.id.textSendCode).setTextColor(Color.parseColor("#2C89F0"))
        }
        mEndTime--
    }

    private fun loadUserInfoAction() {
        val httpParams = HttpParams()
        onPostRequestAction(HttpUrls.USER_INFO_URL, httpParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Unlike the other requests, this one makes no code check. The response must
                // contain data and data.userinfo, or the non-null assertion or setUserInfo's
                // non-null parameter throws.
                val dataObj = resObj!!.optJSONObject("data")!!
                setUserInfo(dataObj.optJSONObject("userinfo"))
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    private fun loadCodeAction() {
        // Returns without sending a request until setUserInfo has run.
        val userInfo = mUserInfoObj ?: return
        val httpParams = HttpParams()
        httpParams.put("mobile", userInfo.optString("mobile"))
        // event tells the server the purpose of the code; the change-mobile screen sends
        // changemobile to the same endpoint.
        httpParams.put("event", "resetpwd")
        onPostRequestAction(HttpUrls.CODE_SEND_PHONE_URL, httpParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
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

    private fun changePwdAction() {
        val httpParams = HttpParams()
        httpParams.put("type", "mobile")
        // The !! holds because the save listener returns early while mUserInfoObj is null.
        httpParams.put("mobile", mUserInfoObj!!.optString("mobile"))
        httpParams.put("newpassword", editPwd)
        httpParams.put("captcha", editCode)
        onPostRequestAction(
            HttpUrls.USER_PASSWORD_EDIT_URL,
            httpParams,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    if (jsonObject!!.optInt("code") == 1) {
                        showToast("修改成功")
                        // The screen closes 500 ms after the success toast and returns result code
                        // 8888 to the caller.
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
        // Stops the timer so that no tick reaches this activity's views after it is destroyed.
        if (mTimingThread != null) {
            mTimingThread!!.stopThread()
            mEndTime = 60
        }
    }
}
