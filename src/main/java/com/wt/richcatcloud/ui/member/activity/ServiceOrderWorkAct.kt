/*
 * Builds a work-order form from a template and submits the filled-in template. initData posts the
 * orderSn to ORDER_DETAILS_URL and parses details.work_order_json into a list of entries.
 * addWorkTemplateView then fills mList and mItemViewMaps with one input per entry, keyed by the
 * entry's index. getSubmitContent later pairs them by that same index, writing each input's text
 * into its entry as "trueValue" before the array is serialised and sent to ORDER_WORK_SUBMIT_URL.
 * When the submission succeeds, a "refreshOrderRecevier" broadcast is sent and the screen closes,
 * first opening the pay-success screen if no "orderInfo" extra was given.
 */
package com.wt.richcatcloud.ui.member.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import org.json.JSONArray
import org.json.JSONObject
import java.util.LinkedHashMap

/**
 * 提交工单
 */
class ServiceOrderWorkAct : ProAct() {

    /**
     * Template entries in server order. Position i here matches key i in mItemViewMaps.
     * getSubmitContent changes these objects in place.
     */
    private val mList = ArrayList<JSONObject>()
    /**
     * Maps each template index to the TextView whose text becomes that entry's trueValue. It stays
     * null until the first template load.
     */
    private var mItemViewMaps : LinkedHashMap<Int, TextView?>? = null

    override fun initView() {
        setTitle("提交工单")

    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.btnSubmit).setOnClickListener {
            // getSubmitContent runs here for the log and again inside submitOrderWorkAction; both
            // calls write the same trueValue values.
            HHLog.e("提交工单："+ getSubmitContent())
            showLoading("")
            // If the template has not loaded yet, mList is empty, the loop in getSubmitContent
            // never runs, and "[]" is submitted.
            submitOrderWorkAction()
        }

    }

    override fun initData() {
        showLoading("")
        loadOrderDetailsAction()
    }

    private fun getOrderSn(): String {
        return intent.extras!!.getString("orderSn", "")
    }

    private fun getOrderInfo(): JSONObject? {
        // Returns null when the extra is missing or empty; otherwise the text is parsed, and
        // malformed JSON throws. Callers only test the result for null.
        val orderInfo = intent.extras!!.getString("orderInfo", "")
        if (orderInfo.isEmpty()){
            return null
        }
        return JSONObject(orderInfo)
    }

    private fun getSubmitContent():String {
        // Example: the entry {"type":1,"label":"Name","value":"Enter name"} with "Tom" typed
        // becomes {"type":1,"label":"Name","value":"Enter name","trueValue":"Tom"}. For a choice
        // entry, trueValue is the selected option's index as text, such as "1".
        val array = JSONArray()
        for (i in 0 until mList.size){
            val item = mList.get(i)
            // The !! relies on addWorkTemplateView having stored a view for every index of mList.
            val itemView =  mItemViewMaps!!.get(i)!!

            item.put("trueValue", itemView.text.toString())

            array.put(item)
        }
        return array.toString()
    }

    private fun addWorkTemplateView(list: List<JSONObject>) {
        // Both collections and contentLayout are rebuilt together, so a second load keeps the
        // list, the view map and the shown rows aligned.
        mList.clear()
        mList.addAll(list)

        if (mItemViewMaps==null)mItemViewMaps=LinkedHashMap()
        mItemViewMaps!!.clear()

        findViewById<LinearLayout>(R.id.contentLayout).removeAllViews()

        for (i in list.indices){

           val item =  list.get(i)
            var itemView : View? = null


           val type = item.optInt("type")
           when(type){
               1  -> {
                   // Type 1 is a single-line input; the template's "value" is shown as a hint, not
                   // as prefilled text.
                   itemView = View.inflate(this, R.layout.item_service_work_edit_single, null)
                   itemView.findViewById<TextView>(R.id.textKey).setText(item.optString("label"))

                   val editValue = itemView.findViewById<MediumEditView>(R.id.editValue)
                   editValue.setHint(item.optString("value"))
                   mItemViewMaps!!.put(i,editValue)

                   val imgClear = itemView.findViewById<ImageView>(R.id.imgClear)
                   // The clear icon starts hidden; the watcher below shows it while the field has
                   // text and hides it when the field is empty.
                   imgClear.visibility = View.GONE
                   imgClear.setOnClickListener {
                       editValue.setText("")
                   }

                   editValue.addTextChangedListener(object : TextWatcher {
                       override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                       override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                       override fun afterTextChanged(p0: Editable?) {
                           if (editValue.text.toString().length>0){
                               imgClear.visibility = View.VISIBLE
                           }else{
                               imgClear.visibility = View.GONE
                           }
                       }
                   })
               }

               2 -> {
                   itemView = View.inflate(this, R.layout.item_service_work_edit_multi, null)
                   itemView.findViewById<TextView>(R.id.textKey).setText(item.optString("label"))
                   itemView.findViewById<MediumEditView>(R.id.editValue).setHint(item.optString("value"))
                   // Type 2 is a multi-line input with a hint but no clear icon.
                   mItemViewMaps!!.put(i,itemView.findViewById(R.id.editValue) as TextView?)
               }

               else -> {
                   itemView = View.inflate(this, R.layout.item_service_work_choose, null)
                   itemView.findViewById<TextView>(R.id.textKey).setText(item.optString("label"))

                   // For choice entries, "value" must be a JSON array string. For example,
                   // ["A","B"] becomes
                   // [{"title":"A","isSelect":false},{"title":"B","isSelect":false}]. Text that is
                   // not an array throws JSONException.
                   val chooseData = JSONArray(item.optString("value"))
                   val itemArray = JSONArray()
                   for (j in 0 until chooseData.length()){
                       val itemObject = JSONObject()
                       itemObject.put("title",chooseData.optString(j))
                       itemObject.put("isSelect",false)
                       itemArray.put(itemObject)
                   }
                   addChooseItemView(itemView,itemArray)

                   // The view stored for a choice row is textValue, which addChooseItemView sets
                   // to the selected index.
                   mItemViewMaps!!.put(i,itemView.findViewById(R.id.textValue) as TextView?)
               }


            }

            findViewById<LinearLayout>(R.id.contentLayout).addView(itemView)
       }


    }

    /**
     * Rebuilds every option row from itemArray. Tapping option i sets isSelect true only on i and
     * false on all others, then calls this method again to redraw, so at most one option is
     * selected. Tapping the second of three options redraws all three and sets textValue to "1".
     * Until a tap, nothing is selected and textValue keeps its layout text.
     */
    private fun addChooseItemView(parentView: View,itemArray:JSONArray){
        val textValue = parentView.findViewById<TextView>(R.id.textValue)
        val linearItem =  parentView.findViewById<LinearLayout>(R.id.itemLayout)
        linearItem.removeAllViews()
        for ( i in 0 until itemArray.length()){
            val item = itemArray.optJSONObject(i)
            val itmView = View.inflate(this, R.layout.item_service_work_choose_item, null)
            itmView.setOnClickListener {
                for (j in 0 until itemArray.length()){
                   val obj = itemArray.optJSONObject(j)
                    if ( i == j){
                        obj.put("isSelect",true)
                    }else{
                        obj.put("isSelect",false)
                    }
                }
                addChooseItemView(parentView,itemArray)
            }
            val imgCheck = itmView.findViewById<ImageView>(R.id.imgCheck)
            itmView.findViewById<TextView>(R.id.textTitle).setText(item.optString("title"))
            if (item.optBoolean("isSelect",false)){
                imgCheck.setImageResource(R.mipmap.check_y)
                textValue.setText(i.toString())
            }else{
                imgCheck.setImageResource(R.mipmap.check_n)
            }

            linearItem.addView(itmView)
        }
    }


    private fun loadOrderDetailsAction() {
        val params = HttpParams()
        params.put("order_sn", getOrderSn())
        onPostRequestAction(
            HttpUrls.ORDER_DETAILS_URL,
            params,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                   // work_order_json is a JSON array stored as a string inside data.details; a
                   // missing key gives "" and the JSONArray constructor then throws.
                   val workTemplateArray = jsonObject!!.optJSONObject("data").optJSONObject("details").optString("work_order_json")
                    val array=  JSONArray(workTemplateArray)
                    val list = ArrayList<JSONObject>()
                    for (i in 0 until array.length()){
                        list.add(array.optJSONObject(i))
                    }
                    addWorkTemplateView(list)

                }

                override fun onRequestError(response: JSONObject?) {

                }

                override fun onRequestFinish() {

                }
            })
    }

    private fun submitOrderWorkAction() {
        val params = HttpParams()
        params.put("order_sn", getOrderSn())
        // The submitted work_order_json is the loaded template array with a trueValue added to
        // each entry.
        params.put("work_order_json", getSubmitContent())
        onPostRequestAction(
            HttpUrls.ORDER_WORK_SUBMIT_URL,
            params,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    showToast(msg)

                    //通知服务订单列表刷新数据
                    val intent = Intent("refreshOrderRecevier")
                    sendBroadcast(intent)

                    // Without an "orderInfo" extra, success continues to ServiceOrderPaySuccessAct
                    // with the same orderSn; with it, the screen only closes.
                    if (getOrderInfo()==null){//提交成功-跳转服务支付成功

                        val bundle = Bundle()
                        bundle.putString("orderSn",getOrderSn())
                        onIntent(ServiceOrderPaySuccessAct::class.java,bundle)

                    }

                    // The 300 ms delay before finish() applies in both cases.
                    var handler = Handler()
                    handler.postDelayed(java.lang.Runnable {// 延迟关闭当前页面
                        finish()
                    }, 300)

                }

                override fun onRequestError(response: JSONObject?) {

                }

                override fun onRequestFinish() {

                }
            })
    }


    override fun getLayoutId(): Int {
       return R.layout.act_service_order_work
    }
}
