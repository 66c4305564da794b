/*
 * Renders each contract child option as a single TextView (the itemLayout view). Its colour and
 * background show either a disabled state or the model's isSelect flag, and the whole row is the
 * click target.
 */
package com.wt.richcatcloud.ui.home.adapter

import android.graphics.Color
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.richcatcloud.R
import org.json.JSONObject

class ContractChildAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_contract_child) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val textView: TextView = helper.getTextView(R.id.itemLayout);
        textView.text = model.optString("title");
        val id = model.optInt("id");
        // Ids -1 and -2 always get the grey text and filled background whatever isSelect says, so
        // they never appear selected.
        if (id == -2 || id == -1){
            textView.setTextColor(Color.parseColor("#999999"));
            textView.setBackgroundResource(R.drawable.base_radius_fill_f2f3f5_5);
        }else{
            // isSelect defaults to false when absent, so a row keeps the unselected style until
            // the caller sets the flag and rebinds.
            if (model.optBoolean("isSelect", false)) {
                textView.setTextColor(Color.parseColor("#3292EB"));
                textView.setBackgroundResource(R.drawable.base_radius_frame_2c89f0_5);
            } else {
                textView.setTextColor(Color.parseColor("#000000"));
                textView.setBackgroundResource(R.drawable.base_radius_fill_f2f3f5_5);
            }
        }
    }
}
