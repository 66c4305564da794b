/*
 * Binds coupon rows for a RecyclerView using the you_hui_item layout: fillData copies each
 * UserInfo's title, remark, validtime_text and money into text views with fixed Chinese prefixes,
 * then uses coupon_status_text to choose the status label and its background drawable.
 */
package com.wt.richcatcloud.ui.member.adapter

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.wt.richcatcloud.R
import com.wt.richcatcloud.info.UserInfo

/**
 * 优惠券
 */
class YouHuiAdapter (recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<UserInfo>(
        recyclerView,
        R.layout.you_hui_item
    ) {

    /**
     * Both helper and model are force-unwrapped, so the adapter must only be given non-null items.
     */
    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: UserInfo?) {
        helper!!.getTextView(R.id.tvYouHuiName).text = model!!.title
        helper.getTextView(R.id.tvYouHuiType).text = "适用: "+model.remark
        helper.getTextView(R.id.tvYouHuiTime).text = "有效期至: "+model.validtime_text
        // money is appended as-is after the yen sign, e.g. 20 shows as ￥20.
        helper.getTextView(R.id.tvYouHuiNum).text = "￥"+model.money

        val tvYouHuiUse = helper.getTextView(R.id.tvYouHuiUse)
        // These two status strings set the button. Any other value shows its own text on the
        // gray background.
        when ( model.coupon_status_text ) {
            "未使用"-> {
                tvYouHuiUse.text = "未使用"
                tvYouHuiUse.background = mContext.resources.getDrawable(R.drawable.red_kuang_bg)
            }
            "已使用"-> {
                tvYouHuiUse.text = "已使用"
                tvYouHuiUse.background = mContext.resources.getDrawable(R.drawable.gray_circle)
            }
            else -> {
                tvYouHuiUse.text = model.coupon_status_text
                tvYouHuiUse.background = mContext.resources.getDrawable(R.drawable.gray_circle)
            }
        }

    }

}
