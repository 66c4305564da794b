// Replacement for EaseUI's message row delegate (com.hyphenate.easeui.delegate): decides which messages it shows
// and builds their row and view holder.
package com.hyphenate.easeui.delegate;

import android.view.View;
import android.view.ViewGroup;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.interfaces.MessageListItemClickListener;
import com.hyphenate.easeui.viewholder.EaseChatRowViewHolder;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;

/**
 * onCreateViewHolder builds the row with getEaseChatRow, then passes it and the click listener to
 * createViewHolder.
 */
public abstract class EaseMessageAdapterDelegate<MESSAGE extends EMMessage, VH extends EaseChatRowViewHolder> {
    public abstract boolean isForViewType(MESSAGE item, int position);

    protected abstract EaseChatRow getEaseChatRow(ViewGroup parent, boolean isSender);

    protected abstract VH createViewHolder(View view, MessageListItemClickListener itemClickListener);

    public VH onCreateViewHolder(ViewGroup parent, boolean isSender, MessageListItemClickListener itemClickListener) {
        return createViewHolder(getEaseChatRow(parent, isSender), itemClickListener);
    }
}
