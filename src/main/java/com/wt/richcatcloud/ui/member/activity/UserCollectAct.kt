/*
 * Shows the user's saved items in four tabs and lets them open, contact or remove each one.
 * initData builds the tab JSON objects and marks the tab chosen by the launching intent. Switching
 * tabs, pulling to refresh and loading more all reset or change mPage and then call
 * loadCollectListAction. That method picks a URL from the selected tab's id and passes the parsed
 * rows to setCollectList, which replaces or appends the adapter data. mSeleteTab is read by the
 * request, the row click handler and the remove call, so it must be set before any of them run.
 */
package com.wt.richcatcloud.ui.member.activity

import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.lzy.okgo.model.HttpParams
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.consult.activity.ConsultLawAct
import com.wt.richcatcloud.ui.info.NewsDetailsAct
import com.wt.richcatcloud.ui.member.adapter.UserCollectAdapter
import com.wt.richcatcloud.ui.search.activity.LawDetailsActivity
import com.wt.richcatcloud.utils.recyclerview.LinearSpacingItemDecoration

import org.json.JSONObject

/**
 * Builds its layout in initView first and then fills the tabs and starts the first load in
 * initData; initData needs the mTabAdapter created by initView.
 */
class UserCollectAct : ProAct() {

    /**
     * Page number sent to the server, starting at 1. Page 1 replaces the list; any higher page
     * appends to it.
     */
    private var mPage = 1
    private var mCollectAdapter: UserCollectAdapter? = null
    /**
     * The JSON object of the selected tab. Its "id" (1 to 4) chooses the request URL, the details
     * screen a row opens, and the type sent when removing an item.
     */
    private var mSeleteTab: JSONObject? = null
    private var mTabAdapter: TabAdapter? = null

    override fun initListener() {}
    override fun getLayoutId(): Int = R.layout.act_user_collect

    override fun initView() {
        setTitle("我的收藏")
        setLineVisible(View.VISIBLE)
        initTabRecyclerView()
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initData() {
        // Tab ids are index + 1, so "律师" is 1 and "资讯" is 4. Only "isSelect" on the tab whose
        // index equals getCollectType() is set true.
        val titleList: ArrayList<String> = arrayListOf("律师", "律师讲堂", "知识科普", "资讯")
        val tabList = ArrayList<JSONObject>()
        titleList.forEachIndexed { index, title ->
            val id: Int = index + 1
            val tabJson = JSONObject()
            tabJson.put("id", id)
            tabJson.put("tabTitle", title)
            if (index == getCollectType()) {
                tabJson.put("isSelect", true)
                mSeleteTab = tabJson
            }
            tabList.add(tabJson)
        }
        mTabAdapter!!.setData(tabList)
        showLoading("")
        // The first page loads 300 ms after the loading view appears. It uses the mSeleteTab
        // chosen in the loop above.
        Handler().postDelayed({
            mPage = 1
            loadCollectListAction()
        }, 300)
    }

    /**
     * =============
     * 初始化Tab
     * =============
     */
    private fun initTabRecyclerView() {
        val layoutManager = GridLayoutManager(context, 4)
        findViewById<RecyclerView>(R.id.rvTab).layoutManager = layoutManager
        mTabAdapter = TabAdapter(findViewById(R.id.rvTab))
        findViewById<RecyclerView>(R.id.rvTab).adapter = mTabAdapter!!
        findViewById<RecyclerView>(R.id.rvTab).itemAnimator = DefaultItemAnimator()
        // mSeleteTab is set to the tapped tab even when that tab is already selected. In that case
        // nothing else happens and no request is made.
        mTabAdapter!!.setOnItemChildClickListener { _, childView, i ->
            mSeleteTab = mTabAdapter!!.getItem(i)
            when (childView.id) {
                R.id.itemLayout -> {
                    if (!mSeleteTab!!.optBoolean("isSelect")) {
                        // Exactly one tab ends up with isSelect true. The request starts inside
                        // the loop, but mSeleteTab already points to the tapped tab, so it uses
                        // the new id.
                        mTabAdapter!!.data.forEachIndexed { index, jsonObject ->
                            if (index == i) {
                                jsonObject.put("isSelect", true)
                                showLoading("")
                                mPage = 1
                                loadCollectListAction()
                            } else {
                                jsonObject.put("isSelect", false)
                            }
                        }
                        // Redraws every tab so fillData can apply the bold style and the cursor to
                        // the new selection and remove them from the old one.
                        mTabAdapter!!.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        // Refresh restarts at page 1. Load more asks for the next page. If that request fails,
        // onRequestError steps mPage back.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            mPage = 1
            loadCollectListAction()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            mPage += 1
            loadCollectListAction()
        }
    }

    /**
     * =============
     * 初始化RecyclerView
     * =============
     */
    private fun initRecyclerView() {
        // Hidden until the first response arrives. showIsEmptyView then decides which of the two
        // views is shown.
        findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
        //设置RecyclerView类型为是一行
        val padding: Int = App.dp2px(15f)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(LinearSpacingItemDecoration(0, 0, padding, padding))
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mCollectAdapter = UserCollectAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mCollectAdapter!!
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mCollectAdapter!!.setOnItemChildClickListener { _, childView, i ->
            val mCollectJson: JSONObject = mCollectAdapter!!.getItem(i)
            when (childView.id) {
                R.id.itemLayout -> {
                    // Tab 1 lists lawyers, so its rows open LawDetailsActivity with extra "id".
                    // Rows in every other tab open NewsDetailsAct with extra "newsId". Both extras
                    // take the row's "id".
                    if (mSeleteTab!!.optInt("id") == 1) {
                        val intent = Intent(this, LawDetailsActivity::class.java)
                        intent.putExtra("id", mCollectJson.optString("id"))
                        startActivity(intent)
                    } else {
                        val intent = Intent(this, NewsDetailsAct::class.java)
                        intent.putExtra("newsId", mCollectJson.optString("id"))
                        startActivity(intent)
                    }
                }

                // The call button only shows a toast; it does not dial.
                R.id.callLayout -> showToast("电话咨询")

                R.id.chatLayout -> onIntent(ConsultLawAct::class.java)

                R.id.delLayout -> {
                    showLoading("")
                    cancelCollectAction(i)
                }
            }
        }
    }

    /**
     * =============
     * 获取收藏类型
     * =============
     */
    private fun getCollectType(): Int {
        // Returns 0 when the intent has no extras or no "collectType" key. The value is used as a
        // zero-based tab index, so 0 selects "律师".
        val bundle = intent?.extras
        return bundle?.run {
            getInt("collectType", 0)
        } ?: 0
    }

    /**
     * =============
     * 设置收藏列表数据
     * =============
     */
    fun setCollectList(collectList: List<JSONObject>) {
        // mPage shows whether this is a first page or a later one. A refresh after paging has
        // already set it back to 1, so old rows are replaced.
        if (mPage == 1) {
            mCollectAdapter!!.setData(collectList)
        } else {
            mCollectAdapter!!.addMoreData(collectList)
        }
        // An empty page tells the refresh layout that nothing more can be loaded. An empty first
        // page also clears the list.
        if (collectList.isEmpty()) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }
        showIsEmptyView()
    }

    /**
     * =============
     * 显示是否为空视图
     * =============
     */
    private fun showIsEmptyView() {
        // Decided only by how many rows the adapter holds, so it is also called after a row is
        // removed.
        if (mCollectAdapter!!.data.size == 0) {
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        }
    }

    /**
     * =============
     * 收藏列表
     * =============
     */
    private fun loadCollectListAction() {
        val params: HttpParams = HttpParams()
        params.put("page", mPage)
        params.put("num", 20)
        // Each request asks for 20 rows, with collect set to 1.
        params.put("collect", 1)
        val optInt: Int = mSeleteTab!!.optInt("id")
        val httpUrl: String
        // Tab 1 uses the lawyer list without a type. For other tabs, type is id - 1. For example,
        // "知识科普" has id 3, so it sends type 2 to the news list.
        if (optInt == 1) httpUrl = HttpUrls.LAWYER_LIST_URL
        else {
            params.put("type", optInt - 1)
            httpUrl = HttpUrls.NEWS_LIST_URL
        }
        onPostRequestAction(httpUrl, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                if (optInt != mSeleteTab!!.optInt("id")) return
                val newsArr = jsonObject!!.optJSONArray("data")
                val newsList = ArrayList<JSONObject>()
                for (index in 0 until newsArr.length()) {
                    val itemJson = newsArr.optJSONObject(index)
                    // optInt was captured when the request was built. Items are tagged with the
                    // tab that was selected at send time; a response for a tab that is no longer
                    // selected is dropped above.
                    itemJson.put("itemType", optInt)
                    newsList.add(itemJson)
                }
                setCollectList(newsList)
            }

            // Runs after both success and error, so the refresh and load-more spinners are always
            // stopped.
            override fun onRequestFinish() {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }

            override fun onRequestError(response: JSONObject?) {
                // Undoes the increment from load more, so the next swipe asks for the same page
                // again. This only happens if the tab is unchanged and mPage is above 1.
                if (optInt == mSeleteTab!!.optInt("id") && mPage > 1) mPage -= 1
            }
        })
    }

    /**
     * =============
     * 取消收藏
     * =============
     */
    private fun cancelCollectAction(position: Int) {
        val collectJson: JSONObject = mCollectAdapter!!.getItem(position)
        val params = HttpParams()
        params.put("uid", getUid())
        // Sends the tab id itself (1 to 4), not the id - 1 used by the list request.
        params.put("type", mSeleteTab!!.optInt("id"))
        params.put("return_id", collectJson.optString("id"))
        onPostRequestAction(HttpUrls.ADD_COLLECT_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                // Removes the row at the position passed from the click handler. It then updates
                // the empty view, so removing the last row shows the empty layout.
                mCollectAdapter!!.removeItem(position)
                showIsEmptyView()
            }

            override fun onRequestFinish() {}
            override fun onRequestError(response: JSONObject?) {}
        })
    }

    /**
     * Draws each tab's title and cursor from the "tabTitle" and "isSelect" keys of its JSON
     * object. Taps on itemLayout go to the listener set up in initTabRecyclerView.
     */
    class TabAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_user_collect_tab) {
        val assetManager: AssetManager = mContext.assets
        /**
         * Both typefaces are loaded once per adapter from the app's assets and reused for every
         * row bound.
         */
        val boldTypeface: Typeface = Typeface.createFromAsset(assetManager, "fonts/bold.TTF")
        val mediumTypeface: Typeface = Typeface.createFromAsset(assetManager, "fonts/medium.TTF")

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            val textTitle = helper.getTextView(R.id.textTitle)
            textTitle.text = model.optString("tabTitle")
            val imgCursor = helper.getImageView(R.id.imgCursor)
            val layoutParams: ViewGroup.LayoutParams = imgCursor.layoutParams
            // Match the cursor width to the measured title width
            textTitle.post {
                // textTitle.width is read inside post because it is still 0 before layout. Setting
                // layoutParams again makes the cursor lay out with the new width.
                layoutParams.width = textTitle.width
                imgCursor.layoutParams = layoutParams
            }
            if (model.optBoolean("isSelect", false)) {
                textTitle.setTextColor(Color.parseColor("#1A1A1A"))
                textTitle.typeface = boldTypeface
                imgCursor.visibility = View.VISIBLE
            } else {
                textTitle.setTextColor(Color.parseColor("#6C6C6C"))
                textTitle.typeface = mediumTypeface
                // INVISIBLE keeps the cursor's space, so selected and unselected tabs keep the
                // same height.
                imgCursor.visibility = View.INVISIBLE
            }
        }
    }
}
