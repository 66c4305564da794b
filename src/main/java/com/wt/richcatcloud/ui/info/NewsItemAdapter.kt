/*
 * Binds each news entry, held as a JSONObject, to the item_news row layout. The whole row is
 * registered as a clickable child, so the hosting screen receives taps through its item-child
 * click listener.
 */
package com.wt.richcatcloud.ui.info

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.richcatcloud.R

import org.json.JSONObject

class NewsItemAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<JSONObject>(
    recyclerView, R.layout.item_news) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val mImageView = helper.getImageView(R.id.newsImg)
        val playIconImg = helper.getImageView(R.id.playIconImg)
        // Rows are recycled, so the play icon is reset to hidden on every bind, and only
        // content_type 3 shows it again.
        playIconImg.setVisibility(View.GONE)
        val news_type = model.optInt("content_type")
        // content_type 2 shows a bundled image and never loads the thumbnail. A missing
        // content_type reads as 0 and falls to the else branch.
        when (news_type) {
            2 -> mImageView.setImageResource(R.mipmap.pic_news_audio_img)
            3 -> {
                playIconImg.setVisibility(View.VISIBLE)
                ImageUtil.getInstance()
                    .loadImage(mContext, mImageView, model.optString("thumbnail"))
            }
            else -> ImageUtil.getInstance()
                .loadImage(mContext, mImageView, model.optString("thumbnail"))
        }
        helper.setText(R.id.titleText, model.optString("title"))
        helper.setText(R.id.descText,
            model.optString("content_type_title") + "  " + model.optString("views") + "人阅读")
    }

}
