/*
 * Loads one law question using the questionId extra. It fills in the question, category line,
 * lawyer card, reply and a highlighted count from the response. The response object is kept in
 * lawInfo, which the share action and the lawyer link read later. The other buttons open fixed
 * screens without passing data.
 */
package com.wt.richcatcloud.ui.home.activity

import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.consult.activity.ConsultLawAct
import com.wt.richcatcloud.ui.consult.activity.ConsultRewardAct
import com.wt.richcatcloud.ui.member.activity.AdviceBackActivity
import com.wt.richcatcloud.ui.member.activity.ChatActivity
import com.wt.richcatcloud.ui.search.activity.LawDetailsActivity
import com.wt.richcatcloud.utils.dialog.ShareDialog
import com.wt.richcatcloud.utils.wxhelper.share.WechatShare
import org.json.JSONObject

class LawQuestionDetailsActivity : ProAct() {
    override fun getLayoutId(): Int {
        return R.layout.question_details_layout
    }

    override fun initView() {
        setTitle("问答详情")
        setToolBarColor(Color.parseColor("#F5F5F5"))
    }

    override fun initData() {
        // questionId is supplied by the Q&A list row click, and uid is always sent as "1".
        val id=intent.getStringExtra("questionId")
        val httpParams= HttpParams()
        httpParams.put("id",id)
        httpParams.put("uid","1")
        onPostRequestAction(HttpUrls.GET_LAW_QUESTION_URL,
            httpParams,object : IRequestCallback {

                override fun onRequestFinish() {

                }

                override fun onRequestError(resObj: JSONObject?) {
                }

                override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                    // The data object is passed on as is; showData asserts it non-null before
                    // reading fields.
                    val data=resObj!!.optJSONObject("data")
                    showData(data)
                }
            })
    }

    /**
     * Stays null until the detail request succeeds; share and the lawyer link do nothing until a
     * response is loaded.
     */
    var lawInfo:JSONObject?=null
    private fun showData(data: JSONObject?) {
        lawInfo=data
        val tvQuestionDetails=findViewById<BoldTextView>(R.id.tvQuestionDetails)
        // Five leading spaces indent the first line of the question text.
        tvQuestionDetails.text = "     " + data!!.optString("content")
        // With type1_title A, type2_title B and views 12, the line reads A-B  |  12人浏览.
        findViewById<TextView>(R.id.tvQuestionType).text = data.optString("type1_title") +
                "-" + data.optString("type2_title") + "  |  " + data.optString("views") + "人浏览"
        ImageUtil.getInstance().loadCircleImage(this, findViewById<ImageView>(R.id.questionLawHead),data.optString("headimg"),R.mipmap.user_head)
        findViewById<BoldTextView>(R.id.questionLawName).text = data.optString("nickname")
        findViewById<TextView>(R.id.questionShan).text = "擅长：" + data.optString("field_info")
        findViewById<TextView>(R.id.answerContent).text = data.optString("reply_content")
        findViewById<TextView>(R.id.answerTime).text = data.optString("create_time")
        val hintStr = data.optString("views")
        // The prefix before the count is four characters long, so the span from 4 to 4 plus the
        // count's length colours exactly the count. For views 12 it covers characters 4 and 5.
        val totalStr="当前已有"+hintStr+"人，通过咨询律师挽回损失"
        val spannableString=SpannableString(totalStr)
        spannableString.setSpan(
            ForegroundColorSpan(
                resources.getColor(
                    R.color.blue
                )
            ), 4, 4 + hintStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.tvQuestionNum).text = spannableString
        // The same spannable goes to two views, so both show the identical sentence.
        findViewById<MediumTextView>(R.id.questionNum).text=spannableString
    }

    override fun initListener() {
        findViewById<BoldTextView>(R.id.liJieQuestion).setOnClickListener {
            onIntent(ChatActivity::class.java)
        }

        findViewById<Button>(R.id.btMoneyZiXun).setOnClickListener {
            onIntent(ConsultRewardAct::class.java)
        }

        findViewById<Button>(R.id.btNoMoney).setOnClickListener {
            onIntent(ConsultLawAct::class.java)
        }

        findViewById<LinearLayout>(R.id.shareLinear).setOnClickListener {
            share()
        }

        findViewById<LinearLayout>(R.id.adviceLinear).setOnClickListener {
            onIntent(AdviceBackActivity::class.java)
        }

        findViewById<TextView>(R.id.questionLaw).setOnClickListener {
            val intent= Intent(this, LawDetailsActivity::class.java)
            // optString never returns null, so the early return fires only while lawInfo is still
            // null. The lawyer_id value is sent as the id extra.
            intent.putExtra("id",lawInfo?.optString("lawyer_id") ?: return@setOnClickListener)
            startActivity(intent)
        }

    }

    private fun share() {
        // The question content serves as the share title. The WeChat chat share passes it again as
        // the third argument, while the moments share sends only the title and link.
        val shareTitle = lawInfo?.optString("content") ?: return
        val shareDialog = ShareDialog(
            this,
            object : ShareDialog.OnClick {
                override fun shareWechatClick() {
                    WechatShare.shareLinkToWechat(
                        shareTitle,
                        "https://download.example/h5/download_app.html",
                        shareTitle
                    )
                }

                override fun shareWechatCircleClick() {
                    WechatShare.shareLinkToWechatMoments(
                        shareTitle,
                        "https://download.example/h5/download_app.html"
                    )
                }
            })
        shareDialog.show()
    }
}
