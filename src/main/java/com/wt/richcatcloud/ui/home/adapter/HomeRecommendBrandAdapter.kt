/*
 * Renders JSON brand entries as tab-like cells whose look depends on each entry's "isSelect" flag;
 * the adapter only draws, so whoever owns the list changes the flags and refreshes it to move the
 * selection.
 */
package com.wt.richcatcloud.ui.home.adapter

import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.richcatcloud.R
import org.json.JSONObject

class HomeRecommendBrandAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_home_recommend_brand) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)

    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val textRecommend = helper.getTextView(R.id.serviceName)
        textRecommend.text = model.optString("title")
        // A missing flag counts as false; each branch sets text colour, background and cursor
        // visibility together, so a recycled cell never keeps the other state's look.
        if (model.optBoolean("isSelect", false)) {
            textRecommend.setTextColor(Color.parseColor("#FFFFFF"))
            textRecommend.setBackgroundResource(R.drawable.base_radius_fill_2c89f0_7)
            helper.setVisibility(R.id.imgCursor, View.VISIBLE)
        } else {
            textRecommend.setTextColor(Color.parseColor("#6C6C6C"))
            textRecommend.setBackgroundResource(R.drawable.base_radius_fill_f4f7fb_7)
            helper.setVisibility(R.id.imgCursor, View.INVISIBLE)
        }
    }
}
