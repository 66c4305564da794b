// Replacement for the Hyphenate IM SDK's group manager (com.hyphenate.chat): a group is only a conversation id here.
package com.hyphenate.chat;

public class EMGroupManager {
    EMGroupManager() {
    }

    /** Groups only live in memory, so there is nothing to load. */
    public void loadAllGroups() {
    }
}
