/*
 * Renders service orders held as JSONObject rows, choosing the status label, countdown and action
 * buttons from "status" and "other_type". The two-argument onBindViewHolder does the full bind: it
 * first resets the parts rows share, then calls one showOrderStatus method to turn on what that
 * status needs. The payload overload only rewrites the countdown text of status 1 and 2 rows, so a
 * partial notify with a non-empty payload redraws the timer from the seconds currently stored in
 * the row's JSON. fillData stays empty because these overrides do the binding.
 */
package com.wt.richcatcloud.ui.member.adapter

import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGARecyclerViewHolder
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.richcatcloud.R
import org.json.JSONObject

class ServiceOrderAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_service_order) {

    /**
     * Registers each clickable child so the adapter's item-child click listener receives the
     * tapped view, and a new button in the layout must be added here to report clicks.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
        helper.setItemChildClickListener(R.id.btnInvoiceInfo)


        helper.setItemChildClickListener(R.id.btnEvaluate)
        helper.setItemChildClickListener(R.id.btnEdl)
        helper.setItemChildClickListener(R.id.btnPayByCall)
        helper.setItemChildClickListener(R.id.btnPayByWord)
        helper.setItemChildClickListener(R.id.btnEndService)
        helper.setItemChildClickListener(R.id.btnBuy)
        helper.setItemChildClickListener(R.id.btnClose)

    }


    override fun onBindViewHolder(holder: BGARecyclerViewHolder, position: Int, payloads: List<Any?>) {
        super.onBindViewHolder(holder, position, payloads)
        val helper = holder.viewHolderHelper

        val jsonObject = mData.get(position)

        // An empty payload list means a full rebind, while any payload means only the timer needs
        // refreshing.
        if (payloads.isEmpty()) {
            this.onBindViewHolder(holder,position)
        } else {

            // Status 1 shows the seconds left to pay. Status 2 shows the remaining service time
            // only for "限时" orders and hides the timer for other orders. Other statuses change
            // nothing here.
            val status = jsonObject.optInt("status")
            when (status) {
                1 -> {

                    val textTime = helper.getTextView(R.id.textTime)
                    textTime.text = getTimeFormat(jsonObject.optLong("wait_paytime"))
                    textTime.visibility = View.VISIBLE
                }

                2 -> {


                    val typeName = jsonObject.optString("other_type")
                    if ("限时" == typeName) {

                        helper.setVisibility(R.id.layoutTimerWapper,View.VISIBLE)
                        helper.setVisibility(R.id.textTime,View.VISIBLE)
                        helper.setVisibility(R.id.textColse,View.VISIBLE)

                        val textTime = helper.getTextView(R.id.textTime)
                        textTime.text = getTimeFormat(jsonObject.optLong("other_duration_timestamp"))

                    }else{

                        helper.setVisibility(R.id.layoutTimerWapper,View.GONE)
                        helper.setVisibility(R.id.textTime,View.GONE)
                        helper.setVisibility(R.id.textColse,View.GONE)

                    }

                }


            }
        }
    }

    override fun onBindViewHolder(viewHolder: BGARecyclerViewHolder, position: Int) {
        super.onBindViewHolder(viewHolder, position)

        val helper = viewHolder.viewHolderHelper

        val jsonObject = mData.get(position)
        helper.setText(R.id.textServiceName, jsonObject.optString("other_name"))

        val typeName = jsonObject.optString("other_type")
        helper.setText(R.id.typeName, typeName)
        // Only the exact text "不限时" picks the no-time info block, and any other value, including
        // an empty one, shows the limited-time block.
        when (typeName) {
            "不限时" ->{
                helper.setVisibility(R.id.layoutOrderInfoNoTime,View.VISIBLE)
                helper.setVisibility(R.id.layoutOrderInfoLimitTime,View.GONE)
            }
            else -> {
                helper.setVisibility(R.id.layoutOrderInfoNoTime,View.GONE)
                helper.setVisibility(R.id.layoutOrderInfoLimitTime,View.VISIBLE)
            }
        }

        helper.setText(R.id.textFilesStatus, jsonObject.optString("other_whether_annex"))
        helper.setText(R.id.textTimerLong, jsonObject.optString("other_duration_text") + "（支付成功开始计时）")

        helper.setText(R.id.textPrice, "￥" + jsonObject.optString("price"))


        // The divider and button bar are reset and every button hidden before dispatch, so a
        // recycled row never keeps buttons from its previous order. showOrderStatus4 later hides
        // the divider and bar again.
        helper.setVisibility(R.id.vLine, View.VISIBLE)
        helper.setVisibility(R.id.layoutButtonWapper, View.VISIBLE)

        helper.setVisibility(R.id.btnInvoiceInfo, View.GONE)
        helper.setVisibility(R.id.btnEvaluate, View.GONE)
        helper.setVisibility(R.id.btnEdl, View.GONE)
        helper.setVisibility(R.id.btnPayByCall, View.GONE)
        helper.setVisibility(R.id.btnPayByWord, View.GONE)
        helper.setVisibility(R.id.btnEndService, View.GONE)
        helper.setVisibility(R.id.btnBuy, View.GONE)
        helper.setVisibility(R.id.btnClose, View.GONE)

        //1 待付款 2进行中 3已完成 4已关闭
        val status = jsonObject.optInt("status")
        // A missing or non-numeric status reads as 0 and, like 4 or any value above it, is shown
        // as closed.
        when (status) {

            1 -> showOrderStatus1(helper, position, jsonObject)
            2 -> showOrderStatus2(helper, position, jsonObject)
            3 -> showOrderStatus3(helper, position, jsonObject)

            else -> showOrderStatus4(helper, position, jsonObject)

        }
    }

    /**
     * Left empty because the onBindViewHolder overrides set every view themselves.
     */
    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
    }

    /**
     * An order awaiting payment gets a red label, a countdown from "wait_paytime", the close
     * prompt and the close button.
     */
    private fun showOrderStatus1(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {

        val textStatus = helper.getTextView(R.id.textOrderStatus)

        textStatus.text = "待付款"
        textStatus.setTextColor(Color.parseColor("#E12828"))

        helper.setVisibility(R.id.layoutTimerWapper, View.VISIBLE)
        val textTime = helper.getTextView(R.id.textTime)
        textTime.text = getTimeFormat(model.optLong("wait_paytime"))
        textTime.visibility = View.VISIBLE
        val textColse = helper.getTextView(R.id.textColse)
        textColse.text = "关闭订单"
        textColse.visibility = View.VISIBLE


        helper.setVisibility(R.id.btnClose, View.VISIBLE)

    }

    private fun showOrderStatus2(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val typeName = model.optString("other_type")
        val textStatus = helper.getTextView(R.id.textOrderStatus)
        textStatus.text = "服务中"
        textStatus.setTextColor(Color.parseColor("#2C89F0"))


        // A "限时" order shows its service countdown with an end-service prompt. Any other order
        // hides the timer and shows one pay button: btnPayByCall when "whether_upload_json" is 0
        // or missing, btnPayByWord otherwise. btnEdl appears in both cases.
        if ("限时" == typeName) {

            helper.setVisibility(R.id.layoutTimerWapper, View.VISIBLE)
            helper.setVisibility(R.id.textTime, View.VISIBLE)
            helper.setVisibility(R.id.textColse, View.VISIBLE)

            var textTime = helper.getTextView(R.id.textTime)
            textTime.visibility = View.VISIBLE
            textTime.text = getTimeFormat(model.optLong("other_duration_timestamp"))

            val textColse = helper.getTextView(R.id.textColse)
            textColse.text = "服务结束"
            textColse.visibility = View.VISIBLE

        } else {
            helper.setVisibility(R.id.layoutTimerWapper, View.GONE)
            helper.setVisibility(R.id.textTime, View.GONE)
            helper.setVisibility(R.id.textColse, View.GONE)

            if (model.optInt("whether_upload_json") == 0) {
                helper.setVisibility(R.id.btnPayByCall, View.VISIBLE)
            } else {
                helper.setVisibility(R.id.btnPayByWord, View.VISIBLE)
            }
        }


        helper.setVisibility(R.id.btnEdl, View.VISIBLE)

    }

    private fun showOrderStatus3(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val textStatus = helper.getTextView(R.id.textOrderStatus)
        textStatus.text = "已完成"
        textStatus.setTextColor(Color.parseColor("#999999"))


        helper.setVisibility(R.id.layoutTimerWapper, View.GONE)
        helper.setVisibility(R.id.textTime, View.GONE)
        helper.setVisibility(R.id.textColse, View.GONE)

        // The evaluate button appears only while "is_comment" is 0, which also covers a missing
        // field, and the buy button always appears.
        if (model.optInt("is_comment") == 0) {
            helper.setVisibility(R.id.btnEvaluate, View.VISIBLE)
        }
        helper.setVisibility(R.id.btnBuy, View.VISIBLE)
    }

    /**
     * A closed order shows only its grey label, with the timer, divider and whole button bar
     * hidden.
     */
    private fun showOrderStatus4(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val textStatus = helper.getTextView(R.id.textOrderStatus)
        textStatus.text = "已关闭"
        textStatus.setTextColor(Color.parseColor("#999999"))


        helper.setVisibility(R.id.layoutTimerWapper, View.GONE)

        val textTime = helper.getTextView(R.id.textTime)
        textTime.visibility = View.GONE

        helper.setVisibility(R.id.textColse, View.GONE)
        helper.setVisibility(R.id.vLine, View.GONE)
        helper.setVisibility(R.id.layoutButtonWapper, View.GONE)
    }


    /**
     * Splits a count of seconds into hours, minutes and seconds and zero-pads each part below 10.
     * For example, 3725 gives h=1 and a remainder of 125, so m=2 and s=5, producing "01时02分05秒".
     * Hours are not wrapped at 24, so 90000 gives "25时00分00秒".
     */
    fun getTimeFormat(time: Long): String {
        val h = time / 3600
        val m1 = time % 3600
        val m = m1 / 60
        val s = m1 % 60
        return (if (h < 10) "0" + h else h).toString() +
                "时" + (if (m < 10) "0" + m else m).toString() +
                "分" + (if (s < 10) "0" + s else s).toString() + "秒"
    }


}
