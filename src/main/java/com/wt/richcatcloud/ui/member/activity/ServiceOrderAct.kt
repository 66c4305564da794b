/*
 * Shows a paged list of service orders filtered by one of three status tabs, and counts down timer
 * fields inside the loaded orders once a second. Tab clicks, pull-to-refresh, a result code of
 * 8888, a broadcast with action "refreshOrderRecevier" and an expired countdown all set mPage to 1
 * and call loadOrderListAction. Load-more increments mPage instead, so the new page is appended
 * rather than replacing the list. setOrderList updates the adapter and empty view, then restarts
 * the TimingThread only when some order needs ticking, and onLoading does the per-second
 * decrement. mSeleteTab is read with !! on every request, so initData must have set it before any
 * load runs.
 */
package com.wt.richcatcloud.ui.member.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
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
import com.wt.richcatcloud.ui.consult.activity.ConsultLawAct
import com.wt.richcatcloud.ui.home.activity.ServiceOrderPayAct
import com.wt.richcatcloud.ui.member.adapter.ServiceOrderAdapter
import com.wt.richcatcloud.utils.recyclerview.LinearSpacingItemDecoration

import kotlinx.android.synthetic.main.act_service_order_list.*

import org.json.JSONObject

/**
 * 服务订单列表
 */
class ServiceOrderAct : ProAct(), TimingThread.ITimingThreadListener {

    /**
     * Page number sent to the server, starting at 1; page 1 replaces the adapter data and any
     * higher page appends to it.
     */
    private var mPage = 1

    private var mTabAdapter: TabAdapter? = null

    private var mOrderAdapter: ServiceOrderAdapter? = null

    /**
     * Tab model whose "id" (1 to 3) chooses the status filter; it is also reassigned on every tab
     * click, before the already-selected check.
     */
    private var mSeleteTab: JSONObject? = null

    /**
     * Created lazily by onStartLoading and reused after that; it is stopped before each list
     * update and stopped and cleared in onDestroy.
     */
    private var mTimingThread: TimingThread? = null

    override fun getLayoutId(): Int {
        return R.layout.act_service_order_list
    }

    /**
     * mTabAdapter is created here, and initData dereferences it with !!, so this setup must come
     * first.
     */
    override fun initView() {
        setTitle("服务订单")
        initTabRecyclerView()
        initRefreshLayout()
        initRecyclerView()
        registerRefreshReciver()
    }

    override fun initListener() {
    }

    /**
     * Builds one JSON model per tab, with ids 1, 2 and 3 in list order. For example, "待付款" gets id
     * 1 and isSelect true, so the first request filters by status 1.
     */
    override fun initData() {
        val list = arrayListOf("待付款", "服务中", "已完成")
        val jsonList: MutableList<JSONObject> = ArrayList()
        for ((index, item) in list.withIndex()) {
            val jsonItem = JSONObject()
            jsonItem.put("id", index + 1)
            jsonItem.put("tabTitle", item)
            if (index == 0) {
                jsonItem.put("isSelect", true)
                mSeleteTab = jsonItem
            }
            jsonList.add(jsonItem)
        }
        mTabAdapter!!.data = jsonList
        showLoading("")
        // The first page request runs 300 ms later on the current thread's Handler, with the
        // loading indicator already shown.
        Handler().postDelayed({
            mPage = 1
            loadOrderListAction()
        }, 300)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result code is compared. Both screens opened for result send request code 8888,
        // and any child that returns 8888 reloads page 1.
        if (resultCode == 8888) {
            showLoading("")
            mPage = 1
            loadOrderListAction()
        }
    }

    private fun initTabRecyclerView() {
        val layoutManager: RecyclerView.LayoutManager = GridLayoutManager(getContext(), 3)
        findViewById<RecyclerView>(R.id.rvTab).layoutManager = layoutManager
        mTabAdapter = TabAdapter(rvTab)
        rvTab.adapter = mTabAdapter
        rvTab.itemAnimator = DefaultItemAnimator()
        mTabAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            mSeleteTab = mTabAdapter!!.getItem(position)
            when (childView.id) {
                R.id.itemLayout -> {
                    // Clicking the tab that is already selected returns here, so it sends no
                    // request.
                    if (mSeleteTab!!.optBoolean("isSelect"))return@setOnItemChildClickListener
                    for (i in 0 until mTabAdapter!!.data.size) {
                        val item = mTabAdapter!!.getItem(i)
                        // Only the clicked index triggers loadOrderListAction, so each click sends
                        // exactly one request. That request reads only mSeleteTab's id, which was
                        // already set above.
                        if (i == position) {
                            item.put("isSelect", true)
                            showLoading("")
                            mPage = 1
                            loadOrderListAction()
                        } else {
                            item.put("isSelect", false)
                        }
                    }
                    mTabAdapter!!.notifyDataSetChanged()
                }
            }
        }
    }

    private fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadOrderListAction()
        }
        // The page advances before the request is made. onRequestError moves it back, so a failed
        // page is asked for again on the next load-more.
        refreshLayout.setOnLoadMoreListener {
            mPage++
            loadOrderListAction()
        }
    }

    private fun initRecyclerView() {
        base_empty_layout.visibility = View.GONE
        val vSpac = App.dp2px(15f)
        val hSpac = App.dp2px(16f)
        recyclerView.addItemDecoration(
            LinearSpacingItemDecoration(hSpac, hSpac, vSpac, vSpac)
        )
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mOrderAdapter = ServiceOrderAdapter(recyclerView)
        recyclerView.adapter = mOrderAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Routes each button in an order row to a screen, keyed mostly by order_sn. The detail and
        // pay screens are opened for result so that onActivityResult can reload the list.
        mOrderAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            val orderInfo = mOrderAdapter!!.getItem(position)
            val params = Bundle()
            when (childView.id) {
                R.id.itemLayout -> {
                    params.putString("orderSn", orderInfo.optString("order_sn"))
                    onIntentForResult(ServiceOrderDetailsAct::class.java, params, 8888)
                }
                R.id.btnClose -> {
                    params.putString("orderInfo", orderInfo.toString())
                    params.putString("serviceId", orderInfo.optString("other_id"))
                    onIntentForResult(ServiceOrderPayAct::class.java, params, 8888)
                }
                R.id.btnConsult -> {
                    onIntent(ConsultLawAct::class.java)
                }
                R.id.btnBuy -> {
                    params.putString("invoiceId", orderInfo.optString("order_sn"))
                    onIntent(InvoiceDetailsActivity::class.java, params)
                }
                R.id.btnAttachment -> {
                    showToast("下载附件")
                }
                R.id.btnPayByCall -> {
                    params.putString("orderInfo", orderInfo.toString())
                    params.putString("orderSn", orderInfo.optString("order_sn"))
                    onIntent(ServiceOrderWorkAct::class.java, params)
                }
                R.id.btnPayByWord -> {
                    params.putString("orderSn", orderInfo.optString("order_sn"))
                    onIntent(ServiceOrderWorkDetailsAct::class.java, params)
                }
                R.id.btnEdl -> {
                    showToast("申请发票")
                    // This branch uses a separate Bundle with the key "orderId" instead of the
                    // shared params.
                    val params2 = Bundle()
                    params2.putString("orderId", orderInfo.optString("order_sn"))
                    onIntent(GetInvoiceActivity::class.java, params2)
                }
                R.id.btnEvaluate -> {
                    params.putString("orderSn", orderInfo.optString("order_sn"))
                    onIntent(ServiceOrderCommentAct::class.java, params)
                }
            }
        }
    }

    /**
     * The thread is built once, with a 1000 ms delay and this activity as its listener. Later
     * calls only restart it.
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
     * Runs on each tick. Status 1 decrements wait_paytime, and status 2 with other_type "限时"
     * decrements other_duration_timestamp. Each row is then rebound with the payload
     * "update-time". For example, wait_paytime 3 is stored as 2, and once a value would reach 0
     * the whole list reloads from page 1.
     */
    override fun onLoading() {
        for (i in 0 until mOrderAdapter!!.data.size) {
            val item = mOrderAdapter!!.getItem(i)
            val status = item.optInt("status")
            when(status){
                1->{
                    val seconds = item.optLong("wait_paytime") - 1
                    if(seconds<=0){
                        mTimingThread?.stopThread()
                        showLoading("")
                        mPage = 1
                        loadOrderListAction()
                        // Returning here ends the pass, so rows after the expired one are not
                        // decremented on this tick. The reload's setOrderList decides whether the
                        // timer starts again.
                        return
                    }
                    item.put("wait_paytime",seconds)
                }
                2->{
                    val type = item.optString("other_type")
                    if("限时"==type){
                        val seconds = item.optLong("other_duration_timestamp") - 1
                        if(seconds<=0){
                            showLoading("")
                            mPage = 1
                            loadOrderListAction()
                            return
                        }
                        item.put("other_duration_timestamp",seconds)
                    }
                }
            }
            mOrderAdapter!!.notifyItemChanged(i,"update-time")
        }
    }

    /**
     * total is the server's full count for the current filter, not the size of this page.
     */
    private fun setOrderList(orderList: List<JSONObject>, total: Int) {
        if (mPage == 1) {
            mOrderAdapter!!.data = orderList
        } else {
            mOrderAdapter!!.addMoreData(orderList)
        }
        // With limit 20 and total 45, the adapter holds 45 items after page 3, so load-more is
        // switched to its no-more-data state.
        if (mOrderAdapter!!.data.size >= total) {
            refreshLayout.finishLoadMoreWithNoMoreData()
        }
        // The empty view depends on the server total, not on how many rows this page returned.
        if (total == 0) {
            base_empty_layout.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            base_empty_layout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
        // Stopping first keeps a single running timer. The scan then restarts it if any row is
        // status 1, status 2 with "限时", or status 3 with other_whether_annex "有". onLoading has no
        // branch for status 3, so those rows only get the per-second rebind.
        mTimingThread?.stopThread()
        var will = false
        for (item in mOrderAdapter!!.data) {
            val status = item.optInt("status")
            when(status){
                1->{
                    will = true
                    break
                }
                2->{
                    if("限时"==item.optString("other_type")){
                        will = true
                        break
                    }
                }
                3->{
                    if("有"==item.optString("other_whether_annex")){
                        will = true
                        break
                    }
                }
            }
        }
        if(will){onStartLoading()}
    }

    private fun loadOrderListAction() {
        val httpParams = HttpParams()
        httpParams.put("page", mPage)
        httpParams.put("limit", 20)
        // Tab 3 asks for statuses "3,4" together, and every other tab sends its own id as the
        // status.
        val tabId = mSeleteTab!!.optInt("id")
        if(tabId==3){
            httpParams.put("status","3,4")
        }else{
            httpParams.put("status", mSeleteTab!!.optInt("id"))
        }
        httpParams.put("type", 1)
        onPostRequestAction(HttpUrls.ORDER_LIST_URL, httpParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: JSONObject?) {
                // The response is dereferenced with !!, and "data" and "lists" are used without
                // null checks.
                val data = response!!.optJSONObject("data")
                val lists = data.optJSONArray("lists")
                val total = data.optInt("total")
                val orderList: MutableList<JSONObject> = ArrayList()
                for (i in 0 until lists.length()) {
                    orderList.add(lists.optJSONObject(i))
                }
                setOrderList(orderList, total)
            }

            override fun onRequestError(response: JSONObject?) {
                // Undoes the load-more increment, so mPage never drops below 1.
                if (mPage > 1) mPage--
            }

            // Runs after either outcome and ends whichever refresh or load-more indicator is
            // active.
            override fun onRequestFinish() {
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
        })
    }

    class TabAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView,
        R.layout.item_service_order_tab) {

        /**
         * Both typefaces are loaded from assets once per adapter and shared by every tab row.
         */
        val assetManager = mContext.assets
        val boldTypeface = Typeface.createFromAsset(assetManager, "fonts/bold.TTF")
        val mediumTypeface = Typeface.createFromAsset(assetManager, "fonts/medium.TTF")

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            val tvTitle = helper.getTextView(R.id.tvTitle)
            tvTitle.text = model.optString("tabTitle")
            // The selected tab gets dark bold text and a visible cursor. The other tabs use grey
            // medium text, and their cursor is INVISIBLE, so it still takes up space and the row
            // heights stay equal.
            if (model.optBoolean("isSelect", false)) {
                tvTitle.setTextColor(Color.parseColor("#1A1A1A"))
                tvTitle.typeface = boldTypeface
                helper.setVisibility(R.id.imgCursor, View.VISIBLE)
            } else {
                tvTitle.setTextColor(Color.parseColor("#6C6C6C"))
                tvTitle.typeface = mediumTypeface
                helper.setVisibility(R.id.imgCursor, View.INVISIBLE)
            }
        }
    }

    private var mRecevier: RefreshOrderRecevier? = null
    /**
     * Holds the activity so that a matching broadcast reloads page 1 directly, without showing the
     * loading indicator.
     */
    class RefreshOrderRecevier(var act: ServiceOrderAct) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action: String? = intent.getAction()
            if ("refreshOrderRecevier" == action) {
                act.mPage = 1
                act.loadOrderListAction()
            }
        }
    }
    private fun registerRefreshReciver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("refreshOrderRecevier")
        mRecevier = RefreshOrderRecevier(this)
        // Registered from initView and unregistered in onDestroy.
        registerReceiver(mRecevier, intentFilter)
    }
    /**
     * Stops and clears the timer so that onLoading stops ticking, then unregisters the receiver if
     * one was created.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mTimingThread != null) {
            mTimingThread!!.stopThread()
            mTimingThread = null
        }
        if (mRecevier != null) unregisterReceiver(mRecevier)
    }
}
