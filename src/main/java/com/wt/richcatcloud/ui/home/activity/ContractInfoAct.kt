/*
 * Shows one contract template and routes the user to buy, open or email its file. The details for
 * the "contractId" extra are loaded on start. The success callback stores them in mContractObj,
 * fills in the header fields, loads the HTML content into the WebView and only then reveals
 * contentLayout. The WebView is clipped to a fixed height until the user expands it, and all three
 * download controls lead to one dialog whose choices open the pay, file or email screens. The
 * WebView is detached and destroyed in onDestroy.
 */
package com.wt.richcatcloud.ui.home.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.RelativeLayout
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.member.activity.AdviceBackActivity
import com.wt.richcatcloud.ui.member.activity.ContractOrderAct
import com.wt.richcatcloud.utils.StringUtils
import com.wt.richcatcloud.utils.dialog.ContractInfoDialog
import org.json.JSONObject

class ContractInfoAct : ProAct() {
    /**
     * Null until the details request succeeds; the dialog and its handlers dereference it with !!,
     * so the download path relies on the details having loaded.
     */
    private var mContractObj: JSONObject?= null
    /**
     * false means the WebView is collapsed to 100dp and true means it shows its full content
     * height; each tap on openOrCloseLayout flips it.
     */
    private var isOpen = false
    override fun getLayoutId(): Int = R.layout.act_contract_info
    override fun initView() {
        setTitle("合同范本详情")
        setToolBarColor(Color.parseColor("#F5F5F5"))
        initWebView()
        findViewById<RelativeLayout>(R.id.contentLayout).visibility = View.GONE
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.openOrCloseLayout).setOnClickListener {
            isOpen=!isOpen
            showWebViewContent()
        }
        findViewById<LinearLayout>(R.id.reportLayout).setOnClickListener { onIntent(AdviceBackActivity::class.java) }
        findViewById<LinearLayout>(R.id.btnDownload1).setOnClickListener { downLoadFile() }
        // This button and btnDownload2 forward their clicks to btnDownload1, so all three open the
        // same dialog.
        findViewById<BoldTextView>(R.id.btnDownloadPrice).setOnClickListener { findViewById<LinearLayout>(R.id.btnDownload1).callOnClick() }
        findViewById<MediumTextView>(R.id.btnDownload2).setOnClickListener { findViewById<LinearLayout>(R.id.btnDownload1).callOnClick() }
        // Sends a broadcast with action "goHomePage"; what reacts depends on the receivers
        // registered for it.
        findViewById<LinearLayout>(R.id.homeLayout).setOnClickListener { sendBroadcast(Intent("goHomePage")) }
        findViewById<LinearLayout>(R.id.orderLayout).setOnClickListener { onIntent(ContractOrderAct::class.java) }
    }

    override fun initData() {
        showLoading("")
        loadContractInfoAction()
    }

    private fun initWebView(){
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true  //允许使用js
        findViewById<WebView>(R.id.webView).settings.setSupportZoom(false) //支持缩放，默认为true。
        findViewById<WebView>(R.id.webView).settings.builtInZoomControls = false //设置内置的缩放控件
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true //扩大比例的缩放
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true  //自适应屏幕
        findViewById<WebView>(R.id.webView).settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        findViewById<WebView>(R.id.webView).settings.textZoom = 100  //防止字体变大

        findViewById<WebView>(R.id.webView).webViewClient = object :WebViewClient(){
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Measuring with UNSPECIFIED width and height after each page load lets the
                // WebView compute its unconstrained content size; the visible height is still set
                // by showWebViewContent.
                val w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                val h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                findViewById<WebView>(R.id.webView).measure(w, h)
            }
        }
    }
    private fun downLoadFile(){
        // Paying passes the contractId from the intent, while opening or emailing the file passes
        // the order_sn from the loaded details.
        val dialog = ContractInfoDialog(getContext(), object :ContractInfoDialog.OnClick{
            override fun onPayClick() {
                val bundle = Bundle()
                bundle.putString("contractId", getContractId())
                onIntent(ContractOrderPayAct::class.java, bundle) }

            override fun onDownloadClick() {
                val bundle = Bundle()
                bundle.putString("orderSn", mContractObj!!.optString("order_sn"))
                onIntent(ContractFileAct::class.java, bundle)
            }

            override fun onSendEmailClick() {
                val bundle = Bundle()
                bundle.putString("orderSn", mContractObj!!.optString("order_sn"))
                onIntent(ContractFileSendAct::class.java, bundle)
            }
        })
        // The dialog is shown first and given the contract details afterwards.
        dialog.show()
        dialog.setContractInfo(mContractObj!!)
    }
    private fun setContractDetails(obj: JSONObject){
        mContractObj = obj
        ImageUtil.getInstance().loadImage(getContext(), findViewById<BGAImageView>(R.id.imgCover), obj.optString("list_chart"))
        findViewById<BoldTextView>(R.id.textTitle).text = obj.optString("title")
        // updatetime is in seconds and the formatter takes milliseconds, so 1600000000 becomes
        // 1600000000000; a missing field gives 0.
        val updateTime: Long = obj.optLong("updatetime") * 1000
        findViewById<MediumTextView>(R.id.textUpdatTime).text = "${getFormatDate(updateTime, "yyyy.MM.dd")}更新"
        findViewById<MediumTextView>(R.id.textFileSize).text = obj.optString("contract_file_size")
        findViewById<BoldTextView>(R.id.textPrice).text = obj.optString("selling_price")
        findViewById<MediumTextView>(R.id.textDownloadCount).text = "${obj.optString("amount_downloads")}次下载"
        findViewById<MediumTextView>(R.id.textLawTitle).text = "（本文由${obj.optString("guiding_law_firms")}专业指导）"
        // The HTML body goes through getHtmlDataSetFontSize with 14. It is then loaded with a
        // fixed base URL, against which relative links and resources in the content resolve.
        val content = StringUtils.getHtmlDataSetFontSize(obj.optString("content"), 14)

        findViewById<WebView>(R.id.webView).loadDataWithBaseURL("http://webhost.net", content, "text/html", "UTF-8", null)
        // Applies the height for the current isOpen state to the newly loaded content.
        showWebViewContent()

        // A bought contract shows a plain download label; otherwise the price is appended, so a
        // selling_price of "9.90" reads "下载文档 ￥9.90".
        if(obj.optBoolean("is_buy")){
            findViewById<BoldTextView>(R.id.btnDownloadPrice).text = "下载文档"
        }else{
            findViewById<BoldTextView>(R.id.btnDownloadPrice).text = "下载文档 ￥${obj.optString("selling_price")}"
        }
        findViewById<RelativeLayout>(R.id.contentLayout).visibility = View.VISIBLE
    }

    private fun getContractId():String?{
        // Throws if the activity was started without extras; a missing "contractId" gives an empty
        // string, which is still sent as contract_id.
        return intent.extras!!.getString("contractId", "")
    }
    /**
     * Sets the height to WRAP_CONTENT when open and otherwise to 100dp converted to pixels. It
     * then reassigns the params so the WebView lays out again with the new height.
     */
    private fun showWebViewContent(){
        val layoutParams: ViewGroup.LayoutParams = findViewById<WebView>(R.id.webView).layoutParams
        if(isOpen){
            findViewById<MediumTextView>(R.id.textOpenOrClose).text = "收起"
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }else{
            findViewById<MediumTextView>(R.id.textOpenOrClose).text = "展开全部"
            layoutParams.height = App.dp2px(100.0f)
        }
        findViewById<WebView>(R.id.webView).layoutParams = layoutParams
    }
    private fun loadContractInfoAction(){
        val httpParams =  HttpParams()
        httpParams.put("contract_id", getContractId())
        onPostRequestAction(HttpUrls.CONTRACT_INFO_URL, httpParams, object :IRequestCallback{
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The details are read from data.details of the response.
                val jsonObj: JSONObject = jsonObject!!.optJSONObject("data")
                        .optJSONObject("details")
                setContractDetails(jsonObj)
            }
            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    override fun onDestroy() {
        // Held once: after removal from its parent the view can no longer be found by id
        val webView = findViewById<WebView>(R.id.webView)
        // findViewById returns null if the view is absent, and in that case teardown is skipped.
        if (webView != null) {
            webView.clearCache(true)
            val parent = webView.parent
            (parent as ViewGroup).removeView(webView)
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
