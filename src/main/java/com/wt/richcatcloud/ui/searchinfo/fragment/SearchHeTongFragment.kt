/*
 * Shows contract search results in a two-column grid, filled only when a caller invokes
 * getDataFromUrl. initView must run first, because it creates the adapter that the response writes
 * into. Each successful response replaces the whole list, with no paging, and the text and both
 * type ids are sent even when empty.
 */
package com.wt.richcatcloud.ui.searchinfo.fragment

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import com.lzy.okgo.model.HttpParams
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProFragment
import com.wt.richcatcloud.ui.home.adapter.ContractAdapter
import com.wt.richcatcloud.utils.recyclerview.GridSpacingItemDecoration
import kotlinx.android.synthetic.main.include_recyclerview_list.*
import org.json.JSONObject

class SearchHeTongFragment : ProFragment() {

    override fun getLayoutId() = R.layout.include_recyclerview_list

    override fun initView() {
        val spaceInPixel = App.dp2px(5f)
        // The spacing decoration is built for 2 columns, matching the span count of the
        // GridLayoutManager.
        recyclerView.addItemDecoration(GridSpacingItemDecoration(2,spaceInPixel,true))
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        adapter = ContractAdapter(recyclerView)
        recyclerView.adapter = adapter
    }

    override fun initData() {
    }

    override fun initListener() {
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    fun getDataFromUrl(text: String, oneId: String, twoId: String) {
        val params = HttpParams()
        params.put("title", text)
        params.put("one_type", oneId)
        params.put("two_type", twoId)

        onPostRequest(HttpUrls.CONTRACT_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Results come from data.lists and are copied into a list, so setData replaces the
                // grid contents.
                val jsArray = resObj!!.optJSONObject("data")!!.optJSONArray("lists")

                val contractList = ArrayList<JSONObject>()
                for (idx in 0 until jsArray.length()) {
                    contractList.add(jsArray.optJSONObject(idx))
                }
                adapter!!.setData(contractList)
            }

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     * Stays null until initView runs; the request callback relies on it being set by then.
     */
    var adapter: ContractAdapter? = null
}
