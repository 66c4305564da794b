/*
 * Keeps one lazily created instance that registers the app with the WeChat SDK and owns an
 * observable of login states. Login runs as a chain: authorizeByWechat sends the request,
 * WXEntryActivity passes the answer to mAuthHandler, requestAccessToken trades the code for a
 * token, and then the user info is fetched. Every step that fails reports 167, and only a stored
 * user info reports 166, so observers have to be added before authorizeByWechat is called.
 */
package com.wt.richcatcloud.utils.wxhelper;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valtavia.library.BaseApp;
import com.wt.richcatcloud.config.Configs;
import com.wt.richcatcloud.utils.wxhelper.model.WXAccessTokenInfo;
import com.wt.richcatcloud.utils.wxhelper.observable.WechatObservable;
import com.wt.richcatcloud.utils.wxhelper.observable.WechatObserver;
import com.wt.richcatcloud.utils.wxhelper.utils.SucceedAndFailedHandler;

import org.json.JSONObject;

/**
 * WeChat login and pay: the SDK's API, the authorisation request, and the state (166 success, 167 failure) sent to the
 * registered observers. WXEntryActivity hands the authorisation code to getSucceedAndFailedHandler(), which exchanges it
 * for the user's info at WeChat's open API.
 */
public class WechatHelper {

    private static final String WX_API = "https://api.weixin.qq.com/sns/";
    /**
     * Created on the first getInstance call. The method is synchronized, so concurrent first calls
     * still build only one instance.
     */
    private static WechatHelper sInstance;

    private final IWXAPI mApi;
    private final WechatObservable mObservable = new WechatObservable();
    /**
     * onSuccess casts its result to String, which is the authorisation code WXEntryActivity passes
     * in.
     */
    private final SucceedAndFailedHandler mAuthHandler = new SucceedAndFailedHandler() {
        @Override
        public void onSuccess(Object result) {
            requestAccessToken((String) result);
        }

        @Override
        public void onFailure(int errorCode) {
            // Every error code collapses into 167, and the code itself is not passed on.
            sendUserConfirmMessage(167);
        }
    };

    private WechatHelper() {
        // The same app id is passed to createWXAPI and registerApp, so the API object is
        // registered before any request goes out.
        mApi = WXAPIFactory.createWXAPI(BaseApp.getApp(), Configs.Keys.getWX_APPID(), true);
        mApi.registerApp(Configs.Keys.getWX_APPID());
    }

    public static synchronized WechatHelper getInstance() {
        if (sInstance == null) sInstance = new WechatHelper();
        return sInstance;
    }

    public IWXAPI getApi() {
        return mApi;
    }

    public boolean isAvailable() {
        return mApi.isWXAppInstalled();
    }

    public void addWechatObserver(WechatObserver observer) {
        mObservable.addObserver(observer);
    }

    public void removeWechatObserver(WechatObserver observer) {
        mObservable.deleteObserver(observer);
    }

    public void authorizeByWechat() {
        SendAuth.Req req = new SendAuth.Req();
        // Asks for the user-info scope, which the later userinfo request in requestAccessToken
        // relies on.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_auth";
        if (!mApi.sendReq(req)) sendUserConfirmMessage(167); // WeChat missing: the authorisation fails at once
    }

    public SucceedAndFailedHandler getSucceedAndFailedHandler() {
        return mAuthHandler;
    }

    public void sendUserConfirmMessage(int state) {
        mObservable.sendStateChange(state);
    }

    private void requestAccessToken(String code) {
        String url = WX_API + "oauth2/access_token?appid=" + Configs.Keys.getWX_APPID() + "&secret="
                + Configs.Keys.getWX_APPSECRET() + "&code=" + code + "&grant_type=authorization_code";
        get(url, body -> {
            WXAccessTokenInfo info = new Gson().fromJson(body, WXAccessTokenInfo.class);
            // A body without access_token, or an empty body that Gson maps to null, ends the chain
            // with 167.
            if (info == null || info.access_token == null) {
                sendUserConfirmMessage(167);
                return;
            }
            get(WX_API + "userinfo?access_token=" + info.access_token + "&openid=" + info.openid, userInfo -> {
                JSONObject obj = new JSONObject(userInfo);
                // optString returns an empty string when openid is absent, so an answer without it
                // counts as failure and nothing is stored.
                if (obj.optString("openid").isEmpty()) {
                    sendUserConfirmMessage(167);
                    return;
                }
                // The info is saved before 166 is sent, so observers reacting to success can read
                // it from WechatInfoSPHelper at once.
                WechatInfoSPHelper.saveUserInfo(obj);
                sendUserConfirmMessage(166);
            });
        });
    }

    /**
     * Unlike a plain callback, onBody may throw, and get turns any such exception into 167.
     */
    private interface BodyHandler {
        void onBody(String body) throws Exception;
    }

    private void get(String url, BodyHandler handler) {
        OkGo.<String>get(url).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    // Parse errors in either handler land here, including a null body passed to
                    // JSONObject, so a malformed answer ends as a failure instead of escaping the
                    // callback.
                    handler.onBody(response.body());
                } catch (Exception e) {
                    sendUserConfirmMessage(167);
                }
            }

            @Override
            public void onError(Response<String> response) {
                // Network and HTTP errors also report 167, so each started chain ends with a
                // state.
                sendUserConfirmMessage(167);
            }
        });
    }
}
