/*
 * Loads one reward record and fills the reward detail screen with it. initData starts the request
 * with the current uid and the id from the "xuanId" intent extra. On success, the response's
 * "data" object is kept in rewardInfo and passed to setRewardDetails, which sets the question text
 * and field label. It then shows either the empty image or the replying lawyer's block. Error and
 * finish callbacks do nothing, so a failed request leaves the screen as the layout defines it.
 */
package com.wt.richcatcloud.ui.member.activity

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import org.json.JSONObject

/**
 * 悬赏详情
 */
class RewardDetailsAct : ProAct() {
    override fun getLayoutId(): Int = R.layout.act_reward_details

    override fun initView() {
        setTitle("悬赏详情")
        setToolBarColor(Color.parseColor("#F5F5F5"))
    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.lawyerPushView).setOnClickListener {
            rewardInfo?.optInt("chat_id")
        }
    }

    override fun initData() {
        loadRewardDetailsAction()
    }

    /**
     * Null until the detail request succeeds, then holds the same "data" object that was rendered,
     * so the click listener reads the values currently on screen.
     */
    var rewardInfo: JSONObject? = null

    private fun setRewardDetails(details: JSONObject) {
        // The four leading spaces indent the first line of the question text.
        findViewById<BoldTextView>(R.id.tvLawQuestion).text = "    " + details.optString("content")
        val getTypeTitle = details.optString("type1_title")
        val getSecondTypeTitle1 = details.optString("type2_title")
        // The fallback label is used only when both titles are empty. If just one is present, both
        // are still joined, so "A" and "" give "A-".
        if (getTypeTitle.isEmpty() && getSecondTypeTitle1.isEmpty()) {
            findViewById<MediumTextView>(R.id.mtvTypeTitle).text = "不限领域"
        } else {
            findViewById<MediumTextView>(R.id.mtvTypeTitle).text = getTypeTitle + "-" + getSecondTypeTitle1
        }
        // 是否请求到专家回复
        if (details.optInt("lawyer_id") == 0) {
            findViewById<ImageView>(R.id.empty_img_view).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.empty_img_view).visibility = View.GONE
            ImageUtil.getInstance().loadImage(context, findViewById<BGAImageView>(R.id.lawyerIcon), details.optString("headimg"))
            findViewById<BoldTextView>(R.id.lawyerName).text = details.optString("nickname")
            findViewById<MediumTextView>(R.id.lawyerTypeInfo).text = "擅长：" + details.optString("field_info")
            findViewById<MediumTextView>(R.id.lawyerReplyInfo).text = details.optString("reply_content")
            findViewById<MediumTextView>(R.id.lawyerReplyTime).text = details.optString("create_time")
        }

    }

    /**
     * 获取悬赏详情
     */
    private fun loadRewardDetailsAction() {
        // The record id comes from the "xuanId" string extra of the intent that started this
        // screen.
        val xuanId = intent.getStringExtra("xuanId")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("id", xuanId)
        onPostRequestAction(HttpUrls.GET_XUAN_MONEY_DETAILS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The body is asserted non-null, and the "data" object is passed on without a null
                // check.
                val detailsInfo = jsonObject!!.optJSONObject("data")
                // Stored before rendering so rewardInfo and the views always reflect the same
                // response.
                rewardInfo = detailsInfo
                setRewardDetails(detailsInfo)
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

}
