/*
 * Lists law search results in a single column, filled when a caller invokes getDataFromUrl with a
 * keyword and two type ids. Here the data field arrives as JSON array text and is parsed in the
 * callback. Each response replaces the list, with no paging.
 */
package com.wt.richcatcloud.ui.searchinfo.fragment

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.info.LawInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProFragment
import com.wt.richcatcloud.ui.search.adapter.SearchAdapter
import kotlinx.android.synthetic.main.include_recyclerview_list.*
import org.json.JSONArray
import org.json.JSONObject

class SearchLawFragment : ProFragment() {

    override fun getLayoutId() = R.layout.include_recyclerview_list

    override fun initView() {
        adapter = SearchAdapter(recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
    }

    override fun initData() {
    }

    override fun initListener() {
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    var adapter: SearchAdapter? = null

    fun getDataFromUrl(text: String, oneId: String, twoId: String) {
        val params = HttpParams()
        // Takes the same inputs as the contract search, but sends them under keywords, type1 and
        // type2.
        params.put("keywords", text)
        params.put("type1", oneId)
        params.put("type2", twoId)

        onPostRequest(HttpUrls.LAWYER_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val lawArrayStr = resObj!!.optString("data")
                // The array text is parsed and each element read as a JSONObject, so an empty
                // array clears the list.
                adapter!!.setData(JSONArray(lawArrayStr).let { a -> (0 until a.length()).map { a.optJSONObject(it) } })
            }

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }
}
