// Replacement for the Hyphenate IM SDK's message body base (com.hyphenate.chat).
package com.hyphenate.chat;

public abstract class EMMessageBody {
}
