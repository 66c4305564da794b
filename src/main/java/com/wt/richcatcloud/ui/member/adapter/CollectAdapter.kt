/*
 * Inflates collect_item for each ServiceInfo but binds no data, so every row shows the layout
 * exactly as inflated.
 */
package com.wt.richcatcloud.ui.member.adapter

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.richcatcloud.R
import com.wt.richcatcloud.info.ServiceInfo

class CollectAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<ServiceInfo>(recyclerView,R.layout.collect_item) {
    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: ServiceInfo?) {
    }
}
