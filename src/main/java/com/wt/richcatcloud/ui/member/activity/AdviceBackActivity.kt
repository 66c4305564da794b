/*
 * Lets the user pick a feedback type, type feedback text and send both to the server. On start the
 * types are fetched and shown in a three-column grid, with the first one marked as selected. The
 * current choice is kept twice: as an index in position, and as a state on each CommentInfo, 1 for
 * the chosen item and 0 for the others. Tapping a grid item updates both. Submitting sends the
 * chosen type's id, the stored uid and the text, then closes the screen on success. A counter
 * below the edit field shows how many characters have been typed so far, out of 500.
 */
package com.wt.richcatcloud.ui.member.activity

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.SPUtils
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.info.CommentInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.member.adapter.ClassifyAdapter
import org.json.JSONObject

class AdviceBackActivity : ProAct() {

    /**
     * Created in initView; the !! uses in the other methods need it to be set before they run.
     */
    var adapter: ClassifyAdapter? = null
    /**
     * Index of the chosen feedback type. It starts at 0, which matches showAdapter marking the
     * first item as selected.
     */
    var position = 0
    override fun initView() {
        setTitle("意见反馈")
        // Vertical scrolling is turned off, so the grid does not scroll on its own.
        findViewById<RecyclerView>(R.id.adviceRecycler).layoutManager = object : GridLayoutManager(this, 3) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        adapter = ClassifyAdapter(findViewById<RecyclerView>(R.id.adviceRecycler))
        findViewById<RecyclerView>(R.id.adviceRecycler).adapter = adapter
    }

    override fun initListener() {
        adapter!!.setOnRVItemClickListener() { parent, view, position ->
            changeList(position)

        }
        findViewById<Button>(R.id.adviceButton).setOnClickListener { view ->
            submitFeedback()

        }
        findViewById<EditText>(R.id.adviceEdit).addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
              // Only displays the count, e.g. typing "abc" shows 3/500; nothing in this listener
              // limits the length.
              findViewById<TextView>(R.id.adviceTi).text = "${s.toString().length}/500"
            }

        })
    }

    override fun initData() {
        getType()
    }

    private fun getType() {
        onPostRequestAction(HttpUrls.GET_ADVICE_TYPE_URL, HttpParams(), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // The data field is read as a JSON string and parsed by Gson into a list of
                // CommentInfo.
                val s = resObj!!.optString("data")
                val listType = object : TypeToken<ArrayList<CommentInfo>>() {}.type
                val list = Gson().fromJson<ArrayList<CommentInfo>>(s, listType)
                showAdapter(list)
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }


    private fun showAdapter(list: ArrayList<CommentInfo>?) {
        // Marks only the first type as selected, e.g. three types get states 1, 0, 0.
        for (i in list!!.indices) {
            val commentInfo = list[i]
            if(i == 0){
                commentInfo.state = 1
            }else{
                commentInfo.state = 0
            }
        }
        adapter!!.setData(list)
    }

    // Submits the feedback text with the selected feedback type
    private fun submitFeedback() {
        // The text is sent as typed; only a fully empty field is rejected.
        val trim = findViewById<EditText>(R.id.adviceEdit).text.toString()
        if (trim.isEmpty()) {
            showToast("请输入反馈内容！")
            return
        } else {
            val map = HttpParams()
            // If position falls outside the adapter's data, for example before any types have
            // loaded, the submit stops without any message.
            val item = adapter!!.data.getOrNull(position) ?: return
            map.put("type", item.id)
            // uid is read from values saved with SPUtils.
            map.put("uid", SPUtils.getString("uid"))
            map.put("content", trim)
            onPostRequestAction(HttpUrls.TI_ADVICE_URL, map, object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                    showToast("操作成功")
                    finish()
                }

                override fun onRequestError(resObj: JSONObject?) {

                }

                override fun onRequestFinish() {

                }
            })
        }
    }


    private fun changeList(position1: Int) {
        // Saved so that submitFeedback sends the type the user last tapped.
        position = position1
        val data = adapter!!.data
        // For example, tapping index 2 of three types gives states 0, 0, 1.
        for (i in data.indices) {
            val commentInfo = data[i]
            if(i == position1){
                commentInfo.state = 1
            }else{
                commentInfo.state = 0
            }
        }
        // The same list is passed back in so the grid redraws with the new states.
        adapter!!.setData(data)
    }


    override fun getLayoutId(): Int = R.layout.advice_back_layout
}
