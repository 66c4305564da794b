// Replacement for EaseUI's message list (com.hyphenate.easeui.modules.chat): a conversation's messages in a RecyclerView
// inside a SmartRefreshLayout (pulling down reloads the conversation); avatar and text size settings apply to text rows.
package com.hyphenate.easeui.modules.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hyphenate.chat.EMClient;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public class EaseChatMessageListLayout extends FrameLayout {
    public final SmartRefreshLayout srlRefresh;
    private final RecyclerView rvList;
    private final EaseMessageAdapter messageAdapter = new EaseMessageAdapter();
    private String conversationId;

    public EaseChatMessageListLayout(Context context) {
        super(context);
        rvList = new RecyclerView(context);
        rvList.setLayoutManager(new LinearLayoutManager(context));
        rvList.setAdapter(messageAdapter);
        srlRefresh = new SmartRefreshLayout(context);
        srlRefresh.setRefreshContent(rvList);
        srlRefresh.setOnRefreshListener(layout -> {
            refreshMessages();
            layout.finishRefresh();
        });
        addView(srlRefresh, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    void init(String conversationId) {
        this.conversationId = conversationId;
        refreshMessages();
    }

    /** Shows the conversation's messages and scrolls to the newest. */
    void refreshMessages() {
        messageAdapter.setData(EMClient.getInstance().chatManager().getConversation(conversationId).getAllMessages());
        if (messageAdapter.getItemCount() > 0) rvList.scrollToPosition(messageAdapter.getItemCount() - 1);
    }

    public void setAvatarDefaultSrc(Drawable src) {
        messageAdapter.avatarDefaultSrc = src;
        messageAdapter.notifyDataSetChanged();
    }

    /** 1 shows avatars round, any other value square. */
    public void setAvatarShapeType(int shapeType) {
        messageAdapter.avatarShapeType = shapeType;
        messageAdapter.notifyDataSetChanged();
    }

    /** Text size of text messages in pixels. */
    public void setItemTextSize(int textSize) {
        messageAdapter.itemTextSize = textSize;
        messageAdapter.notifyDataSetChanged();
    }

    public EaseMessageAdapter getMessageAdapter() {
        return messageAdapter;
    }
}
