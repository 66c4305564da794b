/*
 * Shows a one-to-one group chat screen built on the EaseUI chat fragment, carrying a JSON object
 * from its caller that is kept across re-creation as text under the "chat_obj" key. initView
 * restyles the message list, hides the voice button, sets the translation language and copies the
 * stored user's avatar into the "from_avatar" preference that ChatWaitFragment reads. The private
 * send helpers wrap the same JSON text as a parameter of custom messages.
 */
package com.wt.richcatcloud.ui.chat.fragment

import android.graphics.Color
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.hyphenate.chat.EMCustomMessageBody
import com.hyphenate.chat.EMMessage
import com.hyphenate.easeui.modules.chat.EaseChatFragment
import com.hyphenate.easeui.modules.chat.EaseInputMenuStyle
import com.hyphenate.easeui.modules.chat.interfaces.IChatPrimaryMenu
import com.hyphenate.easeui.utils.EaseCommonUtils
import com.valtavia.library.utils.SPUtils
import com.wt.richcatcloud.R
import com.wt.richcatcloud.config.Configs
import org.json.JSONObject

class ChatFragment(obj: JSONObject) : EaseChatFragment() {

    /**
     * The no-argument form lets the system re-create the fragment; onCreate then restores the real
     * object from the saved Bundle.
     */
    constructor() : this(JSONObject())

    private var mChatObj: JSONObject? = obj

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no saved state, the object passed to the constructor is kept.
        savedInstanceState?.getString("chat_obj")?.let { mChatObj = JSONObject(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mChatObj?.let { outState.putString("chat_obj", it.toString()) }
    }

    override fun initView() {
        super.initView()
        chatLayout.chatMessageListLayout.apply {
            srlRefresh.setEnableLoadMore(false)
            setBackgroundColor(Color.parseColor("#F0F2F5"))
            setAvatarDefaultSrc(
                ContextCompat.getDrawable(
                    this@ChatFragment.mContext,
                    R.mipmap.user_head
                )
            )
            setAvatarShapeType(1)
            // 15sp is converted to pixels and truncated, e.g. 45.0 at density 3 gives 45.
            setItemTextSize(EaseCommonUtils.sp2px(this@ChatFragment.mContext, 15f).toInt())
        }

        //隐藏语音按钮
        val mPrimaryMenu: IChatPrimaryMenu? = chatLayout.chatInputMenu.primaryMenu
        if (mPrimaryMenu != null) {
            mPrimaryMenu.setMenuShowType(EaseInputMenuStyle.DISABLE_VOICE)
        }
        chatLayout.setTargetLanguageCode("zh-Hans")

        setUserHeader()
    }

    // 发送普通消息
    private fun sendTextMessage(msg: String) {
        val message = EMMessage.createTextSendMessage(msg, conversationId)
        message.setIsNeedGroupAck(true)
        message.chatType = EMMessage.ChatType.GroupChat
        // Unlike the custom-message helpers, this one only adds the message to the list adapter
        // and does not go through chatLayout.sendMessage.
        chatLayout.chatMessageListLayout.messageAdapter.addData(message)
    }

    // 发送自定义消息 ： 等待
    private fun sendCustomWaitMessage() {
        val message = EMMessage.createSendMessage(EMMessage.Type.CUSTOM)
        // Receivers tell the message apart by the event name "waitKey" and read the whole chat
        // object's JSON text from "waitValue".
        val body = EMCustomMessageBody("waitKey")
        val params = mutableMapOf<String,String>()
        // mChatObj is only ever assigned non-null values, so the non-null assertion holds.
        params["waitValue"] = mChatObj!!.toString()
        body.params = params
        message.body = body
        message.to = conversationId

        chatLayout.sendMessage(message)
    }

    // 发送自定义消息 ： 律师信息
    private fun sendUserCardMessage() {
        val message = EMMessage.createSendMessage(EMMessage.Type.CUSTOM)
        // Same shape as the wait message, but under the event and parameter name "lawyerInfo".
        val body = EMCustomMessageBody("lawyerInfo")
        val params = mutableMapOf<String,String>()
        params["lawyerInfo"] = mChatObj!!.toString()
        body.params = params
        message.body = body
        message.to = conversationId

        chatLayout.sendMessage(message)

    }

    private fun setUserHeader() {
        val userInfo = SPUtils.getString(Configs.Keys.USER_INFO)
        // With no stored user info, "from_avatar" is left as it was.
        if(userInfo.isEmpty()) {
            return
        }
        // JSONObject(String) throws JSONException if the stored text is not valid JSON.
        val jsonObj = JSONObject(userInfo)
        // A missing "avatar" field stores an empty string, which makes ChatWaitFragment fall back
        // to its default avatar.
        SPUtils.put("from_avatar", jsonObj.optString("avatar"))
        jsonObj.optString("nickname")
    }

}
