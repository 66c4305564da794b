/*
 * Reacts to taps on an end row's bubble by deferring to the base handling and then logging a fixed
 * message. The companion create builds an EaseEndChatRow and returns it wrapped in this holder.
 */
package com.wt.richcatcloud.utils.chat.viewholder

import android.view.View
import android.view.ViewGroup
import com.hyphenate.chat.EMCustomMessageBody
import com.hyphenate.chat.EMMessage
import com.hyphenate.easeui.interfaces.MessageListItemClickListener
import com.hyphenate.easeui.viewholder.EaseChatRowViewHolder
import com.valtavia.library.utils.log.HHLog
import com.wt.richcatcloud.utils.chat.chatrow.EaseEndChatRow

class EaseEndViewHolder(itemView: View, itemClickListener: MessageListItemClickListener?) : EaseChatRowViewHolder(itemView, itemClickListener) {


    override fun onBubbleClick(message: EMMessage) {
        // Base handling comes first, so the log line is written only after it returns.
        super.onBubbleClick(message)
        val messageBody = message.body as EMCustomMessageBody
        HHLog.e("点击了结束咨询")
    }

    companion object {
        /**
         * The declared return type is the base holder, so a caller needs a cast to use it as an
         * EaseEndViewHolder, unlike the sibling holders.
         */
        fun create(parent: ViewGroup, isSender: Boolean, itemClickListener: MessageListItemClickListener?): EaseChatRowViewHolder {
            val view = EaseEndChatRow(parent.context,isSender)
            return EaseEndViewHolder(view, itemClickListener)
        }
    }

}
