/*
 * Draws category choices as fixed-width text chips, one for each ClassifyInfo, and styles each
 * chip by its chooseType.
 */
package com.wt.richcatcloud.ui.home.adapter

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.info.ClassifyInfo

class TextChooseAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<ClassifyInfo>(recyclerView, R.layout.text_item) {
    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: ClassifyInfo?) {

        val itemLayout = helper!!.getView(R.id.itemLinear) as LinearLayout
        val phoneWidth = App.getPhoneWidth()
        // The width is a quarter of App.getPhoneWidth() minus 20, so a reported width of 1080
        // gives cells 250 wide.
        itemLayout.layoutParams.width = phoneWidth / 4 - 20
        val textView = helper.getTextView(R.id.textView)
        textView.text = model!!.title
        textView.setTextColor(mContext.resources.getColor(R.color.gray))
        // Only 0 and 1 pick a background; any other value leaves whatever background the recycled
        // view already had.
        when (model.chooseType) {
            0 -> {
                itemLayout.setBackgroundResource(R.drawable.gray_circle)
            }
            1 -> {
                itemLayout.setBackgroundResource(R.drawable.blue_kuang_circle)
            }
        }
    }
}
