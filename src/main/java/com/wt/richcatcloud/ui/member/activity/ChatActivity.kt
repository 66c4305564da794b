/*
 * Shows a screen titled with a chat label using chat_layout; its listener and data hooks are
 * empty, and chatFragment is never assigned here.
 */
package com.wt.richcatcloud.ui.member.activity

import com.hyphenate.easeui.modules.chat.EaseChatFragment
import com.wt.richcatcloud.R
import com.wt.richcatcloud.pro.ProAct

class ChatActivity : ProAct() {

    private var chatFragment: EaseChatFragment? = null

    override fun getLayoutId(): Int = R.layout.chat_layout
    override fun initListener() {

    }

    override fun initData() {

    }

    override fun initView() {
        setTitle("聊天界面")
    }
}
