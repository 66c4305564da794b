/*
 * Renders a chat message as a service card with title, two time-related texts and price, read from
 * the message's "product_info" JSON attribute, and opens ServiceDetailsActivity with the service
 * id when tapped. The layout attached in onInflateView must exist before the click handler is
 * wired and the fields are filled. The handler rereads the attribute at tap time.
 */
package com.wt.richcatcloud.utils.chat.chatrow

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import com.hyphenate.easeui.widget.chatrow.EaseChatRow
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.ui.home.activity.ServiceDetailsActivity

class EaseServiceChatRow : EaseChatRow {

    constructor(context: Context, isSender: Boolean) : super(context, isSender)

    override fun onInflateView() {
        inflater.inflate(
            R.layout.ease_row_message_service,
            this
        )
    }

    override fun onFindViewById() {
        findViewById<LinearLayout>(R.id.serviceLayout).setOnClickListener {
            //点击消息
            var info = message!!.getJSONObjectAttribute("product_info")
            var intent = Intent(context, ServiceDetailsActivity::class.java)
            // The id goes straight into the intent under "serviceId", and it is an empty string
            // when "id" is absent.
            intent.putExtra("serviceId",info.optString("id"))
            context.startActivity(intent)
        }
    }

    override fun onSetUpView() {
        // Hides defaultLayout so only the service card fields show.
        findViewById<LinearLayout>(R.id.defaultLayout).visibility= View.GONE
        var info = message!!.getJSONObjectAttribute("product_info")
        if (info != null) {
            findViewById<BoldTextView>(R.id.textTitle).text= info?.optString("title")
            // textType is filled from "time_limit_text" and textTimeLimit from "limit_time_text",
            // two separate keys.
            findViewById<MediumTextView>(R.id.textType).text= info?.optString("time_limit_text")
            findViewById<MediumTextView>(R.id.textTimeLimit).text= info?.optString("limit_time_text")
            // A price of "50" shows as "￥50", and a missing price leaves only "￥".
            findViewById<BoldTextView>(R.id.textPrice).text= "￥"+info?.optString("selling_price")
        }
    }
}
