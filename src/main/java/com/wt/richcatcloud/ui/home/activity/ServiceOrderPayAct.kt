/*
 * Confirms and pays for a service order. It either creates a new order from a service id or pays
 * an existing order passed in the intent extras as order JSON. On start it loads the service
 * details and the coupon counts; the details fill mServiceObj, which every later price calculation
 * reads. Submit checks that a payment method and the agreement are chosen, then posts a new order
 * and pays it, or pays the existing order directly, and a zero or negative amount goes to the
 * no-payment endpoint instead. Alipay reports back through a callback and WeChat through an
 * observer that forwards state codes to PayHandler, and both end in showPaySuccess or showPayFail.
 */
package com.wt.richcatcloud.ui.home.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.tencent.mm.opensdk.modelpay.PayReq
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.member.activity.CouponChooseAct
import com.wt.richcatcloud.ui.member.activity.ServiceOrderWorkAct
import com.wt.richcatcloud.ui.member.activity.WebViewAct
import com.wt.richcatcloud.utils.alipay.AliPayHelper
import com.wt.richcatcloud.utils.alipay.AliPayResult
import com.wt.richcatcloud.utils.alipay.IAliPayCallback
import com.wt.richcatcloud.utils.wxhelper.WechatHelper
import com.wt.richcatcloud.utils.wxhelper.observable.WechatObserver
import java.lang.ref.WeakReference
import org.json.JSONObject

class ServiceOrderPayAct : ProAct() {

    /**
     * Request code passed to CouponChooseAct; onActivityResult reacts only to this request, and
     * only when the result code also equals CHOOSE_RESULT_CODE.
     */
    private val CHOOSE_REQUEST_CODE = 10001;

    private val CHOOSE_RESULT_CODE = 10002;

    /**
     * Registered with WechatHelper only when a WeChat payment starts; removed again by PayHandler
     * on the success and cancel codes, and in onDestroy.
     */
    private val mWechatAuthObserver = WechatPayObserver(this)

    /**
     * Built while the activity is constructed, so the no-argument Handler binds to the looper of
     * the thread creating the activity.
     */
    private val mHandler = PayHandler(this)

    /**
     * Coupon returned by CouponChooseAct; while null, no coupon_id is sent and getPayPrice
     * subtracts nothing.
     */
    private var mSelectCoupon: JSONObject? = null
    /**
     * Service details from the details request; null until that request succeeds, and getPayPrice
     * dereferences it with !!, so every price calculation assumes it has loaded.
     */
    private var mServiceObj: JSONObject? = null
    private var mPayType: Int = 0//0:未选择,1:支付宝,2:微信

    /**
     * Order number being paid; set before each payment request so showPaySuccess can open the work
     * screen for that order.
     */
    private var mOrderSn: String = ""

    override fun getLayoutId(): Int {
        return R.layout.act_service_pay
    }

    override fun initView() {
        // Whether orderInfo is in the extras decides the mode: without it a new order is confirmed
        // here, with it an existing order is paid.
        if (getOrderInfo() == null) {
            setTitle("确认订单")
        } else {
            setTitle("支付")
        }
        setAgreementText()
        // Kept hidden until setServiceDetails has filled the fields and makes it visible.
        findViewById<RelativeLayout>(R.id.contentLayout).visibility = View.GONE
    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.textCouponStatus).setOnClickListener {
            // Compares the displayed text, so this check only works once setCouponCount has
            // written exactly this label.
            if ("无可用优惠券" == findViewById<MediumTextView>(R.id.textCouponStatus).text.toString()) {
                showToast("无可用优惠券")
                return@setOnClickListener
            }
            val bundle: Bundle = Bundle()
            bundle.putInt("orderType", 3)
            onIntentForResult(CouponChooseAct::class.java, bundle, CHOOSE_REQUEST_CODE)
        }

        findViewById<LinearLayout>(R.id.wechatLayout).setOnClickListener {
            // Only the number is stored; it is sent later as pay_method and picks the WeChat or
            // Alipay branch of the pay reply.
            mPayType = 2
            findViewById<ImageView>(R.id.imgWeiChat).setImageResource(R.mipmap.check_y)
            findViewById<ImageView>(R.id.imgAlipay).setImageResource(R.mipmap.check_n)
        }
        findViewById<LinearLayout>(R.id.alipayLayout).setOnClickListener {
            mPayType = 1
            findViewById<ImageView>(R.id.imgWeiChat).setImageResource(R.mipmap.check_n)
            findViewById<ImageView>(R.id.imgAlipay).setImageResource(R.mipmap.check_y)
        }
        findViewById<BoldTextView>(R.id.btnSubmit).setOnClickListener {
            if (mPayType == 0) {
                showToast("请选择支付方式")
                return@setOnClickListener
            }
            if (!findViewById<CheckBox>(R.id.checkBox).isChecked) {
                showToast("请阅读并同意《用户须知函》")
                return@setOnClickListener
            }
            // Loading is shown before branching; onPayOrderAction and onPayOrderUnwantedAction
            // call showLoading again with the same arguments.
            showLoading("", false, true)
            // With an existing order getPayPrice returns that order's price field, so a coupon
            // picked on this screen does not change the amount.
            if (getOrderInfo() != null) {
                //提交支付的服务订单
                val obj: JSONObject = getOrderInfo()!!
                val orderSn: String = obj.optString("order_sn")
                //判断需要支付价格是否为0
                if (getPayPrice() <= 0) {
                    //支付价格为0
                    onPayOrderUnwantedAction(orderSn)
                } else {
                    onPayOrderAction(orderSn)
                }
            } else {
                //提交服务订单
                submitServiceOrderAction()
            }
        }
    }

    override fun initData() {
        // Both requests start back to back and their replies may arrive in either order; they fill
        // separate views.
        showLoading("")
        //加载服务详情
        loadServiceInfoAction()
        //读取用户优惠券列表
        loadCouponListAction()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker (null data) or any other result code leaves the previously chosen
        // coupon in place.
        if (requestCode == CHOOSE_REQUEST_CODE && data != null) {
            if (resultCode == CHOOSE_RESULT_CODE) {
                // Assumes the picker returns extras holding a selectCoupon JSON string.
                val bundle: Bundle = data.extras!!
                val coupon: String? = bundle.getString("selectCoupon")
                mSelectCoupon = JSONObject(coupon)
                findViewById<MediumTextView>(R.id.textCouponStatus).setTextColor(Color.parseColor("#E65452"))
                findViewById<MediumTextView>(R.id.textCouponStatus).typeface =
                    Typeface.createFromAsset(assets, "fonts/bold.TTF")
                // org.json optDouble yields NaN when money is missing, which would then show in
                // the label and the price.
                val price: Double = mSelectCoupon!!.optDouble("money")
                findViewById<MediumTextView>(R.id.textCouponStatus).text = "-￥" + price
                //设置支付价格
                var payPrice: Double = getPayPrice()
                // Example: selling_price 10 with a coupon of 15 gives -5, which is shown as 0;
                // with an existing order the order's price is shown instead.
                if (payPrice <= 0) {
                    payPrice = 0.00
                }
                findViewById<BoldTextView>(R.id.textPayPrice).text =
                    "￥" + StringFormatToPrice(payPrice.toString())
            }
        }
    }

    //设置服务协议
    private fun setAgreementText() {
        // The first 7 characters (我已阅读并同意) toggle the checkbox and the next 7 (《用户须知函》, indices 7
        // to 14) open WebViewAct; the span ranges must move with any change to this text.
        val agreement: String = "我已阅读并同意《用户须知函》"
        val spanString: SpannableString = SpannableString(agreement)
        spanString.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#666666")
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                findViewById<CheckBox>(R.id.checkBox).isChecked =
                    !findViewById<CheckBox>(R.id.checkBox).isChecked
            }
        }, 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanString.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#2C89F0")
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                val bundle: Bundle = Bundle()
                bundle.putInt("type", 4)
                onIntent(WebViewAct::class.java, bundle)
            }
        }, 7, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // LinkMovementMethod is what makes ClickableSpan clicks fire; each span's updateDrawState
        // sets its own color after super, so the link color set below is overridden for both
        // spans.
        findViewById<MediumTextView>(R.id.textAgreement).setMovementMethod(LinkMovementMethod.getInstance())
        findViewById<MediumTextView>(R.id.textAgreement).setLinkTextColor(Color.parseColor("#00000000"))
        findViewById<MediumTextView>(R.id.textAgreement).setText(spanString)
    }

    private fun getServiceId(): String {
        // Both extras getters use !! on intent.extras, so the activity must always be started with
        // a bundle.
        val bundle: Bundle = intent.extras!!
        return bundle.getString("serviceId", "")
    }

    private fun getOrderInfo(): JSONObject? {
        val bundle: Bundle = intent.extras!!
        // An empty or absent orderInfo means no existing order; every call parses the JSON string
        // again.
        val orderInfo: String = bundle.getString("orderInfo", "")
        if (orderInfo.isEmpty()) {
            return null
        }
        return JSONObject(orderInfo)
    }

    //获取需要支付的价格
    //==售价-优惠券价格
    private fun getPayPrice(): Double {
        // Example: selling_price 99 with a coupon worth 20 gives 79; when an order was passed in,
        // its price field replaces that result entirely, coupon or not.
        var payPrice: Double = 0.00
        payPrice = mServiceObj!!.optDouble("selling_price")
        if (mSelectCoupon != null) {
            payPrice -= mSelectCoupon!!.optDouble("money")
        }
        if (getOrderInfo() != null) {
            payPrice = getOrderInfo()!!.optDouble("price")
        }
        return payPrice
    }

    private fun showPaySuccess() {
        // Sends an implicit broadcast with this action string so any receiver registered for it
        // can refresh.
        sendBroadcast(Intent("refreshOrderRecevier"))
        val bundle: Bundle = Bundle()
        bundle.putString("orderSn", mOrderSn)
        onIntent(ServiceOrderWorkAct::class.java, bundle)
        // The work screen is opened first and this activity finishes one second later, via a
        // Handler on the current looper.
        Handler().postDelayed({
            finish()
        }, 1000)
    }

    private fun showPayFail() {
        showToast("支付失败")
    }

    private fun setServiceDetails(obj: JSONObject) {
        // Stores the details for getPayPrice, then fills the views; the pay label shows the
        // order's price for an existing order, otherwise the selling price with no coupon applied.
        mServiceObj = obj
        findViewById<BoldTextView>(R.id.textTitle).text = obj.optString("title")
        val timeLimit: String = obj.optString("time_limit_text")
        findViewById<MediumTextView>(R.id.textType).text = timeLimit
        // Only the exact text 限时 shows the duration row; any other value hides it.
        if ("限时" == timeLimit) {
            //限时
            findViewById<LinearLayout>(R.id.durationLayout).visibility = View.VISIBLE
            findViewById<MediumTextView>(R.id.textDuration).text = obj.optString("other_duration_text")
        } else {
            findViewById<LinearLayout>(R.id.durationLayout).visibility = View.GONE
        }
        findViewById<BoldTextView>(R.id.textPrice).text = obj.optString("selling_price")
        findViewById<MediumTextView>(R.id.textContent).text = obj.optString("content")

        findViewById<BoldTextView>(R.id.textTotalPrice).text = "￥" + obj.optString("selling_price")
        // Shown as a deduction only; getPayPrice does not read vip_price.
        findViewById<BoldTextView>(R.id.textVipPrice).text = "-￥" + obj.optString("vip_price")

        if (getOrderInfo() == null) {
            findViewById<BoldTextView>(R.id.textPayPrice).text = "￥" + obj.optString("selling_price")
        } else {
            findViewById<BoldTextView>(R.id.textPayPrice).text = "￥" + getOrderInfo()!!.optString("price")
        }
        findViewById<RelativeLayout>(R.id.contentLayout).visibility = View.VISIBLE
    }

    //设置优惠券数量
    private fun setCouponCount(neverTotal: Int) {
        // The count always shows, and any value above zero makes the label offer the option of
        // using no coupon.
        findViewById<BoldTextView>(R.id.textCouponCount).text = neverTotal.toString()
        findViewById<MediumTextView>(R.id.textCouponStatus).setTextColor(Color.parseColor("#999999"))
        findViewById<MediumTextView>(R.id.textCouponStatus).typeface =
            Typeface.createFromAsset(assets, "fonts/medium.TTF")
        if (neverTotal > 0) {
            findViewById<MediumTextView>(R.id.textCouponStatus).text = "不使用优惠券"
        } else {
            findViewById<MediumTextView>(R.id.textCouponStatus).text = "无可用优惠券"
        }

        // For an existing order the coupon is fixed: the label is overwritten with the order's
        // subtract_coupon amount and made non-clickable, replacing the text and style set above.
        if (getOrderInfo() != null) {
            //有服务订单，表示提交过订单
            findViewById<MediumTextView>(R.id.textCouponStatus).setTextColor(Color.parseColor("#E65452"))
            findViewById<MediumTextView>(R.id.textCouponStatus).typeface =
                Typeface.createFromAsset(assets, "fonts/bold.TTF")
            findViewById<MediumTextView>(R.id.textCouponStatus).text = "-￥" + getOrderInfo()!!.optString("subtract_coupon")
            findViewById<MediumTextView>(R.id.textCouponStatus).isClickable = false
            findViewById<ImageView>(R.id.imgCouponRight).visibility = View.GONE
        }
    }

    //调用微信支付
    private fun startWeChatPay(obj: JSONObject) {
        // The observer is added before the request is sent, so the state WechatHelper reports
        // afterwards reaches PayHandler.
        WechatHelper.getInstance().addWechatObserver(mWechatAuthObserver)
        //调用微信支付
        val payReq = PayReq()
        // Every field except packageValue is copied from the data object of the pay reply, keyed
        // by the names used there.
        payReq.appId = obj.optString("appid") // APP_ID
        payReq.partnerId = obj.optString("mch_id") // 微信支付分配的商户号
        payReq.prepayId = obj.optString("prepay_id") //预支付交易会话ID
        payReq.packageValue = "Sign=WXPay" // 扩展字段 暂填写固定值Sign=WXPay
        payReq.nonceStr = obj.optString("nonce_str") // 随机字符串
        payReq.timeStamp = obj.optString("timestamp") // 时间戳
        payReq.sign = obj.optString("sign") //签名
        WechatHelper.getInstance().api.sendReq(payReq)
    }

    //调用支付宝
    private fun startAliPay(orderInfo: String) {
        // A new helper is created per payment; success goes to showPaySuccess and any failure to
        // showPayFail.
        val temp: AliPayHelper = AliPayHelper(this@ServiceOrderPayAct, object : IAliPayCallback {
            override fun aliPaySuccess() {
                showPaySuccess()
            }

            override fun aliPayFail(obj: AliPayResult?) {
                showPayFail()
            }
        })
        temp.onAliPayAction(orderInfo)
    }

    private fun loadServiceInfoAction() {
        val params: HttpParams = HttpParams()
        params.put("service_id", getServiceId())
        onPostRequestAction(HttpUrls.SERVICE_DETAILS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Expects the reply to hold data.details; that object becomes mServiceObj.
                val obj: JSONObject = resObj!!.optJSONObject("data").optJSONObject("details")
                setServiceDetails(obj)
            }

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    //读取用户优惠券列表
    private fun loadCouponListAction() {
        val params: HttpParams = HttpParams()
        params.put("status", "all")
        params.put("type", "1,3")
        onPostRequestAction(HttpUrls.GET_YOU_HUI_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val data: JSONObject = resObj!!.optJSONObject("data")
                val neverTotal: Int = data.optInt("neverTotal")
                val usedTotal: Int = data.optInt("usedTotal")
                val overdueTotal: Int = data.optInt("overdueTotal")
                val unusableTotal: Int = data.optInt("unusableTotal")
                setCouponCount(neverTotal)
            }

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    //提交服务订单
    private fun submitServiceOrderAction() {
        val params: HttpParams = HttpParams()
        params.put("type", 1)
        params.put("goods_id", getServiceId())
        // coupon_id is sent only when a coupon was chosen on this screen.
        if (mSelectCoupon != null) {
            val couponId: String = mSelectCoupon!!.optString("id")
            params.put("coupon_id", couponId)
        }
        onPostRequestAction(HttpUrls.POST_SERVICE_ORDER_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // The new order is paid at once; since this mode has no orderInfo, getPayPrice
                // here is the selling price minus the coupon.
                val orderSn: String = resObj!!.optJSONObject("data").optString("order_sn")
                //判断需要支付的价格是否大于0
                if (getPayPrice() <= 0) {
                    //无需支付
                    onPayOrderUnwantedAction(orderSn)
                } else {
                    //调起支付接口
                    onPayOrderAction(orderSn)
                }
            }

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    //支付订单（价格小于等于0）
    private fun onPayOrderUnwantedAction(orderSn: String) {
        // Records the order for showPaySuccess; a successful reply shows success and an error
        // reply shows failure.
        mOrderSn = orderSn
        showLoading("", false, true)
        val params: HttpParams = HttpParams()
        params.put("order_sn", orderSn)
        params.put("type", "service")
        onPostRequestAction(HttpUrls.ORDER_PAY_UNWANTED_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                showPaySuccess()
            }

            override fun onRequestError(resObj: JSONObject?) {
                showPayFail()
            }

            override fun onRequestFinish() {
            }
        })
    }

    //支付价格大于0
    private fun onPayOrderAction(orderSn: String) {
        mOrderSn = orderSn
        showLoading("", false, true)
        val params: HttpParams = HttpParams()
        params.put("order_sn", orderSn)
        // Sends mPayType as is, 1 or 2, since submit refuses to continue while it is 0.
        params.put("pay_method", mPayType)
        params.put("screen_type", 1)
        onPostRequestAction(HttpUrls.ORDER_PAY_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // The WeChat branch expects a JSON object of signing fields in data, while the
                // Alipay branch expects data to be an order string.
                if (mPayType == 2) {
                    val obj: JSONObject? = resObj!!.optJSONObject("data")
                    if (obj == null) {
                        showToast(msg)
                        return
                    }
                    startWeChatPay(obj)
                } else {
                    val data: String? = resObj!!.optString("data")
                    // org.json optString returns the text null for a JSON null, so that value is
                    // rejected as well as an empty one.
                    if (data.isNullOrEmpty() || "null" == data) {
                        showToast(msg)
                        return
                    }
                    startAliPay(data)
                }
            }

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     * Holds a strong reference to the activity and forwards the raw state code as the message's
     * what value.
     */
    private class WechatPayObserver constructor(act: ServiceOrderPayAct) : WechatObserver() {
        //持有外部类引用
        val mAct: ServiceOrderPayAct

        init {
            mAct = act
        }

        override fun handleStateChange(data: Int) {
            mAct.mHandler.sendEmptyMessage(data)
        }
    }

    /**
     * Keeps only a weak reference, so a message that arrives after the activity has been collected
     * is dropped.
     */
    class PayHandler(activity: ServiceOrderPayAct) : Handler() {
        private val mActivityRef: WeakReference<ServiceOrderPayAct> = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            val act: ServiceOrderPayAct = mActivityRef.get() ?: return
            when (msg.what) {
                166 -> {
                    //支付成功
                    WechatHelper.getInstance().removeWechatObserver(act.mWechatAuthObserver)
                    act.showPaySuccess()
                }

                167 -> {
                    //取消支付
                    WechatHelper.getInstance().removeWechatObserver(act.mWechatAuthObserver)
                    act.showPayFail()
                }

                else -> {
                    //支付失败
                    act.showPayFail()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Covers leaving the screen before a WeChat result arrives, so the observer does not keep
        // calling into a destroyed activity.
        WechatHelper.getInstance().removeWechatObserver(mWechatAuthObserver)
    }
}
