// Replacement for EaseUI's message click listener (com.hyphenate.easeui.interfaces).
package com.hyphenate.easeui.interfaces;

import com.hyphenate.chat.EMMessage;

public interface MessageListItemClickListener {
    /** Returns true when the click was handled. */
    boolean onBubbleClick(EMMessage message);
}
