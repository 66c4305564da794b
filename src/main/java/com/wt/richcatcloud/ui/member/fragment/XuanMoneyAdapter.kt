/*
 * Binds reward-question rows in the xuan_money_item layout, showing each LawInfo's content and one
 * line that joins its two category titles and its creation time.
 */
package com.wt.richcatcloud.ui.member.fragment

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.wt.richcatcloud.R
import com.wt.richcatcloud.info.LawInfo

/**
 * 悬赏金列表适配器
 */
class XuanMoneyAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<LawInfo>(recyclerView, R.layout.xuan_money_item) {

    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: LawInfo?) {

        helper!!.getTextView(R.id.tvQuestion).text = model!!.content

        // The line reads type1-type2, then two spaces, then the time, e.g. A-B  T.
        helper.getTextView(R.id.tvTypeAndTime).text = "${model.type1_title}-${model.type2_title}  ${model.create_time}"

    }

}
