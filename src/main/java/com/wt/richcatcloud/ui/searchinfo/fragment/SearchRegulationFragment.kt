/*
 * Shows law and regulation search results, filtered by keyword and by a two-level category list.
 * initData fetches the categories into rvBrand, and setBrandDataList then loads the first page of
 * results. Category taps, child taps, pull-to-refresh, load-more and onRefreshData all change
 * mPage, mKeywords or the selections before calling loadLawyerListAction. That call sends the
 * current state and passes the returned rows to setSearchDataList. setSearchDataList replaces the
 * list on page 1, appends on later pages, and shows the empty layout when the list stays empty.
 */
package com.wt.richcatcloud.ui.searchinfo.fragment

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
import com.wt.richcatcloud.ui.home.activity.LawsAndRegulationDetailsActivity
import com.wt.richcatcloud.ui.home.adapter.LawsAndRegulationAdapter
import com.wt.richcatcloud.ui.searchinfo.adapter.SearchBrandAdapter
import com.wt.richcatcloud.utils.recyclerview.LinearSpacingItemDecoration
import kotlinx.android.synthetic.main.frament_search_result.*
import org.json.JSONObject

/**
 * With the default empty keyword, no keywords parameter is sent, so results are filtered only by
 * category.
 */
class SearchRegulationFragment(keywords:String = "") : ProFragment() {

    private var mKeywords:String = keywords

    /**
     * One-based page index shared by refresh, load-more and category clicks; loadLawyerListAction
     * reads it, and the request error handler may roll it back.
     */
    private var mPage:Int = 1

    private lateinit var mAdapter: LawsAndRegulationAdapter

    private lateinit var mBrandAdapter : SearchBrandAdapter

    /**
     * Selected top-level category, sent as type1; null means no top-level filter.
     */
    private var mSelectBrand:JSONObject? = null
    /**
     * Selected child category, sent as type2 and cleared whenever a top-level category is tapped.
     */
    private var mSelectChild:JSONObject? = null

    override fun getLayoutId(): Int {
        return R.layout.frament_search_result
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

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    override fun initListener() {

    }

    private fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener {
            // Resetting to page 1 makes setSearchDataList replace the list instead of appending.
            mPage = 1
            loadLawyerListAction()
        }
        refreshLayout.setOnLoadMoreListener {
            // The page is incremented before the request; onRequestError undoes it if the request
            // fails.
            mPage++
            loadLawyerListAction()
        }
    }

    private fun initBrandRecyclerView() {
        rvBrand.layoutManager = LinearLayoutManager(context)
        mBrandAdapter = SearchBrandAdapter(rvBrand)
        rvBrand.adapter = mBrandAdapter
        rvBrand.itemAnimator = DefaultItemAnimator()
        // Runs for any child view, so the child selection is cleared and page 1 is reloaded even
        // if the id is not itemLayout.
        mBrandAdapter.setOnItemChildClickListener { adapter, view, position ->
            when(view.id){
                R.id.itemLayout -> {
                    onCheckSelectBrand(position)
                }
            }
            mSelectChild = null
            mPage = 1
            loadLawyerListAction()
        }
        mBrandAdapter.setChildItemClickListener(object : SearchBrandAdapter.IChildItemClickListener{
            override fun onChilditemClick(brandObj: JSONObject, childbj: JSONObject) {
                // Both ids are set here, so the request carries type1 and type2 together.
                mSelectBrand = brandObj
                mSelectChild = childbj
                mPage = 1
                loadLawyerListAction()
            }
        })
    }

    private fun initRecyclerView() {
        // The same 10dp spacing is applied to all four sides of each result item.
        val spacing = App.dp2px(10f)
        recyclerView.addItemDecoration(LinearSpacingItemDecoration(spacing, spacing, spacing, spacing))
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = LawsAndRegulationAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()

        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            val obj = mAdapter.getItem(position)
            when(view.id){
                R.id.itemLayout -> {
                    val bundle = Bundle()
                    // The detail screen receives the row's id under the key lawsId.
                    bundle.putString("lawsId", obj.optString("id"))
                    onIntent(LawsAndRegulationDetailsActivity::class.java, bundle)
                }
            }
        }
    }

    /**
     * Toggles the tapped category and gives its neighbours marker statuses. The tapped item gets
     * 1, the item above it 0, the item below it 2, and all others -1. With five items and position
     * 2, indexes 1, 2 and 3 become 0, 1 and 2, while indexes 0 and 4 become -1. Position 0 has no
     * item above, and the last position has no item below.
     */
    private fun onCheckSelectBrand(position:Int){
        for ((i,obj) in mBrandAdapter.data.withIndex()){
            if(i == position){
                if(obj.optInt("status") == 1){
                    obj.put("status", -1)
                    mSelectBrand = null
                }else{
                    obj.put("status", 1)
                    mSelectBrand = obj
                }
            }else{
                if(position == 0){
                    if(i == 1)
                        obj.put("status", 2)
                    else
                        obj.put("status", -1)
                }else{
                    if(position == mBrandAdapter.data.size - 1){
                        if(i == mBrandAdapter.data.size - 2){
                            obj.put("status", 0)
                        }else{
                            obj.put("status", -1)
                        }
                    }else{
                        if(i == position - 1){
                            obj.put("status", 0)
                        }else if(i == position + 1){
                            obj.put("status", 2)
                        }else{
                            obj.put("status", -1)
                        }
                    }
                }
            }
            // Clears the child selection flags in every category. This assumes each category has a
            // children array.
            val children = obj.optJSONArray("children")
            for(j in 0 until children.length()){
                val childObj = children.optJSONObject(j)
                childObj.put("isSelect", false)
            }
        }
        // When a tap deselects the category, the neighbour markers set above are reset as well, so
        // every item ends at -1.
        if(mSelectBrand == null){
            for(obj in mBrandAdapter.data){
                obj.put("status", -1)
            }
        }
        mBrandAdapter.notifyDataSetChanged()
    }

    private fun setBrandDataList(list:ArrayList<JSONObject>){
        // Old selections are dropped so ids from a previous category list are not sent with the
        // next request.
        mSelectBrand = null
        mSelectChild = null
        mBrandAdapter.setData(list)

        //加载数据
        mPage = 1
        loadLawyerListAction()
    }

    private fun setSearchDataList(list:List<JSONObject>){
        // Load-more is re-enabled first because an earlier empty result may have turned it off.
        refreshLayout.setEnableLoadMore(true)
        recyclerView.visibility = View.VISIBLE
        base_empty_layout.visibility = View.GONE
        if (mPage == 1) {
            mAdapter.setData(list)
        } else {
            mAdapter.addMoreData(list)
        }
        // An empty page means the server has no more rows, so load-more is marked finished.
        if (list.isEmpty()) {
            refreshLayout.finishLoadMoreWithNoMoreData()
        }

        // This is checked after merging. An empty first page disables load-more and swaps the list
        // for the empty layout.
        if (mAdapter.data.size == 0) {
            refreshLayout.setEnableLoadMore(false)
            mAdapter.clear()
            recyclerView.visibility = View.GONE
            base_empty_layout.visibility = View.VISIBLE
        }
    }

    /**
     * Public entry point for a new keyword; it restarts the search from page 1 with the current
     * category filters.
     */
    fun onRefreshData(keywords:String){
        mKeywords = keywords
        mPage = 1
        loadLawyerListAction()
    }

    private fun loadBrandListAction(){
        val params = HttpParams()
        params.put("type", 4)
        onPostRequestAction(HttpUrls.CATEGORY_LIST_URL, params, object : IRequestCallback{
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Categories come from data.recursion, and each starts unselected with status -1.
                val recursions = jsonObject!!.optJSONObject("data").optJSONArray("recursion")
                val list = ArrayList<JSONObject>()
                for (i in 0 until recursions.length()) {
                    val obj = recursions.optJSONObject(i)
                    obj.put("status", -1)
                    list.add(obj)
                }
                setBrandDataList(list)
            }

            override fun onRequestFinish() {

            }

            override fun onRequestError(response: JSONObject?) {

            }
        })
    }

    /**
     * The keywords and page are captured when the request is built, so a later keyword change or
     * page change does not affect how this response is handled. Results are requested 20 per page.
     */
    fun loadLawyerListAction(){
        val params = HttpParams()
        val requestKeywords = mKeywords
        val requestPage = mPage
        if(mKeywords.isNotEmpty()){
            params.put("keywords", mKeywords)
        }
        mSelectBrand?.let {
            params.put("type1", it.optInt("id"))
        }
        mSelectChild?.let {
            params.put("type2", it.optInt("id"))
        }
        params.put("page", mPage)
        params.put("num", 20)
        onPostRequestAction(HttpUrls.GET_LAWS_AND_REGULATION_URL,
            params, object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    val result = jsonObject!!.optJSONArray("data")
                    val list = ArrayList<JSONObject>()
                    (0 until result.length()).forEach {
                        val obj = result.optJSONObject(it)
                        // Each row is stamped with the keywords that produced it, using the
                        // captured value.
                        obj.put("keywords", requestKeywords)
                        list.add(obj)
                    }
                    setSearchDataList(list)
                }

                override fun onRequestFinish() {
                    // Both indicators are finished whether the request succeeded or failed.
                    refreshLayout.finishRefresh()
                    refreshLayout.finishLoadMore()
                }

                override fun onRequestError(response: JSONObject?) {
                    // Rolls back a failed load-more. For example, if going from page 2 to 3 fails,
                    // mPage returns to 2, so the next load-more asks for page 3 again. There is no
                    // rollback if a refresh has already reset mPage in the meantime.
                    if (requestPage > 1 && mPage == requestPage) {
                        mPage = requestPage - 1
                    }
                }
            })
    }

}
