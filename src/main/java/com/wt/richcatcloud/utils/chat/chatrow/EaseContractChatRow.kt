/*
 * Renders a chat message as a contract card, taking its title, category and price from the
 * message's "product_info" JSON attribute, and opens ContractInfoAct when tapped. The views looked
 * up in onFindViewById and onSetUpView exist only after onInflateView has attached the layout to
 * this row. The click handler reads the attribute again at tap time, so it uses whichever message
 * the row holds then.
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
import com.wt.richcatcloud.ui.home.activity.ContractInfoAct

class  EaseContractChatRow : EaseChatRow {

    constructor(context: Context, isSender: Boolean) : super(context, isSender)

    /**
     * Passing this row as the parent makes the layout's views children of the row, so later
     * findViewById calls on the row find them.
     */
    override fun onInflateView() {
        inflater.inflate(
            R.layout.ease_row_message_contract,
            this
        )
    }

    override fun onFindViewById() {
        findViewById<LinearLayout>(R.id.bubble).setOnClickListener {
            //点击消息
            var info = message!!.getJSONObjectAttribute("product_info")
            val bundle = Bundle()
            // The contract id goes under the "contractId" key, and optString gives an empty string
            // when "id" is absent.
            bundle.putString("contractId",info.optString("id"))
            val intent = Intent(context, ContractInfoAct::class.java)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }

    override fun onSetUpView() {
        // Hides the defaultLayout section so only the card fields are visible.
        findViewById<LinearLayout>(R.id.defaultLayout).visibility= View.GONE
        var info = message!!.getJSONObjectAttribute("product_info")
        if (info != null) {
            findViewById<BoldTextView>(R.id.textTitle).text= info?.optString("title")
            var levelOneName= info?.optString("one_level_type_text")
            var levelTwoName= info.optString("two_level_type_text")
            // A dash is added only when there is a second level, so "Labor" and "Dismissal" show
            // as "Labor-Dismissal", while an empty second level leaves just "Labor".
            if(levelTwoName.length>0){
                levelTwoName="-$levelTwoName"
            }
            findViewById<MediumTextView>(R.id.textType).setText(levelOneName+levelTwoName)
            // A price of "199" shows as "￥199", and a missing price shows as "￥" alone.
            findViewById<BoldTextView>(R.id.textPrice).setText("￥"+info.optString("selling_price"))
        }
    }
}
