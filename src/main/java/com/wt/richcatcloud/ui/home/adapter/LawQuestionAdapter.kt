/*
 * Shows a legal question row: the question text, with the stored keywords highlighted when there
 * are any, and a category label built from two levels of type titles.
 */
package com.wt.richcatcloud.ui.home.adapter

import android.graphics.Color
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.richcatcloud.R
import com.wt.richcatcloud.utils.StringUtils
import org.json.JSONObject

class LawQuestionAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_question) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: JSONObject?) {
        val textTitle = helper!!.getTextView(R.id.textQuestion)
        var search = model!!.optString("keywords")

        // The five leading spaces are part of the string passed to findSearch, so any highlighting
        // is worked out on the padded text.
        val title = "     " + model.optString("content")
        if (search.isNotEmpty()) {
            textTitle.text = StringUtils.findSearch(Color.parseColor("#DF4141"), title, search)
        } else {
            textTitle.text = title
        }
        val old = model.optString("type1_title")
        val optString = model.optString("type2_title")
        // The placeholder label appears only when both titles are empty; if just one is empty the
        // hyphen still shows, so "Civil" and "" give "Civil-".
        if (old.isEmpty() && optString.isEmpty()) {
            helper.getTextView(R.id.textClassify).text = "不限领域"
        } else {
            helper.getTextView(R.id.textClassify).text = "$old-$optString"
        }
    }
}
