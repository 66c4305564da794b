/*
 * Shows a search result screen with a top-level category list that can expand into child
 * categories, plus a paged list of legal questions filtered by the current keywords and category
 * choices. initData fetches the categories, and setBrandDataList then clears both selections and
 * loads the first question page. Category clicks, child clicks, pull-to-refresh, load-more and
 * onRefreshData all set mPage and call loadLawyerListAction. That method posts keywords, type1,
 * type2, page and num, and setSearchDataList either replaces or appends the rows. The page counter
 * and the two selection fields are shared across all of these paths.
 */
package com.wt.richcatcloud.ui.searchinfo.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.lzy.okgo.model.HttpParams
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProFragment
import com.wt.richcatcloud.ui.home.activity.LawQuestionDetailsActivity
import com.wt.richcatcloud.ui.home.adapter.LawQuestionAdapter
import com.wt.richcatcloud.ui.searchinfo.adapter.SearchBrandAdapter
import com.wt.richcatcloud.utils.recyclerview.LinearSpacingItemDecoration
import kotlinx.android.synthetic.main.frament_search_result.view.*
import org.json.JSONObject
import java.util.ArrayList

/**
 * @desp:法律问题
 */
class SearchQuestionFragment(private var mKeywords: String = "") : ProFragment() {

    /**
     * Page number sent with each question request. Page 1 replaces the list and any higher page
     * appends to it, so every filter change resets it to 1.
     */
    private var mPage = 1
    /**
     * Selected top-level category, whose "id" is sent as type1. Null means no category filter.
     */
    private var mSelectBrand: JSONObject? = null
    /**
     * Selected child category, whose "id" is sent as type2. It is cleared whenever a top-level
     * category is clicked.
     */
    private var mSelectChild: JSONObject? = null
    private var mBrandAdapter: SearchBrandAdapter? = null
    private var mAdapter: LawQuestionAdapter? = null
    override fun getLayoutId(): Int {
        return R.layout.frament_search_result
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    override fun initView() {
        initRefreshLayout()
        initBrandRecyclerView()
        initRecyclerView()
    }

    override fun initData() {
        showLoading("")
        loadBrandListAction()
    }

    override fun initListener() {
    }

    private fun initRefreshLayout() {
        view!!.refreshLayout.setEnableLoadMore(true)
        view!!.refreshLayout.setEnableRefresh(true)
        view!!.refreshLayout.setOnRefreshListener {
            mPage = 1
            loadLawyerListAction()
        }

        view!!.refreshLayout.setOnLoadMoreListener {
            // Advanced before the request runs. onRequestError steps it back, so a failed
            // load-more retries the same page.
            mPage++
            loadLawyerListAction()
        }
    }

    private fun initBrandRecyclerView() {
        view!!.rvBrand.layoutManager = LinearLayoutManager(context)
        mBrandAdapter = SearchBrandAdapter(view!!.rvBrand)
        view!!.rvBrand.adapter = mBrandAdapter!!
        view!!.rvBrand.itemAnimator = DefaultItemAnimator()
        mBrandAdapter!!.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                //点击品牌栏目
                R.id.itemLayout -> {
                    onCheckSelectBrand(position)
                }
            }
            // Runs after any child-view click in the category list, even one outside itemLayout.
            // The child filter is dropped and the list reloads from page 1 with whatever
            // mSelectBrand onCheckSelectBrand left.
            mSelectChild = null
            mPage = 1
            loadLawyerListAction()
        }

        mBrandAdapter!!.setChildItemClickListener(object : SearchBrandAdapter.IChildItemClickListener {
            override fun onChilditemClick(brandObj: JSONObject, childbj: JSONObject) {
                // Sets the parent together with the child, so both type1 and type2 are sent. The
                // parent's status flags are not touched here.
                mSelectBrand = brandObj
                mSelectChild = childbj
                mPage = 1
                loadLawyerListAction()
            }
        })
    }

    private fun initRecyclerView() {
        view!!.recyclerView.addItemDecoration(
            LinearSpacingItemDecoration(
                App.dp2px(
                    10f
                ), App.dp2px(10f), App.dp2px(10f), App.dp2px(10f)
            )
        );
        view!!.recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = LawQuestionAdapter(view!!.recyclerView)
        view!!.recyclerView.adapter = mAdapter!!
        view!!.recyclerView.itemAnimator = DefaultItemAnimator()
        // Tapping a question opens the details screen, passing the row's "id" as "questionId".
        mAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val obj = mAdapter!!.getItem(position)
            when (view.id) {
                //点击问题条目
                R.id.itemLayout -> {
                    val intent = Intent(context, LawQuestionDetailsActivity::class.java)
                    intent.putExtra("questionId", obj.optString("id"))
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * 选中某个品名
     */
    private fun onCheckSelectBrand(position: Int) {
        // Sets a status on every row. The clicked row gets 1, or -1 if it was already 1, which
        // toggles it off and clears mSelectBrand. The row just before it gets 0, the row just
        // after gets 2, and all other rows get -1. For example, with 5 rows and a click on index
        // 2, index 1 gets 0, index 3 gets 2, and indexes 0 and 4 get -1. A click on index 0 only
        // marks index 1 with 2, and a click on the last row only marks the second-to-last with 0.
        for (index in 0 until mBrandAdapter!!.data.size) {
            val obj = mBrandAdapter!!.getItem(index)
            if (index == position) {
                if (obj.optInt("status") == 1) {
                    obj.put("status", -1)
                    mSelectBrand = null
                } else {
                    obj.put("status", 1)
                    mSelectBrand = obj
                }
            } else {
                if (position == 0) {
                    if (index == 1) {
                        obj.put("status", 2)
                    } else {
                        obj.put("status", -1)
                    }
                } else if (position == mBrandAdapter!!.data.size - 1) {
                    if (index == mBrandAdapter!!.data.size - 2) {
                        obj.put("status", 0)
                    } else {
                        obj.put("status", -1)
                    }
                } else {
                    if (index == position - 1) {
                        obj.put("status", 0)
                    } else if (index == position + 1) {
                        obj.put("status", 2)
                    } else {
                        obj.put("status", -1)
                    }
                }
            }


            // Every child of every row is unselected on each top-level click, which matches
            // mSelectChild being cleared by the click listener.
            val childArray = obj.optJSONArray("children")
            for (childIndex in 0 until childArray.length()) {
                childArray.optJSONObject(childIndex).put("isSelect", false)
            }
        }
        // On deselect, the neighbour markers set above are also wiped, so every row ends at -1.
        if (mSelectBrand == null) {
            //重置品类时，选择条件置空
            for (obj in mBrandAdapter!!.data) {
                obj.put("status", -1)
            }
        }
        mBrandAdapter!!.notifyDataSetChanged()
    }

    private fun setBrandDataList(dataList: ArrayList<JSONObject>) {
        // A fresh category list invalidates both selections before the first page is fetched.
        mSelectBrand = null
        mSelectChild = null
        mBrandAdapter!!.setData(dataList)
        mPage = 1
        loadLawyerListAction()
    }

    private fun setSearchDataList(dataList: List<JSONObject>) {
        // Load-more is re-enabled because an earlier empty result may have disabled it.
        view!!.refreshLayout.setEnableLoadMore(true)
        view!!.recyclerView.visibility = View.VISIBLE
        view!!.base_empty_layout.visibility = View.GONE
        if (mPage == 1) {
            mAdapter!!.setData(dataList)
        } else {
            mAdapter!!.addMoreData(dataList)
        }

        // Only a fully empty page stops paging. A short but non-empty page, say 7 of 20 rows,
        // leaves load-more enabled.
        if (dataList.isEmpty()) {
            view!!.refreshLayout.finishLoadMoreWithNoMoreData()
        }

        // Checks the merged total, not the new page. An empty page 3 therefore keeps the rows
        // already shown, and only an empty total shows the empty layout.
        if (mAdapter!!.data.size == 0) {
            view!!.refreshLayout.setEnableLoadMore(false)
            mAdapter!!.clear()
            view!!.recyclerView.visibility = View.GONE
            view!!.base_empty_layout.visibility = View.VISIBLE
        }
    }

    /**
     * New keyword search that keeps the current category selections and restarts at page 1.
     */
    fun onRefreshData(keywords: String) {
        mKeywords = keywords
        mPage = 1
        loadLawyerListAction()
    }

    /**
     * 获取品名列表
     */
    private fun loadBrandListAction() {
        val params = HttpParams()
        params.put("type", 1)
        onPostRequestAction(HttpUrls.CATEGORY_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val dataObj = jsonObject!!.optJSONObject("data")
                // Categories are read from data.recursion, and each one starts at status -1,
                // meaning unselected and not beside the selection.
                val dataArray = dataObj.optJSONArray("recursion")
                val dataList: ArrayList<JSONObject> = ArrayList()
                var jsonObj: JSONObject?
                for (index in 0 until dataArray.length()) {
                    jsonObj = dataArray.optJSONObject(index)
                    jsonObj.put("status", -1)
                    dataList.add(jsonObj)
                }
                setBrandDataList(dataList)
            }

            override fun onRequestFinish() {
            }

            override fun onRequestError(response: JSONObject?) {
            }

        })
    }

    /**
     * 获取法律问题列表
     */
    fun loadLawyerListAction() {
        val params = HttpParams()
        // Blank keywords are left out of the request entirely rather than sent empty.
        if (mKeywords.isNotEmpty()) {
            params.put("keywords", mKeywords)
        }
        if (mSelectBrand != null) {
            params.put("type1", mSelectBrand!!.optInt("id"))
        }
        if (mSelectChild != null) {
            params.put("type2", mSelectChild!!.optInt("id"))
        }
        params.put("page", mPage)
        // Each page asks for 20 questions.
        params.put("num", 20)
        onPostRequestAction(HttpUrls.GET_QUESTION_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val dataArray = jsonObject!!.optJSONArray("data")
                val dataList: ArrayList<JSONObject> = ArrayList()
                var dataObj: JSONObject?
                for (index in 0 until dataArray.length()) {
                    dataObj = dataArray.optJSONObject(index)
                    // Each row is stamped with the keyword that was active when the response
                    // arrived.
                    dataObj.put("keywords", mKeywords)
                    dataList.add(dataObj)
                }
                setSearchDataList(dataList)
            }

            override fun onRequestFinish() {
                // This callback serves both the refresh and the load-more paths, so both
                // indicators are stopped.
                view!!.refreshLayout.finishRefresh()
                view!!.refreshLayout.finishLoadMore()
            }

            override fun onRequestError(response: JSONObject?) {
                // Rolls back the increment made by load-more. Page 1 is never decremented, so the
                // counter stays at 1 or above.
                if (mPage > 1) mPage--
            }

        })
    }

}
