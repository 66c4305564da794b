/*
 * Renders a chat message as a lawyer profile card, showing the avatar, nickname, help count, score
 * and practice fields from the message's "product_info" JSON attribute, and opens
 * LawDetailsActivity when tapped. onInflateView attaches the card layout to the row first, so that
 * the later lookups in onFindViewById and onSetUpView find their views. The tap handler reads the
 * attribute again when it is tapped.
 */
package com.wt.richcatcloud.utils.chat.chatrow

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.hyphenate.easeui.widget.chatrow.EaseChatRow
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.ui.search.activity.LawDetailsActivity

class EaseLawyerCardChatRow : EaseChatRow {

    constructor(context: Context, isSender: Boolean) : super(context, isSender)

    override fun onInflateView() {
        inflater.inflate(
            R.layout.ease_row_message_lawyer_card,
            this
        )
    }

    override fun onFindViewById() {
        findViewById<LinearLayout>(R.id.lawyerLayout).setOnClickListener {
            //点击消息
            var info = message!!.getJSONObjectAttribute("product_info")
            var intent = Intent(context, LawDetailsActivity::class.java)
            // The lawyer id goes straight into the intent as an "id" extra, not in a separate
            // Bundle.
            intent.putExtra("id", info.optString("id"))
            context.startActivity(intent)
        }
    }

    override fun onSetUpView() {
        // Hides defaultLayout so only the profile card is shown.
        findViewById<LinearLayout>(R.id.defaultLayout).visibility=View.GONE
        var info = message!!.getJSONObjectAttribute("product_info")
        if (info != null) {
            // The avatar URL comes from "headimg", and the view is passed as a plain ImageView to
            // the shared ImageUtil instance.
            ImageUtil.getInstance().loadImage(
                context,
                findViewById<BGAImageView>(R.id.imgHeader) as ImageView,
                info.optString("headimg")
            )
            findViewById<BoldTextView>(R.id.textNickName).text= info?.optString("nickname")
            // optString turns numeric JSON values into text, so a help_num of 12 shows as "12".
            findViewById<BoldTextView>(R.id.textHelpCount).text= info?.optString("help_num")
            findViewById<BoldTextView>(R.id.textScore).text= info?.optString("score")
            // The fixed label "擅长：" comes before the field text, and the label shows alone when
            // "field_info" is missing.
            findViewById<MediumTextView>(R.id.textField).text= "擅长："+info?.optString("field_info")
        }
    }
}
