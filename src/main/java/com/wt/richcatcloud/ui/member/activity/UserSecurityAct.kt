/*
 * Shows the account-security screen: it loads the user profile by POST request, fills the mobile,
 * password and WeChat rows from it, and opens the change-mobile or change-password screens with
 * the stored mobile. Each row's click handler reads mUserInfoObj, which only a successful
 * user-info request sets. Returning from a child screen with result code 8888 reloads the profile.
 * WeChat binding either reuses an openid already on the profile or starts authorization. The
 * authorization result then flows from WechatAuthObserver through AuthHandler to wechatAuthSuccess
 * or wechatAuthError, and a successful bind reloads the profile.
 */
package com.wt.richcatcloud.ui.member.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.RelativeLayout
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.utils.StringUtils
import com.wt.richcatcloud.utils.wxhelper.WechatHelper
import com.wt.richcatcloud.utils.wxhelper.WechatInfoSPHelper
import com.wt.richcatcloud.utils.wxhelper.observable.WechatObserver
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * 描述 : 账户安全页面
 */
class UserSecurityAct : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_user_security
    }

    override fun initView() {
        setTitle("账号安全")
    }

    /**
     * Each of the three rows refuses to act with a toast while mUserInfoObj is still null, for
     * example when tapped before the first user-info response arrives.
     */
    override fun initListener() {

        findViewById<RelativeLayout>(R.id.mobileLayout).setOnClickListener {
            val dataObj = mUserInfoObj
            if (dataObj == null) {
                showToast("登录信息有误！")
                return@setOnClickListener
            }

            val bundle = Bundle()
            bundle.putString("mobile", dataObj.optString("mobile"))
            // Request code 8888 is matched in onActivityResult, which only reloads the profile if
            // the child screen also returns result code 8888.
            onIntentForResult(UserChangeMobileAct::class.java, bundle, 8888)
        }

        findViewById<RelativeLayout>(R.id.pwdLayout).setOnClickListener {
            val dataObj = mUserInfoObj
            if (dataObj == null) {
                showToast("登录信息有误！")
                return@setOnClickListener
            }

            val bundle = Bundle()
            bundle.putString("mobile", dataObj.optString("mobile"))
            onIntentForResult(UserChangePwdAct::class.java, bundle, 8888)
        }

        findViewById<RelativeLayout>(R.id.weicahtLayout).setOnClickListener {
            val dataObj = mUserInfoObj
            if (dataObj == null) {
                showToast("登录信息有误！")
                return@setOnClickListener
            }

            // optString gives an empty string for a missing key, so a profile without openid takes
            // the authorization branch and one with openid binds directly.
            val openId = dataObj.optString("openid")
            if (openId.isNullOrEmpty()) {
                showLoading("")
                // The observer is registered before authorization starts so the result can reach
                // it; AuthHandler removes it on code 166 or 167, and onDestroy removes it
                // otherwise.
                WechatHelper.getInstance().addWechatObserver(mWechatAuthObserver)
                WechatHelper.getInstance().authorizeByWechat()
            } else {
                showLoading("")
                onBindWeChatAction(openId)
            }
        }

    }

    override fun initData() {

        showLoading("")
        loadUserInfoAction()
    }


    /**
     * 处于当前页面意外需要加载用户信息
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both codes must be 8888, so backing out of a child screen without that result leaves the
        // shown data unchanged.
        if (requestCode == 8888 && resultCode == 8888) {
            showLoading("")
            loadUserInfoAction()
        }
    }

    /**
     * Holds the last userinfo object from the server and is replaced on every successful reload.
     */
    var mUserInfoObj: JSONObject? = null

    private fun setUserInfo(obj: JSONObject) {

        mUserInfoObj = obj

        findViewById<MediumTextView>(R.id.textMobile).text = StringUtils.PhoneNumberFormat(obj.optString("mobile"))

        // optInt returns 0 for a missing or non-numeric key, so such a profile shows the not-set
        // label, while any nonzero value shows the change-password label.
        if (obj.optInt("whether_password") == 0) {
            //未设置
            findViewById<MediumTextView>(R.id.textPwd).text = "未设置"
        } else {
            //修改密码
            findViewById<MediumTextView>(R.id.textPwd).text = "修改密码"
        }

        val openId = obj.optString("openid")
        if (openId.isNullOrEmpty()) {
            findViewById<MediumTextView>(R.id.textWeiChatStatus).text = "未绑定"
        } else {
            findViewById<MediumTextView>(R.id.textWeiChatStatus).text = "已绑定"
        }

    }

    /**
     * 获取用户信息
     */
    private fun loadUserInfoAction() {
        val params = HttpParams()
        onPostRequestAction(HttpUrls.USER_INFO_URL, params, object : IRequestCallback {
            // The success path reads data, then its userinfo object, and passes it to setUserInfo,
            // which updates both mUserInfoObj and all three labels.
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val dataObj = resObj!!.optJSONObject("data")
                val userInfoObj = dataObj.optJSONObject("userinfo")
                setUserInfo(userInfoObj)
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     * 微信开放平台回调
     */
    private class WechatAuthObserver(act: UserSecurityAct) : WechatObserver() {
        val mAct = act
        override fun handleStateChange(data: Int) {
            // Forwards the state code as the message what, so AuthHandler reacts on the thread it
            // was created on rather than the thread calling the observer.
            mAct.mHandler.sendEmptyMessage(data)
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
        HHLog.e("绑定微信授权成功")
        HHLog.e("unionid :" + WechatInfoSPHelper.getWechatUnionid())
        HHLog.e("wx_openid :" + WechatInfoSPHelper.getWechatOpenid())
        HHLog.e("nickname :" + WechatInfoSPHelper.getWechatUserNickname())
        HHLog.e("wx_headimg :" + WechatInfoSPHelper.getWechatHeadimgurl())
        HHLog.e("sex :" + WechatInfoSPHelper.getWechatSex())

        // The bind request uses the openid read back from WechatInfoSPHelper once authorization
        // reports success.
        val openId = WechatInfoSPHelper.getWechatOpenid()
        onBindWeChatAction(openId)
    }

    /**
     * 微信第三方绑定
     *  @param openId : 微信用户openid
     */
    private fun onBindWeChatAction(openId: String) {
        val params = HttpParams()
        params.put("openid", openId)
        onPostRequestAction(HttpUrls.USER_WEICHAT_BIND_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                // Reloading after a successful bind refreshes the profile so the WeChat label
                // switches to the bound text.
                loadUserInfoAction()
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * 自定义handler，处理微信授权返回状态
     */
    class AuthHandler(activity: UserSecurityAct) : Handler() {

        /**
         * The weak reference lets a message arriving after the activity is collected be dropped by
         * the early return below.
         */
        private val mActivityRef: WeakReference<UserSecurityAct> = WeakReference(activity)

        // 166: 授权成功, 167: 授权失败
        override fun handleMessage(msg: Message) {
            val act = mActivityRef.get() ?: return
            // Codes other than 166 and 167 are ignored and leave the observer registered.
            when (msg.what) {
                166 -> {
                    //微信授权成功
                    WechatHelper.getInstance().removeWechatObserver(act.mWechatAuthObserver)
                    act.wechatAuthSuccess()
                }
                167 -> {
                    //微信授权失败
                    WechatHelper.getInstance().removeWechatObserver(act.mWechatAuthObserver)
                    act.wechatAuthError()
                }
            }
        }
    }

    private val mWechatAuthObserver = WechatAuthObserver(this)
    /**
     * WechatAuthObserver only reads mHandler when a state change arrives, so declaring mHandler
     * after the observer still has it set by then.
     */
    private val mHandler = AuthHandler(this)

    override fun onDestroy() {
        super.onDestroy()
        // Removes the observer when authorization never reported success or failure while the
        // screen was open.
        WechatHelper.getInstance().removeWechatObserver(mWechatAuthObserver)
    }

}
