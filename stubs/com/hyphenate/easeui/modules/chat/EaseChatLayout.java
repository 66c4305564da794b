// Replacement for EaseUI's chat layout (com.hyphenate.easeui.modules.chat): the message list above a text input menu;
// messages sent through it go into the conversation and appear in the list.
package com.hyphenate.easeui.modules.chat;

import android.content.Context;
import android.widget.LinearLayout;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

public class EaseChatLayout extends LinearLayout {
    private final EaseChatMessageListLayout messageListLayout;
    private final EaseChatInputMenu inputMenu;
    private String conversationId;
    private EMMessage.ChatType chatType;

    public EaseChatLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        messageListLayout = new EaseChatMessageListLayout(context);
        inputMenu = new EaseChatInputMenu(context, this);
        addView(messageListLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(inputMenu, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    void init(String conversationId, EMMessage.ChatType chatType) {
        this.conversationId = conversationId;
        this.chatType = chatType;
        messageListLayout.init(conversationId);
    }

    public EaseChatMessageListLayout getChatMessageListLayout() {
        return messageListLayout;
    }

    public EaseChatInputMenu getChatInputMenu() {
        return inputMenu;
    }

    /** Target language of message translation; this IM does not translate, so it has no effect. */
    public void setTargetLanguageCode(String languageCode) {
    }

    public void sendMessage(EMMessage message) {
        message.setChatType(chatType);
        EMClient.getInstance().chatManager().sendMessage(message);
        messageListLayout.refreshMessages();
    }

    void sendTextMessage(String text) {
        sendMessage(EMMessage.createTextSendMessage(text, conversationId));
    }
}
