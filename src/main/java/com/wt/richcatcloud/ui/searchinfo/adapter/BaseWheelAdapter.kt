/*
 * Adapts CityInfo items to the wheel picker's WheelAdapter contract: item count, item at an index,
 * and the index of an item.
 */
package com.wt.richcatcloud.ui.searchinfo.adapter

import com.contrarywind.adapter.WheelAdapter
import com.wt.richcatcloud.info.CityInfo

class BaseWheelAdapter : WheelAdapter<CityInfo> {
    override fun getItemsCount(): Int {
        TODO("Not yet implemented")
    }

    override fun getItem(index: Int): CityInfo {
        TODO("Not yet implemented")
    }

    override fun indexOf(o: CityInfo?): Int {
        TODO("Not yet implemented")
    }
}
