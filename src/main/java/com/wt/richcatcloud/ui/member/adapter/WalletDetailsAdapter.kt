/*
 * Shows wallet transactions and invite records in one list. An "itemType" of 3 selects
 * item_record_invite and the invite binder. Any other value selects item_record_wallet and the
 * wallet binder, and getItemViewType returns the layout id directly as the view type. Only the
 * whole-row click is registered.
 */
package com.wt.richcatcloud.ui.member.adapter

import android.graphics.Color
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.wt.richcatcloud.R
import org.json.JSONObject

class WalletDetailsAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView) {

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return if (item.optInt("itemType") == 3){
            R.layout.item_record_invite
        }else{
            R.layout.item_record_wallet
        }
    }

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val item = getItem(position)
        if (item.optInt("itemType") == 3){//邀请人记录
            showInviteRecordView(helper, position, model)
        }else{
            showWalletRecordView(helper, position, model)
        }
    }

    private fun showInviteRecordView(helper:BGAViewHolderHelper,position: Int,model: JSONObject){

        val avator = helper.getImageView(R.id.imgPerson)
        ImageUtil.getInstance().loadImage(mContext, avator, model.optString("user_avatar"))
        helper.setText(R.id.textPersonName, model.optString("user_name"))
        helper.setText(R.id.textTime, model.optString("createtime_text"))

    }

    private fun showWalletRecordView(helper:BGAViewHolderHelper,position: Int,model: JSONObject){

        helper.setText(R.id.textType,model.optString("title"))
        helper.setText(R.id.tvRemark,model.optString("remark"))
        helper.setText(R.id.textTime,model.optString("create_time"))

        val type = model.optInt("type")
        val mTvMoney = helper.getTextView(R.id.textMoney)
        // Type 1 is an outgoing amount shown in red with a minus, so a price of "20.00" reads "-
        // 20.00". Every other type, including a missing one read as 0, is shown in blue with a
        // plus.
        if (type == 1){
            mTvMoney.text = "- " + model.optString("price")
            mTvMoney.setTextColor(Color.parseColor("#E54946"))
        }else{
            mTvMoney.text = "+ " + model.optString("price")
            mTvMoney.setTextColor(Color.parseColor("#2C89F0"))
        }
    }

}
