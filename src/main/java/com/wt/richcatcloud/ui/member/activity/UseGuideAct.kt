/*
 * Shows a paged list of user-guide entries, fetched with POST requests from the news-list
 * endpoint, in a pull-to-refresh RecyclerView. Refresh resets `mPage` to 1, and load-more
 * increments it before calling `loadGuideListAction`. A successful response goes to `setNewsList`,
 * which replaces or appends adapter data depending on `mPage` and toggles the empty view. Tapping
 * an item opens `UseGuideDetailsAct` with that entry's id.
 */
package com.wt.richcatcloud.ui.member.activity

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.lzy.okgo.model.HttpParams
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.info.NewsItemAdapter
import com.wt.richcatcloud.utils.recyclerview.LinearSpacingItemDecoration
import kotlinx.android.synthetic.main.include_recyclerview_list.*
import org.json.JSONObject

class UseGuideAct: ProAct() {
    private lateinit var mItemAdapter: NewsItemAdapter
    // Current page of the guide list, starting at 1
    private var mPage = 1

    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {
        setTitle("用户指南")

        initRefreshLayout()
        initRecyclerView()
    }

    override fun initData() {
        showLoading("")

        loadGuideListAction()
    }

    override fun initListener() {

    }


    private fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener{
            // Going back to page 1 makes `setNewsList` replace the adapter data instead of
            // appending to it.
            mPage = 1
            loadGuideListAction()
        }
        refreshLayout.setOnLoadMoreListener {
            // The page is advanced before the request is made, and `onRequestError` rolls it back
            // if the request fails.
            mPage++
            loadGuideListAction()
        }
    }

    private fun initRecyclerView() {
        base_empty_layout.visibility = View.GONE

        val padding = App.dp2px(10f)
        recyclerView.addItemDecoration(
            LinearSpacingItemDecoration(
                0, 0, padding, 0
            )
        )
        recyclerView.layoutManager = LinearLayoutManager(context)
        mItemAdapter = NewsItemAdapter(recyclerView)
        recyclerView.adapter = mItemAdapter.headerAndFooterAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Only taps on the child view with id `itemLayout` navigate; the item's "id" field is
        // passed under the key "guideId".
        mItemAdapter.setOnItemChildClickListener { adapter, view, position ->
            val item = mItemAdapter.getItem(position)
            if (view.id == R.id.itemLayout) {
                run {
                    val bundle = Bundle()
                    bundle.putString("guideId", item.optString("id"))
                    onIntent(UseGuideDetailsAct::class.java, bundle)
                }
            }
        }
    }

    private fun setNewsList(dataList: List<JSONObject>) {
        if (mPage == 1) {
            mItemAdapter.setData(dataList)
        } else {
            mItemAdapter.addMoreData(dataList)
        }
        // An empty page, even page 1, marks the footer as having no more data, so further
        // load-more gestures stop.
        if (dataList.size == 0) {
            refreshLayout.finishLoadMoreWithNoMoreData()
        }

        // This checks the adapter's accumulated data, not this page, so an empty page 3 after 40
        // loaded items keeps the list visible.
        if (mItemAdapter.data.size == 0) {
            base_empty_layout.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            base_empty_layout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    private fun loadGuideListAction() {
        val params = HttpParams()
        params.put("uid", uid)
        params.put("page", mPage)
        // Each request asks for 20 items of type 4 for the current page.
        params.put("num", 20)
        params.put("type", 4)
        onPostRequestAction(HttpUrls.NEWS_LIST_URL, params, object :
            IRequestCallback {
            override fun onRequestSuccess(
                msg: String?,
                resObj: JSONObject?
            ) {
                val jsonArray = resObj!!.optJSONArray("data")
                val list = ArrayList<JSONObject>()
                // Copies each element of the "data" array into a list for the adapter.
                for (i in 0 until jsonArray.length()) {
                    list.add(jsonArray.optJSONObject(i))
                }
                setNewsList(list)
            }

            override fun onRequestError(resObj: JSONObject?) {
                // If loading page 3 fails, `mPage` drops back to 2 so the next load-more asks for
                // page 3 again; page 1 is never decremented.
                if (mPage > 1) {
                    mPage--
                }
            }
            // Runs after both success and error, stopping whichever refresh or load-more indicator
            // is active.
            override fun onRequestFinish() {
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
        })
    }

}
