/*
 * Shows a paged list of contract templates filtered by a first-level category, a second-level
 * category and an optional keyword. initData reads the keyword from the intent extras and loads
 * the category tree, and the success handler of that request selects the first top-level category
 * and, through setChildList, makes the first list request. Tapping either category list,
 * submitting a search, pulling to refresh and loading more all end in loadCourseListAction, which
 * reads the current selections and mPage when it runs. mPage is shared: filter changes reset it to
 * 1, load-more increments it, and a failed request rolls it back.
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

import com.lzy.okgo.model.HttpParams
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.home.adapter.ContractTwoTypeAdapter
import com.wt.richcatcloud.ui.home.adapter.ContractTypeChildAdapter
import com.wt.richcatcloud.ui.home.adapter.CourseItemAdapter
import com.wt.richcatcloud.ui.searchinfo.act.SearchActivity
import com.wt.richcatcloud.utils.recyclerview.GridSpacingItemDecoration

import java.util.ArrayList

import kotlinx.android.synthetic.main.act_contract_list_new.*

import org.json.JSONObject

/**
 * 合同范本
 */
class ContractListNewAct : ProAct() {

    /**
     * Page sent with the next list request, starting at 1; setCourseList compares it with 1 to
     * choose between replacing the rows and appending to them.
     */
    private var mPage = 1
    private var mCourseAdapter: CourseItemAdapter? = null

    /**
     * Top-level categories from the category response; each object carries an isSelect flag stored
     * as the string "1" or "0".
     */
    private var mOneTypeArray: ArrayList<JSONObject>? = null
    private var mOneTypeAdapter: ContractTypeChildAdapter? = null

    private var mTwoTypeAdapter: ContractTwoTypeAdapter? = null


    /**
     * Current first-level category; its "children" array feeds the second-level list and its id
     * becomes one_type.
     */
    private var mSelectOneType: JSONObject? = null
    /**
     * Current second-level category, or null while the "全部" entry is chosen, in which case no
     * two_type is sent.
     */
    private var mSelectTwoType: JSONObject? = null

    override fun initView() {
        setTitle("合同范本")
        setLineVisible(View.GONE)
        // Stays hidden until setCourseList finds an empty first page.
        findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE

        initChildRecyclerView()
        initRefreshLayout()

        findViewById<ImageView>(R.id.imgClear).visibility = View.GONE
        // Starts empty so setOneTypeCheck has a list to walk before the category response arrives.
        mOneTypeArray = ArrayList()
    }

    override fun getLayoutId(): Int {
        return R.layout.act_contract_list_new
    }

    override fun initListener() {
        editKeyword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Uses the trimmed text, so a field holding only spaces keeps the clear icon hidden.
            override fun afterTextChanged(s: Editable?) {
                if (getEditKeyword().isNotEmpty()) {
                    findViewById<ImageView>(R.id.imgClear).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.imgClear).visibility = View.GONE
                }
            }
        })

        editKeyword.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // A submitted search restarts at page 1, so the results replace the current rows
                // instead of being appended.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onHideSoftInput(editKeyword)
                    showLoading("")
                    mPage = 1
                    loadCourseListAction()
                    return true
                }
                return false
            }

        })

        // The read-only search bar opens SearchActivity with "code" set to 4 in the bundle.
        searchKeyword.setOnClickListener(View.OnClickListener {
            val b = Bundle()
            b.putInt("code", 4)
            onIntent(SearchActivity::class.java, b)
        })
    }

    override fun initData() {
        val keyword = getKeyword()
        // With a keyword, the editable field is shown prefilled, so every later list request sends
        // it as title.
        if (keyword.isNotEmpty()) {
            setTitle("搜索")
            searchKeyword.visibility = View.GONE
            editKeyword.visibility = View.VISIBLE

            findViewById<ImageView>(R.id.imgClear).visibility = View.VISIBLE
            editKeyword.setText(keyword)
        } else {
            searchKeyword.visibility = View.VISIBLE
            editKeyword.visibility = View.GONE
        }
        // The first list request is made only from this call's success handler, not from here.
        loadContractTypeAction()
    }

    private fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener(OnRefreshListener {
            mPage = 1
            loadCourseListAction()
        })
        refreshLayout.setOnLoadMoreListener(OnLoadMoreListener {
            // Incremented before the request; the error handler in loadCourseListAction undoes it.
            mPage++
            loadCourseListAction()
        })
    }

    private fun initChildRecyclerView() {
        courseTypeRecyclerView.setHasFixedSize(true)
        courseTypeRecyclerView.setNestedScrollingEnabled(false)
        courseTypeRecyclerView.setFocusableInTouchMode(false)
        courseTypeRecyclerView.layoutManager = LinearLayoutManager(getContext()).apply {
            orientation = LinearLayoutManager.HORIZONTAL
        }
        mOneTypeAdapter = ContractTypeChildAdapter(courseTypeRecyclerView)
        courseTypeRecyclerView.adapter = mOneTypeAdapter
        courseTypeRecyclerView.itemAnimator = DefaultItemAnimator()
        // Tapping a first-level item changes the selection, resets the second level and reloads
        // the list.
        mOneTypeAdapter!!.setOnItemChildClickListener { _, itemView, position ->
            val item = mOneTypeAdapter!!.getItem(position)
            when (itemView.id) {
                R.id.itemLayout -> {
                    setOneTypeCheck(position)
                }
            }
        }


        rvTwoType.setHasFixedSize(true)
        rvTwoType.setNestedScrollingEnabled(false)
        rvTwoType.setFocusableInTouchMode(false)
        // Zero spacing between second-level rows.
        val dist = App.dp2px(0f)
        rvTwoType.addItemDecoration(GridSpacingItemDecoration(1, dist, false))
        rvTwoType.layoutManager = GridLayoutManager(getContext(), 1)
        mTwoTypeAdapter = ContractTwoTypeAdapter(rvTwoType)
        rvTwoType.adapter = mTwoTypeAdapter
        rvTwoType.itemAnimator = DefaultItemAnimator()
        mTwoTypeAdapter!!.setOnItemChildClickListener { _, itemView, position ->
            val item = mTwoTypeAdapter!!.getItem(position)
            when (itemView.id) {
                R.id.itemLayout -> {
                    // position 0 is the "all" entry, so children are shifted by one
                    mPage = 1
                    setChildList(position - 1)
                }
            }
        }

        rvCourseView.setHasFixedSize(true)
        rvCourseView.setNestedScrollingEnabled(false)
        rvCourseView.setFocusableInTouchMode(false)

        val dist1 = App.dp2px(11f)
        rvCourseView.addItemDecoration(GridSpacingItemDecoration(1, dist1, false))
        rvCourseView.layoutManager = GridLayoutManager(getContext(), 1)
        mCourseAdapter = CourseItemAdapter(rvCourseView).apply {
            mShowType = 3
        }
        rvCourseView.adapter = mCourseAdapter
        rvCourseView.itemAnimator = DefaultItemAnimator()
        mCourseAdapter!!.setOnItemChildClickListener { _, itemView, position ->
            val item = mCourseAdapter!!.getItem(position)
            when (itemView.id) {
                R.id.itemLayout -> {
                    val b = Bundle()
                    // The contract id is read with optString, so a missing id is sent as an empty
                    // string.
                    b.putString("contractId", item.optString("id"))
                    onIntent(ContractInfoAct::class.java, b)
                }
            }
        }
    }


    /**
     * Marks only the entry at index as selected; an index outside the list clears every flag and
     * leaves mSelectOneType unchanged.
     */
    fun setOneTypeCheck(index: Int) {
        for (i in 0 until mOneTypeArray!!.size) {
            if (i == index) {
                mOneTypeArray!![i].put("isSelect", "1")
                mSelectOneType = mOneTypeArray!![i]
            } else {
                mOneTypeArray!![i].put("isSelect", "0")
            }
        }
        mPage = 1
        setBrandList(mOneTypeArray!!)
        // The second level returns to "全部", and setChildList(-1) then builds the new child list
        // and reloads page 1.
        mSelectTwoType = null
        setChildList(-1)
    }

    private fun setBrandList(list: List<JSONObject>) {
        // An empty list clears the adapter instead of passing it to setData.
        if (list.isEmpty()) {
            mOneTypeAdapter!!.clear()
        } else {
            mOneTypeAdapter!!.setData(list)
        }
    }

    /**
     * Builds the second-level list as "全部" at position 0 followed by the children, marks the child
     * at index (or "全部" for -1) and then reloads the contract list. For index 2 the third child is
     * marked and shown at list position 3. isSelect is stored here as a boolean, unlike the string
     * flags of the first level.
     */
    private fun setChildList(index: Int) {
        val list = ArrayList<JSONObject>()
        val cld = mSelectOneType!!.optJSONArray("children")
        val childCount: Int = cld?.length()!!

        val item = JSONObject()
        item.put("title", "全部")
        if (index == -1) {
            mSelectTwoType = null
            item.put("isSelect", true)
        } else {
            item.put("isSelect", false)
        }
        list.add(item)

        // Flags are written into the objects held inside mSelectOneType, so the chosen child stays
        // marked in the category tree.
        for (i in 0 until childCount) {
            val typeItem = cld.optJSONObject(i)
            if (i == index) {
                typeItem.put("isSelect", true)
                mSelectTwoType = typeItem
            } else {
                typeItem.put("isSelect", false)
            }
            list.add(typeItem)
        }
        mTwoTypeAdapter!!.setData(list)
        loadCourseListAction()
    }

    private fun setCourseList(list: List<JSONObject>) {
        // An empty first page clears the rows, shows the empty view and stops, so no "no more
        // data" state is set.
        if (mPage == 1 && list.isEmpty()) {
            mCourseAdapter!!.clear()
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
            return
        } else {
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
        }
        // Page 1 replaces the rows; any later page appends to them.
        if (mPage == 1) {
            mCourseAdapter!!.setData(list)
        } else {
            mCourseAdapter!!.addMoreData(list)
        }
        // An empty later page tells the refresh layout there is nothing more to load.
        if (mPage != 1 && list.isEmpty()) {
            refreshLayout.finishLoadMoreWithNoMoreData()
        }
    }

    private fun getEditKeyword(): String {
        return editKeyword.text.toString().trim()
    }

    private fun getKeyword(): String {
        val b = intent.extras
        if (b != null) {
            // A missing "keywords" extra or a missing bundle both yield an empty keyword.
            return b.getString("keywords", "")
        }
        return ""
    }

    private fun loadContractTypeAction() {
        val params = HttpParams()
        // Categories are requested with type "1".
        params.put("type", "1")
        onPostRequestAction(HttpUrls.CATEGORY_LIST_URL, params, object : IRequestCallback {
            override fun onRequestFinish() {
            }

            override fun onRequestError(response: JSONObject) {
            }

            override fun onRequestSuccess(msg: String, jsonObject: JSONObject?) {
                val data = jsonObject!!.optJSONObject("data")
                val oneTypeList = data.optJSONArray("recursion")
                // The array is rebuilt on each response, and the first entry is selected by
                // default.
                mOneTypeArray = ArrayList()
                for (i in 0 until oneTypeList.length()) {
                    val item = oneTypeList.optJSONObject(i)
                    if (i == 0) {
                        item.put("isSelect", "1")
                        mSelectOneType = item
                    } else {
                        item.put("isSelect", "0")
                    }
                    mOneTypeArray!!.add(item)
                }
                setBrandList(mOneTypeArray!!)
                // Starts with "全部" chosen, which also makes the first contract list request.
                setChildList(-1)
            }
        })
    }

    /**
     * mSelectOneType is set only once the category list has loaded; until then one_type is left out. The keyword,
     * first-level id, selected child and page are all read at call time.
     */
    private fun loadCourseListAction() {
        showLoading("")
        val params = HttpParams()
        if (getEditKeyword().isNotEmpty()) {
            params.put("title", getEditKeyword())
        }
        // A missing id gives 0, which is treated as no first-level filter.
        val levelOne = mSelectOneType?.optInt("id") ?: 0
        if (levelOne != 0) {
            params.put("one_type", levelOne)
        }
        if (mSelectTwoType != null) {
            params.put("two_type", mSelectTwoType!!.optInt("id"))
        }
        // Pages hold 20 entries; the server is asked for page mPage.
        params.put("page", mPage)
        params.put("limit", 20)
        onPostRequestAction(HttpUrls.CONTRACT_LIST_URL, params, object : IRequestCallback {
            override fun onRequestFinish() {
                // Both indicators are stopped, whichever one started the request.
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }

            override fun onRequestError(response: JSONObject) {
                // Rolls back a failed load-more: if loading page 3 fails, mPage returns to 2, so
                // the next load-more asks for page 3 again.
                if (mPage > 1) {
                    mPage--
                }
            }

            override fun onRequestSuccess(msg: String, jsonObject: JSONObject?) {
                val data = jsonObject!!.optJSONObject("data")
                // Each JSON entry in "lists" is copied into a plain list before it reaches
                // setCourseList.
                val list = data.optJSONArray("lists")
                val reList = ArrayList<JSONObject>()
                for (i in 0 until list.length()) {
                    reList.add(list.optJSONObject(i))
                }
                setCourseList(reList)
            }
        })
    }
}
