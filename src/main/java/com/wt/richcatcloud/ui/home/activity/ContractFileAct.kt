/*
 * Shows the file link for one order and lets the user copy it or send it by email. On start the
 * scroll content is hidden and the order details for the "orderSn" extra are requested. The
 * success callback fills in the link from the response and only then reveals the content. Copy
 * puts the link text currently shown onto the clipboard, and send opens ContractFileSendAct with
 * the same order number.
 */
package com.wt.richcatcloud.ui.home.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import org.json.JSONObject

class ContractFileAct : ProAct() {
    override fun getLayoutId(): Int = R.layout.act_contract_file
    override fun initView() {
        findViewById<LinearLayout>(R.id.titleBarLayout).setPadding(0, getStatusBarHeight(), 0, 0)
        // Stays hidden until the order-details request succeeds, so an unfilled link is never
        // shown.
        findViewById<NestedScrollView>(R.id.nestedScrollView).visibility = View.GONE
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.imgBack).setOnClickListener { finish() }
        findViewById<BoldTextView>(R.id.btnCopy).setOnClickListener {
            val cmb:ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val copyText: String = findViewById<MediumTextView>(R.id.textFileUrl).text.toString()
            cmb.setPrimaryClip(ClipData.newPlainText("text", copyText))
            showToast("复制成功")
        }
        findViewById<BoldTextView>(R.id.btnSend).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("orderSn", getOrderSn())
            onIntent(ContractFileSendAct::class.java, bundle)
        }
    }

    override fun initData() {
        showLoading("")
        loadOrderDetailsAction()
    }

    private fun getOrderSn():String{
        // Throws if the activity was started without extras; a missing "orderSn" key gives an
        // empty string.
        return intent.extras!!.getString("orderSn", "")
    }
    private fun loadOrderDetailsAction(){
        val httpParams =  HttpParams()
        httpParams.put("order_sn", getOrderSn())
        onPostRequestAction(HttpUrls.ORDER_DETAILS_URL, httpParams, object :IRequestCallback{
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The link is read from data.details.annex of the response.
                val jsonObj: JSONObject = jsonObject!!.optJSONObject("data")
                        .optJSONObject("details")
                findViewById<MediumTextView>(R.id.textFileUrl).text = jsonObj.optString("annex")
                findViewById<NestedScrollView>(R.id.nestedScrollView).visibility = View.VISIBLE
            }
            // On error the content stays hidden.
            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }
}
