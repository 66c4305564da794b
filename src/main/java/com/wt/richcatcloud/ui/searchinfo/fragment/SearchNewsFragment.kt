/*
 * Shows a paged list of news search results that can be narrowed by a two-level category list
 * shown above it. initData loads the category tree first. Once it has been handed to the brand
 * adapter, whether the request succeeded or failed, the first news page is requested. Every news
 * request is built from the current keywords, the selected brand and child category and mPage.
 * Pull-to-refresh resets the page, while load-more advances it. Page 1 replaces the list and later
 * pages append to it. Tapping a news row opens NewsDetailsAct with that row's id.
 */
package com.wt.richcatcloud.ui.searchinfo.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.lzy.okgo.model.HttpParams
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProFragment
import com.wt.richcatcloud.ui.info.NewsDetailsAct
import com.wt.richcatcloud.ui.info.NewsItemAdapter
import com.wt.richcatcloud.ui.searchinfo.adapter.SearchBrandAdapter
import com.wt.richcatcloud.utils.recyclerview.LinearSpacingItemDecoration
import kotlinx.android.synthetic.main.frament_search_result.*
import org.json.JSONArray
import org.json.JSONObject

/**
 * @Description: 搜索新闻 律所
 */
class SearchNewsFragment(keywords: String = "", type: Int = 1) : ProFragment() {
    private var mNewsAdapter: NewsItemAdapter? = null
    private var mBrandAdapter: SearchBrandAdapter? = null
    /**
     * Can be replaced later through onRefreshData; while empty, no keywords parameter is sent.
     */
    private var mKeywords: String = keywords
    /**
     * Sent unchanged as the type parameter of every news request.
     */
    private val mShowType: Int = type
    /**
     * Null means no first-level category filter; otherwise its id is sent as type1.
     */
    private var mSelectBrand: JSONObject? = null
    /**
     * Null means no second-level filter; otherwise its id is sent as type2.
     */
    private var mSelectChild: JSONObject? = null
    /**
     * 1-based page number shared by refresh, load-more and every filter change.
     */
    private var mPage = 1

    override fun getLayoutId(): Int {
        return R.layout.frament_search_result
    }

    override fun initView() {
        initRefreshLayout()
        initBrandRecyclerView()
        initRecyclerView()
    }

    override fun initListener() {
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    /**
     * Relies on initView having already created both adapters, because setBrandDataList and the
     * news callback dereference them with !!.
     */
    override fun initData() {
        showLoading("")
        loadBrandListAction()
    }

    private fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener { layout: RefreshLayout ->
            mPage = 1
            loadLawyerListAction()
        }
        refreshLayout.setOnLoadMoreListener { layout: RefreshLayout ->
            mPage++
            loadLawyerListAction()
        }
    }

    private fun initBrandRecyclerView() {
        rvBrand.layoutManager = LinearLayoutManager(context)
        mBrandAdapter =
            SearchBrandAdapter(rvBrand)
        rvBrand.adapter = mBrandAdapter!!
        rvBrand.itemAnimator = DefaultItemAnimator()
        // The child selection and page are reset and the news list reloaded on any child click,
        // even when the clicked view is not itemLayout and the brand selection is left unchanged.
        mBrandAdapter!!.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.itemLayout) {
                onCheckSelectBrand(position)
            }
            mSelectChild = null;
            mPage = 1;
            loadLawyerListAction();
        }

        // Records both the parent brand and the picked child so that the next request sends type1
        // and type2; the brand statuses are not recomputed here.
        mBrandAdapter!!.setChildItemClickListener(object : SearchBrandAdapter.IChildItemClickListener {
            override fun onChilditemClick(brandObj: JSONObject, childbj: JSONObject) {
                mSelectBrand = brandObj;
                mSelectChild = childbj;
                mPage = 1;
                loadLawyerListAction();
            }
        })
    }

    private fun initRecyclerView() {
        val dp10 = App.dp2px(10f)
        recyclerView.addItemDecoration(
            LinearSpacingItemDecoration(
                0,
                0,
                dp10,
                0
            )
        )
        recyclerView.layoutManager = LinearLayoutManager(context)
        mNewsAdapter = NewsItemAdapter(recyclerView)
        recyclerView.adapter = mNewsAdapter!!
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Only a click on itemLayout opens details; the row's id is passed under the newsId extra.
        mNewsAdapter!!.setOnItemChildClickListener { _, view, position ->
            val curData = mNewsAdapter!!.getItem(position)
            if (view.id == R.id.itemLayout) {
                val intent =
                    Intent(
                        context,
                        NewsDetailsAct::class.java
                    )
                intent.putExtra("newsId", curData.optString("id"))
                startActivity(intent)
            }
        }
    }

    /**
     * Gives every brand a status: 1 for the selected one, 0 for the one just before it, 2 for the
     * one just after it and -1 for all others. For example, with five brands and position 2, items
     * 1, 2 and 3 become 0, 1 and 2, while items 0 and 4 become -1. The first and last positions
     * are checked before the general case, so only one neighbour is marked for them. A single-item
     * list takes the position 0 branch.
     */
    private fun onCheckSelectBrand(position: Int) {
        for (i in 0 until mBrandAdapter!!.data.size) {
            val brandObj = mBrandAdapter!!.getItem(i)
            if (i == position) {
                // Clicking the brand that is already selected deselects it and clears
                // mSelectBrand.
                if (brandObj.optInt("status") == 1) { //已选中
                    // 处理已选中,再次选中
                    brandObj.put("status", -1)
                    mSelectBrand = null;
                } else {
                    brandObj.put("status", 1)
                    mSelectBrand = brandObj;
                }
            } else {
                // 选中项的前一项标记为 0, 后一项标记为 2, 其余为 -1
                if (position == 0) {
                    if (i == 1) {
                        brandObj.put("status", 2)
                    } else {
                        brandObj.put("status", -1)
                    }
                } else if (position == mBrandAdapter!!.data.size - 1) {
                    if (i == mBrandAdapter!!.data.size - 2) {
                        brandObj.put("status", 0)
                    } else {
                        brandObj.put("status", -1)
                    }
                } else {
                    if (i == position - 1) {
                        brandObj.put("status", 0)
                    } else if (i == position + 1) {
                        brandObj.put("status", 2)
                    } else {
                        brandObj.put("status", -1)
                    }
                }
            }

            // Every child's isSelect flag is cleared on each brand click, whichever brand was
            // chosen.
            val childList = brandObj.optJSONArray("children")
            for (j in 0 until childList.length()) {
                val childObj = childList.optJSONObject(j)
                childObj.put("isSelect", false)
            }
        }

        // After a deselect, the neighbour marks set above are wiped so that no brand keeps 0 or 2.
        if (mSelectBrand == null) {
            for (obj in mBrandAdapter!!.data) {
                obj.put("status", -1);
            }
        }
        mBrandAdapter!!.notifyDataSetChanged()
    }

    /**
     * Loading a new category list drops both selections, so the first news request after it
     * carries no type1 or type2.
     */
    private fun setBrandDataList(list: ArrayList<JSONObject>) {
        mSelectBrand = null;
        mSelectChild = null;
        mBrandAdapter!!.setData(list)
        mPage = 1
        loadLawyerListAction()
    }

    /**
     * Load-more is re-enabled on every result before the empty check below can turn it off again.
     */
    private fun setSearchDataList(list: List<JSONObject>) {
        refreshLayout.setEnableLoadMore(true)
        recyclerView.visibility = View.VISIBLE
        base_empty_layout.visibility = View.GONE
        if (mPage == 1) {
            mNewsAdapter!!.setData(list)
        } else {
            mNewsAdapter!!.addMoreData(list)
        }
        // An empty page means the server has nothing further, so load-more is told there is no
        // more data.
        if (list.isEmpty()) {
            refreshLayout.finishLoadMoreWithNoMoreData()
        }
        // The adapter count is checked after merging, so an empty later page keeps the rows
        // already shown and only an empty first page shows the empty layout.
        if (mNewsAdapter!!.data.size == 0) { //显示空布局
            refreshLayout.setEnableLoadMore(false)
            mNewsAdapter!!.clear()
            recyclerView.visibility = View.GONE
            base_empty_layout.visibility = View.VISIBLE
        }
    }

    /**
     * Lets the host screen rerun the search with new keywords while keeping the current category
     * selection.
     */
    fun onRefreshData(keywords: String) {
        mKeywords = keywords
        mPage = 1
        loadLawyerListAction()
    }

    private fun loadBrandListAction() {
        val params = HttpParams()
        // The category request always sends type 1, independent of mShowType.
        params.put("type", 1)
        onPostRequestAction(
            HttpUrls.CATEGORY_LIST_URL,
            params,
            object : IRequestCallback {
                override fun onRequestFinish() {
                }

                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    // Categories are read from data.recursion; each one starts with status -1
                    // (unselected) before being shown.
                    val listData: JSONArray = jsonObject!!.optJSONObject("data").optJSONArray("recursion")
                    val resultList = ArrayList<JSONObject>()
                    for (index in 0 until listData.length()) {
                        val itemObj = listData.optJSONObject(index)
                        itemObj.put("status", -1);
                        resultList.add(itemObj)
                    }
                    setBrandDataList(resultList)
                }

                override fun onRequestError(response: JSONObject?) {
                    // A failed category load still triggers the news load, with an empty category
                    // list.
                    setBrandDataList(ArrayList())
                }
            })
    }

    fun loadLawyerListAction() {
        val httpParams = HttpParams()

        if (mKeywords.isNotEmpty()) {
            httpParams.put("keywords", mKeywords)
        }
        if (mSelectBrand != null) {
            httpParams.put("type1", mSelectBrand!!.optInt("id"))
        }
        if (mSelectChild != null) {
            httpParams.put("type2", mSelectChild!!.optInt("id"))
        }
        httpParams.put("type", mShowType)
        httpParams.put("page", mPage)
        // Pages hold 20 items.
        httpParams.put("num", 20)

        onPostRequestAction(HttpUrls.NEWS_LIST_URL, httpParams, object : IRequestCallback {
            // Ends both the refresh and the load-more indicators whichever one started the
            // request.
            override fun onRequestFinish() {
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val listData: JSONArray = jsonObject!!.optJSONArray("data");
                val result = ArrayList<JSONObject>()
                for (index in 0 until listData.length()) {
                    result.add(listData.optJSONObject(index))
                }
                setSearchDataList(result)
            }

            // Undoes the increment made by load-more so the same page is requested again. For
            // example, a failed page 3 puts mPage back to 2, and the next load-more asks for 3
            // again. Page 1 is never lowered.
            override fun onRequestError(response: JSONObject?) {
                if (mPage > 1) {
                    mPage--
                }
            }
        })
    }

}
