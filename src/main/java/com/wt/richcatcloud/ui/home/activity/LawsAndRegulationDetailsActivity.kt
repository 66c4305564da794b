/*
 * Shows one law or regulation, fetched by the id passed in the intent. initData posts the id, and
 * the success callback hands the response's data object to showData. showData fills the header
 * texts, colours the help count, loads the HTML content into the WebView and collapses it. lawInfo
 * keeps that object so share can read its title later. The open/close toggle flips isOpen and
 * reapplies the WebView height, switching between a fixed 150dp preview and the full content
 * height.
 */
package com.wt.richcatcloud.ui.home.activity

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lzy.okgo.model.HttpParams
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.consult.activity.ConsultLawAct
import com.wt.richcatcloud.ui.consult.activity.ConsultRewardAct
import com.wt.richcatcloud.ui.member.activity.AdviceBackActivity
import com.wt.richcatcloud.utils.StringUtils
import com.wt.richcatcloud.utils.dialog.ShareDialog
import com.wt.richcatcloud.utils.wxhelper.share.WechatShare
import kotlinx.android.synthetic.main.laws_and_regulation_details_layout.*
import org.json.JSONObject

class LawsAndRegulationDetailsActivity : ProAct() {
    /**
     * Set only by showData, so it stays null until the detail request succeeds, and share returns
     * early while it is null.
     */
    var lawInfo: JSONObject? = null

    override fun initView() {
        setTitle("法律法规详情")
        setToolBarColor(Color.parseColor("#F5F5F5"))
        initWebView()
    }

    override fun initListener() {
        openOrCloseLayout.setOnClickListener {
            isOpen = !isOpen
            showWebViewContent()
        }

        liJieQuestion.setOnClickListener { onIntent(ConsultLawAct::class.java)}
        btMoneyZiXun.setOnClickListener { onIntent(ConsultRewardAct::class.java) }
        btNoMoney.setOnClickListener { onIntent(ConsultLawAct::class.java)}
        shareLinear.setOnClickListener { share() }
        adviceLinear.setOnClickListener { onIntent(AdviceBackActivity::class.java) }
    }

    private fun initWebView(){
        webView.settings.javaScriptEnabled=true;
        webView.settings.setSupportZoom(false);
        webView.settings.setBuiltInZoomControls(false);
        webView.settings.useWideViewPort=(true);
        webView.settings.loadWithOverviewMode=(true);
        webView.settings.layoutAlgorithm=(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        webView.settings.textZoom=(100);
        // After each page load the WebView is measured with no size limit in either direction, so
        // its measured size reflects the loaded content rather than the size it had before.
        webView.webViewClient=(object : WebViewClient(){
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                val w:Int = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                val h:Int = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                webView.measure(w, h);
            }
        })
    }

    /**
     * Starts false, so the first showWebViewContent call, made from showData, shows the collapsed
     * 150dp preview.
     */
    private var isOpen:Boolean=false
    private fun showWebViewContent(){
        val layoutParams=webView.layoutParams
        if(isOpen){
            textOpenOrClose.text="收起"
            layoutParams.height=ViewGroup.LayoutParams.WRAP_CONTENT
        }else{
            textOpenOrClose.text="展开全部"
            layoutParams.height=App.dp2px(150f)
        }
        // Assigning the params back makes the WebView lay out again with the new height; changing
        // the height field alone does not request a new layout.
        webView.layoutParams=layoutParams
    }

    private fun share(){
        // optString gives an empty string for a missing title, so only a null lawInfo stops the
        // share. Both share targets send the same fixed download page link, not a link to this
        // law.
        val title=lawInfo?.optString("title") ?: return
        val dialog=ShareDialog(this,object :ShareDialog.OnClick{
            override fun shareWechatClick() {
                WechatShare.shareLinkToWechat(title,"https://downloads.example/h5/download_app.html",title)
            }

            override fun shareWechatCircleClick() {
                WechatShare.shareLinkToWechatMoments(title,"https://downloads.example/h5/download_app.html")
            }
        })
        dialog.show()
    }

    override fun initData() {
        val lawsId=intent.getStringExtra("lawsId")
        val params=HttpParams()
        params.put("id",lawsId)

        // The intent's lawsId goes out as the id parameter, and the data object of the response is
        // passed to showData unchanged; the error and finish callbacks do nothing.
        onPostRequestAction(HttpUrls.GET_LAWS_AND_REGULATION_DETAILS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val dataObj=resObj!!.optJSONObject("data");
                showData(dataObj)

            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    private fun showData(jsonObj: JSONObject?){
        lawInfo=jsonObj
        lrName.text=jsonObj!!.optString("title")
        lrTime.text="颁布时间： "+jsonObj.optString("issue_time")

        val lrType1Name=jsonObj.optString("type1_title")
        val lrType2Name=jsonObj.optString("type2_title")
        val lrReadNum=jsonObj.optString("views")
        val lrContent=jsonObj.optString("content")


        val hintNum=jsonObj.optString("help_quantity")
        val hintstr="当前已有${hintNum}人，通过咨询律师挽回损失"
        val spannableString= SpannableString(hintstr)
        // The hint text has four fixed characters before the count, so the span from 4 to 4 +
        // hintNum.length colours just the number: with help_quantity "12" it covers indices 4 to
        // 6. The same spannable is shown in two views.
        spannableString.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.blue)),
            4,
            4+hintNum.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvQuestionNum.text=spannableString
        questionNum.text=spannableString

        // The content is wrapped by StringUtils with font size 14 and loaded against a fixed base
        // URL, which relative resources in the HTML resolve against.
        val lrcontent= StringUtils.getHtmlDataSetFontSize(lrContent,14);
        webView.loadDataWithBaseURL("http://webhost.net",lrcontent,"text/html","UTF-8",null)

        // Applies the current isOpen state to the new content, which means the collapsed preview
        // on the first load.
        showWebViewContent()

    }

    override fun getLayoutId(): Int {
        return R.layout.laws_and_regulation_details_layout
    }


}
