/*
 * Runs the payment screen for a reward consultation order, paying either with Alipay or WeChat
 * Pay. initData fetches the order by the "orderId" extra, and setOrderDetails fills the price
 * views and stores mOrderNumber, which btnPay needs before it will send anything. A pay request
 * then returns either a WeChat payment object or an Alipay order string. The Alipay result comes
 * back through a callback. The WeChat result comes through WechatPayObserver, which posts it to
 * PayHandler. Both paths end in showPaySuccess or showPayFail.
 */
package com.wt.richcatcloud.ui.consult.activity

import android.graphics.Color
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
import kotlinx.android.synthetic.main.act_consult_reward_pay.*
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * <p>Description:<p>    悬赏订单支付
 */
class ConsultRewardOrderPayAct : ProAct() {

    //1支付宝 2微信
    private var mPayType = 0
    /**
     * Registered with WechatHelper only when a WeChat payment starts, and removed on a result of
     * 166 or 167 or in onDestroy.
     */
    private val mWechatAuthObserver = WechatPayObserver(this)
    private val mHandler = PayHandler(this)
    /**
     * Filled only by setOrderDetails, so it stays empty if the order info request fails.
     */
    private var mOrderNumber = ""

    override fun initView() {
        setTitle("支付")
        setAgreementText()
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

        // The checks run in a fixed order: payment method, then agreement box, then order number,
        // so only the first failing check shows a toast.
        btnPay.setOnClickListener {
            if (mPayType == 0) {
                showToast("请选择支付方式")
                return@setOnClickListener
            }

            if (!checkBox.isChecked) {
                showToast("请阅读并同意《用户须知函》")
                return@setOnClickListener
            }

            if (mOrderNumber.isEmpty()) {
                showToast("订单号有误！")
                return@setOnClickListener
            }

            onPayOrderAction()
        }
    }

    override fun initData() {
        showLoading("")
        loadRewardOrderInfoAction()
    }

    override fun getLayoutId(): Int {
        return R.layout.act_consult_reward_pay
    }

    //同意用户须知函
    private fun setAgreementText() {
        val spannable = SpannableString("我已阅读并同意《用户须知函》")
        spannable.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#666666")
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                checkBox.isChecked = !checkBox.isChecked
            }
        }, 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Characters 7 to 14 cover the bracketed agreement title and open WebViewAct with type 4.
        // The end index 14 matches the string length.
        spannable.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#2C89F0")
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                val bundle = Bundle()
                bundle.putInt("type", 4)
                onIntent(WebViewAct::class.java, bundle)
            }
        }, 7, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        textAgreement.movementMethod = LinkMovementMethod.getInstance()
        textAgreement.setLinkTextColor(Color.parseColor("#00000000"))
        textAgreement.text = spannable
    }

    private fun getOrderId(): String? {
        // Throws if the activity was started without extras; a missing key gives null, which is
        // then sent as the id parameter.
        return intent.extras!!.getString("orderId")
    }

    //支付成功
    private fun showPaySuccess() {
        onIntent(ConsultRewardOrderPaySuccessAct::class.java)
        // The success screen is started first and this screen closes a second later, on the main
        // looper.
        Handler().postDelayed({ finish() }, 1000)
    }

    //支付失败
    private fun showPayFail() {
        showToast("支付失败")
    }

    //设置订单详情
    private fun setOrderDetails(obj: JSONObject) {
        // Each field is read with optString, so a missing key gives an empty string rather than an
        // exception; empty category titles fall back to the "no field limit" label.
        mOrderNumber = obj.optString("order_number")
        var type1Title = obj.optString("type1_title")
        if (type1Title.isEmpty()) {
            type1Title = "不限领域"
        }
        var type2Title = obj.optString("type2_title")
        if (type2Title.isEmpty()) {
            type2Title = "不限领域"
        }
        textBrandTitle.text = "$type1Title - $type2Title"

        textPrice.text = "￥" + obj.optString("total_price")

        textContent.text = obj.optString("content")

        textTotalPrice.text = "￥" + obj.optString("total_price")

        textPayPrice.text = "￥" + obj.optString("pay_price")
    }

    //开启微信支付
    private fun startWeChatPay(obj: JSONObject) {
        //注册
        WechatHelper.getInstance().addWechatObserver(mWechatAuthObserver)
        val request = PayReq()
        request.appId = obj.optString("appid")//应用ID
        request.partnerId = obj.optString("mch_id")//商业号ID
        request.prepayId = obj.optString("prepay_id")//预支付交易会话ID
        request.packageValue = "Sign=WXPay"//扩展字段 暂填写固定值Sign=WXPay
        request.nonceStr = obj.optString("nonce_str")//随机字符串
        request.timeStamp = obj.optString("timestamp")//时间戳
        request.sign = obj.optString("sign")//签名
        WechatHelper.getInstance().api.sendReq(request)
    }

    //开启支付宝支付
    private fun startAliPay(orderInfo: String) {
        AliPayHelper(this, object : IAliPayCallback {
            override fun aliPaySuccess() {
                showPaySuccess()
            }

            override fun aliPayFail(obj: AliPayResult) {
                showPayFail()
            }
        }).onAliPayAction(orderInfo)
    }


    //加载悬赏订单信息
    private fun loadRewardOrderInfoAction() {
        val params = HttpParams()
        params.put("id", getOrderId())
        onPostRequestAction(HttpUrls.REWARD_ORDER_INFO_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Throws if jsonObject is null. A missing "data" object gives null, which is then
                // passed on to setOrderDetails.
                val dataObj = jsonObject!!.optJSONObject("data")
                setOrderDetails(dataObj)
            }

            override fun onRequestError(response: JSONObject?) {}

            override fun onRequestFinish() {}

        })
    }

    //支付订单
    private fun onPayOrderAction() {
        // Loading is shown here, and nothing in this method or its callbacks hides it.
        showLoading("", false, true)
        val params = HttpParams()
        params.put("order_number", mOrderNumber)
        params.put("uid", getUid())
        params.put("pay_type", mPayType)
        params.put("screen_type", 1)

        onPostRequestAction(HttpUrls.REWARD_ORDER_PAY_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // For WeChat, "data" must be a JSON object holding the PayReq fields; if it is
                // absent, the server message is shown instead.
                if (mPayType == 2) {
                    val dataObj = jsonObject!!.optJSONObject("data")
                    if (dataObj == null) {
                        showToast(msg)
                        return
                    }

                    //开启微信支付
                    startWeChatPay(dataObj)
                } else {
                    // For Alipay, "data" is the order string itself. optString returns "null" when
                    // the value is JSON null, so that text is rejected along with empty.
                    val orderInfo = jsonObject!!.optString("data")
                    if (orderInfo.isNullOrEmpty() || "null" == orderInfo) {
                        showToast(msg)
                        return
                    }

                    startAliPay(orderInfo)
                }
            }

            override fun onRequestError(response: JSONObject?) {}

            override fun onRequestFinish() {}
        })
    }

    /**
     * Forwards each state code from WechatHelper to mHandler as the message's what value, so the
     * handling runs on the main looper rather than wherever the observer is called.
     */
    private class WechatPayObserver constructor(val mAct: ConsultRewardOrderPayAct) : WechatObserver() {
        override fun handleStateChange(data: Int) {
            mAct.mHandler.sendEmptyMessage(data)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        WechatHelper.getInstance().removeWechatObserver(mWechatAuthObserver)
    }

    /**
     * Holds the activity through a WeakReference, so messages that arrive after the activity has
     * been collected are dropped.
     */
    class PayHandler constructor(activity: ConsultRewardOrderPayAct) : Handler() {
        private val mActivityRef: WeakReference<ConsultRewardOrderPayAct> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            val act = mActivityRef.get() ?: return
            when (msg.what) {
                //微信支付成功
                166 -> {
                    WechatHelper.getInstance().removeWechatObserver(act.mWechatAuthObserver)
                    act.showPaySuccess()
                }

                //微信支付失败
                167 -> {
                    WechatHelper.getInstance().removeWechatObserver(act.mWechatAuthObserver)
                    act.showPayFail()
                }

                else -> {
                    act.showPayFail()
                }
            }
        }
    }
}
