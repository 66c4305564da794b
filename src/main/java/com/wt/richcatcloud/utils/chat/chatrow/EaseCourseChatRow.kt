/*
 * Renders a chat message as a course card with title, lecturer, category and price, all read from
 * the message's "product_info" JSON attribute, and opens CourseDetailsAct with the course id when
 * tapped. onInflateView must attach the layout before the other hooks look up its views. The click
 * handler reads the attribute again on each tap rather than keeping the one used for display.
 */
package com.wt.richcatcloud.utils.chat.chatrow

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.hyphenate.easeui.widget.chatrow.EaseChatRow
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.ui.home.activity.CourseDetailsAct

class  EaseCourseChatRow : EaseChatRow {

    constructor(context: Context, isSender: Boolean) : super(context, isSender)

    override fun onInflateView() {
        inflater.inflate(
            R.layout.ease_row_message_course,
            this
        )
    }

    override fun onFindViewById() {
        // The attribute is read at tap time, and the handler returns early when the message has no
        // "product_info", so tapping such a row does nothing.
        findViewById<LinearLayout>(R.id.courseLayout).setOnClickListener {
            //点击消息
            var info = message!!.getJSONObjectAttribute("product_info") ?: return@setOnClickListener
            var intent = Intent(context, CourseDetailsAct::class.java)
            val bundle = Bundle()
            // The id is passed in a Bundle under "courseId", and it is an empty string if the JSON
            // has no "id".
            bundle.putString("courseId",info.optString("id"))
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }

    override fun onSetUpView() {
        // Hides defaultLayout so that only the course card shows.
        findViewById<LinearLayout>(R.id.defaultLayout).visibility= View.GONE
        var info = message!!.getJSONObjectAttribute("product_info")
        if (info != null) {
            findViewById<BoldTextView>(R.id.textTitle).text= info?.optString("title")
            findViewById<MediumTextView>(R.id.textLawyer).text= info?.optString("lecturer")
            var levelOneName= info?.optString("one_level_type_text")
            var levelTwoName= info.optString("two_level_type_text")
           // The dash is added only for a non-empty second level: "Civil" with "Contracts" gives
           // "Civil-Contracts", and "Civil" with an empty second level gives "Civil".
           if(levelTwoName.length>0){
               levelTwoName="-$levelTwoName"
           }
            findViewById<MediumTextView>(R.id.textType).setText(levelOneName+levelTwoName)
            // A missing "selling_price" leaves just the "￥" sign, because optString returns an
            // empty string.
            findViewById<BoldTextView>(R.id.textPrice).setText("￥"+info.optString("selling_price"))
        }
    }
}
