/*
 * Shows the details of one question-and-answer record. initData posts the "xuanId" extra and the
 * stored "uid" to the details URL. It parses the reply's "data" field into a LawInfo with Gson,
 * and showData fills the views from it. showData also keeps that object in lawInfo, which the
 * score view's click handler passes to EditScoreActivity, so a tap before the reply arrives sends
 * null.
 */
package com.wt.richcatcloud.ui.member.activity

import android.content.Intent
import com.google.gson.Gson
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.image.ImageUtil
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.info.LawInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import java.io.Serializable
import kotlinx.android.synthetic.main.xuan_details_layout.*
import org.json.JSONObject

class XuanMoneyActivity : ProAct() {

    /**
     * Set only by showData, so it stays null until a request succeeds.
     */
    var lawInfo: LawInfo? = null


    override fun getLayoutId(): Int {
        return R.layout.xuan_details_layout
    }

    override fun initView() {
        ivBack.setImageResource(R.mipmap.pic_back_black)
        tvName.text = "问答详情"
        tvName.setTextColor(resources.getColor(R.color.black))
    }

    override fun initListener() {

        ivBack.setOnClickListener { finish() }

        buttonZiXun.setOnClickListener { onIntent(ChatActivity::class.java) }

        tvXuanScore.setOnClickListener {
            var intent = Intent(this, EditScoreActivity::class.java)
            // The cast throws if LawInfo is not Serializable, while a null lawInfo passes through
            // as a null extra.
            intent.putExtra("data", lawInfo as Serializable?)
            startActivity(intent)
        }
    }

    override fun initData() {
        val userID = SPUtils.getString("uid")

        val xuanId = intent.getStringExtra("xuanId")
        val params = HttpParams()
        params.put("id", xuanId)
        params.put("uid", userID)
        onPostRequestAction(HttpUrls.GET_XUAN_MONEY_DETAILS_URL, params, object : IRequestCallback {
            // Errors are ignored, so the views keep the texts set in initView and the layout.
            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // A missing "data" field gives an empty string here, and the !! in showData then
                // fails on the null that Gson returns for it.
                val data = resObj!!.optString("data")
                val lawInfo = Gson().fromJson(data, LawInfo::class.java)
                showData(lawInfo)

            }

            override fun onRequestFinish() {

            }
        })
    }

    private fun showData(lawInfo: LawInfo?) {
        this.lawInfo = lawInfo

        tvQuestionName.text = lawInfo!!.content
        tvXuanType.text = lawInfo.type1_title + "-" + lawInfo.type2_title
        ImageUtil.getInstance().loadCircleImage(this, imageViewHead, lawInfo.headimg, R.mipmap.user_head)
        tvXuanName.text = lawInfo.nickname
        tvShanChang.text = lawInfo.field_info
        tvXuanContent.text = lawInfo.reply_content
        xuanTime.text = lawInfo.create_time

    }
}
