/*
 * Binds a WeChat login to a phone number: the user requests a bind code for the entered number,
 * submits that code, and once the server accepts it, logs in using the stored WeChat profile plus
 * the number. Control runs from the send-code click to loadCodeAction, which starts a 60-second
 * countdown only on a response code of 1. The login click runs onVerifyCodeAction, then
 * loginWXAction, then onLoginSuccess, and each step runs only after the previous one succeeds.
 * mTimingThread and mEndTime hold the countdown state, which onStartLoading, onLoading and
 * onDestroy share.
 */
package com.wt.richcatcloud.ui.login

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.HttpHeaders
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.library.weight.font.MediumButton
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.config.Configs
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.tab.HomeTabAct
import com.wt.richcatcloud.utils.wxhelper.WechatInfoSPHelper
import org.json.JSONObject

class LoginWeChatBindMoblieAct : ProAct(), TimingThread.ITimingThreadListener {
    override fun getLayoutId(): Int = R.layout.act_login_bind_phone

    override fun initView() {
        setTitle("")
        // The clear icon starts hidden and is shown only while the mobile field has text, as the
        // watcher below decides.
        findViewById<ImageView>(R.id.imgClear).visibility = View.GONE
    }

    override fun initData() {}

    override fun initListener() {
        findViewById<ImageView>(R.id.imgClear).setOnClickListener {
            findViewById<MediumEditView>(R.id.editMobile).setText("")
        }
        findViewById<MediumTextView>(R.id.textSendCode).setOnClickListener {
            // Only emptiness and a minimum of 11 characters are checked, so longer input or
            // non-digit input still reaches the server.
            if (0 == phoneNumber.length) {
                showToast("请输入手机号码")
                return@setOnClickListener
            }
            if (phoneNumber.length < 11) {
                showToast("手机号码有误")
                return@setOnClickListener
            }
            loadCodeAction()
        }
        findViewById<MediumButton>(R.id.btnLogin).setOnClickListener {
            if (0 == phoneNumber.length) {
                showToast("请输入手机号码")
                return@setOnClickListener
            }
            if (phoneNumber.length < 11) {
                showToast("手机号码有误")
                return@setOnClickListener
            }
            // The code is only checked for emptiness here and is left for the server to verify.
            if (0 == editCode.length) {
                showToast("请输入验证码")
                return@setOnClickListener
            }
            onVerifyCodeAction()
        }
        findViewById<MediumEditView>(R.id.editMobile).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Reads the trimmed field, so input made only of spaces keeps the clear icon hidden.
            override fun afterTextChanged(s: Editable) {
                if (phoneNumber.isNotEmpty()) {
                    findViewById<ImageView>(R.id.imgClear).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.imgClear).visibility = View.GONE
                }
            }
        })
    }

    /**
     * Read fresh from the field on each access, so every request sends the number as it is at that
     * moment.
     */
    private val phoneNumber: String
        get() = findViewById<MediumEditView>(R.id.editMobile).text.toString().trim()

    private fun loginWXAction() {
        showLoading("")
        val params = HttpParams()
        // The profile fields come from WechatInfoSPHelper, so the WeChat authorization must have
        // stored them before this screen is used.
        params.put("openid", WechatInfoSPHelper.getWechatOpenid())
        params.put("mobile", phoneNumber)
        params.put("nickname", WechatInfoSPHelper.getWechatUserNickname())
        params.put("avatar", WechatInfoSPHelper.getWechatHeadimgurl())
        params.put("gender", WechatInfoSPHelper.getWechatSex())
        onPostRequestAction(HttpUrls.LOGIN_WEICHAT_URL, params, object : IRequestCallback {
            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The server message is shown even when the code is not 1.
                showToast(msg)
                // Login proceeds only for a response code of 1 with a data object; any other
                // response leaves the user on this screen.
                if (jsonObject == null || jsonObject.optInt("code") != 1) return
                val data = jsonObject.optJSONObject("data") ?: return
                // The userinfo value is passed on as a raw JSON string, which onLoginSuccess
                // stores and parses again.
                val userinfo = data.optString("userinfo")
                onLoginSuccess(userinfo)
            }

            override fun onRequestFinish() {}
        })
    }

    private val editCode: String
        get() = findViewById<MediumEditView>(R.id.editCode).getText().toString()

    /**
     * Persists the whole user info, then its id and token, so later screens can read each key on
     * its own.
     */
    private fun onLoginSuccess(result: String) {
        SPUtils.put(Configs.Keys.USER_INFO, result)
        val `object` = JSONObject(result)
        SPUtils.put(Configs.Keys.UID, `object`.optString("id"))
        SPUtils.put(Configs.Keys.TOKEN, `object`.optString("token"))
        // Attaches the token header to all later OkGo requests in this process.
        OkGo.getInstance().addCommonHeaders(HttpHeaders("token", token))
        // Clears the login screens before opening the home tab, so Back does not return to login.
        closeAllactivity(LoginCodeAct::class.java)
        onIntent(HomeTabAct::class.java)
        finish()
    }

    private var mTimingThread: TimingThread? = null
    /**
     * Seconds left in the resend countdown, reset to 60 each time a code is sent.
     */
    private var mEndTime = 60

    override fun onDestroy() {
        // Stops the countdown so its listener does not update this activity after it is destroyed.
        mTimingThread?.stopThread()
        super.onDestroy()
    }

    private fun onStartLoading() {
        // The thread is created once and reused, so a later resend restarts the same ticker with a
        // one-second delay.
        if (null == mTimingThread) {
            mTimingThread = TimingThread()
            mTimingThread!!.setThreadDelayMillis(1000)
            mTimingThread!!.setLoadListener(this)
        }
        mEndTime = 60
        mTimingThread!!.startThread()
        findViewById<MediumTextView>(R.id.textSendCode).setText(String.format(getString(R.string.login_code_endtime), "00:60"))
        findViewById<MediumTextView>(R.id.textSendCode).setTextColor(Color.parseColor("#999999"))
        // The button stays unclickable until onLoading sees the countdown reach zero.
        findViewById<MediumTextView>(R.id.textSendCode).setClickable(false)
    }

    override fun onLoading() {
        // Pads single digits, for example 9 shows as 00:09 and 0 as 00:00.
        var endTime = "00:$mEndTime"
        if (mEndTime < 10) endTime = "00:0$mEndTime"
        findViewById<MediumTextView>(R.id.textSendCode).setText(String.format(getString(R.string.login_code_endtime), endTime))
        findViewById<MediumTextView>(R.id.textSendCode).setClickable(false)
        // At zero the ticker stops and the button becomes clickable again with resend text.
        if (mEndTime <= 0) {
            mEndTime = 60
            mTimingThread!!.stopThread()
            findViewById<MediumTextView>(R.id.textSendCode).setClickable(true)
            findViewById<MediumTextView>(R.id.textSendCode).setText("重新发送")
            findViewById<MediumTextView>(R.id.textSendCode).setTextColor(Color.parseColor("#2C89F0"))
        }
        // Runs after the display update, so each tick shows the value before counting down.
        mEndTime--
    }

    /**
     * 加载验证码
     */
    private fun loadCodeAction() {
        val params = HttpParams()
        params.put("mobile", phoneNumber)
        // The bind event must match the one sent in onVerifyCodeAction, which checks the same
        // mobile and code.
        params.put("event", "bind")
        onPostRequestAction(HttpUrls.CODE_SEND_PHONE_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The countdown starts only when the server reports code 1; on failure the button
                // stays clickable.
                if (jsonObject!!.optInt("code") == 1) {
                    showToast(msg)
                    onStartLoading()
                }
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    /**
     * 校验验证码
     */
    private fun onVerifyCodeAction() {
        val params = HttpParams()
        params.put("mobile", phoneNumber)
        params.put("event", "bind")
        params.put("captcha", editCode)
        onPostRequestAction(HttpUrls.CODE_CHECK_PHONE_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The WeChat login request is sent only after the server accepts the code.
                if (jsonObject!!.optInt("code") == 1) {
                    loginWXAction()
                }
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }
}
