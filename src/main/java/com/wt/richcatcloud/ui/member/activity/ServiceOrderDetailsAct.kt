/*
 * Shows one service order's details, fetched by the order number in the launching intent, and
 * offers actions that depend on the order's status. loadOrderDetailsAction posts that number, and
 * setOrderDetails stores the result in mDetails, fills the common rows, hides every optional row
 * and button, then passes control to one showOrderStatus method that re-shows what its status
 * needs. Pending and timed in-service orders start a TimingThread, whose onLoading callback counts
 * seconds down inside mDetails and redraws the duration. Pull-to-refresh and a
 * "refreshOrderRecevier" broadcast both rerun the load.
 */
package com.wt.richcatcloud.ui.member.activity

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumButton
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.consult.activity.ConsultLawAct
import com.wt.richcatcloud.ui.home.activity.ServiceOrderPayAct

import org.json.JSONObject

/**
 * Implements the timing listener itself, so the timer calls back into onLoading on this activity.
 */
class ServiceOrderDetailsAct : ProAct(), TimingThread.ITimingThreadListener {
    /**
     * Last loaded order. It is null until the first successful request, and the click handlers and
     * onLoading dereference it with !!, so they rely on the details having arrived. onLoading also
     * writes decremented countdown values back into it.
     */
    private var mDetails: JSONObject? = null
    /**
     * Created on the first countdown and reused across reloads. It is stopped before each reload
     * and on destroy.
     */
    private var mTimingThread: TimingThread? = null
    /**
     * Kept so onDestroy can unregister the same instance that initView registered.
     */
    private var mRecevier: RefreshOrderRecevier? = null

    override fun getLayoutId(): Int {
        return R.layout.act_service_order_details
    }

    override fun initView() {
        setTitle("订单详情")
        initRefreshLayout()
        registerRefreshReciver()
        // Hidden until setOrderDetails makes it visible, so the details area does not show empty
        // fields before the first response.
        findViewById<RelativeLayout>(R.id.parentLayout).visibility = View.GONE
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.copyLayout).setOnClickListener {
            val copy = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            copy.setPrimaryClip(
                ClipData.newPlainText(
                    "text",
                    mDetails!!.optString("order_sn")
                )
            )
            showToast("复制成功")
        }
        findViewById<MediumButton>(R.id.btnComment).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("orderSn", getOrderSn())
            onIntent(ServiceOrderCommentAct::class.java, bundle)
        }
        findViewById<MediumButton>(R.id.btnConsulting).setOnClickListener {
            onIntent(ConsultLawAct::class.java)
        }
        findViewById<MediumButton>(R.id.btnSubmitWorkOrder).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("orderSn", getOrderSn())
            // The work-order screen and the pay screen are both opened with request code 8888.
            onIntentForResult(ServiceOrderWorkAct::class.java, bundle, 8888)
        }
        findViewById<MediumButton>(R.id.btnWorkOrderInfo).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("orderSn", getOrderSn())
            onIntent(ServiceOrderWorkDetailsAct::class.java, bundle)
        }
        findViewById<MediumButton>(R.id.btnDownload).setOnClickListener {
            showToast("下载附件")
        }
        findViewById<MediumButton>(R.id.btnApplyInvoice).setOnClickListener {
            showToast("申请发票")
        }
        findViewById<MediumButton>(R.id.btnPay).setOnClickListener {
            val bundle = Bundle()
            // Passes the whole details JSON, including any countdown value already decremented by
            // onLoading.
            bundle.putString("orderInfo", mDetails!!.toString())
            bundle.putString("serviceId", mDetails!!.optString("other_id"))
            onIntentForResult(ServiceOrderPayAct::class.java, bundle, 8888)
        }
    }

    override fun initData() {
        // The loading indicator is shown only for this first load. Pull-to-refresh and broadcast
        // reloads call loadOrderDetailsAction directly.
        showLoading("")
        loadOrderDetailsAction()
    }

    /**
     * 初始化下拉刷新控件
     */
    private fun initRefreshLayout() {
        // Only pull-down refresh is enabled, and each pull reruns the same detail request.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            loadOrderDetailsAction()
        }
    }

    /**
     * 开始倒计时计时器
     */
    private fun onStartLoading() {
        // Builds and configures the timer once. Later calls, such as after a refresh, only start
        // the existing instance again.
        if (mTimingThread == null) {
            mTimingThread = TimingThread()
            // With a 1000 ms delay, each onLoading call stands for one second, matching the
            // decrement of one there.
            mTimingThread!!.setThreadDelayMillis(1000)
            mTimingThread!!.setLoadListener(this)
        }
        mTimingThread?.startThread()
    }

    /**
     * 计时器执行过程
     */
    override fun onLoading() {
        // Reads the status from the stored details, so the counted field follows the latest load.
        // Status 1 counts wait_paytime, status 2 counts other_duration_timestamp, and other
        // statuses change nothing.
        when (mDetails!!.optInt("status")) {
            1 -> {
                // Stepping down from the stored value and writing it back keeps the count across
                // ticks. coerceAtLeast stops it at 0, so a value of 1 becomes 0, and a missing key
                // (optLong gives 0) stays 0.
                val timestamp = (mDetails!!.optLong("wait_paytime") - 1).coerceAtLeast(0)
                mDetails!!.put("wait_paytime", timestamp)
                findViewById<MediumTextView>(R.id.textDuration).text = getTimeFormat(timestamp)
                // Stops the timer once zero is reached so it does not keep firing. The order is
                // not reloaded here.
                if (timestamp == 0L) mTimingThread?.stopThread()
            }
            2 -> {
                val timestamp = (mDetails!!.optLong("other_duration_timestamp") - 1).coerceAtLeast(0)
                mDetails!!.put("other_duration_timestamp", timestamp)
                findViewById<MediumTextView>(R.id.textDuration).text = getTimeFormat(timestamp)
                if (timestamp == 0L) mTimingThread?.stopThread()
            }
            else -> {
            }
        }
    }

    /**
     * 获取订单编号
     *
     * @return String
     */
    private fun getOrderSn(): String {
        // Extras must be present, because !! throws otherwise. A missing orderSn key yields an
        // empty string.
        val bundle = intent.extras
        return bundle!!.getString("orderSn", "")
    }

    /**
     * 以秒为单位，格式化时间
     *
     * @param time
     * @return 02时03分59秒
     */
    fun getTimeFormat(time: Long): String {
        // Example: 7439 seconds gives hours 2, minutes 239 / 60 = 3 and seconds 239 % 60 = 59,
        // formatted as 02时03分59秒.
        val hours = (time / 3600)
        val minutes = ((time % 3600) / 60)
        val seconds = ((time % 3600) % 60)

        // Each part below 10 gets a leading zero. Nothing caps the hours, so 100 or more prints
        // all their digits.
        return "" + (if (hours < 10) "0$hours" else hours) + "时" + (if (minutes < 10) "0$minutes" else minutes) + "分" + (if (seconds < 10) "0$seconds" else seconds) + "秒"

    }

    /**
     * 待付款[status:1]
     *
     * @param obj JSONObject
     */
    private fun showOrderStatus1(obj: JSONObject) {
        findViewById<View>(R.id.vBg).setBackgroundColor(Color.parseColor("#FFF6F6"))
        findViewById<BoldTextView>(R.id.textStatus).text = "待付款"
        findViewById<BoldTextView>(R.id.textStatus).setTextColor(Color.parseColor("#E12828"))
        findViewById<MediumTextView>(R.id.textDurationTips).text = "剩余"
        findViewById<MediumTextView>(R.id.textDuration).text = getTimeFormat(obj.optLong("wait_paytime"))
        findViewById<MediumTextView>(R.id.textDuration).setTextColor(Color.parseColor("#E12828"))
        findViewById<MediumTextView>(R.id.textDurationContent).text = "关闭订单"
        // The pay button shows only for pending orders, after setOrderDetails has hidden it.
        findViewById<MediumButton>(R.id.btnPay).visibility = View.VISIBLE
        // Counts down wait_paytime from the value just displayed.
        onStartLoading()
    }

    /**
     * 服务中[status:2]
     *
     * @param obj JSONObject
     */
    private fun showOrderStatus2(obj: JSONObject) {
        findViewById<View>(R.id.vBg).setBackgroundColor(Color.parseColor("#F0F7FF"))
        findViewById<BoldTextView>(R.id.textStatus).text = "服务中"
        findViewById<BoldTextView>(R.id.textStatus).setTextColor(Color.parseColor("#2C89F0"))

        val otherType = obj.optString("other_type")
        // All three duration views are hidden first and re-shown only for the "限时" type. Any other
        // type shows no countdown and starts no timer.
        findViewById<MediumTextView>(R.id.textDurationTips).visibility = View.GONE
        findViewById<MediumTextView>(R.id.textDuration).visibility = View.GONE
        findViewById<MediumTextView>(R.id.textDurationContent).visibility = View.GONE
        when (otherType) {
            // 限时
            "限时" -> {
                findViewById<MediumTextView>(R.id.textDurationTips).visibility = View.VISIBLE
                findViewById<MediumTextView>(R.id.textDuration).visibility = View.VISIBLE
                findViewById<MediumTextView>(R.id.textDurationContent).visibility = View.VISIBLE
                findViewById<MediumTextView>(R.id.textDurationTips).text = "剩余"
                findViewById<MediumTextView>(R.id.textDuration).text =
                    getTimeFormat(obj.optLong("other_duration_timestamp"))
                findViewById<MediumTextView>(R.id.textDuration).setTextColor(
                    Color.parseColor("#2C89F0")
                )
                findViewById<MediumTextView>(R.id.textDurationContent).text = "服务结束"
                onStartLoading()
            }
        }

        findViewById<LinearLayout>(R.id.payTypeLayout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.payTimeLayout).visibility = View.VISIBLE

        // A flag of 0, which is also what a missing key reads as, offers submitting a work order.
        // Any other value offers viewing it instead.
        if (obj.optInt("whether_upload_json") == 0) {
            findViewById<MediumButton>(R.id.btnSubmitWorkOrder).visibility = View.VISIBLE
        } else {
            findViewById<MediumButton>(R.id.btnWorkOrderInfo).visibility = View.VISIBLE
        }
        findViewById<MediumButton>(R.id.btnConsulting).visibility = View.VISIBLE
    }

    /**
     * 已完成[status:3]
     *
     * @param obj JSONObject
     */
    private fun showOrderStatus3(obj: JSONObject) {
        findViewById<View>(R.id.vBg).setBackgroundColor(Color.parseColor("#F0F0F0"))
        findViewById<BoldTextView>(R.id.textStatus).text = "已完成"
        findViewById<BoldTextView>(R.id.textStatus).setTextColor(Color.parseColor("#999999"))
        findViewById<LinearLayout>(R.id.durationLayout).visibility = View.GONE

        findViewById<LinearLayout>(R.id.payTypeLayout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.payTimeLayout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.closeTimeLayout).visibility = View.VISIBLE

        // The comment button shows only when is_comment is 0, which a missing key also reads as.
        if (obj.optInt("is_comment") == 0) {
            findViewById<MediumButton>(R.id.btnComment).visibility = View.VISIBLE
        }

        findViewById<MediumButton>(R.id.btnApplyInvoice).visibility = View.VISIBLE
    }

    /**
     * 已关闭[status:4]
     *
     * @param obj JSONObject
     */
    private fun showOrderStatus4(obj: JSONObject) {
        findViewById<View>(R.id.vBg).setBackgroundColor(Color.parseColor("#F0F0F0"))
        findViewById<BoldTextView>(R.id.textStatus).text = "已关闭"
        findViewById<BoldTextView>(R.id.textStatus).setTextColor(Color.parseColor("#999999"))
        findViewById<LinearLayout>(R.id.durationLayout).visibility = View.GONE
        // Closed orders hide the whole action area, so none of the buttons reset by
        // setOrderDetails can appear.
        findViewById<LinearLayout>(R.id.funLayout).visibility = View.GONE
    }

    /**
     * 设置服务订单详情
     *
     * @param obj JSONObject
     */
    private fun setOrderDetails(obj: JSONObject) {
        // Stored first so that onLoading and the click handlers read this load's data.
        mDetails = obj
        val serviceName = obj.optString("other_type")
        // 是否限时
        findViewById<MediumTextView>(R.id.textType).text = serviceName
        // Only the exact text "不限时" shows the attachment row. Every other value, including an
        // empty one, shows the time-limit row.
        when (serviceName) {
            // 不限时
            "不限时" -> {
                findViewById<LinearLayout>(R.id.annexLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.timeLimitLayout).visibility = View.GONE
                // 是否有附件
                findViewById<MediumTextView>(R.id.textAnnex).text =
                    obj.optString("other_whether_annex")
            }
            // 限时
            else -> {
                findViewById<LinearLayout>(R.id.annexLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.timeLimitLayout).visibility = View.VISIBLE
                // 服务时间
                findViewById<MediumTextView>(R.id.textTimeLimit).text =
                    obj.optString("other_duration_text")
            }
        }

        // 服务标题
        findViewById<MediumTextView>(R.id.textTitle).text = obj.optString("other_name")
        // 服务描述
        findViewById<MediumTextView>(R.id.textContent).text = obj.optString("other_content")
        // 订单编号
        findViewById<MediumTextView>(R.id.textOrderCode).text = obj.optString("order_sn")
        // 创建时间
        findViewById<MediumTextView>(R.id.textCreateTime).text = obj.optString("createtime_text")
        // 套餐原价
        findViewById<MediumTextView>(R.id.textSellingPrice).text =
            "￥" + obj.optString("selling_price")
        // 优惠券优惠
        findViewById<MediumTextView>(R.id.textCouponPrice).text =
            "-￥" + obj.optString("subtract_coupon")
        // 实际支付金额
        findViewById<MediumTextView>(R.id.textPrice).text = "￥" + obj.optString("price")
        // 实际支付方式
        when (obj.optInt("pay_method")) {
            // Values 1 and 2 map to the two payment names. Any other value, including a missing
            // key, clears the text.
            1 -> findViewById<MediumTextView>(R.id.textPayType).text = "支付宝支付"
            2 -> findViewById<MediumTextView>(R.id.textPayType).text = "微信支付"
            else -> findViewById<MediumTextView>(R.id.textPayType).text = ""
        }
        // 支付时间
        findViewById<MediumTextView>(R.id.textPayTime).text = obj.optString("paytime_text")
        // 关闭时间
        findViewById<MediumTextView>(R.id.textCloseTime).text = obj.optString("updatetime_text")

        // 隐藏
        findViewById<LinearLayout>(R.id.payTypeLayout).visibility = View.GONE
        // All optional rows and buttons are hidden and the timer is stopped before dispatching.
        // Without this, a reload after a status change would leave the previous status's buttons
        // or countdown visible.
        findViewById<LinearLayout>(R.id.payTimeLayout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.closeTimeLayout).visibility = View.GONE
        findViewById<MediumButton>(R.id.btnComment).visibility = View.GONE
        findViewById<MediumButton>(R.id.btnConsulting).visibility = View.GONE
        findViewById<MediumButton>(R.id.btnSubmitWorkOrder).visibility = View.GONE
        findViewById<MediumButton>(R.id.btnWorkOrderInfo).visibility = View.GONE
        findViewById<MediumButton>(R.id.btnDownload).visibility = View.GONE
        findViewById<MediumButton>(R.id.btnApplyInvoice).visibility = View.GONE
        findViewById<MediumButton>(R.id.btnPay).visibility = View.GONE
        // Stops any running countdown before the status method may restart it with the new values.
        mTimingThread?.stopThread()

        // 订单状态([1:待付款; 2:服务中; 3:已完成; 其他:已关闭])
        when (obj.optInt("status")) {
            // optInt returns 0 for a missing or non-numeric status, which falls to the else branch
            // and shows the order as closed.
            1 -> showOrderStatus1(obj)
            2 -> showOrderStatus2(obj)
            3 -> showOrderStatus3(obj)
            else -> showOrderStatus4(obj)
        }
        // Shown only after every field and button has been set for this load.
        findViewById<RelativeLayout>(R.id.parentLayout).visibility = View.VISIBLE
    }

    /**
     * 加载服务订单详情
     *
     */
    private fun loadOrderDetailsAction() {
        val params = HttpParams()
        // The order number comes from the intent extras on every load, so reloads always request
        // the same order.
        params.put("order_sn", getOrderSn())
        onPostRequestAction(HttpUrls.ORDER_DETAILS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Expects the order object under data.details in the response.
                val detailsObj = jsonObject!!.optJSONObject("data").optJSONObject("details")
                setOrderDetails(detailsObj)
            }

            // On error, the current view and mDetails stay as they were.
            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {
                // Ends the pull-down indicator in the finish callback, whether the load came from
                // a pull, a broadcast or initData.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }
        })
    }

    /**
     * 接收刷新订单详情广播
     *
     */
    class RefreshOrderRecevier(var act: ServiceOrderDetailsAct) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any broadcast with this action reloads the details through the enclosing activity,
            // and other actions are ignored.
            when (intent.action) {
                "refreshOrderRecevier" -> act.loadOrderDetailsAction()
            }
        }
    }

    private fun registerRefreshReciver() {
        mRecevier = RefreshOrderRecevier(this)
        val filter = IntentFilter()
        filter.addAction("refreshOrderRecevier")
        // Registered in initView and paired with the unregister in onDestroy.
        this.registerReceiver(mRecevier, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer so no further ticks are requested after destroy, and drops the
        // reference.
        mTimingThread?.stopThread()
        mTimingThread = null

        mRecevier?.apply {
            // Inside apply, unregisterReceiver resolves to the activity's method, since the
            // receiver class declares none. The null check skips it if registration never ran.
            unregisterReceiver(mRecevier)
        }
    }
}
