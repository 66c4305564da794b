/*
 * Renders one catalog row per JSONObject: the title, a video or audio label with its view count,
 * and one of three exclusive indicators (status text, lock, or studying). Every indicator is set
 * to GONE before the model is read, so a recycled row never keeps the previous item's state. The
 * studying indicator, driven by isPlay, overrides whatever the status switch chose.
 */
package com.wt.richcatcloud.ui.vip.adapter

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.wt.richcatcloud.R

import org.json.JSONObject

class CourseCatalogAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_course_catalog) {
    /**
     * Registers itemLayout for child clicks, so a tap on the whole row goes to the item-child
     * click listener set on this adapter.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }
    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        helper.setText(R.id.titleTextView, model.optString("title"))
        var typeStr = "视频  "
        // Any type other than 1 is labelled as video, including a missing key, because optInt
        // returns 0 for it.
        if (model.optInt("type") == 1){
            typeStr = "音频  "
        }
        helper.setText(R.id.infoTextView, typeStr+ "${model.optString("views")}人学习")
        //===============set status==================
        val layout_status = helper.getView(R.id.statusLayout) as LinearLayout
        layout_status.visibility = View.GONE
        val tv_status = helper.getTextView(R.id.statusTextView)
        val layout_lock = helper.getView(R.id.lockLayout) as LinearLayout
        layout_lock.visibility = View.GONE
        // A missing or unlisted status, such as 0, falls through to the grey replay text.
        when (model.optInt("status",0)) {
            1 -> {
//                免费学习
                layout_status.visibility = View.VISIBLE
                tv_status.text = "免费学习"
                tv_status.setTextColor(Color.parseColor("#2C89F0"))
            }
            2 -> {
                layout_lock.visibility = View.VISIBLE
            }
            3 -> {
//                立即学习
                layout_status.visibility = View.VISIBLE
                tv_status.text = "立即学习"
                tv_status.setTextColor(Color.parseColor("#2C89F0"))
            }
            else ->{
//                看回播
                layout_status.visibility = View.VISIBLE
                tv_status.text = "看回播"
                tv_status.setTextColor(Color.parseColor("#6C6C6C"))
            }
        }
        val layout_studying = helper.getView(R.id.studyingLayout) as LinearLayout
        layout_studying.visibility = View.GONE
        val isPlaying = model.optBoolean("isPlay",false)
        if (isPlaying){
            layout_status.visibility = View.GONE
            layout_lock.visibility = View.GONE
            layout_studying.visibility = View.VISIBLE
        }
    }
}
