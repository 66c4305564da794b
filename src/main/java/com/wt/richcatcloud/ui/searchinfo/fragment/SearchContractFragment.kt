/*
 * Shows a paged list of contracts, filtered by a search keyword and a two-level brand/child tree.
 * On first load it fetches the brand tree, resets any selection and then requests page 1 of
 * contracts. Brand clicks, child clicks, keyword changes and pull-to-refresh all set mPage back to
 * 1 and reload, while load-more increments it. Every list request is built from the shared state
 * mKeywords, mSelectBrand, mSelectChild and mPage. The response replaces the adapter data on page
 * 1 and appends to it on later pages.
 */
package com.wt.richcatcloud.ui.searchinfo.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.lzy.okgo.model.HttpParams
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProFragment
import com.wt.richcatcloud.ui.home.activity.ContractInfoAct
import com.wt.richcatcloud.ui.home.adapter.CourseItemAdapter
import com.wt.richcatcloud.ui.searchinfo.adapter.SearchBrandAdapter
import com.wt.richcatcloud.utils.recyclerview.LinearSpacingItemDecoration
import kotlinx.android.synthetic.main.frament_search_result.view.*
import org.json.JSONObject

class SearchContractFragment(keywords:String = "") : ProFragment() {

    private var mKeywords = keywords.orEmpty()
    /**
     * Page sent to the list request; it starts at 1 and goes up by one on each load-more.
     */
    private var mPage = 1
    /**
     * Its "id" is sent as one_type; it is null when no brand filter applies.
     */
    private var mSelectBrand:JSONObject?= null
    /**
     * Its "id" is sent as two_type; it is only set by a child click and is cleared by any brand
     * row click.
     */
    private var mSelectChild:JSONObject?= null
    private var mContractAdapter:CourseItemAdapter?= null
    private var mBrandAdapter:SearchBrandAdapter ?= null

    override fun getLayoutId(): Int {
        return R.layout.frament_search_result
    }

    override fun initView() {
        initRefreshLayout()
        initBrandRecyclerView()
        initRecyclerView()
    }

    override fun initListener() {

    }

    override fun initData() {
        showLoading("")
        loadServiceBrandListAction()
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    private fun initRefreshLayout(){
        requireView().refreshLayout.setEnableLoadMore(true)
        requireView().refreshLayout.setEnableRefresh(true)
        // Pull-to-refresh keeps the current keyword and brand filters and reloads only the first
        // page.
        requireView().refreshLayout.setOnRefreshListener {
            mPage = 1
            loadContractListAction()
        }
        requireView().refreshLayout.setOnLoadMoreListener {
            // The page is raised before the request, and onRequestError lowers it again so the
            // next load-more asks for the same page.
            mPage++
            loadContractListAction()

        }
    }

    private fun initBrandRecyclerView(){
        requireView().rvBrand.layoutManager = LinearLayoutManager(context)
        mBrandAdapter = SearchBrandAdapter(requireView().rvBrand) as SearchBrandAdapter?
        requireView().rvBrand.setAdapter(mBrandAdapter as SearchBrandAdapter)
        requireView().rvBrand.itemAnimator = DefaultItemAnimator()
        // A click on any child view of a brand row drops the child filter and reloads page 1. Only
        // itemLayout also toggles the brand selection.
        mBrandAdapter?.setOnItemChildClickListener { parent, view, position ->
            when (view.id) {
                R.id.itemLayout -> {
                    onCheckSelectBrand(position)
                }
                else->{

                }
            }
            mSelectChild = null
            mPage = 1
            loadContractListAction()
        }

        // A child click sets both levels of the filter at once, so one_type and two_type are sent
        // together.
        mBrandAdapter?.setChildItemClickListener(object : SearchBrandAdapter.IChildItemClickListener{
            override fun onChilditemClick(brandObj: JSONObject, childbj: JSONObject) {
                mSelectBrand = brandObj
                mSelectChild = childbj
                mPage = 1
                loadContractListAction()
            }
        })
    }

    private fun initRecyclerView(){
        val space = App.dp2px(10f)
        requireView().recyclerView.addItemDecoration(LinearSpacingItemDecoration(space,space,space,space))
        requireView().recyclerView.layoutManager = LinearLayoutManager(context)
        mContractAdapter = CourseItemAdapter(requireView().recyclerView)
        mContractAdapter?.mShowType = 3
        requireView().recyclerView.adapter = mContractAdapter
        requireView().recyclerView.itemAnimator = DefaultItemAnimator()
        // Any child click on a contract row opens its detail screen, passing the row's "id" as
        // contractId.
        mContractAdapter?.setOnItemChildClickListener { parent, view, position ->
            val obj = mContractAdapter!!.getItem(position)
            startActivity(Intent(context, ContractInfoAct::class.java).putExtra("contractId", obj.optString("id")))
        }
    }

    // status: 1 selected, 0 the brand above the selection, 2 the brand below it, -1 otherwise
    private fun onCheckSelectBrand(position:Int){

        // Example with 5 brands and an unselected position 2: index 2 gets 1, index 1 gets 0,
        // index 3 gets 2, and indexes 0 and 4 get -1. At position 0 only index 1 is marked, and at
        // the last position only the one before it.
        for((index, item) in mBrandAdapter?.data!!.withIndex()){
            if(index == position){
                // Clicking the selected brand again deselects it, so the brand filter is removed.
                if(item!!.optInt("status") == 1){
                    item.put("status",-1)
                    mSelectBrand = null
                }
                else{
                    item.put("status",1)
                    mSelectBrand = item
                }
            }
            else{
                if(position == 0){
                    if(index == 1){
                        item.put("status",2)
                    }
                    else{
                        item.put("status",-1)
                    }
                }
                else if(position == mBrandAdapter!!.data.size - 1){
                    if(index == mBrandAdapter!!.data.size - 2){
                        item.put("status",0)
                    }
                    else{
                        item.put("status",-1)
                    }
                }
                else{
                    if(index == position - 1){
                        item.put("status",0)
                    }
                    else if(index == position + 1){
                        item.put("status",2)
                    }
                    else{
                        item.put("status",-1)
                    }
                }
            }

            // Brands with no children skip only the child reset, since their status was already
            // written above. Every child's isSelect is cleared, whichever brand was clicked.
            val array = item.optJSONArray("children") ?: continue
            for(i in 0 until array.length()){
                array.optJSONObject(i).put("isSelect",false)
            }
        }

        // After a deselection this also clears the neighbour markers set in the loop, so every row
        // ends at -1.
        if(mSelectBrand == null){
            for(obj in mBrandAdapter!!.data){
                obj.put("status",-1)
            }
        }
        mBrandAdapter?.notifyDataSetChanged()
    }

    /**
     * A new brand list drops both selections, because they point at objects from the old list.
     */
    private fun setBrandDataList(list: ArrayList<JSONObject>){
        mSelectBrand = null
        mSelectChild = null
        mBrandAdapter?.setData(list)
        mPage = 1
        loadContractListAction()
    }

    private fun setSearchDataList(list: List<JSONObject>, totalNum: Int){
        // A total of 0 clears the adapter, turns off load-more and swaps the list for the empty
        // layout.
        if (totalNum == 0) {
            requireView().refreshLayout.setEnableLoadMore(false)
            mContractAdapter?.clear()
            requireView().recyclerView.visibility = View.GONE
            requireView().base_empty_layout.visibility = View.VISIBLE
        } else {
            requireView().refreshLayout.setEnableLoadMore(true)
            requireView().recyclerView.visibility = View.VISIBLE
            requireView().base_empty_layout.visibility = View.GONE
            // Page 1 replaces the rows and later pages append, which relies on mPage still holding
            // the page this response was for.
            if (mPage == 1) {
                mContractAdapter?.setData(list)
            } else {
                mContractAdapter?.addMoreData(list)
            }
            // With a total of 45 and 20 rows per page, page 3 brings the row count to 45, so
            // load-more is marked as having no more data.
            if ((mContractAdapter?.data?.size ?: 0) >= totalNum) {
                requireView().refreshLayout.finishLoadMoreWithNoMoreData()
            }
        }
    }

    /**
     * Sets a new keyword but keeps the brand and child filters, then restarts from page 1.
     */
    public fun onRefreshData(keywords:String){
        mKeywords = keywords.orEmpty()
        mPage = 1
        loadContractListAction()
    }

    private fun loadServiceBrandListAction() {
        val mParams = HttpParams()
        onPostRequestAction(HttpUrls.CONTRACT_BRAND_URL, mParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Each brand starts with status -1, which means it is neither selected nor next to
                // the selection.
                val array = jsonObject!!.optJSONObject("data").optJSONArray("recursion")
                val list = ArrayList<JSONObject>()
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i)
                    obj.put("status", -1)
                    list.add(obj)
                }
                setBrandDataList(list)
            }

            override fun onRequestError(response: JSONObject?) {


            }

            override fun onRequestFinish() {

            }
        })
    }

    fun loadContractListAction(){
        val params = HttpParams()
        // An empty keyword leaves out the title parameter instead of sending an empty one.
        if(mKeywords.isNotEmpty()){
            params.put("title",mKeywords)
        }

        mSelectBrand?.let { params.put("one_type",it.optInt("id")) }
        mSelectChild?.let { params.put("two_type",it.optInt("id")) }

        params.put("page",mPage)
        // This page size sets how many rows each load-more adds before the count reaches the
        // total.
        params.put("limit",20)

        onPostRequestAction(HttpUrls.CONTRACT_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val dataObj = jsonObject!!.optJSONObject("data")!!
                val array = dataObj.optJSONArray("lists")
                val total = dataObj.optInt("total")
                val list = ArrayList<JSONObject>()
                for (i in 0 until array.length()) {
                    list.add(array.optJSONObject(i))
                }
                setSearchDataList(list,total)
            }

            override fun onRequestError(response: JSONObject?) {
                // Undoes the load-more increment; page 1 is never lowered.
                if (mPage > 1) mPage--
            }

            override fun onRequestFinish() {
                // Both indicators are stopped after every request, because the same request serves
                // both refresh and load-more.
                requireView().refreshLayout.finishRefresh()
                requireView().refreshLayout.finishLoadMore()
            }
        })

    }

}
