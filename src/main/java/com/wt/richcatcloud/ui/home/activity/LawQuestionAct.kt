/*
 * Shows a paged list of legal questions filtered by a keyword, a top-level category and at most
 * one child category, with an image banner above it. initView builds the banner, the refresh
 * layout and both grids, and initData requests the banner and the categories. The category reply
 * selects the first category, and setChildList then makes the first question request. Picking a
 * category in the dialog, tapping a child, refreshing or pressing search each set mPage and call
 * loadContractListAction, whose reply goes to setContractList. The filters are shared through
 * mSelectBrand, mSelectChild, mPage and "isSelect" flags stored on the category JSON objects, and
 * initListener needs initView to have run first because it dereferences the adapter created there.
 */
package com.wt.richcatcloud.ui.home.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.stx.xhb.androidx.transformers.Transformer
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.model.BannerInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.home.adapter.ContractChildAdapter
import com.wt.richcatcloud.ui.home.adapter.LawQuestionAdapter
import com.wt.richcatcloud.ui.searchinfo.act.SearchActivity
import com.wt.richcatcloud.utils.dialog.ListDialog
import com.wt.richcatcloud.utils.recyclerview.GridSpacingItemDecoration
import kotlinx.android.synthetic.main.act_law_question.*
import org.json.JSONArray
import org.json.JSONObject

class LawQuestionAct : ProAct() {

    /**
     * Created in initRecyclerView. setContractList replaces its rows on page 1 and appends to them
     * on later pages.
     */
    private var mLawQuestionAdapter: LawQuestionAdapter? = null
    private var mChildAdapter: ContractChildAdapter? = null
    /**
     * Top-level categories, with a synthetic entry at index 0. It stays null until the category
     * reply arrives, and showBrandDialog does nothing while it is null.
     */
    private var mBrandList: ArrayList<JSONObject>? = null
    private var mBrandDialog: ListDialog? = null
    /**
     * The current top-level category. Its "children" array supplies the child grid and holds the
     * "isSelect" flags.
     */
    private var mSelectBrand: JSONObject? = null
    /**
     * The selected child category, or null. When it is null the request sends no type2.
     */
    private var mSelectChild: JSONObject? = null
    private var mBannerList: ArrayList<BannerInfo>? = null
    /**
     * The 1-based page sent with each request. setContractList reads it to decide between
     * replacing and appending rows.
     */
    private var mPage = 1

    override fun getLayoutId() = R.layout.act_law_question

    override fun initView() {
        setTitle("法律问答")
        setLineVisible(View.GONE)
        initBanner()
        initRefreshLayout()
        initChildRecyclerView()
        initRecyclerView()
        // The clear button starts hidden. initData or the text watcher shows it once the field
        // holds text.
        imgClear.visibility = View.GONE
    }

    override fun initData() {
        showLoading("")
        val keywords = getKeyword()
        // When the screen is opened with keywords, the edit field replaces the search entry and is
        // filled with them. loadContractListAction reads the keyword from that field, so the
        // search is sent with every request.
        if (keywords.isNotEmpty()) {
            setTitle("搜索")
            searchKeyword.visibility = View.GONE
            editKeyword.visibility = View.VISIBLE
            imgClear.visibility = View.VISIBLE
            editKeyword.setText(keywords)
        } else {
            searchKeyword.visibility = View.VISIBLE
            editKeyword.visibility = View.GONE
        }
        loadBannerListAction()
        // The question list is not requested here. The category reply reaches it through
        // setBrandList and setChildList.
        loadContractBrandAction()
    }

    override fun initListener() {
        imgClear.setOnClickListener {
            editKeyword.setText("")
        }
        brandLayout.setOnClickListener {
            showBrandDialog()
        }
        searchKeyword.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("code", 6)
            onIntent(SearchActivity::class.java, bundle)
        }
        mLawQuestionAdapter!!.setOnRVItemClickListener { _, _, position ->
            val intent = Intent(this, LawQuestionDetailsActivity::class.java)
            intent.putExtra("questionId", mLawQuestionAdapter!!.data[position].optString("id"))
            startActivity(intent)
        }

        editKeyword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The trimmed text decides, so a field holding only spaces keeps the clear button
                // hidden.
                if (getEditKeyword().isNotEmpty()) {
                    imgClear.visibility = View.VISIBLE
                } else {
                    imgClear.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        // The search key on the soft keyboard reloads the list from the first page
        editKeyword.setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onHideSoftInput(editKeyword)
                showLoading("")
                mPage = 1
                loadContractListAction()
                return@setOnEditorActionListener true
            }

            false
        }
    }

    private fun initRefreshLayout(){
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        // Pull-to-refresh reloads page 1 and keeps the current keyword and category filters.
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadContractListAction()
        }
        refreshLayout.setOnLoadMoreListener {
            // The page number advances before the request, and setContractList appends that page.
            // A failed request steps it back so the same page is asked for again.
            mPage++
            loadContractListAction()
        }
    }

    private fun initBanner() {
        mBannerList = ArrayList()
        xBanner.setPageTransformer(Transformer.Default)    //设置切换动画
        xBanner.setPageChangeDuration(1000)            //设置切换持续时长
        xBanner.setAutoPlayTime(3000)                   //设置切换时长
        xBanner.setSlideScrollMode(1)        //设置xbanner的滚动模式
        xBanner.setAllowUserScrollable(true)          //允许用户滚动
        xBanner.setAutoPlayAble(true)                  //设置自动播放
        xBanner.setHandLoop(true)                      //设置是否允许手动轮播
        xBanner.setPointsIsVisible(true)               //设置轮播的小圆点
        xBanner.setShowIndicatorOnlyOne(false)        //只有一张图片的时候是否显示轮播小圆点
        // Each banner page binds the icon of its BannerInfo into imgBanner of the item_banner
        // layout.
        xBanner.loadImage { xBanner, o, view, i ->
            val model = o as BannerInfo
            val imgView = view.findViewById<BGAImageView>(R.id.imgBanner)
            imgView.scaleType = ImageView.ScaleType.FIT_XY
            ImageUtil.getInstance().loadImage(context, imgView, model.icon)
        }
        // A banner tap only writes a log line and does not navigate anywhere.
        xBanner.setOnItemClickListener { banner, model, view, position ->
            val bannerModel = model as BannerInfo
            HHLog.e("banner点击：" + bannerModel.title + position)
        }
    }

    private fun initChildRecyclerView(){
        rvChild.setHasFixedSize(true)
        rvChild.setNestedScrollingEnabled(false)
        rvChild.setFocusableInTouchMode(false)
        val dp_10 = App.dp2px(5f)
        val itemDecoration = GridSpacingItemDecoration(3, dp_10, false)
        rvChild.addItemDecoration(itemDecoration)
        rvChild.layoutManager = GridLayoutManager(context, 3)
        mChildAdapter = ContractChildAdapter(rvChild)
        rvChild.adapter = mChildAdapter
        rvChild.itemAnimator = DefaultItemAnimator()
        // Only taps on itemLayout are handled. onCheckChild handles both real children and the
        // expand and collapse entries.
        mChildAdapter!!.setOnItemChildClickListener { parent, view, position ->
            val model = mChildAdapter!!.getItem(position)
            val ids = view!!.id
            when(ids){
                R.id.itemLayout -> {
                    onCheckChild(position)
                }
            }
        }
    }

    private fun initRecyclerView(){
        val dp_10 = App.dp2px(10f)
        val itemDecoration = GridSpacingItemDecoration(1, dp_10, true)
        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.layoutManager = GridLayoutManager(context, 1)
        mLawQuestionAdapter = LawQuestionAdapter(recyclerView)
        recyclerView.adapter = mLawQuestionAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        mLawQuestionAdapter!!.setOnItemChildClickListener { parent, view, position ->
            val model = mLawQuestionAdapter!!.getItem(position)
            val ids = view!!.id
            when(ids){
                R.id.itemLayout -> {
                    val intent = Intent(this, LawQuestionDetailsActivity::class.java)
                    intent.putExtra("questionId", mLawQuestionAdapter!!.data[position].optString("id"))
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Reads the "keywords" extra and falls back to an empty string when there are no extras.
     * setBannerList calls it again, so a keyword passed in also hides the banner.
     */
    private fun getKeyword(): String {
        val bundle = intent.extras
        if (bundle != null) {
            return bundle.getString("keywords", "")
        }
        return ""
    }

    private fun getEditKeyword(): String {
        return editKeyword.text.toString().trim()
    }

    /**
     * Scans only the entries currently in the grid adapter and returns the first one flagged
     * "isSelect".
     */
    private fun getSelectChild(): JSONObject? {
        for (model in mChildAdapter!!.data) {
            if (model.optBoolean("isSelect", false)){
                return model
            }
        }
        return null
    }

    /**
     * The dialog is created once and reused. A confirmed choice goes to showBrandText, and then
     * setChildList rebuilds the grid and reloads page 1.
     */
    private fun showBrandDialog(){
        if (mBrandList == null) {
            return
        }
        if (mBrandDialog == null) {
            mBrandDialog = ListDialog(context, object : ListDialog.OnClick {
                override fun onConfirmClick(model: JSONObject) {
                    showBrandText(model)
                    setChildList()
                }
            })
            mBrandDialog!!.show()
            mBrandDialog!!.setTipsTitle("选择分类")
            // The category list is passed to the dialog only when it is first created. Later calls
            // just show it again.
            mBrandDialog!!.setDataList(mBrandList!!, 0)
        } else {
            mBrandDialog!!.show()
        }
    }

    /**
     * An empty list hides the banner. Auto-play is enabled only with two or more pictures. The
     * banner also stays hidden when the screen was opened with a keyword, even if pictures arrive.
     */
    fun setBannerList(list: List<BannerInfo>) {
        if (list.isEmpty()){
            xBanner.visibility = View.GONE
            return
        }
        xBanner.setAutoPlayAble(list.size>1)
        if (getKeyword().isNotEmpty()){
            xBanner.visibility = View.GONE
        } else {
            xBanner.visibility = View.VISIBLE
        }
        mBannerList!!.clear()
        mBannerList!!.addAll(list)
        xBanner.setBannerData(R.layout.item_banner, mBannerList!!)
    }

    /**
     * After the list is refilled, its first entry is selected. For replies from
     * loadContractBrandAction that is the synthetic entry. If the list is empty, nothing is
     * selected and no question request is made.
     */
    private fun setBrandList(list: List<JSONObject>){
        if (mBrandList == null){
            mBrandList = ArrayList()
        }
        mBrandList!!.clear()
        mBrandList!!.addAll(list)
        if (mBrandList!!.isNotEmpty()){
            showBrandText(mBrandList!![0])
            setChildList()
        }
    }

    private fun showBrandText(model: JSONObject){
        mSelectBrand = model
        // The synthetic entry stores its id as the string "0". optInt converts it to 0, so that
        // entry takes this branch.
        if (model.optInt("id") == 0){
            textBrandType.text = "全部"
            textBrandTitle.text = "不限领域"
        } else {
            textBrandType.text = "更多"
            textBrandTitle.text = mSelectBrand!!.optString("title")
        }
    }

    /**
     * Ids -1 and -2 mark the expand and collapse entries added by the grid builders. They only
     * rebuild the grid and return without reloading.
     */
    private fun onCheckChild(position: Int){
        val model = mChildAdapter!!.getItem(position)
        if (model.optInt("id") == -1){//展开列表
            showOpenChidlDataList()
            return
        } else if (model.optInt("id") == -2){//关闭列表
            showCloseChidlDataList()
            return
        }
        // Every child of the category is cleared, also those the collapsed grid hides.
        val children = mSelectBrand!!.optJSONArray("children")
        for (index in 0 until children.length()){
            val data = children.optJSONObject(index)

            // The identity check works because the grid holds the same JSONObject instances taken
            // from the children array. For example, tapping the selected child again flips it to
            // false, so getSelectChild returns null and the reload sends no type2.
            if (data === model){
                data.put("isSelect", !data.optBoolean("isSelect", false))
            } else {
                data.put("isSelect", false)
            }
        }
        mChildAdapter!!.notifyDataSetChanged()

        mSelectChild = getSelectChild()

        showLoading("")
        mPage = 1
        loadContractListAction()
    }

    /**
     * Builds the collapsed grid. Up to 6 children are shown as they are. With more than 6, the
     * first 5 are followed by the expand entry, so the grid never exceeds 6 cells; for example, 9
     * children give 5 cells plus the expand entry.
     */
    private fun showCloseChidlDataList(){
        val brands = ArrayList<JSONObject>()
        val children = mSelectBrand!!.optJSONArray("children")
        var len = children.length()
        if (len > 6){
            len = 5
        }
        for (index in 0 until len){
            val model = children.optJSONObject(index)
            brands.add(model)
        }
        if (children.length() > 6){
            val open = JSONObject()
            open.put("id", -1)
            open.put("title", "展开...")
            brands.add(open)
        }
        if (brands.size > 0){
            rvChild.visibility = View.VISIBLE
            mChildAdapter!!.setData(brands)
        } else {
            rvChild.visibility = View.GONE
        }
    }

    /**
     * Builds the expanded grid: every child in order, followed by the collapse entry with id -2.
     */
    private fun showOpenChidlDataList(){
        val brands = ArrayList<JSONObject>()
        val children = mSelectBrand!!.optJSONArray("children")
        var len = children.length()
        for (index in 0 until len){
            val model = children.optJSONObject(index)
            brands.add(model)
        }
        val open = JSONObject()
        open.put("id", -2)
        open.put("title", "收起...")
        brands.add(open)
        if (brands.size > 0){
            rvChild.visibility = View.VISIBLE
            mChildAdapter!!.setData(brands)
        } else {
            rvChild.visibility = View.GONE
        }
    }

    /**
     * Uses the same collapsed layout as showCloseChidlDataList, then resets the child filter and
     * reloads page 1. For example, the synthetic entry has an empty children array, so the grid is
     * hidden and the request carries neither type1 nor type2.
     */
    private fun setChildList(){
        val brands = ArrayList<JSONObject>()
        val children = mSelectBrand!!.optJSONArray("children")
        var len = children.length()
        if (len > 6){
            len = 5
        }
        for (index in 0 until children.length()){
            val model = children.optJSONObject(index)
            // isSelect is kept on the child objects themselves, so it is cleared here when a new
            // category is picked, also on the children the collapsed grid hides. Collapsing or
            // expanding does not clear it, so a chosen child stays marked.
            model.put("isSelect", false)
            if (index < len) brands.add(model)
        }
        if (children.length() > 6){
            val open = JSONObject()
            open.put("id", -1)
            open.put("title", "展开...")
            brands.add(open)
        }
        if (brands.size > 0){
            rvChild.visibility = View.VISIBLE
            mChildAdapter!!.setData(brands)
        } else {
            rvChild.visibility = View.GONE
        }

        mSelectChild = null

        showLoading("")
        mPage = 1
        loadContractListAction()
    }

    /**
     * An empty page 1 clears the rows and shows the empty view. Any other reply hides the empty
     * view. Page 1 replaces the rows, and later pages append, so an empty later page changes no
     * rows.
     */
    fun setContractList(list: List<JSONObject>){
        if (list.isEmpty() && mPage == 1) {
            mLawQuestionAdapter!!.clear()
            base_empty_layout.visibility = View.VISIBLE
            return
        } else {
            base_empty_layout.visibility = View.GONE
        }
        if (mPage == 1) {
            mLawQuestionAdapter!!.setData(list)
        } else {
            mLawQuestionAdapter!!.addMoreData(list)
        }
    }

    /**
     * Asks for banner type 6 and parses the reply's "data" with Gson into BannerInfo objects.
     * Errors leave the banner as it is.
     */
    private fun loadBannerListAction(){
        val params = HttpParams()
        params.put("type", 6)
        onPostRequestAction(HttpUrls.BANNER_LIST_URL, params, object :
            IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val json = jsonObject!!.optString("data")
                val type = object : TypeToken<List<BannerInfo>>() {

                }.type
                val list: List<BannerInfo> =
                    Gson().fromJson(json, type)
                setBannerList(list)
            }

            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     * Reads the categories from data.recursion and puts a synthetic entry with id "0", title "全部"
     * and no children ahead of them. Errors leave mBrandList null, so the dialog stays unusable
     * and no question request follows.
     */
    private fun loadContractBrandAction(){
        val params = HttpParams()
        params.put("type", "1")
        onPostRequestAction(HttpUrls.CATEGORY_LIST_URL, params, object :
            IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val data = jsonObject!!.optJSONObject("data")
                val children = data.optJSONArray("recursion")
                val brands = ArrayList<JSONObject>()
                val item = JSONObject()
                item.put("id", "0")
                item.put("title", "全部")
                item.put("children", JSONArray())
                brands.add(item)
                val len = children.length()
                for (index in 0 until len){
                    val model = children.optJSONObject(index)
                    brands.add(model)
                }
                setBrandList(brands)
            }

            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    private fun loadContractListAction(){
        val params = HttpParams()
        // The keyword is taken from the edit field when the request is built, trimmed, and left
        // out when empty.
        val keywords = getEditKeyword()
        if (keywords.isNotEmpty()) {
            params.put("keywords", keywords)
        }
        // mSelectBrand is set only by showBrandText. Before the category reply has arrived it is
        // treated as the "全部" entry.
        val parentId = mSelectBrand?.optInt("id") ?: 0
        if (parentId != 0) {
            params.put("type1", parentId)
        }
        if (mSelectChild != null){
            params.put("type2", mSelectChild!!.optInt("id"))
        }
        // Each request asks for one page of 20 rows.
        params.put("page", mPage)
        params.put("num", 20)
        onPostRequestAction(HttpUrls.GET_QUESTION_URL, params, object :
            IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val list = jsonObject!!.optJSONArray("data")
                val datas = ArrayList<JSONObject>()
                val len = list.length()
                for (index in 0 until len){
                    val model = list.optJSONObject(index)
                    // Each row records the keyword its request was made with, even if the field
                    // changes before the reply.
                    model.put("keywords", keywords)
                    datas.add(model)
                }
                setContractList(datas)
            }

            override fun onRequestError(response: JSONObject?) {
                // Only a failed later page steps back. Page 1 is never decremented below 1.
                if (mPage > 1) {
                    mPage--
                }
            }

            // Both the refresh and the load-more indicators are stopped after every request,
            // whichever action started it.
            override fun onRequestFinish() {
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
        })
    }

}
