/*
 * Sets up a list screen with a fixed title and a vertical RecyclerView, and registers refresh and
 * load-more listeners on the surrounding refresh layout.
 */
package com.wt.richcatcloud.ui.vip.activity

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.richcatcloud.R
import com.wt.richcatcloud.pro.ProAct

/**
 * 销售记录列表页
 */
class SellRecordActivity : ProAct() {
    override fun getLayoutId(): Int {
        return R.layout.sell_record_layout
    }

    override fun initView() {
        setTitle("\u9500\u552e\u8bb0\u5f55")
        // A LinearLayoutManager built from only a context stacks items vertically, one per row.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
    }

    override fun initData() {

    }

    override fun initListener() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {

        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {

        }
    }
}
