/*
 * Binds a law or regulation row: its title, plus one line that joins the category titles with the
 * issue time.
 */
package com.wt.richcatcloud.ui.home.adapter

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.richcatcloud.R
import org.json.JSONObject

class LawsAndRegulationAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.laws_and_regulation_item) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        helper.setText(R.id.lawsName, model.optString("title"))
        val old = model.optString("type1_title")
        var new = model.optString("type2_title")
        // The hyphen is added only when the second-level title exists, so "A" and "" give
        // "A，颁布时间:" followed by the time, while "A" and "B" give "A-B，颁布时间:" and the time.
        if (new.isNotEmpty()) {
            new = "-" + new
        }
        var newTime = "，颁布时间:" + model.optString("issue_time")
        helper.setText(R.id.lawsTime, old + new + newTime)
    }

}
