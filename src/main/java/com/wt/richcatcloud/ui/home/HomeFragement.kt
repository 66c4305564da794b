/*
 * Builds the home tab screen and fills each of its sections from the server: a search bar, an
 * image banner carousel, service and lawyer lists, a news carousel, a row of recommendation tabs
 * with the list under them, lawyer comments and a flipping notice strip. The init* methods create
 * each widget's adapter or backing list, and initListener wires shortcut buttons to other screens.
 * initData starts one POST request per section, and each success callback turns the JSON into a
 * list and hands it to the matching set* method. The set* methods use the lateinit adapters and
 * lists made in the init* methods, so those must exist before any response arrives. mRecommendSeq
 * ties recommendation responses to the tab that was picked last, and pull-to-refresh reruns most
 * loaders; the comment request's finish ends the refresh animation.
 */
package com.wt.richcatcloud.ui.home

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ViewFlipper

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.PermissionPageManagement
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.config.Configs
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.model.BannerInfo
import com.wt.richcatcloud.model.NewsInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.pro.ProFragment
import com.wt.richcatcloud.ui.chat.ChatAct
import com.wt.richcatcloud.ui.consult.activity.ConsultLawAct
import com.wt.richcatcloud.ui.consult.activity.ConsultMobileOrderPayAct
import com.wt.richcatcloud.ui.consult.activity.ConsultRewardAct
import com.wt.richcatcloud.ui.home.activity.ContractListNewAct
import com.wt.richcatcloud.ui.home.activity.CourseListNewAct
import com.wt.richcatcloud.ui.home.activity.LawAndRegulationNewAct
import com.wt.richcatcloud.ui.home.activity.LawQuestionDetailsActivity
import com.wt.richcatcloud.ui.home.activity.LawQuestionNewAct
import com.wt.richcatcloud.ui.home.activity.ServiceDetailsActivity
import com.wt.richcatcloud.ui.home.activity.ServiceListAct
import com.wt.richcatcloud.ui.home.adapter.HomeCommentAdapter
import com.wt.richcatcloud.ui.home.adapter.HomeLawyerAdapter
import com.wt.richcatcloud.ui.home.adapter.HomeRecommendAdapter
import com.wt.richcatcloud.ui.home.adapter.HomeRecommendBrandAdapter
import com.wt.richcatcloud.ui.home.adapter.HomeServiceAdapter
import com.wt.richcatcloud.ui.info.NewsDetailsAct
import com.wt.richcatcloud.ui.info.NewsListAct
import com.wt.richcatcloud.ui.search.activity.LawDetailsActivity
import com.wt.richcatcloud.ui.searchinfo.act.SearchActivity
import com.wt.richcatcloud.ui.tab.HomeTabAct
import com.wt.richcatcloud.utils.dialog.TipsDialog
import com.wt.richcatcloud.utils.helper.BannerActionHelper
import com.wt.richcatcloud.utils.recyclerview.LinearSpacingItemDecoration

import org.json.JSONException
import org.json.JSONObject

class HomeFragement : ProFragment() {

    /**
     *   banner列表
     */
    private lateinit var mBannerList: ArrayList<BannerInfo>

    /**
     *   新闻列表
     */
    private lateinit var mNewsList: ArrayList<NewsInfo>

    /**
     *   服务列表
     */
    private lateinit var mServiceAdapter: HomeServiceAdapter

    /**
     *   律师列表
     */
    private lateinit var mLawyerAdapter: HomeLawyerAdapter

    /**
     *   推荐列表
     */
    private lateinit var mRecommendBrandAdapter: HomeRecommendBrandAdapter

    /**
     *   推荐问答列表
     */
    private lateinit var mRecommendAdapter: HomeRecommendAdapter

    /**
     *   点评列表
     */
    private lateinit var mCommentAdapter: HomeCommentAdapter

    /**
     *   推荐标签切换序号
     */
    private var mRecommendSeq = 0

    /**
     * Permission set checked and requested before the dial intent in callPhoneAction; a refusal is
     * handled in onDenied.
     */
    private val permissionsGroups = arrayOf(
        Manifest.permission.CALL_PHONE
    )

    override fun getLayoutId(): Int {
        return R.layout.tab_home
    }

    /**
     * Creates every section's views, adapters and backing lists; the load callbacks later call
     * set* methods that read these lateinit fields, so this set-up has to come first.
     */
    override fun initView() {
        showDarkMode()
        // Top padding is the status bar height plus 10dp, so the search bar is drawn below the
        // status bar area while keeping 10dp below it.
        val searchLayout: LinearLayout = getView()!!.findViewById<LinearLayout>(R.id.searchLayout); searchLayout.setPadding(
            0,
            getStatusBarHeight() + App.dp2px(10f),
            0,
            App.dp2px(10f)
        )
        initRefreshLayout()
        initBanner()
        initServiceRecyclerView()
        initLawyerRecyclerView()
        initNews()
        initRecommendBrandRecyclerView()
        initRecommendRecyclerView()
        initCommentRecyclerView()
        // The field section is hidden outright here and nothing in this class shows it again.
        val fieldLayout: LinearLayout = getView()!!.findViewById<LinearLayout>(R.id.fieldLayout); fieldLayout.setVisibility(View.GONE)
    }

    override fun initListener() {
        // Switches the host tab activity to tab index 3 instead of starting a new activity; the
        // context must be a HomeTabAct or the cast throws.
        val quickLayout: LinearLayout = getView()!!.findViewById<LinearLayout>(R.id.quickLayout); quickLayout.setOnClickListener {
            (context as HomeTabAct).setCurrentItemIndex(3)
        }
        val mobileConsultLayout: LinearLayout = getView()!!.findViewById<LinearLayout>(R.id.mobileConsultLayout); mobileConsultLayout.setOnClickListener {
            // Phone consulting first asks the server for an existing phone order, and
            // setConsultMobileStatus then decides between the pay screen and a toast.
            loadMoblieOrderDetailsAction()
        }
        val rewardConsultLayout: LinearLayout = getView()!!.findViewById<LinearLayout>(R.id.rewardConsultLayout); rewardConsultLayout.setOnClickListener {
            onIntent(ConsultRewardAct::class.java)
        }
        val onlineCourseLinear: LinearLayout = getView()!!.findViewById<LinearLayout>(R.id.onlineCourseLinear); onlineCourseLinear.setOnClickListener {
            onIntent(CourseListNewAct::class.java)
        }
        val contractLayout: LinearLayout = getView()!!.findViewById<LinearLayout>(R.id.contractLayout); contractLayout.setOnClickListener {
            onIntent(ContractListNewAct::class.java)
        }
        val lawQuestionLinear: LinearLayout = getView()!!.findViewById<LinearLayout>(R.id.lawQuestionLinear); lawQuestionLinear.setOnClickListener {
            onIntent(LawQuestionNewAct::class.java)
        }
        val mainLinear4: LinearLayout = getView()!!.findViewById<LinearLayout>(R.id.mainLinear4); mainLinear4.setOnClickListener {
            onIntent(LawAndRegulationNewAct::class.java)
        }
        val moreLayout: LinearLayout = getView()!!.findViewById<LinearLayout>(R.id.moreLayout); moreLayout.setOnClickListener {
            onIntent(ServiceListAct::class.java)
        }
        // Same tab-switch path as the quick entry above, but to tab index 1.
        val lawerMoreLayout: LinearLayout = getView()!!.findViewById<LinearLayout>(R.id.lawerMoreLayout); lawerMoreLayout.setOnClickListener {
            (context as HomeTabAct).setCurrentItemIndex(1)
        }
        val moreInfoLayout: LinearLayout = getView()!!.findViewById<LinearLayout>(R.id.moreInfoLayout); moreInfoLayout.setOnClickListener {
            onIntent(NewsListAct::class.java)
        }
        val searchLayout: LinearLayout = getView()!!.findViewById<LinearLayout>(R.id.searchLayout); searchLayout.setOnClickListener {
            val bundle = Bundle().apply {
                // The search screen receives an int extra "code" set to 7.
                putInt("code", 7)
            }
            onIntent(SearchActivity::class.java, bundle)
        }
    }

    /**
     * Shows the loading indicator, then starts every section request at once; the requests are
     * independent and may finish in any order.
     */
    override fun initData() {
        showLoading("")
        // User info is only fetched when a token is present, so a logged-out user skips that
        // request.
        if (token.isNotEmpty()) {
            loadUserInfoAction()
        }
        // The recommendation brand tabs are built locally by loadRecommendBrandAction, which also
        // selects the first tab and starts its list request.
        loadDynamicListAction()
        loadBannerListAction()
        loadServiceListAction()
        loadLawyerListAction()
        loadNewsListAction()
        loadRecommendBrandAction()
        loadCommentListAction()
    }

    /**
     * 初始化刷新控件
     */
    private fun initRefreshLayout() {
        // Only pull-down refresh is enabled; load-more is switched off for the whole page.
        val refreshLayout: SmartRefreshLayout = getView()!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout); refreshLayout.setEnableLoadMore(false)
        refreshLayout.setEnableRefresh(true)
        // A refresh reruns the notice, banner, service, lawyer, news and comment loaders, but not
        // the user info or the recommendation tabs, which keep their current selection.
        refreshLayout.setOnRefreshListener {
            loadDynamicListAction()
            loadBannerListAction()
            loadServiceListAction()
            loadLawyerListAction()
            loadNewsListAction()
            loadCommentListAction()
        }
        // If load-more ever fires, it is closed as "no more data" after 500 ms without any
        // request.
        refreshLayout.setOnLoadMoreListener {
            Handler().postDelayed({
                run {
                    val refreshLayout: SmartRefreshLayout = getView()!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout); refreshLayout.finishLoadMoreWithNoMoreData()
                }
            }, 500)
        }
    }

    /**
     * 初始化Banner
     */
    private fun initBanner() {
        // Backing list handed to the banner by setBannerList; it is cleared and refilled on each
        // response, not replaced.
        mBannerList = ArrayList()
        val xBanner: XBanner = getView()!!.findViewById<XBanner>(R.id.xBanner); xBanner.setPageTransformer(
            Transformer.Default
        )
        // Each page change animates over 1000 ms, and auto-play moves to the next page every 3000
        // ms.
        xBanner.setPageChangeDuration(1000)
        xBanner.setAutoPlayTime(3000)
        xBanner.setSlideScrollMode(1)
        xBanner.setAllowUserScrollable(true)
        xBanner.setAutoPlayAble(true)
        xBanner.setHandLoop(true)
        // Page dots are hidden for the image banner, unlike the news carousel, which shows them.
        xBanner.setPointsIsVisible(false)
        xBanner.setShowIndicatorOnlyOne(false)
        // Binds each banner page: the item is cast to BannerInfo and its icon URL is loaded into
        // the page image, stretched with FIT_XY to fill it.
        xBanner.loadImage { banner, service, view, position ->
            val info = service as BannerInfo
            val imgBanner = view!!.findViewById<BGAImageView>(R.id.imgBanner)
            imgBanner.scaleType = ImageView.ScaleType.FIT_XY
            ImageUtil.getInstance().loadImage(context, imgBanner, info.icon)
        }
        // A tap passes the banner's linktype and url to BannerActionHelper, which needs the host
        // as a ProAct.
        xBanner.setOnItemClickListener { xBanner, model, view, position ->
            val info = model as BannerInfo
            val act = context as ProAct
            val helper = BannerActionHelper(act)
            helper.onClickAction(info.linktype, info.url)
        }
    }

    /**
     * 初始化服务
     */
    private fun initServiceRecyclerView() {
        // 16dp and 10dp are converted to pixels once and passed to the spacing decoration for the
        // service list.
        val space = App.dp2px(10f)
        val padding = App.dp2px(16f)
        getView()!!.findViewById<RecyclerView>(R.id.rvService).addItemDecoration(
            LinearSpacingItemDecoration(
                padding,
                padding,
                space,
                space
            )
        )
        getView()!!.findViewById<RecyclerView>(R.id.rvService).layoutManager = LinearLayoutManager(context)
        mServiceAdapter = HomeServiceAdapter(getView()!!.findViewById<RecyclerView>(R.id.rvService))
        getView()!!.findViewById<RecyclerView>(R.id.rvService).adapter = mServiceAdapter
        getView()!!.findViewById<RecyclerView>(R.id.rvService).itemAnimator = DefaultItemAnimator()
        // Only taps on the child view itemLayout are handled; the item's "id" is sent to the
        // service details screen as the "serviceId" extra.
        mServiceAdapter.setOnItemChildClickListener { adapter, view, position ->
            val obj = mServiceAdapter.getItem(position)
            when (view.id) {
                R.id.itemLayout -> {
                    val serviceId = obj.optString("id")
                    val intent = Intent(activity, ServiceDetailsActivity::class.java)
                    intent.putExtra("serviceId", serviceId)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * 初始化律师
     */
    private fun initLawyerRecyclerView() {
        val space = App.dp2px(10f)
        val padding = App.dp2px(16f)
        getView()!!.findViewById<RecyclerView>(R.id.rvLawyer).addItemDecoration(
            LinearSpacingItemDecoration(
                padding,
                padding,
                space,
                space
            )
        )
        getView()!!.findViewById<RecyclerView>(R.id.rvLawyer).layoutManager = LinearLayoutManager(context)
        mLawyerAdapter = HomeLawyerAdapter(getView()!!.findViewById<RecyclerView>(R.id.rvLawyer))
        getView()!!.findViewById<RecyclerView>(R.id.rvLawyer).adapter = mLawyerAdapter
        getView()!!.findViewById<RecyclerView>(R.id.rvLawyer).itemAnimator = DefaultItemAnimator()
        // Two clickable children per lawyer row: itemLayout opens the lawyer details by "id", and
        // textConsult opens either a new consult or an existing chat.
        mLawyerAdapter.setOnItemChildClickListener { adapter, view, position ->
            val obj = mLawyerAdapter.getItem(position)
            if (view.id == R.id.itemLayout) {
                val intent = Intent(
                    context,
                    LawDetailsActivity::class.java
                )
                intent.putExtra("id", obj.optString("id"))
                startActivity(intent)
            } else if (view.id == R.id.textConsult) {
                // A missing chat_id also reads as 0, so a lawyer without a chat goes to the
                // consult screen; for example chat_id 57 instead opens ChatAct with consultId "57"
                // and chatType 1.
                val chatId = obj.optInt("chat_id", 0)
                if (chatId == 0) {
                    onIntent(ConsultLawAct::class.java)
                } else {
                    val bundle = Bundle().apply {
                        putString("consultId", chatId.toString())
                        putInt("chatType", 1)
                    }
                    onIntent(ChatAct::class.java, bundle)
                }
            }
        }
    }

    /**
     * 初始化新闻
     */
    private fun initNews() {
        // Backing list for the news carousel, filled by setNewsList.
        mNewsList = ArrayList()
        val xBanner: XBanner = getView()!!.findViewById<XBanner>(R.id.xNews); xBanner.setPageTransformer(
            Transformer.Default
        )
        xBanner.setPageChangeDuration(1000)
        xBanner.setAutoPlayTime(3000)
        xBanner.setSlideScrollMode(1)
        xBanner.setAllowUserScrollable(true)
        xBanner.setAutoPlayAble(true)
        xBanner.setHandLoop(true)
        // Unlike the image banner, the news carousel shows its page dots.
        xBanner.setPointsIsVisible(true)
        xBanner.setShowIndicatorOnlyOne(false)
        // The play icon is hidden first on every bind, so a recycled page from a video item does
        // not keep it visible on a non-video item.
        xBanner.loadImage { banner, service, view, position ->
            val info = service as NewsInfo
            val imgCover = view!!.findViewById<BGAImageView>(R.id.imgCover)
            imgCover.scaleType = ImageView.ScaleType.CENTER_CROP
            val imgPlay = view!!.findViewById<ImageView>(R.id.imgPlay)
            imgPlay.visibility = View.GONE
            // content_type 3 shows the thumbnail with the play icon, 2 shows a fixed local audio
            // image instead of any thumbnail, and every other value shows the thumbnail alone.
            when (info.content_type) {
                3 -> {
                    imgPlay.visibility = View.VISIBLE
                    ImageUtil.getInstance().loadImage(context, imgCover, info.thumbnail)
                }
                2 -> {
                    imgCover.setImageResource(R.mipmap.pic_news_audio_img)
                }
                else -> {
                    ImageUtil.getInstance().loadImage(context, imgCover, info.thumbnail)
                }
            }
            val textTitle = view!!.findViewById<BoldTextView>(R.id.textTitle)
            textTitle.text = info.title
            val textReadNum = view!!.findViewById<MediumTextView>(R.id.textReadNum)
            // Footer text is showTypeTitle, two spaces, the view count and the Chinese suffix for
            // "reads"; for example views 120 ends in "  120人阅读".
            textReadNum.text = info.showTypeTitle + "  " + info.views + "人阅读"
        }
        // Tapping a news page opens its details, passing the NewsInfo id as "newsId".
        xBanner.setOnItemClickListener { xBanner, model, view, position ->
            val info = model as NewsInfo
            val intent = (Intent(context, NewsDetailsAct::class.java))
            intent.putExtra("newsId", info.id)
            startActivity(intent)
        }
    }

    /**
     * 初始化推荐品牌
     */
    private fun initRecommendBrandRecyclerView() {
        val manager = LinearLayoutManager(context)
        // The brand tabs scroll horizontally as a single row and get no spacing decoration.
        manager.orientation = LinearLayoutManager.HORIZONTAL
        getView()!!.findViewById<RecyclerView>(R.id.rvRecommendBrand).layoutManager = manager
        mRecommendBrandAdapter = HomeRecommendBrandAdapter(getView()!!.findViewById<RecyclerView>(R.id.rvRecommendBrand))
        getView()!!.findViewById<RecyclerView>(R.id.rvRecommendBrand).adapter = mRecommendBrandAdapter
        getView()!!.findViewById<RecyclerView>(R.id.rvRecommendBrand).itemAnimator = DefaultItemAnimator()
        // Tapping a tab's itemLayout reselects tabs through checkRecommend with that position.
        mRecommendBrandAdapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.itemLayout -> {
                    checkRecommend(position)
                }
            }
        }
    }

    /**
     * 初始化推荐问答和新闻
     */
    private fun initRecommendRecyclerView() {
        val space = App.dp2px(10f)
        // The recommendation list uses 0 for the first two decoration values where the other lists
        // pass 16dp, keeping only the 10dp spacing.
        getView()!!.findViewById<RecyclerView>(R.id.rvRecommend).addItemDecoration(
            LinearSpacingItemDecoration(
                0,
                0,
                space,
                space
            )
        )
        getView()!!.findViewById<RecyclerView>(R.id.rvRecommend).layoutManager = LinearLayoutManager(context)
        mRecommendAdapter = HomeRecommendAdapter(getView()!!.findViewById<RecyclerView>(R.id.rvRecommend))
        getView()!!.findViewById<RecyclerView>(R.id.rvRecommend).adapter = mRecommendAdapter
        getView()!!.findViewById<RecyclerView>(R.id.rvRecommend).itemAnimator = DefaultItemAnimator()
        // Which details screen opens depends on the itemType tag that the two loaders stamp onto
        // every item.
        mRecommendAdapter.setOnItemChildClickListener { adapter, view, position ->
            val obj = mRecommendAdapter.getItem(position)
            if (view.id == R.id.itemLayout) {
                // itemType 1 is set by loadQuestionAndAnswerListAction and opens the question
                // details; any other value, in practice 2 from loadRecommendNewsListAction, opens
                // news details.
                when (obj.optInt("itemType")) {
                    1 -> {
                        val intent = Intent(
                            context,
                            LawQuestionDetailsActivity::class.java
                        )
                        intent.putExtra("questionId", obj.optString("id"))
                        startActivity(intent)
                    }
                    else -> {
                        val bundle = Bundle().apply {
                            putString("newsId", obj.optString("id"))
                            // The item's "type" is copied only when it is 1 or 2; for any other
                            // value the bundle carries just "newsId".
                            if (obj.optInt("type") == 1) {
                                putInt("type", 1)
                            } else if (obj.optInt("type") == 2) {
                                putInt("type", 2)
                            }
                        }
                        onIntent(NewsDetailsAct::class.java, bundle)
                    }
                }
            }
        }
    }

    /**
     * 初始化点评
     */
    private fun initCommentRecyclerView() {
        val space = App.dp2px(10f)
        val padding = App.dp2px(16f)
        getView()!!.findViewById<RecyclerView>(R.id.rvComment).addItemDecoration(
            LinearSpacingItemDecoration(
                padding,
                padding,
                space,
                space
            )
        )
        getView()!!.findViewById<RecyclerView>(R.id.rvComment).layoutManager = LinearLayoutManager(context)
        mCommentAdapter = HomeCommentAdapter(getView()!!.findViewById<RecyclerView>(R.id.rvComment))
        getView()!!.findViewById<RecyclerView>(R.id.rvComment).adapter = mCommentAdapter
        getView()!!.findViewById<RecyclerView>(R.id.rvComment).itemAnimator = DefaultItemAnimator()
        // Same click rules as the lawyer list, except that the details screen gets the comment's
        // "lawyer_id" rather than its own "id".
        mCommentAdapter.setOnItemChildClickListener { adapter, view, position ->
            val obj = mCommentAdapter.getItem(position)
            if (view.id == R.id.itemLayout) {
                val intent = Intent(
                    context,
                    LawDetailsActivity::class.java
                )
                intent.putExtra("id", obj.optString("lawyer_id"))
                startActivity(intent)
            } else if (view.id == R.id.textConsult) {
                // As in the lawyer list, a missing or 0 chat_id opens the consult screen and any
                // other value opens the chat with that id as a string.
                val chatId = obj.optInt("chat_id", 0)
                if (chatId == 0) {
                    onIntent(ConsultLawAct::class.java)
                } else {
                    val bundle = Bundle().apply {
                        putString("consultId", chatId.toString())
                        putInt("chatType", 1)
                    }
                    onIntent(ChatAct::class.java, bundle)
                }
            }
        }
    }

    /**
     * 推荐
     */
    private fun checkRecommend(postion: Int) {
        // Marks exactly one tab as selected by comparing ids: every item's isSelect is reset to
        // false and only the one whose id matches the tapped item is set to true.
        val obj = mRecommendBrandAdapter.getItem(postion)
        mRecommendBrandAdapter.data.forEach {
            it.put("isSelect", false)
            if (obj.optInt("id") == it.optInt("id")) {
                it.put("isSelect", true)
            }
        }
        mRecommendBrandAdapter.notifyDataSetChangedWrapper()
        // Every tab change bumps the sequence; the list loaders capture it when they start, so a
        // slow reply for an older tab can be recognised and dropped.
        mRecommendSeq++

        when (obj.optInt("id")) {
            // Tab id 1 loads questions and answers, id 2 loads news with type 1, and every other
            // id (3 in the built list) loads news with type 2.
            1 -> {
                loadQuestionAndAnswerListAction()
            }
            2 -> {
                loadRecommendNewsListAction(1)
            }
            else -> {
                loadRecommendNewsListAction(2)
            }
        }
    }

    /**
     * 设置滚动公告
     */
    fun setDynamicList(list: List<JSONObject>) {
        // Old notices are removed first so a refresh replaces the flipper's pages instead of
        // appending to them.
        getView()!!.findViewById<ViewFlipper>(R.id.home_notice).removeAllViews()
        list.forEach {
            // Each notice is a new view showing "before_hour" and "title"; missing keys read as
            // empty strings through optString.
            val view = View.inflate(context, R.layout.home_noite, null)
            val hourTextView = view.findViewById<MediumTextView>(R.id.noticeHour)
            hourTextView.text = it.optString("before_hour")
            val titleTextView = view.findViewById<MediumTextView>(R.id.noticeContent)
            titleTextView.text = it.optString("title")
            getView()!!.findViewById<ViewFlipper>(R.id.home_notice).addView(view)
        }
    }

    /**
     * 设置banner列表
     */
    fun setBannerList(list: List<BannerInfo>) {
        // An empty banner list hides the carousel rather than showing an empty one.
        if (list.isEmpty()) {
            getView()!!.findViewById<XBanner>(R.id.xBanner).visibility = View.GONE
        } else {
            // Auto-play is on only with two or more banners; for example one banner stays still,
            // while three rotate every 3000 ms.
            getView()!!.findViewById<XBanner>(R.id.xBanner).setAutoPlayAble(list.size > 1)
            getView()!!.findViewById<XBanner>(R.id.xBanner).visibility = View.VISIBLE
            // The shared list is refilled in place before being passed to the banner again, so the
            // widget and this field hold the same list object.
            mBannerList.clear()
            mBannerList.addAll(list)
            getView()!!.findViewById<XBanner>(R.id.xBanner).setBannerData(R.layout.item_banner, mBannerList)
        }
    }

    /**
     * 设置服务列表
     */
    private fun setServiceList(list: List<JSONObject>?) {
        // A null list leaves the current services on screen; the request path here always passes a
        // list, possibly empty.
        if (list != null) {
            mServiceAdapter.setData(list)
        }
    }

    /**
     * 设置律师列表
     */
    private fun setLawyerList(list: List<JSONObject>?) {
        if (list != null) {
            mLawyerAdapter.setData(list)
        }
    }

    /**
     * 设置新闻列表
     */
    fun setNewsList(list: List<NewsInfo>) {
        if (list.isEmpty()) {
            getView()!!.findViewById<XBanner>(R.id.xNews).visibility = View.GONE
        } else {
            getView()!!.findViewById<XBanner>(R.id.xNews).visibility = View.VISIBLE
            mNewsList.clear()
            mNewsList.addAll(list)
            getView()!!.findViewById<XBanner>(R.id.xNews).setBannerData(R.layout.item_banner_home_news, mNewsList)
        }
    }

    /**
     * 设置推荐列表
     */
    fun setRecommendBrandList(list: List<JSONObject>) {
        // Replaces the tab data, then selects the first tab, which also starts loading the list
        // under it.
        mRecommendBrandAdapter.setData(list)
        checkRecommend(0)
    }

    /**
     * 设置问答列表
     */
    fun setQuestionAndAnswerList(list: List<JSONObject>) {
        // The recommendation adapter holds one list at a time; each call replaces what the
        // previous tab showed.
        mRecommendAdapter.setData(list)
    }

    /**
     * 设置推荐新闻列表
     */
    fun setRecommendNewsList(list: List<JSONObject>) {
        // Fills the same adapter as the question list, with the news items tagged itemType 2.
        mRecommendAdapter.setData(list)
    }

    /**
     * 设置点评列表
     */
    fun setCommentList(list: List<JSONObject>) {
        // Replaces the whole comment list on each response.
        mCommentAdapter.setData(list)
    }

    /**
     *   根据电话咨询订单状态跳转下单或提示
     */
    @Throws(JSONException::class)
    fun setConsultMobileStatus(detailsStr: String) {
        // The literal text "null" is what optString gives for a JSON null "details" value, so no
        // existing order sends the user straight to the pay screen.
        if ("null" == detailsStr) {
            onIntent(ConsultMobileOrderPayAct::class.java)
            return
        } else {
            // Anything else is parsed as a JSON object; a parse failure throws JSONException, as
            // declared on this method.
            val details = JSONObject(detailsStr)
            val status = details.optInt("status")
            when (status) {
                // Order status 2 or 3 blocks a new order with a toast; any other status, including
                // a missing one read as 0, opens the pay screen.
                2, 3 -> {
                    showToast("您有一个电话咨询订单还未处理")
                }
                else -> {
                    onIntent(ConsultMobileOrderPayAct::class.java)
                }
            }
        }
    }

    /**
     * 拨打电话
     */
    private fun callPhoneAction(obj: JSONObject) {
        // A missing "service_mobile" gives an empty string, so the dial intent gets just "tel:".
        val phoneNumber = obj.optString("service_mobile")
        if (isHasPermissions(permissionsGroups)) {
            // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
            val intent = (Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else {
            // Without the permission it is only requested; this call does not retry the dial after
            // a grant.
            hasRequestPermissions(permissionsGroups)
        }
    }

    /**
     * Called when the permission is refused; the dialog explains that dialing needs the phone
     * permission.
     */
    override fun onDenied(permissions: MutableList<String>?, never: Boolean) {
        val dialog = TipsDialog(context, object : TipsDialog.OnClick {
            override fun click(v: View?) {
                // Only the confirm button acts, opening the app's system settings page; cancel
                // just closes the dialog.
                if (v!!.id == R.id.btnConfirm) {
                    PermissionPageManagement.goToSetting(context as ProAct)
                }
            }
        })
        // The dialog is shown before its texts are set, so the title, message and buttons are
        // filled in on the already visible dialog.
        dialog.show()
        dialog.setTextTitle("温馨提示")
        dialog.setTextTips("请在设置-应用-富猫云律-权限管理中开启拨打电话权限，否则可能会影响功能体验")
        dialog.setBtnConfirm("去设置")
        dialog.setBtnCancel("取消")
    }

    /**
     * Left empty; set-up runs through initView, initListener and initData instead.
     */
    override fun processLogic(savedInstanceState: Bundle?) {

    }

    /**
     * 获取用户信息
     */
    private fun loadUserInfoAction() {
        val params = HttpParams()
        onPostRequestAction(HttpUrls.USER_INFO_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // The response must contain data.userinfo; the !! throws if data is missing.
                val dataObj = resObj!!.optJSONObject("data")
                val userInfo = dataObj!!.optJSONObject("userinfo")
                // The user info object is stored in preferences under the USER_INFO key for other
                // screens to read.
                SPUtils.put(Configs.Keys.USER_INFO, userInfo)
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * 动态列表请求
     */
    private fun loadDynamicListAction() {
        val params = HttpParams()
        onPostRequestAction(HttpUrls.DYNAMIC_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // "data" is read as a JSON array and copied item by item into a list for the
                // notice flipper.
                val arr = jsonObject!!.optJSONArray("data")
                val list = ArrayList<JSONObject>()
                for (index in 0 until arr.length()) {
                    list.add(arr.optJSONObject(index))
                }
                setDynamicList(list)
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * banner列表请求
     */
    private fun loadBannerListAction() {
        val params = HttpParams()
        // The banner request sends "type" set to 1.
        params.put("type", 1)
        onPostRequestAction(HttpUrls.BANNER_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The "data" value is taken as raw JSON text and parsed by Gson into BannerInfo
                // objects; TypeToken keeps the list's element type, which a plain List class would
                // lose.
                val arrStr = jsonObject!!.optString("data")
                val list = Gson().fromJson<List<BannerInfo>>(
                    arrStr,
                    object : TypeToken<List<BannerInfo>>() {}.type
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
     * 服务列表请求
     */
    private fun loadServiceListAction() {
        val params = HttpParams()
        // Only recommended services are asked for, through "recommend" set to 1.
        params.put("recommend", 1)
        onPostRequestAction(HttpUrls.SERVICE_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Services sit one level deeper than the other responses, under data.lists, not
                // directly in data.
                val dataObj = jsonObject!!.optJSONObject("data")
                val lists = dataObj.optJSONArray("lists")
                val list = java.util.ArrayList<JSONObject>()
                for (index in 0 until lists.length()) {
                    list.add(lists.optJSONObject(index))
                }
                setServiceList(list)
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * 律师列表请求
     */
    private fun loadLawyerListAction() {
        val params = HttpParams()
        // The lawyer request sends "is_index" set to 2, as do the news and recommendation
        // requests.
        params.put("is_index", 2)
        onPostRequestAction(HttpUrls.LAWYER_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // "data" is the lawyer array itself and is copied into a plain list for the
                // adapter.
                val lists = jsonObject!!.optJSONArray("data")
                val list = java.util.ArrayList<JSONObject>()
                for (index in 0 until lists.length()) {
                    list.add(lists.optJSONObject(index))
                }
                setLawyerList(list)
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * 新闻列表请求
     */
    private fun loadNewsListAction() {
        val params = HttpParams()
        // The carousel news request uses type 3; the recommendation tabs reuse this endpoint with
        // types 1 and 2.
        params.put("type", 3)
        params.put("is_index", 2)
        onPostRequestAction(HttpUrls.NEWS_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val arrStr = jsonObject!!.optString("data")
                // Parsed with Gson into NewsInfo objects, like the banners, because the carousel
                // binds typed fields.
                val list = Gson().fromJson<List<NewsInfo>>(
                    arrStr,
                    object : TypeToken<List<NewsInfo>>() {}.type
                )
                setNewsList(list)
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * 推荐品牌请求
     */
    private fun loadRecommendBrandAction() {
        // The three recommendation tabs are not fetched; they are built locally with ids 1, 2 and
        // 3 and fixed titles.
        val list = ArrayList<JSONObject>()
        // 1 until 4 runs i over 1, 2 and 3, so ids start at 1, which checkRecommend maps to the
        // list loaders.
        for (i in 1 until 4) {
            val obj = JSONObject()
            obj.put("id", i)
            when (i) {
                1 -> {
                    obj.put("title", "推荐问答")
                }
                2 -> {
                    obj.put("title", "律师讲堂")
                }
                else -> {
                    obj.put("title", "知识科普")
                }
            }
            list.add(obj)
        }
        // Setting the list also selects tab 0, so the first tab's list starts loading right away.
        setRecommendBrandList(list)
    }

    /**
     * 推荐问答列表
     */
    private fun loadQuestionAndAnswerListAction() {
        // The tab sequence is captured before the request starts so the callback can tell whether
        // the user has switched tabs since.
        val seq = mRecommendSeq
        val params = HttpParams()
        params.put("is_index", 2)
        onPostRequestAction(HttpUrls.Q_A_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val arr = jsonObject!!.optJSONArray("data")
                val list = ArrayList<JSONObject>()
                for (index in 0 until arr.length()) {
                    val obj = arr.optJSONObject(index)
                    // Each item is tagged itemType 1 so the shared list click handler opens
                    // question details for it.
                    obj.put("itemType", 1)
                    list.add(obj)
                }
                // A stale reply is dropped; for example if the user taps tab 2 (sequence 1 to 2)
                // and then tab 1 (2 to 3), a late reply captured at 2 no longer matches 3 and is
                // ignored.
                if (seq != mRecommendSeq) return
                setQuestionAndAnswerList(list)
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * 推荐新闻列表
     */
    private fun loadRecommendNewsListAction(type: Int) {
        // Same sequence capture as the question loader, so only the latest tab's news reaches the
        // list.
        val seq = mRecommendSeq
        val params = HttpParams()
        // "type" comes from checkRecommend: 1 for tab id 2 and 2 for any other id other than 1.
        params.put("type", type)
        params.put("is_index", 2)
        onPostRequestAction(HttpUrls.NEWS_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val arr = jsonObject!!.optJSONArray("data")
                val list = ArrayList<JSONObject>()
                for (index in 0 until arr.length()) {
                    val obj = arr.optJSONObject(index)
                    // Each item is tagged itemType 2 so the click handler routes it to news
                    // details and reads its "type".
                    obj.put("itemType", 2)
                    list.add(obj)
                }
                // Replies for a tab that is no longer selected are dropped before they reach the
                // shared adapter.
                if (seq != mRecommendSeq) return
                setQuestionAndAnswerList(list)
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * 点评列表
     */
    private fun loadCommentListAction() {
        val params = HttpParams()
        onPostRequestAction(HttpUrls.COMMENT_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // "data" is the comment array and is copied into a list for the comment adapter.
                val arr = jsonObject!!.optJSONArray("data")
                val list = ArrayList<JSONObject>()
                for (index in 0 until arr.length()) {
                    list.add(arr.optJSONObject(index))
                }
                setCommentList(list)
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {
                // The refresh animation is ended here, when the comment request finishes with
                // success or error, without waiting for the other refresh requests.
                val refreshLayout: SmartRefreshLayout = getView()!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout); refreshLayout.finishRefresh()
            }
        })
    }

    /**
     * 手机订单信息
     */
    private fun loadMoblieOrderDetailsAction() {
        // A loading indicator is shown while the phone order lookup runs, since its result decides
        // which screen opens.
        showLoading("")
        val params = HttpParams()
        onPostRequestAction(
            HttpUrls.MOBILE_ORDER_DETAILS_URL,
            params,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    val dataObj = jsonObject!!.optJSONObject("data")
                    // The order details are read as text, so a JSON null comes through as the
                    // string "null", which setConsultMobileStatus checks for.
                    val details = dataObj.optString("details")
                    setConsultMobileStatus(details)
                }

                override fun onRequestError(response: JSONObject?) {

                }

                override fun onRequestFinish() {

                }
            })
    }

}
