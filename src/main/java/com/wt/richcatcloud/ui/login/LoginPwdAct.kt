/*
 * Runs the account-and-password login screen, and also offers WeChat login and links to the other
 * login screens. Form login posts the account and password, and WeChat login posts the authorised
 * openid. Both paths end in onLoginSuccess, which stores the user info, uid and token, adds the
 * token as a common OkGo header and opens HomeTabAct. WeChat results arrive through
 * WechatAuthObserver, which forwards each state code to LoginHandler. The handler unregisters the
 * observer and picks the error or success path.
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
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.view.View
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.HttpHeaders
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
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
import kotlinx.android.synthetic.main.act_login_pwd.*
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 *
 *@Describe:账号密码登录
 */
class LoginPwdAct : ProAct() {
    /**
     * Registered with WechatHelper only when the WeChat button is tapped. It is removed by the
     * handler on either outcome and again in onDestroy.
     */
    private val mWechatAuthObserver: WechatAuthObserver = WechatAuthObserver(this)
    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * creates the activity. Observer callbacks are therefore handled on that thread.
     */
    private val mHandler: LoginHandler = LoginHandler(this)
    override fun getLayoutId(): Int {
        return R.layout.act_login_pwd
    }

    override fun initView() {
        setTitle("")
        // The toolbar color matches the screen background color.
        setToolBarColor(Color.parseColor("#F2F3F5"))
        setAgreementText()
        // Hidden at start because the account field starts empty; afterTextChanged toggles it from
        // then on.
        imgClear.visibility=View.GONE
    }

    override fun initData() {
    }

    override fun initListener() {
        imgClear.setOnClickListener{
            editAccount.setText("")
        }
        imgPwdType.setOnClickListener {
            // Compares against the shared singleton instance, so any other transformation counts
            // as visible text and is switched back to hidden.
            if (editPwd.transformationMethod== PasswordTransformationMethod.getInstance()){
                editPwd.transformationMethod=HideReturnsTransformationMethod.getInstance()
                imgPwdType.setImageResource(R.mipmap.pic_pwd_shop_icon)
            }else{
                editPwd.transformationMethod=PasswordTransformationMethod.getInstance()
                imgPwdType.setImageResource(R.mipmap.pic_pwd_hide_icon)
            }
            // Swapping the transformation method can move the cursor, so it is put back at the end
            // of the password.
            editPwd.setSelection(getPassword().length)
        }
        btnLogin.setOnClickListener {
            // Checks run in order: agreement ticked, then a non-blank account, then a non-empty
            // password. Only the first failure is reported.
            if (!checkBox.isChecked){
                showToast("请阅读并同意《用户协议》与《隐私政策》")
                return@setOnClickListener
            }
            if (getAccount().isEmpty()){
                showToast("请输入登录账号")
                return@setOnClickListener
            }
            if (getPassword().isEmpty()){
                showToast("请输入登录密码")
                return@setOnClickListener
            }
           onLoginAction()
        }
        phoneLayout.setOnClickListener {
            onIntent(LoginPhoneAct::class.java)
            finish()
        }
        wxLayout.setOnClickListener {
            // WeChat must be installed before the agreement is even checked.
            if (!WechatHelper.getInstance().isAvailable) {
                showToast("请下载并安装微信APP")
                return@setOnClickListener
            }
            if (!checkBox.isChecked){
                showToast("请阅读并同意《用户协议》与《隐私政策》")
                return@setOnClickListener
            }
            showLoading("")
            // The observer is added before authorisation starts, so the state change it reports
            // can reach the handler.
            WechatHelper.getInstance().addWechatObserver(mWechatAuthObserver)
            WechatHelper.getInstance().authorizeByWechat()
        }
        codeLayout.setOnClickListener {
            onIntent(LoginCodeAct::class.java)
            finish()
        }
        editAccount.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // The trimmed account is used, so a field holding only spaces still hides the
                // clear icon.
                if (getAccount().isNotEmpty()){
                    imgClear.visibility=View.VISIBLE
                }else{
                    imgClear.visibility=View.GONE
                }
            }
        })
    }

    /**
     * Builds the agreement line with three clickable ranges. For the 20-character string, 0–7 is
     * the lead-in, 7–13 is 《用户协议》 and 14–20 is 《隐私政策》. Character 13 (与) has no span.
     */
    private fun setAgreementText() {
        var textContent = "我已阅读并同意《用户协议》与《隐私政策》"
        var spannableString = SpannableString(textContent)
        spannableString.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#666666")
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
               // Tapping the lead-in text flips the checkbox, the same as tapping the box itself.
               checkBox.isChecked=!checkBox.isChecked
            }
        }, 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#2C89F0")
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                var bundle = Bundle()
                // WebViewAct is opened with type 1 for the user agreement and type 2 for the
                // privacy policy.
                bundle.putInt("type", 1)
                onIntent(WebViewAct::class.java, bundle)
            }
        }, 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE

        )//用户协议
        spannableString.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#2C89F0")
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                var bundle = Bundle()
                bundle.putInt("type", 2)
                onIntent(WebViewAct::class.java, bundle)
            }
        }, 14, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)//隐私政策

        // ClickableSpan onClick only fires when the TextView uses a movement method like this one.
        textAgreement.movementMethod = LinkMovementMethod.getInstance()
        // Each span sets its own color in updateDrawState after calling super, so that color
        // overrides this link color.
        textAgreement.setLinkTextColor(Color.parseColor("#00000000"))
        textAgreement.text = spannableString
    }

    /**
     * The account is trimmed but the password is sent exactly as typed, including any spaces.
     */
    private fun getAccount()=editAccount.text.toString().trim()
    private fun getPassword()=editPwd.text.toString()

    private fun onLoginAction() {
        showLoading("")
       var params: HttpParams = HttpParams()
        params.put("account", getAccount())
        params.put("password", getPassword())
        onPostRequestAction(HttpUrls.LOGIN_PWD_URL, params, object : IRequestCallback {
            override fun onRequestError(response: JSONObject?) {
                // The toast text comes from the response's msg field.
                var msg=response!!.optString("msg")
                showToast(msg)
            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Only a response code of 1 is treated as a login. Any other code here does
                // nothing in this callback.
                if (jsonObject!!.optInt("code") == 1) {
                    hideLoading()
                    showToast(msg)
                    // The data object must be present on success. Its userinfo field is passed on
                    // as a raw JSON string.
                    var jsonObjectData=jsonObject.optJSONObject("data")!!
                    var jsonUserInfo=jsonObjectData.optString("userinfo")
                    onLoginSuccess(jsonUserInfo)
                }
            }
            override fun onRequestFinish() {

            }
        })
    }

    /**
     * Persists the whole userinfo string first, then pulls id and token out of it. A missing field
     * is stored as an empty string.
     */
    private fun onLoginSuccess(result: String) {
        SPUtils.put(Configs.Keys.USER_INFO, result)
        var jsonObject = JSONObject(result)
        var id = jsonObject.optString("id")
        SPUtils.put(Configs.Keys.UID,id)
        var token = jsonObject.optString("token")
        SPUtils.put(Configs.Keys.TOKEN, token)
        // The header value is read through getToken() after TOKEN has been stored. Later OkGo
        // requests then carry it.
        OkGo.getInstance().addCommonHeaders( HttpHeaders("token", getToken()));
        closeAllactivity(LoginPwdAct::class.java)
        onIntent(HomeTabAct::class.java)
        finish()
    }

    /**
     * Keeps a strong reference to the activity and only forwards the state code as the message
     * what. All handling is left to LoginHandler.
     */
    private class WechatAuthObserver(val mAct: LoginPwdAct) : WechatObserver() {
        override fun handleStateChange(data: Int) {
            mAct.mHandler.sendEmptyMessage(data)
        }
    }

     /**
      * Holds the activity only weakly, so queued messages do not keep a finished activity alive.
      */
     class LoginHandler(activity:LoginPwdAct) :  Handler() {
        private var mActivityRef: WeakReference<LoginPwdAct> = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            // The message is dropped if the activity has already been collected.
            var activity: LoginPwdAct = mActivityRef.get()?: return
            when (msg.what) {
                // 微信授权失败
                167 -> {
                    WechatHelper.getInstance().removeWechatObserver(activity.mWechatAuthObserver)
                    activity.wechatAuthError()
                }
                // 微信授权成功
                166 -> {
                    WechatHelper.getInstance().removeWechatObserver(activity.mWechatAuthObserver)
                    activity.wechatAuthSuccess()
                }
            }
        }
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
        // These values are read from what WechatInfoSPHelper stored during authorisation.
        HHLog.e("unionid :" + WechatInfoSPHelper.getWechatUnionid())
        HHLog.e("wx_openid :" + WechatInfoSPHelper.getWechatOpenid())
        HHLog.e("nickname :" + WechatInfoSPHelper.getWechatUserNickname())
        HHLog.e("wx_headimg :" + WechatInfoSPHelper.getWechatHeadimgurl())
        HHLog.e("sex :" + WechatInfoSPHelper.getWechatSex())
        HHLog.e("mobile :" + WechatInfoSPHelper.getWechatUserNickname())
        loginWXAction()
    }

    private fun loginWXAction() {
        showLoading("")
        var params: HttpParams = HttpParams()
        // Only the openid is sent. The server decides whether that WeChat account is already
        // linked.
        params.put("openid", WechatInfoSPHelper.getWechatOpenid())
        onPostRequestAction(HttpUrls.LOGIN_WEICHAT_URL, params, object : IRequestCallback {
            override fun onRequestError(response: JSONObject?) {

            }
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                // A 404 code sends the user to the mobile-binding screen with verifyType 3. This
                // screen stays open in that case.
                if (jsonObject!!.optInt("code")==404){
                    var bundle=Bundle()
                    bundle.putInt("verifyType",3)
                    onIntent(LoginWeChatBindMoblieAct::class.java, bundle)
                    return
                }
                // A success without a data object ends quietly, with no navigation.
                var jsonObjectData=jsonObject.optJSONObject("data") ?: return
                var jsonUserInfo=jsonObjectData.optString("userinfo")
                onLoginSuccess(jsonUserInfo)
            }
            override fun onRequestFinish() {
            }
        })
    }
    override fun onDestroy() {
        super.onDestroy()
        // Removes the observer in case the activity closes before any authorisation result
        // arrives.
        WechatHelper.getInstance().removeWechatObserver(mWechatAuthObserver)
    }
}
