/*
 * Collects a three-part star rating and a text remark for a service order, then posts them as a
 * comment. On start it fetches the order details by the order number from the launching intent and
 * keeps them in mOrderInfoObj, whose id the submission needs. Each rating bar relabels its own
 * text view as it changes. Submit validates the inputs in order, then either refetches the
 * details, if they have not arrived, or posts the comment, broadcasts a refresh and closes the
 * screen.
 */
package com.wt.richcatcloud.ui.member.activity

import android.content.Intent
import android.os.Handler
import android.widget.TextView
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import org.json.JSONObject
import per.wsj.library.AndRatingBar

class ServiceOrderCommentAct:ProAct() {

    override fun initView() {
        setTitle("服务评分")
    }

    override fun initListener() {
        findViewById<AndRatingBar>(R.id.ratingBar1).setOnRatingChangeListener { _, floatRating, _ ->
             checkStartTextType(findViewById<BoldTextView>(R.id.textType1),floatRating)
        }

        findViewById<AndRatingBar>(R.id.ratingBar2).setOnRatingChangeListener { _, floatRating, _ ->
            checkStartTextType(findViewById<BoldTextView>(R.id.textType2),floatRating)
        }

        findViewById<AndRatingBar>(R.id.ratingBar3).setOnRatingChangeListener { _, floatRating, _ ->
            checkStartTextType(findViewById<BoldTextView>(R.id.textType3),floatRating)
        }

        findViewById<MediumTextView>(R.id.btnSubmit).setOnClickListener {
            // Ratings are truncated to Int, so a half-star rating of 0.5 counts as 0 and triggers
            // the same prompt as an untouched bar.
            if (findViewById<AndRatingBar>(R.id.ratingBar1).rating.toInt() == 0){
               showToast("请选择响应速度")
            }else if (findViewById<AndRatingBar>(R.id.ratingBar2).rating.toInt() == 0){
                showToast("请选择服务态度")
            }else if (findViewById<AndRatingBar>(R.id.ratingBar3).rating.toInt() == 0){
                showToast("请选择专业能力")
            }else if (findViewById<MediumEditView>(R.id.editRemark).text.toString().isEmpty()){
                showToast("请输入评分内容")
            }else if (mOrderInfoObj == null){
                showLoading("")
                loadOrderDetailsAction()
            }else{
                showLoading("")
                submitAction()
            }
        }
    }

    override fun initData() {
        showLoading("")
        loadOrderDetailsAction()
    }

    override fun getLayoutId(): Int {
        return  R.layout.act_service_order_comment
    }

    private fun getOrderSn():String{
        // Requires the intent to carry extras; a missing "orderSn" key yields the empty string
        // rather than null.
        return intent.extras!!.getString("orderSn","")
    }

    private var mOrderInfoObj: JSONObject? = null

    /**
     * Only exact values are matched: 0 clears the label, 3, 4 and 5 each get their own label, and
     * every other value, such as 1, 2 or 2.5, falls to the last branch.
     */
    private fun checkStartTextType(textView: TextView,startNum:Float){
        if (startNum == 0F){
           textView.text = ""
        }else if (startNum == 3F){
            textView.text = "一般"
        }else if (startNum == 4F){
            textView.text = "很好"
        }else if (startNum == 5F){
            textView.text = "非常好"
        }else{
            textView.text = "差"
        }
    }

    private fun loadOrderDetailsAction(){
        val params = HttpParams()
        params.put("order_sn",getOrderSn())
        onPostRequestAction(HttpUrls.ORDER_DETAILS_URL,params,object : IRequestCallback{
            override fun onRequestSuccess(msg: String, jsonObject: JSONObject?) {
                val dataObj = jsonObject!!.optJSONObject("data")
                     // Stores the "details" object of the response's "data"; submitAction and the
                     // submit guard both depend on this field being set.
                     mOrderInfoObj = dataObj.optJSONObject("details")
                     findViewById<BoldTextView>(R.id.textTitle).text = mOrderInfoObj!!.optString("other_name")
                findViewById<MediumTextView>(R.id.textContent).text = mOrderInfoObj!!.optString("other_content")
            }

            override fun onRequestError(jsonObject: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    private fun submitAction(){
        val params = HttpParams()
        params.put("type",2)
        params.put("uid",getUid())
        params.put("lawyer_id",0)
        params.put("speed",findViewById<AndRatingBar>(R.id.ratingBar1).rating.toInt())
        params.put("service",findViewById<AndRatingBar>(R.id.ratingBar2).rating.toInt())
        params.put("major",findViewById<AndRatingBar>(R.id.ratingBar3).rating.toInt())
        params.put("content",findViewById<MediumEditView>(R.id.editRemark).text.toString())
        // The comment is tied to the order through the "id" taken from the loaded details, not the
        // order number passed in the intent.
        params.put("return_id",mOrderInfoObj!!.optString("id"))
        onPostRequestAction(HttpUrls.ADD_COMMENT_URL,params,object :IRequestCallback{
            override fun onRequestSuccess(msg: String, jsonObject: JSONObject?) {
                showToast(msg)
                // Tell order lists to refresh
                val intent = Intent("refreshOrderRecevier")
                sendBroadcast(intent)
                // Closing is delayed by 300 ms after the toast and the broadcast have been issued,
                // rather than finishing straight away.
                val handler = Handler()
                handler.postDelayed({
                    finish()
                },300)
            }

            override fun onRequestError(jsonObject: JSONObject?) {

            }

            override fun onRequestFinish() {

            }

        })
    }
}
