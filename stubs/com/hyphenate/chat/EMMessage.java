// Replacement for the Hyphenate IM SDK's message (com.hyphenate.chat): a text or custom message of the in-memory IM,
// sent by the user logged in when it was created.
package com.hyphenate.chat;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class EMMessage {
    public enum Type { TXT, CUSTOM }

    public enum ChatType { Chat, GroupChat }

    private final Type type;
    private final String from;
    private ChatType chatType = ChatType.Chat;
    private EMMessageBody body;
    private String to;
    private boolean needGroupAck;
    private final Map<String, JSONObject> attributes = new HashMap<>();

    private EMMessage(Type type) {
        this.type = type;
        from = EMClient.getInstance().getCurrentUser();
    }

    public static EMMessage createSendMessage(Type type) {
        return new EMMessage(type);
    }

    public static EMMessage createTextSendMessage(String content, String to) {
        EMMessage message = new EMMessage(Type.TXT);
        message.body = new EMTextMessageBody(content);
        message.to = to;
        return message;
    }

    public Type getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public void setBody(EMMessageBody body) {
        this.body = body;
    }

    public void setIsNeedGroupAck(boolean needGroupAck) {
        this.needGroupAck = needGroupAck;
    }

    /** The JSON attribute under this key, or null when the message has none. */
    public JSONObject getJSONObjectAttribute(String key) {
        return attributes.get(key);
    }
}
