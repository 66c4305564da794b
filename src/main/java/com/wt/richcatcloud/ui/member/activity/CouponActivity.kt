/*
 * Shows the user's coupons in a list with three tabs, where tab positions 0, 1 and 2 map to the
 * status strings "never", "used" and "overdue". Both the start-up load and each tab selection call
 * get. It posts the status to the coupon endpoint, parses the "lists" field of the response's
 * "data" object into UserInfo items with Gson, and gives them to the adapter. An info button opens
 * a dialog that lists the coupon rules, with each rule's label coloured black. get uses the
 * adapter with !!, so it relies on initView having created the adapter first.
 */
package com.wt.richcatcloud.ui.member.activity

import android.app.AlertDialog
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.info.UserInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.member.adapter.YouHuiAdapter

import kotlinx.android.synthetic.main.act_coupon.*

import org.json.JSONObject

class CouponActivity : ProAct() {
    /**
     * Stays null until initView assigns it, and the success callback in get dereferences it with
     * !!.
     */
    var adapter: YouHuiAdapter? = null
    override fun getLayoutId(): Int {
        return R.layout.act_coupon
    }

    override fun initView() {
        setTitle("优惠券")
        youHuiRecyclerView.layoutManager = LinearLayoutManager(this)
        adapter = YouHuiAdapter(youHuiRecyclerView)
        youHuiRecyclerView.adapter = adapter

        // Loads happen only when the selection changes, so tapping the tab that is already active
        // does not refresh the list.
        youHuiTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: TabLayout.Tab?) {
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
            }

            override fun onTabSelected(p0: TabLayout.Tab?) {
                // A position above 2 matches no branch and loads nothing, and a null tab throws
                // here.
                when (p0!!.position) {
                    0 -> {
                        get("never", "", "")
                    }
                    1 -> {
                        get("used", "", "")
                    }
                    2 -> {
                        get("overdue", "", "")
                    }
                }
            }
        })
    }

    override fun initListener() {
        youHuiInfo.setOnClickListener { showShuoMing() }
    }

    /**
     * Loads the first tab, which is selected at start. Other tabs load when they are selected.
     */
    override fun initData() {
        get("never", "", "")
    }

    /**
     * Each rule string starts with a label that ends at a full-width colon. The end indices 2, 4
     * and 3 passed to showBlack are these label lengths, so if you edit a label you must also
     * update its index.
     */
    private val text1 = "来源：分享好友并注册成功，即可获得优惠券。"
    private val text2 = "使用细则：根据适用类型使用，单次只能使用一张，单张不找零。"
    private val text3 = "有效期：根据优惠券实际有效期而定，超时未使用自动过期。"
    private fun showShuoMing() {
        var inflate = LayoutInflater.from(this).inflate(R.layout.you_hui_shuo_ming_layout, null)
        showBlack(inflate.findViewById(R.id.text1), 0, 2, text1)
        showBlack(inflate.findViewById(R.id.text2), 0, 4, text2)
        showBlack(inflate.findViewById(R.id.text3), 0, 3, text3)
        // The dialog is built before the button listener is attached so that the listener can
        // capture it and dismiss it.
        var builder = AlertDialog.Builder(this).setView(inflate).create()
        builder.show()
        inflate.findViewById<TextView>(R.id.tvUnderstand).setOnClickListener { builder.dismiss() }
    }

    // Colours the characters in [start, end) black, used for the leading label of each rule
    private fun showBlack(textView: TextView, start: Int, end: Int, text: String) {
        var text = SpannableString(text);
        text.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.black)), start, end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        textView.text = text
    }

    /**
     * Sends status, title and type as request parameters, and every call in this file passes empty
     * strings for title and type. The error and finish callbacks do nothing, so after a failed
     * request the previous list stays on screen.
     */
    fun get(code: String, title: String, type: String) {
        var params = HttpParams()
        params.put("status", code)
        params.put("title", title)
        params.put("type", type)
        onPostRequestAction(HttpUrls.GET_YOU_HUI_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                var data = resObj!!.optJSONObject("data")
                var lists = data!!.optString("lists")
                // The anonymous TypeToken subclass keeps the generic element type at runtime, so
                // Gson builds UserInfo objects rather than untyped maps.
                val type = object : TypeToken<ArrayList<UserInfo>>() {}.type
                var fromJson: ArrayList<UserInfo> = Gson().fromJson(lists, type)
                adapter!!.setData(fromJson)
            }

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }
}
