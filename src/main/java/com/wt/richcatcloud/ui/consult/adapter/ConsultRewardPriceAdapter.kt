/*
 * Binds JSON price entries to list rows, showing each entry's "price" text and styling the row by
 * its "isSelect" flag. Taps on a row's itemLayout are reported through the adapter's item-child
 * click listener rather than as a whole-item click.
 */
package com.wt.richcatcloud.ui.consult.adapter

import android.graphics.Color
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.richcatcloud.R
import org.json.JSONObject

class ConsultRewardPriceAdapter(recyclerView: RecyclerView?)
    : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_consult_reward_price){

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val textPrice = helper.getTextView(R.id.textPrice)
        textPrice?.text = model.optString("price")
        val textPriceUnit = helper.getTextView(R.id.textPriceUnit)
        val itemLayout : LinearLayout = helper.getView(R.id.itemLayout) as LinearLayout
        // A missing or non-boolean "isSelect" counts as unselected. Selected rows get the blue
        // frame drawable and blue text, and the others get the light filled background and grey
        // text. Both branches set all three views, so a recycled row never keeps the styling of
        // its previous item.
        if(model.optBoolean("isSelect", false)){
            itemLayout.setBackgroundResource(R.drawable.base_radius_frame_2c89f0_5)
            textPriceUnit?.setTextColor(Color.parseColor("#2C89F0"))
            textPrice?.setTextColor(Color.parseColor("#2C89F0"))
        }else{
            itemLayout.setBackgroundResource(R.drawable.base_radius_fill_f4f7fb_5)
            textPriceUnit?.setTextColor(Color.parseColor("#6C6C6C"))
            textPrice?.setTextColor(Color.parseColor("#6C6C6C"))
        }
    }

}
