/*
 * Fills a service list row from JSON with an image, title, two prices and a count line; unlike
 * HomeServiceAdapter, it adds no currency prefix and writes the prices into views with
 * course-named ids.
 */
package com.wt.richcatcloud.ui.home.adapter

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.wt.richcatcloud.R
import org.json.JSONObject

class ServiceAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_service) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        ImageUtil.getInstance().loadImage(mContext, helper.getImageView(R.id.serviceItemPic), model.optString("list_chart"))
        helper.setText(R.id.serviceName, model.optString("title"))
        helper.setText(R.id.courseOldMoney, model.optString("selling_price"))
        helper.setText(R.id.courseNowMoney, model.optString("vip_price"))
        // optString turns a missing views key into an empty string, so the line then shows only
        // the surrounding phrase.
        helper.setText(R.id.serviceCount, "挽回" + model.optString("views") + " 次损失")
    }

}
