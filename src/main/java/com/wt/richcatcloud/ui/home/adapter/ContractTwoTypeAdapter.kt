/*
 * Renders each option as a single TextView (itemLayout) whose text and background colours switch
 * on the boolean isSelect field; the whole row is the click target.
 */
package com.wt.richcatcloud.ui.home.adapter

import android.graphics.Color
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.richcatcloud.R
import org.json.JSONObject

class ContractTwoTypeAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_course_type_two) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {

        val textView: TextView = helper.getTextView(R.id.itemLayout);
        textView.text = model.optString("title");
        // optBoolean returns false when isSelect is absent, so rows stay unselected until the
        // caller marks one and rebinds. Both branches set both colours, so a reused holder never
        // keeps the previous row's style.
        if (model.optBoolean("isSelect")) {
            textView.setTextColor(Color.parseColor("#3292EB"));
            textView.setBackgroundColor(Color.parseColor("#F5F5F5"));
        } else {
            textView.setTextColor(Color.BLACK);
            textView.setBackgroundColor(Color.WHITE);
        }
    }

}
