/*
 * Shows a lawyer's profile screen built from one network request. initView styles the title bar
 * and sets up two non-scrolling lists and a JavaScript-enabled WebView. initData reads the "id"
 * extra, and getLaw posts it to LAWYER_DETAILS. On success, showUserInfo stores the returned
 * "data" object in userInfo and spreads it over text views, images, the comment list, the field
 * tags and sanitized HTML. The comment, introduction and collect handlers depend on userInfo, so
 * they do nothing until that request succeeds. The collect button flips is_collect in userInfo
 * locally once the server accepts the request.
 */
package com.wt.richcatcloud.ui.search.activity

import android.content.Intent
import android.graphics.Color
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.config.Configs
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.info.ClassifyInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.consult.activity.ConsultLawAct
import com.wt.richcatcloud.ui.consult.activity.ConsultMobileOrderPayAct
import com.wt.richcatcloud.ui.search.adapter.CommentAdapter
import com.wt.richcatcloud.ui.search.adapter.TextAdapter
import com.wt.richcatcloud.utils.AndroidJsInterface
import com.wt.richcatcloud.utils.recyclerview.GridSpacingItemDecoration

import kotlinx.android.synthetic.main.law_details_layout.*

import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.safety.Safelist
import org.jsoup.select.Elements

/**
 * 律师主页
 */
class LawDetailsActivity : ProAct() {

    /**
     * Holds the data object from the details response. It is null until getLaw succeeds, and
     * addCollect writes is_collect back into it so each toggle reads the latest state.
     */
    var userInfo : JSONObject? = null

    /**
     * Set from the "id" extra in initData and sent both as the details request id and as the
     * collect return_id.
     */
    var id: String? = ""

    override fun initView() {
        setTitle("律师主页")
        setTitleTextColor(resources.getColor(R.color.white))
        setBackBtnDrawable(R.mipmap.pic_back_white)
        setStatusBarColor(Color.parseColor("#3292EB"))
        setToolBarColor(Color.parseColor("#3292EB"))

        initRecyclerView()

        lawWebView.setVerticalScrollBarEnabled(false)

        val webSettings = lawWebView.settings

        // JavaScript is needed for computeHeight's javascript: URL and for calls into the
        // registered interface.
        webSettings.javaScriptEnabled = true
        // Wide viewport with overview mode scales the page to fit the WebView width.
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.loadsImagesAutomatically = true
        webSettings.defaultTextEncodingName = "utf-8"
        // Pages loaded from file URLs may not read other file URLs or content from any other
        // origin.
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.allowUniversalAccessFromFileURLs = false

        // Exposes the AndroidJsInterface as window.android, the name that computeHeight's script
        // calls fetchHeight on.
        lawWebView.addJavascriptInterface(
            AndroidJsInterface(
                this,
                lawWebView
            ),
            "android"
        )

        lawWebView.setWebViewClient( object : WebViewClient(){
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {

                // Returning false lets the WebView load the link itself; the height is measured
                // before the new page loads.
                computeHeight()

                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Measuring after the load lets scrollHeight include the rendered content.
                computeHeight()
                super.onPageFinished(view, url)
            }

        } );

    }

    private fun computeHeight(){
        // Reads document.body.scrollHeight inside the page and passes the result to fetchHeight on
        // the object registered as "android".
        lawWebView.loadUrl("javascript:window.android.fetchHeight(document.body.scrollHeight)")
    }

    private fun initRecyclerView(){

        //评价
        pingJiaRecyclerView.layoutManager = object : LinearLayoutManager(this){
            // Vertical scrolling is disabled so the comments list does not scroll on its own; the
            // field grid below does the same.
            override fun canScrollVertically(): Boolean {
                return false
            }
        }

        // Converts 4 dp of spacing to pixels. The decoration's span count of 4 matches the grid's
        // four columns.
        val spad = App.dp2px(4f)
        lawRecyclerView.addItemDecoration(
            GridSpacingItemDecoration(
                4,
                spad,
                false
            )
        );

        lawRecyclerView.layoutManager = object : GridLayoutManager(this,4){
            override fun canScrollVertically(): Boolean {
                return false
            }
        }

    }

    override fun initListener() {
        tvMore.setOnClickListener {
            val intent = Intent(this, MoreCommentActivity::class.java)
            // userInfo is assigned only in showUserInfo, so tapping before the details request
            // succeeds does nothing.
            val info = userInfo ?: return@setOnClickListener
            intent.putExtra("commentId",info.optString("id"))
            startActivity(intent)
        }

        //电话
        phoneLinear.setOnClickListener {
            onIntent(ConsultMobileOrderPayAct::class.java)
        }
        //留言
        messageLinear.setOnClickListener {
            onIntent(ConsultLawAct::class.java)
        }
        //go律师介绍
        lawJieShao.setOnClickListener {
            val intent = Intent(this, LawJieShaoActivity::class.java)
            // Passes the lawyer's unit_id, not the page id, as lawId.
            val info = userInfo ?: return@setOnClickListener
            intent.putExtra("lawId",info.optString("unit_id"))
            startActivity(intent)
        }
        //收藏
        lawCollect.setOnClickListener {
            // This guard is needed because addCollect's success callback force-unwraps userInfo.
            if (userInfo == null) return@setOnClickListener
            addCollect()
        }
    }

    //收藏、取消收藏
    private fun addCollect() {

        val params = HttpParams()
        // uid is read through SPUtils under the UID key from Configs. type is sent as "1", and
        // return_id is this page's lawyer id.
        params.put("uid",SPUtils.getString(Configs.Keys.getUID()))
        params.put("type","1")
        params.put("return_id",id)

        onPostRequestAction(HttpUrls.ADD_COLLECT_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {

                // The reply body is not read. The icon and flag are flipped from the local
                // is_collect value: 1 shows collect_n and stores 0, while 0 shows collect_y and
                // stores 1.
                if ( userInfo!!.optInt("is_collect") == 0 ){//收藏
                    findViewById<ImageView>(R.id.lawCollect).setImageResource(R.mipmap.collect_y)
                    userInfo!!.put("is_collect",1)
                } else {//取消收藏
                    findViewById<ImageView>(R.id.lawCollect).setImageResource(R.mipmap.collect_n)
                    userInfo!!.put("is_collect",0)
                }

                showToast("操作成功！")

            }

            // On error nothing changes, so the icon keeps its previous state.
            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {
            }

        })

    }

    override fun initData() {

        val intent = intent
        // getStringExtra returns null when the extra is absent, and getLaw is still called with
        // that id.
        id = intent.getStringExtra("id")

        getLaw(id, getUid())

    }

    private fun getLaw(id: String?,uid: String) {
        val params = HttpParams()
        params.put("id", id)
        // An empty uid is left out of the request entirely rather than sent blank.
        if ( uid != "" ) {
            params.put("uid", uid)
        }
        onPostRequestAction(HttpUrls.LAWYER_DETAILS, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // This local shadows the field, which is set only in showUserInfo. Assumes resObj
                // and its data object are present.
                val userInfo = resObj!!.optJSONObject("data")

                // A value of 0 shows collect_n and any other value shows collect_y. addCollect
                // uses the same 0 test to decide which way to toggle.
                if ( userInfo.optInt("is_collect") == 0 ){
                    findViewById<ImageView>(R.id.lawCollect).setImageResource(R.mipmap.collect_n)
                } else {
                    findViewById<ImageView>(R.id.lawCollect).setImageResource(R.mipmap.collect_y)
                }

                showUserInfo(userInfo)
            }

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    private fun showUserInfo(userInfo: JSONObject?) {

        // Storing it here enables the comment, introduction and collect handlers.
        this.userInfo = userInfo

        ImageUtil.getInstance().loadCircleImage(
            this,
            findViewById(R.id.lawHead),
            userInfo!!.optString("headimg"),
            R.mipmap.user_head
        )

        // The same headimg fills a second avatar, with user_head as the placeholder in both.
        ImageUtil.getInstance().loadCircleImage(
            this,
            findViewById(R.id.head2),
            userInfo.optString("headimg"),
            R.mipmap.user_head
        )


        findViewById<BoldTextView>(R.id.lawName).text = userInfo.optString("nickname")

        findViewById<MediumTextView>(R.id.lawAddress).text = userInfo.optString("address")

        // license_year gets a 年 suffix, e.g. "8" shows as 8年.
        findViewById<BoldTextView>(R.id.zhiYeTime).text = "${userInfo.optString("license_year")}年"

        findViewById<BoldTextView>(R.id.getDanNum).text = userInfo.optString("order_num")
        findViewById<BoldTextView>(R.id.helpNum).text = userInfo.optString("help_num")
        findViewById<BoldTextView>(R.id.pingScore).text = userInfo.optString("score")

        findViewById<MediumTextView>(R.id.tvInfo1).text = userInfo.optString("realname")
        findViewById<MediumTextView>(R.id.tvInfo2).text = userInfo.optString("sex")
        findViewById<MediumTextView>(R.id.tvInfo3).text = userInfo.optString("school")
        findViewById<MediumTextView>(R.id.tvInfo4).text = userInfo.optString("license_no")
        findViewById<MediumTextView>(R.id.tvInfo5).text = userInfo.optString("unit_title")
        findViewById<MediumTextView>(R.id.tvInfo6).text = userInfo.optString("service_time")
        findViewById<MediumTextView>(R.id.tvInfo7).text = userInfo.optString("address")

        ImageUtil.getInstance().loadImage(
            this,
            findViewById(R.id.imageZhengZhao),
            userInfo.optString("license_img"),
            R.mipmap.user_head
        )

        // The HTML from "content" is cleaned by sanitizeContent before loadDataWithBaseURL renders it as
        // UTF-8.
        findViewById<WebView>(R.id.lawWebView).loadDataWithBaseURL(null, sanitizeContent(userInfo.optString("content")),"text/html", "utf-8", null)

        findViewById<MediumTextView>(R.id.tvZiXunFen).text = userInfo.optString("score")
        findViewById<MediumTextView>(R.id.tvZiXunTime).text = "${userInfo.optString("license_year")}年"
        // help_num gets a 人 suffix, e.g. "35" becomes 35人.
        findViewById<MediumTextView>(R.id.tvZiXunHelp).text = "${userInfo.optString("help_num")}人"

        val nickName = userInfo.optString("nickname")
        // Avoids doubling the title: nickname 王律师 gives 您是否需要咨询王律师?, and 王 gets 律师 appended to
        // give the same sentence.
        if ( nickName.contains("律师") ){
            findViewById<BoldTextView>(R.id.tvZiXun).text = "您是否需要咨询$nickName?"
        } else {
            findViewById<BoldTextView>(R.id.tvZiXun).text = "您是否需要咨询${nickName}律师?"
        }

        val adapter = CommentAdapter(pingJiaRecyclerView)
        adapter.code = 0
        pingJiaRecyclerView.adapter = adapter

        // Assumes comment_list is present as an array. Each entry is copied by optJSONObject,
        // which yields null for entries that are not objects.
        val jsonArray = userInfo.optJSONArray("comment_list")

        val arrayList = ArrayList<JSONObject>()

        for ( i in 0 until jsonArray.length() ) {
            arrayList.add(jsonArray.optJSONObject(i))
        }

        adapter.setData(arrayList)

        val adapter1 = TextAdapter(lawRecyclerView)

        lawRecyclerView.adapter = adapter1

        val strArray = ArrayList<String>()

        // field_info is split on the Chinese enumeration comma into grid tags, e.g. 刑事、民事 gives
        // two tags. Text without that comma, including an empty string, becomes one tag.
        val field = userInfo.optString("field_info")
        if ( field.contains("、") ){
            strArray.addAll(field.split("、"))
        } else {
            strArray.add(field)
        }

        adapter1.setData(strArray)

    }

    private fun sanitizeContent(content: String): String {
        // Jsoup's relaxed safelist keeps common text, list, table, link and image markup and drops
        // scripts and event-handler attributes. The style attribute is also allowed on every
        // element.
        return Jsoup.clean(content, Safelist.relaxed().addAttributes(":all", "style"))
    }

    /**
     * Turns HTML into one ClassifyInfo per p element. A paragraph with text gets chooseType 1 with
     * its text as title. A paragraph without text gets chooseType 2 with the src of its first img
     * that has one, or an empty string.
     */
    private fun jsonHtml(content: String): ArrayList<ClassifyInfo> {
        val doc = Jsoup.parse(content)
        val eles: Elements = doc.select("p")

        val arrayList = ArrayList<ClassifyInfo>()

        for (element in eles) {

            val classifyInfo = ClassifyInfo()

            val text = element.text()
            if (text != "") {//文字
                classifyInfo.chooseType = 1
                classifyInfo.title = text
            } else {//图片
                val imgPath = element.select("img").attr("src")
                classifyInfo.chooseType = 2
                classifyInfo.title = imgPath
            }

            arrayList.add(classifyInfo)

        }
        return arrayList
    }

    override fun getLayoutId(): Int {
        return R.layout.law_details_layout
    }
}
