/*
 * Shows each order in an item_contract_order row, where the status picks the label, the countdown
 * block and which action buttons appear. All binding happens in onBindViewHolder rather than
 * fillData. A full bind hides every optional view, then one showOrderStatus method shows its own
 * subset again. A bind with payloads only refreshes the countdown text. The row and its four
 * buttons all report clicks through the item-child listener, which tells them apart by view id.
 */
package com.wt.richcatcloud.ui.home.adapter

import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGARecyclerViewHolder
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.richcatcloud.R
import org.json.JSONObject

class ContractOrderAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_contract_order) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
        helper.setItemChildClickListener(R.id.btnFileInfo)
        helper.setItemChildClickListener(R.id.btnCancel)
        helper.setItemChildClickListener(R.id.btnDownload)
        helper.setItemChildClickListener(R.id.btnTopay)
    }

    /**
     * Kept empty because onBindViewHolder does all binding straight from mData.
     */
    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        // 列表内容在 onBindViewHolder 中绑定
    }

    override fun onBindViewHolder(viewHolder: BGARecyclerViewHolder, position: Int) {
        super.onBindViewHolder(viewHolder, position)
        var helper = viewHolder.getViewHolderHelper()
        var model = mData[position]
        //1 待付款 2 已完成 其他 已关闭
        helper.setText(R.id.titleText, model.optString("other_name"))
        helper.setText(R.id.timeText, model.optString("createtime_text"))
        helper.setText(R.id.priceText, "￥" + model.optString("selling_price"))
        // Every optional view is hidden first because holders are reused; without this, a holder
        // that last showed a pending order would keep its pay button when bound to a completed
        // one.
        helper.setVisibility(R.id.topaySurplusTimeLayout, View.GONE)
        helper.setVisibility(R.id.btnFileInfo, View.GONE)
        helper.setVisibility(R.id.btnCancel, View.GONE)
        helper.setVisibility(R.id.btnDownload, View.GONE)
        helper.setVisibility(R.id.btnTopay, View.GONE)

        // A missing or unknown status reads as 0 and falls to the closed branch.
        when (model.optInt("status")){
            1 -> showOrderStatus1(helper, position, model)
            2 -> showOrderStatus2(helper, position, model)
            else -> showOrderStatus4(helper, position, model)
        }
    }

    override fun onBindViewHolder(holder: BGARecyclerViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)
        var helper = holder.getViewHolderHelper()
        var model = mData[position]
        // An empty payload list means a full rebind. Any payload only updates the countdown on
        // status 1 rows and leaves every other row untouched.
        if(payloads.isEmpty()){
            onBindViewHolder(holder, position)
        }else{
            if (model.optInt("status") == 1){
                helper.setVisibility(R.id.topaySurplusTimeLayout, View.VISIBLE)
                var waitPaytime = model.optLong("wait_paytime")
                helper.setText(R.id.surplusTimeText, getTimeFormat(waitPaytime))
            }
        }
    }

    /**
     * Pending orders show the remaining wait_paytime, which getTimeFormat reads as seconds,
     * together with the file info and pay buttons.
     */
    private fun showOrderStatus1(helper: BGAViewHolderHelper, position: Int, model: JSONObject){
        helper.getTextView(R.id.statusText).text = "待付款"
        helper.getTextView(R.id.statusText).setTextColor(Color.parseColor("#E12828"));

        //待付款
        helper.setVisibility(R.id.topaySurplusTimeLayout, View.VISIBLE)
        var waitPaytime = model.optLong("wait_paytime")
        helper.setText(R.id.surplusTimeText, getTimeFormat(waitPaytime))
        helper.setVisibility(R.id.btnFileInfo, View.VISIBLE)
        helper.setVisibility(R.id.btnTopay, View.VISIBLE)
    }

    private fun showOrderStatus2(helper: BGAViewHolderHelper, position: Int, model: JSONObject){
        helper.getTextView(R.id.statusText).text = "已完成"
        helper.getTextView(R.id.statusText).setTextColor(Color.parseColor("#999999"));

        //已完成
        helper.setVisibility(R.id.btnFileInfo, View.VISIBLE)
        helper.setVisibility(R.id.btnDownload, View.VISIBLE)
    }

    private fun showOrderStatus4(helper: BGAViewHolderHelper, position: Int, model: JSONObject){
        helper.getTextView(R.id.statusText).text = "已关闭"
        helper.getTextView(R.id.statusText).setTextColor(Color.parseColor("#999999"));

        //已关闭
        helper.setVisibility(R.id.btnFileInfo, View.VISIBLE)
        helper.setVisibility(R.id.btnCancel, View.VISIBLE)
    }


    /**
     * 秒转时分秒
     *
     * @Des 将秒转换为时分秒
     */
    fun getTimeFormat(time: Long): String {
        // Each part gets a leading zero only when it is below 10. For example, 3725 gives 1 hour,
        // 2 minutes and 5 seconds, so "01时02分05秒", and 360000 gives "100时00分00秒".
        var hour:Long = time / 3600
        var mince:Long = time % 3600 / 60
        var second: Long = time % 3600 % 60
        return  ( if(hour < 10) "0" + hour else hour).toString() + "时" + (if(mince < 10) "0" + mince else mince) + "分" + (if(second < 10) "0" + second else second) + "秒"
    }

}
