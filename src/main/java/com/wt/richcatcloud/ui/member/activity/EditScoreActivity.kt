/*
 * Collects three star ratings and a written comment about a record passed in by intent, posts
 * them, and closes the screen on success. initData reads the LawInfo from the "data" extra into
 * info and fills the header views. Each rating bar's listener relabels its own text view through
 * checkStartTextType. The submit button runs submitComment, which checks the inputs in order and
 * builds the request from the ratings plus lawyer_id and id taken from info. Submitting therefore
 * relies on initData having stored info first.
 */
package com.wt.richcatcloud.ui.member.activity

import android.widget.ImageView
import android.widget.TextView

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.info.LawInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct

import org.json.JSONObject

import per.wsj.library.AndRatingBar

class EditScoreActivity : ProAct() {

    /**
     * Holds the record from the "data" extra; submitComment dereferences it with !!, so it throws
     * while still null.
     */
    var info: LawInfo? = null

    override fun initView() {
        setTitle("服务评分")
    }

    override fun initListener() {
        // Each bar has its own label view: bar 1 uses commentText1, and bars 2 and 3 use
        // commentTv2 and commentTv3.
        findViewById<AndRatingBar>(R.id.commentRating1).setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
            val view = findViewById<BoldTextView>(R.id.commentText1)
            checkStartTextType(view,rating)
        }
        findViewById<AndRatingBar>(R.id.commentRating2).setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
            val view = findViewById<BoldTextView>(R.id.commentTv2)
            checkStartTextType(view,rating)
        }
        findViewById<AndRatingBar>(R.id.commentRating3).setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
            val view = findViewById<BoldTextView>(R.id.commentTv3)
            checkStartTextType(view,rating)
        }
        findViewById<MediumTextView>(R.id.btnSubmit).setOnClickListener {
            submitComment()
        }
    }

    /**
     * Picks a label by exact comparison: 0 clears the text, and 3, 4 and 5 each get their own
     * words. Every other value, such as 1, 2 or a half step like 3.5, falls to the last branch.
     */
    private fun checkStartTextType(textView : TextView,rating : Float){
        if(rating == 0f){
            textView.text = ""
        }else if(rating==3f){
            textView.text = "一般"
        }else if(rating==4f){
            textView.text = "很好"
        }else if(rating==5f){
            textView.text = "非常好"
        }else{
            textView.text = "差"
        }
    }

    private fun submitComment(){
        // toInt truncates, so a bar at 0.5 counts as 0 and fails the check below.
        val speed = findViewById<AndRatingBar>(R.id.commentRating1).rating.toInt()
        val service = findViewById<AndRatingBar>(R.id.commentRating2).rating.toInt()
        val major = findViewById<AndRatingBar>(R.id.commentRating3).rating.toInt()
        val content = findViewById<MediumEditView>(R.id.commentEditText).text.toString()

        // The checks run in this order and stop at the first rating still at zero, so only one
        // prompt shows per tap.
        if(speed == 0){
            showToast("请评分响应速度")
            return
        }

        if(service == 0){
            showToast("请评分服务态度")
            return
        }

        if(major == 0){
            showToast("请评分专业能力")
            return
        }

        // Only an exactly empty string is rejected; text made only of spaces passes.
        if(content == ""){
            showToast("请编写评论信息")
            return
        }

        val params = HttpParams()
        params.put("type","1")
        params.put("uid",getUid())
        params.put("lawyer_id",info!!.lawyer_id)
        params.put("speed",speed.toString())
        params.put("service",service.toString())
        params.put("major",major.toString())
        params.put("content",content)
        params.put("return_id",info!!.id)

        // Only success closes the screen; the error and finish callbacks do nothing, so a failed
        // post leaves the form as filled in.
        onPostRequestAction(HttpUrls.ADD_COMMENT_URL,params,object : IRequestCallback{
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                finish()
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    override fun initData() {
        // A missing extra makes this cast throw, because null cannot be cast to the non-null
        // LawInfo type.
        info = intent.getSerializableExtra("data") as LawInfo
        ImageUtil.getInstance().loadCircleImage(this, findViewById<ImageView>(R.id.imgHeader), info!!.headimg, R.mipmap.user_head)
        findViewById<BoldTextView>(R.id.textUserName).text = info!!.nickname
        findViewById<BoldTextView>(R.id.textHelpCount).text = info!!.views.toString()
    }

    override fun getLayoutId(): Int {
        return R.layout.edit_score_layout
    }

}
