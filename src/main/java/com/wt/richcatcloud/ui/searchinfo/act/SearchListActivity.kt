/*
 * Runs a paged search for the keywords passed in the intent and lists the results, with the
 * integer "code" extra choosing the source: 1 posts to LAWYER_LIST_URL and fills a SearchAdapter,
 * 2 posts to SERVICE_LIST_URL and fills a HomeServiceAdapter, 3 posts to NEWS_LIST_URL and fills a
 * NewsAdapter. initData depends on initView having read code, since it uses code to create the
 * adapter and make the first request. Region, category and sort dialogs write the shared filter
 * fields (key1 to key3, type1, type2, state), reset page to 1 and call getDataFromUrl, which sends
 * the same parameter set to whichever source code selects. Pull-to-refresh and load-more move page
 * and set the isRefresh and isLoadMore flags. Each successful response goes through
 * showResultVisible and then showResult, and finishLoading ends the spinner when the request
 * finishes.
 */
package com.wt.richcatcloud.ui.searchinfo.act

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.MediumEditView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.info.CityInfo
import com.wt.richcatcloud.info.LawInfo
import com.wt.richcatcloud.model.NewsInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.home.activity.ServiceDetailsActivity
import com.wt.richcatcloud.ui.home.adapter.HomeServiceAdapter
import com.wt.richcatcloud.ui.info.NewsAdapter
import com.wt.richcatcloud.ui.info.NewsDetailsAct
import com.wt.richcatcloud.ui.search.adapter.SearchAdapter
import com.wt.richcatcloud.utils.dialog.ListDialog
import com.wt.richcatcloud.utils.dialog.ListThreeStageDialog
import com.wt.richcatcloud.utils.dialog.ListTwoStageDialog
import org.json.JSONArray
import org.json.JSONObject

class SearchListActivity : ProAct(){

    /**
     * Set by the refresh and load-more listeners so finishLoading knows which animation to end;
     * requests started from a filter dialog set neither flag.
     */
    var isRefresh = false
    var isLoadMore = false
    /**
     * 1-based page sent with each request; load-more raises it before the request, and a failed
     * request lowers it again, never below 1.
     */
    var page = 1
    /**
     * Source selector read from the intent: 1, 2 or 3 picks the adapter, URL and parser. Any other
     * value, including the default 0, creates no adapter and sends no request.
     */
    var code = 0
    /**
     * Created only when code is 2; showResult dereferences it with !!, so it must exist before a
     * code 2 response arrives.
     */
    var serviceAdapter : HomeServiceAdapter? = null//法律服务


    /**
     * Toggles between the empty layout and the refresh layout; it runs just before showResult on
     * every successful response.
     */
    private fun showResultVisible(result: String) {
        // Only "" (optString's result when "data" is absent) or the literal "[]" on the first page
        // counts as empty. An object body such as code 2's {"lists":[]} still shows the list.
        if (page == 1 && (result == "" || result == "[]")) {
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).visibility = View.VISIBLE
        }
    }
    /**
     * Parses the response's "data" string into the shape each source returns, replacing the
     * adapter data on page 1 and appending it on later pages.
     */
    private fun showResult(result: String) {
        when(code){
            1 ->{//法律查询
                // Code 1 expects data to be a JSON array of objects; each element becomes one row.
                val list = JSONArray(result).let { a -> (0 until a.length()).map { a.optJSONObject(it) } }
                if (page == 1) lawAdapter!!.setData(list) else lawAdapter!!.addMoreData(list)
            }

            2 ->{//法律服务

                // Code 2 expects data to be an object holding the rows under "lists"; that array
                // must be present, since it is dereferenced with !!.
                val jsonObject = JSONObject(result)
                val array: JSONArray? = jsonObject.optJSONArray("lists")
                var list: ArrayList<JSONObject> = arrayListOf()
                for (i in 0 until array!!.length()) {
                    list.add(array.optJSONObject(i))
                }
                // A later page is appended. The click listener is set again on each result and
                // reads the adapter's data, so positions index into every page shown.
                if (page == 1) serviceAdapter!!.setData(list) else serviceAdapter!!.addMoreData(list)
                serviceAdapter!!.setOnItemChildClickListener { group, view, position ->
                    var data = serviceAdapter!!.data[position]
                    var id = data.optString("id")
                    val intent = Intent(this, ServiceDetailsActivity::class.java)
                    intent.putExtra("serviceId",id)
                    startActivity(intent)


                }

            }
            3 ->{//资讯
                // Code 3 maps data straight onto a list of NewsInfo with Gson.
                var list = Gson().fromJson<ArrayList<NewsInfo>>(result, object : TypeToken<ArrayList<NewsInfo?>?>() {}.type)
                if (page == 1) newsAdapter!!.setData(list) else newsAdapter!!.addMoreData(list)

                // Like the service listener, this is set again on each response and reads from the
                // adapter's whole data, so positions on appended pages resolve to the right item.
                newsAdapter!!.setOnRVItemClickListener{ group, view, position ->
                    var info = newsAdapter!!.data[position]
                    var intent: Intent? = null
                    // Types "1", "2" and "3" all open NewsDetailsAct, which gets the item id as a
                    // string under "newsId".
                    when (info.type) {
                        "1" -> {
                            intent = Intent(this, NewsDetailsAct::class.java)
                        }
                        "2" -> {
                            intent = Intent(this, NewsDetailsAct::class.java)
                        }
                        "3" -> {
                            intent = Intent(this, NewsDetailsAct::class.java)

                        }
                    }

                    intent!!.putExtra("newsId",info.id.toString())
                    startActivity(intent)


                }

            }
        }
    }


    /**
     * Positions last confirmed in the region picker; getKeyId turns them into ids.
     */
    var oneIndex = 0//省级下标
    var twoIndex = 0//市级下标
    var threeIndex = 0//区级下标
    /**
     * Region tree fetched by loadCityList; each CityInfo may hold children for the next level
     * down.
     */
    var cityList: ArrayList<CityInfo>? = null
    /**
     * Kept as fields so the dialogs' confirm callbacks can dismiss them.
     */
    var dialog: ListDialog? = null
    var twoDialog: ListTwoStageDialog? = null
    var lawAdapter: SearchAdapter? = null
    var state = 0//状态 1是帮助数排序，2是评分排序，3是执业年限排序，4是接单量排序
    /**
     * Order matters: getClassifyInfo maps the title at index i of this list to state i + 1.
     */
    val parArr = arrayListOf("帮助人数排序", "综评排序", "执业年限排序", "接单数排序")
    var text: String? = ""
    /**
     * An empty string means no filter: the request builders send a key only when its value is
     * non-empty.
     */
    var key1 = ""//内部属性参数
    var key2 = ""//内部属性参数
    var key3 = ""//内部属性参数
    var type1 = ""//内部属性参数
    var type2 = ""//内部属性参数
    /**
     * Reused buffers: the create*List methods clear and refill these and return the same instance
     * each time, so any earlier returned reference sees the new contents.
     */
    var oneList = ArrayList<String>()//省集合
    var twoList = ArrayList<String>()//市集合
    var threeList = ArrayList<String>()//区集合
    var newsAdapter: NewsAdapter? = null
    override fun initListener() {
        // Clearing the box only empties the view; requests keep using the text read in initView.
        findViewById<ImageView>(R.id.imageClose).setOnClickListener{
            findViewById<MediumEditView>(R.id.searchEditView).setText("")
        }
        findViewById<LinearLayout>(R.id.classifyLinear1).setOnClickListener {
            // The first tap only fetches and stores the region tree; the picker opens on a later
            // tap, once cityList has entries.
            if (cityList == null || cityList!!.size == 0) {
                loadCityList()
            } else {
                showChooseCity()
            }
        }
        findViewById<LinearLayout>(R.id.classifyLinear2).setOnClickListener { getLinYuInfo() }
        findViewById<LinearLayout>(R.id.classifyLinear3).setOnClickListener {  getClassifyInfo() }

        // Refresh restarts at page 1; the flag tells finishLoading to end the refresh animation.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            isRefresh = true
            page = 1
            getDataFromUrl()
        }
        // page is raised before the request; the error callbacks lower it back, so the same page
        // is asked for again next time.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            isLoadMore = true
            page++
            getDataFromUrl()
        }
    }

    /**
     * Every item gets id 1, so the chosen sort is recognised by its title, not its id. Example:
     * picking parArr[1] sets state 2, and the next request carries score=1.
     */
    private fun getClassifyInfo() {
        var list = arrayListOf<JSONObject>()
        for (str in parArr) {
            var bean = ListDialog.ItemBean()
            bean.id = 1
            bean.title = str
            // Each ItemBean goes through Gson into a JSONObject, the item type ListDialog takes.
            list.add(JSONObject(Gson().toJson(bean)))
        }
        dialog = ListDialog(this, object : ListDialog.OnClick {
            override fun onConfirmClick(brand: JSONObject) {
                val id = brand.optString("id")
                val title = brand.optString("title")
                if (title== parArr[0]){
                    state = 1
                }else if (title== parArr[1]){
                    state = 2
                }else if (title== parArr[2]){
                    state = 3
                }else if (title== parArr[3]){
                    state = 4
                }
                // page is reset here, so the new filter is fetched from the first page.
                page = 1
                getDataFromUrl()
                dialog!!.dismiss()
            }
        })
        dialog!!.show()
        dialog!!.setBrandDataList(list, 0)
    }

    /**
     * Posts type=1 to the category list and expects data.lists, an array of entries with
     * "children"; both data and lists are dereferenced with !!, so both must be present.
     */
    private fun getLinYuInfo() {
        val params = HttpParams()
        params.put("type", "1")
        onPostRequestAction(HttpUrls.CATEGORY_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val obj = resObj!!.optJSONObject("data")
                val array = obj!!.optJSONArray("lists")
                showChooseType(array)
            }

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     * Two-level category picker: the first column holds the top entries, the second their
     * children.
     */
    private fun showChooseType(jsonArr: JSONArray) {
        var list = arrayListOf<JSONObject>()
        if (jsonArr.length() != 0) {
            for (i in 0 until jsonArr.length()) {
                list.add(jsonArr.optJSONObject(i))
            }
        }
        twoDialog = ListTwoStageDialog(this, object : ListTwoStageDialog.OnClick {
            // Choosing a parent replaces the child column with that parent's children, or with an
            // empty list when it has none.
            override fun onBrandChangeListener(brand: JSONObject) {
                var childArr = brand.optJSONArray("children")
                var childList = arrayListOf<JSONObject>()
                if (childArr != null) {
                    if (childArr.length() != 0) {
                        for (i in 0 until childArr.length()) {
                            childList.add(childArr.optJSONObject(i))
                        }
                    }
                }
                twoDialog!!.setChildDataList(childList, 0)

            }

            override fun onChildChangeListener(brand: JSONObject) {

            }

            override fun onConfirmClick(brand: JSONObject, child: JSONObject) {

                // Ids of the confirmed parent and child become type1 and type2; the label shows
                // both titles joined by "-".
                type1 = brand.optString("id")
                type2 = child.optString("id")
                findViewById<TextView>(R.id.tvClassify2).text = brand.optString("title") + "-" + child.optString( "title")
                page = 1
                getDataFromUrl()
                twoDialog!!.dismiss()
            }
        })
        twoDialog!!.show()
        twoDialog!!.setBrandDataList(list, 0)
        // Until the user picks a parent, the child column shows the first parent's children.
        twoDialog!!.setChildDataList(createLinYu(jsonArr), 0)
    }
    /**
     * Returns the first entry's children; on an empty array optJSONObject(0) is null, so the
     * result is an empty list.
     */
    private fun createLinYu(jsonArr: JSONArray):ArrayList<JSONObject> {
        var childList = arrayListOf<JSONObject>()
        var array1 = jsonArr.optJSONObject(0)
        var childArr = array1?.optJSONArray("children")
        if (childArr != null) {
            if (childArr.length() != 0) {
                for (i in 0 until childArr.length()) {
                    childList.add(childArr.optJSONObject(i))
                }
            }
        }
        return childList
    }

    /**
     * Opens the three-level picker primed with the first province and its first city; changing a
     * level rebuilds the level below it from cityList.
     */
    private fun showChooseCity() {//选择城市
        val dialog = ListThreeStageDialog(this)
        dialog.setOnChoose(object : ListThreeStageDialog.OnChoose {
            override fun onOneIndex(index: Int) {
                dialog.setTwoList(createTwoList(index))
            }

            override fun onTwoIndex(oneIndex: Int, twoIndex: Int) {
                dialog.setThreeList(createThreeList(oneIndex, twoIndex))

            }

            override fun onThreeIndex(index: Int) {
            }

            // Stores the confirmed indices first, since getKeyId reads the fields, not the
            // callback arguments.
            override fun onSure(oneIndex: Int, twoIndex: Int, threeIndex: Int) {
                this@SearchListActivity.oneIndex = oneIndex
                this@SearchListActivity.twoIndex = twoIndex
                this@SearchListActivity.threeIndex = threeIndex
                key1 = getKeyId(1)
                key2 = getKeyId(2)
                key3 = getKeyId(3)

                // Reset to page 1 so results for the new region start from the top.
                page = 1
                getDataFromUrl()
                dialog.dismiss()
            }
        })
        dialog.show()
        dialog.setOneList(createOneList())
        dialog.setTwoList(createTwoList(0))
        dialog.setThreeList(createThreeList(0, 0))
    }

    /**
     * Routes to the request for the current code; paging and every filter change go through here.
     */
    private fun getDataFromUrl() {
        when(code){
            1->{
                getLaw()
            }
            2->{
                getServiceList()
            }
            3->{
                getNewsList()
            }
        }
    }

    /**
     * Called from every request's onRequestFinish, on success or error; each flag is cleared once
     * its animation is ended.
     */
    private fun finishLoading() {
        val layout = findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        if (isRefresh) {
            layout.finishRefresh()
            isRefresh = false
        }
        if (isLoadMore) {
            layout.finishLoadMore()
            isLoadMore = false
        }
    }

    /**
     * Each filter is sent only when set; state adds one sort key with the value 1, and each page
     * asks for 20 rows.
     */
    private fun getNewsList() {
        val params = HttpParams()
        if (text != "") {
            params.put("keywords", text)
        }
        if (key1 != "") {
            params.put("province_id", key1)
        }
        if (key2 != "") {
            params.put("city_id", key2)
        }
        if (key3 != "") {
            params.put("area_id", key3)
        }
        if (type1 != "") {
            params.put("type1", type1)
        }
        if (type2 != "") {
            params.put("type2", type2)
        }

        when(state){
            1-> params.put("help_num", 1)
            2-> params.put("score", 1)
            3-> params.put("license_year", 1)
            4-> params.put("order_num", 1)
        }
        params.put("page",page)
        params.put("num",20)
        onPostRequestAction(HttpUrls.NEWS_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                var result = resObj!!.optString("data")
                showResultVisible(result)
                showResult(result)
            }

            override fun onRequestError(resObj: JSONObject?) {
                // Undo the load-more increment so a retry asks for the same page; page 1 is never
                // lowered.
                if (page > 1) page--
            }

            override fun onRequestFinish() {
                finishLoading()
            }
        })
    }

    /**
     * Builds the same parameters as getNewsList and posts them to SERVICE_LIST_URL.
     */
    private fun getServiceList() {
        val params = HttpParams()
        if (text != "") {
            params.put("keywords", text)
        }
        if (key1 != "") {
            params.put("province_id", key1)
        }
        if (key2 != "") {
            params.put("city_id", key2)
        }
        if (key3 != "") {
            params.put("area_id", key3)
        }
        if (type1 != "") {
            params.put("type1", type1)
        }
        if (type2 != "") {
            params.put("type2", type2)
        }

        when(state){
            1-> params.put("help_num", 1)
            2-> params.put("score", 1)
            3-> params.put("license_year", 1)
            4-> params.put("order_num", 1)
        }
        params.put("page",page)
        params.put("num",20)
        onPostRequestAction(HttpUrls.SERVICE_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                var result = resObj!!.optString("data")
                showResultVisible(result)
                showResult(result)
            }

            override fun onRequestError(resObj: JSONObject?) {
                if (page > 1) page--
            }

            override fun onRequestFinish() {
                finishLoading()
            }
        })
    }

    /**
     * Builds the same parameters again and posts them to LAWYER_LIST_URL.
     */
    private fun getLaw() {
        val params = HttpParams()
        if (text != "") {
            params.put("keywords", text)
        }
        if (key1 != "") {
            params.put("province_id", key1)
        }
        if (key2 != "") {
            params.put("city_id", key2)
        }
        if (key3 != "") {
            params.put("area_id", key3)
        }
        if (type1 != "") {
            params.put("type1", type1)
        }
        if (type2 != "") {
            params.put("type2", type2)
        }
        when(state){
            1-> params.put("help_num", 1)
            2-> params.put("score", 1)
            3-> params.put("license_year", 1)
            4-> params.put("order_num", 1)
        }
        params.put("page",page)
        params.put("num",20)
        onPostRequestAction(HttpUrls.LAWYER_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                var result = resObj!!.optString("data")
                showResultVisible(result)
                showResult(result)
            }

            override fun onRequestError(resObj: JSONObject?) {
                if (page > 1) page--
            }

            override fun onRequestFinish() {
                finishLoading()
            }
        })
    }

    /**
     * Maps a level number to the id at the stored indices, or "" when that level has no entries.
     * Example: a province with no children gives key1 its id and key2 = key3 = "", so only
     * province_id is sent.
     */
    private fun getKeyId(code: Int): String {
        when (code) {
            1 ->  return cityList!![oneIndex].id
            2 -> {
                if (cityList!![oneIndex].children != null) {
                    if (cityList!![oneIndex].children!!.size != 0) {
                        return cityList!![oneIndex].children!![twoIndex].id
                    }
                }
            }
            3 -> {
                if (cityList!![oneIndex].children != null) {
                    if (cityList!![oneIndex].children!!.size != 0) {
                        if (cityList!![oneIndex].children!![twoIndex].children != null) {
                            if (cityList!![oneIndex].children!![twoIndex].children!!.size != 0) {
                                return cityList!![oneIndex].children!![twoIndex].children!![threeIndex].id
                            }
                        }
                    }
                }
            }
        }
        return ""
    }

    /**
     * The third level lists the names of the chosen second-level item's children. It yields an
     * empty list when either level has no children.
     */
    private fun createThreeList(one: Int, two: Int):ArrayList<String> {
        threeList.clear()
        if (cityList!![one].children != null) {
            if (cityList!![one].children!!.size != 0) {
                val districts = cityList!![one].children!![two].children
                if (districts != null) {
                    for (info in districts) {
                        threeList.add(info.name)
                    }
                }
            }
        }
        return threeList
    }

    /**
     * Names of the given province's children, empty when it has none.
     */
    private fun createTwoList(oneIndex: Int):ArrayList<String> {
        twoList.clear()
        if (cityList!![oneIndex].children != null) {
            if (cityList!![oneIndex].children!!.size != 0) {
                for (info in cityList!![oneIndex].children!!) {
                    twoList.add(info.name)
                }
            }

        }
        return twoList
    }

    /**
     * Names of every top-level entry; cityList must already be loaded.
     */
    private fun createOneList():ArrayList<String> {
        oneList.clear()
        for (info in cityList!!) {
            oneList.add(info.name)
        }
        return oneList
    }

    /**
     * Posts with no parameters and stores the parsed tree; an error leaves cityList as it was, so
     * the next tap on the region filter fetches again.
     */
    private fun loadCityList() {//3级联动
        val params = HttpParams()
        onPostRequestAction(HttpUrls.GET_CITY_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                var result = resObj!!.optString("data")
                jsonCity(result)
            }

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     * Parses the data string as a JSON array of CityInfo, replacing any earlier tree.
     */
    private fun jsonCity(result: String) {
        cityList = Gson().fromJson<ArrayList<CityInfo>>(result, object : TypeToken<ArrayList<CityInfo>>() {}.type)
    }


    override fun getLayoutId(): Int {
        return R.layout.search_recycler_view_layout
    }

    /**
     * The intent must carry extras; a missing "keywords" leaves text null, and a missing "code"
     * leaves it 0.
     */
    override fun initView() {
        setTitle("搜索详情")

        text = intent.extras!!.getString("keywords")
        findViewById<MediumEditView>(R.id.searchEditView).setText(text)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)

        code = intent.extras!!.getInt("code", 0)
    }

    /**
     * Creates only the adapter this code needs and requests the first page; the other adapters
     * stay null.
     */
    override fun initData() {
        when(code){
            1->{
                lawAdapter = SearchAdapter(findViewById<RecyclerView>(R.id.recyclerView))
                findViewById<RecyclerView>(R.id.recyclerView).adapter = lawAdapter
                getLaw()
            }
            2->{
                serviceAdapter = HomeServiceAdapter(findViewById<RecyclerView>(R.id.recyclerView))
                findViewById<RecyclerView>(R.id.recyclerView).adapter = serviceAdapter
                getServiceList()
            }
            3->{
                newsAdapter = NewsAdapter(findViewById<RecyclerView>(R.id.recyclerView))
                findViewById<RecyclerView>(R.id.recyclerView).adapter = newsAdapter
                getNewsList()
            }
        }
    }
}
