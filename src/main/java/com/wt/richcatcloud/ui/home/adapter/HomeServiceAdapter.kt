/*
 * Fills a service card from a JSON object with a cover image, title, prices and a view count; taps
 * on itemLayout go to the host's item-child-click listener.
 */
package com.wt.richcatcloud.ui.home.adapter

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.wt.richcatcloud.R
import org.json.JSONObject

class HomeServiceAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_home_service) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        // Fields are read with optString, so an absent key shows as an empty string instead of
        // failing; the selling price gets a yuan prefix and the view count is wrapped in fixed
        // phrase text.
        ImageUtil.getInstance().loadImage(mContext, helper.getImageView(R.id.serviceItemPic), model.optString("list_chart"))
        helper.setText(R.id.serviceName, model.optString("title"))
        helper.setText(R.id.servicePrice, "￥" + model.optString("selling_price"))
        helper.setText(R.id.serviceVipPrice, model.optString("vip_price"))
        helper.setText(R.id.textCount, "挽回 " + model.optString("views") + " 次损失")
    }

}
