/*
 * Builds the law Q&A screen from two requests. A category list fills a four-column grid, and the
 * selected category's questions fill the list below. When categories arrive, the first one is
 * marked chosen and its questions are requested. Tapping another category moves the chosen mark
 * and requests again, and the header text follows the selection. Both adapters are created in
 * initView and dereferenced with !! in the listeners and request callbacks, so initView must run
 * before initListener and before any response arrives.
 */
package com.wt.richcatcloud.ui.home.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.info.ClassifyInfo
import com.wt.richcatcloud.info.LawInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.home.adapter.LawQuestionAdapter
import com.wt.richcatcloud.ui.home.adapter.TextChooseAdapter
import com.wt.richcatcloud.ui.searchinfo.act.SearchCourseOrLawActivity
import org.json.JSONArray
import org.json.JSONObject

class LawQuestionActivity : ProAct() {
    override fun getLayoutId(): Int {
        return R.layout.law_question_layout
    }

    var adapter: LawQuestionAdapter?=null
    var questionTypeAdapter: TextChooseAdapter?=null

    override fun initView() {
        title = "法律问答"
        findViewById<MediumTextView>(R.id.newsEditText).hint = "搜法律问答"
        findViewById<ImageView>(R.id.questionPic).setImageResource(R.mipmap.law_question_pic)
        initLawType()
        initContent()
    }

    private fun initContent() {
        // Vertical scrolling is turned off, so this list does not scroll by itself.
        findViewById<RecyclerView>(R.id.lawContentRecycler).layoutManager = object : LinearLayoutManager(this@LawQuestionActivity) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        adapter = LawQuestionAdapter(findViewById(R.id.lawContentRecycler))
        findViewById<RecyclerView>(R.id.lawContentRecycler).adapter = adapter
    }

    private fun initLawType() {
        // Four columns with scrolling off in both directions, so the grid never scrolls by itself.
        findViewById<RecyclerView>(R.id.lawQuestionRecycler).layoutManager = object : GridLayoutManager(this, 4) {
            override fun canScrollVertically(): Boolean {
                return false
            }

            override fun canScrollHorizontally(): Boolean {
                return false
            }
        }

        questionTypeAdapter =
            TextChooseAdapter(findViewById(R.id.lawQuestionRecycler))
        findViewById<RecyclerView>(R.id.lawQuestionRecycler).adapter = questionTypeAdapter
        // Marks only the tapped index as chosen. With four categories and a tap on index 2,
        // chooseType becomes 0, 0, 1, 0. The header title and the question request follow the
        // tapped item.
        questionTypeAdapter!!.setOnRVItemClickListener { group, view, i ->
            val typeList = questionTypeAdapter!!.data
            val info = typeList[i]
            findViewById<TextView>(R.id.typeName).text = info.title
            getQuestion(info.id)
            for (k in typeList.indices) {
                val typeInfo = typeList[k]
                if (k == i) {
                    typeInfo.chooseType = 1
                } else {
                    typeInfo.chooseType = 0
                }
            }
            // The changed list is assigned back so the adapter receives the new chooseType flags.
            questionTypeAdapter!!.data = typeList
        }
    }

    override fun initData() {
        getLawType()
    }

    /**
     * 获取问答类型标签
     */
    private fun getLawType() {
        val httpParams = HttpParams()
        httpParams.put("type", "1")
        onPostRequestAction(HttpUrls.CATEGORY_LIST_URL, httpParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Expects the response shape data.lists, a JSON array parsed into ClassifyInfo
                // objects. Both resObj and data are asserted non-null.
                val dataObj = resObj!!.optJSONObject("data")
                val typeList = dataObj!!.optString("lists")
                val gson = Gson()
                val classList: ArrayList<ClassifyInfo>? =
                    gson.fromJson(typeList, object : TypeToken<ArrayList<ClassifyInfo?>?>() {}.type)
                showTypeAdapter(classList)
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    private fun showTypeAdapter(classList: ArrayList<ClassifyInfo>?) {
        // Only a non-empty list triggers automatic selection of the first category and its
        // question request. A null or empty list is still handed to the adapter.
        if (classList!=null && classList.size!=0){
            val info:ClassifyInfo=classList[0]
            info.chooseType=1
            findViewById<TextView>(R.id.typeName).text=info.title
            getQuestion(info.id)
        }
        questionTypeAdapter!!.data = classList
    }

    /**
     * 获取问答列表
     */
    private fun getQuestion(id:String){
        val httpParams=HttpParams()
        // The chosen category id travels as type1.
        httpParams.put("type1",id)
        onPostRequestAction(HttpUrls.GET_QUESTION_URL, httpParams, object :IRequestCallback{
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val dataObj = resObj!!.optString("data")
                val gson=Gson()
                val list:ArrayList<LawInfo>? = gson.fromJson(dataObj, object : TypeToken<ArrayList<LawInfo?>?>() {}.type)
                // Rows are built from the raw data string as a JSONArray, one JSONObject per index
                // via optJSONObject. An array of three objects yields three rows, and the row
                // click later reads id from them.
                adapter!!.setData(JSONArray(dataObj).let { a -> (0 until a.length()).map { a.optJSONObject(it) } })

            }

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {
            }

        })
    }

    override fun initListener() {
        // The row's id field becomes the questionId extra, which LawQuestionDetailsActivity reads
        // to request the detail.
        adapter!!.setOnItemChildClickListener { _, _, i ->
            startActivity(Intent(this, LawQuestionDetailsActivity::class.java).putExtra("questionId", adapter!!.data[i].optString("id")))
        }

        findViewById<LinearLayout>(R.id.searchLinear).setOnClickListener {
            val bundle=Bundle()
            bundle.putInt("code",3)
            onIntent(SearchCourseOrLawActivity::class.java, bundle)
        }

        // Checked shows the category grid. Unchecked sets it GONE, so it takes no layout space.
        findViewById<CheckBox>(R.id.moreCheckBox).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked){
                findViewById<RecyclerView>(R.id.lawQuestionRecycler).visibility=View.VISIBLE
            }else{
                findViewById<RecyclerView>(R.id.lawQuestionRecycler).visibility=View.GONE
            }
        }
    }
}
