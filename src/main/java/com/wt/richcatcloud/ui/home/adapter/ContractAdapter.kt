/*
 * Binds each contract JSON object to an item_contract row, loading its list_chart image and
 * filling in the title, price and download count; only the itemLayout child reports clicks to the
 * adapter's item-child listener.
 */
package com.wt.richcatcloud.ui.home.adapter

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.wt.richcatcloud.R
import org.json.JSONObject

class ContractAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_contract) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        ImageUtil.getInstance().loadImage(mContext, helper.getImageView(R.id.itemPic), model.optString("list_chart"))
        helper.setText(R.id.titleText, model.optString("title"))
        helper.setText(R.id.priceText, model.optString("selling_price"))
        // A missing amount_downloads gives an empty string, so the label reads " 次下载"; a value of
        // "35" gives "35 次下载".
        helper.setText(R.id.downloadNumText, model.optString("amount_downloads") + " 次下载")
    }
}
