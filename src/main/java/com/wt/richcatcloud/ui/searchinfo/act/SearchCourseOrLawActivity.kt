/*
 * Runs one of four searches in a single activity, picked by the integer code extra. The code
 * decides which list adapter and layout manager are built, which endpoint chooseType calls, and
 * which detail screen a tapped item opens. When data loads, it fetches the category tree and runs
 * an unfiltered search. After that, the keyboard search action queries by keyword with no
 * category. The category button opens a two-wheel popup whose confirm button queries by the chosen
 * category ids with no keyword. Category titles in oneList line up index for index with
 * classifyList, so onePosition and twoPosition index both levels.
 */
package com.wt.richcatcloud.ui.searchinfo.act

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.PopupWindow

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.contrarywind.view.WheelView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.info.CityInfo
import com.wt.richcatcloud.info.CourseInfo
import com.wt.richcatcloud.info.LawInfo
import com.wt.richcatcloud.info.ServiceInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.home.activity.ContractInfoAct
import com.wt.richcatcloud.ui.home.activity.CourseDetailsAct
import com.wt.richcatcloud.ui.home.activity.LawQuestionDetailsActivity
import com.wt.richcatcloud.ui.home.activity.LawsAndRegulationDetailsActivity
import com.wt.richcatcloud.ui.home.adapter.LawQuestionAdapter
import com.wt.richcatcloud.ui.home.adapter.LawsAndRegulationAdapter
import com.wt.richcatcloud.ui.home.adapter.OnlineCourseAdapter
import com.wt.richcatcloud.ui.searchinfo.adapter.SearchServiceAdapter

import kotlinx.android.synthetic.main.online_course_search_layout.*

import org.json.JSONArray
import org.json.JSONObject

class SearchCourseOrLawActivity : ProAct() {

    /**
     * Only the adapter that matches code is created, and the other three stay null. Every use goes
     * through !!, so each adapter may only be touched inside the same code branch.
     */
    var adapter1: OnlineCourseAdapter? = null

    var adapter2: SearchServiceAdapter? = null

    var adapter3: LawQuestionAdapter? = null

    var adapter4: LawsAndRegulationAdapter? = null

    /*
    1是课程搜索 2是合同搜索 3是法律问答 4是法律法规搜索
    */
    var code: Int = 0

    /**
     * Top-level categories, each with an optional children list. This stays null until getClassify
     * succeeds, and getChoose treats null or empty as no category filter.
     */
    var classifyList: ArrayList<CityInfo>? = null

    /**
     * These are the selected indexes of the first and second wheel. They live on the activity
     * rather than the popup, so they keep their values after the popup closes.
     */
    var onePosition: Int = 0
    var twoPosition: Int = 0

    override fun initView() {
        setTitle("搜索")
        // getInt gives 0 when the key is absent, which matches no branch, so no adapter is built.
        // If the intent has no extras at all, the !! throws.
        code = intent.extras!!.getInt("code")
        // initAdapterClick dereferences the adapter built here with !!, so this must have run
        // before it.
        initRecyclerViewOrAdapter()
    }

    private fun initRecyclerViewOrAdapter() {
        when (code) {
            1 -> {
                searchTi.text = "课程列表"
                // Codes 1 and 2 show a two-column grid, while codes 3 and 4 use a single-column
                // list.
                recyclerView.layoutManager = GridLayoutManager(this, 2)
                adapter1 = OnlineCourseAdapter(recyclerView)
                recyclerView.adapter = adapter1
            }
            2 -> {
                searchTi.text = "合同列表"
                recyclerView.layoutManager = GridLayoutManager(this, 2)
                adapter2 = SearchServiceAdapter(recyclerView)
                adapter2!!.serviceOrHeTong =2
                recyclerView.adapter = adapter2
            }
            3 -> {
                searchTi.text="法律问答列表"
                recyclerView.layoutManager=LinearLayoutManager(this)
                adapter3 = LawQuestionAdapter(recyclerView)
                recyclerView.adapter = adapter3
            }
            4-> {
                searchTi.text="法律法规列表"
                adapter4 = LawsAndRegulationAdapter(recyclerView)
                recyclerView.layoutManager=LinearLayoutManager(this)
                recyclerView.adapter=adapter4
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.online_course_search_layout
    }

    override fun initListener() {
        // Only clears the text and does not start a new query.
        imageClose.setOnClickListener { v ->
            searchEditView.setText("")
        }
        onlineSearBt.setOnClickListener { v ->
            //点击搜索分类按钮
            showWheelView()
        }
        // Only the keyboard's search action runs a query, passing the typed text with empty
        // category ids, so a keyword search ignores any category chosen in the popup. Returning
        // false lets other editor actions be handled as usual.
        searchEditView.setOnEditorActionListener { view, i, keyEvent ->
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                //关键字搜索(点击键盘上的搜索按钮)
               chooseType(searchEditView.text.toString(),"","")
                return@setOnEditorActionListener true
            } else {
                return@setOnEditorActionListener false
            }
        }
        initAdapterClick()
    }

    private fun initAdapterClick(){
            // Code 2 listens for whole-item clicks, while 1, 3 and 4 listen for child-view clicks.
            // Codes 1 and 2 pass the id in a Bundle through onIntent, and 3 and 4 put it straight
            // on the Intent.
            when (code) {
                1 -> {
                    adapter1!!.setOnItemChildClickListener { group, view, position ->
                        val model: JSONObject = adapter1!!.getItem(position)
                        val bundle: Bundle = Bundle()
                        bundle.putString("courseId", model.optString("id"))
                        onIntent(CourseDetailsAct::class.java, bundle)
                    }
                }
                 2->{
                     adapter2!!.setOnRVItemClickListener { group, view, position ->
                         val bundle: Bundle = Bundle()
                         bundle.putString("contractId", adapter2!!.data[position].id)
                         onIntent(ContractInfoAct::class.java, bundle)
                     }
                 }
                 3->{
                     adapter3!!.setOnItemChildClickListener { group, view, position ->
                         startActivity(Intent(this,LawQuestionDetailsActivity::class.java).putExtra("questionId", adapter3!!.data[position].optString("id")))
                     }
                 }
                 4->{
                     adapter4!!.setOnItemChildClickListener { group, view, position ->
                         startActivity(Intent(this,LawsAndRegulationDetailsActivity::class.java).putExtra("lawsId", adapter4!!.data[position].optString("id")))
                     }
                 }
            }
    }

    /**
     * Course search always sends all three filters, even when empty, plus the page field and a
     * fixed limit of 50. On success, data.lists is parsed as a JSONArray, each element is taken
     * with optJSONObject, and the resulting list replaces adapter1's content.
     */
    private fun search(title: String, oneId: String, twoId: String) {
        val params = HttpParams()
        params.put("title", title)
        params.put("one_type", oneId)
        params.put("two_type", twoId)
        params.put("page", page)
        params.put("limit", 50)
        onPostRequestAction(HttpUrls.GET_COURSE_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(res: String?, resObj: JSONObject?) {
                // Both !! throw if the response or its data object is missing.
                val courseList: JSONObject = resObj!!.optJSONObject("data")!!
                val listStr = courseList.optString("lists")
                val listType = object : TypeToken<ArrayList<CourseInfo>>() {}.type
                val lists: ArrayList<CourseInfo> = Gson().fromJson(listStr, listType)
                adapter1!!.setData(JSONArray(listStr).let { a -> (0 until a.length()).map { a.optJSONObject(it) } })

            }

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     * Fires the category request and the first unfiltered search independently, so results may
     * arrive before the categories.
     */
    override fun initData() {
        getClassify("")
        chooseType("","","")
    }


    /**
     * Sends the request to the endpoint for the current code; any other code makes no request. An
     * empty string means no keyword or no category.
     */
    private fun chooseType(keyWords: String, key1: String, key2: String) {
        when (code) {
            1 -> {
                search(keyWords, key1, key2)
            }
            2 -> {
                searchHeTong(keyWords, key1, key2)
            }
            3 -> {
                searchQuestion(keyWords, key1, key2)
            }
            4->{
                searchLawAndRegula(keyWords, key1, key2)
            }
        }
    }

    /**
     * page feeds the course search and mPage feeds the contract search; the code here leaves both
     * at 1.
     */
    var page = 1
    var mPage = 1

    /**
     * Contract search leaves out each empty filter instead of sending it and asks for 20 rows.
     * Gson decodes the rows into ServiceInfo objects, which is why the click handler can read .id
     * directly.
     */
    private fun searchHeTong(keyWords: String, key1: String, key2: String) {
        val params = HttpParams()
        if (keyWords.isNotEmpty()) {
            params.put("title", keyWords)
        }
        if (key1 != "") {
            params.put("one_type", key1)
        }
        if (key2 != "") {
            params.put("two_type", key2)
        }
        params.put("page", mPage)
        params.put("limit", 20)
        onPostRequestAction(HttpUrls.CONTRACT_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(res: String?, jsonObject: JSONObject?) {
                val listData = jsonObject!!.optJSONObject("data")!!
                val listStr = listData.optString("lists")
                val listType = object : TypeToken<ArrayList<ServiceInfo>>() {}.type
                val lists: ArrayList<ServiceInfo> = Gson().fromJson(listStr, listType)
                adapter2!!.setData(lists)
            }

            // Stops both the refresh and load-more indicators however the request ended; the other
            // three searches do not touch refreshLayout.
            override fun onRequestFinish() {
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }

            override fun onRequestError(response: JSONObject?) {
            }
        })
    }

    /**
     * Sends keyword and both type filters whether empty or not, with no paging. Here data is the
     * list itself, not an object holding lists.
     */
    private fun searchLawAndRegula(title: String, key1: String, key2: String) {
        val params = HttpParams()
        params.put("type1", key1)
        params.put("type2", key2)
        params.put("keywords", title)
        onPostRequestAction(HttpUrls.GET_LAWS_AND_REGULATION_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val listData = resObj!!.optString("data")
                // Skips the update when data reads back as the text null, so the previous list
                // stays on screen.
                if (listData != "null") {
                    val lists = Gson().fromJson<ArrayList<LawInfo>>(listData, object : TypeToken<ArrayList<LawInfo>>() {}.type)
                    adapter4!!.setData(JSONArray(listData).let { a -> (0 until a.length()).map { a.optJSONObject(it) } })
                }

            }

            override fun onRequestFinish() {
            }

            override fun onRequestError(resObj: JSONObject?) {
            }
        })
    }

    /**
     * Uses the same parameters and response shape as searchLawAndRegula, but against the question
     * endpoint and adapter3.
     */
    private fun searchQuestion(title: String, key1: String, key2: String) {
        val params = HttpParams()
        params.put("keywords", title)
        params.put("type1", key1)
        params.put("type2", key2)
        onPostRequestAction(HttpUrls.GET_QUESTION_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val listData = resObj!!.optString("data")
                val lists = Gson().fromJson<ArrayList<LawInfo>>(listData, object : TypeToken<ArrayList<LawInfo>>() {}.type)
                adapter3!!.setData(JSONArray(listData).let { a -> (0 until a.length()).map { a.optJSONObject(it) } })
            }

            override fun onRequestFinish() {
            }

            override fun onRequestError(resObj: JSONObject?) {
            }
        })
    }

    /**
     * Fetches categories for the given pid; initData passes an empty one. On success it replaces
     * classifyList and appends each top-level title to oneList.
     */
    private fun getClassify(pid: String) {
        val params = HttpParams()
        params.put("pid", pid)
        onPostRequestAction(HttpUrls.CATEGORY_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val data = resObj!!.optJSONObject("data")!!
                val classifyListStr = data.optString("lists")
                classifyList = Gson().fromJson<ArrayList<CityInfo>>(classifyListStr, object :
                    TypeToken<ArrayList<CityInfo>>() {}.type)
                // Must follow the assignment above, because jsonClassifyList reads classifyList
                // through !!.
                jsonClassifyList()
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     * First-wheel titles, where index i holds classifyList[i].title.
     */
    var oneList: ArrayList<String> = ArrayList()

    private fun jsonClassifyList() {
        // Appends without clearing, so every call adds a full set of titles.
        for (item in classifyList!!) {
            oneList.add(item.title)
        }

    }

    /**
     * Builds a fresh popup on each call, with two non-cyclic wheels showing five rows each. The
     * first wheel lists oneList, and the second only gets items once the first wheel's selection
     * changes. The window is dimmed to half alpha while the popup shows, and the dismiss listener
     * restores it for cancel, confirm and outside taps alike.
     */
    private fun showWheelView() {

        val popupWindowView =
            LayoutInflater.from(this).inflate(R.layout.wheel_view_layout, null)
        popupWindowView.findViewById<WheelView>(R.id.wheel1).isCyclic = false
        popupWindowView.findViewById<WheelView>(R.id.wheel2).isCyclic = false
        popupWindowView.findViewById<WheelView>(R.id.wheel1).setItemsVisibleCount(5)
        popupWindowView.findViewById<WheelView>(R.id.wheel2).setItemsVisibleCount(5)

        popupWindowView.findViewById<WheelView>(R.id.wheel1)
            .setTextColorCenter(resources.getColor(R.color.blue))
        popupWindowView.findViewById<WheelView>(R.id.wheel2)
            .setTextColorCenter(resources.getColor(R.color.blue))

        popupWindowView.findViewById<WheelView>(R.id.wheel1).adapter = ArrayWheelAdapter(oneList)

        //设置高为内容的高 自适应；宽设置背景全屏，点击外部集合，用来获取焦点进行点击
        val popupWindow = PopupWindow(popupWindowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        popupWindow.isOutsideTouchable = true//点击外部集合，用来获取焦点进行点击
        popupWindow.setOnDismissListener {
            setAlpha(1f)
        }
        // recyclerView only supplies the window token; Gravity.BOTTOM with zero offsets puts the
        // popup at the bottom of the screen.
        popupWindow.showAtLocation(recyclerView, Gravity.BOTTOM, 0, 0)

        setAlpha(0.5f)

        popupWindowView.findViewById<Button>(R.id.wheelCancle).setOnClickListener {//取消
            popupWindow.dismiss()
        }

        // Labels the button from the current indexes. An empty oneList gives the fixed no-limit
        // text, and no second-level titles gives the first title alone. Otherwise first title A
        // and second title B give A-B. It then runs the category query and closes the popup.
        popupWindowView.findViewById<Button>(R.id.wheelSure).setOnClickListener {//确定
            if (oneList==null || oneList.size==0) {
                onlineSearBt.text = "不限领域"
            }else{
                if (twoList==null || twoList.size==0) {
                    onlineSearBt.text = oneList[onePosition]
                } else {
                    onlineSearBt.text = oneList[onePosition] + "-" + twoList[twoPosition]
                }
            }
            getChoose()
            popupWindow.dismiss()

        }
        popupWindowView.findViewById<WheelView>(R.id.wheel1).setOnItemSelectedListener {
            onePosition = it
            // A new first-level choice makes the old second index meaningless, so it resets to 0
            // together with the wheel and stays within the new children.
            twoPosition = 0
            if (popupWindowView.findViewById<WheelView>(R.id.wheel2)!= null) {
                // getStringCity returns the shared twoList, so the confirm label reads the same
                // titles this wheel shows.
                popupWindowView.findViewById<WheelView>(R.id.wheel2).adapter =
                    ArrayWheelAdapter(getStringCity(classifyList!![onePosition]))
                popupWindowView.findViewById<WheelView>(R.id.wheel2).currentItem = 0
            }
        }
        popupWindowView.findViewById<WheelView>(R.id.wheel2).setOnItemSelectedListener {
            twoPosition = it
        }
    }

    val twoList: ArrayList<String> = ArrayList()

    private var oneId = ""
    private var twoId = ""



    /**
     * Turns the wheel indexes into category ids. For example, onePosition 1 and twoPosition 2,
     * with classifyList[1] having three children, give oneId = classifyList[1].id and twoId =
     * children[2].id. A category without children sends an empty twoId, so only the first level
     * filters. The keyword is always sent empty.
     */
    private fun getChoose() {
        // no categories loaded (or none exist): search without a category filter
        if (classifyList.isNullOrEmpty()) {
            chooseType("", "", "")
            return
        }
        oneId = classifyList!![onePosition].id
        val children = classifyList!![onePosition].children
        if (children != null && children.size != 0) {
            twoId = children[twoPosition].id
        } else {
            twoId = ""
        }
        chooseType("", oneId, twoId)
    }

    /**
     * Clears and refills the shared twoList and returns that same instance, so the second wheel's
     * adapter and the labels read by the confirm button stay one list. A category with no
     * children list yields an empty list.
     */
    private fun getStringCity(info: CityInfo): ArrayList<String> {
        twoList.clear()
        for (item in info.children ?: return twoList) {
            twoList.add(item.title)
        }
        return twoList
    }

    /**
     * Changes the alpha of the whole activity window; writing the attributes back is what applies
     * the change.
     */
    private fun setAlpha(alfa: Float) {
        val window: Window = window
        val layoutParams: WindowManager.LayoutParams = window.attributes
        layoutParams.alpha = alfa
        window.attributes = layoutParams
    }

}
