/*
 * Chat screen for either a legal consultation (chatType 1) or online customer service (chatType
 * 2). It opens on a waiting fragment and posts to CHAT_INFO_URL. Once a listing arrives, its first
 * entry becomes mChatInfo and a one-second TimingThread starts. While no group id is known, each
 * tick counts down to the next poll; once a group id is set, each tick counts down the remaining
 * seconds in mEndTime. When a group id arrives, the user is logged into the Hyphenate EMClient
 * with the account stored in their user info, and ChatFragment replaces the waiting fragment for
 * that group conversation.
 */
package com.wt.richcatcloud.ui.chat

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient
import com.hyphenate.easeui.domain.EaseUser
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.library.weight.font.BoldTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.chat.fragment.ChatFragment
import com.wt.richcatcloud.ui.chat.fragment.ChatWaitFragment
import org.json.JSONObject

/**
 * @des 聊天界面
 */
class ChatAct : ProAct(), TimingThread.ITimingThreadListener {
    /**
     * Group conversation id from the chat info; null or the text "null" means no group is assigned
     * yet, and the screen keeps polling.
     */
    private var mGroupId: String? = ""
    /**
     * Ticks left before the next chat-info poll while waiting; it is reset to 5.
     */
    private var timeStamp = 5
    private var mTimingThread: TimingThread? = null
    /**
     * Remaining consultation time in seconds, taken from time_limit and decremented once per tick.
     */
    private var mEndTime: Long = 0
    private var mChatInfo: JSONObject? = null
    private var mWaitFragment: ChatWaitFragment? = null
    private var mChatFragment: ChatFragment? = null
    override fun getLayoutId(): Int {
        return R.layout.act_chat
    }

    override fun initView() {
        if (chatType == 1) {
            findViewById<BoldTextView>(R.id.textTitle).text = "法律咨询"
        } else {
            findViewById<BoldTextView>(R.id.textTitle).text = "在线客服"
        }
        findViewById<LinearLayout>(R.id.durationLayout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.endLayout).visibility = View.GONE
        if (mWaitFragment == null) mWaitFragment = ChatWaitFragment(chatType)
        replaceContainerFragement(R.id.container, mWaitFragment!!)
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            finish()
        }
    }


    override fun initData() {
        if (chatType == 2) {
            findViewById<LinearLayout>(R.id.durationLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.endLayout).visibility = View.GONE
        }
        showLoading("")
        loadChatInfoAction()
    }

    /**
     * 获取consultId
     */
    private val consultId: String
        /**
         * Both getters read the launching intent's extras on every access and throw if the intent
         * has none; chatType defaults to 1.
         */
        private get() = intent.extras!!.getString("consultId", "")

    /**
     * 获取聊天类型
     */
    private val chatType: Int
        private get() = intent.extras!!.getInt("chatType", 1)

    /**
     * For type 1, a positive time_limit shows the countdown at once. Zero or less still shows the
     * duration row, and the first timer tick then swaps it for the end row. The timer is created
     * only on the first call, so later polls that come back here do not start a second one.
     */
    private fun setChatInfo() {
        if (chatType == 1) {
            mEndTime = mChatInfo!!.optLong("time_limit", 0)
            if (mEndTime > 0) {
                findViewById<LinearLayout>(R.id.durationLayout).visibility = View.VISIBLE
                findViewById<BoldTextView>(R.id.textDuration).text = getTimeFormat(mEndTime)
                findViewById<LinearLayout>(R.id.endLayout).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.durationLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.endLayout).visibility = View.GONE
            }
        } else {
            findViewById<LinearLayout>(R.id.durationLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.endLayout).visibility = View.GONE
        }
        mGroupId = mChatInfo!!.optString("group_id")
        // optString returns the text "null" for a JSON null, which is why the string compare sits
        // alongside the Kotlin null that a failed login leaves.
        if (mGroupId == "null" || mGroupId == null) {
            timeStamp = 5
        } else {
            loginHXAction()
        }
        if (mTimingThread == null) onStartLoading()
    }

    private fun loginHXAction() {
        // An existing EMClient session is reused, so the stored easemob credentials are read only
        // when a login is needed.
        if (EMClient.getInstance().isLoggedIn) {
            openChat()
            return
        }
        val hxAccount = getUserInfoObject()!!.optString("easemob_name")
        val hxPassword = getUserInfoObject()!!.optString("easemob_pwd")
        val hxHeaderUrl = getUserInfoObject()!!.optString("avatar")
        val hxUserName = getUserInfoObject()!!.optString("nickname")
        EMClient.getInstance().login(hxAccount, hxPassword, object : EMCallBack {
            override fun onSuccess() {
                EMClient.getInstance().groupManager().loadAllGroups()
                EMClient.getInstance().chatManager().loadAllConversations()
                EMClient.getInstance().chatManager().getConversation(mGroupId)
                val user = EaseUser(EMClient.getInstance().currentUser)
                user.setAvatar(hxHeaderUrl)
                user.setNickname(hxUserName)
                openChat()
            }

            override fun onError(code: Int, error: String) {
                HHLog.e(">>>>>>$code>>>>>>$error")
                // Clearing the id puts the timer back into waiting mode, so the next poll's
                // setChatInfo reads group_id again and retries the login.
                mGroupId = null
            }
        })
    }


    private fun openChat() {
        // Dropping the wait fragment stops onLoading from refreshing its wait time. The chatType 2
        // put below is an argument for ChatFragment, not this activity's chatType.
        mWaitFragment = null
        mChatFragment = ChatFragment(mChatInfo!!)
        val bundle = Bundle()
        bundle.putString("conversationId", mGroupId)
        bundle.putInt("chatType", 2)
        bundle.putBoolean("isRoaming", true) //是否开启漫游
        mChatFragment!!.setArguments(bundle)
        replaceContainerFragement(R.id.container, mChatFragment!!)
    }

    private fun onStartLoading() {
        if (mTimingThread == null) {
            mTimingThread = TimingThread()
            mTimingThread!!.setThreadDelayMillis(1000)
            mTimingThread!!.setLoadListener(this)
        }
        mTimingThread!!.startThread()
    }

    /**
     * Runs once per second from the TimingThread. For type 1, an mEndTime of zero or less stops
     * the timer and shows the end row. onStartLoading only runs while mTimingThread is null, so
     * the stopped thread is not restarted.
     */
    override fun onLoading() {
        if (chatType == 1) {
            if (mEndTime <= 0) {
                mTimingThread!!.stopThread()
                findViewById<LinearLayout>(R.id.durationLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.endLayout).visibility = View.VISIBLE
                return
            } else findViewById<LinearLayout>(R.id.durationLayout).visibility = View.VISIBLE
        }
        findViewById<LinearLayout>(R.id.endLayout).visibility = View.GONE
        if (mGroupId == "null" || mGroupId == null) {
            timeStamp--
            if (mWaitFragment != null) mWaitFragment!!.onRefreshWaitTime()
            // Example: starting from timeStamp 5, the fifth tick reaches 0, resets it to 5 and
            // refetches, so the info is polled about every five seconds while waiting.
            if (timeStamp <= 0) {
                timeStamp = 5
                loadChatInfoAction()
            }
        } else {
            mEndTime--
            findViewById<BoldTextView>(R.id.textDuration).text = getTimeFormat(mEndTime)
        }
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds and pads each part below 10 with a
     * zero; hours do not wrap at 24. Example: 3725 gives 3725/3600 = 1, 3725%3600/60 = 2 and
     * 3725%60 = 5, so "01:02:05".
     */
    fun getTimeFormat(time: Long): String {
        val hour = time / 3600
        val minute = time % 3600 / 60
        val second = time % 60

//        if a one digit number, prepend 0
        val hourShow = (if (hour < 10) "0$hour" else hour).toString()
        val minuteShow = (if (minute < 10) "0$minute" else minute).toString()
        val secondShow = (if (second < 10) "0$second" else second).toString()
        return java.lang.String.valueOf(
            StringBuilder().append(hourShow).append(':').append(minuteShow).append(':')
                .append(secondShow)
        )
    }

    /**
     * Only a non-empty lists array updates mChatInfo and calls setChatInfo, which is also where
     * the timer starts; the wait fragment receives the data object either way. lawyerTotal and
     * avatar_lists are copied into the chat info, so ChatFragment receives them with it.
     */
    private fun loadChatInfoAction() {
        val params = HttpParams()
        params.put("user_id", uid)
        params.put("id", consultId)
        params.put("type", chatType)
        onPostRequestAction(HttpUrls.CHAT_INFO_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val dataObj = jsonObject!!.optJSONObject("data")
                val userCount = dataObj.optInt("lawyerTotal")
                val headerJSONArray = dataObj.optJSONArray("avatar_lists")
                val array = dataObj.optJSONArray("lists")
                if (array.length() > 0) {
                    mChatInfo = array.optJSONObject(0)
                    mChatInfo!!.put("lawyerTotal", userCount)
                    mChatInfo!!.put("headerArray", headerJSONArray)
                    setChatInfo()
                }
                mWaitFragment?.onRefreshInfo(dataObj)
            }

            override fun onRequestError(jsonObject: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer thread is stopped here, so its ticks do not continue after the activity is
        // destroyed.
        if (mTimingThread != null) {
            mTimingThread!!.stopThread()
            mEndTime = 60
        }
    }
}
