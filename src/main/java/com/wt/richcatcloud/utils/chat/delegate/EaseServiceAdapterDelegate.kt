/*
 * Handles custom messages with the event "serviceInfo". isForViewType filters for them,
 * getEaseChatRow creates an EaseServiceChatRow for the sender or receiver layout, and
 * createViewHolder packages the view with the click listener as an EaseServiceViewHolder.
 */
package com.wt.richcatcloud.utils.chat.delegate

import android.view.View
import android.view.ViewGroup
import com.hyphenate.chat.EMCustomMessageBody
import com.hyphenate.chat.EMMessage
import com.hyphenate.easeui.delegate.EaseMessageAdapterDelegate
import com.hyphenate.easeui.interfaces.MessageListItemClickListener
import com.hyphenate.easeui.viewholder.EaseChatRowViewHolder
import com.hyphenate.easeui.widget.chatrow.EaseChatRow
import com.wt.richcatcloud.utils.chat.chatrow.EaseServiceChatRow
import com.wt.richcatcloud.utils.chat.viewholder.EaseServiceViewHolder

class EaseServiceAdapterDelegate : EaseMessageAdapterDelegate<EMMessage, EaseChatRowViewHolder>() {
    override fun isForViewType(item: EMMessage?, position: Int): Boolean {
        // Evaluation stops at the type test for non-custom messages, so the cast never runs on
        // them. A null item fails at !! first.
        return item!!.type == EMMessage.Type.CUSTOM && (item.body as EMCustomMessageBody).event() == "serviceInfo"
    }

    override fun getEaseChatRow(parent: ViewGroup, isSender: Boolean): EaseChatRow {
        return EaseServiceChatRow(parent.context,isSender)
    }

    override fun createViewHolder(
        view: View,
        itemClickListener: MessageListItemClickListener
    ): EaseChatRowViewHolder {
        return EaseServiceViewHolder(view, itemClickListener)
    }


}
