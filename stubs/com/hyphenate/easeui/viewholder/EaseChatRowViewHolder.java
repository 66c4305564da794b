// Replacement for EaseUI's message view holder (com.hyphenate.easeui.viewholder): binds a message to its EaseChatRow;
// a click on the row reaches onBubbleClick.
package com.hyphenate.easeui.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.interfaces.MessageListItemClickListener;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;

public class EaseChatRowViewHolder extends RecyclerView.ViewHolder {
    private final MessageListItemClickListener itemClickListener;
    private EMMessage message;

    public EaseChatRowViewHolder(View itemView, MessageListItemClickListener itemClickListener) {
        super(itemView);
        this.itemClickListener = itemClickListener;
        itemView.setOnClickListener(v -> onBubbleClick(message));
    }

    public void setData(EMMessage message) {
        this.message = message;
        ((EaseChatRow) itemView).setUpView(message);
    }

    public void onBubbleClick(EMMessage message) {
        if (itemClickListener != null) itemClickListener.onBubbleClick(message);
    }
}
