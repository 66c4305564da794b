/*
 * Lists all reviews of one lawyer. The id from the intent's "commentId" extra is posted as
 * lawyer_id to the comment-list endpoint. The "data" array in the reply is parsed and shown in a
 * vertical list with dividers. The list reuses CommentAdapter with code set to 1, which paints
 * each row plain white instead of using the gray_circle drawable.
 */
package com.wt.richcatcloud.ui.search.activity

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.info.CommentInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.search.adapter.CommentAdapter
import kotlinx.android.synthetic.main.more_comment_layout.*
import org.json.JSONObject

class MoreCommentActivity : ProAct() {
    override fun getLayoutId(): Int = R.layout.more_comment_layout

    override fun initView() {
        setTitle("Ta的评价列表")
        commentMore.layoutManager = LinearLayoutManager(this)
        commentMore.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    override fun initListener() {

    }

    override fun initData() {
        getDataFrom(intent.getStringExtra("commentId"))
    }

    private fun getDataFrom(userId: String?) {
        val params = HttpParams()
        params.put("lawyer_id", userId)
        this.onPostRequestAction(HttpUrls.COMMENT_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val s = resObj!!.optString("data")
                val infoType = object : TypeToken<ArrayList<CommentInfo>>() {}.type
                // Gson parses the array into CommentInfo objects through the TypeToken. Each
                // object is then serialized back to JSON and reparsed, since CommentAdapter binds
                // JSONObject rows. The keys it reads must match the names Gson writes for
                // CommentInfo's fields.
                val infoList: ArrayList<CommentInfo> = Gson().fromJson(s, infoType)
                val commentAdapter = CommentAdapter(commentMore)
                // code has to be set before rows are bound, because fillData reads it for every
                // row.
                commentAdapter.code = 1
                commentMore.adapter = commentAdapter
                commentAdapter.setData(infoList.map { JSONObject(Gson().toJson(it)) })
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }

        })
    }
}
