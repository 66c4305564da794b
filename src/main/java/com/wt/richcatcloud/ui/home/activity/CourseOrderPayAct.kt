/*
 * Runs the checkout screen for a course: it loads the course details and the user's coupon count,
 * lets the user pick a coupon and a payment method, then pays through WeChat or Alipay. If the
 * intent carries an existing order, that order's number and price are used; otherwise submitting
 * first creates an order and then pays it. A zero or negative price goes to the no-payment
 * endpoint instead. WeChat results come back through an observer that posts to a handler, while
 * Alipay results come back through a callback; both end in showPaySuccess or showPayFail.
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

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.tencent.mm.opensdk.modelpay.PayReq
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.member.activity.CouponChooseAct
import com.wt.richcatcloud.ui.member.activity.WebViewAct
import com.wt.richcatcloud.utils.alipay.AliPayHelper
import com.wt.richcatcloud.utils.alipay.AliPayResult
import com.wt.richcatcloud.utils.alipay.IAliPayCallback
import com.wt.richcatcloud.utils.wxhelper.WechatHelper
import com.wt.richcatcloud.utils.wxhelper.observable.WechatObserver
import kotlinx.android.synthetic.main.act_course_pay.*

import java.lang.ref.WeakReference

import org.json.JSONObject

class CourseOrderPayAct: ProAct() {

    /**
     * The coupon picker is started with this request code, and a coupon counts as selected only
     * when it returns CHOOSE_RESULT_CODE with data.
     */
    private val CHOOSE_REQUEST_CODE = 10001
    private val CHOOSE_RESULT_CODE = 10002

    /**
     * Set once the course details request succeeds; getPayPrice dereferences it with !!, so it
     * must not be called before that.
     */
    private var mCourseObj: JSONObject? = null
    private var mSelectCoupon: JSONObject? = null

    /**
     * 0 means no method chosen yet, and the submit button refuses to continue in that state; the
     * value is sent as pay_method.
     */
    private var mPayType = 0 // 1 支付宝 2 微信

    /**
     * The observer holds a strong reference to this activity, so it is removed in onDestroy and
     * again when a WeChat result arrives.
     */
    private val mWechatAuthObserver = WechatPayObserver(this)
    private val mHandler = PayHandler(this)

    private class WechatPayObserver(activity: CourseOrderPayAct): WechatObserver() {

        val mAct: CourseOrderPayAct = activity

        override fun handleStateChange(data: Int) {
            // Forwards the raw state code as the message's what, so PayHandler's switch decides
            // the outcome.
            mAct.mHandler.sendEmptyMessage(data)
        }

    }

    /**
     * Holds the activity only weakly, so a delayed message never keeps a destroyed screen alive; a
     * message that arrives after collection is dropped.
     */
    class PayHandler(activity: CourseOrderPayAct): Handler() {

        private val mActivityRef: WeakReference<CourseOrderPayAct> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            val act = mActivityRef.get() ?: return
            when(msg.what) {

                // 微信支付成功
                166 -> {
                    WechatHelper.getInstance().removeWechatObserver(act.mWechatAuthObserver)
                    act.showPaySuccess()
                }

                // 微信支付失败
                167 -> {
                    WechatHelper.getInstance().removeWechatObserver(act.mWechatAuthObserver)
                    act.showPayFail()
                }

                // Other
                else -> {
                    // Any other state code counts as failure, but the observer stays registered,
                    // so a later success or fail code can still arrive.
                    act.showPayFail()
                }
            }
        }
    }

    override fun initView() {
        // An intent with no order info means a new order will be created on submit.
        if (getOrderInfo() == null) {
            setTitle("确认订单")
        } else {
            setTitle("支付")
        }

        setAgreementText()
        // Kept hidden until setCourseDetails fills it, so a half-loaded form is never shown.
        contentLayout.visibility = View.GONE
    }

    override fun initListener() {
        textCouponStatus.setOnClickListener {
            // The label text doubles as state: setCouponCount writes this exact string when the
            // user has no coupons.
            if ("无可用优惠券" == textCouponStatus.text.toString()) {
                showToast("无可用优惠券")
                return@setOnClickListener
            }
            val bundle = Bundle()
            bundle.putInt("orderType", 4)
            onIntentForResult(CouponChooseAct::class.java, bundle, CHOOSE_REQUEST_CODE)
        }
        wechatLayout.setOnClickListener {
            mPayType = 2
            imgWeiChat.setImageResource(R.mipmap.check_y)
            imgAlipay.setImageResource(R.mipmap.check_n)
        }
        alipayLayout.setOnClickListener {
            mPayType = 1
            imgWeiChat.setImageResource(R.mipmap.check_n)
            imgAlipay.setImageResource(R.mipmap.check_y)
        }
        btnSubmit.setOnClickListener {
            // Checks run in this order, so the payment-method prompt wins over the agreement
            // prompt.
            if (mPayType == 0) {
                showToast("请选择支付方式")
                return@setOnClickListener
            }
            if (!checkBox.isChecked) {
                showToast("请阅读并同意《用户须知函》")
                return@setOnClickListener
            }

            showLoading("", false, true)
            // A new order must be created before paying; an existing order already has an order_sn
            // and is paid directly.
            if (getOrderInfo() == null) {
                submitContractOrderAction()
            } else {
                val info = getOrderInfo()!!
                val orderSn = info.optString("order_sn")
                // For an existing order, getPayPrice returns the order's own price, so a zero
                // price skips the payment providers.
                if (getPayPrice() <= 0) {
                    onPayOrderUnwantedAction(orderSn)
                } else {
                    onPayOrderAction(orderSn)
                }
            }
        }
    }

    override fun initData() {
        showLoading("")
        loadCourseInfoAction()
        loadCouponListAction()
    }

    override fun onDestroy() {
        super.onDestroy()
        WechatHelper.getInstance().removeWechatObserver(mWechatAuthObserver)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returning without data, or with another result code, leaves the previous coupon choice
        // and labels unchanged.
        if (requestCode == CHOOSE_REQUEST_CODE && data != null) {
            if (resultCode == CHOOSE_RESULT_CODE) {
                val extras = data.extras!!
                val jsonStr = extras.getString("selectCoupon")
                mSelectCoupon = JSONObject(jsonStr)
                textCouponStatus.setTextColor(Color.parseColor("#E65452"))
                textCouponStatus.typeface = Typeface.createFromAsset(assets,"fonts/bold.TTF")
                val price = mSelectCoupon!!.optDouble("money")
                textCouponStatus.text = "-￥$price"
                // Only the displayed amount is clamped: a coupon of 200 on a 150 course gives -50,
                // shown as ￥0, and getPayPrice still returns -50, which later picks the no-payment
                // path.
                var payPrice = getPayPrice()
                if (payPrice <= 0) {
                    payPrice = 0.0
                }
                textPayPrice.text = "￥${StringFormatToPrice(payPrice.toString())}"
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.act_course_pay

    /**
     *  设置用户须知函
     */
    private fun setAgreementText() {
        // The span ranges below depend on this text: 0 to 7 covers the seven characters before the
        // title and 7 to 14 covers the seven-character bracketed title, so editing the text means
        // updating both ranges.
        val spanText = SpannableString("我已阅读并同意《用户须知函》")
        spanText.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#666666")
                ds.isUnderlineText = false
            }

            //点击事件
            override fun onClick(p0: View) {
                // Tapping the plain part of the sentence toggles the checkbox, as if the checkbox
                // itself had been tapped.
                checkBox.isChecked = !checkBox.isChecked
            }
        }, 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        spanText.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#2C89F0")
                ds.isUnderlineText = false
            }

            //点击事件
            override fun onClick(p0: View) {
                val bundle = Bundle()
                bundle.putInt("type", 4)
                onIntent(WebViewAct::class.java, bundle)
            }
        }, 7, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Without LinkMovementMethod the spans are drawn but their onClick is never called.
        textAgreement.movementMethod = LinkMovementMethod.getInstance()
        textAgreement.setLinkTextColor(Color.parseColor("#00000000"))
        textAgreement.text = spanText
    }

    private fun getCourseId(): String {
        // Throws if the activity was started without extras; an absent courseId becomes an empty
        // string.
        val extras = intent.extras!!
        return extras.getString("courseId", "")
    }

    private fun getOrderInfo(): JSONObject? {
        val extras = intent.extras!!
        // Parses the extra again on every call; a missing or empty string means there is no
        // existing order.
        val orderInfoStr = extras.getString("orderInfo", "")
        if (orderInfoStr == null || orderInfoStr.isEmpty()) {
            return null
        }
        return JSONObject(orderInfoStr)
    }

    /**
     *  获取应支付价格
     */
    private fun getPayPrice(): Double {
        // The price is worked out in two stages, for example a selling price of 199.0 with a 50.0
        // coupon gives 149.0.
        var price = mCourseObj!!.optDouble("selling_price")
        if (mSelectCoupon != null) {
            val money = mSelectCoupon!!.optDouble("money")
            price -= money
        }

        // An existing order's price replaces the whole result, ignoring the selling price and any
        // coupon chosen here.
        if (getOrderInfo() != null) {
            val orderInfo = getOrderInfo()!!
            price = orderInfo.optDouble("price")
        }
        return price
    }

    /**
     *  支付成功
     */
    private fun showPaySuccess() {
        // Tells any receiver registered for this action to reload its orders before this screen
        // goes away.
        sendBroadcast(Intent("refreshOrderRecevier"))
        closeActivity(CourseDetailsAct::class.java)
        val bundle = Bundle()
        bundle.putString("courseId", getCourseId())
        onIntent(CourseOrderPaySuccessAct::class.java, bundle)
        // Finishing is delayed by one second, with a handler on the main looper, so the success
        // screen opens before this one closes.
        Handler().postDelayed({
            finish()
        }, 1000)
    }

    /**
     *  支付失败
     */
    private fun showPayFail() {
        showToast("支付失败")
    }

    /**
     *  加载商品详情
     */
    private fun loadCourseInfoAction() {
        val params = HttpParams()
        params.put("course_id", getCourseId())
        onPostRequestAction(HttpUrls.COURSE_DETAILS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Assumes the response holds data.details; a missing level would throw when the
                // next call is made on null.
                val detailsObj = resObj!!.optJSONObject("data").optJSONObject("details")
                setCourseDetails(detailsObj)
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     *  设置商品详情
     */
    private fun setCourseDetails(obj: JSONObject) {
        mCourseObj = obj
        ImageUtil.getInstance().loadImage(context, imgCover, obj.optString("list_chart"))
        textTitle.text = obj.optString("title")
        val oneLevelText = obj.optString("one_level_type_text")
        // The two levels are joined with a hyphen only when the second exists, so "A" and "B" give
        // "A-B" and "A" with an empty second level gives "A".
        var twoLevelText = obj.optString("two_level_type_text")
        if (twoLevelText.isNotEmpty()) {
            twoLevelText = "-$twoLevelText"
        }
        textBrand.text = "$oneLevelText$twoLevelText"
        textPrice.text = obj.optString("selling_price")

        textTotalPrice.text = "￥${obj.optString("selling_price")}"
        // With an existing order the amount to pay comes from the order, not from the course's
        // selling price.
        if (getOrderInfo() == null) {
            textPayPrice.text = "￥${obj.optString("selling_price")}"
        } else {
            val orderInfo = getOrderInfo()!!
            textPayPrice.text = "￥${orderInfo.optString("price")}"
        }

        contentLayout.visibility = View.VISIBLE
    }

    /**
     *  加载优惠券数量
     */
    private fun loadCouponListAction() {
        val params = HttpParams()
        params.put("status", "all")
        params.put("type", "1,4")
        onPostRequestAction(HttpUrls.GET_YOU_HUI_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val dataObj = resObj!!.optJSONObject("data")
                val neverTotal = dataObj.optInt("neverTotal")
                val usedTotal = dataObj.optInt("usedTotal")
                val overdueTotal = dataObj.optInt("overdueTotal")
                val unusableTotal = dataObj.optInt("unusableTotal")
                // Only the count of unused coupons decides what the coupon row shows.
                setCouponCount(neverTotal)
            }

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    private fun setCouponCount(count: Int) {
        textCouponCount.text = count.toString()
        textCouponStatus.setTextColor(Color.parseColor("#999999"))
        textCouponStatus.typeface = Typeface.createFromAsset(assets,"fonts/medium.TTF")
        // A positive count invites a choice, while zero writes the text the click listener checks
        // in order to refuse opening the picker.
        if (count > 0) {
            textCouponStatus.text = "不使用优惠券"
        } else {
            textCouponStatus.text = "无可用优惠券"
        }

        // An existing order already has its coupon applied, so the row shows the fixed deduction
        // and turns off clicks and the arrow.
        if (getOrderInfo() != null) {
            textCouponStatus.setTextColor(Color.parseColor("#E65452"))
            textCouponStatus.typeface = Typeface.createFromAsset(assets,"fonts/bold.TTF")
            val orderInfo = getOrderInfo()!!
            textCouponStatus.text = "-￥${orderInfo.optString("subtract_coupon")}"
            textCouponStatus.isClickable = false
            imgCouponRight.visibility = View.GONE
        }
    }

    /**
     *  提交合同订单
     */
    private fun submitContractOrderAction() {
        val params = HttpParams()
        params.put("type", 3)
        params.put("goods_id", getCourseId())
        // The coupon is sent only when one was picked in CouponChooseAct, and its id comes from
        // the returned JSON.
        if (mSelectCoupon != null) {
            params.put("coupon_id", mSelectCoupon!!.optString("id"))
        }
        onPostRequestAction(HttpUrls.POST_SERVICE_ORDER_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val dataObj = resObj!!.optJSONObject("data")
                val orderSn = dataObj.optString("order_sn")
                // Uses the same threshold as the submit button, but here the price is the selling
                // price minus the coupon, so a coupon at or above the price avoids payment.
                if (getPayPrice() <= 0) {
                    onPayOrderUnwantedAction(orderSn)
                } else {
                    onPayOrderAction(orderSn)
                }
            }

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     *  支付订单 支付价格为0
     */
    private fun onPayOrderUnwantedAction(orderSn: String) {
        showLoading("", false, true)
        val params = HttpParams()
        params.put("order_sn", orderSn)
        params.put("type", "course")
        onPostRequestAction(HttpUrls.ORDER_PAY_UNWANTED_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Only a successful response counts as paid; an error shows the failure toast.
                showPaySuccess()
            }

            override fun onRequestError(resObj: JSONObject?) {
                showPayFail()
            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     *  支付订单
     */
    private fun onPayOrderAction(orderSn: String) {
        showLoading("", false, true)
        val params = HttpParams()
        params.put("order_sn", orderSn)
        params.put("pay_method", mPayType)
        params.put("screen_type", 1)
        onPostRequestAction(HttpUrls.ORDER_PAY_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // The data field takes a different shape for each provider: an object of signed
                // WeChat parameters, or an order string for Alipay.
                if (mPayType == 2) {
                    val payObject = resObj!!.optJSONObject("data")
                    if (payObject == null) {
                        showToast(msg)
                        return
                    }
                    startWeChatPay(payObject)
                } else {
                    val payString = resObj!!.optString("data")
                    // optString yields the text "null" for a JSON null, so that text is treated as
                    // missing too, and the server message is shown instead.
                    if (payString.isNullOrEmpty() || "null" == payString) {
                        showToast(msg)
                        return
                    }
                    startAliPay(payString)
                }
            }

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     *  微信支付
     */
    private fun startWeChatPay(payObject: JSONObject) {
        // The observer is registered before the request is sent, so the result posted back by the
        // WeChat helper reaches PayHandler.
        WechatHelper.getInstance().addWechatObserver(mWechatAuthObserver)
        val request = PayReq()
        request.appId = payObject.optString("appid")
        request.partnerId = payObject.optString("mch_id")
        request.prepayId = payObject.optString("prepay_id")
        // The WeChat SDK takes this fixed package value for in-app payments; the other fields are
        // copied from the server response unchanged.
        request.packageValue = "Sign=WXPay"
        request.nonceStr = payObject.optString("nonce_str")
        request.timeStamp = payObject.optString("timestamp")
        request.sign = payObject.optString("sign")
        WechatHelper.getInstance().api.sendReq(request)
    }

    /**
     *  支付宝支付
     */
    private fun startAliPay(payString: String) {
        // Both outcomes go to the same screens as the WeChat path, so success and failure handling
        // stay in one place.
        AliPayHelper(this, object : IAliPayCallback {
            override fun aliPaySuccess() {
                showPaySuccess()
            }

            override fun aliPayFail(aliPayResult: AliPayResult?) {
                showPayFail()
            }
        }).onAliPayAction(payString)
    }
}
