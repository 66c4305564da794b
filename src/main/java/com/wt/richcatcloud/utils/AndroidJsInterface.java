package com.wt.richcatcloud.utils;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Registered on a WebView as "android": the page reports its content height and the WebView is resized to it.
 */
public class AndroidJsInterface {

    private final Activity mActivity;
    private final WebView mWebView;

    public AndroidJsInterface(Activity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    @JavascriptInterface
    public void fetchHeight(float height) {
        mActivity.runOnUiThread(() -> {
            ViewGroup.LayoutParams params = mWebView.getLayoutParams();
            params.height = (int) (height * mActivity.getResources().getDisplayMetrics().density);
            mWebView.setLayoutParams(params);
        });
    }
}
