// Replacement for EaseUI's input menu (com.hyphenate.easeui.modules.chat): a text field and a send button; the menu is
// its own primary menu, as it has no voice, emoji or extension parts.
package com.hyphenate.easeui.modules.chat;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.hyphenate.easeui.modules.chat.interfaces.IChatPrimaryMenu;

public class EaseChatInputMenu extends LinearLayout implements IChatPrimaryMenu {

    EaseChatInputMenu(Context context, EaseChatLayout chatLayout) {
        super(context);
        EditText input = new EditText(context);
        Button send = new Button(context);
        send.setText("发送");
        send.setOnClickListener(v -> {
            String text = input.getText().toString();
            if (text.trim().isEmpty()) return;
            chatLayout.sendTextMessage(text);
            input.setText("");
        });
        addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(send, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public IChatPrimaryMenu getPrimaryMenu() {
        return this;
    }

    /** Text input is all this menu has, so no style hides anything. */
    @Override
    public void setMenuShowType(EaseInputMenuStyle style) {
    }
}
