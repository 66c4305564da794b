/*
 * Binds each comment JSON to an item_home_comment row. The reviewing lawyer's avatar, name and
 * score come from the nested lawyer_info object, while the comment text and a time-and-user line
 * come from the top level.
 */
package com.wt.richcatcloud.ui.home.adapter

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.wt.richcatcloud.R
import org.json.JSONObject

class HomeCommentAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_home_comment) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
        // textConsult is a second click target inside the row; the listener tells it apart from
        // itemLayout by view id.
        helper.setItemChildClickListener(R.id.textConsult)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        // An absent or non-object lawyer_info falls back to an empty JSONObject, so the lawyer
        // fields bind as empty strings instead of failing.
        var lawyerInfo = model.optJSONObject("lawyer_info") ?: JSONObject()

        var headImg = helper.getImageView(R.id.lawyerHead)
        ImageUtil.getInstance().loadImage(mContext, headImg, lawyerInfo.optString("headimg"))
        helper.setText(R.id.lawyerName, lawyerInfo.optString("nickname"))
        helper.setText(R.id.scoreNum, lawyerInfo.optString("score"))
        helper.setText(R.id.textRemark, model.optString("content"))
        // With create_time T and username U, the line reads "T 来自U", with no space after 来自.
        var introduce = model.optString("create_time") + " 来自" + model.optString("username")
        helper.setText(R.id.textForm, introduce)
    }
}
