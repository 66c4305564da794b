/*
 * Shows an online course catalogue: a banner carousel, a horizontal row of first-level categories,
 * a list of second-level categories and a paged course list with pull-to-refresh and load-more.
 * initData starts the banner and category requests. When the category response arrives, the first
 * category is selected and setChildList(-1) is called, which rebuilds the second-level list and
 * then requests courses. The fields mPage, mSelectOneType, mSelectTwoType and the keyword box
 * together make up the query that loadContractListAction sends. Every change to the filters or the
 * keyword sets mPage back to 1, so that setContractList replaces the list instead of appending to
 * it.
 */
package com.wt.richcatcloud.ui.home.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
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
import com.wt.richcatcloud.ui.home.adapter.CourseItemAdapter
import com.wt.richcatcloud.ui.searchinfo.act.SearchActivity
import com.wt.richcatcloud.utils.helper.BannerActionHelper
import com.wt.richcatcloud.utils.recyclerview.GridSpacingItemDecoration
import kotlinx.android.synthetic.main.act_course_list_new.*
import org.json.JSONObject

class CourseListNewAct : ProAct() {

    /**
     * 1-based page number sent as "page". Load-more increments it, a failed request rolls it back,
     * and setContractList uses it to choose between replacing and appending.
     */
    private var mPage = 1

    private lateinit var mOneTypeArray: ArrayList<JSONObject>
    /**
     * Set only by the category response or by tapping a category. loadContractListAction checks
     * isInitialized, but setChildList reads it directly, so setChildList must not run before a
     * category has been selected.
     */
    private lateinit var mSelectOneType: JSONObject
    /**
     * Null means the synthetic "all" second-level entry is selected, and then no "two_type"
     * parameter is sent.
     */
    private var mSelectTwoType: JSONObject? = null

    private lateinit var mOneTypeAdapter: ContractTypeChildAdapter
    private lateinit var mTwoTypeAdapter: ContractTwoTypeAdapter
    private lateinit var mCourseAdapter: CourseItemAdapter

    private lateinit var mBannerList: ArrayList<BannerInfo>

    override fun getLayoutId(): Int {
        return R.layout.act_course_list_new
    }

    override fun initView() {
        setTitle("在线课程")
        setLineVisible(View.GONE)
        initBanner()
        initChildRecyclerView()
        initRefreshLayout()
        imgClear.visibility = View.GONE

        // Stays empty until the category response replaces it with a freshly built list.
        mOneTypeArray = ArrayList()
    }

    override fun initListener() {
        editKeyword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // The text is trimmed before the check, so whitespace alone keeps the clear icon
            // hidden.
            override fun afterTextChanged(s: Editable?) {
                if (getEditKeyword().isNotEmpty()) {
                    imgClear.visibility = View.VISIBLE
                } else {
                    imgClear.visibility = View.GONE
                }
            }

        })
        // A search action resets the query to page 1 and reloads with the current category filters
        // plus the typed keyword. It returns true to consume the action and false for any other
        // IME action.
        editKeyword.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onHideSoftInput(editKeyword)
                showLoading("")
                mPage = 1
                loadContractListAction()
                return@setOnEditorActionListener true
            }
            false
        }
        searchKeyword.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("code", 8)
            onIntent(SearchActivity::class.java, bundle)
        }
    }

    override fun initData() {
        // With a "keywords" extra, the editable box is shown prefilled, and setText fires
        // afterTextChanged. Without it, a tappable field that opens SearchActivity is shown
        // instead, and the hidden edit box stays empty, so no "title" is sent.
        val keyword = getKeyword()
        if (keyword.isNotEmpty()) {
            setTitle("搜索")
            searchKeyword.visibility = View.GONE
            editKeyword.visibility = View.VISIBLE
            imgClear.visibility = View.VISIBLE
            editKeyword.setText(keyword)
        } else {
            searchKeyword.visibility = View.VISIBLE
            editKeyword.visibility = View.GONE
        }
        // The course list is not requested here; it follows from the category response through
        // setChildList or the empty-category fallback.
        showLoading("")
        loadBannerListAction()
        loadContractTypeAction()
    }

    private fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        // Refresh resets to page 1. Load-more increments the page before requesting, and
        // onRequestError undoes that increment.
        refreshLayout.setOnRefreshListener { layout: RefreshLayout ->
            mPage = 1
            loadContractListAction()
        }
        refreshLayout.setOnLoadMoreListener { layout ->
            mPage++
            loadContractListAction()
        }
    }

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
        // Binds each BannerInfo icon into imgBanner from the item_banner layout; the cast relies
        // on setBannerData being given BannerInfo items.
        xBanner.loadImage { banner: XBanner, model: Any, view: View, position: Int ->
            val dataBean = model as BannerInfo
            view.findViewById<BGAImageView>(R.id.imgBanner).apply {
                scaleType = ImageView.ScaleType.FIT_XY
                ImageUtil.getInstance().loadImage(this@CourseListNewAct.context, this, dataBean.icon)
            }
        }
        xBanner.setOnItemClickListener { banner, model, view, position ->
            val dataBean = model as BannerInfo
            // Passes the banner's linktype and url to BannerActionHelper, which needs the context
            // to be a ProAct.
            BannerActionHelper(context as ProAct).onClickAction(dataBean.linktype, dataBean.url)
        }
    }

    private fun initChildRecyclerView() {
        courseTypeRecyclerView.setHasFixedSize(true)
        courseTypeRecyclerView.isNestedScrollingEnabled = false
        courseTypeRecyclerView.isFocusableInTouchMode = false

        val manager = LinearLayoutManager(context)
        manager.orientation = LinearLayoutManager.HORIZONTAL
        courseTypeRecyclerView.layoutManager = manager
        mOneTypeAdapter = ContractTypeChildAdapter(courseTypeRecyclerView)
        courseTypeRecyclerView.adapter = mOneTypeAdapter
        courseTypeRecyclerView.itemAnimator = DefaultItemAnimator()
        // Tapping a first-level category re-marks the selection and reloads everything below it.
        mOneTypeAdapter.setOnItemChildClickListener { adapter, view, position ->
            val jsonObject = mOneTypeAdapter.getItem(position)
            if (view.id == R.id.itemLayout) {
                setOneTypeCheck(position)
            }
        }

        rvTwoType.setHasFixedSize(true)
        rvTwoType.isNestedScrollingEnabled = false
        rvTwoType.isFocusableInTouchMode = false
        //add decoration
        val space = App.dp2px(0f)
        // A single-column grid with zero spacing.
        rvTwoType.addItemDecoration(GridSpacingItemDecoration(1, space, false))
        rvTwoType.layoutManager = GridLayoutManager(context, 1)
        mTwoTypeAdapter = ContractTwoTypeAdapter(rvTwoType)
        rvTwoType.adapter = mTwoTypeAdapter
        rvTwoType.itemAnimator = DefaultItemAnimator()
        // The adapter list begins with an extra "all" entry, so the tapped position maps to
        // children index position-1. Tapping position 0 gives -1, which means all; tapping
        // position 3 gives children index 2.
        mTwoTypeAdapter.setOnItemChildClickListener { adapter, view, position ->
            val jsonObject = mTwoTypeAdapter.getItem(position)
            if (view.id == R.id.itemLayout) {
                mPage = 1
                // position 0 is the "all" entry
                setChildList(position - 1)
            }
        }

        rvCourseView.setHasFixedSize(true)
        rvCourseView.isNestedScrollingEnabled = false
        rvCourseView.isFocusableInTouchMode = false
        //add decoration
        val space2 = App.dp2px(11f)
        rvCourseView.addItemDecoration(GridSpacingItemDecoration(1, space2, false))
        rvCourseView.layoutManager = GridLayoutManager(context, 1)
        mCourseAdapter = CourseItemAdapter(rvCourseView)
        rvCourseView.adapter = mCourseAdapter
        rvCourseView.itemAnimator = DefaultItemAnimator()
        mCourseAdapter.setOnItemChildClickListener { adapter, view, position ->
            val jsonObject = mCourseAdapter.getItem(position)
            if (view.id == R.id.itemLayout) {
                val bundle = Bundle()
                // The course's "id" is passed as a string extra "courseId".
                bundle.putString("courseId", jsonObject.optString("id"))
                onIntent(CourseDetailsAct::class.java, bundle)
            }
        }
    }

    /**
     * Flags are stored as the strings "1" and "0" here, while second-level flags are booleans. An
     * index outside the list marks every item "0" and leaves mSelectOneType unchanged. The
     * second-level selection is cleared, and setChildList(-1) then triggers the reload.
     */
    fun setOneTypeCheck(index: Int) {
        for (i in 0 until mOneTypeArray.size) {
            if (i == index) {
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

    fun setBannerList(data: List<BannerInfo>) {
        // An empty response hides the carousel. Auto-play is enabled only when there is more than
        // one banner.
        if (data.isEmpty()) {
            xBanner.visibility = View.GONE
        } else {
            xBanner.setAutoPlayAble(data.size > 1)
            xBanner.visibility = View.VISIBLE
            mBannerList.clear()
            mBannerList.addAll(data)
            xBanner.setBannerData(R.layout.item_banner, mBannerList)
        }
    }

    //设置一级类型
    private fun setBrandList(list: List<JSONObject?>) {
        // An empty list clears the adapter instead of setting data.
        if (list.isEmpty()) {
            mOneTypeAdapter.clear()
            return
        }
        mOneTypeAdapter.setData(list)
    }

    /**
     * 设置二级类型
     */
    private fun setChildList(index: Int) {
        // Builds the "all" entry followed by every child of the selected category. For example,
        // with 3 children and index 1, the list has 4 rows and row 2 is selected. The child JSON
        // objects are changed in place, so their isSelect flags stay inside mSelectOneType.
        val childList = ArrayList<JSONObject>()
        val childArray = mSelectOneType.optJSONArray("children")
        val arraySize = childArray.length()
        val jsonObject = JSONObject()
        jsonObject.put("title", "全部")
        if (index == -1) {
            mSelectTwoType = null
            jsonObject.put("isSelect", true)
        } else {
            jsonObject.put("isSelect", false)
        }
        childList.add(jsonObject)
        for (i in 0 until arraySize) {
            val childJson = childArray.optJSONObject(i)
            when (i) {
                index -> {
                    childJson.put("isSelect", true)
                    mSelectTwoType = childJson
                }
                else -> {
                    childJson.put("isSelect", false)
                }
            }
            childList.add(childJson)
        }
        mTwoTypeAdapter.setData(childList)

        // Every call sends a list request using the current mPage, so callers set it to 1
        // beforehand.
        loadContractListAction()
    }

    //设置列表
    private fun setContractList(data: List<JSONObject?>, count: Int) {
        // count is the server's "total"; zero clears the list and shows the empty layout.
        if (count == 0) {
            mCourseAdapter.clear()
            base_empty_layout.visibility = View.VISIBLE
            return
        }
        base_empty_layout.visibility = View.GONE
        if (mPage == 1) mCourseAdapter.setData(data) else mCourseAdapter.addMoreData(data)
        // Once the adapter holds the total, load-more stops. For example, with a total of 45 and a
        // limit of 20, pages 1 and 2 give 40 items and page 3 gives 45, which reaches 45 and ends
        // paging.
        if (mCourseAdapter.data.size >= count) {
            refreshLayout.finishLoadMoreWithNoMoreData()
        }
    }

    private fun getEditKeyword(): String {
        return editKeyword.text.toString().trim()
    }

    /**
     * Returns the "keywords" extra, or an empty string when there are no extras or the key is
     * absent.
     */
    private fun getKeyword(): String {
        val extras = intent.extras
        return if (extras != null) extras.getString("keywords", "") else ""
    }

    private fun loadBannerListAction() {
        val params = HttpParams()
        params.put("type", 5)
        onPostRequestAction(HttpUrls.BANNER_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The "data" field is read as a string and parsed by Gson into a BannerInfo list
                // using a TypeToken.
                val dataList = Gson().fromJson<List<BannerInfo>>(jsonObject!!.optString("data"), object : TypeToken<List<BannerInfo?>?>() {}.type)
                setBannerList(dataList)
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    private fun loadContractTypeAction() {
        val params = HttpParams()
        params.put("type", "1")
        onPostRequestAction(HttpUrls.CATEGORY_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Expects "data" to contain a "recursion" array of first-level categories, each of
                // which has a "children" array used by setChildList.
                val dataArray = jsonObject!!.optJSONObject("data").optJSONArray("recursion")
                mOneTypeArray = ArrayList()
                val size = dataArray.length()
                for (i in 0 until size) {
                    val jsonObject = dataArray.optJSONObject(i)
                    when (i) {
                        0 -> {
                            jsonObject.put("isSelect", "1")
                            mSelectOneType = jsonObject
                        }
                        else -> {
                            jsonObject.put("isSelect", "0")
                        }
                    }
                    mOneTypeArray.add(jsonObject)
                }
                //设置一级类型
                setBrandList(mOneTypeArray)
                // With no categories, courses are loaded unfiltered, because mSelectOneType never
                // gets initialized.
                if (mOneTypeArray.isNotEmpty()) setChildList(-1) else loadContractListAction()
            }

            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    private fun loadContractListAction() {
        val params = HttpParams()
        if (getEditKeyword().isNotEmpty()) {
            params.put("title", getEditKeyword())
        }
        // "one_type" is left out when no category is selected or when its id is 0.
        val oneTypeId = if (::mSelectOneType.isInitialized) mSelectOneType.optInt("id") else 0
        if (oneTypeId != 0) {
            params.put("one_type", oneTypeId)
        }
        if (mSelectTwoType != null) {
            params.put("two_type", mSelectTwoType!!.optInt("id"))
        }
        params.put("page", mPage)
        // Fixed page size; the end-of-paging check in setContractList relies on the server's total
        // rather than on this value.
        params.put("limit", 20)
        onPostRequestAction(HttpUrls.GET_COURSE_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val dataObject = jsonObject!!.optJSONObject("data")
                val count = dataObject.optInt("total")
                val dataArray = dataObject.optJSONArray("lists")
                val dataList: MutableList<JSONObject?> = ArrayList()
                val size = dataArray.length()
                for (i in 0 until size) {
                    dataList.add(dataArray.optJSONObject(i))
                }
                setContractList(dataList, count)
            }

            // Both indicators are finished on every completion, whichever one started the request.
            override fun onRequestFinish() {
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }

            override fun onRequestError(response: JSONObject?) {
                // Rolls back the load-more increment so that the next load-more asks for the same
                // page again; a page-1 failure leaves mPage at 1.
                if (mPage > 1) mPage--
            }
        })
    }

}
