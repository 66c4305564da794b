/*
 * Shows service search results filtered by a keyword and a two-level category list, with
 * pull-to-refresh and paged loading. initData first posts a category request; its response resets
 * both category selections and starts the first service list request. Category clicks, child
 * clicks, refresh and onRefreshData each reset mPage to 1 and reload, while load-more increments
 * mPage first. mKeywords, mPage, mSelectBrand and mSelectChild are shared state that
 * loadServiceListAction reads to build every request. The service response replaces the list on
 * page 1 and appends on later pages.
 */
package com.wt.richcatcloud.ui.searchinfo.fragment

import android.content.Intent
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
import com.wt.richcatcloud.ui.home.activity.ServiceDetailsActivity
import com.wt.richcatcloud.ui.home.adapter.CourseItemAdapter
import com.wt.richcatcloud.ui.searchinfo.adapter.SearchBrandAdapter
import com.wt.richcatcloud.utils.recyclerview.LinearSpacingItemDecoration

import kotlinx.android.synthetic.main.frament_search_result.*

import org.json.JSONObject

class SearchServiceFragment(keywords: String = "") : ProFragment() {

    private var mServiceAdapter: CourseItemAdapter? = null
    private var mBrandAdapter: SearchBrandAdapter? = null

    /**
     * An empty keyword means no "title" parameter is sent, so the list is filtered by category
     * only.
     */
    private var mKeywords: String = keywords
    private var mPage = 1
    /**
     * Its "id" is sent as one_type; null means no top-level category filter.
     */
    private var mSelectBrand: JSONObject? = null
    /**
     * Its "id" is sent as two_type; null means no child category filter.
     */
    private var mSelectChild: JSONObject? = null

    override fun getLayoutId(): Int {
        return R.layout.frament_search_result
    }

    override fun initView() {
        initRefreshLayout()
        initBrandRecyclerView()
        initRecyclerView()
    }

    override fun initData() {
        showLoading("")
        loadServiceBrandListAction()
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    override fun initListener() {
    }


    private fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadServiceListAction()
        }
        refreshLayout.setOnLoadMoreListener {
            // The page is raised before the request; onRequestError lowers it again, so a failed
            // load-more asks for the same page next time.
            mPage++
            loadServiceListAction()
        }
    }

    private fun initBrandRecyclerView() {
        rvBrand.layoutManager = LinearLayoutManager(context)
        mBrandAdapter = SearchBrandAdapter(rvBrand)
        rvBrand.adapter = mBrandAdapter!!
        rvBrand.itemAnimator = DefaultItemAnimator()
        // The reload below runs for any child view id, not only itemLayout, and always drops the
        // child selection.
        mBrandAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.itemLayout -> onCheckSelectBrand(position)
            }
            mSelectChild = null
            mPage = 1
            loadServiceListAction()
        }

        // A child click sets both filters directly, without changing the brand items' status
        // flags.
        mBrandAdapter!!.setChildItemClickListener(object : SearchBrandAdapter.IChildItemClickListener {
            override fun onChilditemClick(brandObj: JSONObject, childbj: JSONObject) {
                mSelectBrand = brandObj
                mSelectChild = childbj
                mPage = 1
                loadServiceListAction()
            }
        })
    }


    private fun initRecyclerView() {
        val dp2px = App.dp2px(10f)
        recyclerView.addItemDecoration(LinearSpacingItemDecoration(dp2px, dp2px, dp2px, dp2px))
        recyclerView.layoutManager = LinearLayoutManager(context)
        mServiceAdapter = CourseItemAdapter(recyclerView)
        mServiceAdapter!!.mShowType = 2
        recyclerView.adapter = mServiceAdapter!!
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Opens the details screen, passing the clicked item's "id" as the "serviceId" extra.
        mServiceAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val item = mServiceAdapter!!.getItem(position)
            startActivity(Intent(context, ServiceDetailsActivity::class.java).putExtra("serviceId", item.optString("id")))
        }
    }


    /**
     * Writes a "status" into every brand item: 1 for the selected one, 0 for the one before it, 2
     * for the one after it, -1 for the rest. For example, with 5 items and an unselected position
     * 2 clicked, item 2 gets 1, item 1 gets 0, item 3 gets 2, and items 0 and 4 get -1. Clicking a
     * selected item sets it to -1 and clears mSelectBrand.
     */
    private fun onCheckSelectBrand(position: Int) {
        for (i in 0 until mBrandAdapter!!.data.size) {
            var item = mBrandAdapter!!.getItem(i)
            if (i == position) {//选中当前item
                if (item.optInt("status") == 1) {
                    item.put("status", -1)
                    mSelectBrand = null
                } else {
                    item.put("status", 1)
                    mSelectBrand = item
                }
            } else {
                // the item before the clicked one gets status 0, the one after it status 2
                if (position == 0) {
                    if (i == 1) {
                        item.put("status", 2)
                    } else {
                        item.put("status", -1)
                    }
                } else if (position == mBrandAdapter!!.data.size - 1) {
                    if (i == mBrandAdapter!!.data.size - 2) {
                        item.put("status", 0)
                    } else {
                        item.put("status", -1)
                    }
                } else {
                    if (i == position - 1) {
                        item.put("status", 0)
                    } else if (i == position + 1) {
                        item.put("status", 2)
                    } else {
                        item.put("status", -1)
                    }
                }
            }
            // Clears "isSelect" on the children of every brand, so no child stays highlighted
            // after a brand click.
            val childs = item.optJSONArray("children")
            for (k in 0 until childs.length()) {
                childs.optJSONObject(k).put("isSelect", false)
            }
        }

        // After a deselect, the neighbours still hold 0 or 2 from the loop, so every status is
        // reset to -1.
        if (mSelectBrand == null) {
            for (item in mBrandAdapter!!.data) {
                item.put("status", -1)
            }
        }

        mBrandAdapter!!.notifyDataSetChanged()
    }


    /**
     * New categories invalidate the old selections, so both filters are cleared before page 1 is
     * loaded.
     */
    private fun setBrandDataList(list: ArrayList<JSONObject>) {
        mSelectBrand = null
        mSelectChild = null
        mBrandAdapter!!.setData(list)
        mPage = 1
        loadServiceListAction()
    }

    private fun setSearchDataList(list: List<JSONObject>, totalNum: Int) {
        // A total of 0 turns off load-more, empties the adapter and shows the empty layout instead
        // of the list.
        if (totalNum == 0) {
            refreshLayout.setEnableLoadMore(false)
            mServiceAdapter!!.clear()
            recyclerView.visibility = View.GONE
            base_empty_layout.visibility = View.VISIBLE
            return
        }
        refreshLayout.setEnableLoadMore(true)
        recyclerView.visibility = View.VISIBLE
        base_empty_layout.visibility = View.GONE

        if (mPage == 1) {
            mServiceAdapter!!.setData(list)
        } else {
            mServiceAdapter!!.addMoreData(list)
        }
        // For example, with a total of 45 and 20 per page, the list holds 20, then 40, then 45
        // items, and only the third page marks that there is no more data.
        if (mServiceAdapter!!.data.size >= totalNum) {
            refreshLayout.finishLoadMoreWithNoMoreData()
        }
    }


    /**
     * Replaces the keyword but keeps both category filters, then reloads from page 1.
     */
    public fun onRefreshData(keywords: String) {
        mKeywords = keywords
        mPage = 1
        loadServiceListAction()
    }

    /**
     * Posts "type" 2 and reads "data.recursion". Each category gets status -1, so none starts
     * highlighted.
     */
    private fun loadServiceBrandListAction() {
        var params = HttpParams()
        params.put("type", 2)
        onPostRequestAction(HttpUrls.CATEGORY_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                var data = jsonObject!!.optJSONObject("data")
                var lists = data.optJSONArray("recursion")
                var list = arrayListOf<JSONObject>()
                for (i in 0 until lists.length()) {
                    var item = lists.optJSONObject(i)
                    item.put("status", -1)
                    list.add(item)
                }
                setBrandDataList(list)
            }

            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     * "title", "one_type" and "two_type" are added only when set. "page" and "limit" 20 are always
     * sent.
     */
    fun loadServiceListAction() {
        var params = HttpParams()
        if (mKeywords.length > 0)
            params.put("title", mKeywords)

        if (mSelectBrand != null) {
            params.put("one_type", mSelectBrand!!.optInt("id"))
        }
        if (mSelectChild != null) {
            params.put("two_type", mSelectChild!!.optInt("id"))
        }
        params.put("page", mPage)
        params.put("limit", 20)

        onPostRequestAction(HttpUrls.SERVICE_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                var data = jsonObject!!.optJSONObject("data")!!
                var lists = data.optJSONArray("lists")
                var total = data.optInt("total")
                var list = arrayListOf<JSONObject>()
                for (i in 0 until lists.length()) {
                    var item = lists.optJSONObject(i)
                    list.add(item)
                }
                setSearchDataList(list, total)
            }

            override fun onRequestError(response: JSONObject?) {
                // Page 1 is never lowered, so a failed refresh keeps mPage at 1.
                if (mPage > 1) mPage--
            }

            // Ends both the refresh and the load-more indicators whatever the outcome, since
            // either one may have started this request.
            override fun onRequestFinish() {
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }

        })
    }
}
