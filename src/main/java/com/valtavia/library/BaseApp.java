package com.valtavia.library;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.lzy.okgo.OkGo;
import com.valtavia.library.utils.SPUtils;

/**
 * Application base: sets up the stored preferences and the HTTP client, and gives screen metrics
 * to code without a Context.
 */
public class BaseApp extends Application {
    private static BaseApp app;

    @Override public void onCreate() {
        super.onCreate();
        app = this;
        SPUtils.init(this);
        OkGo.getInstance().init(this);
    }

    public static Context getApp() {
        return app;
    }

    private static DisplayMetrics metrics() {
        return app.getResources().getDisplayMetrics();
    }

    /** Rounds to the nearest pixel. */
    public static int dp2px(float dp) {
        return (int) (dp * metrics().density + 0.5f);
    }

    public static int getPhoneWidth() {
        return metrics().widthPixels;
    }

    public static int getPhoneHeight() {
        return metrics().heightPixels;
    }
}
