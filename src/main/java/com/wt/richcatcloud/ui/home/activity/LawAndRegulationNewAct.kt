/*
 * Shows a screen with a banner carousel, a two-level category filter and a paged list of laws and
 * regulations, which can be narrowed by a search keyword. initData requests the banner and the
 * first-level categories. The category response preselects the first entry and builds its
 * second-level row, and that step fires the first list request. Every later filter change, search,
 * pull-to-refresh or load-more goes back through loadLawsListAction. That request reads the shared
 * state mPage, mSelectOneType, mSelectTwoType and the keyword field to build its parameters, and
 * setLawsList either replaces or appends the results depending on mPage.
 */
package com.wt.richcatcloud.ui.home.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.model.BannerInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.home.adapter.ContractTwoTypeAdapter
import com.wt.richcatcloud.ui.home.adapter.ContractTypeChildAdapter
import com.wt.richcatcloud.ui.home.adapter.LawsAndRegulationAdapter
import com.wt.richcatcloud.ui.searchinfo.act.SearchActivity
import com.wt.richcatcloud.utils.helper.BannerActionHelper
import com.wt.richcatcloud.utils.recyclerview.GridSpacingItemDecoration
import org.json.JSONObject

class LawAndRegulationNewAct : ProAct() {

    /**
     * Page number, starting at 1, sent with each list request. It is reset to 1 for refresh,
     * search and filter changes, increased before a load-more request, and decreased again when
     * that request fails.
     */
    private var mPage = 1

    private lateinit var mOneTypeAdapter: ContractTypeChildAdapter
    private lateinit var mTwoTypeAdapter: ContractTwoTypeAdapter
    private lateinit var mLawsAdapter: LawsAndRegulationAdapter
    /**
     * The selected first-level category, set by the category response or by setOneTypeCheck.
     * setChildList dereferences it with !!, so it must be set before setChildList runs.
     */
    private var mSelectOneType: JSONObject? = null
    /**
     * The selected second-level category. Null means the synthetic "全部" entry is selected, and
     * then no type2 parameter is sent.
     */
    private var mSelectTwoType: JSONObject? = null
    /**
     * First-level category objects, each carrying an "isSelect" flag written as the string "1" or
     * "0". The category response replaces this list with a new one.
     */
    private lateinit var mOneTypeArray: ArrayList<JSONObject>
    private lateinit var mBannerList: ArrayList<BannerInfo>

    override fun getLayoutId(): Int {
        return R.layout.act_law_list_new
    }

    override fun initView() {
        setTitle("法律法规")
        setLineVisible(View.GONE)

        // The empty-state view stays hidden until setLawsList receives an empty first page.
        findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE

        initBanner()
        initChildRecyclerView()
        initRefreshLayout()

        findViewById<ImageView>(R.id.imgClear).visibility = View.GONE

        // Starts empty, so a tap on a first-level item before the categories load loops over
        // nothing in setOneTypeCheck.
        mOneTypeArray = ArrayList()
    }

    override fun initListener() {
        findViewById<MediumEditView>(R.id.editKeyword).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Shows the clear icon only while the trimmed keyword is non-empty. The setText call
            // in initData also triggers this.
            override fun afterTextChanged(s: Editable?) {
                if (getEditKeyword().length > 0) {
                    findViewById<ImageView>(R.id.imgClear).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.imgClear).visibility = View.GONE
                }
            }
        })

        // Returning true consumes the search key action, and any other action returns false so it
        // is handled normally. A search always restarts at page 1 with the current filters.
        findViewById<MediumEditView>(R.id.editKeyword).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onHideSoftInput(findViewById<MediumEditView>(R.id.editKeyword))
                showLoading("")
                mPage = 1
                loadLawsListAction()

                true
            } else
                false
        }

        findViewById<MediumTextView>(R.id.searchKeyword).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("code", 5)
            onIntent(SearchActivity::class.java, bundle)
        }
    }

    /**
     * A non-empty "keywords" extra switches the screen into search mode and prefills the editable
     * field. Only banner and category loads start here. The list request comes later, from the
     * category response, so it already includes this prefilled keyword.
     */
    override fun initData() {
        val keyword = getKeyword()
        if (keyword.isNotEmpty()) {
            setTitle("搜索")
            findViewById<MediumTextView>(R.id.searchKeyword).visibility = View.GONE
            findViewById<MediumEditView>(R.id.editKeyword).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imgClear).visibility = View.VISIBLE

            findViewById<MediumEditView>(R.id.editKeyword).setText(keyword)
        } else {
            findViewById<MediumTextView>(R.id.searchKeyword).visibility = View.VISIBLE
            findViewById<MediumEditView>(R.id.editKeyword).visibility = View.GONE
        }

        loadBannerListAction()
        loadContractTypeAction()
    }

    /**
     * 下拉刷新、上拉加载
     */
    private fun initRefreshLayout() {
        val refreshLayout = findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        // A refresh reloads page 1. A load-more increments mPage before requesting, and the error
        // callback undoes that increment.
        refreshLayout.setOnRefreshListener { refreshLayout: RefreshLayout ->
            mPage = 1
            loadLawsListAction()
        }
        refreshLayout.setOnLoadMoreListener { refreshLayout: RefreshLayout ->
            mPage++
            loadLawsListAction()
        }
    }

    private fun initBanner() {
        mBannerList = ArrayList()

        val xBanner = findViewById<XBanner>(R.id.xBanner)
        xBanner.setPageTransformer(Transformer.Default)
        xBanner.setPageChangeDuration(1000)
        xBanner.setAutoPlayTime(3000)

        xBanner.setSlideScrollMode(1)
        xBanner.setAllowUserScrollable(true)
        xBanner.setAutoPlayAble(true)
        xBanner.setHandLoop(true)

        xBanner.setPointsIsVisible(true)
        xBanner.setShowIndicatorOnlyOne(false)

        // Each banner model is cast to BannerInfo. Its icon is loaded into the imgBanner view of
        // the item_banner layout passed in setBannerData.
        xBanner.loadImage { banner: XBanner?, model: Any?, view: View?, position: Int ->
            val info = model as BannerInfo
            val imgView = view!!.findViewById<BGAImageView>(R.id.imgBanner)
            imgView.scaleType = ImageView.ScaleType.FIT_XY
            ImageUtil.getInstance().loadImage(context, imgView, info.icon)
        }

        xBanner.setOnItemClickListener { banner: XBanner?, model: Any?, view: View?, position: Int ->
            val info = model as BannerInfo

            // Banner taps are passed to BannerActionHelper with the item's link type and URL. The
            // cast relies on this activity being a ProAct.
            BannerActionHelper(context as ProAct).onClickAction(info.linktype, info.url)
        }
    }

    /**
     * 初始化RecyclerView
     */
    private fun initChildRecyclerView() {
        val courseTypeRecyclerView = findViewById<RecyclerView>(R.id.courseTypeRecyclerView)
        val rvTwoType = findViewById<RecyclerView>(R.id.rvTwoType)
        val rvCourseView = findViewById<RecyclerView>(R.id.rvCourseView)

        courseTypeRecyclerView.setHasFixedSize(true)
        courseTypeRecyclerView.isNestedScrollingEnabled = false
        courseTypeRecyclerView.isFocusableInTouchMode = false
        var mTypeLayoutManager = LinearLayoutManager(context)
        mTypeLayoutManager.orientation = RecyclerView.HORIZONTAL

        courseTypeRecyclerView.layoutManager = mTypeLayoutManager
        mOneTypeAdapter = ContractTypeChildAdapter(courseTypeRecyclerView)
        courseTypeRecyclerView.adapter = mOneTypeAdapter
        courseTypeRecyclerView.itemAnimator = DefaultItemAnimator()

        // Only taps on the itemLayout child change the first-level selection.
        mOneTypeAdapter.setOnItemChildClickListener { _, view, position ->
            val item = mOneTypeAdapter.getItem(position)

            if (view.id == R.id.itemLayout) {
                setOneTypeCheck(position)
            }
        }

        rvTwoType.setHasFixedSize(true)
        rvTwoType.isNestedScrollingEnabled = false
        rvTwoType.isFocusableInTouchMode = false
        rvTwoType.addItemDecoration(GridSpacingItemDecoration(1, App.dp2px(0f), false))
        rvTwoType.layoutManager = GridLayoutManager(context, 1)
        mTwoTypeAdapter = ContractTwoTypeAdapter(rvTwoType)
        rvTwoType.adapter = mTwoTypeAdapter
        rvTwoType.itemAnimator = DefaultItemAnimator()
        // Second-level taps restart paging because the filter changes.
        mTwoTypeAdapter.setOnItemChildClickListener { _, view, position ->
            var item = mTwoTypeAdapter.getItem(position)
            if (view.id == R.id.itemLayout) {
                mPage = 1
                // Adapter position 0 is the "全部" entry that setChildList prepends, so the children
                // index is position - 1. For example, tapping position 0 gives -1, which selects
                // all. Tapping position 3 selects children index 2.
                setChildList(position - 1)
            }
        }

        rvCourseView.setHasFixedSize(true)
        rvCourseView.isNestedScrollingEnabled = false
        rvCourseView.isFocusableInTouchMode = false
        rvCourseView.addItemDecoration(GridSpacingItemDecoration(1, App.dp2px(11f), false))
        rvCourseView.layoutManager = GridLayoutManager(context, 1)
        mLawsAdapter = LawsAndRegulationAdapter(rvCourseView)
        rvCourseView.adapter = mLawsAdapter
        rvCourseView.itemAnimator = DefaultItemAnimator()

        mLawsAdapter.setOnItemChildClickListener { _, view, position ->
            var item = mLawsAdapter.getItem(position)
            if (view.id == R.id.itemLayout) {
                val bundle = Bundle()
                // The detail screen receives the item's "id" as the string extra "lawsId".
                bundle.putString("lawsId", item.optString("id"))
                onIntent(LawsAndRegulationDetailsActivity::class.java, bundle)
            }
        }
    }

    /**
     * Marks only the tapped entry "1" and all others "0", then records it as the selection. An
     * out-of-range position leaves every entry at "0" and keeps the previous mSelectOneType. The
     * second level is then rebuilt with "全部" selected, which also reloads the list from page 1.
     */
    fun setOneTypeCheck(position: Int) {
        for (i in 0..mOneTypeArray.size - 1) {
            if (i == position) {
                mOneTypeArray[i].put("isSelect", "1")
                mSelectOneType = mOneTypeArray[i]
            } else {
                mOneTypeArray[i].put("isSelect", "0")
            }
        }
        mPage = 1
        setBrandList(mOneTypeArray)
        mSelectTwoType = null
        setChildList(-1)
    }

    /**
     * An empty list hides the carousel. Auto-play is enabled only when there is more than one
     * image, so a single banner stays still.
     */
    fun setBannerList(list: List<BannerInfo>) {
        val xBanner = findViewById<XBanner>(R.id.xBanner)
        if (list.isEmpty()) {
            xBanner.visibility = View.GONE
        } else {
            xBanner.setAutoPlayAble(list.size > 1)
            xBanner.visibility = View.VISIBLE

            mBannerList.clear()
            mBannerList.addAll(list)

            xBanner.setBannerData(R.layout.item_banner, mBannerList)
        }
    }

    /**
     * An empty list clears the adapter instead of passing an empty list to setData.
     */
    private fun setBrandList(list: List<JSONObject>) {
        if (list.isEmpty()) {
            mOneTypeAdapter.clear()
            return
        }
        mOneTypeAdapter.setData(list)
    }

    /**
     * Builds a fresh second-level list with a synthetic "全部" entry first, followed by the children
     * of mSelectOneType. Here "isSelect" is a boolean, unlike the string flags on the first level.
     * For example, with 3 children and position 1, the flags are 全部=false, child0=false,
     * child1=true, child2=false, and mSelectTwoType becomes child1.
     */
    private fun setChildList(position: Int) {
        var mChildTypeArray: ArrayList<JSONObject> = ArrayList()
        var childList = mSelectOneType!!.optJSONArray("children")
        var length = childList.length()

        var allChild = JSONObject()
        allChild.put("title", "全部")
        if (position == -1) {
            mSelectTwoType = null
            allChild.put("isSelect", true)
        } else {
            allChild.put("isSelect", false)
        }
        mChildTypeArray.add(allChild)

        for (i in 0..length - 1) {
            var object1 = childList.optJSONObject(i)
            if (i == position) {
                // The flag is written into the child object itself, so it stays inside the
                // matching entry of mOneTypeArray.
                object1.put("isSelect", true)
                mSelectTwoType = object1
            } else {
                object1.put("isSelect", false)
            }
            mChildTypeArray.add(object1)
        }

        mTwoTypeAdapter.setData(mChildTypeArray)

        // Every rebuild of the second level also reloads the list, using whatever mPage the caller
        // set.
        loadLawsListAction()
    }

    /**
     * On page 1, an empty result clears the list and shows the empty view. Otherwise page 1
     * replaces the data and later pages append to it. An empty later page tells the refresh layout
     * that there is no more data.
     */
    private fun setLawsList(list: List<JSONObject>) {
        if (mPage == 1) {
            if (list.isEmpty()) {
                mLawsAdapter.clear()
                findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
                return
            }
        }

        findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE

        if (mPage == 1) {
            mLawsAdapter.setData(list)
        } else {
            mLawsAdapter.addMoreData(list)
        }

        if (mPage != 1 && list.isEmpty()) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }
    }

    /**
     * The trimmed text is used both for the clear-icon toggle and for the "keywords" request
     * parameter.
     */
    private fun getEditKeyword(): String {
        return findViewById<MediumEditView>(R.id.editKeyword).text.toString().trim()
    }

    /**
     * Returns "" when there are no extras or no "keywords" extra.
     */
    private fun getKeyword(): String {
        var bundle = intent.extras
        if (bundle != null) {
            val parameter = bundle.getString("keywords", "")
            return parameter
        }

        return ""
    }

    // 轮播图
    private fun loadBannerListAction() {
        val params = HttpParams()
        params.put("type", 4)

        onPostRequestAction(HttpUrls.BANNER_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: JSONObject?) {
                // The "data" field is read as a string and parsed by Gson into a list of
                // BannerInfo.
                val array = response!!.optString("data")
                val list = Gson().fromJson<List<BannerInfo>>(
                    array,
                    object : TypeToken<List<BannerInfo>>() {}.type
                )

                setBannerList(list)
            }

            // Banner failures are ignored, so the carousel stays in its initial state.
            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    // 法规一级分类列表
    private fun loadContractTypeAction() {
        var params = HttpParams()
        params.put("type", "1")

        onPostRequestAction(HttpUrls.CATEGORY_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: JSONObject?) {
                // The categories come from data.recursion. The first item is preselected with "1",
                // and all others get "0".
                var data = response!!.optJSONObject("data")
                var list = data.optJSONArray("recursion")

                mOneTypeArray = ArrayList()

                var length = list.length()
                for (i: Int in 0..length - 1) {
                    val item = list.optJSONObject(i)

                    if (i == 0) {
                        item.put("isSelect", "1")
                        mSelectOneType = item
                    } else
                        item.put("isSelect", "0")
                    mOneTypeArray.add(item)
                }

                setBrandList(mOneTypeArray)
                // Building the second level with "全部" selected triggers the first list request.
                setChildList(-1)
            }

            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    // 法律法规列表
    private fun loadLawsListAction() {
        // Each list request shows the loading indicator, including refreshes and load-more
        // requests.
        showLoading("")

        val params = HttpParams()
        if (getEditKeyword().length > 0)
            params.put("keywords", getEditKeyword())
        // optInt gives 0 when there is no id, and in that case type1 is left out. type2 is sent
        // only when a specific second-level entry is selected. Pages are requested 20 items at a
        // time.
        var mOneTypeId = mSelectOneType?.optInt("id") ?: 0
        if (mOneTypeId != 0)
            params.put("type1", mOneTypeId)
        if (mSelectTwoType != null) {
            params.put("type2", mSelectTwoType!!.optInt("id"))
        }
        params.put("page", mPage)
        params.put("num", 20)

        onPostRequestAction(HttpUrls.GET_LAWS_AND_REGULATION_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: JSONObject?) {
                // Copies the "data" array into a list of JSONObject for setLawsList.
                var list = response!!.optJSONArray("data")

                var dataList = ArrayList<JSONObject>()

                var length = list.length()
                for (i: Int in 0..length - 1) {
                    val item = list.optJSONObject(i)

                    dataList.add(item)
                }

                setLawsList(dataList)
            }

            override fun onRequestError(response: JSONObject?) {
                // Undoes the load-more increment so the next load-more asks for the same page
                // again. Page 1 is never decreased.
                if (mPage > 1) mPage--
            }

            // Ends both the refresh and the load-more animations, whichever one started this
            // request.
            override fun onRequestFinish() {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }
        })
    }
}
