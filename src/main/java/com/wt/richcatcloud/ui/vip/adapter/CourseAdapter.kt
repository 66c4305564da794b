/*
 * Fills each course_item row of a RecyclerView from a CourseInfo, through the BGA adapter base
 * class, which calls fillData once for each bound position.
 */
package com.wt.richcatcloud.ui.vip.adapter

import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.richcatcloud.R
import com.wt.richcatcloud.info.CourseInfo

class CourseAdapter constructor(recyclerView: RecyclerView) : BGARecyclerViewAdapter<CourseInfo>(recyclerView, R.layout.course_item) {
    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: CourseInfo?) {
        // Both helper and model are force-unwrapped, so a null passed in by the base adapter
        // throws a NullPointerException here instead of leaving the row blank.
        val courseImageView: ImageView = helper!!.getImageView(R.id.courseImageView)
        ImageUtil.getInstance().loadImage(mContext, courseImageView, null)
        val tv_courseName = helper.getTextView(R.id.courseName)
        tv_courseName.setText(model!!.title)
        val tv_courseContent = helper.getTextView(R.id.courseText)
        tv_courseContent.setText(model.introduce)
    }

}
