/*
 * Fills item_course_new rows with title, price and VIP price, and uses mShowType to choose the
 * image field and the count label; only itemLayout reports clicks.
 */
package com.wt.richcatcloud.ui.home.adapter

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.wt.richcatcloud.R
import org.json.JSONObject

class CourseItemAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_course_new) {

    // 1、2 及其他取值对应不同的图片与数量文案
    var mShowType:Int = 1

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    /**
     * helper and model are declared nullable but dereferenced with !!, so a null passed in throws
     * a NullPointerException.
     */
    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: JSONObject?) {
        var view = helper!!.getImageView(R.id.courseItemPic)
        helper.setText(R.id.btvTitle, model!!.optString("title"))
        helper.setText(R.id.btvPrice, model.optString("selling_price"))
        helper.setText(R.id.vipPriceNum, model.optString("vip_price"))

        // mShowType is read only here, so a change reaches a row only when that row is rebound.
        // Type 1 uses list_chart with "N 人学习" from views, type 2 uses banner_chart_first with "挽回
        // N 次损失", and any other value uses list_chart with amount_downloads.
        if (mShowType == 1){
            ImageUtil.getInstance().loadImage(mContext, view, model.optString("list_chart"))
            helper.setText(R.id.mtvViewNum, model.optString("views") + " 人学习")
        }
        else if (mShowType == 2){
            ImageUtil.getInstance().loadImage(mContext, view, model.optString("banner_chart_first"))
            helper.setText(R.id.mtvViewNum, "挽回 " + model.optString("views") + " 次损失")
        }
        else{
            ImageUtil.getInstance().loadImage(mContext, view, model.optString("list_chart"))
            helper.setText(R.id.mtvViewNum, model.optString("amount_downloads") + " 次下载")
        }
    }
}
