/*
 * Shows the payment-success screen with two actions, both using the "orderSn" extra from the
 * launching intent. The theme button opens ServiceOrderDetailsAct for that order and finishes. The
 * gray button first calls closeActivity for the order-details and service-details screens. It then
 * posts the order number to ORDER_DETAILS_URL, reads the service id from the reply, opens
 * ServiceDetailsActivity with it, and finishes this screen after a 500 ms delay.
 */
package com.wt.richcatcloud.ui.member.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.home.activity.ServiceDetailsActivity
import org.json.JSONObject

/**
 * 完成支付
 */
class ServiceOrderPaySuccessAct : ProAct() {

    /**
     * The layout is the shared include_pay_success, so the success and tips texts and both button
     * labels are set here in code, and the title is left empty.
     */
    override fun initView() {
        setTitle("")

        findViewById<BoldTextView>(R.id.textSuccess).setText("支付成功")
        findViewById<MediumTextView>(R.id.textTips).setText("你购买的服务已生效，快去查看一下吧")

        findViewById<MediumTextView>(R.id.btnTheme).setText("服务订单")
        findViewById<MediumTextView>(R.id.btnGray).setText("继续咨询")
    }

    override fun initListener() {
        //点击跳转订单详情
        findViewById<MediumTextView>(R.id.btnTheme).setOnClickListener {
            // closeActivity runs before the new ServiceOrderDetailsAct is opened with the same
            // orderSn, and finish() follows it, so back navigation does not return to this success
            // screen.
            closeActivity(ServiceOrderDetailsAct::class.java)
            val bundle = Bundle()
            bundle.putString("orderSn", getOrderSn())
            onIntent(ServiceOrderDetailsAct::class.java, bundle)
            finish()
        }

        //返回服务详情
        findViewById<MediumTextView>(R.id.btnGray).setOnClickListener {
            // Both closeActivity calls happen right away, but ServiceDetailsActivity opens only if
            // the detail request below succeeds.
            closeActivity(ServiceOrderDetailsAct::class.java)
            closeActivity(ServiceDetailsActivity::class.java)

            loadOrderDetailsAction()
        }
    }

    override fun initData() {

    }

    override fun getLayoutId(): Int {
        return R.layout.include_pay_success
    }


    private fun getOrderSn(): String {
        // The !! throws if the activity was started with no extras at all; extras without
        // "orderSn" give "".
        return intent.extras!!.getString("orderSn", "")
    }

    private fun loadOrderDetailsAction() {
        val params = HttpParams()
        params.put("order_sn", getOrderSn())
        onPostRequestAction(
            HttpUrls.ORDER_DETAILS_URL,
            params,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    // other_id under data.details is passed on as "serviceId". If data or details
                    // is absent, optJSONObject returns null and the chained call throws.
                    val serviceId =     jsonObject!!.optJSONObject("data").optJSONObject("details").optString("other_id")

                    val intent = Intent(this@ServiceOrderPaySuccessAct, ServiceDetailsActivity::class.java)
                    intent.putExtra("serviceId",serviceId)
                    startActivity(intent)

                    // The 500 ms delay means finish() runs only after ServiceDetailsActivity has
                    // already been started.
                    var handler = Handler()
                    handler.postDelayed(java.lang.Runnable {// 延迟关闭当前页面
                        finish()
                    }, 500)

                }

                override fun onRequestError(response: JSONObject?) {

                }

                override fun onRequestFinish() {

                }
            })
    }

}
