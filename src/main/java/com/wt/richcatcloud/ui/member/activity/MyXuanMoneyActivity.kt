/*
 * Lists the user's reward consultations in one unpaged request. initView creates the
 * LawQuestionAdapter, initListener attaches the row-tap handler to it, and initData posts keywords
 * and uid and replaces the list with the returned rows. Tapping a row opens RewardDetailsAct with
 * the row id as xuanId.
 */
package com.wt.richcatcloud.ui.member.activity

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lzy.okgo.model.HttpParams
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.home.adapter.LawQuestionAdapter

import org.json.JSONObject

class MyXuanMoneyActivity : ProAct() {

    /**
     * Sent as the keywords parameter. Nothing in this class reassigns it, so every request sends
     * its initial value.
     */
    var keyWords : String = ""

    /**
     * Created in initView. initListener dereferences it with !!, so initView must run before
     * initListener.
     */
    var adapter : LawQuestionAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.one_recycler_view_layout
    }

    override fun initView() {
        setTitle("我的悬赏咨询")

        findViewById<RecyclerView>(R.id.baseRecyclerView).layoutManager = LinearLayoutManager(this)
        adapter = LawQuestionAdapter(findViewById(R.id.baseRecyclerView))
        findViewById<RecyclerView>(R.id.baseRecyclerView).adapter = adapter
    }

    override fun initListener() {
        adapter!!.setOnItemChildClickListener { _, view, position ->
            val item: JSONObject = adapter!!.getItem(position)
            when (view.id) {
                R.id.itemLayout -> {
                    val bundle = Bundle()
                    bundle.putString("xuanId", item.optString("id"))
                    // The details screen receives the row id under the key xuanId.
                    onIntent(RewardDetailsAct::class.java, bundle)
                }
            }
        }
    }

    override fun initData() {
        //我的悬赏咨询问题列表
        val params = HttpParams()
        params.put("keywords", keyWords)
        params.put("uid", getUid())
        onPostRequestAction(HttpUrls.GET_QUESTION_URL, params, object : IRequestCallback {
            override fun onRequestFinish() {

            }

            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Here data is a top-level array, unlike the data object holding lists and total
                // in the paged consultation list.
                val data = resObj!!.optJSONArray("data")

                val list: MutableList<JSONObject> = ArrayList()
                for (index in 0 until data.length()) {
                    list.add(data.optJSONObject(index))
                }
                // setData replaces the whole list, so each load shows only the latest response.
                adapter!!.setData(list)
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

        })
    }

}
