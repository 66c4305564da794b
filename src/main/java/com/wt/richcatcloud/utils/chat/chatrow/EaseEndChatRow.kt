/*
 * Shows a chat row holding only the fixed end-of-consultation text "咨询结束", with no tap action and
 * no content taken from the message.
 */
package com.wt.richcatcloud.utils.chat.chatrow

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.hyphenate.chat.EMCustomMessageBody
import com.hyphenate.easeui.widget.chatrow.EaseChatRow
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R

class  EaseEndChatRow : EaseChatRow {

    constructor(context: Context, isSender: Boolean) : super(context, isSender)

    override fun onInflateView() {
        inflater.inflate(
            R.layout.ease_row_message_end,
            this
        )
    }

    /**
     * Nothing is wired here, because this row has no clickable part.
     */
    override fun onFindViewById() {

    }

    public override fun onSetUpView() {
        // Hides defaultLayout so only the end notice remains visible.
        findViewById<LinearLayout>(R.id.defaultLayout).visibility= View.GONE
        var info = (message!!.getBody() as EMCustomMessageBody).params
        var textEndTips=findViewById<MediumTextView>(R.id.textEndTips)
        // The text is constant, so every end message looks the same.
        textEndTips!!.setText("咨询结束")
    }
}
