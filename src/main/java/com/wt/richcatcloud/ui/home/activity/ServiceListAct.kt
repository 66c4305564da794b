/*
 * Shows a service catalogue screen with a banner carousel, a two-level category filter and a paged
 * two-column grid of services, optionally pre-filtered by a keyword passed in the launching
 * intent. initData starts the banner and category requests. When categories arrive, setBrandList
 * selects the first entry, which rebuilds the child tiles and issues the first service query. Each
 * query reads shared state (mPage, mSelectBrand, mSelectChild and the edit box text), so that
 * state must be set before loadServiceListAction runs. Search, refresh, category and child changes
 * reset mPage to 1, load-more increments it, and setServiceList replaces or appends rows depending
 * on that page.
 */
package com.wt.richcatcloud.ui.home.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager

import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.stx.xhb.androidx.transformers.Transformer
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.model.BannerInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.home.adapter.ContractChildAdapter
import com.wt.richcatcloud.ui.home.adapter.ServiceAdapter
import com.wt.richcatcloud.ui.searchinfo.act.SearchActivity
import com.wt.richcatcloud.utils.dialog.ListDialog
import com.wt.richcatcloud.utils.recyclerview.GridSpacingItemDecoration

import kotlinx.android.synthetic.main.act_service_list.*

import org.json.JSONArray
import org.json.JSONObject

class ServiceListAct : ProAct() {

    /**
     * Banner列表数据源
     */
    private lateinit var mBannerList: ArrayList<BannerInfo>

    private lateinit var mChildAdapter: ContractChildAdapter
    /**
     * Child tile currently flagged isSelect, or null when no second-level filter applies; its id
     * is sent as two_type.
     */
    private var mSelectChild: JSONObject? = null

    private lateinit var mServiceAdapter: ServiceAdapter
    /**
     * One-based page of the service list; setServiceList uses it to choose between replacing and
     * appending, and the error handler rolls it back.
     */
    private var mPage: Int = 1

    private var mBrandDialog: ListDialog? = null
    /**
     * Stays null until categories load, and showBrandDialog does nothing until then; the first
     * entry is the synthetic "all" item with id "0".
     */
    private var mBrandList: ArrayList<JSONObject>? = null
    /**
     * Set only by showBrandText. loadServiceListAction checks isInitialized because a refresh or
     * search can run before categories arrive; the other readers are reached only after
     * showBrandText has run.
     */
    private lateinit var mSelectBrand: JSONObject


    override fun getLayoutId(): Int {
        return R.layout.act_service_list
    }

    override fun initView() {
        setTitle("服务")
        setLineVisible(View.GONE)

        initBanner()
        initRefreshLayout()
        initChildRecyclerView()
        initRecyclerView()

        // Starts hidden; initData shows it again when a keyword comes in through the intent.
        imgClear.visibility = View.GONE
    }

    override fun initListener() {
        imgClear.setOnClickListener {
            editKeyword.setText("")
        }

        brandLayout.setOnClickListener {
            showBrandDialog()
        }
        searchKeyword.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("code", 2)
            onIntent(SearchActivity::class.java, bundle)
        }

        // Opens the detail screen for the tapped row, passing its id as the serviceId extra.
        mServiceAdapter.setOnRVItemClickListener { _, _, position ->
            val intent = Intent(this, ServiceDetailsActivity::class.java)
            val item = mServiceAdapter.data[position]
            intent.putExtra("serviceId", item?.optString("id"))
            startActivity(intent)
        }

        editKeyword.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Visibility follows the trimmed text, so text made only of whitespace keeps the clear
            // icon hidden.
            override fun afterTextChanged(s: Editable?) {
                if(getEditKeyword().length>0){
                    imgClear.visibility = View.VISIBLE
                }else{
                    imgClear.visibility = View.GONE
                }
            }

        })

        editKeyword.setOnEditorActionListener(object :TextView.OnEditorActionListener{
            override fun onEditorAction(
                v: TextView?,
                actionId: Int,
                event: KeyEvent?
            ): Boolean {
                // Only the keyboard's search action runs a query; returning false leaves other
                // actions to their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onHideSoftInput(editKeyword)
                    showLoading("")
                    // Resetting to page 1 makes setServiceList replace the grid instead of
                    // appending to it.
                    mPage = 1
                    loadServiceListAction()
                    return true
                }
                return false
            }

        })

    }

    override fun initData() {
        showLoading("")
        val keywords = getKeyword()
        // A passed keyword switches the screen to the editable box prefilled with it, and later
        // queries read it back through getEditKeyword. The service list is not requested here; the
        // first query starts when categories arrive through setBrandList.
        if (keywords.isNotEmpty()) {
            setTitle("搜索")
            searchKeyword.visibility = View.GONE
            editKeyword.visibility = View.VISIBLE
            imgClear.visibility = View.VISIBLE
            editKeyword.setText(keywords)
        } else {
            searchKeyword.visibility = View.VISIBLE
            editKeyword.visibility = View.GONE
        }
        loadBannerListAction()
        loadContractBrandAction()
    }


    /**
     * 下拉刷新、上拉加载
     */
    private fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadServiceListAction()
        }
        // The page is advanced before the request, and onRequestError steps it back if that page
        // fails.
        refreshLayout.setOnLoadMoreListener {
            mPage++
            loadServiceListAction()
        }
    }


    /**
     * 初始化Banner
     */
    private fun initBanner() {
        mBannerList = ArrayList()
        xBanner.setPageTransformer(Transformer.Default)
        xBanner.setPageChangeDuration(1000)
        xBanner.setAutoPlayTime(3000)
        xBanner.setSlideScrollMode(1)
        xBanner.setAllowUserScrollable(true)
        xBanner.setAutoPlayAble(true)
        xBanner.setHandLoop(true)
        xBanner.setPointsIsVisible(true)
        xBanner.setShowIndicatorOnlyOne(false)
        // Each banner page is inflated from item_banner, and the model is the BannerInfo that
        // setBannerList passed in.
        xBanner.loadImage { _, model, view, position ->
            val bannerInfo: BannerInfo = model as BannerInfo
            val imageView: BGAImageView = view.findViewById(R.id.imgBanner)
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            //加载图片
            ImageUtil.getInstance().loadImage(context, imageView, bannerInfo.icon)
        }
        xBanner.setOnItemClickListener { _, model, _, position ->
            //点击效果
            val info: BannerInfo = model as BannerInfo
            HHLog.e("banner点击：" + info.title + position)
        }
    }


    private fun initChildRecyclerView() {

        rvChild.setHasFixedSize(true)
        rvChild.isNestedScrollingEnabled = false
        rvChild.isFocusableInTouchMode = false

        val margin = 5f
        // Three columns of child category tiles separated by a 5dp gap, which App.dp2px converts
        // to pixels.
        rvChild.addItemDecoration(
            GridSpacingItemDecoration(
                3,
                App.dp2px(margin),
                false
            )
        )
        rvChild.layoutManager = GridLayoutManager(context, 3)
        mChildAdapter = ContractChildAdapter(rvChild)
        rvChild.adapter = mChildAdapter
        rvChild.itemAnimator = DefaultItemAnimator()

        // Only taps on itemLayout are handled, and they go through onCheckChild, which also
        // handles the expand and collapse tiles.
        mChildAdapter.setOnItemChildClickListener { _, view, position ->
            val item: JSONObject = mChildAdapter.getItem(position)
            when (view.id) {
                R.id.itemLayout -> {
                    onCheckChild(position)
                }
            }
        }
    }

    private fun initRecyclerView() {
        val margin = 5f
        // Two-column service grid with a 5dp gap between items.
        recyclerView.addItemDecoration(
            GridSpacingItemDecoration(
                2,
                App.dp2px(margin),
                true
            )
        )
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        mServiceAdapter = ServiceAdapter(recyclerView)
        recyclerView.adapter = mServiceAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()

        // A tap on itemLayout opens the same detail screen, here passing the id in a Bundle
        // through onIntent.
        mServiceAdapter.setOnItemChildClickListener { _, view, position ->
            val item = mServiceAdapter.getItem(position)
            when (view.id) {
                R.id.itemLayout -> {
                    val bundle = Bundle()
                    bundle.putString("serviceId", item.optString("id"))
                    onIntent(ServiceDetailsActivity::class.java, bundle)
                }
            }
        }

    }


    private fun getKeyword(): String {
        val extra = intent.extras
        if (extra != null) {
            // Yields an empty string when the extra is missing, and the callers treat that as no
            // keyword.
            return extra.getString("keywords", "")
        }
        return ""
    }

    private fun getEditKeyword(): String {
        return editKeyword.text.toString().trim()
    }

    private fun getSelectChild(): JSONObject? {
        // Scans only the tiles the adapter currently shows and returns the first one flagged
        // isSelect. The expand and collapse tiles never carry the flag.
        for (child: JSONObject in mChildAdapter.data) {
            val isSelect = child.optBoolean("isSelect", false)
            if (isSelect) {
                return child
            }
        }
        return null
    }

    /**
     * 筛选分类
     */
    private fun showBrandDialog() {
        // The dialog cannot open before the category request has filled mBrandList.
        if (mBrandList == null) {
            return
        }

        // The dialog is built once and kept, so setDataList with initial index 0 runs only on the
        // first open. Confirming a choice calls showBrandText and then setChildList, which clears
        // the child selection and reloads page 1.
        if (mBrandDialog == null) {
            mBrandDialog =
                ListDialog(
                    context,
                    object :
                        ListDialog.OnClick {
                        override fun onConfirmClick(brand: JSONObject) {
                            showBrandText(brand)
                            setChildList()
                        }
                    })
            mBrandDialog!!.show()
            mBrandDialog!!.setTipsTitle("选择分类")
            mBrandDialog!!.setDataList(mBrandList!!, 0)
        } else {
            mBrandDialog!!.show()
        }
    }


    /// ----------------------------------------------------------------------------------


    fun setBannerList(bannerList: List<BannerInfo>) {
        // An empty banner response hides the carousel and keeps the previous banner data.
        if (bannerList.isEmpty()) {
            xBanner.visibility = View.GONE
            return
        }
        // Auto-play runs only when there is more than one banner.
        xBanner.setAutoPlayAble(bannerList.size > 1)
        // In keyword-search mode the carousel stays hidden even when banners exist.
        if (getKeyword().isNotEmpty()) {
            xBanner.visibility = View.GONE
        } else {
            xBanner.visibility = View.VISIBLE
        }
        mBannerList.clear()
        mBannerList.addAll(bannerList)
        //加载数据
        xBanner.setBannerData(R.layout.item_banner, mBannerList)
    }

    private fun setBrandList(data: List<JSONObject>) {
        if (mBrandList == null) {
            mBrandList = ArrayList()
        }
        mBrandList!!.clear()
        mBrandList!!.addAll(data)
        // The first entry is the synthetic "all" item, which has no children, so rvChild is hidden
        // and the first query is sent without a category filter.
        if (mBrandList!!.isNotEmpty()) {
            val item = mBrandList!![0]
            showBrandText(item)
            setChildList()
        }
    }

    private fun showBrandText(item: JSONObject) {
        mSelectBrand = item
        // The "all" item stores its id as the string "0", and optInt parses that to 0, so it
        // matches here.
        if (item.optInt("id") == 0) {
            textBrandType.text = "全部"
            textBrandTitle.text = "不限领域"
        } else {
            textBrandType.text = "更多"
            textBrandTitle.text = mSelectBrand.optString("title")
        }

    }

    private fun onCheckChild(position: Int) {
        val item: JSONObject = mChildAdapter.getItem(position)
        // Ids -1 and -2 mark the expand and collapse tiles added by the list builders. Tapping
        // them only swaps the adapter data and does not query.
        if (item.optInt("id") == -1) {
            showOpenChidlDataList()
            return
        }
        if (item.optInt("id") == -2) {
            showCloseChidlDataList()
            return
        }
        // At most one tile is selected, also among the children the collapsed row hides. Tapping
        // the selected tile again clears the selection, so mSelectChild becomes null.
        val cList = mSelectBrand.optJSONArray("children")
        // The identity check works because the adapter holds the same JSONObject instances as the
        // children array.
        for (i in 0 until cList.length()) {
            val obj: JSONObject = cList.optJSONObject(i)
            if (obj === item) {
                obj.put("isSelect", !obj.optBoolean("isSelect", false))
            } else {
                obj.put("isSelect", false)
            }
        }
        mChildAdapter.notifyDataSetChanged()
        mSelectChild = getSelectChild()
        showLoading("")
        mPage = 1
        loadServiceListAction()
    }

    /**
     * Rebuilds the collapsed row without touching selection flags or reloading, so a selected
     * child that is now hidden stays selected.
     */
    private fun showCloseChidlDataList() {
        val dataList = ArrayList<JSONObject>()
        val cList = mSelectBrand.optJSONArray("children")
        var count = cList.length() ?: 0
        // With more than six children, the first five are shown plus an expand tile, keeping the
        // row at six tiles. For example, 8 children give 5 tiles plus expand, while 6 children are
        // all shown with no expand tile.
        if (count > 6) {
            count = 5
        }
        for (i in 0 until count) {
            dataList.add(cList.optJSONObject(i))
        }
        if (cList.length() > 6) {
            val obj = JSONObject()
            obj.put("id", -1)
            obj.put("title", "展开...")
            dataList.add(obj)
        }
        if (dataList.size > 0) {
            rvChild.visibility = View.VISIBLE
            mChildAdapter.setData(dataList)
        } else {
            rvChild.visibility = View.GONE
        }
    }

    /**
     * Shows every child followed by a collapse tile, again without changing the selection or
     * reloading.
     */
    private fun showOpenChidlDataList() {
        val dataList = ArrayList<JSONObject>()
        val cList = mSelectBrand.optJSONArray("children")
        var count = cList.length() ?: 0
        for (i in 0 until count) {
            dataList.add(cList.optJSONObject(i))
        }
        val obj = JSONObject()
        obj.put("id", -2)
        obj.put("title", "收起...")
        dataList.add(obj)
        if (dataList.size > 0) {
            rvChild.visibility = View.VISIBLE
            mChildAdapter.setData(dataList)
        } else {
            rvChild.visibility = View.GONE
        }
    }

    /**
     * Builds the same collapsed row as showCloseChidlDataList, but also clears every child's
     * selection, resets mSelectChild and reloads page 1.
     */
    private fun setChildList() {
        val dataList = ArrayList<JSONObject>()
        val cList = mSelectBrand.optJSONArray("children")
        var count = cList.length() ?: 0
        if (count > 6) {
            count = 5
        }
        for (i in 0 until cList.length()) {
            val obj = cList.optJSONObject(i)
            // These objects are the same ones held inside mSelectBrand, so clearing isSelect here
            // also changes the stored category, hidden children included.
            obj.put("isSelect", false)
            if (i < count) dataList.add(obj)
        }
        if (cList.length() > 6) {
            val obj = JSONObject()
            obj.put("id", -1)
            obj.put("title", "展开...")
            dataList.add(obj)
        }
        if (dataList.size > 0) {
            rvChild.visibility = View.VISIBLE
            mChildAdapter.setData(dataList)
        } else {
            rvChild.visibility = View.GONE
        }
        mSelectChild = null
        showLoading("")
        mPage = 1
        loadServiceListAction()
    }

    fun setServiceList(dataList: List<JSONObject>) {
        // An empty first page clears the grid and shows the empty layout. An empty later page
        // passes an empty list to addMoreData.
        if (dataList.isEmpty() && mPage == 1) {
            mServiceAdapter.clear()
            // 设置空布局
            base_empty_layout.visibility = View.VISIBLE
            return
        }
        // 隐藏空布局
        base_empty_layout.visibility = View.GONE

        if (mPage == 1) {
            mServiceAdapter.setData(dataList)
        } else {
            mServiceAdapter.addMoreData(dataList)
        }

    }

    // ---------------------------------------------------------------------------


    /**
     * 广告
     */
    private fun loadBannerListAction() {
        val params = HttpParams()
        params.put("type", 7)
        //请求接口
        onPostRequestAction(
            HttpUrls.BANNER_LIST_URL, params,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    // The "data" field is read as a JSON string and parsed by Gson into BannerInfo
                    // objects. Errors are ignored, so the carousel keeps whatever it already
                    // showed.
                    val result: String = jsonObject!!.optString("data", "")
                    val bannerList: List<BannerInfo>
                    bannerList = Gson().fromJson(
                        result,
                        object : TypeToken<List<BannerInfo>>() {}.getType()
                    )
                    setBannerList(bannerList)
                }

                override fun onRequestError(response: JSONObject?) {}
                override fun onRequestFinish() {}
            })
    }

    /**
     * 筛选
     */
    private fun loadContractBrandAction() {
        val params = HttpParams()
        params.put("type", "2")

        onPostRequestAction(
            HttpUrls.CATEGORY_LIST_URL,
            params,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    val result = jsonObject!!.optJSONObject("data")
                    val dataList: JSONArray = result.optJSONArray("recursion")

                    // Puts the synthetic "all" category, with id "0" and an empty children array,
                    // ahead of the server's "recursion" list.
                    val dataList3 = ArrayList<JSONObject>()
                    val dataObj = JSONObject()
                    dataObj.put("id", "0")
                    dataObj.put("title", "全部")
                    dataObj.put("children", JSONArray())
                    dataList3.add(dataObj)
                    val size = dataList.length()
                    for (i in 0 until size) {
                        val obj = dataList.optJSONObject(i)
                        dataList3.add(obj)
                    }
                    setBrandList(dataList3)
                }

                override fun onRequestError(response: JSONObject?) {}

                override fun onRequestFinish() {}

            })

    }

    /**
     * 列表
     */
    private fun loadServiceListAction() {
        val keywords = getEditKeyword()
        val params = HttpParams()
        if (keywords.isNotEmpty()) {
            params.put("title", keywords)
        }
        // A brand id of 0 covers both the "all" item and the case where categories have not loaded
        // yet, and in either case no one_type is sent.
        val brandId = if (::mSelectBrand.isInitialized) mSelectBrand.optInt("id") else 0
        if (brandId != 0) {
            params.put("one_type", brandId)
        }
        if (mSelectChild != null) {
            params.put("two_type", mSelectChild!!.optInt("id"))
        }
        params.put("page", mPage)
        // Captures the page this request asked for so the error callback can tell whether mPage
        // has changed since.
        val page = mPage
        params.put("limit", 20)
        onPostRequestAction(
            HttpUrls.SERVICE_LIST_URL, params,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    val result = jsonObject!!.optJSONObject("data")!!
                    val dataList: JSONArray = result.optJSONArray("lists")
                    val dataList2 = ArrayList<JSONObject>()
                    val size2 = dataList.length()
                    for (i in 0 until size2) {
                        val obj = dataList.optJSONObject(i)
                        // Each row is given the keyword the query was built with, captured before
                        // the request was sent.
                        obj.put("keywords", keywords)
                        dataList2.add(obj)
                    }
                    setServiceList(dataList2)
                }

                // Both refresh and load-more indicators are stopped on every outcome, since either
                // one may have started the request.
                override fun onRequestFinish() {
                    refreshLayout.finishRefresh()
                    refreshLayout.finishLoadMore()
                }

                override fun onRequestError(response: JSONObject?) {
                    // A failed load-more steps mPage back only if no other request has changed it,
                    // so the next load-more asks for the same page again. For example, page 3
                    // fails and mPage becomes 2, but if a refresh has already set mPage to 1, it
                    // is left alone.
                    if (page > 1 && mPage == page) {
                        mPage = page - 1
                    }
                }

            })
    }


}
