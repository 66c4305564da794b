/*
 * Binds each lawyer JSON to an item_home_lawyer row with avatar, score, name, job badge, licence
 * year and help count, then rebuilds a row of field chips from the field_info text. itemLayout and
 * textConsult both report clicks to the item-child listener.
 */
package com.wt.richcatcloud.ui.home.adapter

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import org.json.JSONObject

class HomeLawyerAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_home_lawyer) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
        helper.setItemChildClickListener(R.id.textConsult)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        var img = helper.getImageView(R.id.lawyerHead)
        ImageUtil.getInstance().loadImage(mContext, img, model.optString("headimg"))
        helper.setText(R.id.scoreNum, model.optString("score"))
        helper.setText(R.id.lawyerName, model.optString("nickname"))
        val textGrade = helper.getTextView(R.id.textGrade)
        // The badge always uses the lawyer_grade1 background; only its text changes with job.
        textGrade.setBackgroundResource(R.drawable.lawyer_grade1)
        textGrade.text = model.optString("job")

        helper.setText(R.id.textYear, model.optString("license_year") + "年")
        helper.setText(R.id.textCount, model.optString("help_num"))


        var fieldsLayout:LinearLayout = helper.getView(R.id.fieldsLayout) as LinearLayout
        // Clearing first is needed because holders are reused; without it, each rebind would add
        // chips on top of those left by the previous row.
        fieldsLayout.removeAllViews()
        //处理擅长领域
        var fieldInfo = model.optString("field_info")
        var fieldLength = fieldInfo.length
        if(fieldLength > 0){
            fieldsLayout.visibility = View.VISIBLE
            // Fields are split on the 、 separator and one chip is inflated for each piece. "合同、劳动"
            // gives two chips, and text with no 、 gives a single chip.
            var list = fieldInfo.split("、")
            list.forEach{
                var fieldItem = View.inflate(mContext, R.layout.item_home_lawyer_field, null)
                val textTitle = fieldItem.findViewById<MediumTextView>(R.id.textTitle)
                textTitle.setText(it)
                fieldsLayout.addView(fieldItem)
            }
        }else{
            // Empty or missing field_info hides the chip area entirely, so no blank gap is left in
            // the row.
            fieldsLayout.visibility = View.GONE
        }
    }
}
