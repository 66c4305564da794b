/*
 * Shows one purchasable service. getData reads serviceId from the intent and posts it; on success
 * it passes data.details to showInfo. showInfo fills the price, sales and time-limit texts, loads
 * the HTML introduction into the WebView and builds the banner from a comma-separated image list.
 * initBanner runs from initView and creates mBannerList, which setBannerList later refills. The
 * app bar offset listener switches the overlaid top bar between transparent and blue as the header
 * scrolls away, and the buy button forwards the stored serviceId to the payment screen.
 */
package com.wt.richcatcloud.ui.home.activity

import android.os.Bundle
import android.text.Html
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.google.android.material.appbar.AppBarLayout
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.model.BannerInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.member.activity.ServiceOrderAct
import com.wt.richcatcloud.utils.StringUtils
import kotlinx.android.synthetic.main.service_details_layout.*
import org.json.JSONObject

class ServiceDetailsActivity : ProAct() {

    /**
     * Created in initBanner; setBannerList clears and refills this same list and then hands it to
     * XBanner as the banner data.
     */
    private var mBannerList: ArrayList<BannerInfo>?= null
    var serviceId:String?=""
    override fun initView() {
        topLinearLayout.setBackgroundColor(resources.getColor(android.R.color.transparent))
        // The top bar sits under the status bar, so its top padding equals the status bar height
        // to keep its contents below it. It starts transparent over the banner.
        topLinearLayout.setPadding(0, getStatusBarHeight(), 0, 0)
        initBanner()
        initWebView()


    }


    private fun initWebView(){
        webView.settings.javaScriptEnabled=true
        webView.settings.setSupportZoom(false)
        webView.settings.setBuiltInZoomControls(false)
        webView.settings.useWideViewPort=(true)
        webView.settings.loadWithOverviewMode=(true)
        webView.settings.layoutAlgorithm=(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING)
        webView.settings.textZoom=(100)
        webView.webViewClient=(object : WebViewClient(){
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                val w: Int = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                val h: Int = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                webView.measure(w, h)
            }
        })
    }
    override fun initListener() {
        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            // Once the header has scrolled further than linearLayout1 is tall, the top bar turns
            // solid blue. With a 300px linearLayout1, an offset of -320 gives blue and -200 keeps
            // it transparent.
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                // the offset is zero or negative while the bar collapses
                if (Math.abs(verticalOffset) > linearLayout1.height) {
                    topLinearLayout.setBackgroundColor(resources.getColor(R.color.blue))
                } else {
                    topLinearLayout.setBackgroundColor(resources.getColor(android.R.color.transparent))
                }
            }
        })
        ivBack.setOnClickListener { finish() }

        serviceToMain.setOnClickListener { finish() }
        serviceToOrder.setOnClickListener { onIntent(ServiceOrderAct::class.java) }
        serviceToBuy.setOnClickListener {

            val bundle = Bundle()
            bundle.putString("serviceId", serviceId)
            // Request code 8888 tags the payment screen's result. serviceId is whatever getData
            // last read from the intent.
            onIntentForResult(ServiceOrderPayAct::class.java, bundle, 8888)
        }

    }

    override fun initData() {
        getData()
    }

    private fun initBanner() {
        mBannerList = ArrayList()
        xBanner.setPageTransformer(Transformer.Default)
        xBanner.setPageChangeDuration(1000)//设置xBanner开始滑动的速度
        xBanner.setAutoPlayTime(3000)//设置xBanner自动滑动间隔时间
        xBanner.setSlideScrollMode(1)//设置全屏滑动或者禁止滑动
        xBanner.setAllowUserScrollable(true)//设置是否运行用户滑动
        xBanner.setAutoPlayAble(true)//设置是否自动播放
        xBanner.setHandLoop(true)//设置是否支持两边循环
        xBanner.setPointsIsVisible(true)//设置是否显示指示点(小白点，绿点)
        xBanner.setShowIndicatorOnlyOne(false)//是否只有一条也显示指示器
        // Each page casts its model to BannerInfo and loads that item's icon into imgBanner,
        // stretched with FIT_XY.
        xBanner.loadImage(XBanner.XBannerAdapter { banner, model, view, position ->
            val bannerInfo = model as BannerInfo
            val iv = view!!.findViewById<BGAImageView>(R.id.imgBanner) //这个控件如果是crop的话，需要把scaletype设置一下

            iv.scaleType = ImageView.ScaleType.FIT_XY
            ImageUtil.getInstance().loadImage(context, iv, bannerInfo.icon)
        })
        //设置点击事件
        xBanner.setOnItemClickListener({ banner, model, view, position ->
            val bannerInfo = model as BannerInfo
            HHLog.e("banner点击：" + bannerInfo.title + position)
        })

    }

    fun setBannerList(list: List<BannerInfo>) {
        // An empty list hides the banner. Otherwise auto play is on only with more than one image,
        // so a single image stays still.
        if (list.isEmpty()) {
            xBanner.setVisibility(View.GONE)

        } else {
            xBanner.setAutoPlayAble(list.size > 1)
            xBanner.setVisibility(View.VISIBLE)
            // mBannerList is non-null only after initBanner has run, so this needs initView to
            // have been called first.
            mBannerList!!.clear()
            mBannerList!!.addAll(list)

            xBanner.setBannerData(R.layout.item_banner, mBannerList!!)
        }
    }

    private fun getData() {
        val params= HttpParams()
        serviceId = intent.getStringExtra("serviceId")
        params.put("service_id",serviceId)
        onPostRequestAction(
            HttpUrls.SERVICE_DETAILS_URL,
            params,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                    val dataObj=resObj!!.optJSONObject("data")

                    // The details object sits under data.details, and showInfo reads every
                    // displayed field from it.
                    val detailsObj=dataObj!!.optJSONObject("details")
                    showInfo(detailsObj)


                }

                override fun onRequestError(resObj: JSONObject?) {

                }

                override fun onRequestFinish() {

                }

            }
        )
    }


    private fun showInfo(jsonObj: JSONObject?){
        serviceName.text=jsonObj!!.optString("title")
        servicePayMoney.text=jsonObj.optString("selling_price")
        // The market price is shown struck through with a currency sign, so market_price "99"
        // renders as a crossed-out ￥99.
        serviceOldMoney.text=Html.fromHtml("<s>￥"+jsonObj.optString("market_price")+"</s>")
        courseNewMoney.text=jsonObj.optString("vip_price")
        serviceSellNum.text="已售"+jsonObj.optString("sold")
        val typeNum=jsonObj.optInt("time_limit")
        // Only time_limit values 0 and 1 change the texts, and a missing field reads as 0. Case 0
        // shows the label with a placeholder time, case 1 also shows limit_time_text, and any
        // other value leaves both views as they were.
        when(typeNum){
            0->{
                serviceType.text=jsonObj.optString("time_limit_text")
                serviceTime.text="---"
            }
            1->{
                serviceType.text=jsonObj.optString("time_limit_text")
                serviceTime.text=jsonObj.optString("limit_time_text")
            }
        }

        serviceContent.text=jsonObj.optString("content")

        val content=jsonObj.optString("introduce");
        val lrcontent= StringUtils.getHtmlDataSetFontSize(content,14);

        // The introduction gets the same font size 14 wrapping and fixed base URL as the content
        // on the law detail screen. onPageFinished then re-measures the WebView.
        webView.loadDataWithBaseURL("http://webhost.net",lrcontent,"text/html","UTF-8",null)


        // banner_chart holds one image URL or several separated by commas
        var sBannerImg=jsonObj.optString("banner_chart")
        val bannerList=ArrayList<BannerInfo>()
        // An empty banner_chart skips setBannerList entirely, so the banner keeps the visibility
        // it has in the layout. Empty pieces are dropped: "a.jpg,,b.jpg," gives two banners.
        if(sBannerImg.isNotEmpty()){
            if(sBannerImg.contains(",")){
                val imgArray=sBannerImg.split(",");
                for (path in imgArray){
                    if(path.isNotEmpty()){
                        val bannerInfo=BannerInfo()
                        bannerInfo.icon=path
                        bannerList.add(bannerInfo)
                    }
                }
            }else{
                val bannerInfo=BannerInfo()
                bannerInfo.icon=sBannerImg
                bannerList.add(bannerInfo)
            }

            setBannerList(bannerList);
        }

    }




    override fun getLayoutId(): Int {
        return R.layout.service_details_layout
    }

}
