/*
 * Mixes two kinds of row in one list: entries with itemType 1 are question-and-answer rows and all
 * others are news rows. getItemViewType picks the layout and fillData repeats the same test to
 * pick the binder. The two tests must match, or a binder would look up views that are not in the
 * inflated layout. Only itemLayout reports clicks.
 */
package com.wt.richcatcloud.ui.home.adapter

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.wt.richcatcloud.R
import org.json.JSONObject

class HomeRecommendAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView) {

    /**
     * The layout resource id that is returned also serves as the view type, because this adapter
     * is built without a default layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (getItem(position).optInt("itemType") == 1) {
            R.layout.item_home_recommend_q_a
        } else {
            R.layout.item_home_recommend_news
        }
    }

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        if (model.optInt("itemType") == 1) {
            //问答
            showQuestionAndAnswerViews(helper, position, model)
        } else {
            //新闻
            showNewsViews(helper, position, model)
        }
    }

    private fun showQuestionAndAnswerViews(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        helper.setText(R.id.textQuestion, model.optString("content"))
        helper.setText(R.id.textAnswer, "【法律意见】${model.optString("reply_content")}")
    }

    private fun showNewsViews(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        var view = helper.getImageView(R.id.itemPic)
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        var videoPlayerIcon = helper.getImageView(R.id.videoPlayerIcon)
        // Hidden first because holders are reused; only the audio and video branches show it
        // again.
        videoPlayerIcon.visibility = View.GONE
        //title
        helper.setText(R.id.titleText, model.optString("title"))

        //content_type	文章类型 1图文 2音频 其他视频
        var typeName = ""
        // Any content_type other than 1 or 2 is shown as video, including a missing one, which
        // reads as 0.
        when (model.optInt("content_type")) {
            1 -> {
                ImageUtil.getInstance().loadImage(mContext, view, model.optString("thumbnail"))
                typeName = "图文"
            }
            2 -> {
                videoPlayerIcon.setImageResource(R.mipmap.pic_news_audio_img)
                videoPlayerIcon.visibility = View.VISIBLE
                ImageUtil.getInstance().loadImage(mContext, view, model.optString("thumbnail"))
                typeName = "音频"
            }
            else -> {
                videoPlayerIcon.visibility = View.VISIBLE
                ImageUtil.getInstance().loadImage(mContext, view, model.optString("thumbnail"))
                typeName = "视频"
            }
        }
        // For content_type 1 and views "12" this reads "图文  12人阅读", with two spaces after the type
        // name.
        helper.setText(R.id.socialMessage, typeName+"  "+model.optString("views") + "人阅读")
    }
}
