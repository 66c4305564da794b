/*
 * Binds lawyer search results from JSON into rows. Each row shows an avatar, name, license year,
 * help count, score and fields of expertise. Three separate tap targets per row are exposed to the
 * host as item child clicks.
 */
package com.wt.richcatcloud.ui.searchinfo.adapter

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.wt.richcatcloud.R
import org.json.JSONObject

class SearchLawyerAdapter : BGARecyclerViewAdapter<JSONObject> {
    constructor(recyclerView: RecyclerView?) : super(recyclerView, R.layout.item_search_lawyer)

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        // The host's item child click listener tells these three views apart by their view ids.
        helper.setItemChildClickListener(R.id.itemLayout)
        helper.setItemChildClickListener(R.id.createOrderLayout)
        helper.setItemChildClickListener(R.id.chatLayout)
    }


    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val head = helper.getImageView(R.id.imgHead)
        // The avatar is loaded from the URL in "headimg".
        ImageUtil.getInstance().loadImage(mContext, head, model.optString("headimg"))

        // optString returns an empty string for a missing key, so absent fields show blank instead
        // of throwing.
        helper.setText(R.id.textName, model.optString("nickname"))
        helper.setText(R.id.textYear, model.optString("license_year"))
        helper.setText(R.id.textCount, model.optString("help_num"))
        helper.setText(R.id.textScore, model.optString("score"))
        // The fixed label prefix is concatenated before the expertise text.
        helper.setText(R.id.textGood, "擅长：" + model.optString("field_info"))
        helper.setText(R.id.textYear, model.optString("license_year"))
        helper.setText(R.id.textYear, model.optString("license_year"))
        helper.setText(R.id.textYear, model.optString("license_year"))
    }
}
