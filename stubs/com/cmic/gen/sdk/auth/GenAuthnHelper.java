// Replacement for the China Mobile one-click-login SDK (com.cmic.gen.sdk). Carrier sign-in is not reachable here: the
// pre-check of getPhoneInfo/loginAuth fails at once with resultCode PRECHECK_FAILED (not 103000 = success) on the main thread.
package com.cmic.gen.sdk.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cmic.gen.sdk.view.GenAuthThemeConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class GenAuthnHelper {
    public static final String PRECHECK_FAILED = "200010";
    private static GenAuthnHelper sInstance;
    private static boolean sDebug;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private GenAuthThemeConfig mThemeConfig;
    private int mRequestCount;

    private GenAuthnHelper() {
    }

    public static synchronized GenAuthnHelper getInstance(Context context) {
        if (sInstance == null) sInstance = new GenAuthnHelper();
        return sInstance;
    }

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    /** The auth page never comes up, so this listener is never called. */
    public void setPageInListener(GenPageInListener listener) {
    }

    public void setAuthThemeConfig(GenAuthThemeConfig config) {
        mThemeConfig = config;
    }

    public GenAuthThemeConfig getAuthThemeConfig() {
        return mThemeConfig;
    }

    public void getPhoneInfo(String appId, String appKey, GenTokenListener listener) {
        fail(listener);
    }

    public void loginAuth(String appId, String appKey, GenTokenListener listener) {
        fail(listener);
    }

    /** No auth page is open. */
    public void quitAuthActivity() {
    }

    private void fail(GenTokenListener listener) {
        JSONObject result = new JSONObject();
        try {
            result.put("resultCode", PRECHECK_FAILED);
            result.put("desc", "本机号码一键登录不可用");
        } catch (JSONException ignored) {
        }
        if (sDebug) Log.d("GenAuthnHelper", "pre-check failed: " + result);
        int requestCode = ++mRequestCount;
        mHandler.post(() -> listener.onGetTokenComplete(requestCode, result));
    }
}
