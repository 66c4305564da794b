/*
 * Renders each type option as a TextView (itemLayout) that is larger and black when selected, and
 * smaller and grey otherwise; the row is the click target.
 */
package com.wt.richcatcloud.ui.home.adapter

import android.graphics.Color
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.richcatcloud.R
import org.json.JSONObject

class ContractTypeChildAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_course_type_child) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {

        val textView: TextView = helper.getTextView(R.id.itemLayout);
        textView.text = model.optString("title");
        // isSelect is read as an integer here, so only the value 1 selects a row; an absent or
        // non-numeric value reads as 0.
        if (model.optInt("isSelect") == 1) {
            textView.setTextColor(Color.BLACK);
            textView.textSize = 15f;
        } else {
            textView.setTextColor(Color.parseColor("#999999"));
            textView.textSize = 14f;
        }
    }

}
