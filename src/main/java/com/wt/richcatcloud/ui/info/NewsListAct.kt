/*
 * Shows a paged news list with a banner carousel in a header, optionally filtered by a keyword.
 * The keyword comes from the "keywords" intent extra or from the search box. initData,
 * pull-to-refresh and the search action each request the banners and/or page 1 of the news.
 * Load-more bumps mPage before requesting. mPage is shared state: loadDataAction sends it,
 * setNewsList reads it to choose between replacing and appending, and the error callback rolls it
 * back. setBannerList relies on addBannerView having already created mHeaderView and mBannerList.
 */
package com.wt.richcatcloud.ui.info

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.model.BannerInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.searchinfo.act.SearchActivity
import com.wt.richcatcloud.utils.helper.BannerActionHelper

import org.json.JSONObject

class NewsListAct : ProAct() {

    /**
     * Created in initRecyclerView. Every later use dereferences it with !!, so the view setup must
     * run before any data arrives.
     */
    private var mItemAdapter: NewsItemAdapter? = null
    private var mHeaderView: View? = null
    /**
     * Handed to XBanner as its data list, then cleared and refilled in place on each banner
     * response.
     */
    private var mBannerList: ArrayList<BannerInfo>? = null
    /**
     * 1-based page number sent as "page". A value of 1 makes setNewsList replace the adapter data;
     * any higher value appends.
     */
    private var mPage = 1

    override fun getLayoutId(): Int {
        return R.layout.act_news_list
    }

    override fun initView() {
        setTitle("新闻资讯")
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        findViewById<MediumEditView>(R.id.editKeyword).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Reads the trimmed text, so input made only of spaces still hides the clear button.
            override fun afterTextChanged(s: Editable?) {
                if (editKeyword.isNotEmpty()){
                    findViewById<ImageView>(R.id.imgClear).visibility = View.VISIBLE
                }else{
                    findViewById<ImageView>(R.id.imgClear).visibility = View.GONE
                }
            }
        })
        // Only the IME search action is consumed. It restarts from page 1 and reloads using
        // whatever text is currently in the box.
        findViewById<MediumEditView>(R.id.editKeyword).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onHideSoftInput(findViewById(R.id.editKeyword))
                showLoading("")
                mPage =1
                loadDataAction()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        // Shown when there is no keyword. It opens SearchActivity with code 3 instead of filtering
        // in place.
        findViewById<MediumTextView>(R.id.searchKeyword).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("code",3)
            onIntent(SearchActivity::class.java,bundle)
        }
        // Clearing only empties the box; the TextWatcher then hides this button. The list is not
        // reloaded until the next search or refresh.
        findViewById<ImageView>(R.id.imgClear).setOnClickListener {
            findViewById<MediumEditView>(R.id.editKeyword).setText("")
        }
    }

    override fun initData() {
        showLoading("")
        // The banner and news requests run independently, and nothing orders their callbacks
        // relative to each other.
        loadBannerListAction()
        val keyword = getKeyword()
        if (keyword.isNotEmpty()){
            setTitle("搜索")
            findViewById<MediumTextView>(R.id.searchKeyword).visibility = View.GONE
            findViewById<MediumEditView>(R.id.editKeyword).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imgClear).visibility = View.VISIBLE
            // This must happen before loadDataAction, because that method reads the filter from
            // the edit box, not from the intent extra.
            findViewById<MediumEditView>(R.id.editKeyword).setText(keyword)
        }else{
            findViewById<MediumTextView>(R.id.searchKeyword).visibility = View.VISIBLE
            findViewById<MediumEditView>(R.id.editKeyword).visibility = View.GONE
        }

        mPage = 1
        loadDataAction()
    }

    private fun initRefreshLayout(){
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        // A refresh reloads both the banners and page 1. Load-more only advances the page; a
        // failed load-more is undone in loadDataAction's error callback.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            loadBannerListAction()
            mPage = 1
            loadDataAction()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            mPage++
            loadDataAction()
        }
    }

    private fun initRecyclerView() {
        // Hidden at start; setNewsList toggles it against the RecyclerView once results arrive.
        findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
        val space = App.dp2px(10f)
        val PaddingLeft = App.dp2px(16f)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mItemAdapter = NewsItemAdapter(findViewById(R.id.recyclerView))
        // The RecyclerView gets the header-and-footer wrapper adapter, so the banner header added
        // in addBannerView appears above the news rows.
        findViewById<RecyclerView>(R.id.recyclerView).adapter =
            mItemAdapter!!.getHeaderAndFooterAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mItemAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup, view: View, position: Int) {
                val itemInfo: JSONObject = mItemAdapter!!.getItem(position)
                if (view.id == R.id.itemLayout) {
                    // Opens the detail screen with the item's id as a string. optString yields an
                    // empty string if the field is missing.
                    val intent = Intent(this@NewsListAct, NewsDetailsAct::class.java)
                    intent.putExtra("newsId",itemInfo.optString("id"))
                    startActivity(intent)
                }
            }
        })

        addBannerView()
    }

    private fun addBannerView(){
        mBannerList = ArrayList()
        // Inflating with a null root leaves the view without layout params, so match-parent width
        // is set explicitly on the next line.
        mHeaderView = View.inflate(context,R.layout.act_news_list_header, null)
        mHeaderView!!.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mItemAdapter!!.addHeaderView(mHeaderView)
        val xBanner = mHeaderView!!.findViewById<XBanner>(R.id.xBanner)
        xBanner.setPageTransformer(Transformer.Default)
        xBanner.setPageChangeDuration(1000)
        xBanner.setAutoPlayTime(3000)
        xBanner.setSlideScrollMode(1)
        xBanner.setAllowUserScrollable(true)
        xBanner.setAutoPlayAble(true)
        xBanner.setHandLoop(true)
        xBanner.setPointsIsVisible(true)
        xBanner.setShowIndicatorOnlyOne(false)
        // Binds each banner page. The cast holds because setBannerList only ever supplies
        // BannerInfo objects.
        xBanner.loadImage { banner, model, view, position ->
            val itemInfo = model as BannerInfo
            val iv_pic = view.findViewById<BGAImageView>(R.id.imgBanner)
            iv_pic.setScaleType(ImageView.ScaleType.CENTER_CROP)
            ImageUtil.getInstance().loadImage(context, iv_pic, itemInfo.icon)
        }
        xBanner.setOnItemClickListener { banner, model, view, position ->
            val itemInfo = model as BannerInfo
            // The link type and url are handed to BannerActionHelper. The cast to ProAct holds
            // because this activity is a ProAct.
            BannerActionHelper(context as ProAct).onClickAction(itemInfo.linktype,itemInfo.url)
        }
    }

    /**
     * An empty list hides the whole header. In keyword mode, only the carousel is hidden and the
     * header stays visible. Autoplay is enabled only when there are at least two banners; for
     * example, a single banner stays still.
     */
    fun setBannerList(list:List<BannerInfo>){
        if (list.isEmpty()){
            mHeaderView!!.visibility = View.GONE
        }else{
            if (getKeyword().isNotEmpty()){
                findViewById<XBanner>(R.id.xBanner).visibility = View.GONE
            }else{
                findViewById<XBanner>(R.id.xBanner).visibility = View.VISIBLE
            }
            mHeaderView!!.visibility = View.VISIBLE
            mBannerList!!.clear()
            mBannerList!!.addAll(list)
            mHeaderView!!.findViewById<XBanner>(R.id.xBanner).setAutoPlayAble(list.size > 1)
            mHeaderView!!.findViewById<XBanner>(R.id.xBanner).setBannerData(R.layout.item_banner_news,mBannerList!!)
        }
    }


    /**
     * Page 1 replaces the rows and later pages append. Any empty response also ends load-more,
     * even on page 1. For example, if page 3 returns nothing, the rows already shown stay and the
     * footer reports no more data. The empty view is driven by the adapter's total data, not by
     * this page alone.
     */
    private fun setNewsList(dataList: List<JSONObject>){
        if (mPage == 1){
            mItemAdapter!!.setData(dataList)
        }else{
            mItemAdapter!!.addMoreData(dataList)
        }
        if (dataList.isEmpty()){
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }
        if(mItemAdapter!!.data.isEmpty()){
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        }else{
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        }
    }

    private fun getKeyword():String{
        // The return inside apply exits getKeyword itself. With no extras, or no "keywords" key,
        // the result is an empty string.
        intent.extras?.apply {
            val keywords =  getString("keywords","")
            return keywords
        }
        return ""
    }

    /**
     * Re-read from the view on every access. Trimming means a blank box counts as no keyword.
     */
    private val editKeyword:String  get() = findViewById<MediumEditView>(R.id.editKeyword).text.toString().trim()

    private fun loadBannerListAction(){
        val httpParams = HttpParams()
        // Requests banners of type 3 and parses the "data" field's string with Gson into a
        // BannerInfo list. Failures are ignored, so the previous banners stay.
        httpParams.put("type",3)
        onPostRequestAction(HttpUrls.BANNER_LIST_URL,httpParams,object : IRequestCallback{
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val result = jsonObject!!.optString("data")
                val dataList =
                    Gson().fromJson<List<BannerInfo>>(
                        result, object : TypeToken<List<BannerInfo>>() {}.type)
                setBannerList(dataList)
            }
            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    private fun loadDataAction(){
        val httpParams = HttpParams()
        // The keyword is sent only when the box is non-blank, with a fixed page size of 20. For
        // example, the first load-more after the initial load sends page=2 and num=20.
        httpParams.put("uid",uid)
        if (editKeyword.isNotEmpty()){
            httpParams.put("keywords",editKeyword)
        }
        httpParams.put("page",mPage)
        httpParams.put("num",20)
        onPostRequestAction(HttpUrls.NEWS_LIST_URL,httpParams,object : IRequestCallback{
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val resultArray = resObj!!.optJSONArray("data")
                val dataList = ArrayList<JSONObject>()
                for (i in 0 until resultArray.length()){
                    dataList.add(resultArray.optJSONObject(i))
                }
                setNewsList(dataList)
            }

            // Both spinners are stopped whichever one started the request, so neither stays stuck
            // after success or error.
            override fun onRequestFinish() {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }

            override fun onRequestError(resObj: JSONObject?) {
                // Undoes the load-more increment so the next pull retries the same page. Page 1 is
                // never decremented.
                if (mPage > 1) mPage--
            }
        })
    }
}
