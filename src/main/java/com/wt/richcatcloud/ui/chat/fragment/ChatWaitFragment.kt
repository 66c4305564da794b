/*
 * Shows the screen a user sees while waiting for a lawyer to join a consultation. The host drives
 * it with two calls: onRefreshInfo takes a data object whose first "lists" entry picks which
 * layouts show, based on mChatType and time_limit, and whose "lawyerTotal" and "avatar_lists" fill
 * the lawyer count sentence and the avatar stack. onRefreshWaitTime advances an elapsed-time
 * counter. When the consultation's time_limit is not positive, the fragment requests the service
 * list and shows its first item. The root layout stays hidden from initView until group_id reads
 * as "null". The sender's avatar comes from the "from_avatar" preference written by ChatFragment.
 */
package com.wt.richcatcloud.ui.chat.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProFragment
import com.wt.richcatcloud.utils.StringUtils
import com.wt.richcatcloud.weight.PileLayout
import org.json.JSONArray
import org.json.JSONObject

// 等待律师接入 Fragment
class ChatWaitFragment(chatType: Int = 1) : ProFragment() {

    // 聊天类型
    var mChatType: Int = chatType

    /**
     * Counts onRefreshWaitTime calls; it starts at 0 for each instance and is not saved in a
     * Bundle.
     */
    private var mWaitDuration: Int = 0

    override fun getLayoutId(): Int = R.layout.fragment_chat_wait

    override fun initView() {
        // The whole screen starts hidden; only setChatInfo makes it visible again.
        requireView().findViewById<LinearLayout>(R.id.parentLayout).visibility = View.GONE
    }

    override fun initData() {
        val avatar: String = SPUtils.getString("from_avatar")
        // An empty preference value, meaning no avatar was stored, shows the bundled default
        // avatar instead of loading a URL.
        if (avatar.isEmpty()) {
            requireView().findViewById<BGAImageView>(R.id.imgSendHeader).
                setImageResource(R.drawable.ease_default_avatar_from)
        } else {
            ImageUtil.getInstance().loadImage(context, requireView().findViewById<BGAImageView>(R.id.imgSendHeader), avatar)
        }

    }

    override fun initListener() {

    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    /**
     * Only the first entry of "lists" is used; an empty array skips setChatInfo and leaves the
     * layouts as they were, but the lawyer count and avatars are still refreshed.
     */
    fun onRefreshInfo(dataObj: JSONObject) {
        val chatArray = dataObj.optJSONArray("lists")
        if(chatArray.length() > 0) {
            val chatObj = chatArray.optJSONObject(0)
            setChatInfo(chatObj)
        }
        // 律师数量
        val lawerCount = dataObj.optInt("lawyerTotal")
        // 律师头像
        val lawerHeader = dataObj.optJSONArray("avatar_lists")
        setLawyerInfo(lawerCount, lawerHeader)
    }

    private fun setChatInfo(dataObj: JSONObject) {
        // Type 1 shows the consultation text with the matching state; any other value shows only
        // chatLayout3 and hides all tips and the service card.
        if(mChatType == 1) {
            requireView().findViewById<RelativeLayout>(R.id.chatLayout1).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.chatLayout2).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.chatLayout3).visibility = View.GONE

            requireView().findViewById<MediumTextView>(R.id.textSendMsg).text = dataObj.optString("consult_content")
            val timeLimit = dataObj.optLong("time_limit", 0)
            // A missing or non-positive time_limit, read as 0 by optLong, hides the matching view,
            // shows the ending tip and fetches a service to offer; a positive value, e.g. 30,
            // shows the matching view and tips.
            if(timeLimit <= 0) {
                requireView().findViewById<LinearLayout>(R.id.matchingLayout).visibility = View.GONE
                requireView().findViewById<MediumTextView>(R.id.textTips).visibility = View.GONE
                requireView().findViewById<MediumTextView>(R.id.textEndTips).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.serviceLayout).visibility = View.GONE
                loadServiceListAction()
            } else {
                requireView().findViewById<LinearLayout>(R.id.matchingLayout).visibility = View.VISIBLE
                requireView().findViewById<MediumTextView>(R.id.textTips).visibility = View.VISIBLE
                requireView().findViewById<MediumTextView>(R.id.textEndTips).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.serviceLayout).visibility = View.GONE
            }
        } else {
            requireView().findViewById<RelativeLayout>(R.id.chatLayout1).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.chatLayout2).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.chatLayout3).visibility = View.VISIBLE
            requireView().findViewById<MediumTextView>(R.id.textTips).visibility = View.GONE
            requireView().findViewById<MediumTextView>(R.id.textEndTips).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.serviceLayout).visibility = View.GONE
        }

        // parentLayout becomes visible only when group_id reads as the text "null", which
        // org.json's optString returns for a JSON null value; a missing key gives an empty string
        // and leaves the screen hidden.
        val groupId = dataObj.optString("group_id")
        if(groupId == "null" || groupId == null) {
            requireView().findViewById<LinearLayout>(R.id.parentLayout).visibility = View.VISIBLE
        }
    }

    // 处理律师信息
    private fun setLawyerInfo(lawyerCount: Int, headerArray: JSONArray) {

        // Clearing first stops repeated refreshes from piling up duplicate avatars.
        requireView().findViewById<PileLayout>(R.id.pileLayout).removeAllViews()

        var count = headerArray.length()
        // At most three avatars are shown; for example, five URLs give three images, while the
        // count sentence still uses lawyerTotal.
        if(count > 3) {
            count = 3
        }

        val inflater = LayoutInflater.from(context)
        for (i in 0 until count) {
            val lawerHeader: String = headerArray.optString(i)
            val imgLawer: ImageView = inflater.inflate(R.layout.item_chat_wait_lawer_header,
                requireView().findViewById<PileLayout>(R.id.pileLayout), false) as ImageView
            ImageUtil.getInstance().loadImage(context, imgLawer, lawerHeader)
            requireView().findViewById<PileLayout>(R.id.pileLayout).addView(imgLawer)
        }

        // The sentence, the count as text and a red color go to StringUtils.findSearch, and its
        // result becomes the label text; for example, a count of 12 passes "12".
        val content: String = "已为你通知${lawyerCount}位在线法务老师，时刻等待接入，为你解答法律疑惑。"
        requireView().findViewById<MediumTextView>(R.id.textLawerCount).text =
            StringUtils.findSearch(Color.parseColor("#FF0B0B"), content, "${lawyerCount}")
    }


    private fun setServerInfo(lists: List<JSONObject>) {
        // An empty list leaves serviceLayout hidden, as set in setChatInfo; otherwise only the
        // first service is shown.
        if(lists.isNotEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.serviceLayout).visibility = View.VISIBLE
            var obj = lists[0]

            requireView().findViewById<BoldTextView>(R.id.textTitle).text = obj.optString("title")
            requireView().findViewById<MediumTextView>(R.id.textType).text =
                obj.optString("time_limit_text")
            requireView().findViewById<MediumTextView>(R.id.textTimeLimit).text =
                obj.optString("limit_time_text")
            requireView().findViewById<BoldTextView>(R.id.textPrice).text =
                "￥${obj.optString("selling_price")}"

            // The old-price label is always blanked.
            requireView().findViewById<MediumTextView>(R.id.textOldPrice).text = ""
            requireView().findViewById<MediumTextView>(R.id.textContent).text = obj.optString("content")

        }

    }


    fun onRefreshWaitTime() {
        // Each call adds one, so the third call shows "3s".
        mWaitDuration++
        requireView().findViewById<BoldTextView>(R.id.textSecond).text = "${mWaitDuration}s"
    }

    private fun loadServiceListAction() {
        val httpParams = HttpParams().apply {
            // The request always asks for time_limit 1, whatever the consultation's own value was.
            put("time_limit", 1)
        }

        onPostRequestAction(
            HttpUrls.SERVICE_LIST_URL, httpParams, object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    // The services are read from data.lists and copied into a list in server order
                    // before being handed to setServerInfo.
                    val listObj = jsonObject!!.optJSONObject("data")
                    val array = listObj.optJSONArray("lists")
                    val lists = mutableListOf<JSONObject>()
                    for (index in 0 until array.length()) {
                        val obj = array.optJSONObject(index)
                        lists.add(obj)
                    }
                    setServerInfo(lists)
                }

                // Errors and finish do nothing, so on failure the service card stays hidden.
                override fun onRequestError(response: JSONObject?) {
                }

                override fun onRequestFinish() {

                }

            }
        )
    }
}
