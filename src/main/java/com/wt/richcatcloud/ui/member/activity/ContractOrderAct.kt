/*
 * Shows a paged list of contract download orders, filtered by a row of three status tabs, and
 * refreshes it on demand. Tab clicks, pull-to-refresh, load-more, the countdown timer and an app
 * broadcast all reset or advance mPage and then call loadOrderListAction. That call reads the
 * selected tab, posts the request, and hands the result to setOrderList, which fills the adapter
 * and decides whether the countdown timer runs. While any order has status 1, TimingThread calls
 * onLoading once a second to count down each such order's wait_paytime, and it reloads the first
 * page when one reaches zero.
 */
package com.wt.richcatcloud.ui.member.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.AssetManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.thread.TimingThread
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.home.activity.ContractFileAct
import com.wt.richcatcloud.ui.home.activity.ContractInfoAct
import com.wt.richcatcloud.ui.home.activity.ContractOrderPayAct
import com.wt.richcatcloud.ui.home.adapter.ContractOrderAdapter
import com.wt.richcatcloud.utils.recyclerview.LinearSpacingItemDecoration

import kotlinx.android.synthetic.main.act_contract_order.*

import org.json.JSONObject

/**
 * Acts as its own TimingThread listener, so the countdown thread reports its ticks back to
 * onLoading here.
 */
class ContractOrderAct : ProAct(), TimingThread.ITimingThreadListener {
    private var mOrderAdapter: ContractOrderAdapter? = null
    private var mTabAdapter: TabAdapter? = null
    /**
     * Holds the tab whose id chooses the status filter; loadOrderListAction dereferences it, so it
     * must be set before the first request.
     */
    private var mSeleteTab: JSONObject? = null
    /**
     * One-based page number sent to the server; set to 1 for a fresh list, and any higher value
     * makes setOrderList append.
     */
    private var mPage = 1

    private var mRecevier: RefreshOrderRecevier? = null

    override fun getLayoutId(): Int {
        return R.layout.act_contract_order
    }

    /**
     * The tab list, refresh layout and order list are all built here before initData fills the
     * tabs and posts the first request.
     */
    override fun initView() {
        setTitle("下载订单")
        initTabRecyclerView()
        initRefreshLayout()
        initRecyclerView()

        registerRefreshReciver()
    }

    override fun initListener() {

    }

    /**
     * Tab ids are the index plus one, so ids run 1 to 3. For example, an orderType of 1 marks the
     * second tab, id 2, as selected.
     */
    override fun initData() {
        val tabTitles = arrayListOf("待付款", "已关闭", "已完成")
        val tabList=ArrayList<JSONObject>()
        for (i in tabTitles.indices){
            val tabInfo=JSONObject()
            tabInfo.put("id",i+1)
            tabInfo.put("tabTitle",tabTitles[i])
            if (i==orderType){
                tabInfo.put("isSelect",true)
                mSeleteTab=tabInfo
            }
            tabList.add(tabInfo)
        }
        // The tab adapter exists at this point because initView runs initTabRecyclerView first.
        mTabAdapter!!.setData(tabList)

        showLoading("")
        // The first request is posted 300 ms later rather than made here, and it always starts
        // from page 1.
        Handler().postDelayed({
            mPage = 1
            loadOrderListAction()
        }, 300)
    }

    /**
     * 切换tab的列表
     */
    private fun initTabRecyclerView() {
        val layoutManager = GridLayoutManager(context, 3)
        rvTab.layoutManager = layoutManager
        mTabAdapter = TabAdapter(rvTab)
        rvTab.adapter = mTabAdapter
        rvTab.itemAnimator = DefaultItemAnimator()
        // mSeleteTab is set to the clicked tab before the checks, so the request below uses that
        // tab's id.
        mTabAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            mSeleteTab = mTabAdapter!!.getItem(position)
            when (view.id) {
                R.id.itemLayout -> {
                    // A click on the tab that is already selected does nothing, so the list is not
                    // fetched again.
                    if (mSeleteTab!!.optBoolean("isSelect"))
                        return@setOnItemChildClickListener

                    // Clears every other tab's flag and sets the clicked one, then redraws all
                    // tabs so only one shows the bold style and cursor.
                    val count = mTabAdapter!!.data.size
                    for (i in 0 until count) {
                        val orderInfo = mTabAdapter!!.getItem(i)
                        if (i == position) {
                            orderInfo.put("isSelect", true)
                            showLoading("")
                            mPage = 1
                            loadOrderListAction()
                        } else {
                            orderInfo.put("isSelect", false)
                        }
                    }
                    mTabAdapter!!.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Shows each tab's title in the bold font with a visible cursor when isSelect is true, and in
     * the medium font with a hidden cursor otherwise.
     */
    class TabAdapter(recyclerView: RecyclerView) :
            BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_service_order_tab) {

        /**
         * Both fonts are loaded from assets once when the adapter is created, not in each fillData
         * call.
         */
        val assetManager: AssetManager = mContext.assets
        val boldTypeface: Typeface = Typeface.createFromAsset(assetManager, "fonts/bold.TTF")
        val mediumTypeface: Typeface = Typeface.createFromAsset(assetManager, "fonts/medium.TTF")

        /**
         * Registers itemLayout as a child click target, which is what sends tab clicks to the
         * listener in initTabRecyclerView.
         */
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            val itemTextView = helper.getTextView(R.id.itemTextView)
            itemTextView.text = model.optString("tabTitle")

            if (model.optBoolean("isSelect", false)) {
                itemTextView.setTextColor(Color.parseColor("#1A1A1A"))
                itemTextView.typeface = boldTypeface
                helper.setVisibility(R.id.imgCursor, View.VISIBLE)
            } else {
                itemTextView.setTextColor(Color.parseColor("#6C6C6C"))
                itemTextView.typeface = mediumTypeface
                helper.setVisibility(R.id.imgCursor, View.INVISIBLE)
            }
        }

    }

    private fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        // Pull-to-refresh restarts from page 1, so setOrderList replaces the list instead of
        // appending to it.
        refreshLayout.setOnRefreshListener { refreshLayout ->
            mPage = 1
            loadOrderListAction()
        }
        // Moves to the next page before the request; onRequestError steps it back if the request
        // fails.
        refreshLayout.setOnLoadMoreListener { refreshLayout ->
            mPage++
            loadOrderListAction()
        }
    }

    private fun initRecyclerView() {
        base_empty_layout.visibility = View.GONE

        // The spacing is 16 dp vertically and 15 dp horizontally, converted to pixels by
        // App.dp2px.
        val horizontalSpacing = App.dp2px(15f)
        val verticalSpacing = App.dp2px(16f)
        val spacingDecoration = LinearSpacingItemDecoration(verticalSpacing, verticalSpacing, horizontalSpacing, horizontalSpacing)
        recyclerView.addItemDecoration(spacingDecoration)

        recyclerView.layoutManager = LinearLayoutManager(context)
        mOrderAdapter = ContractOrderAdapter(recyclerView)
        recyclerView.adapter = mOrderAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()

        mOrderAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val contractOrderInfo = mOrderAdapter!!.getItem(position)
            when (view!!.id) {
                R.id.btnFileInfo -> {
                    val bundle = Bundle()
                    bundle.putString("contractId", contractOrderInfo.optString("other_id"))
                    onIntent(ContractInfoAct::class.java, bundle)
                }
                R.id.btnDownload -> {
                    val bundle = Bundle()
                    bundle.putString("orderSn", contractOrderInfo.optString("order_sn"))
                    onIntent(ContractFileAct::class.java, bundle)
                }
                // Sends the whole order as a JSON string, together with its other_id, to the
                // payment screen.
                R.id.btnTopay -> {
                    val bundle = Bundle()
                    bundle.putString("contractId", contractOrderInfo.optString("other_id"))
                    bundle.putString("orderInfo", contractOrderInfo.toString())
                    onIntent(ContractOrderPayAct::class.java, bundle)
                }
                // Opens the same payment screen as btnTopay, but passes only the contract id.
                R.id.btnCancel -> {
                    val bundle = Bundle()
                    bundle.putString("contractId", contractOrderInfo.optString("other_id"))
                    onIntent(ContractOrderPayAct::class.java, bundle)
                }
            }
        }
    }

    /**
     * Reads the starting tab index from the launching intent and falls back to 0 when there are no
     * extras or no key.
     */
    private val orderType: Int
        get() {
            val bundle = intent.extras ?: return 0
            return bundle.getInt("orderType", 0)
        }

    /**
     * 更新待付款订单的时间
     */
    private var mTimingThread: TimingThread? = null
    /**
     * Creates the timer once with a 1000 ms tick and reuses it, so later calls only start it
     * again.
     */
    private fun onStartLoading() {
        if (mTimingThread == null) {
            mTimingThread = TimingThread()
            mTimingThread!!.setThreadDelayMillis(1000)
            mTimingThread!!.setLoadListener(this)
        }
        mTimingThread!!.startThread()
    }

    /**
     * Each tick takes one second off wait_paytime for every order with status 1.
     */
    override fun onLoading() {
        val count = mOrderAdapter!!.data.size
        for (position in 0 until count) {
            val orderInfo = mOrderAdapter!!.getItem(position)
            if (orderInfo.optInt("status") == 1) {
                val time = orderInfo.optLong("wait_paytime") - 1
                // When any countdown reaches zero, the timer stops and page 1 is fetched again.
                // The early return skips the orders that are left in this tick.
                if (time <= 0) {
                    mTimingThread?.stopThread()
                    showLoading("")
                    mPage = 1
                    loadOrderListAction()
                    return
                }
                orderInfo.put("wait_paytime", time)
            }
            // Every row is notified with the update-time payload, including rows whose status is
            // not 1.
            mOrderAdapter!!.notifyItemChanged(position, "update-time")
        }
    }

    private fun setOrderList(orderList: List<JSONObject>, totalNum: Int) {
        // Page 1 replaces the data and later pages append. For example, with a total of 45 and a
        // limit of 20, pages 1, 2 and 3 bring the adapter to 20, 40 and then 45 rows.
        if (mPage == 1) {
            mOrderAdapter!!.setData(orderList)
        } else {
            mOrderAdapter!!.addMoreData(orderList)
        }

        // When the adapter holds as many rows as the server's total reports, load-more is closed
        // off. In the example above, that happens after page 3.
        if (mOrderAdapter!!.data.size >= totalNum) {
            refreshLayout.finishLoadMoreWithNoMoreData()
        }

        // The empty view depends on the server's total, not on how many rows the adapter holds.
        if (totalNum == 0) {
            base_empty_layout.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            base_empty_layout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }

        // The timer is stopped after every load and is restarted below only if an order with
        // status 1 is still in the list.
        if (mTimingThread != null) {
            mTimingThread!!.stopThread()
        }

        var loadingThre = false
        val ordersCount = mOrderAdapter!!.data.size
        for (i in 0 until ordersCount) {
            val orderInfo = mOrderAdapter!!.getItem(i)
            if (orderInfo.optInt("status") == 1) {
                loadingThre = true
                break
            }
        }
        if (loadingThre) onStartLoading()
    }


    /**
     * 请求订单列表
     */
    private fun loadOrderListAction() {
        val params = HttpParams()
        params.put("page", mPage)
        params.put("limit", 20)
        // Maps the tab id to the server's status filter: id 1 sends 1, id 2 sends "4", and id 3
        // sends "2,3".
        val statusType = mSeleteTab!!.optInt("id")
        when (statusType) {
            2 -> params.put("status", "4")
            3 -> params.put("status", "2,3")
            else -> params.put("status", statusType)
        }
        params.put("type", 2)

        onPostRequestAction(HttpUrls.ORDER_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: JSONObject?) {
                val dataObj = response!!.optJSONObject("data")
                val lists = dataObj.optJSONArray("lists")
                val total = dataObj.optInt("total")
                val orderList = ArrayList<JSONObject>()
                val size = lists.length()
                for (i in 0 until size) {
                    val orderInfo = lists.optJSONObject(i)
                    orderList.add(orderInfo)
                }
                setOrderList(orderList, total)
            }

            override fun onRequestError(response: JSONObject?) {
                // Stepping the page back means the next load-more asks for the same page again.
                if (mPage > 1) mPage--
            }

            override fun onRequestFinish() {
                // Both indicators are closed whether the request succeeded or failed.
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }

        })
    }


    /**
     * 监听刷新订单广播
     */
    private fun registerRefreshReciver() {
        // The receiver keeps a reference to this activity, so it must be unregistered in
        // onDestroy.
        mRecevier = RefreshOrderRecevier(this)
        //动态注册
        val intentFilter = IntentFilter()
        intentFilter.addAction("refreshOrderRecevier")
        registerReceiver(mRecevier, intentFilter)
    }

    /**
     * Any broadcast with the refreshOrderRecevier action reloads page 1 of the currently selected
     * tab.
     */
    class RefreshOrderRecevier(var act: ContractOrderAct) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("refreshOrderRecevier" == intent.action) {
                act.mPage = 1
                act.loadOrderListAction()
            }
        }
    }

    /**
     * Stops and drops the countdown timer, then unregisters the receiver, so no tick or broadcast
     * can reach this activity after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mTimingThread != null) {
            mTimingThread!!.stopThread()
            mTimingThread = null
        }

        if (null != mRecevier)
            unregisterReceiver(mRecevier)
    }

}
