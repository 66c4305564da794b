/*
 * Shows a law firm's profile screen. The id from the launching intent's "lawId" extra is posted to
 * the firm-details endpoint. The reply's "data" object fills the avatar, the name, two address
 * views, a four-column grid of specialties and a web view of the description. ProAct calls the
 * hooks: getLayoutId supplies the layout, initView styles the toolbar and prepares the grid, and
 * initData starts the request whose success callback calls showData.
 */
package com.wt.richcatcloud.ui.search.activity

import android.graphics.Color
import android.util.Log
import androidx.recyclerview.widget.GridLayoutManager
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.search.adapter.TextAdapter
import com.wt.richcatcloud.utils.recyclerview.GridSpacingItemDecoration
import kotlinx.android.synthetic.main.law_jie_shao_layout.*
import org.json.JSONObject

class LawJieShaoActivity : ProAct() {

    override fun getLayoutId(): Int = R.layout.law_jie_shao_layout

    override fun initView() {
        setTitle("律所介绍")
        setTitleTextColor(resources.getColor(R.color.white))
        setBackBtnDrawable(R.mipmap.pic_back_white)
        setStatusBarColor(Color.parseColor("#3292EB"))
        setToolBarColor(Color.parseColor("#3292EB"))
        jieShaoTvContent.isVerticalScrollBarEnabled = false
        jieShaoTvContent.isHorizontalScrollBarEnabled = false
        // This layout manager turns off vertical scrolling so the grid never scrolls by itself
        // inside the page. initRecyclerView later assigns an identical one, and that later
        // assignment is the one that stays in effect.
        jieShaoShangView.layoutManager = object : GridLayoutManager(this, 4) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        initRecyclerView()
    }

    override fun initListener() {

    }

    override fun initData() {
        getInfoFromUrl(intent.getStringExtra("lawId"))
    }

    private fun initRecyclerView() {
        val dp2px = App.dp2px(4f)
        // The decoration's span count of four matches the layout manager, and the 4 dp gap is
        // converted to pixels before use.
        jieShaoShangView.addItemDecoration(GridSpacingItemDecoration(4, dp2px, false))
        jieShaoShangView.layoutManager = object : GridLayoutManager(this, 4) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
    }

    private fun getInfoFromUrl(id: String?) {
        Log.i("ww", "---------$id")
        val params = HttpParams()
        // The server reads the firm id under the key unit_id.
        params.put("unit_id", id)
        this.onPostRequestAction(HttpUrls.GET_LAW_DETAILS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // resObj is asserted non-null, and optJSONObject returns null when "data" is
                // absent or not an object. showData requires a non-null object because it asserts
                // one on its first line.
                val data: JSONObject? = resObj!!.optJSONObject("data")
                showData(data)
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }

        })
    }

    private fun showData(data: JSONObject?) {
        ImageUtil.getInstance().loadCircleImage(this, jieShaoHead, data!!.optString("law_icon"), R.mipmap.user_head)
        jieShaoName.text = data.optString("title")
        jieShaoAddress.text = data.optString("address")
        mtvAddress.text = data.optString("address")
        val spData: String = data.optString("field_info")
        val list = ArrayList<String>()
        // Specialties are separated by the ideographic comma
        if (spData.contains("、")) {
            // For example, a field_info of "合同、婚姻、刑事" becomes three grid cells, while text without
            // the separator becomes a single cell.
            list.addAll(spData.split("、"))
        } else {
            list.add(spData)
        }
        val adapter = TextAdapter(jieShaoShangView)
        jieShaoShangView.adapter = adapter
        adapter.setData(list)
        // The description string is handed to the web view as markup, and initView has already
        // hidden that view's scroll bars.
        jieShaoTvContent.loadData(data.optString("content"), "", "")
    }
}
