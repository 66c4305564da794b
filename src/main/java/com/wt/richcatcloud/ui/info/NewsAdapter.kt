/*
 * Binds each NewsInfo item of a RecyclerView list into the news_item layout, showing its title, a
 * type-and-views line and a rounded icon.
 */
package com.wt.richcatcloud.ui.info

import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.richcatcloud.R
import com.wt.richcatcloud.model.NewsInfo

class NewsAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<NewsInfo>(recyclerView, R.layout.news_item) {
    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: NewsInfo?) {
        // The non-null assertions throw if the adapter passes a null helper or model.
        val titleTv = helper!!.getTextView(R.id.news_title)
        val infoTv = helper!!.getTextView(R.id.news_info)
        val imageIconIv = helper!!.getImageView(R.id.news_icon)
        titleTv.text = model!!.title
        // content_type 1, 2 or 3 picks the label placed before the view count; for example, type 2
        // with 40 views gives the audio label followed by 40. Any other value leaves the text
        // unchanged.
        when (model.content_type) {
            1 -> infoTv.text = "图文   " + model.views+"人阅读"
            2 -> infoTv.text = "音频   " + model.views+"人阅读"
            3 -> infoTv.text = "视频   " + model.views+"人阅读"
        }
        // The brief field is passed as the icon's image source.
        ImageUtil.getInstance().loadCustRoundCircleImage(mContext, imageIconIv, model.brief, 0)
    }

}
