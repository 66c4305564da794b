/*
 * Binds one lawyer search result, a JSONObject, to a row. The row shows avatar, nickname, a
 * sentence of years in practice and people helped, the score, and the specialties. Three click
 * targets start activities from the adapter's context: the phone block opens
 * ConsultMobileOrderPayAct, the message block opens ConsultLawAct, and the whole row opens
 * LawDetailsActivity with the lawyer's id. Listeners are replaced on every bind, so a recycled row
 * acts on the model it currently shows.
 */
package com.wt.richcatcloud.ui.search.adapter

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.wt.richcatcloud.R
import com.wt.richcatcloud.ui.consult.activity.ConsultLawAct
import com.wt.richcatcloud.ui.consult.activity.ConsultMobileOrderPayAct
import com.wt.richcatcloud.ui.search.activity.LawDetailsActivity
import com.wt.richcatcloud.utils.StringUtils
import org.json.JSONObject

class SearchAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.search_item) {

    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: JSONObject) {
        val searchHead = helper!!.getImageView(R.id.searchHead)
        val searchName = helper.getTextView(R.id.searchName)
        val searchContent = helper.getTextView(R.id.searchContent)
        val tvXing = helper.getTextView(R.id.tvXing)
        val textShanchang = helper.getTextView(R.id.textShanChang)
        val tvPhone = helper.getView(R.id.tvPhone) as LinearLayout
        val tvMessage = helper.getView(R.id.tvMessage) as LinearLayout
        val searchLinearLayout = helper.getView(R.id.searchLinearLayout) as LinearLayout

        ImageUtil.getInstance().loadCircleImage(mContext, searchHead, model.optString("headimg"), R.mipmap.user_head)
        searchName.text = model.optString("nickname")
        val licenseYear = model.optString("license_year")
        val helpNum = model.optString("help_num")
        // For example, license_year "8" and help_num "120" give "执业8年，帮助120人".
        // StringUtils.findSearch is then given the colour, this sentence and both values.
        val infoStr = "执业" + licenseYear + "年，帮助" + helpNum + "人"
        searchContent.text = StringUtils.findSearch(Color.parseColor("#2C89F0"), infoStr, licenseYear, helpNum)
        tvXing.text = model.optString("score")    // Score
        textShanchang.text = "擅长： " + model.optString("field_info")

        tvPhone.setOnClickListener {
            // Both consult screens are started without extras, so neither receives this row's
            // data.
            val intent = Intent(mContext, ConsultMobileOrderPayAct::class.java)
            mContext.startActivity(intent)
        }

        tvMessage.setOnClickListener {
            val intent = Intent(mContext, ConsultLawAct::class.java)
            mContext.startActivity(intent)
        }

        searchLinearLayout.setOnClickListener {
            val intent = Intent(mContext, LawDetailsActivity::class.java)
            // The detail screen gets the id as a string under the key id.
            intent.putExtra("id", model.optString("id"))
            mContext.startActivity(intent)
        }
    }

    /**
     * Builds a CALL intent for the model's mobile number. That action dials at once and needs the
     * CALL_PHONE permission granted at run time.
     */
    private fun callPhone(model: JSONObject) {
        mContext.startActivity(Intent("android.intent.action.CALL", Uri.parse("tel:" + model.optString("mobile"))))
    }
}
