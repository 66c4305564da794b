/*
 * Shows the details of one invoice. initData reads the "invoiceId" extra and posts it as
 * "order_sn" to the invoice-details URL. On success it parses the JSON string stored in
 * data.details into a ServiceInfo with Gson, and showInfo writes it into the layout. showInfo
 * turns the numeric status, species and head_type codes into Chinese labels, colors and row
 * visibility.
 */
package com.wt.richcatcloud.ui.member.activity

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import com.google.gson.Gson
import com.lzy.okgo.model.HttpParams
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.info.ServiceInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct

import org.json.JSONObject

class InvoiceDetailsActivity : ProAct() {

    /**
     * Filled from the launching intent in initData and sent by getInvoiceDetails, so it must be
     * set before the request is made.
     */
    var invoiceId: String = ""//发票id

    override fun getLayoutId(): Int {
        return R.layout.invoice_details_layout
    }

    override fun initView() {
        setTitle("发票详情")
    }

    override fun initData() {
        // intent.extras!! throws if the intent carries no extras at all; the "" default applies
        // only when this key is missing.
        invoiceId = intent.extras!!.getString("invoiceId", "")
        getInvoiceDetails()
    }

    override fun initListener() {

    }

    /**
     * 获取发票详情
     */
    private fun getInvoiceDetails() {
        val params = HttpParams()
        // The invoice id goes to the server under the key "order_sn", not under an invoice-id key.
        params.put("order_sn", invoiceId)
        onPostRequestAction(HttpUrls.GET_INVOICE_DETAILS_URL, params, object : IRequestCallback {
            override fun onRequestFinish() {

            }

            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // data.details holds a JSON string rather than a nested object. It is read as text
                // and parsed a second time with Gson.
                val valObject = resObj!!.optJSONObject("data")!!
                val details = valObject.optString("details")

                val serviceInfo = Gson().fromJson(details, ServiceInfo::class.java)

                showInfo(serviceInfo)
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

        })
    }

    /**
     * 赋值
     */
    private fun showInfo(serviceInfo: ServiceInfo?) {
        // The !! throws if serviceInfo is null. Later lines reuse serviceInfo without !! because
        // of Kotlin smart casting.
        findViewById<TextView>(R.id.tvStartTime).text = serviceInfo!!.createtime_text
        findViewById<TextView>(R.id.tvEndTime).text = serviceInfo.handle_time_text

        //状态 1=审核中  2=已开票  3=已驳回
        when (serviceInfo.status) {
            1 -> {
                findViewById<TextView>(R.id.invoiceDetailsState).text = "审核中"
                findViewById<TextView>(R.id.invoiceDetailsState).setTextColor(resources.getColor(R.color.red))
                findViewById<NestedScrollView>(R.id.invoiceDetailsLinear).setBackgroundColor(resources.getColor(R.color.red_1))
                findViewById<LinearLayout>(R.id.endTimeLinear).visibility = View.GONE
            }
            2 -> {
                findViewById<TextView>(R.id.invoiceDetailsState).text = "已开票"
                findViewById<TextView>(R.id.invoiceDetailsState).setTextColor(resources.getColor(R.color.gray))
                findViewById<NestedScrollView>(R.id.invoiceDetailsLinear).setBackgroundColor(resources.getColor(R.color.gray))
                findViewById<LinearLayout>(R.id.endTimeLinear).visibility = View.VISIBLE
            }
            3 -> {
                findViewById<TextView>(R.id.invoiceDetailsState).text = "已驳回"
                findViewById<TextView>(R.id.invoiceDetailsState).setTextColor(resources.getColor(R.color.gray))
                findViewById<NestedScrollView>(R.id.invoiceDetailsLinear).setBackgroundColor(resources.getColor(R.color.red_1))
                findViewById<LinearLayout>(R.id.endTimeLinear).visibility = View.VISIBLE
            }
        }

        //发票种类 1=普通发票  2=纸质发票
        when (serviceInfo.species) {
            1 -> findViewById<TextView>(R.id.invoiceDetailsType).text = "普通发票"
            2 -> findViewById<TextView>(R.id.invoiceDetailsType).text = "纸质发票"
            else -> findViewById<TextView>(R.id.invoiceDetailsType).text = ""
        }

        //抬头属性 1=企业 2=个人
        when (serviceInfo.head_type) {
            1 -> {
                findViewById<TextView>(R.id.tvInvoiceTaiTou).text = "企业"
                findViewById<LinearLayout>(R.id.geRenLinear).visibility = View.GONE
                findViewById<LinearLayout>(R.id.qiYeLinear1).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.qiYeLinear2).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvInvoiceName).text = serviceInfo.enterprise_name
                findViewById<TextView>(R.id.tvFaPiaoNumber).text = serviceInfo.taxpayer_number
            }
            2 -> {
                findViewById<TextView>(R.id.tvInvoiceTaiTou).text = "个人"
                findViewById<LinearLayout>(R.id.geRenLinear).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.qiYeLinear1).visibility = View.GONE
                findViewById<LinearLayout>(R.id.qiYeLinear2).visibility = View.GONE
                findViewById<TextView>(R.id.tvInvoiceGeName).text = serviceInfo.personal_name
            }
        }

        findViewById<TextView>(R.id.tvGetName).text = serviceInfo.addressee
        findViewById<TextView>(R.id.tvGetPhone).text = serviceInfo.contact_number
        findViewById<TextView>(R.id.tvGetAddress).text = serviceInfo.receiving_region
        findViewById<TextView>(R.id.tvFaPiaoContent).text = serviceInfo.invoice_content
        // String concatenation adds the yuan unit, so a money value of 100.00 displays as 100.00元.
        findViewById<TextView>(R.id.tvFaPiaoMoney).text = serviceInfo.invoice_money + "元"

    }
}
