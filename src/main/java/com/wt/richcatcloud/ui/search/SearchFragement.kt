/*
 * Shows an auto-playing image banner above a paged list that is loaded from
 * HttpUrls.LAWYER_LIST_URL and can be narrowed by a three-level region pick, a two-level category
 * pick and one of four sort orders. Each pick is made in a dialog whose confirm callback writes
 * the shared filter fields, resets page to 1 and clears isLoadMoreData before calling
 * getDataFromUrl. getDataFromUrl turns whichever fields are set into request parameters. The page
 * and isLoadMoreData fields then decide whether the result replaces the adapter's rows or is
 * appended to them. Region ids can only be resolved once getCityList_2 has filled cityList. Banner
 * results are appended to bannerList, which initBanner creates.
 */
package com.wt.richcatcloud.ui.search

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.PermissionPageManagement
import com.valtavia.library.utils.image.ImageUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.info.CityInfo
import com.wt.richcatcloud.model.BannerInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.pro.ProFragment
import com.wt.richcatcloud.ui.search.adapter.SearchAdapter
import com.wt.richcatcloud.ui.searchinfo.act.SearchActivity
import com.wt.richcatcloud.utils.dialog.ListDialog
import com.wt.richcatcloud.utils.dialog.ListThreeStageDialog
import com.wt.richcatcloud.utils.dialog.ListTwoStageDialog
import com.wt.richcatcloud.utils.dialog.TipsDialog
import com.wt.richcatcloud.utils.helper.BannerActionHelper

import org.json.JSONArray
import org.json.JSONObject

/**
 * All views are looked up through requireView(), so every view access, including those inside
 * network callbacks, needs the fragment's view to exist.
 */
class SearchFragement : ProFragment() {

    /**
     * Selected sort order: 0 sends no sort parameter, and 1 to 4 match the entries of parArr in
     * order. A pull-to-refresh sets it back to 0.
     */
    var code = 0
    /**
     * Page number that is sent with each list request. Load-more raises it, and a failed load-more
     * lowers it again.
     */
    var page = 1
    var keywords: String = ""
    /**
     * Category ids from the two-level category dialog; an empty string means the filter is not
     * sent.
     */
    var type1: String = ""
    var type2: String = ""
    /**
     * Province, city and area ids from the region dialog; an empty string leaves that level out of
     * the request.
     */
    var cityKey1Id = ""
    var cityKey2Id = ""
    var cityKey3Id = ""

    val list = ArrayList<JSONObject>()
    var adapter: SearchAdapter? = null

    /**
     * Parsed region tree, with each CityInfo holding its children. It stays null until the city
     * request succeeds.
     */
    var cityList: ArrayList<CityInfo>? = null
    //1级
    var oneIndex = 0
    //2级
    var twoIndex = 0
    //3级
    var threeIndex = 0

    /**
     * Display names for the three dialog columns. oneList is filled once from cityList. twoList
     * and threeList are cleared and refilled for whichever province and city are currently
     * highlighted.
     */
    val oneList = ArrayList<String>()
    val twoList = ArrayList<String>()
    val threeList = ArrayList<String>()
    /**
     * True only for requests started by load-more. The success callback uses it to append rows
     * rather than replace them.
     */
    var isLoadMoreData = false

    /**
     * The four sort labels shown by showPaiXu. Their positions map to code values 1 to 4.
     */
    val parArr = arrayListOf("帮助人数排序", "综评排序", "执业年限排序", "接单数排序")
    var dialog: ListDialog? = null
    var threeStageDialog: ListThreeStageDialog? = null
    var twoDialog: ListTwoStageDialog? = null

    override fun getLayoutId() = R.layout.tab_search

    /**
     * The toolbar gets top padding equal to the status bar height so it sits below the status bar.
     * The collapsed title is white and the expanded title is transparent, so the title only shows
     * once the app bar collapses.
     */
    override fun initView() {
            requireView().findViewById<Toolbar>(R.id.lawToolBar)
                    .setPadding(0, getStatusBarHeight(), 0, 0)
            requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsing)
                    .setCollapsedTitleTextColor(resources.getColor(R.color.white))
            requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsing)
                    .setExpandedTitleColor(resources.getColor(android.R.color.transparent))
            //初始化banner
            initBanner()
            //初始化recyclerView
            initRecyclerView()
            //申请权限
            requestCodeQRCodePermissions()

    }

    private fun initRecyclerView() {
        // The adapter receives the RecyclerView itself, and it is also set as that view's adapter.
        adapter = SearchAdapter(requireView().findViewById(R.id.searchRecyclerView))
        requireView().findViewById<RecyclerView>(R.id.searchRecyclerView)
            .layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.searchRecyclerView).adapter = adapter

    }

    /**
     * Resolves the id for one region level from the stored oneIndex, twoIndex and threeIndex. code
     * 1 returns the province id. Codes 2 and 3 return "" when a level has no children, so
     * getDataFromUrl drops those parameters. For example, a province without cities gives "" for
     * both city and area. Any other code returns "". Expects cityList to be loaded.
     */
    private fun getKeyId(code: Int): String {
        if (code == 1) {
            return cityList!![oneIndex].id
        } else if (code == 2) {
            val jsonObject = cityList!![oneIndex]
            val list = jsonObject.children
            return if (list != null && list.isNotEmpty()) {
                list[twoIndex].id
            } else ""
        } else if (code == 3) {
            val jsonObject = cityList!![oneIndex]
            val list = jsonObject.children
            return if (list != null && list.isNotEmpty()) {
                val jsonObject1 = list[twoIndex]
                val list1 = jsonObject1.children
                if (list1 != null && list1.isNotEmpty()) {
                    list1[threeIndex].id
                } else ""
            } else ""
        }
        return ""
    }

    /**
     * Asks for the region tree with empty params. The "data" field is read as a string and handed
     * to jsonCity; error and finish are ignored.
     */
    private fun getCityList_2() {
        val params = HttpParams()
        onPostRequestAction(HttpUrls.GET_CITY_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val jsonArray = resObj!!.optString("data")
                jsonCity(jsonArray)
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * Gson parses the JSON text into a list of CityInfo. Top-level names are appended to oneList,
     * and their positions match cityList indexes so dialog indexes can be used on both.
     */
    private fun jsonCity(result: String) {
        cityList = Gson().fromJson(
            result,
            object : TypeToken<ArrayList<CityInfo>>() {}.type
        )
        cityList!!.forEach {
            oneList.add(it.name)
        }
    }

    private var bannerList: ArrayList<BannerInfo>? = null
    private fun initBanner() {
        bannerList = ArrayList()
        requireView().findViewById<XBanner>(R.id.banner).setPageTransformer(Transformer.Default)
        // Pages change over 2000 ms and advance every 3000 ms while auto-play runs.
        requireView().findViewById<XBanner>(R.id.banner).setPageChangeDuration(2000)
        requireView().findViewById<XBanner>(R.id.banner).setAutoPlayTime(3000)
        requireView().findViewById<XBanner>(R.id.banner).setSlideScrollMode(1)
        requireView().findViewById<XBanner>(R.id.banner).setAllowUserScrollable(true)
        requireView().findViewById<XBanner>(R.id.banner).setAutoPlayAble(true)
        requireView().findViewById<XBanner>(R.id.banner).setHandLoop(true)
        requireView().findViewById<XBanner>(R.id.banner).setPointsIsVisible(true)
        requireView().findViewById<XBanner>(R.id.banner).setShowIndicatorOnlyOne(false)
        // Each banner page is an ImageView stretched with FIT_XY and filled from the item's icon.
        requireView().findViewById<XBanner>(R.id.banner)
            .loadImage(XBanner.XBannerAdapter { banner, model, view, position ->
                val item = model as BannerInfo
                val iv = view as ImageView
                iv.scaleType = ImageView.ScaleType.FIT_XY
                ImageUtil.getInstance().loadImage(context, iv, item.icon)
            })
        // A tap passes the item's linktype and url to BannerActionHelper. The helper is built from
        // the hosting context cast to ProAct, so the host must be a ProAct.
        requireView().findViewById<XBanner>(R.id.banner)
            .setOnItemClickListener(XBanner.OnItemClickListener { banner, model, view, position ->
                val item = model as BannerInfo
                val helper = BannerActionHelper(context as ProAct)
                helper.onClickAction(item.linktype, item.url)
            })
    }

    /**
     * The search bar opens SearchActivity with code 1 in the bundle. The three classify bars open
     * the region, category and sort pickers.
     */
    override fun initListener() {
        requireView().findViewById<LinearLayout>(R.id.searchLayout).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("code", 1)
            onIntent(SearchActivity::class.java, bundle)
        }

        requireView().findViewById<LinearLayout>(R.id.classifyLinear1).setOnClickListener {
            showChooseCity()
        }
        requireView().findViewById<LinearLayout>(R.id.classifyLinear2).setOnClickListener {
            getLinYuInfo()
        }
        requireView().findViewById<LinearLayout>(R.id.classifyLinear3).setOnClickListener {
            showPaiXu()
        }
        // A refresh goes back to page 1 with no sort order and replaces the rows. The region,
        // category and keyword filters are kept.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefresh)
            .setOnRefreshListener {
                page = 1
                code = 0
                isLoadMoreData = false
                getDataFromUrl()
            }
        // Load-more asks for the next page. onRequestError undoes the increment if the request
        // fails.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefresh)
            .setOnLoadMoreListener {
                page++
                isLoadMoreData = true
                getDataFromUrl()
            }

        requireView().findViewById<AppBarLayout>(R.id.appBayLayout).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener{
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {

            }
        })
    }


    /**
     * Every sort option is built as a ListDialog.ItemBean and turned into a JSONObject through
     * Gson, because the dialog takes JSON rows.
     */
    private fun showPaiXu() {
        val list = ArrayList<JSONObject>()
        parArr.forEach {
            val bean = ListDialog.ItemBean()
            // Every item gets id 1, so the confirm callback tells the options apart by title
            // rather than by id.
            bean.id = 1
            bean.title = it
            val json = Gson().toJson(bean)
            list.add(JSONObject(json))
        }
        dialog = ListDialog(activity, object : ListDialog.OnClick {
            override fun onConfirmClick(brand: JSONObject) {
                val id = brand.optString("id")
                val title = brand.optString("title")
                requireView().findViewById<TextView>(R.id.tvClassify3).text = title
                // a new choice starts from page 1, as the refresh does
                page = 1
                isLoadMoreData = false
                // The chosen title is matched against parArr. For example, picking parArr[2] sets
                // code to 3, which makes getDataFromUrl send license_year=1.
                if (title == parArr[0]) {
                    code = 1
                    getDataFromUrl()
                } else if (title == parArr[1]) {
                    code = 2
                    getDataFromUrl()
                } else if (title == parArr[2]) {
                    code = 3
                    getDataFromUrl()
                } else if (title == parArr[3]) {
                    code = 4
                    getDataFromUrl()
                }
                dialog!!.dismiss()
            }

        })
        dialog!!.show()
        dialog!!.setBrandDataList(list, 0)
    }

    /**
     * 显示选择类型
     */
    private fun showChooseType(jsonArr: JSONArray) {
        // Copies the top-level categories into a list for the left column. A null or empty array
        // leaves that column empty.
        val brandList = ArrayList<JSONObject>()
        if (jsonArr != null && jsonArr.length() != 0) {
            for (i in 0 until jsonArr.length()) {
                brandList.add(jsonArr.optJSONObject(i))
            }
        }
        twoDialog = ListTwoStageDialog(activity, object : ListTwoStageDialog.OnClick {
            override fun onConfirmClick(brand: JSONObject, child: JSONObject) {
                // Stores both ids for the next request and shows the two titles joined as
                // "first-second" in tvClassify2.
                type1 = brand.optString("id")
                type2 = child.optString("id")
                val title1 = brand.optString("title")
                val title2 = child.optString("title")
                requireView().findViewById<TextView>(R.id.tvClassify2).text = "${title1}-${title2}"
                page = 1
                isLoadMoreData = false
                if (type2 != "0") {
                    getDataFromUrl()
                } else {
                    getDataFromUrl()
                }
                twoDialog!!.dismiss()
            }

            // When another top-level category is highlighted, its "children" array replaces the
            // right column and the selection goes back to the first child.
            override fun onBrandChangeListener(brand: JSONObject) {
                val list = brand.optJSONArray("children")
                val childList = ArrayList<JSONObject>()
                if (list != null && list.length() != 0) {
                    for (i in 0 until list.length()) {
                        childList.add(list.optJSONObject(i))
                    }
                }
                twoDialog!!.setChildDataList(childList, 0)
            }

            override fun onChildChangeListener(brand: JSONObject) {

            }

        })
        twoDialog!!.show()
        twoDialog!!.setBrandDataList(brandList, 0)
        // Fills the right column with the first category's children, which matches the left
        // column's initial selection of index 0.
        twoDialog!!.setChildDataList(create(jsonArr), 0)
    }

    /**
     * Collects the children of the first object in arr. It expects arr to hold at least one
     * object, and returns an empty list when that object has no children.
     */
    private fun create(arr: JSONArray): ArrayList<JSONObject> {
        val childArr = ArrayList<JSONObject>()
        val json = arr.optJSONObject(0)
        val array = json.optJSONArray("children")
        if (array != null && array.length() != 0) {
            for (j in 0 until array.length()) {
                childArr.add(array.optJSONObject(j))
            }
        }
        return childArr
    }

    /**
     * Requests categories with type "1" and passes the "recursion" array found under "data" to
     * showChooseType.
     */
    private fun getLinYuInfo() {
        val params = HttpParams()
        params.put("type", "1")
        onPostRequest(HttpUrls.CATEGORY_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val jsonObject = resObj!!.optJSONObject("data")
                val arr = jsonObject!!.optJSONArray("recursion")
                showChooseType(arr)
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * The dialog opens showing the first province and its first city. Until cityList is loaded,
     * createList and createThreeList return empty lists.
     */
    private fun showChooseCity() {
        threeStageDialog = ListThreeStageDialog(activity!!)
        threeStageDialog!!.show()
        threeStageDialog!!.setOneList(oneList)
        threeStageDialog!!.setTwoList(createList(0))
        threeStageDialog!!.setThreeList(createThreeList(0, 0))
        threeStageDialog!!.setOnChoose(object : ListThreeStageDialog.OnChoose {
            // Changing the province rebuilds the city column and shows the areas of that
            // province's first city.
            override fun onOneIndex(index: Int) {
                threeStageDialog!!.setTwoList(createList(index))
                threeStageDialog!!.setThreeList(createThreeList(index, 0))
            }

            override fun onTwoIndex(one: Int, two: Int) {
                threeStageDialog!!.setThreeList(createThreeList(one, two))
            }

            override fun onThreeIndex(index: Int) {

            }

            // Copies the confirmed indexes into the fragment's fields; getKeyId reads them to
            // resolve the ids.
            override fun onSure(oneIndex: Int, twoIndex: Int, threeIndex: Int) {
                this@SearchFragement.oneIndex = oneIndex
                this@SearchFragement.twoIndex = twoIndex
                this@SearchFragement.threeIndex = threeIndex

                // twoList and threeList still hold the columns last built for these indexes. The
                // label is "province-city" and gets "-area" only when threeList has an entry at
                // threeIndex.
                requireView().findViewById<TextView>(R.id.tvClassify1).text =
                    "${this@SearchFragement.oneList[oneIndex]}-${this@SearchFragement.twoList[twoIndex]}" +
                        (this@SearchFragement.threeList.getOrNull(threeIndex)?.let { "-$it" } ?: "")
                // Each level is resolved separately. A missing level gives "" and is left out of
                // the request.
                cityKey1Id = getKeyId(1)
                cityKey2Id = getKeyId(2)
                cityKey3Id = getKeyId(3)
                page = 1
                isLoadMoreData = false
                getDataFromUrl()
                threeStageDialog!!.dismiss()
            }

        })
    }

    /**
     * Clears and refills the shared threeList with the area names under cityList[one] and
     * children[two], then returns that same list. It returns an empty list when cityList is null
     * or a level has no children.
     */
    private fun createThreeList(one: Int, two: Int): ArrayList<String> {
        threeList.clear()
        val jsonObject = cityList?.get(one)
        val list = jsonObject?.children
        if (list != null && list.isNotEmpty()) {
            val jsonObject1 = list[two]
            val list1 = jsonObject1.children
            if (list1 != null && list1.isNotEmpty()) {
                list1.forEach {
                    threeList.add(it.name)
                }
            }
        }
        return threeList
    }

    /**
     * Clears and refills the shared twoList with the city names under cityList[index], then
     * returns that same instance. It stays empty when cityList is null.
     */
    private fun createList(index: Int): ArrayList<String> {
        twoList.clear()
        if (cityList != null) {
            val jsonObject = cityList!![index]
            val list = jsonObject.children
            list?.forEach {
                twoList.add(it.name)
            }
        }
        return twoList
    }

    /**
     * Starts three independent requests: the first page of the list, the banner and the region
     * tree.
     */
    override fun initData() {
        getDataFromUrl()
        getBanner()
        getCityList_2()
    }

    /**
     * Requests five banner items with type 2. Each item in "data" is mapped to BannerInfo and
     * appended to bannerList before the banner is given the data and auto-play starts.
     */
    private fun getBanner() {
        val params = HttpParams()
        params.put("type", 2)
        params.put("num", 5)
        onPostRequestAction(HttpUrls.BANNER_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val arr = resObj!!.optJSONArray("data")
                for (i in 0 until arr.length()) {
                    val json = arr.get(i)
                    val info = Gson().fromJson(
                        json.toString(),
                        BannerInfo::class.java
                    )
                    bannerList!!.add(info)
                }
                requireView().findViewById<XBanner>(R.id.banner).setBannerData(bannerList!!)
                requireView().findViewById<XBanner>(R.id.banner).startAutoPlay()
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * Builds request parameters only from fields that are not empty, so filters that were never
     * chosen are not sent at all.
     */
    private fun getDataFromUrl() {
        val params = HttpParams()
        if (keywords!="") {
            params.put("keywords", keywords)
        }
        if (cityKey1Id!="") {
            params.put("province_id", cityKey1Id)
        }
        if (cityKey2Id!="") {
            params.put("city_id", cityKey2Id)
        }
        if (cityKey3Id!="") {
            params.put("area_id", cityKey3Id)
        }
        if (type1!="") {
            params.put("type1", type1)
        }
        if (type2!="") {
            params.put("type2", type2)
        }
        // Only one sort flag is sent, each with the value 1. code 0 sends none.
        when (code) {
            1 -> {
                params.put("help_num", 1)
            }
            2 -> {
                params.put("score", 1)
            }
            3 -> {
                params.put("license_year", 1)
            }
            4 -> {
                params.put("order_num", 1)
            }
        }

        // Every request asks for 30 rows of the current page with is_index fixed at 2.
        params.put("is_index", 2)
        params.put("page", page)
        params.put("num", 30)
        onPostRequestAction(HttpUrls.LAWYER_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val arr = resObj!!.optJSONArray("data")
                val list = ArrayList<JSONObject>()
                for (i in 0 until arr.length()) {
                    list.add(arr.optJSONObject(i))
                }
                // Rows are appended only when load-more asked for a page beyond 1. Refreshes, new
                // filter choices and the first load replace the adapter's data.
                if (isLoadMoreData) {
                    if (page == 1) {
                        adapter!!.setData(list)
                    } else {
                        adapter!!.addMoreData(list)
                    }
                } else {
                    adapter!!.setData(list)
                }
            }

            // Undoes the load-more increment so the next attempt asks for the same page again. For
            // example, a failed request for page 3 sets page back to 2.
            override fun onRequestError(resObj: JSONObject?) {
                if (isLoadMoreData && page > 1) {
                    page--
                }
            }

            // Both indicators are closed, since this one callback serves refresh, load-more and
            // filter requests.
            override fun onRequestFinish() {
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefresh)
                    .finishRefresh()
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefresh).finishLoadMore()
            }
        })
    }

    /**
     * 申请权限
     */
    private fun requestCodeQRCodePermissions() {
        val permissions = arrayOf(
            Manifest.permission.CALL_PHONE
        )
        // Asks for CALL_PHONE only when it is not already granted.
        if (!isHasPermissions(permissions)) {
            hasRequestPermissions(permissions)
        }
    }

    override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
        super.onGranted(permissions, all)

    }

    /**
     * On denial, a tips dialog is shown whose confirm button sends the user to the app's
     * permission settings.
     */
    override fun onDenied(permissions: MutableList<String>?, never: Boolean) {
        super.onDenied(permissions, never)
        val dialog = TipsDialog(context, object : TipsDialog.OnClick {
            override fun click(view: View?) {
                val activity = context as ProAct
                // Only the confirm button has an action; any other view id just falls through.
                when(view!!.id){
                    R.id.btnConfirm -> PermissionPageManagement.goToSetting(activity)
                }
            }
        })
        dialog.show()
        dialog.setTextTitle("温馨提示")
        dialog.setTextTips("请在设置-应用-富猫云律-权限管理中开启相机和闪光灯权限，否则可能会影响功能体验")
        dialog.setBtnConfirm("去设置")
        dialog.setBtnCancel("取消")
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }
}
