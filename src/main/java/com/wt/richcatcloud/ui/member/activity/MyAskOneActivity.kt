/*
 * Shows a paged, pull-to-refresh list of the user's one-to-one consultations. mPage is the state
 * shared by every step: refresh resets it to 1, load-more increments it, loadConsultListAction
 * sends it, and onRequestError rolls back a failed increment. setOrderList also reads mPage to
 * decide whether to replace or append rows, and uses the server total to end paging and toggle the
 * empty view. Tapping a row opens ChatAct with the row id as consultId.
 */
package com.wt.richcatcloud.ui.member.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.lzy.okgo.model.HttpParams
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.chat.ChatAct
import com.wt.richcatcloud.utils.recyclerview.LinearSpacingItemDecoration

import org.json.JSONObject

class MyAskOneActivity : ProAct() {

    /**
     * Current 1-based page. It must already hold the wanted page when loadConsultListAction runs,
     * because the success handler reads it again to choose between replacing and appending.
     */
    private var mPage: Int = 1;
    private var mItemAdapter: ItemAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {
        setTitle("我的一对一咨询")

        //SmartRefreshLayout
        initRefreshLayout()

        //RecyclerView
        initRecyclerView()
    }

    override fun initListener() {

    }

    override fun initData() {
        showLoading("")
        //一对一咨询列表
        loadConsultListAction()
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            // Resetting to 1 makes setOrderList replace the adapter data instead of appending to
            // stale rows.
            mPage = 1
            //一对一咨询列表
            loadConsultListAction()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // Incremented before the request; if the request fails, onRequestError decrements it
            // so the next load-more asks for the same page.
            mPage++
            //一对一咨询列表
            loadConsultListAction()
        }
    }

    private fun initRecyclerView() {
        // The empty view starts hidden and is shown only once a response reports a total of 0.
        findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE

        val verticalSpacing = App.dp2px(10f)
        val horizontalSpacing = App.dp2px(16f)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(LinearSpacingItemDecoration(horizontalSpacing, horizontalSpacing, verticalSpacing, verticalSpacing))
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        mItemAdapter = ItemAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mItemAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // Only taps on views registered in ItemAdapter.setItemChildListener arrive here; position
        // indexes the adapter's current data.
        mItemAdapter!!.setOnItemChildClickListener { _, view, position ->
            val item = mItemAdapter!!.getItem(position)
            when (view.id) {
                R.id.itemLayout -> {
                    val consultId = item.optString("id")
                    val bundle = Bundle()
                    bundle.putString("consultId", consultId)
                    // The chat screen receives the row id as consultId, with chatType fixed at 1.
                    bundle.putInt("chatType", 1)
                    this.onIntent(ChatAct::class.java, bundle)
                }
            }
        }
    }


    /**
     * Binds raw JSONObject rows to item_one_to_one. It registers itemLayout as a child click
     * target so whole-row taps reach the activity's listener.
     */
    class ItemAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_one_to_one) {

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            helper.setText(R.id.tvTitle, model.optString("lawyer_nickname"))
            // Joins two fields with two spaces. For example, consult_type_text "A" and
            // connect_time "B" display as "A  B".
            helper.setText(R.id.tvTime, model.optString("consult_type_text") + "  " + model.optString("connect_time"))
        }

    }

    /**
     * 设置咨询列表
     */
    private fun setOrderList(orderList: List<JSONObject>, totalNum: Int) {
        // Page 1 replaces the list, which covers both the first load and refresh; any later page
        // is appended.
        if (mPage == 1) {
            mItemAdapter!!.setData(orderList)
        } else {
            mItemAdapter!!.addMoreData(orderList)
        }

        // Compares the number of rows loaded with the server total. With a total of 45 and a limit
        // of 20, the sizes go 20, 40, 45, and the third page stops load-more because 45 >= 45.
        if (mItemAdapter!!.data.size >= totalNum) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }

        // The empty state is driven by the server total, not by the size of the returned page.
        if (totalNum == 0) {
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        }
    }

    /**
     * 一对一咨询列表
     */
    private fun loadConsultListAction() {//一对一咨询列表
        // Requests pages of 20 rows for the current user. connect_time and type are always sent as
        // 1.
        val params = HttpParams()
        params.put("user_id", getUid())
        params.put("page", mPage)
        params.put("limit", 20)
        params.put("connect_time", 1)
        params.put("type", 1)
        onPostRequestAction(HttpUrls.CHAT_INFO_URL, params, object : IRequestCallback {
            override fun onRequestFinish() {
                // Stops both the refresh and load-more indicators, because the callback cannot
                // tell which gesture started the request.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val data1 = jsonObject!!.optJSONObject("data")
                val lists = data1.optJSONArray("lists")
                val total = data1.optInt("total")
                val orderList: MutableList<JSONObject> = ArrayList()
                // Copies the JSONArray into a List because the adapter's setData and addMoreData
                // take List<JSONObject>.
                for (index in 0 until lists.length()) {
                    orderList.add(lists.optJSONObject(index))
                }

                setOrderList(orderList, total)
            }

            override fun onRequestError(response: JSONObject?) {
                // Undoes the load-more increment, so a failed page is retried on the next attempt.
                // The mPage > 1 check keeps the page from dropping below 1 when a first load or
                // refresh fails.
                if (mPage > 1) {
                    mPage--
                }
            }
        })
    }

}
