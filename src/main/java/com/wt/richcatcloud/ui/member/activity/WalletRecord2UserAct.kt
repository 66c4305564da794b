/*
 * Shows a paged list of money records for one user, whose id comes from the "userId" intent extra,
 * and always requests record type 2. initView sets up the refresh layout and the row adapter.
 * initData, pull-to-refresh and load-more each set mPage and call loadWalletRecordListAction,
 * whose success callback passes the parsed rows to setRecordList. mPage is shared by all of these:
 * page 1 replaces the adapter's rows, a later page appends to them, and a failed request undoes
 * the increment that load-more made.
 */
package com.wt.richcatcloud.ui.member.activity

import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.lzy.okgo.model.HttpParams
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import kotlinx.android.synthetic.main.act_wallet_record_2_user.*
import org.json.JSONObject

class WalletRecord2UserAct : ProAct() {

    override fun getLayoutId(): Int = R.layout.act_wallet_record_2_user

    /**
     * Set in initRecyclerView; later code dereferences it with !!, so initView must run before any
     * response is handled.
     */
    private var mItemAdapter: ItemAdapter? = null

    override fun initView() {
        setTitle("个人明细")
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
    }

    override fun initData() {
        showLoading("")
        // Starting at page 1 makes setRecordList replace the rows instead of appending to them.
        mPage = 1
        loadWalletRecordListAction()
    }

    private fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        // Refresh restarts from page 1. Load-more raises the page before it sends the request, and
        // onRequestError lowers it again if the request fails.
        refreshLayout.setOnRefreshListener({
            mPage = 1
            loadWalletRecordListAction()
        })
        refreshLayout.setOnLoadMoreListener({
            mPage++
            loadWalletRecordListAction()
        })
    }

    private fun initRecyclerView() {
        // Stays hidden until a response reports a total of 0.
        base_empty_layout.visibility = View.GONE
        recyclerView.setLayoutManager(LinearLayoutManager(context))
        mItemAdapter = ItemAdapter(recyclerView)
        recyclerView.setAdapter(mItemAdapter)
        recyclerView.setItemAnimator(DefaultItemAnimator())
        mItemAdapter?.setOnItemChildClickListener { parent, childView, position ->
            val item = mItemAdapter!!.getItem(position)
            when (childView.getId()) {

            }
        }

    }

    /**
     * Reads the id placed in the extras by WalletRecordAct's row click. A missing key gives "",
     * but the extras bundle itself must be present.
     */
    private fun getUserIdExtra(): String {
        return intent!!.extras!!.getString("userId", "")
    }

    /**
     * One-based page number, shared by the listeners and the request callbacks.
     */
    private var mPage: Int = 1

    /**
     * Load-more is turned back on first and then turned off once every row is held. For example,
     * with total 45 and limit 20, the size is 20, then 40, then 45 ≥ 45, so load-more stops after
     * page 3.
     */
    private fun setRecordList(list: List<JSONObject>, total: Int) {
        refreshLayout.setEnableLoadMore(true)
        if (mPage == 1) {
            mItemAdapter!!.setData(list)
        } else {
            mItemAdapter!!.addMoreData(list)
        }
        if (mItemAdapter!!.data!!.size >= total) {
            refreshLayout.setEnableLoadMore(false)
        }

        // The empty state depends on the server's total, not on the size of this page.
        if (total == 0) {
            base_empty_layout.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            base_empty_layout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    private fun loadWalletRecordListAction() {
        val params = HttpParams()
        // The type is fixed at 2 here. The page and the limit of 20 rows drive the paging check in
        // setRecordList.
        params.put("type", 2)
        params.put("page", mPage)
        params.put("limit", 20)
        params.put("user_id", getUserIdExtra())
        params.put("whether_vip", 1)
        onPostRequestAction(HttpUrls.GET_MONEY_DETAILS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Expects a "data" object holding "total" and a "lists" array.
                val dataInfo = resObj!!.optJSONObject("data")
                val total = dataInfo.optInt("total")
                val items = dataInfo.optJSONArray("lists")
                val newsList = ArrayList<JSONObject>()
                (0 until items.length()).mapTo(newsList) { items.optJSONObject(it) }
                setRecordList(newsList, total)
            }

            // Ends both indicators, whichever one started the request.
            override fun onRequestFinish() {
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }

            override fun onRequestError(resObj: JSONObject?) {
                // Undoes the load-more increment so the next attempt asks for the same page again.
                // Page 1 is never lowered.
                if (mPage > 1) {
                    mPage--
                }
            }
        })
    }

    /**
     * Binds each JSONObject row to item_record_wallet_2_user.
     */
    class ItemAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_record_wallet_2_user) {

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            // Registers itemLayout as a clickable child so the activity's child-click listener
            // receives taps.
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            helper.setText(R.id.tvTitle, model.optString("title"))
            helper.setText(R.id.tvDate, model.optString("create_time"))
            // The sign comes from each row's own "type": 1 gives "- price", and any other value
            // gives "+ price" in the second colour. For example, type 1 with price "10.00" shows
            // "- 10.00".
            var itemType = model.optInt("type")
            var tvPrice = helper.getTextView(R.id.tvPrice)
            if (itemType == 1) {     // 支出
                tvPrice.text = "- ${model.optString("price")}"
                tvPrice.setTextColor(Color.parseColor("#E54946"))
            } else {        // 收入
                tvPrice.text = "+ ${model.optString("price")}"
                tvPrice.setTextColor(Color.parseColor("#2C89F0"))
            }
        }
    }

}
