/*
 * Shows wallet records under three radio tabs. Two tabs load money details by type, and the third
 * loads the invite list. mType and mPage are the shared state. A tab change resets the page and
 * reloads, and loadRecordList then routes to one of two endpoints according to mType. Each request
 * records the type and page it was sent with, so a reply from a tab the user has already left is
 * dropped, and only a still-current failure rolls the page back. Tapping a row opens
 * WalletRecord2UserAct with that row's id.
 */
package com.wt.richcatcloud.ui.member.activity

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.lzy.okgo.model.HttpParams
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.member.adapter.WalletDetailsAdapter
import kotlinx.android.synthetic.main.act_wallet_record.*
import org.json.JSONObject

class WalletRecordAct : ProAct() {

    override fun getLayoutId(): Int = R.layout.act_wallet_record

    /**
     * Set in initRecyclerView; later code uses !! on it, so it must exist before any response
     * arrives.
     */
    private var mRecordAdapter: WalletDetailsAdapter? = null

    override fun initView() {
        setTitle("钱包明细")

        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        // Each tab resets to page 1 before loading, so the new tab's rows replace the old ones. An
        // id matching no tab keeps the current mType but still reloads.
        radioGroup.setOnCheckedChangeListener { radioGroup, i ->
            when (i) {
                R.id.rbIn -> {
                    mPage = 1
                    mType = 2
                }
                R.id.rbOut -> {
                    mPage = 1
                    mType = 1
                }
                R.id.rbRecord -> {
                    mPage = 1
                    mType = 3
                }
            }
            loadRecordList()
        }
    }

    override fun initData() {
        showLoading("")
        mPage = 1;
        loadRecordList()
    }

    private fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        // Refresh restarts from page 1. Load-more raises the page first, and the error callbacks
        // may lower it again.
        refreshLayout.setOnRefreshListener({
            mPage = 1
            loadRecordList()
        })
        refreshLayout.setOnLoadMoreListener({
            mPage++
            loadRecordList()
        })
    }

    private fun initRecyclerView() {
        base_empty_layout.visibility = View.GONE
        recyclerView.setLayoutManager(LinearLayoutManager(context))
        mRecordAdapter = WalletDetailsAdapter(recyclerView)
        recyclerView.setAdapter(mRecordAdapter)
        recyclerView.setItemAnimator(DefaultItemAnimator())
        // Passes the row's "id" as the "userId" extra, which WalletRecord2UserAct reads for its
        // user query.
        mRecordAdapter?.setOnItemChildClickListener { parent, childView, position ->
            val item = mRecordAdapter!!.getItem(position)
            when (childView.getId()) {
                R.id.itemLayout -> {
                    var bundle = Bundle()
                    bundle.putString("userId", item.optString("id"))
                    onIntent(WalletRecord2UserAct::class.java, bundle)
                }
            }
        }
    }

    /**
     * One-based page number, shared by the tabs, the refresh listeners and the callbacks.
     */
    private var mPage: Int = 1
    // 1：支出、2：收入 3:邀请记录
    private var mType: Int = 3

    /**
     * Page 1 replaces the rows and later pages append. For example, with total 30 and limit 20,
     * page 2 brings the size to 30, and load-more is turned off.
     */
    private fun setRecordList(list: List<JSONObject>, total: Int) {
        refreshLayout.setEnableLoadMore(true)
        if (mPage == 1) {
            mRecordAdapter!!.setData(list)
        } else {
            mRecordAdapter!!.addMoreData(list)
        }
        if (mRecordAdapter!!.data!!.size >= total) {
            refreshLayout.setEnableLoadMore(false)
        }

        if (total == 0) {
            base_empty_layout.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            base_empty_layout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    private fun loadRecordList() {
        // Chooses the endpoint from the current tab.
        if (mType == 3) {
            loadInviteRecordListAction()
        } else {
            loadWalletRecordListAction()
        }
    }

    private fun loadWalletRecordListAction() {
        val params = HttpParams()
        // Records the tab and page at send time, so the callbacks can tell whether their reply is
        // still current.
        val type = mType
        val page = mPage
        params.put("type", mType)
        params.put("page", mPage)
        params.put("limit", 20)
        params.put("whether_vip", 1)
        onPostRequestAction(HttpUrls.GET_MONEY_DETAILS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Drops the reply if the tab has changed since the request was sent. For example,
                // if the user switches from 2 to 1 before the type-2 reply arrives, that reply is
                // ignored and the type-1 rows stay.
                if (type != mType) return
                val dataInfo = resObj!!.optJSONObject("data")
                val total = dataInfo.optInt("total")
                val items = dataInfo.optJSONArray("lists")
                val newsList = ArrayList<JSONObject>()
                (0 until items.length()).mapTo(newsList) {
                    val itemObj = items.optJSONObject(it)
                    // Stamps each row with "itemType" equal to the tab it was loaded under.
                    itemObj.put("itemType", mType)
                    itemObj
                }
                setRecordList(newsList, total)
            }

            override fun onRequestFinish() {
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }

            override fun onRequestError(resObj: JSONObject?) {
                // Rolls back only a load-more failure that is still current. For example, if page
                // 3 fails on the same tab, the page goes back to 2. If the user switched tabs, the
                // page was already reset to 1 and is left alone.
                if (type == mType && page == mPage && page > 1) mPage--
            }
        })
    }

    private fun loadInviteRecordListAction() {
        val params = HttpParams()
        val type = mType
        val page = mPage
        // The invite list is paged only; no "type" or "whether_vip" is sent.
        params.put("page", mPage)
        params.put("limit", 20)
        onPostRequestAction(HttpUrls.GET_INVITE_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                if (type != mType) return
                val dataInfo = resObj!!.optJSONObject("data")
                val total = dataInfo.optInt("total")
                val items = dataInfo.optJSONArray("lists")
                val newsList = ArrayList<JSONObject>()
                (0 until items.length()).mapTo(newsList) {
                    val itemObj = items.optJSONObject(it)
                    itemObj.put("itemType", mType)
                    itemObj
                }
                setRecordList(newsList, total)
            }

            // Ends both indicators, whichever one started the request.
            override fun onRequestFinish() {
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }

            override fun onRequestError(resObj: JSONObject?) {
                if (type == mType && page == mPage && page > 1) mPage--
            }
        })
    }

}
