/*
 * Shows a paged lawyer search list that can be narrowed by a search keyword and by a two-level
 * category list. initData fetches the categories. On success, setBrandDataList clears any
 * selection and requests page 1 of lawyers. Category taps, child-category taps, pull-to-refresh,
 * load-more and onRefreshData all update mKeywords, mSelectBrand, mSelectChild or mPage and then
 * call loadLawyerListAction. That call sends whichever of these are set. setSearchDataList reads
 * mPage to decide between replacing the list (page 1) and appending to it.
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
import com.wt.richcatcloud.ui.consult.activity.ConsultLawAct
import com.wt.richcatcloud.ui.consult.activity.ConsultMobileOrderPayAct
import com.wt.richcatcloud.ui.search.activity.LawDetailsActivity
import com.wt.richcatcloud.ui.searchinfo.adapter.SearchBrandAdapter
import com.wt.richcatcloud.ui.searchinfo.adapter.SearchLawyerAdapter
import com.wt.richcatcloud.utils.recyclerview.LinearSpacingItemDecoration
import kotlinx.android.synthetic.main.frament_search_result.*
import org.json.JSONObject

/**
 * keywords defaults to empty, and an empty keyword is left out of the request rather than sent
 * blank.
 */
class SearchLawyerFragment(keywords: String = ""): ProFragment() {
    private var mKeywords = keywords
    private var mLawyerAdapter: SearchLawyerAdapter? = null
    private var mBrandAdapter: SearchBrandAdapter? = null
    /**
     * The id of mSelectBrand is sent as type1 and the id of mSelectChild as type2; a null field
     * omits that filter.
     */
    private var mSelectBrand: JSONObject? = null
    private var mSelectChild: JSONObject? = null
    /**
     * Page numbers start at 1, and page 1 means the adapter's data is replaced instead of
     * extended.
     */
    private var mPage = 1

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

    override fun initListener() {

    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    private fun initRefreshLayout(){
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)

        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadLawyerListAction()
        }

        // The page is advanced before the request, and onRequestError steps it back so a failed
        // load-more retries the same page.
        refreshLayout.setOnLoadMoreListener {
            mPage++
            loadLawyerListAction()
        }
    }

    private fun initBrandRecyclerView(){
        rvBrand.layoutManager = LinearLayoutManager(context)
        mBrandAdapter = SearchBrandAdapter(rvBrand)
        rvBrand.adapter = mBrandAdapter!!
        rvBrand.itemAnimator = DefaultItemAnimator()

        // Only an itemLayout tap changes the category selection, but a tap on any child view
        // clears the child filter and reloads page 1.
        mBrandAdapter!!.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.itemLayout){
                onCheckSelectBrand(position)
            }
            mSelectChild = null
            mPage = 1
            loadLawyerListAction()
        }
        mBrandAdapter!!.setChildItemClickListener(object : SearchBrandAdapter.IChildItemClickListener{
            // mSelectBrand is set directly here, without changing any status flags, so the
            // highlighted parent and the filtered parent can differ.
            override fun onChilditemClick(brandObj: JSONObject, childbj: JSONObject) {
                mSelectBrand = brandObj
                mSelectChild = childbj
                mPage = 1
                loadLawyerListAction()
            }
        })
    }

    private fun initRecyclerView(){
        val itemSpacing = App.dp2px(10F)
        recyclerView.addItemDecoration(LinearSpacingItemDecoration(itemSpacing,itemSpacing,itemSpacing,itemSpacing))
        recyclerView.layoutManager = LinearLayoutManager(context)
        mLawyerAdapter = SearchLawyerAdapter(recyclerView)
        recyclerView.adapter = mLawyerAdapter!!
        recyclerView.itemAnimator = DefaultItemAnimator()

        mLawyerAdapter!!.setOnItemChildClickListener { _, view, position ->
            val itemObj = mLawyerAdapter!!.getItem(position)
            when(view.id){
                R.id.itemLayout->{
                    // Only the lawyer's id is passed on; the order and chat screens are opened
                    // without any extras.
                    startActivity(Intent(context, LawDetailsActivity::class.java).putExtra("id", itemObj.optString("id")))
                }
                R.id.createOrderLayout -> startActivity(Intent(context, ConsultMobileOrderPayAct::class.java))
                R.id.chatLayout -> startActivity(Intent(context, ConsultLawAct::class.java))
            }
        }
    }

    /**
     * Toggles the tapped category between 1 and -1. It marks the row above the tapped one 0, the
     * row below it 2, and every other row -1. Example with four rows, tap position 2: index 1
     * becomes 0, index 3 becomes 2, and indexes 0 and 2 take the other values. Position 0 marks
     * only index 1, and the last position marks only the row before it.
     */
    private fun onCheckSelectBrand(position: Int){
        for ((index, item) in mBrandAdapter!!.data.withIndex()){
            if (index == position){
                if (item.optInt("status") == 1){
                    item.put("status", -1)
                    mSelectBrand = null
                }else{
                    item.put("status", 1)
                    mSelectBrand = item
                }
            }else{
                if (position == 0){
                    if (index == 1){
                        item.put("status", 2)
                    }else{
                        item.put("status", -1)
                    }
                }else{
                    if (position == mBrandAdapter!!.data.size - 1){
                        if (index == mBrandAdapter!!.data.size - 2){
                            item.put("status", 0)
                        }else{
                            item.put("status", -1)
                        }
                    }else {
                        if (index == position -1){
                            item.put("status", 0)
                        }else if(index == position +1){
                            item.put("status", 2)
                        }else{
                            item.put("status", -1)
                        }
                    }
                }
            }
            // 二级选项
            val childrenArray = item.optJSONArray("children")
            // Every row's children lose isSelect, so no child category stays highlighted after a
            // parent tap.
            for (i in 0 until childrenArray.length()){
                val childItem = childrenArray.optJSONObject(i)
                childItem.put("isSelect", false)
            }
        }

        // When the tap deselected the category, this also wipes the neighbor markers set above,
        // leaving every row at -1.
        if (mSelectBrand  == null) {
            for (item in mBrandAdapter!!.data) {
                item.put("status", -1)
            }
        }
        mBrandAdapter!!.notifyDataSetChanged()
    }

    /**
     * Runs once the categories arrive; this is the first lawyer request the fragment makes.
     */
    private fun setBrandDataList(data: ArrayList<JSONObject>){
        mSelectBrand = null
        mSelectChild = null
        mBrandAdapter!!.setData(data)
        mPage = 1
        loadLawyerListAction()
    }

    private fun setSearchDataList(data: List<JSONObject>){
        // Load-more is switched back on here because an earlier empty result may have switched it
        // off.
        refreshLayout.setEnableLoadMore(true)
        recyclerView.visibility = View.VISIBLE
        base_empty_layout.visibility = View.GONE

        if (mPage == 1){
            mLawyerAdapter!!.setData(data)
        }else{
            mLawyerAdapter!!.addMoreData(data)
        }

        // Paging ends only when a page comes back empty, not when it returns fewer than 20 rows.
        if (data.isEmpty()){
            refreshLayout.finishLoadMoreWithNoMoreData()
        }

        // An empty total list, for example an empty page 1, hides the list, shows the empty layout
        // and blocks load-more.
        if (mLawyerAdapter!!.data.size == 0){
            refreshLayout.setEnableLoadMore(false)
            mLawyerAdapter!!.clear()
            recyclerView.visibility = View.GONE
            base_empty_layout.visibility = View.VISIBLE
        }
    }

    /**
     * Replaces the keyword and restarts at page 1, while keeping the current category and child
     * selection.
     */
    fun onRefreshData(keywords: String) {
        mKeywords = keywords
        mPage = 1
        loadLawyerListAction()
    }

    private fun loadBrandListAction(){
        val requestParams = HttpParams()
        // The category request always sends type 1.
        requestParams.put("type", 1)
        onPostRequestAction(HttpUrls.CATEGORY_LIST_URL, requestParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val dataObj = jsonObject!!.optJSONObject("data")
                val brandArray = dataObj.optJSONArray("recursion")
                val listData = ArrayList<JSONObject>()
                for (i in 0 until brandArray.length()){
                    val brandItem = brandArray.optJSONObject(i)
                    // Every category starts unselected before it reaches the adapter.
                    brandItem.put("status", -1)
                    listData.add(brandItem)
                }

                setBrandDataList(listData)
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    fun loadLawyerListAction(){
        val params = HttpParams()
        if (mKeywords.isNotEmpty()){
            params.put("keywords", mKeywords)
        }
        if (mSelectBrand != null){
            params.put("type1", mSelectBrand!!.optInt("id"))
        }
        if (mSelectChild != null){
            params.put("type2", mSelectChild!!.optInt("id"))
        }
        // num fixes the page size at 20 rows.
        params.put("page", mPage)
        params.put("num", 20)
        onPostRequestAction(HttpUrls.LAWYER_LIST_URL, params, object : IRequestCallback{
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val dataArray = jsonObject!!.optJSONArray("data")
                val listData = ArrayList<JSONObject>()
                for (i in 0 until dataArray.length()){
                    listData.add(dataArray.optJSONObject(i))
                }
                setSearchDataList(listData)
            }

            override fun onRequestError(response: JSONObject?) {
                // Never drops below page 1, so a failed first-page request leaves mPage at 1.
                if (mPage > 1) mPage--

            }

            override fun onRequestFinish() {
                // Both finish calls run after every request, so the refresh and load-more
                // indicators both stop whichever gesture started the request.
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
        })
    }
}
