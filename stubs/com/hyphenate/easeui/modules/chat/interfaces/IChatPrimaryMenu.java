// Replacement for EaseUI's primary input menu interface (com.hyphenate.easeui.modules.chat.interfaces).
package com.hyphenate.easeui.modules.chat.interfaces;

import com.hyphenate.easeui.modules.chat.EaseInputMenuStyle;

public interface IChatPrimaryMenu {
    void setMenuShowType(EaseInputMenuStyle style);
}
