/*
 * Shows each specialty string in a cell sized to a quarter of the phone width left after 60 dp are
 * taken off, matching the four-column grid that LawJieShaoActivity places it in.
 */
package com.wt.richcatcloud.ui.search.adapter

import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.BaseApp
import com.valtavia.library.utils.DensityUtil
import com.wt.richcatcloud.R

class TextAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<String>(recyclerView, R.layout.text_item) {

    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: String?) {
        val textView = helper!!.getTextView(R.id.textView)
        val itemLinear = helper.getView(R.id.itemLinear) as LinearLayout
        val layoutParams = itemLinear.layoutParams
        // For example, on a 1080 px wide phone at 3x density, 60 dp is 180 px, so each cell is
        // (1080 - 180) / 4 = 225 px. Integer division drops any remainder.
        layoutParams.width = (BaseApp.getPhoneWidth() - DensityUtil.dip2px(mContext, 60f)) / 4
        itemLinear.layoutParams = layoutParams
        textView.text = model
    }
}
