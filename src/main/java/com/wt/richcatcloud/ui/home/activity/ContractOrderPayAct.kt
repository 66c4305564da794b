/*
 * Shows one contract's purchase screen and takes it from order creation to payment through a
 * coupon choice and an Alipay or WeChat Pay choice. There are two flows. With no "orderInfo" extra
 * it creates a new order first. With that extra it pays the existing order at the order's own
 * price. initData fetches the contract details and the coupon counts. Submitting either posts an
 * order, or jumps straight to the free-order or payment request. The result then comes back
 * through an Alipay callback, or through WechatPayObserver and PayHandler, and ends in
 * showPaySuccess or showPayFail.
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

import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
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

import java.lang.ref.WeakReference

import org.json.JSONObject

class ContractOrderPayAct : ProAct() {

    /**
     * The request code goes out with the coupon chooser launch, and the result code is the only
     * one that onActivityResult treats as a chosen coupon.
     */
    private val CHOOSE_REQUEST_CODE = 10001
    private val CHOOSE_RESULT_CODE = 10002

    /**
     * Filled only by setContractDetails, and getPayPrice dereferences it with !!, so the price can
     * be computed only after the details request succeeded.
     */
    private var mContractObj: JSONObject? = null
    /**
     * JSON of the coupon returned by CouponChooseAct; null means no coupon, and then no coupon_id
     * is sent.
     */
    private var mSelectCoupon: JSONObject? = null

    //1:支付宝支付  2：微信支付
    private var mPayType: Int = 0

    /**
     * A single instance kept in a field, so that PayHandler and onDestroy remove the same observer
     * that startWeChatPay added.
     */
    private val mWechatAuthObserver = WechatPayObserver(this)
    private val mHandler = PayHandler(this)

    /**
     * The title depends only on whether an existing order was passed in; the content stays hidden
     * until setContractDetails shows it.
     */
    override fun initView() {
        if (getOrderInfo() == null) {
            setTitle("确认订单")
        } else {
            setTitle("支付")
        }

        setAgreementText()

        findViewById<RelativeLayout>(R.id.contentLayout).visibility = View.GONE
    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.textCouponStatus).setOnClickListener {
            // Detects the empty case by the label text that setCouponCount writes, so both strings
            // must stay identical.
            if ("无可用优惠券" == findViewById<MediumTextView>(R.id.textCouponStatus).text.toString()) {
                showToast("无可用优惠券")
                return@setOnClickListener
            }

            var bundle = Bundle()
            bundle.putInt("orderType", 2)
            onIntentForResult(CouponChooseAct::class.java, bundle, CHOOSE_REQUEST_CODE)
        }

        findViewById<LinearLayout>(R.id.wechatLayout).setOnClickListener {
            mPayType = 2

            findViewById<ImageView>(R.id.imgWeiChat).setImageResource(R.mipmap.check_y)
            findViewById<ImageView>(R.id.imgAlipay).setImageResource(R.mipmap.check_n)
        }

        findViewById<LinearLayout>(R.id.alipayLayout).setOnClickListener {
            mPayType = 1

            findViewById<ImageView>(R.id.imgWeiChat).setImageResource(R.mipmap.check_n)
            findViewById<ImageView>(R.id.imgAlipay).setImageResource(R.mipmap.check_y)
        }

        // Checks run in order: a pay method, then the agreement checkbox, and only then the
        // blocking loading dialog and a request.
        findViewById<BoldTextView>(R.id.btnSubmit).setOnClickListener {
            if (mPayType == 0) {
                showToast("请选择支付方式")
                return@setOnClickListener
            }

            if (!findViewById<CheckBox>(R.id.checkBox).isChecked) {
                showToast("请阅读并同意《用户须知函》")
                return@setOnClickListener
            }

            showLoading("", false, true)
            // A new purchase must create an order first; an existing order already has its
            // order_sn and goes straight to payment.
            if (getOrderInfo() == null) {
                submitContractOrderAction()
            } else {
                var orderSn = getOrderInfo()!!.optString("order_sn")
                // A zero or negative price skips the payment channels and marks the order as paid
                // on the server.
                if (getPayPrice() <= 0) {
                    //免支付
                    onPayOrderUnwantedAction(orderSn)
                } else {
                    onPayOrderAction(orderSn)
                }
            }
        }
    }

    override fun initData() {
        showLoading("")
        loadContractInfoAction()
        loadCouponListAction()
    }

    override fun getLayoutId(): Int {
        return R.layout.act_contract_pay
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            CHOOSE_REQUEST_CODE -> {
                // Cancelling the chooser can return no Intent, which leaves the previous coupon
                // choice untouched.
                if (data == null) return
                if (resultCode == CHOOSE_RESULT_CODE) {
                    var result = data.extras!!.getString("selectCoupon")
                    mSelectCoupon = JSONObject(result)
                    findViewById<MediumTextView>(R.id.textCouponStatus).setTextColor(Color.parseColor("#E65452"))
                    findViewById<MediumTextView>(R.id.textCouponStatus).setTypeface(Typeface.createFromAsset(assets, "fonts/bold.TTF"))
                    findViewById<MediumTextView>(R.id.textCouponStatus).setText("-￥" + mSelectCoupon!!.optDouble("money"))

                    // A coupon larger than the price is shown as zero, for example selling_price
                    // 30 minus money 50 gives -20, displayed from "0.0".
                    findViewById<BoldTextView>(R.id.textPayPrice).setText("￥" + StringFormatToPrice(if (getPayPrice() <= 0) 0.0.toString() else getPayPrice().toString()))
                }
            }
        }
    }

    /**
     * The 14-character text is split into two clickable ranges: characters 0 to 7 ("我已阅读并同意")
     * toggle the checkbox, and characters 7 to 14 (the bracketed title) open WebViewAct with type
     * 4.
     */
    private fun setAgreementText() {
        var str = "我已阅读并同意《用户须知函》"
        var spanableInfo = SpannableString(str)
        spanableInfo.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // The color is set after super, so it replaces the link color that super applies.
                ds.color = Color.parseColor("#666666")
                ds.isUnderlineText = false//去掉下划线
            }

            override fun onClick(widget: View) {
                findViewById<CheckBox>(R.id.checkBox).setChecked(!findViewById<CheckBox>(R.id.checkBox).isChecked)
            }
        }, 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        spanableInfo.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#2C89F0")
                ds.isUnderlineText = false//去掉下划线
            }

            override fun onClick(widget: View) {
                var bundle = Bundle()
                bundle.putInt("type", 4)
                onIntent(WebViewAct::class.java, bundle)
            }
        }, 7, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        findViewById<MediumTextView>(R.id.textAgreement).movementMethod = LinkMovementMethod.getInstance()
        findViewById<MediumTextView>(R.id.textAgreement).setLinkTextColor(Color.parseColor("#00000000"))
        findViewById<MediumTextView>(R.id.textAgreement).setText(spanableInfo)
    }

    /**
     * Requires the Intent to carry extras; a missing contractId yields "".
     */
    private fun getContractId(): String {
        return intent.extras!!.getString("contractId", "")
    }

    /**
     * Parses the extra again on every call; an absent or empty "orderInfo" selects the new-order
     * flow.
     */
    private fun getOrderInfo(): JSONObject? {
        var orderStr = intent.extras!!.getString("orderInfo", "")
        if (orderStr.length == 0) {
            return null
        }

        return JSONObject(orderStr)
    }

    /**
     * For a new order the price is selling_price minus the coupon money, e.g. 99 - 20 = 79. With
     * an existing order the order's "price" replaces that result, so the coupon is ignored.
     * mContractObj must already be set even in that case.
     */
    private fun getPayPrice(): Double {
        var price = mContractObj!!.optDouble("selling_price")
        if (mSelectCoupon != null) {
            price -= mSelectCoupon!!.optDouble("money")
        }

        if (getOrderInfo() != null) {
            price = getOrderInfo()!!.optDouble("price")
        }

        return price
    }

    /**
     * Asks order lists to refresh, closes the contract detail screen, and opens the success
     * screen. It finishes this screen one second later, on the main-thread looper it was created
     * on.
     */
    private fun showPaySuccess() {
        this.sendBroadcast(Intent("refreshOrderRecevier"))
        closeActivity(ContractInfoAct::class.java)

        var bundle = Bundle()
        bundle.putString("contractId", getContractId())
        onIntent(ContractOrderPaySuccessAct::class.java, bundle)

        Handler().postDelayed({
            finish()
        }, 1000)
    }

    private fun showPayFail() {
        showToast("支付失败")
    }

    private fun setContractDetails(detailInfo: JSONObject) {
        mContractObj = detailInfo

        ImageUtil.getInstance().loadImage(getContext(), findViewById<BGAImageView>(R.id.imgCover), detailInfo.optString("list_chart"))
        findViewById<BoldTextView>(R.id.textTitle).setText(detailInfo.optString("title"))

        // The server time is in seconds while getFormatDate is given milliseconds, e.g. 1600000000
        // becomes 1600000000000.
        var timestamp = detailInfo.optLong("updatetime") * 1000
        findViewById<MediumTextView>(R.id.textInfo).setText(getFormatDate(timestamp, "yyyy.MM.dd") + "更新，" + detailInfo.optString("amount_downloads") + "次下载，" + detailInfo.optString("contract_file_size"))

        findViewById<BoldTextView>(R.id.textPrice).setText(detailInfo.optString("selling_price"))

        findViewById<BoldTextView>(R.id.textTotalPrice).setText("￥"+detailInfo.optString("selling_price"))
        // An existing order shows its own stored price instead of the contract's selling price.
        if (getOrderInfo() == null) {
            findViewById<BoldTextView>(R.id.textPayPrice).setText("￥" + detailInfo.optString("selling_price"))
        } else {
            findViewById<BoldTextView>(R.id.textPayPrice).setText("￥" + getOrderInfo()!!.optString("price"))
        }

        findViewById<RelativeLayout>(R.id.contentLayout).visibility = View.VISIBLE
    }

    /**
     * Resets the label to its grey medium style first, so a coupon style set earlier does not
     * linger.
     */
    private fun setCouponCount(couponCount: Int) {
        findViewById<BoldTextView>(R.id.textCouponCount).setText(couponCount.toString())

        findViewById<MediumTextView>(R.id.textCouponStatus).setTextColor(Color.parseColor("#999999"))
        findViewById<MediumTextView>(R.id.textCouponStatus).setTypeface(Typeface.createFromAsset(assets, "fonts/medium.TTF"))
        if (couponCount > 0) {
            findViewById<MediumTextView>(R.id.textCouponStatus).setText("不使用优惠券")
        } else {
            findViewById<MediumTextView>(R.id.textCouponStatus).setText("无可用优惠券")
        }

        // For an existing order the coupon is already fixed, so its discount is shown and the
        // chooser is disabled.
        if (getOrderInfo() != null) {
            findViewById<MediumTextView>(R.id.textCouponStatus).setTextColor(Color.parseColor("#E65452"))
            findViewById<MediumTextView>(R.id.textCouponStatus).setTypeface(Typeface.createFromAsset(assets, "fonts/bold.TTF"))
            findViewById<MediumTextView>(R.id.textCouponStatus).setText("-￥"+getOrderInfo()!!.optString("subtract_coupon"))
            findViewById<MediumTextView>(R.id.textCouponStatus).setClickable(false)
            findViewById<ImageView>(R.id.imgCouponRight).visibility = View.GONE
        }
    }

    /**
     * Holds the activity weakly, so a message that arrives after the screen is gone is dropped
     * instead of touching it.
     */
    class PayHandler(activity: ContractOrderPayAct) : Handler() {

        private val mActivityRef: WeakReference<ContractOrderPayAct> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            var activity = mActivityRef.get()

            if (activity == null) {
                return
            }

            // Only 166 and 167 unregister the observer; any other state shows a failure and leaves
            // the observer registered.
            when (msg.what) {
                //微信支付成功
                166 -> {
                    WechatHelper.getInstance().removeWechatObserver(activity.mWechatAuthObserver)
                    activity.showPaySuccess()
                }

                167 -> {
                    WechatHelper.getInstance().removeWechatObserver(activity.mWechatAuthObserver)
                    activity.showPayFail()
                }

                else -> {
                    activity.showPayFail()
                }
            }
        }
    }

    /**
     * The observer is registered before the request is sent, so the state change that follows
     * reaches PayHandler. All signed fields come from the server except the fixed package value.
     */
    private fun startWeChatPay(jsonObject: JSONObject) {
        WechatHelper.getInstance().addWechatObserver(mWechatAuthObserver)
        var req = PayReq();
        req.appId = jsonObject.optString("appid")
        req.partnerId = jsonObject.optString("mch_id")
        req.prepayId = jsonObject.optString("prepay_id")
        req.packageValue = "Sign=WXPay"
        req.nonceStr = jsonObject.optString("nonce_str")
        req.timeStamp = jsonObject.optString("timestamp")
        req.sign = jsonObject.optString("sign")
        WechatHelper.getInstance().api.sendReq(req)
    }

    /**
     * The helper reports its result through the callback, which routes to the same success and
     * failure handlers as WeChat Pay.
     */
    private fun startAliPay(orderStr: String) {
        AliPayHelper(this, object : IAliPayCallback {
            override fun aliPaySuccess() {
                showPaySuccess()
            }

            override fun aliPayFail(obj: AliPayResult?) {
                showPayFail()
            }
        }).onAliPayAction(orderStr)
    }


    /**
     * Forwards each state int from WechatHelper unchanged as the message's what, which PayHandler
     * then interprets.
     */
    private class WechatPayObserver(activity: ContractOrderPayAct) : WechatObserver() {
        val mAct = activity

        override fun handleStateChange(data: Int) {
            mAct.mHandler.sendEmptyMessage(data)
        }
    }

    /**
     * 获取合同信息
     */
    private fun loadContractInfoAction() {
        // Errors are ignored, so a failed load leaves the content layout hidden.
        var params = HttpParams()
        params.put("contract_id", getContractId())
        onPostRequestAction(HttpUrls.CONTRACT_INFO_URL, params, object : IRequestCallback {
            override fun onRequestFinish() {

            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                setContractDetails(jsonObject!!.optJSONObject("data").optJSONObject("details"))
            }

            override fun onRequestError(response: JSONObject?) {

            }
        })
    }

    /**
     * 获取优惠券列表
     */
    private fun loadCouponListAction() {
        var params = HttpParams()
        params.put("status", "all")
        params.put("type", "1,2")
        onPostRequestAction(HttpUrls.GET_YOU_HUI_URL, params, object : IRequestCallback {
            override fun onRequestFinish() {
            }

            // Only the count of coupons not yet used is shown; the other totals are read but not
            // used.
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                var obj = resObj!!.optJSONObject("data")
                var neverTotal = obj.optInt("neverTotal")
                var usedTotal = obj.optInt("usedTotal")
                var overdueTotal = obj.optInt("overdueTotal")
                var unusableTotal = obj.optInt("unusableTotal")
                setCouponCount(neverTotal)
            }

            override fun onRequestError(resObj: JSONObject?) {
            }

        })
    }

    /**
     * 提交合同订单
     */
    private fun submitContractOrderAction() {
        // type 2 and goods_id identify the item being bought, and coupon_id is sent only when a
        // coupon was chosen.
        var params = HttpParams()
        params.put("type", 2)
        params.put("goods_id", getContractId())
        if (mSelectCoupon != null) {
            params.put("coupon_id", mSelectCoupon!!.optString("id"))
        }
        onPostRequestAction(HttpUrls.POST_SERVICE_ORDER_URL, params, object : IRequestCallback {
            override fun onRequestFinish() {
            }

            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                var orderSn = resObj!!.optJSONObject("data").optString("order_sn")
                // Branches on the same price rule as the submit button, after the server returns
                // the new order_sn.
                if (getPayPrice() <= 0) {
                    //免支付
                    onPayOrderUnwantedAction(orderSn)
                } else {
                    onPayOrderAction(orderSn)
                }
            }

            override fun onRequestError(resObj: JSONObject?) {
            }

        })
    }

    /**
     * 保存免支付订单
     */
    private fun onPayOrderUnwantedAction(orderSn: String) {
        // Shows the loading dialog again because this can be reached from
        // submitContractOrderAction as well as from the button.
        showLoading("", false, true)
        var params = HttpParams()
        params.put("order_sn", orderSn)
        params.put("type",  "contract")
        onPostRequestAction(HttpUrls.ORDER_PAY_UNWANTED_URL, params, object : IRequestCallback {
            override fun onRequestFinish() {
            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showPaySuccess()
            }

            override fun onRequestError(response: JSONObject?) {
                showPayFail()
            }
        })
    }

    /**
     * 订单支付
     */
    private fun onPayOrderAction(orderSn: String) {
        showLoading("", false, true)
        var params = HttpParams()
        params.put("order_sn", orderSn)
        // Sends 1 or 2 as chosen, and the response's data shape depends on it: a JSON object for
        // WeChat Pay, a string for Alipay.
        params.put("pay_method", mPayType)
        params.put("screen_type", 1)
        onPostRequestAction(HttpUrls.ORDER_PAY_URL, params, object : IRequestCallback {
            override fun onRequestFinish() {
            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                if (mPayType == 2) {
                    // If data is missing, the server message is shown as a toast and the method
                    // returns without starting a payment.
                    var pay = jsonObject!!.optJSONObject("data") ?: showToast(msg).run { return }
                    startWeChatPay(pay)
                } else {
                    var pay = jsonObject!!.optString("data") ?: showToast(msg).run { return }
                    // optString gives "" for a missing key and the text "null" for a JSON null, so
                    // both are treated as having no Alipay order string.
                    if (pay.isNullOrEmpty() || "null" == pay) {
                        showToast(msg)
                        return
                    }
                    startAliPay(pay)
                }
            }

            override fun onRequestError(response: JSONObject?) {
            }
        })
    }

    /**
     * Unregisters the observer so that WechatHelper no longer calls into this finished screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        WechatHelper.getInstance().removeWechatObserver(mWechatAuthObserver)
    }

}
