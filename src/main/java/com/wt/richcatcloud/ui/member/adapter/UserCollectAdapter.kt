/*
 * Lists a user's collected items, mixing lawyer cards and article cards in one RecyclerView. Each
 * row's "itemType" decides both the layout and the method that fills it. getItemViewType returns
 * the layout id itself: 1 gives item_collect_lawyer, and any other value gives item_collect_info.
 * fillData repeats the same test, so the two checks must stay in step. Taps on the row and its
 * call, chat and delete areas reach the adapter's item-child click listener.
 */
package com.wt.richcatcloud.ui.member.adapter

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.wt.richcatcloud.R
import com.wt.richcatcloud.pro.ProAct
import org.json.JSONObject

class UserCollectAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<JSONObject>(recyclerView) {


    var mAct:ProAct

    init {
        // The adapter's context must be a ProAct, or this cast throws during construction.
        mAct = mContext as ProAct
    }

    override fun getItemViewType(position: Int): Int {
        val json = getItem(position)
        return if (json.optInt("itemType") == 1){//律师
            R.layout.item_collect_lawyer
        }else{//资讯
            R.layout.item_collect_info
        }
    }

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
        helper.setItemChildClickListener(R.id.callLayout)
        helper.setItemChildClickListener(R.id.chatLayout)
        helper.setItemChildClickListener(R.id.delLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        if (model.optInt("itemType") == 1){//律师
            showLawyerView(helper, position, model)
        }else{
            showInfoView(helper, position, model)
        }
    }


    private fun showLawyerView(helper:BGAViewHolderHelper,position: Int,model: JSONObject){

        val avatar = helper.getImageView(R.id.imgAvatar)
        ImageUtil.getInstance().loadImage(mContext, avatar, model.optString("headimg"))
        helper.setText(R.id.textName,model.optString("nickname"))
        helper.setText(R.id.textYear,model.optString("license_year"))
        helper.setText(R.id.textServiceNum,model.optString("help_num"))
        helper.setText(R.id.textScore,model.optString("score"))
        helper.setText(R.id.textFieldInfo,"擅长：" + model.optString("field_info"))

    }

    private fun showInfoView(helper:BGAViewHolderHelper,position: Int,model: JSONObject){
        helper.setText(R.id.textTitle,model.optString("title"))

        val img = helper.getImageView(R.id.imgOfIndex)
        ImageUtil.getInstance().loadImage(mContext, img, model.optString("thumbnail"))

        // Content type 1 reads "图文" and 2 reads "音频", while any other value, including a missing
        // one, reads "视频".
        val type = when(model.optInt("content_type")){
            1 -> "图文"
            2 -> "音频"
            else -> "视频"
        }
        // For example, content type 1 with "views" of "12" shows "图文  12人阅读".
        helper.setText(R.id.textReadNum,type + "  " + model.optString("views") + "人阅读")
    }

}
