/*
 * Runs one-tap phone-number login through GenAuthnHelper, with code login, password login and
 * WeChat login as alternatives. initData checks the phone-state permission and then prefetches
 * phone info. On a 103000 result, loginPhoneAuth builds the auth page theme once, wires the custom
 * buttons and starts loginAuth. The returned token is posted to the server, and a code of 1 leads
 * to onLoginSuccess, which stores the user and opens HomeTabAct. For WeChat, the observer forwards
 * state codes to LoginHandler on the main thread, which unregisters the observer and then posts
 * the stored openid or reports failure.
 */
package com.wt.richcatcloud.ui.login

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.cmic.gen.sdk.auth.GenAuthnHelper
import com.cmic.gen.sdk.view.GenAuthThemeConfig
import com.cmic.gen.sdk.view.GenCheckBoxListener
import com.cmic.gen.sdk.view.GenLoginClickListener
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.HttpHeaders
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.config.Configs
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.tab.HomeTabAct
import com.wt.richcatcloud.utils.dialog.TipsDialog
import com.wt.richcatcloud.utils.wxhelper.WechatHelper
import com.wt.richcatcloud.utils.wxhelper.WechatInfoSPHelper
import com.wt.richcatcloud.utils.wxhelper.observable.WechatObserver

import java.lang.ref.WeakReference

import org.json.JSONObject

class LoginPhoneAct : ProAct() {
    /**
     * Only this permission is requested; getPhoneInfo waits until it is held.
     */
    private val permissionsGroups = arrayOf(Manifest.permission.READ_PHONE_STATE)
    /**
     * Assigned in initView; any earlier access, including from the dialog or callbacks, would
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var mAuthnHelper: GenAuthnHelper
    /**
     * Stays null until the first initAuthActivityConfigs call, so it acts as a flag that the theme
     * is built and handed to the helper only once.
     */
    private var mAuthConfigBuilder: GenAuthThemeConfig.Builder? = null
    /**
     * Built once with the activity so the same instance can be added to and removed from
     * WechatHelper.
     */
    private val mWechatAuthObserver = WechatAuthObserver(this)
    /**
     * Created during construction on the main thread, so its messages are handled there.
     */
    private val mHandler = LoginHandler(this)


    override fun initView() {
        setToolBarColor(Color.parseColor("#F5F5F5"))

        mAuthnHelper = GenAuthnHelper.getInstance(App.getApp())
        // The page-in callback only logs, and only for this one code.
        mAuthnHelper.setPageInListener { code, _ ->
            if (code == "200087") {
                HHLog.e("initSDK page in---------------")
            }
        }
        GenAuthnHelper.setDebugMode(true)
    }

    override fun initListener() {}
    override fun initData() {
        // If the permission is missing, the flow continues in onGranted or onDenied after the
        // request.
        if (isHasPermissions(permissionsGroups)) {
            getPhoneInfo()
        } else {
            hasRequestPermissions(permissionsGroups)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.include_empty
    }

    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
        super.onGranted(permissions, all)
        // Granting continues the same path as when the permission was already held.
        getPhoneInfo()
    }

    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
        super.onDenied(permissions, never)
        // Denial ends one-tap login; the dialog offers code login or closes the screen.
        showErrorTipsDialog()
    }

    /**
     * The theme is built at most once, but the click handlers below are re-attached on every call
     * to the view stored in the helper's config.
     */
    private fun initAuthActivityConfigs() {

        if (mAuthConfigBuilder == null) {

            // Used only as the parent for inflation with attachToRoot false, so the root layout
            // params of act_login_phone resolve while the view itself goes to the SDK unattached.
            val mRlRoot = RelativeLayout(this@LoginPhoneAct)
            // -1 is MATCH_PARENT for both width and height.
            mRlRoot.setLayoutParams(
                RelativeLayout.LayoutParams(-1, -1)
            )

            // The inflated act_login_phone becomes the auth page content; backLayout, wxLayout,
            // codeLayout and pwdLayout are looked up in it further down.
            val builder = GenAuthThemeConfig.Builder()
                .setStatusBar(
                    Color.parseColor("#F5F5F5"),
                    true
                )
                .setAuthContentView(
                    layoutInflater.inflate(
                        R.layout.act_login_phone,
                        mRlRoot,
                        false
                    )
                )
                .setNavTextSize(17) // 导航栏标题字体大小
                .setNavTextColor(Color.parseColor("#333333")) // 导航栏标题字体颜色
                .setNavColor(Color.parseColor("#F2F3F5")) // 导航栏背景色
                .setClauseLayoutResID(R.layout.auth_title_layout, "backLayout") // 设置自定义返回键
                .setNumberSize(29, false) // 设置号码栏字体大小
                .setNumberColor(Color.parseColor("#333333")) // 设置号码栏号码字体颜色
                .setNumberOffsetX(100) // 设置号码相对屏幕左边的x偏移量
                .setNumFieldOffsetY(325)
                .setLogBtnText("本机号码一键登录/注册")
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnImgPath("base_radius_fill_2c89f0_10")
                .setLogBtnText(
                    "本机号码一键登录/注册",
                    Color.WHITE,
                    17,
                    true
                ) // 登录按钮文本，文本颜色，文本大小
                .setLogBtnOffsetY(370)
                .setLogBtn(App.getPhoneWidth(), 45)
                .setLogBtnMargin(16, 16)
                .setCheckTipText("请先阅读并同意用户服务协议和隐私政策") //check没选中时的提示语
                .setGenBackPressedListener {
                    // Closes both the SDK auth page and this host activity, which shows only an
                    // empty layout.
                    mAuthnHelper.quitAuthActivity()
                    finish()
                }
                .setLogBtnClickListener(object : GenLoginClickListener { // 登录按钮的点击回调
                    override fun onLoginClickStart(
                        context: Context?,
                        jsonObject: JSONObject?
                    ) {
                        HHLog.e("login>>Start>>>$jsonObject")
                        // Loading shown here is hidden later by the request path or left for the
                        // next screen.
                        showLoading("")
                    }

                    override fun onLoginClickComplete(
                        context: Context?,
                        jsonObject: JSONObject?
                    ) {
                        HHLog.e("login>>Complete>>>$jsonObject")
                    }
                }).setGenCheckBoxListener(object : GenCheckBoxListener { // 未勾选协议时点击登录的回调
                    override fun onLoginClick(
                        context: Context?,
                        jsonObject: JSONObject?
                    ) {
                        // Same text as setCheckTipText, shown when login is pressed with the
                        // agreement unchecked.
                        showToast("请先阅读并同意用户服务协议和隐私政策")
                    }
                })
                .setCheckedImgPath("pic_check_select") // 点选check按钮选中的图片
                .setUncheckedImgPath("pic_check_normal") // 设置check没点选时的图片
                .setCheckBoxImgPath(
                    "pic_check_select",
                    "pic_check_normal",
                    20,
                    20
                ) // checkbox的选中、未选中图片，宽，高
                .setPrivacyState(false) // 协议checkbox默认未勾选
                .setPrivacyAlignment(
                    "已阅读同意\$\$运营商条款\$\$用户服务协议和隐私政策",
                    "用户服务协议",
                    "https://legal.example/h5/agreement.html?type=User_Service_Agreement",
                    "隐私政策",
                    "https://legal.example/h5/agreement.html?type=Privacy_Policy",
                    "",
                    "",
                    "",
                    ""
                )
                .setPrivacyText(14, Color.parseColor("#666666"), Color.parseColor("#2C89F0"), false, false)
                .setClauseColor(Color.parseColor("#666666"), Color.parseColor("#2C89F0"))
                .setPrivacyMargin(15, 15)
                .setPrivacyOffsetY(435) // 协议栏的y偏移
                .setCheckBoxLocation(0) // 协议栏checkbox的位置
                .setAppLanguageType(0) // 设置协议栏语言
                .setWindowBottom(0)
                .setPrivacyBookSymbol(true)

            builder.setBackButton(false) // 是否显示导航返回
            mAuthConfigBuilder = builder
            // Runs inside the null check, so the helper receives a theme config only once per
            // activity.
            mAuthnHelper.setAuthThemeConfig(mAuthConfigBuilder!!.build())
        }

        // Read back from the helper rather than the local builder, so later calls still find the
        // content view when the build branch is skipped.
        val customView = mAuthnHelper.authThemeConfig.contentView
        val backLayout = customView.findViewById<LinearLayout>(R.id.backLayout)
        backLayout.setOnClickListener {
            mAuthnHelper.quitAuthActivity()
            finish()
        }
        val llWeChat = customView.findViewById<LinearLayout>(R.id.wxLayout)
        llWeChat.setOnClickListener {
            // When WeChat is unavailable no observer is registered, so nothing needs removing.
            if (!WechatHelper.getInstance().isAvailable) {
                showToast("请下载并安装微信APP")
            } else {
                showLoading("")
                // Registered before authorizeByWechat so its state changes are caught; it is
                // removed in LoginHandler on 166 or 167, or in onDestroy.
                WechatHelper.getInstance()
                    .addWechatObserver(mWechatAuthObserver)
                WechatHelper.getInstance().authorizeByWechat()
            }
        }
        val llPhone = customView.findViewById<LinearLayout>(R.id.codeLayout)
        llPhone.setOnClickListener {
            // Each alternative path opens its screen first, then closes the auth page and this
            // activity.
            onIntent(LoginCodeAct::class.java)
            mAuthnHelper.quitAuthActivity()
            finish()
        }

        val mLlPassword = customView.findViewById<LinearLayout>(R.id.pwdLayout)
        mLlPassword.setOnClickListener {
            onIntent(LoginPwdAct::class.java)
            mAuthnHelper.quitAuthActivity()
            finish()
        }
    }

    private fun showErrorTipsDialog() {
        // Both buttons close the auth page and this activity; only btnConfirm also opens
        // LoginCodeAct. The click assumes a non-null view.
        val dialog = TipsDialog(this@LoginPhoneAct, object : TipsDialog.OnClick {
            override fun click(v: View?) {
                if (v!!.id == R.id.btnConfirm) {
                    onIntent(LoginCodeAct::class.java)
                }
                mAuthnHelper.quitAuthActivity()
                finish()
            }
        })
        // Not cancellable by back or outside touch, so the user must pick a button and the
        // activity never stays open behind an empty layout.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        dialog.setTitle("温馨提示")
        dialog.setTextTips("运营商预取号失败，请更换验证方式", Color.parseColor("#585858"), 17)
        dialog.setBtnCancel("取消")
        dialog.setBtnConfirm("立即更换", Color.parseColor("#2C89F0"))
    }

    private fun getPhoneInfo() {
        // Prefetch step: a resultCode of 103000 continues to loginPhoneAuth; any other value,
        // including a missing one read as 0 by optInt, shows the error dialog.
        mAuthnHelper.getPhoneInfo(
            Configs.Keys.getLOGIN_APPID(), Configs.Keys.getLOGIN_APPKEY()
        ) { i, jsonObject ->
            hideLoading()
            HHLog.e("一键登录获取本机号码：" + i + "，result：" + jsonObject)
            if (jsonObject.optInt("resultCode") != 103000) {
                showErrorTipsDialog()
            } else {
                loginPhoneAuth()
            }
        }
    }

    private fun loginPhoneAuth() {
        // The theme must be set before loginAuth so the auth page uses the custom layout and
        // listeners.
        initAuthActivityConfigs()
        mAuthnHelper.loginAuth(
            Configs.Keys.getLOGIN_APPID(),
            Configs.Keys.getLOGIN_APPKEY()
        ) { i, jsonObject ->
            // 结果中含登录token，只记录结果码
            HHLog.e("一键登录授权：" + i + "，resultCode：" + jsonObject.optInt("resultCode"))
            // Example: 200020 closes everything; 103000 extracts the token; any other value, such
            // as a missing code read as 0, shows the desc text and keeps the auth page open.
            val resultCode = jsonObject.optInt("resultCode")
            if (resultCode == 200020) {
                mAuthnHelper.quitAuthActivity()
                finish()
            } else if (resultCode != 103000) {
                showToast(jsonObject.optString("desc"))
            } else {
                val mToken = jsonObject.optString("token")
                showLoading("")
                loginPhoneAction(mToken)
            }
        }
    }


    /**
     * 登录、注册成功后，将返回的个人信息保存到本地
     */
    private fun onLoginSuccess(userinfo: String) {
        // The raw string is stored first, then parsed; a userinfo that is not a JSON object makes
        // JSONObject throw here after that first write.
        SPUtils.put(Configs.Keys.getUSER_INFO(), userinfo)
        val user: JSONObject = JSONObject(userinfo)
        SPUtils.put(Configs.Keys.getUID(), user.optString("id") )
        SPUtils.put(Configs.Keys.getTOKEN(), user.optString("token"))

        // Added after the token is saved, so OkGo requests sent from now on carry a token header.
        OkGo.getInstance().addCommonHeaders(HttpHeaders("token", getToken()))

        closeAllactivity(LoginPwdAct::class.java)
        // Opens the home screen and then finishes this activity, so back does not return to login.
        onIntent(HomeTabAct::class.java)
        finish()
    }

    private fun wechatAuthError() {
        hideLoading()
        showToast("授权失败")
    }

    /**
     * Logs the WeChat fields already stored by WechatInfoSPHelper, then starts the server login
     * with the stored openid.
     */
    private fun wechatAuthSuccess() {
        HHLog.e("unionid :" + WechatInfoSPHelper.getWechatUnionid())
        HHLog.e("wx_openid :" + WechatInfoSPHelper.getWechatOpenid())
        HHLog.e("nickname :" + WechatInfoSPHelper.getWechatUserNickname())
        HHLog.e("wx_headimg :" + WechatInfoSPHelper.getWechatHeadimgurl())
        HHLog.e("sex :" + WechatInfoSPHelper.getWechatSex())
        HHLog.e("mobile :" + WechatInfoSPHelper.getWechatUserNickname())
        loginWXAction()
    }


    /**
     * 使用一键登录token发起登录请求
     */
    private fun loginPhoneAction(token: String) {
        // Sends the one-tap token as mobile_token; only a response code of 1 reaches
        // onLoginSuccess.
        val params = HttpParams()
        params.put("mobile_token", token)
        params.put("source", 1);
        onPostRequestAction(HttpUrls.LOGIN_PHONE_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, responseData: JSONObject?) {
                if (responseData!!.optInt("code") == 1) {
                    hideLoading()
                    showToast(msg)

                    // Requires a data object in the response, and data.userinfo is passed on as a
                    // JSON string.
                    var data: JSONObject = responseData!!.optJSONObject("data")!!
                    var userinfo : String = data.optString("userinfo")

                    onLoginSuccess(userinfo)
                }
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }


    /**
     * 微信登录
     */
    private fun loginWXAction() {
        showLoading("")
        val params = HttpParams()
        // The server login is keyed only on the openid saved during WeChat authorization.
        params.put("openid", WechatInfoSPHelper.getWechatOpenid())
        onPostRequestAction(HttpUrls.LOGIN_WEICHAT_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, responseData: JSONObject?) {
                showToast(msg)
                // Code 404 opens the bind-mobile screen with verifyType 3 and leaves this activity
                // open; otherwise a missing data object returns without logging in.
                if (responseData?.optInt("code") == 404) {
                    val b = Bundle()
                    b.putInt("verifyType", 3)
                    onIntent(LoginWeChatBindMoblieAct::class.java, b)
                } else {
                    var data: JSONObject = responseData?.optJSONObject("data") ?: return
                    var userinfo : String = data.optString("userinfo")

                    onLoginSuccess(userinfo)
                }
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    /**
     * The activity is held through a WeakReference, so queued messages do not keep a destroyed
     * activity in memory.
     */
    class LoginHandler(activity: LoginPhoneAct) :
        Handler() {
        private val mActivityRef: WeakReference<LoginPhoneAct>
        override fun handleMessage(msg: Message) {
            // Messages arriving after the activity is collected are dropped.
            val activity = mActivityRef.get() ?: return

            when (msg.what) {
                // 微信授权成功
                166 -> {
                    // The observer is removed before the result is handled, so one authorization
                    // attempt produces one outcome.
                    WechatHelper.getInstance()
                        .removeWechatObserver(activity.mWechatAuthObserver)
                    activity.wechatAuthSuccess()
                }
                // 微信授权失败
                167 -> {
                    WechatHelper.getInstance()
                        .removeWechatObserver(activity.mWechatAuthObserver)
                    activity.wechatAuthError()
                }
                else -> {}
            }
        }

        init {
            mActivityRef = WeakReference(activity)
        }
    }

    /**
     * Each state int from WechatHelper becomes the message what, so LoginHandler handles it on the
     * main thread.
     */
    private class WechatAuthObserver(val mAct: LoginPhoneAct) : WechatObserver() {
        override fun handleStateChange(data: Int) {
            mAct.mHandler.sendEmptyMessage(data)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Covers the case where the activity closes before WeChat reports 166 or 167.
        WechatHelper.getInstance().removeWechatObserver(mWechatAuthObserver)
    }
}
