// Replacement for the Hyphenate IM SDK's chat manager (com.hyphenate.chat): conversations kept in memory by id.
package com.hyphenate.chat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EMChatManager {
    private final Map<String, EMConversation> conversations = new ConcurrentHashMap<>();

    EMChatManager() {
    }

    /** Conversations only live in memory, so there is nothing to load. */
    public void loadAllConversations() {
    }

    /** The conversation with this id, created empty on first use. */
    public EMConversation getConversation(String id) {
        return conversations.computeIfAbsent(id, k -> new EMConversation());
    }

    /** Appends the message to the conversation named by its receiver. */
    public void sendMessage(EMMessage message) {
        getConversation(message.getTo()).messages.add(message);
    }
}
