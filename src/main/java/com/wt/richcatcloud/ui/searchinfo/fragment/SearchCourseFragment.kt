/*
 * Drives a course search screen with a brand filter list on top and a paged course list below. On
 * startup initData fetches the category list, and setBrandDataList installs it into the brand
 * adapter before requesting the first page of courses. After that, each filter tap,
 * pull-to-refresh, load-more or new keyword from onRefreshData resets or advances mPage and calls
 * loadLawyerListAction. mSelectBrand and mSelectChild are the filter state shared by the click
 * handlers and the request builder. mPage decides, in setSearchDataList, whether results replace
 * or extend the list.
 */
package com.wt.richcatcloud.ui.searchinfo.fragment

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.lzy.okgo.model.HttpParams
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProFragment
import com.wt.richcatcloud.ui.home.activity.CourseDetailsAct
import com.wt.richcatcloud.ui.home.adapter.CourseItemAdapter
import com.wt.richcatcloud.ui.searchinfo.adapter.SearchBrandAdapter
import com.wt.richcatcloud.utils.recyclerview.LinearSpacingItemDecoration
import kotlinx.android.synthetic.main.frament_search_result.*
import org.json.JSONObject

/**
 * The keywords argument only seeds mKeywords; onRefreshData can replace it while the fragment
 * lives.
 */
class SearchCourseFragment(keywords: String = "") : ProFragment() {

    private var mKeywords:String? = null
    /**
     * 1-based page sent with each course request; reset to 1 on every filter or keyword change and
     * stepped back by one when a later page fails.
     */
    private var mPage:Int = 1
    private var mBrandAdapter: SearchBrandAdapter? = null
    private var mCourseAdapter: CourseItemAdapter? = null

    /**
     * First- and second-level filters whose "id" values are sent as one_type and two_type; null
     * means that filter is left out of the request.
     */
    private var mSelectBrand:JSONObject? = null
    private var mSelectChild:JSONObject? = null


    init {
        mKeywords = keywords
    }

    override fun getLayoutId() = R.layout.frament_search_result

    override fun initView() {

        initRefreshLayout()

        initBrandRecyclerView()

        initRecyclerView()
    }

    /**
     * Courses are not requested here; that request follows from setBrandDataList once the brand
     * list arrives.
     */
    override fun initData() {
        showLoading("")
        loadBrandListAction()
    }

    override fun initListener() {
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    private fun initRefreshLayout() {

        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)

        // Refresh restarts at page 1, so setSearchDataList replaces the list instead of appending.
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadLawyerListAction()
        }

        // Load-more requests the next page; if that request fails, onRequestError undoes this
        // increment.
        refreshLayout.setOnLoadMoreListener {
            mPage += 1
            loadLawyerListAction()
        }
    }

    private fun initBrandRecyclerView() {
        rvBrand.layoutManager = LinearLayoutManager(context)
        this.mBrandAdapter =
            SearchBrandAdapter(
                rvBrand
            )
        rvBrand.adapter = this.mBrandAdapter
        rvBrand.itemAnimator = DefaultItemAnimator()

        // Any tap on a brand row drops the child selection and reloads from page 1, so results
        // from different filters never mix.
        this.mBrandAdapter!!.setOnItemChildClickListener { adapter, view, position ->

            when (view.id) {
                R.id.itemLayout -> {
                    onCheckSelectBrand(position)
                }
            }

            mSelectChild = null

            mPage = 1
            loadLawyerListAction()
        }

        // Picking a child sets both levels at once, replacing whatever brand the tap-toggle had
        // chosen.
        this.mBrandAdapter!!.setChildItemClickListener(object :
            SearchBrandAdapter.IChildItemClickListener {
            override fun onChilditemClick(brandObj: JSONObject, childbj: JSONObject) {
                mSelectBrand = brandObj
                mSelectChild = childbj

                mPage = 1
                loadLawyerListAction()
            }
        })
    }

    private fun initRecyclerView() {
        val spaceInPixel = App.dp2px(10f)
        recyclerView.addItemDecoration(LinearSpacingItemDecoration(spaceInPixel,spaceInPixel,spaceInPixel,spaceInPixel))

        recyclerView.layoutManager = LinearLayoutManager(context)
        this.mCourseAdapter = CourseItemAdapter(recyclerView)
        recyclerView.adapter = this.mCourseAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()

        // The tapped row's "id" is passed to the details screen as "courseId".
        this.mCourseAdapter!!.setOnItemChildClickListener { adapter, view, position ->

            val jsonObj = this.mCourseAdapter!!.getItem(position)

            when (view.id) {
                R.id.itemLayout -> {

                    val bundle = Bundle()
                    bundle.putString("courseId", jsonObj.optString("id"))
                    onIntent(
                        CourseDetailsAct::class.java,
                        bundle
                    )
                }
            }
        }
    }

    // Toggles the tapped brand, sets the status flags of the other brands and clears child selections
    private fun onCheckSelectBrand(position: Int) {

        // Example with 5 brands and position 2: idx 2 flips between 1 and -1, idx 1 gets 0, idx 3
        // gets 2, and idx 0 and 4 get -1. The first and last positions have only one neighbour,
        // hence their separate branches.
        for (idx in 0 until this.mBrandAdapter!!.data.size) {

            val jsonObj = this.mBrandAdapter!!.getItem(idx)

            if (idx == position) {
                if (jsonObj.optInt("status") == 1) {
                    jsonObj.put("status", -1)
                    mSelectBrand = null
                } else {
                    jsonObj.put("status", 1)
                    mSelectBrand = jsonObj
                }
            } else {

                if (position == 0) {
                    if (idx == 1) {
                        jsonObj.put("status", 2)
                    } else {
                        jsonObj.put("status", -1)
                    }
                } else {

                    if (position == this.mBrandAdapter!!.data.size - 1) {

                        if (idx == this.mBrandAdapter!!.data.size - 2) {
                            jsonObj.put("status", 0)
                        } else {
                            jsonObj.put("status", -1)
                        }
                    } else {

                        if (idx == position - 1) {
                            jsonObj.put("status", 0)
                        } else if (idx == position + 1) {
                            jsonObj.put("status", 2)
                        } else {
                            jsonObj.put("status", -1)
                        }
                    }
                }
            }

            // Children of every brand are unselected, not only the tapped brand's, which matches
            // the caller clearing mSelectChild.
            val jsArray = jsonObj.optJSONArray("children")
            for (j in 0 until jsArray.length()) {
                val jsBrandObj = jsArray.optJSONObject(j)
                jsBrandObj.put("isSelect", false)
            }
        }

        // When the tap deselected the brand, the neighbour flags set above are overwritten so all
        // brands end at -1.
        if (mSelectBrand == null) {
            for (brandObj in this.mBrandAdapter!!.data) {
                brandObj.put("status", -1)
            }
        }

        // Items were changed in place, so the adapter has to be told to rebind every row.
        this.mBrandAdapter!!.notifyDataSetChanged()
    }

    /**
     * New brand objects replace the old ones, so any held selection would point at stale data and
     * is cleared before page 1 loads.
     */
    private fun setBrandDataList(list: ArrayList<JSONObject>) {

        mSelectBrand = null
        mSelectChild = null

        this.mBrandAdapter!!.setData(list)

        mPage = 1
        loadLawyerListAction()
    }

    private fun setSearchDataList(list: MutableList<JSONObject>, totalCount: Int) {

        // A total of 0 clears the adapter and shows the empty layout instead of the list.
        if (totalCount == 0) {
            this.mCourseAdapter!!.clear()
            recyclerView.visibility = View.GONE
            base_empty_layout.visibility = View.VISIBLE

        } else {
            recyclerView.visibility = View.VISIBLE
            base_empty_layout.visibility = View.GONE

            // Page 1 replaces the rows; later pages are appended.
            if (mPage == 1) {
                this.mCourseAdapter!!.setData(list)
            } else {
                this.mCourseAdapter!!.addMoreData(list)
            }

            // Example: with total 45 and limit 20, the list holds 40 rows after page 2, and page 3
            // brings it to 45 >= 45, so load-more stops.
            if (this.mCourseAdapter!!.data.size >= totalCount) {
                refreshLayout.finishLoadMoreWithNoMoreData()
            }
        }
    }

    /**
     * Entry point for a new search term; keeps the current brand and child filters.
     */
    fun onRefreshData(keywords: String) {
        this.mKeywords = keywords

        mPage = 1
        loadLawyerListAction()
    }

    private fun loadBrandListAction() {

        val params = HttpParams()
        params.put("type", 1)

        onPostRequestAction(
            HttpUrls.CATEGORY_LIST_URL,
            params,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {

                    // Categories are read from data.recursion, and each starts at status -1 so no
                    // brand is highlighted.
                    val jsArray = jsonObject!!.optJSONObject("data").optJSONArray("recursion")

                    val brandList = ArrayList<JSONObject>()
                    for (idx in 0 until jsArray.length()) {
                        val currentObj = jsArray.optJSONObject(idx)
                        currentObj.put("status", -1)
                        brandList.add(currentObj)
                    }
                    setBrandDataList(brandList)
                }

                override fun onRequestError(response: JSONObject?) {
                }

                override fun onRequestFinish() {
                }

            }
        )
    }

    fun loadLawyerListAction() {
        val params = HttpParams()
        // An empty keyword leaves out the title parameter rather than sending an empty one.
        if (mKeywords!!.length > 0) {
            params.put("title", mKeywords)
        }

        if (mSelectBrand != null) {
            params.put("one_type", mSelectBrand!!.optInt("id"))
        }

        if (mSelectChild != null) {
            params.put("two_type", mSelectChild!!.optInt("id"))
        }

        // Pages hold 20 items; setSearchDataList compares the accumulated count with "total" to
        // detect the end.
        params.put("page", mPage)
        params.put("limit", 20)

        onPostRequestAction(
            HttpUrls.GET_COURSE_LIST_URL,
            params,
            object : IRequestCallback {

                override fun onRequestSuccess(
                    msg: String?,
                    jsonObject: JSONObject?
                ) {
                    val dataObj = jsonObject!!.optJSONObject("data")
                    val totalCount = dataObj.optInt("total")
                    val jsArray = dataObj.optJSONArray("lists")

                    val searchResultList = ArrayList<JSONObject>()
                    for (idx in 0 until jsArray.length()) {
                        searchResultList.add(jsArray.optJSONObject(idx))
                    }

                    setSearchDataList(searchResultList ,totalCount)
                }

                // Both indicators are stopped whichever gesture started the request, and on error
                // as well as success.
                override fun onRequestFinish() {
                    refreshLayout.finishRefresh()
                    refreshLayout.finishLoadMore()
                }

                // Stepping back lets the next load-more retry the same page instead of skipping
                // it.
                override fun onRequestError(response: JSONObject?) {
                    if (mPage > 1) {
                        mPage -= 1
                    }
                }

            }
        )
    }
}
