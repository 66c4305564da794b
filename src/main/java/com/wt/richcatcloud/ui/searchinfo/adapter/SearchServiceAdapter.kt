/*
 * Binds ServiceInfo items into search result rows showing an image, title, price and VIP price.
 * The caption line depends on a mode code set by the host: one format reports how many losses were
 * recovered and the other reports a download count, both built from the same views field.
 */
package com.wt.richcatcloud.ui.searchinfo.adapter

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.wt.richcatcloud.R
import com.wt.richcatcloud.info.ServiceInfo

class SearchServiceAdapter : BGARecyclerViewAdapter<ServiceInfo> {
    constructor(recyclerView: RecyclerView) : super(recyclerView, R.layout.search_service_item)

    // 1 = service, 2 = contract download
    var serviceOrHeTong = 0

    /**
     * Both parameters are force-unwrapped, so a null helper or model throws here.
     */
    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: ServiceInfo?) {
        val head = helper!!.getView(R.id.imgHead) as ImageView
        val title = helper.getTextView(R.id.ssTvName)
        val price = helper.getTextView(R.id.ssTvMoney)
        val vip_price = helper.getTextView(R.id.ssTvVipMoney)
        val text = helper.getTextView(R.id.ssTvText)

        ImageUtil.getInstance().loadCustRoundCircleImage(mContext, head, model!!.list_chart, 0)
        title.text = model.title
        price.text = model.selling_price
        vip_price.text = model.vip_price
        // Any code other than 1 or 2 leaves the caption as the layout or an earlier bind left it.
        when (serviceOrHeTong) {
            1 -> {
                text.text = "挽回 ${model.views} 次损失"
            }
            2 -> {
                text.text = "${model.views} 次下载"
            }
        }

    }

    /**
     * Has the same effect as assigning serviceOrHeTong directly.
     */
    fun setCode(code: Int) {
        this.serviceOrHeTong = code
    }
}
