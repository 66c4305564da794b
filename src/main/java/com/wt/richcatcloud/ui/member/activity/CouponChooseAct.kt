/*
 * Lets the user pick a coupon. Coupons are fetched from the coupon endpoint with status "never"
 * for the first tab or "unusable" for the second, filtered by a type string built from the
 * "orderType" extra. The shared field mSelectStatus carries the tab choice into
 * loadCouponListAction, which stamps it onto each returned item as "couponType". The adapter's
 * colours and the click handler's usability check both read that stamp. Tabs are created from the
 * counts in the first successful response, and choosing a usable coupon returns its JSON text
 * under "selectCoupon" with result code 10002.
 */
package com.wt.richcatcloud.ui.member.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.androidkun.xtablayout.XTabLayout
import com.lzy.okgo.model.HttpParams
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.utils.recyclerview.LinearSpacingItemDecoration

import kotlinx.android.synthetic.main.act_coupon_choose.*

import org.json.JSONObject

class CouponChooseAct : ProAct() {

    /**
     * loadCouponListAction reads this when a request starts. Its starting value "never" matches
     * the usable list that initData loads first.
     */
    var mSelectStatus = "never"
    var mCouponAdapter: CouponAdapter? = null
    /**
     * This is sent as the result code in place of RESULT_OK, so the caller has to compare against
     * 10002 to detect a choice.
     */
    private val CHOOSE_RESULT_CODE = 10002

    override fun getLayoutId(): Int {
        return R.layout.act_coupon_choose
    }

    override fun initView() {
        setTitle("优惠券")
        initTabLayout()
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        btnBack.setOnClickListener {
            finish()
        }
        xTabLayout.addOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: XTabLayout.Tab?) {
            }

            override fun onTabUnselected(p0: XTabLayout.Tab?) {
            }

            override fun onTabSelected(p0: XTabLayout.Tab?) {
                // Any position other than 0 maps to "unusable".
                if (p0!!.position == 0) {
                    mSelectStatus = "never"
                } else {
                    mSelectStatus = "unusable"
                }
                // Pull-to-refresh reloads without this loading call, but tab switches show it
                // first.
                showLoading("")
                loadCouponListAction()
            }

        })

    }

    override fun initData() {
        showLoading("")
        loadCouponListAction()
    }

    private fun initTabLayout() {
        xTabLayout.setSelectedTabIndicatorHeight(0)
        xTabLayout.setTabMode(XTabLayout.MODE_FIXED)
    }

    private fun initRefreshLayout() {
        // No load-more listener is set here and no paging parameter is sent. setCouponList also
        // marks "no more data" after every load, so load-more never fetches a further page.
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener {
            loadCouponListAction()
        }
    }

    private fun initRecyclerView() {
        val divider = App.dp2px(15f)
        val horizontalEdge = App.dp2px(16f)
        recyclerView.addItemDecoration(
            LinearSpacingItemDecoration(
                horizontalEdge, horizontalEdge, divider, divider
            )
        )
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mCouponAdapter = CouponAdapter(recyclerView)
        recyclerView.adapter = mCouponAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Only taps on btnUse act, while taps on itemLayout reach this listener and are ignored.
        // Whether a coupon can be chosen depends on the couponType stamped on the item, so coupons
        // from the second tab are refused.
        mCouponAdapter!!.setOnItemChildClickListener { _, view, position ->
            var item = mCouponAdapter!!.getItem(position)
            if (view.id == R.id.btnUse) {
                if ("never" == item.optString("couponType")) {
                    val bundle = Bundle()
                    bundle.putString("selectCoupon", item.toString())
                    // The extras go into the intent that started this activity, and that intent is
                    // returned as the result data. So extras such as orderType travel back with
                    // the chosen coupon.
                    intent.putExtras(bundle)
                    setResult(CHOOSE_RESULT_CODE, intent)
                    finish()
                } else {
                    showToast("优惠券不可用")
                }
            }
        }
    }

    private fun getOrderType(): Int {
        // This throws if the activity was started with no extras at all. If the extras lack
        // orderType, it returns 0.
        return intent.extras!!.getInt("orderType", 0)
    }

    private fun setTabList(neverTotal: Int, unusableTotal: Int) {
        // Tabs are added only from the first response, so later refreshes and tab switches do not
        // update the counts in their labels.
        if (xTabLayout.tabCount == 0) {
            xTabLayout.addTab(xTabLayout.newTab().setText("可使用（" + neverTotal + "）"))
            xTabLayout.addTab(xTabLayout.newTab().setText("不可用（" + unusableTotal + "）"))
        }
    }

    private fun setCouponList(list: List<JSONObject>) {
        refreshLayout.finishLoadMoreWithNoMoreData()
        // An empty result clears the adapter and swaps the list for the empty layout. A non-empty
        // result reverses both visibilities, so the screen recovers after an empty load.
        if (list.isEmpty()) {
            mCouponAdapter!!.clear()
            recyclerView.visibility = View.GONE
            base_empty_layout.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            base_empty_layout.visibility = View.GONE
            mCouponAdapter!!.setData(list)
        }
    }

    private fun loadCouponListAction() {
        val params = HttpParams()
        // The status is copied before the request goes out. The stamp on the returned items then
        // matches the request, even if the user switches tabs before the response arrives.
        val status = mSelectStatus
        params.put("status", status)
        val orderType = getOrderType()
        // The value "1" is always sent, and a nonzero order type is appended to it. For example,
        // orderType 3 sends "1,3", while orderType 0 sends just "1".
        params.put("type", if (orderType != 0) "1,$orderType" else "1")
        onPostRequestAction(HttpUrls.GET_YOU_HUI_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val data = resObj!!.optJSONObject("data")
                val neverTotal = data.optInt("neverTotal")
                data.optInt("usedTotal")
                data.optInt("overdueTotal")
                val unusableTotal = data.optInt("unusableTotal")
                setTabList(neverTotal, unusableTotal)
                val list = ArrayList<JSONObject>()
                val array = data.optJSONArray("lists")
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i)
                    item.put("couponType", status)
                    list.add(item)
                }
                setCouponList(list)
            }

            override fun onRequestFinish() {
                // Stops both the refresh and load-more indicators once the request completes,
                // whichever way it ended.
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }

            override fun onRequestError(resObj: JSONObject?) {
            }
        })
    }

    /**
     * Binds coupon JSON objects to rows. Registering itemLayout and btnUse as child-click targets
     * routes their taps to the listener set in initRecyclerView.
     */
    class CouponAdapter(rv: RecyclerView) :
        BGARecyclerViewAdapter<JSONObject>(rv, R.layout.item_coupon_choose) {

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
            helper.setItemChildClickListener(R.id.btnUse)
        }

        @SuppressLint("SetTextI18n")
        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            helper.getTextView(R.id.textTitle).text = model.optString("title")
            helper.getTextView(R.id.textEndTime).text = model.optString("validtime_text")
            helper.getTextView(R.id.textPriceUnit).text = "￥"
            helper.getTextView(R.id.textPrice).text = model.optString("money")

            val btnUse = helper.getTextView(R.id.btnUse)
            val textCouponType = helper.getTextView(R.id.textCouponType)
            // The applicability label comes from the server's numeric type. Values 2, 3 and 4 each
            // get their own label, and any other value, including a missing key that optInt reads
            // as 0, falls to the else label.
            when (model.optInt("type")) {
                2 -> {
                    //合同
                    textCouponType.text = "适用：合同商品"
                }
                3 -> {
                    //服务
                    textCouponType.text = "适用：服务商品"
                }
                4 -> {
                    //课程
                    textCouponType.text = "适用：系列课程"
                }
                else -> {
                    textCouponType.text = "适用：通用券"
                }
            }

            // Every colour and the button's text and background are set in both branches because
            // rows are recycled. If only one branch set them, a reused row could keep the look of
            // the other state.
            if ("never" == model.optString("couponType")) {
                helper.getTextView(R.id.textTitle).setTextColor(Color.parseColor("#000000"))
                helper.getTextView(R.id.textEndTime).setTextColor(Color.parseColor("#999999"))
                helper.getTextView(R.id.textPriceUnit).setTextColor(Color.parseColor("#FF0000"))
                helper.getTextView(R.id.textPrice).setTextColor(Color.parseColor("#FF0000"))
                helper.getTextView(R.id.textCouponType).setTextColor(Color.parseColor("#999999"))
                btnUse.text = "立即使用"
                btnUse.setTextColor(Color.parseColor("#FFFFFF"))
                btnUse.setBackgroundResource(R.drawable.coupon_use_btn_bg)
            } else {
                helper.getTextView(R.id.textTitle).setTextColor(Color.parseColor("#999999"))
                helper.getTextView(R.id.textEndTime).setTextColor(Color.parseColor("#BABABA"))
                helper.getTextView(R.id.textPriceUnit).setTextColor(Color.parseColor("#999999"))
                helper.getTextView(R.id.textPrice).setTextColor(Color.parseColor("#999999"))
                helper.getTextView(R.id.textCouponType).setTextColor(Color.parseColor("#BABABA"))
                btnUse.text = "不可用"
                btnUse.setTextColor(Color.parseColor("#999999"))
                btnUse.setBackgroundResource(R.drawable.base_radius_fill_f2f3f5_5)
            }
        }
    }
}
