/*
 * Binds CommentInfo items into text_item rows, showing each title and styling the row by its
 * state. State 0 gives a grey filled background with grey text, and state 1 a blue framed
 * background with blue text.
 */
package com.wt.richcatcloud.ui.member.adapter

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.richcatcloud.R
import com.wt.richcatcloud.info.CommentInfo

class ClassifyAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<CommentInfo>(recyclerView, R.layout.text_item) {



    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: CommentInfo?) {
        val textView: TextView = helper!!.getTextView(R.id.textView)
        val itemLinear = helper.getView(R.id.itemLinear) as LinearLayout
        textView.text = model!!.title
        // Any other state matches neither branch, so a recycled row keeps the style left by its
        // previous item.
        when(model.state){
            0 -> {
                itemLinear.setBackgroundResource(R.drawable.base_radius_fill_f4f7fb_5)
                textView.setTextColor(Color.parseColor("#6C6C6C"))
            }
            1 -> {
                itemLinear.setBackgroundResource(R.drawable.base_radius_frame_2c89f0_e9f3ff_5)
                textView.setTextColor(Color.parseColor("#2C89F0"))
            }
        }
    }

}
