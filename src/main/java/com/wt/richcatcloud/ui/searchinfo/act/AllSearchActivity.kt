/*
 * Hosts four search tabs in a ViewPager2 and forwards the typed query, plus an optional two-level
 * category filter, to whichever tab is showing. A search comes from the keyboard's search action
 * or from switching tabs, and both paths go through showIndex. initData loads the category list
 * once over HTTP. It keeps the titles in oneList and the full objects in classifyList. The wheel
 * popup uses these lists to pick onePosition and twoPosition. Confirming turns the two positions
 * into oneId and twoId and reruns the current tab's search. That tab is tracked in indexPosition.
 */
package com.wt.richcatcloud.ui.searchinfo.act

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.info.CityInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.searchinfo.fragment.SearchHeTongFragment
import com.wt.richcatcloud.ui.searchinfo.fragment.SearchLawFragment
import com.wt.richcatcloud.ui.searchinfo.fragment.SearchNewsFragment
import com.wt.richcatcloud.ui.searchinfo.fragment.SearchServiceFragment
import kotlinx.android.synthetic.main.all_search_layout.*
import kotlinx.android.synthetic.main.wheel_view_layout.view.*
import org.json.JSONObject

class AllSearchActivity : ProAct() {

    //tab标题
    var textArr = arrayListOf("服务", "合同", "律师", "资讯")

    var fragment1 = SearchServiceFragment("")

    var fragment2 = SearchHeTongFragment()

    var fragment3 = SearchLawFragment()

    var fragment4 = SearchNewsFragment("", 3)

    var searchText = ""

    /**
     * oneId and twoId are the category ids from the last confirmed popup choice. An empty id means
     * no filter on that level.
     */
    private var oneId = ""

    private var twoId = ""

    /**
     * Holds the top-level titles in the same order as classifyList, so one wheel index addresses
     * both lists.
     */
    var oneList = arrayListOf<String>()

    /**
     * Holds the child titles of the last top-level item scrolled to. getStringCity refills this
     * list in place and never replaces it.
     */
    val twoList = arrayListOf<String>()


    var classifyList: ArrayList<CityInfo>? = null

    //现在的tabId
    var indexPosition: Int = 0

    //分类的当前选择
    var onePosition: Int = 0
    var twoPosition: Int = 0


    override fun getLayoutId(): Int {
        return R.layout.all_search_layout
    }

    override fun initView() {
        title = "搜索"

        val list = arrayListOf<Fragment>()
        list.add(fragment1)
        list.add(fragment2)
        list.add(fragment3)
        list.add(fragment4)

        allSearchViewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = list.size

            override fun createFragment(position: Int) = list[position]
        }

        // The mediator sets no titles itself. The loop below names the tabs afterwards, and its
        // getTabAt(index)!! depends on attach having created one tab per fragment.
        TabLayoutMediator(allSearchTabLayout, allSearchViewPager) { tab, position -> }.attach()

        for (index in textArr.indices) {
            val tabAt = allSearchTabLayout.getTabAt(index)!!
            tabAt.text = textArr[index]
        }
    }

    override fun initListener() {
        imageClose.setOnClickListener { searchEditView.setText("") }
        // Returns true only for the search action, which consumes it. Any other editor action is
        // left to default handling.
        searchEditView.setOnEditorActionListener { textView, i, keyEvent ->
            if (i == EditorInfo.IME_ACTION_SEARCH) {

                hideWindowSoft(searchEditView, this)
                //自己的请求
                searchText = searchEditView.text.toString()

                showIndex(indexPosition)
                true
            } else {
                false
            }
        }

        // Switching tabs reruns the search on the newly shown tab, so each tab reflects the
        // current text and category.
        allSearchViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                indexPosition = position
                showIndex(indexPosition)
            }
        })

        btMoreChoose.setOnClickListener { showWheelView() }
    }

    /**
     * Yields an empty string when the intent has no extras or no "keywords" entry.
     */
    private fun getKeyword(): String {
        val bundle = intent.extras
        var keywords = ""
        bundle?.let {
            keywords = it.getString("keywords", "")
        }
        return keywords
    }

    private fun getEditKeyword(): String {
        return searchEditView.text.toString().trim()
    }

    /**
     * searchText is refreshed from the trimmed edit box first. Tabs 1 and 2 receive the text and
     * both ids, while tabs 0 and 3 call their own load methods without arguments.
     */
    private fun showIndex(indexPosition: Int) {
        searchText = getEditKeyword()


        when (indexPosition) {
            0 -> {
                fragment1.loadServiceListAction()
            }
            1 -> {
                fragment2.getDataFromUrl(searchText, oneId, twoId)
            }
            2 -> {
                fragment3.getDataFromUrl(searchText, oneId, twoId)
            }
            3 -> {
                fragment4.loadLawyerListAction()
            }
        }
    }


    /**
     * On success, data.lists is parsed into classifyList and its titles are appended to oneList.
     * The error and finish callbacks are empty, so a failed request leaves both lists as they
     * were.
     */
    private fun getClassify(pid: String) {
        val params = HttpParams()
        params.put("pid", pid)

        onPostRequestAction(HttpUrls.CATEGORY_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val tempObj = resObj!!.optJSONObject("data")
                val jsonList = tempObj!!.optString("lists")

                classifyList = Gson().fromJson<ArrayList<CityInfo>>(jsonList, object : TypeToken<ArrayList<CityInfo>>() {}.type)

                jsonClassifyList()
            }

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     * Appends without clearing, so the titles keep the response order that getChoose relies on.
     */
    private fun jsonClassifyList() {
        for (info in classifyList!!) {
            oneList.add(info.title)
        }
    }

    override fun initData() {
        getClassify("")

        val keywords = getKeyword()
        if (keywords.isNotEmpty()) {
            // Prefills the edit box with any keyword passed in by the launching screen.
            searchEditView.setText(keywords)
        }
    }


    /**
     * 动态加载布局
     * 利用pop
     */
    private fun showWheelView() {
        val view: View = LayoutInflater.from(this).inflate(R.layout.wheel_view_layout, null)

        view.wheel1.setCyclic(false)
        view.wheel2.setCyclic(false)

        view.wheel1.setItemsVisibleCount(5)
        view.wheel2.setItemsVisibleCount(5)

        view.wheel1.setTextColorCenter(resources.getColor(R.color.blue))
        view.wheel2.setTextColorCenter(resources.getColor(R.color.blue))


        // Only wheel1 gets items here. wheel2 stays empty until wheel1 reports a selection.
        view.wheel1.setAdapter(ArrayWheelAdapter(oneList))


        val popupWindow = PopupWindow(
                view, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        popupWindow.isOutsideTouchable = true
        popupWindow.setOnDismissListener { setAlpha(1f) }
        // The window is dimmed to half while the popup shows. Restoring it in the dismiss listener
        // covers cancel, confirm and outside touches alike.
        popupWindow.showAtLocation(allSearchViewPager, Gravity.BOTTOM, 0, 0)

        setAlpha(0.5f)

        view.wheelCancle.setOnClickListener { popupWindow.dismiss() }
        view.wheelSure.setOnClickListener {
            // For example, with oneList ["A","B"], onePosition 1, twoList ["x","y"] and
            // twoPosition 0, the label becomes "B-x".
            if (oneList != null && oneList.size != 0) {
                if (twoList != null && twoList.size != 0)
                    btMoreChoose.setText(oneList.get(onePosition) + "-" + twoList.get(twoPosition))
                else
                    btMoreChoose.setText(oneList.get(onePosition))
            } else {
                btMoreChoose.setText("不限领域")
            }
            getChoose()
            popupWindow.dismiss()

        }

        view.wheel1.setOnItemSelectedListener { index ->
            onePosition = index
            // twoPosition resets because wheel2 gets a new child list, where the old index could
            // be past the end.
            twoPosition = 0

            view.wheel2?.run {
                adapter = ArrayWheelAdapter(getStringCity(classifyList!![index]))
            }
        }
        view.wheel2.setOnItemSelectedListener {
            twoPosition = it
        }
    }


    private fun getChoose() {
        // onePosition indexes classifyList and oneList alike, since oneList holds the titles in
        // response order. With no categories both ids are empty (不限领域); with no children, twoId is.
        val chosen = classifyList?.getOrNull(onePosition)
        oneId = chosen?.id ?: ""
        val children = chosen?.children
        if (children != null && children.size != 0) {
            // twoPosition is valid here because twoList mirrors these children in the same order.
            twoId = children[twoPosition].id
        } else {
            twoId = ""
        }

        //重新获取
        showIndex(indexPosition)
    }


    /**
     * Clears and refills the shared twoList, then returns that same instance. The wheel2 adapter
     * and the confirm label therefore read one list. Null children give an empty list.
     */
    private fun getStringCity(oneInfo: CityInfo): ArrayList<String> {
        twoList.clear()
        val children2 = oneInfo.children
        for (info in children2.orEmpty()) {
            twoList.add(info.title)
        }
        return twoList
    }



    private fun setAlpha(alpha: Float) {
        val lp = this.window.attributes
        lp.alpha = alpha
        // The copy is assigned back because the window applies attribute changes only through this
        // setter.
        this.window.attributes = lp
    }
}
