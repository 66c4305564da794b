/*
 * Phone-consultation checkout screen: it loads the price, collects name, phone and request, then
 * submits an order and pays through Alipay or WeChat. initData fetches the price row, which fills
 * mRewardId and the three price labels. The pay button validates the input, then submitOrderAction
 * gets an order_sn, and onOrderPayAction asks for payment data for that order using mPayType.
 * Alipay reports back through its callback. WeChat reports asynchronously: WechatPayObserver
 * forwards the state code to PayHandler, which unregisters the observer and shows success or
 * failure.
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

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.act_consult_mobile_pay.*

import org.json.JSONObject

/**
 * 电话咨询订单支付页面
 */
class ConsultMobileOrderPayAct : ProAct(){

    /**
     * 0 means nothing chosen and blocks paying, 1 is Alipay and 2 is WeChat; it is sent as
     * pay_method and also picks how the pay response is parsed.
     */
    private var mPayType : Int = 0
    /**
     * One instance per activity, so the same object added before a WeChat request can later be
     * removed by PayHandler or onDestroy.
     */
    private val mWechatAuthObserver : WechatPayObserver = WechatPayObserver(this)
    private val mHandler : PayHandler = PayHandler(this)
    /**
     * Stays empty until the price request returns a non-empty data array, and the pay button
     * refuses to submit while it is empty.
     */
    private var mRewardId : String = ""

    override fun getLayoutId(): Int = R.layout.act_consult_mobile_pay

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

        btnPay.setOnClickListener {
            // Checks run in this order and the first failure shows its toast and stops; no request
            // is sent until all six pass.
            if (getEditName().isEmpty()){
                showToast("请输入您的姓名！")
                return@setOnClickListener
            }

            if (getEditMobile().isEmpty()){
                showToast("请输入您的电话！")
                return@setOnClickListener
            }

            if (getEditDesc().isEmpty()){
                showToast("请输入您的诉求！")
                return@setOnClickListener
            }

            if (mPayType == 0){
                showToast("请选择支付方式")
                return@setOnClickListener
            }

            if (mRewardId.isEmpty()){
                showToast("电话咨询id有误！")
                return@setOnClickListener
            }

            if (!checkBox.isChecked){
                showToast("请阅读并同意《用户须知函》")
                return@setOnClickListener
            }

            submitOrderAction()
        }
    }

    override fun initData() {
        showLoading("")
        loadRewardPriceAction()
    }

    private fun getEditName() : String = editName.text.toString().trim()

    private fun getEditMobile() : String = editMobile.text.toString().trim()

    private fun getEditDesc() : String = editDesc.text.toString().trim()

    private fun setAgreementText(){
        val spannableString = SpannableString("我已阅读并同意《用户须知函》")

        val clickUserServer = object : ClickableSpan(){
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#666666")
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                checkBox.isChecked = !checkBox.isChecked
            }
        }

        val clickConsultServer = object : ClickableSpan(){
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
        }


        // Offsets split the 14-character text in half: 0 to 7 covers the seven characters before
        // 《, which toggle the checkbox, and 7 to 14 covers 《用户须知函》, which opens WebViewAct with
        // type 4; they must change if the text changes.
        spannableString.setSpan(clickUserServer, 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(clickConsultServer, 7, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Without LinkMovementMethod the TextView ignores taps and neither span's onClick runs.
        textAgreement.movementMethod = LinkMovementMethod.getInstance()
        // Each span sets its own ds.color after super.updateDrawState, so this transparent link
        // color does not become the text color.
        textAgreement.setLinkTextColor(Color.parseColor("#00000000"))
        textAgreement.text = spannableString
    }

    private fun showPaySuccess(){
        onIntent(ConsultMoblieOrderPaySuccessAct::class.java)
        // Handler() posts to the current thread's looper, so this screen closes one second after
        // the success screen is started.
        Handler().postDelayed({finish()}, 1000)
    }

    private fun showPayFail(){
        showToast("支付失败")
    }

    private fun setOrderDetails(obj : JSONObject){
        // optString yields an empty string for a missing key, so a row without id leaves paying
        // blocked; the same price fills all three labels.
        mRewardId = obj.optString("id")
        textPrice.text = "￥"+obj.optString("price")
        textTotalPrice.text = "￥"+obj.optString("price")
        textPayPrice.text = "￥"+obj.optString("price")
    }

    /**
     * 微信支付
     */
    private fun startWeChatPay(obj : JSONObject){
        // Registered before the request is sent so the result code can reach PayHandler.
        WechatHelper.getInstance().addWechatObserver(mWechatAuthObserver)
        val payReq =  PayReq()
        payReq.appId = obj.optString("appid")
        payReq.partnerId = obj.optString("mch_id")
        payReq.prepayId = obj.optString("prepay_id")
        // Fixed value; every other field is copied from the server's data object.
        payReq.packageValue = "Sign=WXPay"
        payReq.nonceStr = obj.optString("nonce_str")
        payReq.timeStamp = obj.optString("timestamp")
        payReq.sign = obj.optString("sign")
        WechatHelper.getInstance().api.sendReq(payReq)

    }

    /**
     * 支付宝支付
     */
    private fun startAliPay(orderInfo : String){
        // Any Alipay failure result only shows a toast, and the order stays as submitted.
        AliPayHelper(this, object : IAliPayCallback{
            override fun aliPaySuccess() {
                showPaySuccess()
            }

            override fun aliPayFail(obj: AliPayResult?) {
                showPayFail()
            }
        }).onAliPayAction(orderInfo)
    }


    /**
     * 获取电话咨询价格
     */
    private fun loadRewardPriceAction(){
        val httpParams = HttpParams()
        httpParams.put("category", 2)
        onPostRequestAction(HttpUrls.REWARD_PRICE_URL, httpParams, object : IRequestCallback{
            override fun onRequestFinish() {

            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Only the first row is used; an empty array leaves the prices blank and mRewardId
                // empty.
                val array = jsonObject!!.optJSONArray("data")
                if (array.length() > 0){
                    setOrderDetails(array.optJSONObject(0))
                }
            }

            override fun onRequestError(response: JSONObject?) {

            }
        })
    }

    /**
     * 提交电话咨询订单
     */
    private fun submitOrderAction(){
        showLoading("", false, true)
        val httpParams = HttpParams()
        httpParams.put("reward_price_id", mRewardId)
        httpParams.put("contact_name", getEditName())
        httpParams.put("contact_number", getEditMobile())
        httpParams.put("appeal_content", getEditDesc())
        onPostRequestAction(HttpUrls.MOBILE_ORDER_SUBMIT_URL, httpParams, object : IRequestCallback{
            override fun onRequestFinish() {

            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Second step of checkout: the new order's order_sn is passed straight on to fetch
                // payment data.
                val orderSn = jsonObject!!.optJSONObject("data").optString("order_sn")
                onOrderPayAction(orderSn)
            }

            override fun onRequestError(response: JSONObject?) {
                // Shows the server's msg text as the error toast.
                val msg = response!!.optString("msg")
                showToast(msg)
            }
        })
    }

    /**
     * 获取支付信息
     * pay_method
     * 1 支付宝, 2微信
     */
    private fun onOrderPayAction(orderSn : String){
        showLoading("", false, true)
        val httpParams = HttpParams()
        httpParams.put("order_sn", orderSn)
        // Whatever mPayType holds when the response arrives decides the branch below.
        httpParams.put("pay_method", mPayType)
        httpParams.put("screen_type", 1)
        onPostRequestAction(HttpUrls.MOBILE_ORDER_PAY_URL, httpParams, object : IRequestCallback{
            override fun onRequestFinish() {

            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // For WeChat the data field is an object of signing fields; otherwise it is read
                // as an Alipay order string.
                if (mPayType == 2){
                    val wxPayObj = jsonObject!!.optJSONObject("data")
                    if (wxPayObj == null){
                        showToast(msg)
                        return
                    }
                    startWeChatPay(wxPayObj)
                }else{
                    val aliPayOrder = jsonObject!!.optString("data")
                    // optString returns the text "null" when data is JSON null, so that value is
                    // rejected as well as an empty one.
                    if (aliPayOrder.isNullOrEmpty() || aliPayOrder == "null"){
                        showToast(msg)
                        return
                    }
                    startAliPay(aliPayOrder)
                }
            }

            override fun onRequestError(response: JSONObject?) {

            }
        })
    }

    /**
     * Holds the activity weakly so queued messages do not keep it alive; once it is collected,
     * messages are dropped.
     */
    class PayHandler(activity: ConsultMobileOrderPayAct): Handler(){

        private val mActivityRef = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            val mAct = mActivityRef.get()?: return
            // msg.what is the raw state code from WechatPayObserver; codes other than 166 and 167
            // show failure but leave the observer registered.
            when(msg.what){
                // 微信支付成功
                166 -> {
                    WechatHelper.getInstance().removeWechatObserver(mAct.mWechatAuthObserver)
                    mAct.showPaySuccess()
                }
                // 微信支付失败
                167 -> {
                    WechatHelper.getInstance().removeWechatObserver(mAct.mWechatAuthObserver)
                    mAct.showPayFail()
                }
                else -> {
                    mAct.showPayFail()
                }
            }
        }
    }

    /**
     * Passes every state code to mHandler as an empty message rather than acting on it here; it
     * keeps a strong reference to the activity until removed from WechatHelper.
     */
    private class WechatPayObserver(activity: ConsultMobileOrderPayAct) : WechatObserver() {

        val mAct: ConsultMobileOrderPayAct = activity

        override fun handleStateChange(data: Int) {
            mAct.mHandler.sendEmptyMessage(data)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing it here stops WechatHelper from calling into a destroyed activity when no
        // result code arrived.
        WechatHelper.getInstance().removeWechatObserver(mWechatAuthObserver)
    }
}
