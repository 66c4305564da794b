// Replacement for EaseUI's input menu styles (com.hyphenate.easeui.modules.chat).
package com.hyphenate.easeui.modules.chat;

public enum EaseInputMenuStyle { DISABLE_VOICE }
