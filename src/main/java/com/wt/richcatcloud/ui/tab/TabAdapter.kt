/*
 * Binds each tab JSONObject to an item_tab view, setting its title, its icon resource and a title
 * colour chosen by isSelect. The itemTab child click is registered here so that HomeTabAct's
 * child-click listener receives taps.
 */
package com.wt.richcatcloud.ui.tab

import android.graphics.Color
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.richcatcloud.R
import org.json.JSONObject

/**
 *desc   : 选项卡适配器
 */
class TabAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_tab) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemTab)
    }

    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: JSONObject?) {
        // A missing isSelect value counts as unselected.
        val isSelect = model!!.optBoolean("isSelect", false)
        val imageView = helper!!.getImageView(R.id.tabImage)
        val textView = helper.getTextView(R.id.tabTitle)

        textView.text = model.optString("tabTitle")
        // tabImagePath holds a drawable resource id, which HomeTabAct switches between the normal
        // and checked icon.
        imageView.setImageResource(model.optInt("tabImagePath"))

        // Selected titles are blue and the others are grey.
        if (isSelect){
            textView.setTextColor(Color.parseColor("#2C89F0"))
        }else{
            textView.setTextColor(Color.parseColor("#626262"))
        }
    }
}
