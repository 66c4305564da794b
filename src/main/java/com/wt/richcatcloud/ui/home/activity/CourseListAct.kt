/*
 * Runs the online course screen: a banner carousel, a category picker with a grid of
 * subcategories, and a paged two-column course grid. initData fetches banners and categories at
 * the same time. The category reply selects the first entry, a local 'all' item, which rebuilds
 * the subcategory grid and loads page 1 of courses. Every later change of keyword, category,
 * subcategory, refresh or load-more goes through loadContractListAction. That method builds its
 * query from mSelectBrand, mSelectChild, mPage and the keyword text, and it needs mSelectBrand set
 * before it runs.
 */
package com.wt.richcatcloud.ui.home.activity

import android.os.Bundle
import android.view.View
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
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.model.BannerInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.home.adapter.ContractChildAdapter
import com.wt.richcatcloud.ui.home.adapter.OnlineCourseAdapter
import com.wt.richcatcloud.ui.searchinfo.act.SearchCourseOrLawActivity
import com.wt.richcatcloud.utils.dialog.ListDialog
import com.wt.richcatcloud.utils.recyclerview.GridSpacingItemDecoration
import org.json.JSONArray
import org.json.JSONObject

class CourseListAct: ProAct() {

    /**
     * Categories from the server, with the local 'all' entry first. It stays null until the
     * category request succeeds, and showBrandDialog does nothing while it is null. Its child
     * objects are the same ones the subcategory grid shows and marks with isSelect.
     */
    private var mBrandList: ArrayList<JSONObject>? = null
    private var mBannerList: ArrayList<BannerInfo>? = null
    /**
     * The chosen category. loadContractListAction and the grid builders read it with !!, so they
     * must not run before setBrandList or the dialog sets it.
     */
    private var mSelectBrand: JSONObject? = null
    /**
     * The selected subcategory, sent as two_type, or null when none is selected.
     */
    private var mSelectChild: JSONObject? = null
    /**
     * 1-based page of the course list at 20 items per page. It is reset to 1 on every new filter,
     * raised by load-more, and lowered again when that request fails.
     */
    private var mPage: Int = 1
    private var mChildAdapter: ContractChildAdapter? = null
    private var mOnlineCourseAdapter: OnlineCourseAdapter? = null
    private var mBrandDialog: ListDialog? =null

    override fun getLayoutId(): Int {
        return R.layout.act_course_list
    }

    override fun initView() {
        setTitle("在线课程")
        setLineVisible(View.GONE)
        initBanner()
        initRefreshLayout()
        initChildRecyclerView()
        initRecyclerView()
        // The clear button starts hidden, but its listener still clears the keyword and reloads
        // page 1.
        findViewById<ImageView>(R.id.imgClear).visibility = View.GONE
    }

    override fun initData() {
        // Both requests start together; only the category reply leads on to the course list,
        // through setBrandList.
        showLoading("")
        loadBannerListAction()
        loadContractBrandAction()
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.imgClear).setOnClickListener {
            findViewById<MediumTextView>(R.id.tvKeyword).text = ""
            showLoading("")
            mPage = 1
            loadContractListAction()
        }

        findViewById<View>(R.id.brandLayout).setOnClickListener {
            showBrandDialog()
        }

        // The keyword view is not edited on this screen. Tapping it opens the search screen with
        // code 1 in the bundle, and getEditKeyword only reads whatever text the view shows.
        findViewById<MediumTextView>(R.id.tvKeyword).setOnClickListener(
            View.OnClickListener {
                val bundle = Bundle()
                bundle.putInt("code", 1)
                onIntent(SearchCourseOrLawActivity::class.java, bundle)
            }
        )
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            // Until categories have loaded there is no filter to query with, and
            // loadContractListAction would fail on mSelectBrand!!, so the spinner is stopped at
            // once.
            if (mSelectBrand == null) {
                it.finishRefresh()
                return@setOnRefreshListener
            }
            mPage = 1
            loadContractListAction()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // The page is advanced before the request; a failed request steps it back in
            // onRequestError, so the next load-more asks for the same page again.
            mPage++
            loadContractListAction()
        }
    }

    private fun initBanner() {
        mBannerList = ArrayList<BannerInfo>()
        findViewById<XBanner>(R.id.xBanner).setPageTransformer(Transformer.Default) //设置页面切换效果
        findViewById<XBanner>(R.id.xBanner).setPageChangeDuration(1000) //设置页面切换间隔时间
        findViewById<XBanner>(R.id.xBanner).setAutoPlayTime(3000) //设置轮播时间
        findViewById<XBanner>(R.id.xBanner).setSlideScrollMode(1)
        findViewById<XBanner>(R.id.xBanner).setAllowUserScrollable(true) //设置是否允许手动滑动
        findViewById<XBanner>(R.id.xBanner).setAutoPlayAble(true)
        findViewById<XBanner>(R.id.xBanner).setHandLoop(true) //设置手动滑动时是否循环
        findViewById<XBanner>(R.id.xBanner).setPointsIsVisible(true) //设置是否显示指示器
        findViewById<XBanner>(R.id.xBanner).setShowIndicatorOnlyOne(false)//只有一页隐藏指示器

        // Called for each page: the model is the BannerInfo from mBannerList, and FIT_XY stretches
        // its icon to fill the item_banner image view.
        findViewById<XBanner>(R.id.xBanner).loadImage { banner, model, view, position ->
            val item: BannerInfo = model as BannerInfo
            val imageView: BGAImageView = view.findViewById(R.id.imgBanner);
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            ImageUtil.getInstance().loadImage(getContext(), imageView, item.icon)
        }

        // Taps only log the banner title and position.
        findViewById<XBanner>(R.id.xBanner).setOnItemClickListener { banner, model, view, position ->
            HHLog.e("banner点击："+(model as BannerInfo).title+position)
        }
    }

    private fun initChildRecyclerView() {
        findViewById<RecyclerView>(R.id.rvChild).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rvChild).setNestedScrollingEnabled(false)
        findViewById<RecyclerView>(R.id.rvChild).isFocusableInTouchMode = false
        // Three columns with 5dp gaps and no outer edge spacing, so the collapsed list of at most
        // six cells fills at most two rows.
        val col = 3
        val spacing = App.dp2px(5f)
        findViewById<RecyclerView>(R.id.rvChild).addItemDecoration(
            GridSpacingItemDecoration(
                col,
                spacing,
                false
            )
        )
        findViewById<RecyclerView>(R.id.rvChild).layoutManager = GridLayoutManager(getContext(), col)
        mChildAdapter = ContractChildAdapter(findViewById<RecyclerView>(R.id.rvChild))
        findViewById<RecyclerView>(R.id.rvChild).adapter = mChildAdapter
        findViewById<RecyclerView>(R.id.rvChild).itemAnimator = DefaultItemAnimator()
        // Only taps on the itemLayout child view count. The position indexes the list shown now,
        // which may include an expand or collapse cell.
        mChildAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val item = mChildAdapter!!.getItem(position)
            if (view.id == R.id.itemLayout) {
                onCheckChild(position)
            }
        }
    }

    private fun initRecyclerView() {
        // Two course columns; unlike the subcategory grid, the spacing flag is true here.
        val col = 2
        val spacing = App.dp2px(5f)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            GridSpacingItemDecoration(
                col,
                spacing,
                true
            )
        )
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(getContext(), col)
        mOnlineCourseAdapter = OnlineCourseAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mOnlineCourseAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mOnlineCourseAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val item = mOnlineCourseAdapter!!.getItem(position)
            if (view.id == R.id.itemLayout) {
                val bundle = Bundle()
                // The course id is passed as a string, whatever its JSON type.
                bundle.putString("courseId", item.optString("id"))
                onIntent(CourseDetailsAct::class.java, bundle)
            }
        }
    }

    private fun getEditKeyword(): String {
        return findViewById<MediumTextView>(R.id.tvKeyword).text.toString().trim()
    }

    private fun getSelectChild(): JSONObject? {
        // Scans only the cells shown now and returns the first one marked isSelect. With single
        // selection at most one cell is marked.
        for (item in mChildAdapter!!.data) {
            if (item.optBoolean("isSelect", false)) {
                return item
            }
        }
        return null
    }

    private fun showBrandDialog() {
        if (mBrandList == null) {
            return
        }
        // The dialog is built once with the brand list and initial index 0, then reused on later
        // opens. Confirming a choice sets mSelectBrand and rebuilds the child grid, which also
        // reloads the courses.
        if (mBrandDialog == null) {
            mBrandDialog = ListDialog(getContext(), object : ListDialog.OnClick {
                override fun onConfirmClick(brand: JSONObject) {
                    showBrandText(brand)
                    setChildList()
                }
            })
            mBrandDialog!!.show()
            mBrandDialog!!.setTipsTitle("选择分类")
            mBrandDialog!!.setDataList(mBrandList!!, 0)
        } else {
            mBrandDialog!!.show()
        }
    }

    fun setBannerList(list: List<BannerInfo>) {
        if (list.isEmpty()) {
            findViewById<XBanner>(R.id.xBanner).visibility = View.GONE
        } else {
            // Auto-play runs only with more than one banner, so a single banner stays still.
            findViewById<XBanner>(R.id.xBanner).setAutoPlayAble(list.size > 1)
            findViewById<XBanner>(R.id.xBanner).visibility = View.VISIBLE
            // mBannerList is the list handed to XBanner, so it is refilled rather than replaced.
            mBannerList!!.clear()
            mBannerList!!.addAll(list)
            findViewById<XBanner>(R.id.xBanner).setBannerData(R.layout.item_banner, mBannerList!!)
        }
    }

    private fun setBrandList(list: List<JSONObject>) {
        if (mBrandList == null) {
            mBrandList = ArrayList<JSONObject>()
        }
        mBrandList!!.clear()
        mBrandList!!.addAll(list)
        // The first entry is the local 'all' item, so the screen starts unfiltered. This chain
        // also triggers the first course load.
        if (!mBrandList!!.isEmpty()) {
            val item = mBrandList!![0]
            showBrandText(item)
            setChildList()
        }
    }

    private fun showBrandText(brand: JSONObject) {
        mSelectBrand = brand
        // optInt turns the string id '0' of the local 'all' item into 0, so that item gets the
        // generic labels; every other category shows its own title.
        if (mSelectBrand!!.optInt("id") == 0) {
            findViewById<MediumTextView>(R.id.textBrandType).text = "全部"
            findViewById<MediumTextView>(R.id.textBrandTitle).text = "课程列表"
        } else {
            findViewById<MediumTextView>(R.id.textBrandType).text = "更多"
            findViewById<MediumTextView>(R.id.textBrandTitle).text = mSelectBrand!!.optString("title")
        }
    }

    private fun onCheckChild(position: Int) {
        val item = mChildAdapter!!.getItem(position)
        // Ids -1 and -2 are the expand and collapse cells added by the list builders, not real
        // subcategories. They only swap the grid contents and leave the selection and the course
        // list as they are.
        if (item.optInt("id") == -1) {
            showOpenChidlDataList()
            return
        }
        if (item.optInt("id") == -2) {
            showCloseChidlDataList()
            return
        }
        // Single selection. The tapped cell toggles and every other cell is cleared, so tapping
        // the selected cell again leaves none selected and two_type is omitted. Children the
        // collapsed grid hides are cleared too.
        val children = mSelectBrand!!.optJSONArray("children")
        for (i in 0 until children.length()) {
            val item2 = children.optJSONObject(i)
            // The identity check works because the grid cells are the very objects taken from the
            // children array.
            if (item2 === item) {
                item2.put("isSelect", !item2.optBoolean("isSelect", false)) //反选
            } else {
                item2.put("isSelect", false)
            }
        }
        mChildAdapter!!.notifyDataSetChanged()
        mSelectChild = getSelectChild()
        showLoading("")
        mPage = 1
        loadContractListAction()
    }

    /**
     * Rebuilds the collapsed grid without touching isSelect, so a selection survives collapsing
     * even when its cell is hidden. With more than six children it keeps the first five plus an
     * expand cell, e.g. 8 children give 5 + 1 = 6 cells. Six or fewer children are all shown, with
     * no extra cell.
     */
    private fun showCloseChidlDataList() {
        val list: ArrayList<JSONObject> = ArrayList<JSONObject>()
        val array: JSONArray = mSelectBrand!!.optJSONArray("children")
        var size = array.length()
        if (size > 6) {
            size = 5
        }
        for (i in 0 until size) {
            val item = array.optJSONObject(i)
            list.add(item)
        }
        if (array.length() > 6) {
            val item = JSONObject()
            item.put("id", -1)
            item.put("title", "展开...")
            list.add(item)
        }

        if (list.size > 0) {
            findViewById<RecyclerView>(R.id.rvChild).visibility = View.VISIBLE
            mChildAdapter!!.setData(list)
        } else {
            findViewById<RecyclerView>(R.id.rvChild).visibility = View.GONE
        }
    }

    /**
     * Expanded grid: every child followed by a collapse cell, so 8 children give 9 cells.
     */
    private fun showOpenChidlDataList() {
        val list: ArrayList<JSONObject> = ArrayList<JSONObject>()
        val array: JSONArray = mSelectBrand!!.optJSONArray("children")
        val size = array.length()
        for (i in 0 until size) {
            val item = array.optJSONObject(i)
            list.add(item)
        }
        val item = JSONObject()
        item.put("id", -2)
        item.put("title", "收起...")
        list.add(item)

        if (list.size > 0) {
            findViewById<RecyclerView>(R.id.rvChild).visibility = View.VISIBLE
            mChildAdapter!!.setData(list)
        } else {
            findViewById<RecyclerView>(R.id.rvChild).visibility = View.GONE
        }
    }

    /**
     * Builds the collapsed grid for a newly chosen category and restarts the course list at page 1
     * with no subcategory. Up to six children are shown as they are. Seven or more show the first
     * five plus an expand cell, so 7 children give 6 cells.
     */
    private fun setChildList() {
        val list: ArrayList<JSONObject> = ArrayList<JSONObject>()
        val array: JSONArray = mSelectBrand!!.optJSONArray("children")
        var size = array.length()
        if (size > 6) {
            size = 5
        }
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i)
            // Clears selections left by earlier taps, also on children the collapsed grid hides,
            // since these objects are shared with mBrandList.
            item.put("isSelect", false)
            if (i < size) list.add(item)
        }
        if (array.length() > 6) {
            val item = JSONObject()
            item.put("id", -1)
            item.put("title", "展开...")
            list.add(item)
        }

        if (list.size > 0) {
            findViewById<RecyclerView>(R.id.rvChild).visibility = View.VISIBLE
            mChildAdapter!!.setData(list)
        } else {
            findViewById<RecyclerView>(R.id.rvChild).visibility = View.GONE
        }

        // Cleared together with the isSelect flags above, so the next query sends no two_type.
        mSelectChild = null
        showLoading("")
        mPage = 1
        loadContractListAction()
    }

    private fun setContractList(list: List<JSONObject>, total: Int) {
        // A total of 0 empties the grid and shows the empty view, whatever the page.
        if (total == 0) {
            mOnlineCourseAdapter!!.clear()
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
            return
        }
        findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
        // Page 1 replaces the grid contents; later pages append to them.
        if (mPage == 1) {
            mOnlineCourseAdapter!!.setData(list)
        } else {
            mOnlineCourseAdapter!!.addMoreData(list)
        }

        // Load-more stops once the loaded count reaches total. For example, with total 45 and 20
        // per page it stops after page 3 brings the count to 45.
        if (mOnlineCourseAdapter!!.data.size >= total) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }
    }

    /**
     * 获取banner
     *
     */
    private fun loadBannerListAction() {
        val params = HttpParams()
        params.put("type", 5)
        onPostRequestAction(HttpUrls.BANNER_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The data field is read as a JSON array string and parsed into BannerInfo objects
                // with Gson.
                val data = jsonObject!!.optString("data")
                val list = Gson().fromJson<List<BannerInfo>>(
                    data,
                    object : TypeToken<List<BannerInfo>>() {}.getType()
                )
                setBannerList(list)
            }

            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     * 获取课程分类
     *
     */
    private fun loadContractBrandAction() {
        val params = HttpParams()
        params.put("type", "1")
        onPostRequestAction(HttpUrls.CATEGORY_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val array: JSONArray = jsonObject!!.optJSONObject("data").optJSONArray("recursion")
                val list = ArrayList<JSONObject>()
                // A local 'all' entry with id '0' and no children is put first;
                // loadContractListAction treats id 0 as no one_type filter.
                val item = JSONObject()
                item.put("id", "0")
                item.put("title", "全部")
                item.put("children", JSONArray())
                list.add(item)
                val size = array.length()
                for (i in 0 until size) {
                    val item = array.optJSONObject(i)
                    list.add(item)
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
     * 获取课程列表
     */
    private fun loadContractListAction() {
        val params = HttpParams()
        // Each filter is sent only when it is set: the keyword when it is not blank, one_type when
        // the category is not 'all', and two_type when a subcategory is selected.
        if (getEditKeyword().length > 0) {
            params.put("title", getEditKeyword())
        }
        val typeId = mSelectBrand!!.optInt("id")
        if (typeId != 0) {
            params.put("one_type", typeId)
        }
        if (mSelectChild != null) {
            params.put("two_type", mSelectChild!!.optInt("id"))
        }
        params.put("page", mPage)
        params.put("limit", 20)
        onPostRequestAction(HttpUrls.GET_COURSE_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val data = jsonObject!!.optJSONObject("data")
                val total = data.optInt("total")
                val array = data.optJSONArray("lists")
                val list: ArrayList<JSONObject> = ArrayList<JSONObject>()
                val size = array.length()
                for (i in 0 until size) {
                    val item = array.optJSONObject(i)
                    list.add(item)
                }
                setContractList(list, total)
            }

            override fun onRequestError(response: JSONObject?) {
                // Undoes the increment from load-more; a failed page-1 request leaves mPage at 1.
                if (mPage > 1) {
                    mPage--
                }
            }

            // Ends both the refresh and the load-more animations, whichever one started this
            // request.
            override fun onRequestFinish() {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }
        })
    }

}
