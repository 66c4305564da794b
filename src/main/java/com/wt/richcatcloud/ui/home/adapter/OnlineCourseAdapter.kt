/*
 * Binds an online course card from JSON: a cover image loaded through ImageUtil, the title, the
 * list price with a yuan prefix, the member price and a learner count; taps on itemLayout reach
 * the host's item-child-click listener.
 */
package com.wt.richcatcloud.ui.home.adapter

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.wt.richcatcloud.R
import org.json.JSONObject

class OnlineCourseAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_course) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    /**
     * Both parameters are declared nullable but force-unwrapped, so this method relies on the base
     * adapter never passing null.
     */
    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: JSONObject?) {
        ImageUtil.getInstance().loadImage(mContext, helper!!.getImageView(R.id.courseItemPic), model!!.optString("list_chart"))
        helper.getTextView(R.id.courseName).text=model.optString("title")
        helper.getTextView(R.id.courseOldMoney).text="￥"+model.optString("selling_price")
        helper.getTextView(R.id.courseNowMoney).text=model.optString("vip_price")
        helper.getTextView(R.id.courseSeeNum).text=model.optString("views")+"  人学习"
    }
}
