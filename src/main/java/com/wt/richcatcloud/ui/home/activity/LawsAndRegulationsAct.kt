/*
 * Shows a list of laws and regulations that can be filtered by keyword, by a top-level category
 * and by an optional subcategory, and that pages in with pull-to-refresh and load-more. initData
 * picks search mode or browse mode from the "keywords" extra, then requests the banners and the
 * categories. When the categories arrive, setBrandList selects the first one and setChildList
 * rebuilds the subcategory grid, and that triggers the first list load. loadContractListAction
 * builds its request from the edit text, mSelectBrand, mSelectChild and mPage. setContractList
 * replaces the list when mPage is 1 and appends to it otherwise, so every filter change resets
 * mPage to 1 before it reloads.
 */
package com.wt.richcatcloud.ui.home.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.model.BannerInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.home.adapter.ContractChildAdapter
import com.wt.richcatcloud.ui.home.adapter.LawsAndRegulationAdapter
import com.wt.richcatcloud.ui.searchinfo.act.SearchActivity
import com.wt.richcatcloud.utils.dialog.ListDialog
import com.wt.richcatcloud.utils.recyclerview.GridSpacingItemDecoration
import org.json.JSONArray
import org.json.JSONObject

/**法律法规**/
class LawsAndRegulationsAct : ProAct() {

    /**
     * Top-level categories, with a synthetic "全部" entry at index 0. Null until the category
     * request succeeds, and showBrandDialog does nothing while it is null.
     */
    private var mBrandList: ArrayList<JSONObject>? = null
    /**
     * Created on the first open and reused on later opens; its title and data are set only when it
     * is created.
     */
    private var mBrandDialog: ListDialog? = null
    /**
     * The chosen top-level category. Its "id" is sent as type1, and its "children" array is the
     * source for the subcategory grid.
     */
    private var mSelectBrand: JSONObject? = null

    /**
     * The items are the JSONObject instances from the chosen category's "children" array, plus
     * synthetic entries with id -1 (expand) or -2 (collapse).
     */
    private var mChildAdapter: ContractChildAdapter? = null
    /**
     * The subcategory whose "isSelect" flag is true, or null. It is sent as type2 and reset to
     * null whenever the category changes.
     */
    private var mSelectChild: JSONObject? = null

    private var mLawsAndRegulationAdapter: LawsAndRegulationAdapter? = null
    /**
     * One-based page index for the list request. Any filter change resets it to 1, load-more
     * increments it, and a failed request rolls it back.
     */
    private var mPage: Int = 1

    /**
     * Backing list handed to XBanner. It is cleared and refilled in place rather than replaced.
     */
    private var mBannerList: ArrayList<BannerInfo>? = null

    override fun getLayoutId(): Int {
        return R.layout.act_laws_and_regulations
    }

    /**
     * The empty-state layout and the clear button start hidden; setContractList and the text
     * watcher show them later as needed.
     */
    override fun initView() {
        setTitle("法律法规")
        setLineVisible(View.GONE)
        findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
        initBanner()
        initRefreshLayout()
        initChildRecyclerView()
        initRecyclerView()
        findViewById<ImageView>(R.id.imgClear).visibility = View.GONE

    }

    override fun initListener() {
        val act = this@LawsAndRegulationsAct
        // Clearing the text fires afterTextChanged, which hides this button; the list then reloads
        // from page 1 with no keyword parameter.
        findViewById<ImageView>(R.id.imgClear).setOnClickListener {
            findViewById<MediumEditView>(R.id.editKeyword).setText("")
            act.showLoading("")
            mPage = 1
            act.loadContractListAction()
        }

        findViewById<LinearLayout>(R.id.brandLayout).setOnClickListener { showBrandDialog() }
        // In browse mode the search hint is only a link: it opens SearchActivity with code 5
        // instead of filtering here.
        findViewById<MediumTextView>(R.id.searchKeyword).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("code",5)
            act.onIntent(SearchActivity::class.java,bundle)
        }
        findViewById<MediumEditView>(R.id.editKeyword).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // The clear button follows the trimmed text, so input made only of whitespace counts
            // as empty and hides it.
            override fun afterTextChanged(s: Editable?) {
                if (act.getEditKeyword().isNotEmpty()) {
                    findViewById<ImageView>(R.id.imgClear).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.imgClear).visibility = View.GONE
                }
            }
        })
        //键盘搜索按钮响应
        findViewById<MediumEditView>(R.id.editKeyword).setOnEditorActionListener { v, actionId, event ->
            act?.let {
                // Only the search action is consumed; returning false for any other action lets
                // the default editor handling run.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    act.onHideSoftInput(findViewById(R.id.editKeyword))
                    act.showLoading("")
                    mPage = 1
                    act.loadContractListAction()
                    return@setOnEditorActionListener true
                }
            }
            return@setOnEditorActionListener false
        }
    }

    /**
     * No list request is made here. The first list load happens in setChildList, after the
     * category request succeeds, so the loading indicator shown here stays up until then.
     */
    override fun initData() {
        showLoading("")
        var keyword = getKeyword()
        if (keyword.isNotEmpty()) {
            setTitle("搜索")
            findViewById<XBanner>(R.id.xBanner).visibility = View.GONE
            findViewById<MediumTextView>(R.id.searchKeyword).visibility = View.GONE
            findViewById<MediumEditView>(R.id.editKeyword).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imgClear).visibility = View.VISIBLE
            // The clear button is already visible at this point, and setting this text leaves it
            // visible through the watcher.
            findViewById<MediumEditView>(R.id.editKeyword).setText(keyword)
        } else {
            findViewById<XBanner>(R.id.xBanner).visibility = View.VISIBLE
            findViewById<MediumTextView>(R.id.searchKeyword).visibility = View.VISIBLE
            findViewById<MediumEditView>(R.id.editKeyword).visibility = View.GONE
        }
        loadBannerListAction()
        loadContractBrandAction()
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { refreshLayout: RefreshLayout ->
            mPage = 1
            loadContractListAction()
        }
        // The page is incremented before the request; onRequestError in loadContractListAction
        // decrements it again if the request fails.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener { refreshLayout: RefreshLayout ->
            mPage++
            loadContractListAction()
        }
    }

    private fun initBanner() {
        mBannerList = ArrayList<BannerInfo>()
        findViewById<XBanner>(R.id.xBanner)
            ?.setPageTransformer(Transformer.Default)
        // Each page change animates over 1000 ms, and auto play advances every 3000 ms.
        findViewById<XBanner>(R.id.xBanner)?.setPageChangeDuration(1000)
        findViewById<XBanner>(R.id.xBanner)?.setAutoPlayTime(3000)
        findViewById<XBanner>(R.id.xBanner)
            ?.setSlideScrollMode(1)
        findViewById<XBanner>(R.id.xBanner)?.setAllowUserScrollable(true)
        findViewById<XBanner>(R.id.xBanner)?.setAutoPlayAble(true)
        findViewById<XBanner>(R.id.xBanner)?.setHandLoop(true)
        findViewById<XBanner>(R.id.xBanner)?.setPointsIsVisible(true)
        findViewById<XBanner>(R.id.xBanner)?.setShowIndicatorOnlyOne(false)

        // Binds every banner page. The model must be a BannerInfo, and item_banner must contain
        // imgBanner, which is stretched to fill the page with FIT_XY.
        findViewById<XBanner>(R.id.xBanner)?.loadImage { banner, model, view, position ->
            var info = model as BannerInfo
            var view = view.findViewById<BGAImageView>(R.id.imgBanner)
            view.scaleType = ImageView.ScaleType.FIT_XY
            ImageUtil.getInstance().loadImage(getContext(), view, info.icon)
        }

        // A banner tap is only logged with its title and position; it does not navigate.
        findViewById<XBanner>(R.id.xBanner)?.setOnItemClickListener { banner, model, view, position ->
            var info = model as BannerInfo
            HHLog.e("banner点击：" + info.getTitle() + position)
        }
    }

    /**
     * Subcategory grid with three columns and 5dp spacing. Nested scrolling is disabled so that it
     * scrolls with the page.
     */
    private fun initChildRecyclerView() {
        findViewById<RecyclerView>(R.id.rvChild).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rvChild).setNestedScrollingEnabled(false)
        findViewById<RecyclerView>(R.id.rvChild).setFocusableInTouchMode(false)
        findViewById<RecyclerView>(R.id.rvChild).addItemDecoration(
            GridSpacingItemDecoration(
                3,
                App.dp2px(5f),
                false
            )
        )

        findViewById<RecyclerView>(R.id.rvChild).layoutManager =
            GridLayoutManager(getContext(), 3)

        mChildAdapter = ContractChildAdapter(findViewById<RecyclerView>(R.id.rvChild))
        findViewById<RecyclerView>(R.id.rvChild).adapter = mChildAdapter
        findViewById<RecyclerView>(R.id.rvChild).itemAnimator = DefaultItemAnimator()
        // Only taps on itemLayout are handled; selection, expand and collapse are all decided in
        // onCheckChild.
        mChildAdapter?.setOnItemChildClickListener { adapter: ViewGroup, convertView: View, position: Int ->
            var info = mChildAdapter?.getItem(position)!!
            when (convertView?.getId()) {
                R.id.itemLayout -> {
                    onCheckChild(position)
                }
            }
        }
    }

    /**
     * Single-column list of results with 10dp spacing between items.
     */
    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            GridSpacingItemDecoration(1,
                App.dp2px(10f), true))
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            GridLayoutManager(getContext(), 1)
        mLawsAndRegulationAdapter = LawsAndRegulationAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mLawsAndRegulationAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mLawsAndRegulationAdapter?.setOnItemChildClickListener { adapter: ViewGroup, convertView: View, position: Int ->
            var info = mLawsAndRegulationAdapter?.getItem(position)!!
            when (convertView?.getId()) {
                R.id.itemLayout -> {
                    // The detail screen receives the item's "id" as a string under "lawsId".
                    val bundle = Bundle()
                    bundle.putString("lawsId",info.optString("id"))
                    onIntent(LawsAndRegulationDetailsActivity::class.java,bundle)
                }
            }
        }
    }
    /**
     * Returns the "keywords" extra, or an empty string when there are no extras or the key is
     * absent.
     */
    private fun getKeyword():String {
        val bundle = intent.extras
        if (bundle != null) {
            var keywords = bundle.getString("keywords","")
            return keywords
        }
        return ""
    }
    private fun getEditKeyword():String {
        return findViewById<MediumEditView>(R.id.editKeyword).getText().toString().trim()
    }

    /**
     * Returns the first adapter item flagged isSelect, or null. onCheckChild leaves at most one
     * child flagged, and the synthetic expand and collapse entries are never flagged.
     */
    private fun getSelectChild(): JSONObject? {
        var data: JSONObject? = null
        for (item in mChildAdapter!!.data) {
            var select = item.optBoolean("isSelect", false)
            if (select) {
                data = item
                break
            }
        }
        return data
    }

    /**
     * The dialog's data is set only when it is created, with the index 0 entry passed to
     * setDataList.
     */
    private fun showBrandDialog() {
        var act = this@LawsAndRegulationsAct
        if (mBrandList == null) return
        if (mBrandDialog == null) {
            mBrandDialog = ListDialog(getContext(), object : ListDialog.OnClick {
                override fun onConfirmClick(data: JSONObject) {
                    // Choosing a category updates the header text, then rebuilds the grid, which
                    // clears the subcategory and reloads page 1.
                    act.showBrandText(data!!)
                    act.setChildList()
                }
            })
            mBrandDialog!!.show()
            mBrandDialog!!.setTipsTitle("选择分类")
            mBrandDialog!!.setDataList(mBrandList!!, 0)
        } else {
            mBrandDialog!!.show()
        }
    }

    /**
     * Autoplay runs only with more than one banner. A non-empty list never makes the banner
     * visible again, so it stays hidden in search mode.
     */
    fun setBannerList(bannerList: List<BannerInfo>) {
        if (bannerList.isEmpty()) {
            findViewById<XBanner>(R.id.xBanner).visibility = View.GONE
        } else {
            findViewById<XBanner>(R.id.xBanner).setAutoPlayAble(bannerList.size > 1)
            mBannerList!!.clear()
            mBannerList!!.addAll(bannerList)
            findViewById<XBanner>(R.id.xBanner).setBannerData(R.layout.item_banner, mBannerList!!)
        }
    }
    /**
     * Selects index 0 automatically. From loadContractBrandAction this is always the synthetic
     * "全部" entry, so the list is never empty, and setChildList then starts the first list load.
     */
    private fun setBrandList(dataList: List<JSONObject>) {
        if (mBrandList == null) {
            mBrandList = ArrayList<JSONObject>()
        }
        mBrandList?.clear()
        mBrandList?.addAll(dataList)
        if (mBrandList!!.isNotEmpty()) {
            showBrandText(mBrandList!![0])
            setChildList()
        }
    }

    /**
     * The synthetic entry stores its id as the string "0", and optInt coerces it to 0. An entry
     * with no id also yields 0, so it too is shown as "全部"/"不限领域".
     */
    private fun showBrandText(data: JSONObject) {
        mSelectBrand = data
        if (mSelectBrand?.optInt("id")== 0) {
            findViewById<MediumTextView>(R.id.textBrandType).setText("全部")
            findViewById<MediumTextView>(R.id.textBrandTitle).setText("不限领域")
        } else {
            findViewById<MediumTextView>(R.id.textBrandType).setText("更多")
            findViewById<MediumTextView>(R.id.textBrandTitle).setText(mSelectBrand?.optString("title"))
        }
    }
    /**
     * The ids -1 and -2 are the synthetic expand and collapse cells; they only change what the
     * grid shows, without reloading.
     */
    private fun onCheckChild(position: Int) {
        var item = mChildAdapter?.getItem(position)
        if (item!!.optInt("id") == -1) {
            showOpenChidlDataList()
            return
        }
        if (item!!.optInt("id") == -2) {
            showCloseChidlDataList()
            return
        }
        var children = mSelectBrand?.optJSONArray("children")
        // Identity comparison works because the grid holds the same objects as the children array.
        // Example with children [A,B,C] and A selected: tapping B gives A false and B true;
        // tapping B again gives all false, so mSelectChild becomes null.
        for (i in 0 until children!!.length()) {
            var data: JSONObject? = children.optJSONObject(i)
            if (data === item) {
                data!!.put("isSelect", !data.optBoolean("isSelect", false))
            } else {
                data!!.put("isSelect", false)
            }
        }
        mChildAdapter!!.notifyDataSetChanged()
        mSelectChild = getSelectChild()
        showLoading("")
        mPage = 1
        loadContractListAction()
    }
    /**
     * Collapsed view: up to six children are shown in full. With more than six, the first five are
     * shown plus a "展开..." cell; for example, 8 children give 6 cells. Selection flags are kept,
     * and nothing is reloaded.
     */
    private fun showCloseChidlDataList() {
        var dataList = ArrayList<JSONObject>()
        var array = mSelectBrand?.optJSONArray("children")
        var length = array!!.length()
        if (length > 6) {
            length = 5
        }
        for (i in 0 until length) {
            dataList.add(array.optJSONObject(i))
        }
        if (array!!.length() > 6) {
            var data = JSONObject()
            data.put("id", -1)
            data.put("title", "展开...")
            dataList.add(data)
        }
        // The list is empty only when the category has no children, as with the synthetic "全部"
        // entry; the grid is then hidden.
        if (dataList!!.size > 0) {
            findViewById<RecyclerView>(R.id.rvChild)?.visibility = View.VISIBLE
            mChildAdapter?.setData(dataList)
        } else {
            findViewById<RecyclerView>(R.id.rvChild)?.visibility = View.GONE
        }
    }

    /**
     * Expanded view: every child followed by a "收起..." cell. It is reached only from the expand
     * cell, which exists only when there are more than six children.
     */
    private fun showOpenChidlDataList() {
        var dataList = ArrayList<JSONObject>()
        var array = mSelectBrand?.optJSONArray("children")
        var length = array!!.length()
        for (i in 0 until length) {
            dataList.add(array.optJSONObject(i))
        }
        var data = JSONObject()
        data.put("id", -2)
        data.put("title", "收起...")
        dataList.add(data)
        if (dataList!!.size > 0) {
            findViewById<RecyclerView>(R.id.rvChild)?.visibility = View.VISIBLE
            mChildAdapter?.setData(dataList)
        } else {
            findViewById<RecyclerView>(R.id.rvChild)?.visibility = View.GONE
        }
    }

    /**
     * Builds the collapsed grid like showCloseChidlDataList. It also clears isSelect on every
     * child, including those hidden beyond the first five, so no selection from an earlier visit
     * survives.
     */
    private fun setChildList() {
        var dataList = ArrayList<JSONObject>()
        var array = mSelectBrand?.optJSONArray("children")
        var length = array!!.length()
        if (length > 6) {
            length = 5
        }
        for (i in 0 until array.length()) {
            var data = array.optJSONObject(i)
            data.put("isSelect", false)
            if (i < length) dataList.add(data)
        }
        if (array!!.length() > 6) {
            var data = JSONObject()
            data.put("id", -1)
            data.put("title", "展开...")
            dataList.add(data)
        }
        var act = this@LawsAndRegulationsAct
        if (dataList!!.size > 0) {
            findViewById<RecyclerView>(R.id.rvChild)?.visibility = View.VISIBLE
            mChildAdapter?.setData(dataList)
        } else {
            findViewById<RecyclerView>(R.id.rvChild)?.visibility = View.GONE
        }
        // The subcategory filter is dropped together with the flags before page 1 is reloaded.
        mSelectChild = null
        act.showLoading("")
        mPage = 1
        act.loadContractListAction()
    }
    /**
     * An empty first page clears the list and shows the empty state. An empty later page goes to
     * addMoreData and hides the empty state.
     */
    private fun setContractList(dataList: List<JSONObject>) {
        if (dataList.isEmpty() && mPage == 1) {
            mLawsAndRegulationAdapter?.clear()
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
            return
        }
        findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
        if (mPage == 1) {
            mLawsAndRegulationAdapter?.setData(dataList)
        } else {
            mLawsAndRegulationAdapter?.addMoreData(dataList)
        }
    }

    private fun loadBannerListAction() {
        val httpParams = HttpParams()
        // Banner type 4 is requested. The response "data" string is parsed with Gson into a list
        // of BannerInfo.
        httpParams.put("type", 4)
        onPostRequestAction(HttpUrls.BANNER_LIST_URL, httpParams, object : IRequestCallback {
            override fun onRequestError(jsonObject: JSONObject?) {
            }

            override fun onRequestFinish() {
            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                var bannerList = jsonObject!!.optString("data")
                var dataList = Gson().fromJson<List<BannerInfo>>(
                    bannerList,
                    object : TypeToken<List<BannerInfo>>() {}.type
                )
                setBannerList(dataList)
            }
        })
    }

    private fun loadContractBrandAction() {
        val httpParams = HttpParams()
        // The response's data.recursion array is copied after a synthetic first entry with id "0",
        // title "全部" and an empty children array, which stands for "no category filter".
        httpParams.put("type", "1")
        onPostRequestAction(HttpUrls.CATEGORY_LIST_URL, httpParams, object : IRequestCallback {
            override fun onRequestError(jsonObject: JSONObject?) {
            }

            override fun onRequestFinish() {
            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                var branchArray = jsonObject!!.optJSONObject("data").optJSONArray("recursion")
                val childArray = JSONArray()
                val selfBranch = JSONObject()
                selfBranch.put("id", "0")
                selfBranch.put("title", "全部")
                selfBranch.put("children", childArray)
                val dataList = ArrayList<JSONObject>()
                dataList.add(selfBranch)
                var length = branchArray!!.length()
                for (i in 0 until length) {
                    dataList.add(branchArray.optJSONObject(i))
                }
                setBrandList(dataList)
            }
        })
    }

    /**
     * Without mSelectBrand no type1 filter is sent. It is set only after the category request
     * succeeds and setBrandList picks its first entry, so that request drives the first list load.
     */
    private fun loadContractListAction() {
        // The keyword is sent only when it is non-empty, type1 only when the category id is not 0,
        // and type2 only when a subcategory is selected. Each request asks for 20 items of page
        // mPage.
        val httpParams = HttpParams()
        var keyword = getEditKeyword()
        if (keyword.isNotEmpty()) {
            httpParams.put("keywords", keyword)
        }
        var brandId = mSelectBrand?.optInt("id") ?: 0
        if (brandId != 0) {
            httpParams.put("type1", brandId)
        }
        if (mSelectChild != null) {
            var childId = mSelectChild!!.optInt("id")
            httpParams.put("type2", childId)
        }
        httpParams.put("page", mPage)
        httpParams.put("num",20)
        onPostRequestAction(
            HttpUrls.GET_LAWS_AND_REGULATION_URL,
            httpParams, object : IRequestCallback {
                // Rolls back the load-more increment so that the next load-more asks for the same
                // page again; page 1 is never decremented.
                override fun onRequestError(jsonObject: JSONObject?) {
                    if (mPage > 1) mPage--
                }

                // Both indicators are stopped, since this callback does not track whether the
                // request came from refresh or load-more.
                override fun onRequestFinish() {
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
                }

                // The "data" array is copied into a list; setContractList then replaces or appends
                // depending on mPage.
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    var dataArray = jsonObject!!.optJSONArray("data")
                    val tempList = ArrayList<JSONObject>()
                    var length = dataArray!!.length()
                    for (i in 0 until length) {
                        tempList.add(dataArray.optJSONObject(i))
                    }
                    setContractList(tempList)
                }
            }
        )

    }
}
