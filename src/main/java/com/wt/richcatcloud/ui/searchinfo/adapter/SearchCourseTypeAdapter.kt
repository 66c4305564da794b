/*
 * Renders one child type of a course category as a text row. Its text colour shows whether that
 * child is the currently selected one. Clicks on the row are exposed as item child clicks.
 */
package com.wt.richcatcloud.ui.searchinfo.adapter

import android.graphics.Color
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.richcatcloud.R
import org.json.JSONObject

class SearchCourseTypeAdapter : BGARecyclerViewAdapter<JSONObject> {
    constructor(recyclerView: RecyclerView?) : super(recyclerView, R.layout.item_search_course_type)

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }


    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        // In this layout itemLayout is itself the TextView.
        val mText = helper.getTextView(R.id.itemLayout)
        // optBoolean yields false when "isSelect" is missing, so unflagged children render in the
        // grey colour.
        val isSelect = model.optBoolean("isSelect")

        mText.text = model.optString("title")
        if (isSelect) {
            mText.setTextColor(Color.parseColor("#3292EB"))
        } else {
            mText.setTextColor(Color.parseColor("#666666"))
        }
    }
}
