/*
 * Lets the user buy the VIP level named by the "vipId" extra. On start it fetches that level's
 * details and shows the content area only once they arrive. The pay button, once a method is
 * picked and the agreement box is ticked, first creates an order and then asks the server for
 * payment data for that order. WeChat data becomes a PayReq sent through WechatHelper, and a
 * registered observer passes the result code into PayHandler; Alipay data is an order string
 * handed to AliPayHelper. Both paths end in showPaySuccess or showPayFail.
 */
package com.wt.richcatcloud.ui.vip.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View

import com.lzy.okgo.model.HttpParams
import com.tencent.mm.opensdk.modelpay.PayReq
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.member.activity.WebViewAct
import com.wt.richcatcloud.utils.alipay.AliPayHelper
import com.wt.richcatcloud.utils.alipay.AliPayResult
import com.wt.richcatcloud.utils.alipay.IAliPayCallback
import com.wt.richcatcloud.utils.wxhelper.WechatHelper
import com.wt.richcatcloud.utils.wxhelper.observable.WechatObserver

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.act_vip_pay.*

import org.json.JSONObject

/**
 * 会员充值
 */
class VipPayAct : ProAct() {

    /**
     * Details object from the last successful details request; it stays null until setVipDetails
     * runs, so getPayPrice must not be called before then.
     */
    private var mVipObj: JSONObject? = null

    /**
     * Selected pay method, sent to the server as pay_method: 0 means nothing chosen and blocks
     * paying, 1 is Alipay and 2 is WeChat.
     */
    private var mPayType = 0
    /**
     * Registered with WechatHelper only when a WeChat payment starts; it is removed on result
     * codes 166 and 167 and in onDestroy.
     */
    private val mWechatAuthObserver = WechatPayObserver(this)

    /**
     * WeChat result codes arrive here as the message's what value and are handled in
     * handleMessage.
     */
    private val mHandler = PayHandler(this)

    override fun initView() {
        setTitle("支付")
        setAgreementText()
        // Kept hidden until setVipDetails fills it, so empty fields are not shown while the
        // details load.
        contentLayout.visibility = View.GONE
    }

    override fun initListener() {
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
        btnPay.setOnClickListener {
            // The method check runs before the agreement check, so with neither done only the
            // method toast appears.
            if (mPayType == 0) {
                showToast("请选择支付方式")
                return@setOnClickListener
            }
            if (!checkBox.isChecked) {
                showToast("请阅读并同意《用户须知函》")
                return@setOnClickListener
            }
            showLoading("", false, true)
            submitVipOrderAction()
        }
    }

    private fun setAgreementText() {
        // The text is 14 characters long: range 0 to 7 is the consent phrase and toggles the check
        // box, and range 7 to 14 is the bracketed title and opens WebViewAct.
        val spanText = SpannableString("我已阅读并同意《用户须知函》")
        spanText.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#666666")
                ds.isUnderlineText = false
            }

            override fun onClick(v: View) {
                checkBox.isChecked = !checkBox.isChecked
            }
        }, 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanText.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#2C89F0")
                ds.isUnderlineText = false
            }

            override fun onClick(v: View) {
                val bundle = Bundle()
                bundle.putInt("type", 4)
                onIntent(WebViewAct::class.java, bundle)
            }
        }, 7, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod, tapping the spans never reaches their onClick.
        textAgreement.movementMethod = LinkMovementMethod.getInstance()
        textAgreement.linkTextColor = Color.parseColor("#00000000")
        textAgreement.text = spanText
    }

    override fun getLayoutId(): Int {
        return R.layout.act_vip_pay
    }

    override fun initData() {
        showLoading("")
        loadVipDetailsAction()
    }

    private fun getVipId(): String {
        // Throws if the activity was started with no extras; a missing vipId becomes an empty
        // string.
        return intent.extras!!.getString("vipId") ?: ""
    }

    private fun getPayPrice(): Double {
        return mVipObj!!.optDouble("selling_price")
    }

    private fun showPaySuccess() {
        // Broadcast with the action "refreshOrderRecevier" for any registered receivers, sent
        // before the success screen opens.
        sendBroadcast(Intent("refreshOrderRecevier"))
        onIntent(VipPaySuccessAct::class.java)
        // This screen closes 500 ms after VipPaySuccessAct is launched.
        Handler().postDelayed({ finish() }, 500)
    }

    private fun showPayFail() {
        showToast("支付失败")
    }

    private fun setVipDetails(obj: JSONObject) {
        mVipObj = obj
        textTitle.text = obj.optString("title")
        // price_text fills textPrice and price fills textPayPrice; selling_price is read only by
        // getPayPrice.
        textPrice.text = "￥" + obj.optString("price_text")
        textDuration.text = obj.optString("validity") + "个月"
        textPayPrice.text = "￥" + obj.optString("price")
        contentLayout.visibility = View.VISIBLE
    }

    private fun startWeChatPay(obj: JSONObject) {
        // The observer is added before sendReq, so the result that WechatHelper reports can reach
        // PayHandler.
        WechatHelper.getInstance().addWechatObserver(mWechatAuthObserver)
        val payRequest = PayReq()
        payRequest.appId = obj.optString("appid")
        payRequest.partnerId = obj.optString("mch_id")
        payRequest.prepayId = obj.optString("prepay_id")
        // WeChat app payment uses this fixed package value and does not take it from the server.
        payRequest.packageValue = "Sign=WXPay"
        payRequest.nonceStr = obj.optString("nonce_str")
        payRequest.timeStamp = obj.optString("timestamp")
        payRequest.sign = obj.optString("sign")
        WechatHelper.getInstance().getApi().sendReq(payRequest)
    }

    private fun startAliPay(orderInfo: String) {
        val aliPayHelper = AliPayHelper(this, object : IAliPayCallback {
            override fun aliPaySuccess() {
                showPaySuccess()
            }

            override fun aliPayFail(obj: AliPayResult?) {
                showPayFail()
            }

        })
        aliPayHelper.onAliPayAction(orderInfo)
    }

    private fun loadVipDetailsAction() {
        val params = HttpParams()
        params.put("vip_id", getVipId())
        onPostRequestAction(HttpUrls.VIP_DETAILS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Throws if data or details is missing; the error and finish callbacks are empty,
                // so on failure the content stays hidden.
                val detailsObj = jsonObject!!.optJSONObject("data").optJSONObject("details")
                setVipDetails(detailsObj)
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    private fun submitVipOrderAction() {
        val params = HttpParams()
        params.put("vip_id", getVipId())
        onPostRequestAction(HttpUrls.VIP_ORDER_SUBMIT_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // The order_sn of the new order is passed straight to the pay request; a missing
                // value arrives there as an empty string.
                val orderSN = resObj!!.optJSONObject("data").optString("order_sn")
                onPayOrderAction(orderSN)
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }

        })
    }

    private fun onPayOrderAction(orderSn: String) {
        showLoading("", false, true)
        val params = HttpParams()
        params.put("order_sn", orderSn)
        params.put("pay_method", mPayType)
        params.put("screen_type", 1)
        onPostRequestAction(HttpUrls.VIP_PAY_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // For WeChat, data must be an object holding the PayReq fields; for Alipay it must
                // be the order string itself.
                if (mPayType == 2) {
                    val payObj = jsonObject!!.optJSONObject("data")
                    if (payObj == null) {
                        showToast(msg)
                        return
                    }
                    startWeChatPay(payObj)
                } else {
                    val obj = jsonObject!!.optString("data")
                    // optString gives "" when data is missing and the text "null" when data is
                    // JSON null, so in both cases the server message is shown and no payment
                    // starts.
                    if (obj.isNullOrEmpty() || "null" == obj) {
                        showToast(msg)
                        return
                    }
                    startAliPay(obj)
                }
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }

        })
    }

    /**
     * Relays each WeChat state code from WechatHelper into the activity's PayHandler.
     */
    private class WechatPayObserver constructor(activity: VipPayAct) : WechatObserver() {

        val mAct: VipPayAct = activity

        override fun handleStateChange(data: Int) {
            mAct.mHandler.sendEmptyMessage(data)
        }
    }

    class PayHandler(activity: VipPayAct) : Handler() {

        /**
         * Because the reference is weak, the handler does not keep the activity alive; once the
         * activity has been collected, messages are ignored.
         */
        private val mActivityRef: WeakReference<VipPayAct> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            val act = mActivityRef.get() ?: return
            // 166: WeChat pay succeeded, 167: WeChat pay failed
            when (msg.what) {
                166 -> {
                    WechatHelper.getInstance().removeWechatObserver(act.mWechatAuthObserver)
                    act.showPaySuccess()
                }
                167 -> {
                    WechatHelper.getInstance().removeWechatObserver(act.mWechatAuthObserver)
                    act.showPayFail()
                }
                else -> {
                    // Any other code also reports failure but leaves the observer registered, so
                    // it is removed only in onDestroy.
                    act.showPayFail()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Also removes the observer when the screen closes before any WeChat result arrives.
        WechatHelper.getInstance().removeWechatObserver(mWechatAuthObserver)
    }
}
