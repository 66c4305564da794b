/*
 * Asks the server to email the file of one order to an address the user types. Submit checks, in
 * order, that the "orderSn" extra is non-empty, that the trimmed email is non-empty and that it
 * passes StringUtils.isEmail. It stops with a toast at the first failure, and only after all three
 * pass is the loading view shown and the request posted. On success the server message is shown
 * and the screen closes after a short delay.
 */
package com.wt.richcatcloud.ui.home.activity

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.BoldEditView
import com.valtavia.library.weight.font.BoldTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.utils.StringUtils
import org.json.JSONObject

class ContractFileSendAct : ProAct() {
    override fun getLayoutId(): Int = R.layout.act_contract_file_send
    override fun initView() {
        setTitle("")
        setLineVisible(View.GONE)
        // Hidden at first because the field starts empty; the text watcher below keeps its
        // visibility in step with the field.
        findViewById<ImageView>(R.id.imgClear).visibility = View.GONE
    }

    override fun initListener() {
        findViewById<BoldTextView>(R.id.btnSubmit).setOnClickListener {
            if(getOrderSn().isEmpty()){
                showToast("订单编号有误！")
                return@setOnClickListener
            }
            val email = findViewById<BoldEditView>(R.id.editEmail).text.toString().trim()
            // Checked after trimming, so input made only of spaces, such as "   ", is rejected
            // here.
            if(email.isEmpty()){
                showToast("请输入能联系到你的邮箱")
                return@setOnClickListener
            }
            if(!StringUtils.isEmail(email)){
                showToast("请输入正确的邮箱地址")
                return@setOnClickListener
            }
            showLoading("")
            sendFileUrlToEmailAction()
        }

        // Clearing the text fires the watcher, which hides this icon again.
        findViewById<ImageView>(R.id.imgClear).setOnClickListener { findViewById<BoldEditView>(R.id.editEmail).setText("") }
        findViewById<BoldEditView>(R.id.editEmail).addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                if(findViewById<BoldEditView>(R.id.editEmail).text.toString().isNotEmpty()){
                    findViewById<ImageView>(R.id.imgClear).visibility = View.VISIBLE
                }else{
                    findViewById<ImageView>(R.id.imgClear).visibility = View.GONE
                }
            }
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    override fun initData() {}

    private fun getOrderSn():String{
        return intent.extras!!.getString("orderSn", "")
    }
    private fun sendFileUrlToEmailAction(){
        val httpParams =  HttpParams()
        httpParams.put("order_sn", getOrderSn())
        // The email is read again and trimmed the same way as in the submit check, so the value
        // sent matches the one that was validated.
        httpParams.put("email", findViewById<BoldEditView>(R.id.editEmail).text.toString().trim())
        onPostRequestAction(HttpUrls.ORDER_FILE_SEND_TO_EMAIL_URL, httpParams, object :IRequestCallback{
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                val handler = Handler()
                // The 500 ms delay leaves time for the toast to show before the activity finishes.
                handler.postDelayed({ finish() }, 500)
            }
            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }
}
