/*
 * Shows a submitted work order read-only. It posts the orderSn extra to ORDER_DETAILS_URL, parses
 * details.work_order_json, and renders one row per entry with its label and stored trueValue. Type
 * codes match the submission form: 1 is single-line, 2 is multi-line, and any other type is a
 * choice whose trueValue is an index into the entry's option array.
 */
package com.wt.richcatcloud.ui.member.activity

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lzy.okgo.model.HttpParams
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import org.json.JSONArray
import org.json.JSONObject

/**
 * 提交工单详情
 */
class ServiceOrderWorkDetailsAct : ProAct() {

    override fun initView() {
        setTitle("工单详情")


    }

    override fun initListener() {

    }

    /**
     * The loading indicator is requested before the detail fetch starts.
     */
    override fun initData() {
        showLoading("")
        loadOrderDetailsAction()
    }

    private fun getOrderSn(): String {
        return intent.extras!!.getString("orderSn", "")
    }


    private fun addWorkTemplateView(list: List<JSONObject>) {

        // Rows are cleared first, so each call shows exactly the entries in the list passed in.
        findViewById<LinearLayout>(R.id.contentLayout).removeAllViews()

        for (i in list.indices){

            val item =  list.get(i)
            var itemView : View? = null


            val type = item.optInt("type")
            when(type){
                1  -> {
                    itemView = View.inflate(this, R.layout.item_service_work_info_single, null)
                    itemView.findViewById<TextView>(R.id.textKey).setText(item.optString("label"))
                    val value = itemView.findViewById<TextView>(R.id.textValue)
                    // The template prompt is set as the hint, so an empty trueValue shows the
                    // prompt instead of a blank row.
                    value.setHint(item.optString("value"))
                    value.setText(item.optString("trueValue"))
                }

                2 -> {
                    itemView = View.inflate(this, R.layout.item_service_work_info_multi, null)
                    itemView.findViewById<TextView>(R.id.textKey).setText(item.optString("label"))
                    val value = itemView.findViewById<TextView>(R.id.textValue)
                    value.setHint(item.optString("value"))
                    value.setText(item.optString("trueValue"))
                }

                else -> {
                    itemView = View.inflate(this, R.layout.item_service_work_info_choose, null)
                    itemView.findViewById<TextView>(R.id.textKey).setText(item.optString("label"))
                    val value = itemView.findViewById<TextView>(R.id.textValue)
                    value.setText("")

                    val chooseData = JSONArray(item.optString("value"))
                    // optInt also accepts numeric strings such as "1", which is how the form
                    // stores choices. The default equals the option count, which fails the bounds
                    // check below. With options ["A","B"], a trueValue of "1" shows "B", while a
                    // missing or non-numeric trueValue gives 2 and the text stays empty.
                    val chooseIndex = item.optInt("trueValue",chooseData.length())
                    if (chooseIndex<chooseData.length()){
                        value.setText(chooseData.optString(chooseIndex))
                    }
                }


            }

            findViewById<LinearLayout>(R.id.contentLayout).addView(itemView)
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
                    // Same parsing as in the form screen: work_order_json is an array string
                    // inside data.details, and each element is taken as one entry.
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

    override fun getLayoutId(): Int {
       return R.layout.act_service_order_work_details
    }


}
