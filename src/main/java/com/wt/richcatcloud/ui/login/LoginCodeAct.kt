/*
 * Runs the login screen where a user signs in with a phone number and an SMS code, or switches to
 * WeChat, phone or password login. A send-code request that returns code 1 starts a one-second
 * TimingThread countdown, which calls back into onLoading to show the remaining seconds on the
 * send button. A login request that returns code 1 stores the user info and token, then opens the
 * home screen. For WeChat, an observer is registered before authorization starts and forwards each
 * state integer to LoginHandler, which detaches the observer and branches to success or failure.
 */
package com.wt.richcatcloud.ui.login

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.HttpHeaders
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.thread.TimingThread
import com.wt.richcatcloud.R
import com.wt.richcatcloud.config.Configs
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.member.activity.WebViewAct
import com.wt.richcatcloud.ui.tab.HomeTabAct
import com.wt.richcatcloud.utils.wxhelper.WechatHelper
import com.wt.richcatcloud.utils.wxhelper.WechatInfoSPHelper
import com.wt.richcatcloud.utils.wxhelper.observable.WechatObserver
import kotlinx.android.synthetic.main.act_login_code.*
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * @类名称：  LoginCodeAct
 * @类描述：  登录页面——验证码
 */
class LoginCodeAct : ProAct(), TimingThread.ITimingThreadListener {

    //定时发送验证码用
    private var mTimingThread: TimingThread? = null
    /**
     * Seconds left in the send-code countdown: reset to 60 when a countdown starts and decremented
     * once per onLoading tick.
     */
    private var mEndTime = 60

    /**
     * The observer holds a direct reference to this activity, so it is detached on the first auth
     * result and again in onDestroy.
     */
    private val mWechatAuthObserver = LoginCodeAct.WechatAuthObserver(this@LoginCodeAct)
    /**
     * Built during activity construction with the no-argument Handler constructor, so it binds to
     * the main looper and handleMessage runs on the UI thread.
     */
    private val mHandler = LoginCodeAct.LoginHandler(this@LoginCodeAct)

    override fun getLayoutId(): Int {
        return R.layout.act_login_code
    }

    override fun initData() {
    }


    //初始化
    override fun initView() {
        setTitle("")
        setToolBarColor(Color.parseColor("#F2F3F5"))

        //设置协议内容
        setAgreementText()

        //清空输入框按钮隐藏
        imgClear.visibility = View.GONE
    }

    //设置监听
    override fun initListener() {

        imgClear.setOnClickListener {
            editMobile.setText("")
        }

        //获取验证码
        textSendCode.setOnClickListener {

            // The agreement box is checked first, so an unchecked box blocks sending even when the
            // number is valid.
            if (!checkBox.isChecked) {
                showToast("请阅读并同意《用户协议》与《隐私政策》")
                return@setOnClickListener
            }
            if (getPhoneNumber().isEmpty()) {
                showToast("请输入手机号码")
                return@setOnClickListener

            }
            // Only short input is rejected: the trimmed number must have at least 11 characters,
            // and longer input passes through.
            if (getPhoneNumber().length < 11) {
                showToast("手机号码有误")
                return@setOnClickListener
            }

            //开始发送验证码
            loadCodeAction()
        }

        //登录
        btnLogin.setOnClickListener {
            if (!checkBox.isChecked) {
                showToast("请阅读并同意《用户协议》与《隐私政策》")
                return@setOnClickListener
            }
            if (getPhoneNumber().isEmpty()) {
                showToast("请输入手机号码")
                return@setOnClickListener
            }
            if (getPhoneNumber().length < 11) {
                showToast("手机号码有误")
                return@setOnClickListener
            }
            // The code is not trimmed here, so whitespace-only input counts as non-empty.
            if (getEditCode().isEmpty()) {
                showToast("请输入验证码")
                return@setOnClickListener
            }

            //开始登录
            onLoginAction()
        }

        //手机号登录
        phoneLayout.setOnClickListener {
            onIntent(LoginPhoneAct::class.java)
            finish()
        }


        //微信登录
        wxLayout.setOnClickListener {
            // 未安装
            if (!WechatHelper.getInstance().isAvailable) {
                showToast("请下载并安装微信APP")
                return@setOnClickListener
            }

            if (!checkBox.isChecked) {
                showToast("请阅读并同意《用户协议》与《隐私政策》")
                return@setOnClickListener
            }

            showLoading("")
            // The observer is added before authorizeByWechat so that a result delivered during the
            // call is not missed.
            WechatHelper.getInstance().addWechatObserver(mWechatAuthObserver)
            WechatHelper.getInstance().authorizeByWechat()
        }

        //帐号登录
        pwdLayout.setOnClickListener {
            onIntent(LoginPwdAct::class.java)
            finish()
        }

        editMobile.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                //输入内容的长度大于0，显示清除按钮；
                if (getPhoneNumber()!!.isNotEmpty()) {
                    imgClear.visibility = View.VISIBLE
                } else {
                    imgClear.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(
                p0: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(p0: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

    }


    /**
     *  *设置注册协议文本
     */
    private fun setAgreementText() {
        // The span offsets below depend on this exact text: 0–7 is 我已阅读并同意, 7–13 is 《用户协议》, and
        // 14–20 is 《隐私政策》. Index 13 (与) stays plain. Changing the wording means recomputing all
        // three ranges.
        val builder: SpannableString =
            SpannableString("我已阅读并同意《用户协议》与《隐私政策》")

        //设置我已阅读并同意 文字颜色
        builder.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                // super applies the default link styling first, and the lines after it then
                // override the color and underline.
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#666666")
                ds.isUnderlineText = false //去除下划线

            }

            override fun onClick(widget: View) {
                //checkBox按钮操作
                checkBox.setChecked(!checkBox.isChecked())
            }
        }, 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        //设置 用户协议 字体颜色 和 点击事件
        builder.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#2C89F0")
                ds.isUnderlineText = false //去除下划线

            }

            override fun onClick(widget: View) {
                // 代表是用户协议
                val bundle = Bundle()
                // WebViewAct receives type 1 here and type 2 for the privacy policy span, so these
                // values must match what it reads.
                bundle.putInt("type", 1)
                onIntent(WebViewAct::class.java, bundle)
            }
        }, 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        //设置 隐私政策 字体颜色 和 点击事件
        builder.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#2C89F0")
                ds.isUnderlineText = false //去除下划线

            }

            override fun onClick(widget: View) {
                // 代表是隐私政策
                val bundle = Bundle()
                bundle.putInt("type", 2)
                onIntent(WebViewAct::class.java, bundle)
            }
        }, 14, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        //设定值
        textAgreement.setMovementMethod(LinkMovementMethod.getInstance())
        textAgreement.setLinkTextColor(Color.parseColor("#00000000"));
        textAgreement.text = builder
    }

    /**
     * 获取手机号码
     */
    private fun getPhoneNumber(): String {
        // The number is trimmed, so surrounding spaces affect neither the emptiness check nor the
        // 11-character check.
        return editMobile!!.text.toString().trim()
    }

    /**
     * 获取验证码
     */
    private fun getEditCode(): String {
        return editCode!!.text.toString()
    }


    /**
     * 发送验证码 倒计时
     */
    private fun onStartLoading() {
        // The thread is created and wired to this listener only once; later calls reuse it and
        // only reset the counter and restart it.
        if (mTimingThread == null) {
            mTimingThread = TimingThread()
            mTimingThread!!.setThreadDelayMillis(1000)
            mTimingThread!!.setLoadListener(this)
        }
        mEndTime = 60
        mTimingThread!!.startThread()
        // Shows 00:60 immediately, before the first tick arrives.
        textSendCode.text = String.format(getString(R.string.login_code_endtime), "00:60")
        textSendCode.setTextColor(Color.parseColor("#999999"))
        textSendCode.isClickable = false
    }

    /**
     * Each tick formats mEndTime as 00:SS. For example, 9 becomes 00:09 and 42 stays 00:42.
     */
    override fun onLoading() {
        var endTime = "00:$mEndTime"
        if (mEndTime < 10) {
            endTime = "00:0$mEndTime"
        }
        textSendCode.text = String.format(getString(R.string.login_code_endtime), endTime)
        textSendCode.isClickable = false

        //倒计时时间为0的时候，则停止线程、并重置mEndTime
        if (mEndTime <= 0) {
            mEndTime = 60
            mTimingThread!!.stopThread()
            textSendCode.isClickable = true
            textSendCode.text = "重新发送"
            textSendCode.setTextColor(Color.parseColor("#2C89F0"))
        }

        mEndTime--
    }


    /**
     * 登录成功
     */
    private fun onLoginSuccess(result: String) {
        // The userinfo string is stored as received and then parsed separately to pull out id and
        // token.
        SPUtils.put(Configs.Keys.USER_INFO, result)
        val jObject = JSONObject(result)
        SPUtils.put(Configs.Keys.UID, jObject.optString("id"))
        SPUtils.put(Configs.Keys.TOKEN, jObject.optString("token"))
        // Adds a token header to OkGo's common headers, so later requests through OkGo carry it.
        OkGo.getInstance().addCommonHeaders(HttpHeaders("token", token))
        //关闭之前所有的activity
        closeAllactivity(com.wt.richcatcloud.ui.login.LoginCodeAct::class.java)

        // Opens the home screen and finishes this activity, so Back does not return to login.
        onIntent(HomeTabAct::class.java)
        finish()
    }


    /**
     * 微信授权失败
     */
    private fun wechatAuthError() {
        hideLoading()
        showToast("授权失败")
    }

    /**
     * 微信授权成功
     */
    private fun wechatAuthSuccess() {
        HHLog.e("unionid :" + WechatInfoSPHelper.getWechatUnionid())
        HHLog.e("wx_openid :" + WechatInfoSPHelper.getWechatOpenid())
        HHLog.e("nickname :" + WechatInfoSPHelper.getWechatUserNickname())
        HHLog.e("wx_headimg :" + WechatInfoSPHelper.getWechatHeadimgurl())
        HHLog.e("sex :" + WechatInfoSPHelper.getWechatSex())
        HHLog.e("mobile :" + WechatInfoSPHelper.getWechatUserNickname())

        // Logs the stored WeChat profile fields, then logs in with the saved openid.
        loginWXAction()
    }


    /**
     * 获取验证码接口
     */
    private fun loadCodeAction() {
        val params = HttpParams()
        params.put("mobile", getPhoneNumber())
        // The event value mobilelogin tells the server what kind of code to send.
        params.put("event", "mobilelogin")

        onPostRequestAction(HttpUrls.CODE_SEND_PHONE_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The countdown starts only when the server returns code 1; the error callback is
                // empty, so failures show no message from here.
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
     * 手机登录接口
     */
    private fun onLoginAction() {
        showLoading("")
        val params = HttpParams()
        params.put("mobile", getPhoneNumber())
        params.put("captcha", getEditCode())

        onPostRequestAction(HttpUrls.LOGIN_CODE_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                if (jsonObject!!.optInt("code") == 1) {
                    hideLoading()
                    showToast(msg)
                    // Assumes data.userinfo is present in a code 1 response, because the !! throws
                    // if data is missing.
                    onLoginSuccess(jsonObject.optJSONObject("data")!!.optString("userinfo"))
                }
            }

            override fun onRequestError(response: JSONObject?) {
                val msg = response!!.optString("msg")
                showToast(msg)
            }

            override fun onRequestFinish() {}
        })
    }


    /**
     * 微信登录接口
     */
    private fun loginWXAction() {
        showLoading("")
        val params = HttpParams()
        params.put("openid", WechatInfoSPHelper.getWechatOpenid())

        onPostRequestAction(HttpUrls.LOGIN_WEICHAT_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The server message is shown whatever the code is.
                showToast(msg)

                // Code 404 opens the phone-binding screen with verifyType 3 and keeps this
                // activity open. Code 1 completes login. Any other code only shows the toast.
                if (jsonObject!!.optInt("code") == 404) {//需要绑定手机号
                    val bundle = Bundle()
                    bundle.putInt("verifyType", 3)
                    onIntent(LoginWeChatBindMoblieAct::class.java, bundle)

                } else if (jsonObject.optInt("code") == 1) {//不需要绑定手机号

                    //登录成功，跳转到首页
                    onLoginSuccess(jsonObject.optJSONObject("data")!!.optString("userinfo"))
                }

            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }


    /**
     * Stops the countdown so ticks no longer reach a destroyed activity, and detaches the WeChat
     * observer in case no auth result arrived.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mTimingThread != null) {
            mTimingThread!!.stopThread()
            mEndTime = 60
        }

        WechatHelper.getInstance().removeWechatObserver(mWechatAuthObserver)
    }


    /**
     * 微信授权相关
     */
    private class WechatAuthObserver(activity: LoginCodeAct) : WechatObserver() {
        val mAct: LoginCodeAct = activity

        /**
         * Posts the state integer as the message what value, moving handling onto the handler's
         * thread.
         */
        override fun handleStateChange(data: Int) {
            mAct.mHandler.sendEmptyMessage(data)
        }
    }

    class LoginHandler(activity: LoginCodeAct) : Handler() {
        private val mActivityRef: WeakReference<LoginCodeAct>

        init {
            mActivityRef = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            // Returns without doing anything if the activity has already been garbage collected.
            val activity = mActivityRef!!.get() ?: return
            // 166 is handled as auth success and 167 as auth failure. Other values are ignored,
            // and in that case the observer stays registered.
            when (msg.what) {
                // 授权成功
                166 -> {
                    WechatHelper.getInstance().removeWechatObserver(activity.mWechatAuthObserver)
                    activity.wechatAuthSuccess()
                }
                // 授权失败
                167 -> {
                    WechatHelper.getInstance().removeWechatObserver(activity.mWechatAuthObserver)
                    activity.wechatAuthError()
                }
            }
        }
    }


}
