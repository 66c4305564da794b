/*
 * Shows an HTML document chosen by the "type" intent extra. initData turns the type into a title
 * and calls loadNotReceivedCodeAction, which turns the same type into a request key, posts it, and
 * loads the returned "data" string into the WebView. onDestroy detaches and tears down the WebView
 * before the activity finishes being destroyed.
 */
package com.wt.richcatcloud.ui.member.activity

import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.log.HHLog
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.utils.StringUtils
import kotlinx.android.synthetic.main.act_webview.*
import org.json.JSONObject

class WebViewAct : ProAct() {

    override fun getLayoutId(): Int = R.layout.act_webview

    override fun initView() {
        initWebView()
    }

    override fun initListener() {
    }

    override fun initData() {
        val type = loadType()
        // Types other than 1 to 4 set no title and make no request. Type 3 sets an empty title and
        // sends a request without a "key".
        when (type) {
            1 -> {
                setTitle("用户协议")
                loadNotReceivedCodeAction()
            }
            2 -> {
                setTitle("隐私政策")
                loadNotReceivedCodeAction()
            }
            3 -> {
                setTitle("")
                loadNotReceivedCodeAction()
            }
            4 -> {
                setTitle("用户须知函")
                loadNotReceivedCodeAction()
            }
        }

    }

    private fun initWebView() {
        // JavaScript is on and zoom is off. The wide viewport together with overview mode fits the
        // page to the screen width, and text zoom is fixed at 100 percent.
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.builtInZoomControls = false
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        webView.settings.textZoom = 100
        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // After each page load, the WebView is measured again with UNSPECIFIED specs so it
                // sizes itself to the loaded content.
                val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                webView.measure(widthMeasureSpec, heightMeasureSpec)
            }
        })
    }

    private fun loadType(): Int {
        // getInt gives 0 when the key is missing, but the extras bundle itself must be present.
        return intent.extras!!.getInt("type")
    }

    private fun loadNotReceivedCodeAction() {
        showLoading("")
        val params = HttpParams()
        // The key is chosen by reading loadType again. Type 3 matches no branch, so the request
        // carries no "key".
        if (loadType() == 1) {
            params.put("key", "user_service_agreement")
        } else if (loadType() == 2) {
            params.put("key", "privacy_policy")
        } else if (loadType() == 4) {
            params.put("key", "Customer_Instruction_Letter")
        }
        // Logs the type number, not the key string.
        HHLog.e("key: ${loadType()}")
        onPostRequestAction(HttpUrls.AGREEMENT_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {

                // Reads "data" as a string and passes it, with the value 13, through
                // StringUtils.getHtmlDataSetFontSize before display.
                val data = jsonObject!!.optString("data")
                val html = StringUtils.getHtmlDataSetFontSize(data, 13)
                // Loads the HTML with a base URL and a null history URL, in UTF-8.
                webView.loadDataWithBaseURL("http://webhost.net", html, "text/html", "UTF-8", null)
            }

            // A failed request leaves the WebView empty under the title already set.
            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {

            }
        })
    }

    override fun onDestroy() {
        // The WebView is removed from its parent before destroy() is called, because Android
        // requires a WebView to be detached before it is destroyed. super.onDestroy() runs last.
        if (webView != null) {
            webView.clearCache(true)
            (webView.parent as ViewGroup).removeView(webView)
            webView.stopLoading()
            webView.settings.javaScriptEnabled = false
            webView.clearHistory()
            webView.clearView()
            webView.removeAllViews()
            webView.destroy()
        }
        super.onDestroy()
    }

}
