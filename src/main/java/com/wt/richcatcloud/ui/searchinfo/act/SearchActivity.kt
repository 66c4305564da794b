/*
 * Runs one search screen whose mode comes from the integer "code" extra. The mode picks the field
 * hint, the SPUtils key that holds a JSON list of past terms, and the screen opened with the
 * keyword. initData must set code and historyGetStr before any history is read or written. Terms
 * from the keyboard or the history tags go through getSearchPush with type 1, which records them.
 * Hot terms are fetched from the server once and shown as tags; they are pushed with type 2 and
 * are not recorded.
 */
package com.wt.richcatcloud.ui.searchinfo.act

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import android.os.Bundle
import android.view.LayoutInflater
import com.google.android.flexbox.FlexboxLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.DensityUtil
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.weight.font.MediumEditView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.info.CityInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.home.activity.ContractListAct
import com.wt.richcatcloud.ui.home.activity.ContractListNewAct
import com.wt.richcatcloud.ui.home.activity.CourseListNewAct
import com.wt.richcatcloud.ui.home.activity.LawAndRegulationNewAct
import com.wt.richcatcloud.ui.home.activity.LawQuestionAct
import com.wt.richcatcloud.ui.home.activity.LawQuestionNewAct
import com.wt.richcatcloud.ui.home.activity.LawsAndRegulationsAct
import com.wt.richcatcloud.ui.home.activity.ServiceListAct
import com.wt.richcatcloud.ui.info.NewsListAct
import com.wt.richcatcloud.utils.dialog.TipsDialog
import org.json.JSONObject

class SearchActivity : ProAct() {
    /**
     * Set from the intent extra in initData; values 1 to 8 choose the hint, the history key and
     * the destination, and any other value matches no branch, so getSearchPush opens nothing.
     */
    var code = 0
    /**
     * Created lazily in setHistoryDataList and refilled in place on each redraw.
     */
    private var historyList: ArrayList<String>? = null
    /**
     * Parsed hot-term objects from the last successful response; hotList keeps only their titles
     * for showHot.
     */
    var hotArr: ArrayList<CityInfo>? = null
    private var hotList: ArrayList<String>? = null
    /**
     * SPUtils key for this mode's history, holding a JSON string array with the newest term first.
     */
    var historyGetStr = ""
    /**
     * Sent as the page parameter of the hot-term request, next to a fixed limit of 30.
     */
    var page = 1
    override fun initView() {
        setTitle("搜索")
    }

    override fun initListener() {
        // Only the IME search action is handled: the text is pushed as type 1, the keyboard is
        // hidden and true consumes the action; other actions return false so the default handling
        // still runs.
        findViewById<MediumEditView>(R.id.searchEditView).setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val s = findViewById<MediumEditView>(R.id.searchEditView).getText().toString()
                getSearchPush(s, 1)
                hideWindowSoft(findViewById<MediumEditView>(R.id.searchEditView), context)
                return@OnEditorActionListener true
            }
            false
        })
        // tvClear only opens a confirmation dialog, while imageClose empties the input field and
        // leaves the stored history untouched.
        findViewById<View>(R.id.tvClear).setOnClickListener { clearHistoryList() }
        findViewById<View>(R.id.imageClose).setOnClickListener { findViewById<MediumEditView>(R.id.searchEditView).setText("") }
    }

    /**
     * Keeps the history newest-first without duplicates. For example, stored ["a","b"] and saving
     * "b" gives ["b","a"], while saving "c" gives ["c","a","b"].
     */
    private fun saveResult(result: String) {
        val string = SPUtils.getString(historyGetStr)
        if (string != "") {
            val result1 =
                Gson().fromJson<ArrayList<String>>(string, object :
                    TypeToken<ArrayList<String?>?>() {}.type) as ArrayList<String>
            // The check runs on the raw JSON text, so a term that is only a substring of another
            // entry takes the else branch. The rebuild drops exact matches only, so stored ["ab"]
            // and saving "a" still gives ["a","ab"].
            if (!string.contains(result)) {
                result1.add(0, result)
                SPUtils.put(historyGetStr, Gson().toJson(result1))
            } else {
                // Move the existing entry to the front
                val list = ArrayList<String>()
                list.add(0, result)
                for (i in result1.indices) {
                    if (result1[i] != result) {
                        list.add(result1[i])
                    }
                }
                SPUtils.put(historyGetStr, Gson().toJson(list))
            }
        } else {
            // With nothing stored yet, history starts as a one-element list.
            val list = ArrayList<String>()
            list.add(result)
            val toJson = Gson().toJson(list)
            SPUtils.put(historyGetStr, toJson)
        }
    }

    private fun clearHistoryList() {
        val dialog = TipsDialog(
            context,
            object : TipsDialog.OnClick {
                override fun click(v: View?) {
                    if (v?.id == R.id.btnConfirm) {
                        // Only the confirm button clears. The empty string is then read by
                        // getHistory as no history.
                        SPUtils.put(historyGetStr, "")
                        getHistory()
                    }
                }
            })
        dialog.show()
        dialog.setTextTitle("温馨提示")
        dialog.setTextTips("确认删除全部历史搜索记录？")
        dialog.setBtnConfirm("确认", Color.parseColor("#2C89F0"))
        dialog.setBtnCancel("取消", Color.parseColor("#131313"))
    }

    /**
     * The hot-term request is asynchronous, so the hot tags appear only when its success callback
     * runs. Reading the extras with !! throws if the screen was started without any.
     */
    override fun initData() {
        getHotSearchList("")
        val extras = intent.extras
        code = extras!!.getInt("code")
        when (code) {
            1 -> {
                findViewById<MediumEditView>(R.id.searchEditView).setHint("搜律师")
                historyGetStr = "historyLawyer"
            }
            2 -> {
                findViewById<MediumEditView>(R.id.searchEditView).setHint("搜服务")
                historyGetStr = "historyService"
            }
            3 -> {
                findViewById<MediumEditView>(R.id.searchEditView).setHint("搜新闻")
                historyGetStr = "historyNews"
            }
            4 -> {
                findViewById<MediumEditView>(R.id.searchEditView).setHint("搜合同")
                historyGetStr = "historyContract"
            }
            5 -> {
                findViewById<MediumEditView>(R.id.searchEditView).setHint("搜法律法规")
                historyGetStr = "historyLaws"
            }
            6 -> {
                findViewById<MediumEditView>(R.id.searchEditView).setHint("搜法律问答")
                historyGetStr = "historyQuestion"
            }
            7 -> {
                findViewById<MediumEditView>(R.id.searchEditView).setHint("搜服务、搜律师、搜资讯")
                historyGetStr = "historyAll"
            }
            8 -> {
                findViewById<MediumEditView>(R.id.searchEditView).setHint("搜课程")
                historyGetStr = "historyCourse"
            }
        }
        // Runs after the when block because the key it reads is set there.
        getHistory()
    }

    /**
     * A missing or cleared key yields an empty list, so showHistory then just removes the old
     * tags.
     */
    private fun getHistory() {
        val string = SPUtils.getString(historyGetStr)
        if (string != "") {
            val result = Gson().fromJson<ArrayList<String>>(
                string,
                object : TypeToken<ArrayList<String?>?>() {}.type
            ) as ArrayList<String>
            setHistoryDataList(result)
        } else {
            setHistoryDataList(ArrayList())
        }
    }

    /**
     * Copies into the shared historyList before the redraw, because showHistory reads that field
     * rather than a parameter.
     */
    private fun setHistoryDataList(result: List<String>) {
        if (historyList == null) {
            historyList = ArrayList()
        }
        historyList!!.clear()
        historyList!!.addAll(result)
        showHistory()
    }

    /**
     * Rebuilds every history tag from scratch, each inflated from text_item with a 10dp left
     * margin. Tapping a tag pushes it as type 1, which moves it to the front and redraws this
     * area.
     */
    private fun showHistory() {
        findViewById<FlexboxLayout>(R.id.historyFlexBoxView).removeAllViews()
        for (i in historyList!!.indices) {
            val s = historyList!![i]
            val inflate: View = LayoutInflater.from(context).inflate(R.layout.text_item, null)
            val textView = inflate.findViewById<TextView>(R.id.textView)
            val itemLinear = inflate.findViewById<LinearLayout>(R.id.itemLinear)
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(DensityUtil.dip2px(this, 10f), 0, 0, 0)
            itemLinear.layoutParams = layoutParams
            textView.text = s
            textView.tag = i
            itemLinear.setOnClickListener(View.OnClickListener { getSearchPush(s, 1) })
            findViewById<FlexboxLayout>(R.id.historyFlexBoxView).addView(inflate)
        }
    }

    /**
     * Builds the hot tags the same way, but a tap pushes with type 2, so hot terms are not saved.
     * It is called only from the request's success callback, after hotList has been filled.
     */
    private fun showHot() {
        findViewById<FlexboxLayout>(R.id.hotFlexBoxView).removeAllViews()
        for (i in hotList!!.indices) {
            val s = hotList!![i]
            val inflate: View = LayoutInflater.from(context).inflate(R.layout.text_item, null)
            val textView = inflate.findViewById<TextView>(R.id.textView)
            val itemLinear = inflate.findViewById<LinearLayout>(R.id.itemLinear)
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(DensityUtil.dip2px(this, 10f), 0, 0, 0)
            itemLinear.layoutParams = layoutParams
            textView.text = s
            textView.tag = i
            itemLinear.setOnClickListener(View.OnClickListener { getSearchPush(s, 2) })
            findViewById<FlexboxLayout>(R.id.hotFlexBoxView).addView(inflate)
        }
    }

    // type 1 records the keyword in the search history
    private fun getSearchPush(title: String, type: Int) {
        // Blank text is not saved but still leads to navigation, with the blank keyword passed
        // along.
        if (type == 1 && title.isNotBlank()) {
            saveResult(title)
            getHistory()
        }
        val bundle = Bundle()
        bundle.putString(
            "keywords",
            title
        )
        // Most modes close a running instance of a list activity before opening one. For codes 4,
        // 5 and 6 the closed class differs from the opened one, while codes 1 and 7 open without
        // closing anything.
        when (code) {
            1 -> {
                bundle.putInt("code", 1)
                onIntent(SearchListActivity::class.java, bundle)
            }
            2 -> {
                closeActivity(ServiceListAct::class.java)
                onIntent(ServiceListAct::class.java, bundle)
            }
            3 -> {
                closeActivity(NewsListAct::class.java)
                onIntent(NewsListAct::class.java, bundle)
            }
            4 -> {
                closeActivity(ContractListNewAct::class.java)
                onIntent(ContractListAct::class.java, bundle)
            }
            5 -> {
                closeActivity(LawAndRegulationNewAct::class.java)
                onIntent(LawsAndRegulationsAct::class.java, bundle)
            }
            6 -> {
                closeActivity(LawQuestionNewAct::class.java)
                onIntent(LawQuestionAct::class.java, bundle)
            }
            7 -> onIntent(SearchResultAct::class.java, bundle)
            8 -> {
                closeActivity(CourseListNewAct::class.java)
                onIntent(CourseListNewAct::class.java, bundle)
            }
        }
    }

    /**
     * Posts title, page and limit, then on success reads data.lists into CityInfo objects and
     * keeps their titles. A response without data throws at the !!, and the empty error and finish
     * callbacks leave the hot area unchanged on failure.
     */
    private fun getHotSearchList(title: String) {
        val params = HttpParams()
        params.put("title", title)
        params.put("page", page)
        params.put("limit", 30)
        onPostRequestAction(HttpUrls.GET_HOT_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val jsonObject = resObj!!.optJSONObject("data")
                val lists = jsonObject!!.optString("lists")
                hotArr = Gson().fromJson(
                    lists,
                    object : TypeToken<ArrayList<CityInfo?>?>() {}.type
                ) as ArrayList<CityInfo>
                hotList = ArrayList()
                for (item in hotArr!!) {
                    hotList!!.add(item.title)
                }
                showHot()
            }

            override fun onRequestError(resObj: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    override fun getLayoutId(): Int {
        // Layout with the search field, the clear and close controls and both tag boxes that this
        // class looks up by id.
        return R.layout.search_layout
    }
}
