/*
 * Shows contract templates filtered by category, subcategory and keyword, in a two-column grid
 * that pages on pull to refresh and load more. On start, initData loads the categories, and
 * setBrandList picks the first one; that call chain builds the subcategory grid and makes the
 * first list request. Selection lives in the isSelect flags on the chosen category's children
 * JSONObjects and in mSelectBrand and mSelectChild. loadContractListAction reads these fields to
 * build its parameters. mPage is shared by refresh, load more, keyword search, category changes
 * and the error rollback.
 */
package com.wt.richcatcloud.ui.home.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager

import com.lzy.okgo.model.HttpParams
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.home.adapter.ContractAdapter
import com.wt.richcatcloud.ui.home.adapter.ContractChildAdapter
import com.wt.richcatcloud.ui.searchinfo.act.SearchActivity
import com.wt.richcatcloud.utils.dialog.ListDialog
import com.wt.richcatcloud.utils.recyclerview.GridSpacingItemDecoration

import kotlinx.android.synthetic.main.act_contract_list.*

import org.json.JSONArray
import org.json.JSONObject

// 合同范本
class ContractListAct: ProAct() {
    /**
     * Page number sent as "page". Each new query resets it to 1, load more raises it by one, and a
     * failed request lowers it again.
     */
    private var mPage:Int = 1
    /**
     * Categories as last loaded, with the added "全部" entry first; it stays null until the category
     * request succeeds.
     */
    private var mBrandList:ArrayList<JSONObject>?=null
    /**
     * Current category. Its id picks the one_type filter and its "children" array feeds the
     * subcategory grid.
     */
    private var mSelectBrand: JSONObject?=null
    /**
     * Chosen subcategory, or null when none is chosen; it is sent as two_type.
     */
    private var mSelectChild: JSONObject?=null
    /**
     * Built on the first open and then reused, so it keeps its own state between openings.
     */
    private var mBrandDialog: ListDialog?=null
    private var mChildAdapter: ContractChildAdapter?=null
    private var mContractAdapter: ContractAdapter?=null

    override fun getLayoutId(): Int {
        return R.layout.act_contract_list
    }

    override fun initView() {
        setTitle("合同范本")
        setLineVisible(View.GONE)
        initRefreshLayout()
        initChildRecyclerView()
        initRecyclerView()
        // The clear icon stays hidden until the keyword field holds text; the text watcher below
        // toggles it.
        imgClear.visibility=View.GONE
    }

    override fun initListener() {
        // Empties the keyword and reloads page 1 without it; setText also fires the watcher, which
        // hides this icon.
        imgClear.setOnClickListener {
            editKeyword.setText("")
            showLoading("")
            mPage=1
            loadContractListAction()
        }
        brandLayout.setOnClickListener { showBrandDialog() }
        // Tapping the field opens SearchActivity with code 4 in its bundle.
        editKeyword.setOnClickListener {
            var bundle= Bundle()
            bundle.putInt("code",4)
            onIntent(SearchActivity::class.java,bundle)
        }
        editKeyword.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable) {
                // Uses the trimmed text, so a field with only spaces keeps the icon hidden.
                if(getEditKeyword().isNotEmpty()){
                    imgClear.visibility=View.VISIBLE
                }else{
                    imgClear.visibility=View.GONE
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })
        editKeyword.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Only the keyboard's search key starts a new page-1 query and consumes the event;
                // any other action returns false and is left to the default handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    onHideSoftInput(editKeyword)
                    showLoading("")
                    mPage=1
                    loadContractListAction()
                    return true
                }
                return false
            }
        })
    }

    override fun initData() {
        // A "keywords" extra puts the screen in search mode with the field shown and filled. The
        // list request waits for the category load, because it needs mSelectBrand.
        showLoading("")
        var keyword=getKeyword()
        if(keyword.isNotEmpty()) {
            setTitle("搜索")
            editKeyword.visibility=View.VISIBLE
            imgClear.visibility=View.VISIBLE
            editKeyword.setText(keyword)
        }else{
            editKeyword.visibility=View.GONE
        }
        loadContractBrandAction()
    }

    private fun initRefreshLayout(){
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener { refreshLayout ->
            mPage=1
            loadContractListAction()
        }
        // Asks for the next page; if the request fails, onRequestError steps mPage back so the
        // next pull retries the same page.
        refreshLayout.setOnLoadMoreListener { refreshLayout ->
            mPage+=1
            loadContractListAction()
        }
    }

    private fun initChildRecyclerView(){
        // Three-column subcategory grid with its own scrolling turned off.
        rvChild.setHasFixedSize(true)
        rvChild.isNestedScrollingEnabled = false
        rvChild.isFocusableInTouchMode = false
        val spacing = App.dp2px(5F)
        rvChild.addItemDecoration(GridSpacingItemDecoration(3, spacing, false))
        rvChild.layoutManager = GridLayoutManager(getContext(),3)
        mChildAdapter= ContractChildAdapter(rvChild)
        rvChild.setAdapter(mChildAdapter!!)
        rvChild.itemAnimator = DefaultItemAnimator()
        // Only taps on itemLayout are handled, and they go to onCheckChild.
        mChildAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            var item=mChildAdapter!!.getItem(position)
            when(view.id){
                R.id.itemLayout->{
                    onCheckChild(position)
                }
            }
        }
    }

    private fun initRecyclerView(){
        val spacing = App.dp2px(5F)
        recyclerView.addItemDecoration(GridSpacingItemDecoration(2, spacing, true))
        recyclerView.layoutManager = GridLayoutManager(getContext(),2)
        mContractAdapter= ContractAdapter(recyclerView)
        recyclerView.setAdapter(mContractAdapter!!)
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Opens ContractInfoAct and passes the tapped item's "id" as contractId.
        mContractAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            var item=mContractAdapter!!.getItem(position)
            when(view.id){
                R.id.itemLayout->{
                    var bundle=Bundle()
                    bundle.putString("contractId",item.optString("id"))
                    onIntent(ContractInfoAct::class.java,bundle)
                }
            }
        }
    }

    private fun getKeyword():String{
        // Returns the "keywords" extra, or an empty string when there are no extras or no such
        // key.
        val bundle: Bundle?=intent.extras
        bundle?.let{
            var keyword=bundle.getString("keywords","")
            return keyword
        }
        return ""
    }

    private fun getEditKeyword():String{
        return editKeyword.text.toString().trim()
    }

    /**
     * Returns the first flagged item among the tiles now shown in the grid, or null when none is
     * flagged; a tapped child that was switched off therefore clears the filter.
     */
    private fun getSelectChild():JSONObject?{
        for (item in mChildAdapter!!.data) {
            val isSelect = item.optBoolean("isSelect", false)
            if (isSelect) return item
        }
        return null
    }

    private fun showBrandDialog(){
        // Does nothing until the categories have loaded.
        if (mBrandList == null) return
        if (mBrandDialog == null) {
            // The dialog is built once, starting at index 0. Confirming a category updates the
            // header and rebuilds the grid, and setChildList then reloads page 1.
            mBrandDialog= ListDialog(getContext(), object : ListDialog.OnClick{
                override fun onConfirmClick(brand: JSONObject) {
                    showBrandText(brand)
                    setChildList()
                }
            })
            mBrandDialog!!.show()
            mBrandDialog!!.setTipsTitle("选择分类")
            mBrandDialog!!.setDataList(mBrandList!!,0)
        }else{
            mBrandDialog!!.show()
        }
    }

    private fun setBrandList(list:List<JSONObject>){
        // The list is cleared and refilled, so earlier entries never remain. Selecting the first
        // entry starts the first list load; an empty list selects nothing and loads nothing.
        if (mBrandList==null) mBrandList=ArrayList()
        mBrandList!!.clear()
        mBrandList!!.addAll(list)
        if(mBrandList!!.isNotEmpty()) {
            var item=mBrandList!![0]
            showBrandText(item)
            setChildList()
        }
    }

    private fun showBrandText(brand:JSONObject){
        mSelectBrand=brand
        // The added "全部" entry stores id as the string "0", and optInt turns it into 0, so it
        // takes this branch.
        if(mSelectBrand!!.optInt("id")==0){
            textBrandType.setText("全部")
            textBrandTitle.setText("合同列表")
        }else{
            textBrandType.setText("更多")
            textBrandTitle.setText(mSelectBrand!!.optString("title"))
        }
    }

    private fun onCheckChild(position: Int){
        var item=mChildAdapter!!.getItem(position)
        // The sentinel tiles -1 and -2 only swap between the expanded and collapsed grids; they
        // keep the selection and do not reload.
        if (item.optInt("id")==-1){
            showOpenChidlDataList()
            return
        }
        if(item.optInt("id")==-2){
            showCloseChidlDataList()
            return
        }
        // Every child of the category is cleared, also those the collapsed grid hides.
        val children = mSelectBrand!!.optJSONArray("children")
        for (i in 0..<children.length()) {
            val child = children.optJSONObject(i)
            // Comparing by identity works because every grid list adds the same JSONObjects that
            // the children array holds. Tapping the chosen child again switches it off.
            if (child === item) {
                child.put("isSelect", !child.optBoolean("isSelect", false))
            } else {
                child.put("isSelect", false)
            }
        }
        mChildAdapter!!.notifyDataSetChanged()
        // Read after the flags change, so it gives the new choice, or null when the tap switched
        // it off.
        mSelectChild=getSelectChild()
        showLoading("")
        mPage=1
        loadContractListAction()
    }

    private fun showCloseChidlDataList(){
        val dataList = ArrayList<JSONObject>()
        val jsonArray: JSONArray = mSelectBrand!!.optJSONArray("children")
        // Collapsed grid: with more than 6 children it shows the first 5 and a "展开..." tile. For
        // example, 7 children give 6 tiles, while 6 children are all shown with no tile.
        val lenght = if (jsonArray.length() > 6) 5 else jsonArray.length()
        for (i in 0..<lenght) {
            dataList.add(jsonArray.optJSONObject(i))
        }
        if (jsonArray.length() > 6) {
            val item = JSONObject()
            item.put("id", -1)
            item.put("title", "展开...")
            dataList.add(item)
        }
        if (dataList.size > 0) {
            rvChild.visibility=View.VISIBLE
            mChildAdapter!!.setData(dataList)
        } else {
            rvChild.visibility=View.GONE
        }
    }

    /**
     * Expanded grid: every child followed by a "收起..." tile.
     */
    private fun showOpenChidlDataList(){
        val dataList = ArrayList<JSONObject>()
        val jsonArray = mSelectBrand!!.optJSONArray("children")
        for (i in 0..<jsonArray.length()) {
            dataList.add(jsonArray.optJSONObject(i))
        }
        val item = JSONObject()
        item.put("id", -2)
        item.put("title", "收起...")
        dataList.add(item)
        if (dataList.size > 0) {
            rvChild.visibility=View.VISIBLE
            mChildAdapter!!.setData(dataList)
        } else {
            rvChild.visibility=View.GONE
        }
    }

    /**
     * Runs whenever a category is chosen. It clears all child flags, shows the collapsed grid,
     * drops the subcategory filter and reloads page 1. For example, 8 children give lenght 5, so
     * the grid shows 5 children and "展开...".
     */
    private fun setChildList(){
        var dataList = ArrayList<JSONObject>()
        var jsonArray=mSelectBrand!!.optJSONArray("children")
        var lenght=if(jsonArray.length()>6)5 else jsonArray.length()
        for (i in 0..<jsonArray.length()) {
            var item=jsonArray.optJSONObject(i)
            // Writes into the JSONObject held by the category itself, so the expand and collapse
            // lists built later from the same array keep these flags. Hidden children are cleared
            // too.
            item.put("isSelect",false)
            if (i < lenght) dataList.add(item)
        }
        if (jsonArray.length() >6) {
            var item= JSONObject()
            item.put("id",-1)
            item.put("title","展开...")
            dataList.add(item)
        }
        if (dataList.size>0) {
            rvChild.visibility=View.VISIBLE
            mChildAdapter!!.setData(dataList)
        } else {
            rvChild.visibility=View.GONE
        }
        mSelectChild=null
        showLoading("")
        mPage=1
        loadContractListAction()
    }

    private fun setContractList(list:List<JSONObject>,totalCount:Int){
        // A total of 0 empties the list and shows the shared empty layout.
        if(totalCount==0) {
            mContractAdapter!!.clear()
            findViewById<LinearLayout>(R.id.base_empty_layout).setVisibility(View.VISIBLE)
            return
        }else{
            findViewById<LinearLayout>(R.id.base_empty_layout).setVisibility(View.GONE)
            // Page 1 replaces the list and later pages append to it. With total 45 and limit 20,
            // the list holds 20, then 40, then 45, and at 45 load more reports no more data.
            if(mPage==1){
                mContractAdapter!!.setData(list)
            } else {
                mContractAdapter!!.addMoreData(list)
            }
            if(mContractAdapter!!.data.size>=totalCount)
                refreshLayout.finishLoadMoreWithNoMoreData()
        }
    }

    /**
     * 加载合同范本分类
     */
    private fun loadContractBrandAction(){
        val params=HttpParams()
        // The categories come from data.recursion. The added "全部" entry has an empty children
        // array, so choosing it hides the subcategory grid. Errors are ignored, and no category is
        // then selected.
        onPostRequestAction(HttpUrls.CONTRACT_BRAND_URL,params,object : IRequestCallback{
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val jsonArray=jsonObject!!.optJSONObject("data").optJSONArray("recursion")
                var list=ArrayList<JSONObject>()
                var item=JSONObject()
                item.put("id","0")
                item.put("title","全部")
                item.put("children",JSONArray())
                list.add(item)
                for (i in 0..<jsonArray.length()){
                    list.add(jsonArray.optJSONObject(i))
                }
                setBrandList(list)
            }
            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     * 加载合同范本列表
     */
    private fun loadContractListAction(){
        val params=HttpParams()
        var keyword=getEditKeyword()
        // Title is sent only when the trimmed keyword is not empty.
        if(keyword.isNotEmpty())
            params.put("title",keyword)

        var brandId=mSelectBrand!!.optInt("id")
        // The "全部" category (id 0) sends no one_type.
        if(brandId!=0)
            params.put("one_type",brandId)

        mSelectChild?.let{
            params.put("two_type",it.optInt("id"))
        }
        params.put("page",mPage)
        // Fixed page size of 20; setContractList compares the loaded count with total to stop
        // paging.
        params.put("limit",20)
        onPostRequestAction(HttpUrls.CONTRACT_LIST_URL,params,object : IRequestCallback{
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val jsonObject1=jsonObject!!.optJSONObject("data")
                val totalCount=jsonObject1.optInt("total")
                val jsonArray = jsonObject1.optJSONArray("lists")
                val dataList = ArrayList<JSONObject>()
                for (i in 0..<jsonArray.length()) {
                    dataList.add(jsonArray.optJSONObject(i))
                }
                setContractList(dataList,totalCount)
            }
            override fun onRequestError(response: JSONObject?) {
                // Page 1 is never lowered, so a failed first load retries page 1.
                if (mPage > 1) mPage -= 1
            }

            override fun onRequestFinish() {
                // Both finish calls run whichever gesture started the request, so neither
                // indicator is left spinning.
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
        })
    }
}
