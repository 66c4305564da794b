/*
 * Binds one review, held as a JSONObject, to a row showing avatar, user name, time, star rating
 * and text. The public code field selects the row background. It is 0 by default for the
 * gray_circle drawable and 1 for plain white, and it is read again each time a row is bound.
 */
package com.wt.richcatcloud.ui.search.adapter

import android.widget.LinearLayout
import android.widget.RatingBar
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.wt.richcatcloud.R
import org.json.JSONObject

class CommentAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.comment_item_layout) {
    var code = 0
    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: JSONObject?) {
        val head = helper!!.getImageView(R.id.commentItemHead)
        val name = helper.getTextView(R.id.commentName)
        val time = helper.getTextView(R.id.commentTime)
        val ratingBar = helper.getView(R.id.commentRating) as RatingBar
        val content = helper.getTextView(R.id.commentContent)
        ImageUtil.getInstance().loadCircleImage(mContext, head, model!!.optString("headimg"), R.mipmap.user_head)
        name.text = model.optString("username")
        time.text = model.optString("create_time")
        // optDouble parses numeric strings, so a score of "4.5" sets the bar to 4.5. It yields NaN
        // when the key is absent or not numeric.
        ratingBar.rating = model.optDouble("score").toFloat()
        content.text = model.optString("content")
        val linearLayout = helper.getView(R.id.commentLayout) as LinearLayout
        // Any other code value leaves the background as the layout, or a recycled row, last set
        // it.
        when (code) {
            0 -> linearLayout.setBackgroundResource(R.drawable.gray_circle)
            1 -> linearLayout.setBackgroundColor(mContext.resources.getColor(R.color.white))
        }
    }

}
