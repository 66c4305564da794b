/*
 * Shows courses in a two-column grid and loads them in pages of 50 through one POST request whose
 * title filter is always "". A pull-to-refresh sets page back to 1, and the result replaces the
 * list. A load-more increments page, and the result is appended. A failed load-more steps page
 * back. Tapping a course opens CourseDetailsAct with its id.
 */
package com.wt.richcatcloud.ui.home.activity

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.info.CourseInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.vip.adapter.CourseAdapter
import org.json.JSONObject
import java.lang.reflect.Type

//课程列表
class CourseActivity : ProAct() {
    override fun getLayoutId(): Int {
        return R.layout.course_layout
    }

    override fun initView() {
        setTitle("订阅课程")
        findViewById<RecyclerView>(R.id.courseRecyclerView).layoutManager =
            GridLayoutManager(this, 2)
        adapter = CourseAdapter(findViewById<RecyclerView>(R.id.courseRecyclerView))
        findViewById<RecyclerView>(R.id.courseRecyclerView).adapter = adapter
    }

    override fun initListener() {
        // adapter is assigned in initView, so this throws if initListener runs before it.
        adapter!!.setOnRVItemClickListener { _, _, position ->
            val item = adapter!!.getItem(position)
            onIntent(
                CourseDetailsAct::class.java,
                Bundle().apply { putString("courseId", item.id.toString()) })
        }
        //刷新
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnRefreshListener {
            page = 1
            getData("")
        }
        //加载
        findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnLoadMoreListener {
            // If loading page 2 fails, onRequestError sets page back to 1, so the next load-more
            // asks for page 2 again.
            page++
            getData("")
        }
    }

    override fun initData() {
        getData("")
    }

    private fun getData(title: String) {
        val params = HttpParams()
        params.put("title", title)
        params.put("page", page)
        params.put("limit", 50)
        onPostRequestAction(HttpUrls.GET_COURSE_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Expects the body as data.lists, holding a JSON array of CourseInfo. A null
                // resObj or a missing data object throws here.
                val jsonObject = resObj!!.optJSONObject("data")
                val strList = jsonObject!!.optString("lists")
                val type: Type = object : TypeToken<java.util.ArrayList<CourseInfo>>() {}.type
                val list = Gson().fromJson<java.util.ArrayList<CourseInfo>>(strList, type)
                // A refresh always arrives with page 1 and replaces the whole list, while any
                // later page is appended.
                if (page > 1) adapter!!.addMoreData(list) else adapter!!.setData(list)
            }

            override fun onRequestError(resObj: JSONObject?) {
                if (page > 1) page--
            }
            // The same callback serves both refresh and load-more, so both indicators are stopped
            // whichever one started the request.
            override fun onRequestFinish() {
                findViewById<SmartRefreshLayout>(R.id.smartRefresh).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.smartRefresh).finishLoadMore()
            }
        })
    }

    var adapter: CourseAdapter? = null
    /**
     * The page number of the last request sent, starting at 1.
     */
    var page = 1
}
