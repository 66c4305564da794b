/*
 * Shows a law question screen with a banner carousel, a horizontal row of top-level categories, a
 * list of second-level categories and a paged list of questions fetched from the server. initData
 * starts the banner and category requests. A successful category response selects the first
 * top-level category and builds the second-level list, and that build triggers the first question
 * load. Every question request reads the shared filter state at send time: mSelectOneType,
 * mSelectTwoType, the edit-box keyword and mPage. That state must therefore be set before
 * loadLawsListAction runs. Selection is recorded by writing "isSelect" into the JSONObjects handed
 * to the adapters, and a failed later-page load rolls mPage back.
 */
package com.wt.richcatcloud.ui.home.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumEditView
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
import com.wt.richcatcloud.ui.home.adapter.ContractTwoTypeAdapter
import com.wt.richcatcloud.ui.home.adapter.ContractTypeChildAdapter
import com.wt.richcatcloud.ui.home.adapter.LawQuestionAdapter
import com.wt.richcatcloud.ui.searchinfo.act.SearchActivity
import com.wt.richcatcloud.utils.helper.BannerActionHelper
import com.wt.richcatcloud.utils.recyclerview.GridSpacingItemDecoration

import org.json.JSONObject

/**
 * All question loads funnel through loadLawsListAction, so every trigger (search action, refresh,
 * load more, category taps) only adjusts the filter fields and mPage before calling it.
 */
class LawQuestionNewAct : ProAct() {

    /**
     * 一级类型
     */
    private var mOneTypeArray = arrayListOf<JSONObject>()

    /**
     * 第一级
     */
    private lateinit var mOneTypeAdapter: ContractTypeChildAdapter

    /**
     * 二级类型
     */
    private lateinit var mTwoTypeAdapter: ContractTwoTypeAdapter

    /**
     * 法律问答列表
     */
    private lateinit var mLawsAdapter: LawQuestionAdapter
    /**
     * Null until the category response arrives; setChildList dereferences it with !!, so it must
     * be set before any second-level list is built.
     */
    private var mSelectOneType: JSONObject? = null
    /**
     * Null means the synthetic "全部" entry is chosen, in which case no type2 parameter is sent.
     */
    private var mSelectTwoType: JSONObject? = null

    /**
     * 页码
     */
    private var mPage: Int = 1

    /**
     * banner
     */
    private lateinit var mBannerList: ArrayList<BannerInfo>

    override fun getLayoutId(): Int {
        return R.layout.act_law_question_list_new
    }

    /**
     * Hides the empty view and the clear icon up front; they are shown later by setLawsList and
     * the keyword TextWatcher.
     */
    override fun initView() {
        setTitle("法律问答")
        setLineVisible(View.GONE)
        findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
        initBanner()
        initChildRecyclerView()
        initRefreshLayout()
        findViewById<ImageView>(R.id.imgClear).visibility = View.GONE
        mOneTypeArray = ArrayList()
    }

    override fun initListener() {
        findViewById<MediumEditView>(R.id.editKeyword).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Uses the trimmed text, so input made only of spaces keeps the clear icon hidden.
            override fun afterTextChanged(s: Editable?) {
                if (getEditKeyword().isNotEmpty()) {
                    findViewById<ImageView>(R.id.imgClear).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.imgClear).visibility = View.GONE
                }
            }
        })

        findViewById<MediumEditView>(R.id.editKeyword)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // Only the IME search action is consumed; returning false lets the system
                    // handle other actions. A search keeps the current category filters and
                    // restarts from page 1.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        onHideSoftInput(findViewById<MediumEditView>(R.id.editKeyword))
                        showLoading("")
                        mPage = 1
                        loadLawsListAction()
                        return true
                    }
                    return false
                }
            })

        // Tapping the static label opens the separate search screen; this screen reads an incoming
        // keyword only from its own "keywords" extra in getKeyword.
        findViewById<MediumTextView>(R.id.searchKeyword).setOnClickListener {
            var bundle = Bundle()
            bundle.putInt("code", 6)
            onIntent(SearchActivity::class.java, bundle)
        }
    }

    override fun initData() {
        // With a keyword, the editable box is shown and prefilled; setText also fires
        // afterTextChanged. Because loadLawsListAction reads the edit box, that keyword then
        // filters the first question load.
        var keyword = getKeyword()
        if (keyword.isNotEmpty()) {
            setTitle("搜索")
            findViewById<MediumTextView>(R.id.searchKeyword).visibility = View.GONE
            findViewById<MediumEditView>(R.id.editKeyword).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imgClear).visibility = View.VISIBLE
            findViewById<MediumEditView>(R.id.editKeyword).setText(keyword)
        } else {
            findViewById<MediumTextView>(R.id.searchKeyword).visibility = View.VISIBLE
            findViewById<MediumEditView>(R.id.editKeyword).visibility = View.GONE
        }
        // No question request is made here; the first one comes from setChildList after the
        // category response succeeds.
        loadBannerListAction()
        loadContractTypeAction()
    }

    /**
     * 绑定刷新控件
     */
    private fun initRefreshLayout() {
        // Load-more increments mPage before requesting, so the request asks for the next page;
        // onRequestError undoes the increment if that request fails.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnRefreshListener {
                mPage = 1
                loadLawsListAction()
            }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnLoadMoreListener {
                mPage++
                loadLawsListAction()
            }
    }


    /**
     * 绑定banner 控件
     */
    private fun initBanner() {
        // Must be initialized here because setBannerList clears and refills this same list.
        mBannerList = arrayListOf()
        findViewById<XBanner>(R.id.xBanner).setPageTransformer(Transformer.Default)
        findViewById<XBanner>(R.id.xBanner).setPageChangeDuration(1000) //设置滚动速度
        findViewById<XBanner>(R.id.xBanner).setAutoPlayTime(3000)
        findViewById<XBanner>(R.id.xBanner).setSlideScrollMode(1)
        findViewById<XBanner>(R.id.xBanner).setAllowUserScrollable(true) //设置是否允许手动滑动轮播图
        findViewById<XBanner>(R.id.xBanner).setAutoPlayAble(true) //设置是否自动轮播
        findViewById<XBanner>(R.id.xBanner).setHandLoop(true)
        findViewById<XBanner>(R.id.xBanner).setPointsIsVisible(true)
        findViewById<XBanner>(R.id.xBanner).setShowIndicatorOnlyOne(false)
        // Each model is cast to BannerInfo, which holds because setBannerData is only given
        // mBannerList.
        findViewById<XBanner>(R.id.xBanner).loadImage { banner, model, view, position ->
            var item = (model!! as BannerInfo)
            var imagView = view.findViewById<BGAImageView>(R.id.imgBanner)
            imagView.scaleType = ImageView.ScaleType.FIT_XY
            ImageUtil.getInstance().loadImage(
                getContext(),
                imagView,
                item.icon
            )
        }
        // Forwards the tapped banner's linktype and url to BannerActionHelper, which receives this
        // activity's context cast to ProAct.
        findViewById<XBanner>(R.id.xBanner).setOnItemClickListener { banner, model, view, position ->
            var item = (model!! as BannerInfo)
            BannerActionHelper(getContext() as ProAct).onClickAction(
                item.linktype,
                item.url
            )
        }
    }

    /**
     * 分类及问答列表
     */
    private fun initChildRecyclerView() {
        findViewById<RecyclerView>(R.id.courseTypeRecyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.courseTypeRecyclerView).setNestedScrollingEnabled(false)
        findViewById<RecyclerView>(R.id.courseTypeRecyclerView).setFocusableInTouchMode(false)
        // 创建一个线性布局管理器
        var layoutManager = LinearLayoutManager(getContext())
        // 设置布局管理器
        layoutManager.orientation = RecyclerView.HORIZONTAL
        findViewById<RecyclerView>(R.id.courseTypeRecyclerView).layoutManager = layoutManager
        mOneTypeAdapter =
            ContractTypeChildAdapter(
                findViewById<RecyclerView>(R.id.courseTypeRecyclerView)
            )
        findViewById<RecyclerView>(R.id.courseTypeRecyclerView).adapter = mOneTypeAdapter

        findViewById<RecyclerView>(R.id.courseTypeRecyclerView).itemAnimator = DefaultItemAnimator()

        // Only taps on itemLayout change the top-level selection.
        mOneTypeAdapter.setOnItemChildClickListener { parent, view, position ->
            var item = mOneTypeAdapter.getItem(position)
            when (view?.id) {
                R.id.itemLayout -> {
                    setOneTypeCheck(position)
                }
            }
        }


        findViewById<RecyclerView>(R.id.rvTwoType).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rvTwoType).setNestedScrollingEnabled(false)
        findViewById<RecyclerView>(R.id.rvTwoType).setFocusableInTouchMode(false)
        findViewById<RecyclerView>(R.id.rvTwoType).addItemDecoration(
            GridSpacingItemDecoration(
                1,
                App.dp2px(0f),
                false
            )
        )
        findViewById<RecyclerView>(R.id.rvTwoType).layoutManager =
            GridLayoutManager(getContext(), 1)
        mTwoTypeAdapter =
            ContractTwoTypeAdapter(
                findViewById<RecyclerView>(R.id.rvTwoType)
            )
        findViewById<RecyclerView>(R.id.rvTwoType).adapter = mTwoTypeAdapter

        findViewById<RecyclerView>(R.id.rvTwoType).itemAnimator = DefaultItemAnimator()

        // Position 0 is the "全部" entry that setChildList prepends, so position - 1 is the index
        // into the "children" array. For example, tapping position 3 selects children[2], and
        // tapping position 0 passes -1, which clears the second-level filter.
        mTwoTypeAdapter.setOnItemChildClickListener { parent, view, position ->
            var item = mTwoTypeAdapter.getItem(position)
            when (view?.id) {
                R.id.itemLayout -> {
                    mPage = 1
                    setChildList(position - 1)
                }
            }
        }

        /**
         * 问答列表
         */
        findViewById<RecyclerView>(R.id.rvCourseView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rvCourseView).setNestedScrollingEnabled(false)
        findViewById<RecyclerView>(R.id.rvCourseView).setFocusableInTouchMode(false)
        findViewById<RecyclerView>(R.id.rvCourseView).addItemDecoration(
            GridSpacingItemDecoration(
                1,
                App.dp2px(11f),
                false
            )
        )
        findViewById<RecyclerView>(R.id.rvCourseView).layoutManager =
            GridLayoutManager(getContext(), 1)
        mLawsAdapter =
            LawQuestionAdapter(findViewById<RecyclerView>(R.id.rvCourseView))
        findViewById<RecyclerView>(R.id.rvCourseView).adapter = mLawsAdapter

        findViewById<RecyclerView>(R.id.rvCourseView).itemAnimator = DefaultItemAnimator()

        // The question's "id" is passed to the detail screen as "questionId".
        mLawsAdapter.setOnItemChildClickListener { parent, view, position ->
            var item = mLawsAdapter.getItem(position)
            when (view?.id) {
                R.id.itemLayout -> {
                    var bundle = Bundle()
                    bundle.putString("questionId", item.optString("id"))
                    onIntent(LawQuestionDetailsActivity::class.java, bundle)
                }
            }
        }
    }

    /**
     * Marks only the tapped entry with "1" and all others with "0", then stores it as the
     * selection. The second-level choice is cleared and setChildList(-1) rebuilds that list with
     * "全部" selected, which also reloads questions from page 1.
     */
    fun setOneTypeCheck(position: Int) {
        for ((index, item) in mOneTypeArray.withIndex()) {
            if (index == position) {
                item.put("isSelect", "1")
                mSelectOneType = item
            } else {
                item.put("isSelect", "0")
            }
        }
        mPage = 1
        setBrandList(mOneTypeArray)
        mSelectTwoType = null
        setChildList(-1)
    }

    /**
     * An empty list hides the banner. Autoplay is enabled only with more than one item, so a
     * single banner is shown without rotating.
     */
    fun setBannerList(list: List<BannerInfo>) {
        if (list.isEmpty()) {
            findViewById<XBanner>(R.id.xBanner).visibility = View.GONE
        } else {
            findViewById<XBanner>(R.id.xBanner).setAutoPlayAble(list.size > 1)
            findViewById<XBanner>(R.id.xBanner).visibility = View.VISIBLE
            mBannerList.clear()
            mBannerList.addAll(list)
            findViewById<XBanner>(R.id.xBanner).setBannerData(
                R.layout.item_banner,
                mBannerList
            )
        }
    }

    /**
     * 一级分类
     */
    private fun setBrandList(list: MutableList<JSONObject>) {
        // An empty list clears the category row instead of binding nothing.
        if (list.isEmpty()) {
            mOneTypeAdapter?.clear()
            return
        } else {
            mOneTypeAdapter?.setData(list)
        }
    }

    /**
     * Builds the second-level list as a "全部" entry followed by every child of the selected
     * top-level category. position indexes the children array, and -1 means "全部". For example,
     * with four children and position 2, the list has five entries and entry 3 is selected. The
     * child objects are mutated in place. The method ends by loading questions, so callers set
     * mPage first.
     */
    private fun setChildList(position: Int) {
        var mChildList = mutableListOf<JSONObject>()
        var array = mSelectOneType!!.optJSONArray("children")
        var size = array!!.length()
        var item = JSONObject()
        item.put("title", "全部")
        if (position == -1) {
            mSelectTwoType = null
            item.put("isSelect", true)
        } else {
            item.put("isSelect", false)
        }
        mChildList?.add(item)
        for (index in 0 until size) {
            var item = array.optJSONObject(index)
            if (index == position) {
                item.put("isSelect", true)
                mSelectTwoType = item
            } else {
                item.put("isSelect", false)
            }
            mChildList?.add(item)
        }
        mTwoTypeAdapter?.setData(mChildList)
        loadLawsListAction()
    }

    /**
     * 设置问答列表
     */
    private fun setLawsList(mList: List<JSONObject>) {
        // On page 1, an empty result clears the list and shows the empty view. On later pages,
        // results are appended, and an empty page marks the refresh layout as having no more data.
        if (mPage == 1 && mList.isEmpty()) {
            mLawsAdapter?.clear()
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
            return
        }
        findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
        if (mPage == 1) {
            mLawsAdapter.setData(mList)
        } else {
            mLawsAdapter.addMoreData(mList)
        }
        if (mPage != 1 && mList.isEmpty()) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }
    }

    /**
     * 关键词
     */
    private fun getEditKeyword(): String {
        // Trimmed, so an empty return value means no keyword parameter is sent.
        return findViewById<MediumEditView>(R.id.editKeyword).text.toString().trim()
    }

    /**
     * 搜索关键词
     */
    private fun getKeyword(): String {
        // Returns an empty string when the activity has no extras or no "keywords" entry.
        var bundle = intent?.extras
        if (bundle != null) {
            var keyword = bundle!!.getString("keywords", "")
            return keyword
        }
        return ""
    }


    /**
     * 获取banner
     */
    private fun loadBannerListAction() {
        // The response's "data" field is taken as a string and parsed by Gson into a BannerInfo
        // list.
        var params = HttpParams()
        params.put("type", 6)
        onPostRequestAction(HttpUrls.BANNER_LIST_URL, params, object : IRequestCallback {

            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                var dataList = jsonObject!!.optString("data")
                var mList = Gson().fromJson<List<BannerInfo>>(
                    dataList,
                    object : TypeToken<List<BannerInfo>>() {}.type
                )
                setBannerList(mList)
            }
        })
    }

    /**
     * 获取分类
     */
    private fun loadContractTypeAction() {
        // Expects the category tree under data.recursion. Each top-level object carries its own
        // "children" array, which setChildList reads.
        var params = HttpParams()
        params.put("type", "1")
        onPostRequestAction(HttpUrls.CATEGORY_LIST_URL, params, object : IRequestCallback {
            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                var resultJsonObject = jsonObject!!.optJSONObject("data")
                var resultJsonArray = resultJsonObject!!.optJSONArray("recursion")
                mOneTypeArray = arrayListOf()
                var size = resultJsonArray!!.length()
                for (index in 0 until size) {
                    var item = resultJsonArray.optJSONObject(index)
                    // The first top-level category is selected by default, so mSelectOneType is
                    // set before setChildList runs.
                    if (index == 0) {
                        item.put("isSelect", "1")
                        mSelectOneType = item
                    } else {
                        item.put("isSelect", "0")
                    }
                    mOneTypeArray.add(item)
                }
                setBrandList(mOneTypeArray)
                // Selects "全部" and fires the first question load using the current mPage, which is
                // 1 on first entry.
                setChildList(-1)

            }

        })

    }

    /**
     * 获取问答列表
     */
    private fun loadLawsListAction() {
        // Parameters are sent only when set. The keyword is sent if not blank. type1 is omitted
        // when there is no selection or the id is 0 (optInt returns 0 for a missing id). type2 is
        // sent only when a second-level entry is chosen. Pages hold 20 items.
        showLoading("")
        var params = HttpParams()
        if (getEditKeyword().isNotEmpty()) {
            params.put("keywords", getEditKeyword())
        }
        var type1 = mSelectOneType?.optInt("id") ?: 0
        if (type1 != 0) {
            params.put("type1", type1)
        }
        if (mSelectTwoType != null) {
            params.put("type2", mSelectTwoType!!.optInt("id"))
        }
        params.put("page", mPage)
        params.put("num", 20)
        onPostRequestAction(HttpUrls.GET_QUESTION_URL, params, object : IRequestCallback {
            // Rolling back mPage makes the next load-more request the same page again; page 1 is
            // never decremented.
            override fun onRequestError(response: JSONObject?) {
                if (mPage > 1) {
                    mPage--
                }
            }

            // Both indicators are ended whichever gesture started the request.
            override fun onRequestFinish() {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Copies each element of the "data" array into a plain list so setLawsList can
                // decide between replacing and appending.
                var mList = arrayListOf<JSONObject>()
                var array = jsonObject!!.optJSONArray("data")
                for (index in 0 until array.length()) {
                    var item = array.optJSONObject(index)
                    mList.add(item)
                }
                setLawsList(mList)
            }
        })
    }


}
