/*
 * Gathers the details of an invoice request for one order, posts them, and closes the screen on
 * success. initData takes the order number from the "orderId" extra. The two radio groups'
 * listeners store the invoice type and the header type in fields. tiData reads the text fields at
 * tap time and builds the request from those stored choices. The header-type group also swaps
 * which name inputs are visible, and the same value decides which name fields go into the request.
 */
package com.wt.richcatcloud.ui.member.activity

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import com.lzy.okgo.model.HttpParams
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct

import org.json.JSONObject

class GetInvoiceActivity : ProAct() {

    /**
     * Stays 0 until a header button is picked, then becomes 1 for rb3 and 2 for rb4. While it is
     * 0, tiData sends neither the enterprise name nor the personal name.
     */
    var head_type = 0
    /**
     * Set by the first radio group, 1 for rb1 and 2 for rb2; it is sent as 0 if neither was
     * picked.
     */
    var type = 0
    var orderNum = ""

    override fun initView() {
        setTitle("申请发票")
    }

    override fun initListener() {
        findViewById<RadioGroup>(R.id.invoiceRadioGroup).setOnCheckedChangeListener { radioGroup, i ->
            when (i) {
                R.id.rb1 -> type = 1
                R.id.rb2 -> type = 2
            }
        }
        findViewById<RadioGroup>(R.id.invoicePerson).setOnCheckedChangeListener { radioGroup, i ->
            when (i) {
                R.id.rb3 -> {
                    head_type = 1
                    // Visibility only changes what is shown, and the hidden fields keep their
                    // text. tiData chooses what to send from head_type instead.
                    findViewById<LinearLayout>(R.id.linearQiYeName).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.linearQiYeNum).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.linearGeName).visibility = View.GONE
                }
                R.id.rb4 -> {
                    head_type = 2
                    findViewById<LinearLayout>(R.id.linearQiYeName).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.linearQiYeNum).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.linearGeName).visibility = View.VISIBLE
                }
            }
        }
        findViewById<Button>(R.id.invoiceButton).setOnClickListener {
            tiData()
        }
    }


    private fun tiData() {
        // Every value is read as it stands at tap time and none is checked, so empty inputs are
        // sent as empty strings.
        val enterpriseName = findViewById<EditText>(R.id.invoiceName).text.toString()
        val taxpayerNumber = findViewById<EditText>(R.id.invoiceNumber).text.toString()
        val addressee = findViewById<EditText>(R.id.invoiceGetName).text.toString()
        val contactNumber = findViewById<EditText>(R.id.invoicePhone).text.toString()
        val receivingRegion = findViewById<TextView>(R.id.invoiceChooseAddress).text.toString()
        val detailedAddress = findViewById<EditText>(R.id.invoiceAddress).text.toString()
        // Content and amount come from TextViews, so the request carries their displayed text
        // exactly as shown.
        val invoiceContent = findViewById<TextView>(R.id.invoiceType).text.toString()
        val invoiceMoney = findViewById<TextView>(R.id.invoiceMoney).text.toString()
        val params = HttpParams()
        params.put("order_sn", orderNum)
        params.put("head_type", head_type)
        if (head_type == 1) {
            params.put("enterprise_name", enterpriseName)
            params.put("taxpayer_number", taxpayerNumber)
        } else if (head_type == 2) {
            params.put("personal_name", findViewById<EditText>(R.id.invoiceGeName).text.toString())
        }
        params.put("type", type)
        params.put("addressee", addressee)
        params.put("contact_number", contactNumber)
        params.put("receiving_region", receivingRegion)
        params.put("detailed_address", detailedAddress)
        params.put("invoice_content", invoiceContent)
        params.put("invoice_money", invoiceMoney)

        // Only the success callback acts: it shows the loading view with the success text and
        // closes the screen.
        onPostRequestAction(HttpUrls.GET_INVOICE_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                showLoading("提交成功")
                finish()
            }
            override fun onRequestError(resObj: JSONObject?) {

            }
            override fun onRequestFinish() {

            }
        })
    }

    override fun initData() {
        val bundle = intent.extras
        // Both !! operators throw if the intent has no extras or no "orderId" string, so the
        // screen needs that extra to open.
        orderNum = bundle!!.getString("orderId")!!
    }

    override fun getLayoutId(): Int {
        return R.layout.get_invoice_layout
    }

}
