/*
 * Shows he_tong_layout with no view setup, data loading or listeners.
 */
package com.wt.richcatcloud.ui.home.activity

import com.wt.richcatcloud.R
import com.wt.richcatcloud.pro.ProAct

class HeTongActivity : ProAct() {
    override fun getLayoutId(): Int {
        return R.layout.he_tong_layout
    }

    override fun initView() {

    }

    override fun initData() {

    }

    override fun initListener() {

    }
}
