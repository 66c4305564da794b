/*
 * Looks up another user by the invite code typed on this screen, shows their details in a dialog,
 * and binds them as a friend once the dialog is confirmed. A click on the confirm button reads the
 * code and posts it to the friend-info endpoint. On success the returned details object gets the
 * code added to it and is handed to the dialog. The dialog's confirm reads the code back out of
 * that object and posts it to the bind endpoint. After the bind succeeds, a toast is shown and the
 * activity closes half a second later.
 */
package com.wt.richcatcloud.ui.member.activity

import android.graphics.Color
import android.os.Handler
import android.view.View
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.utils.dialog.AddFriendDialog
import org.json.JSONObject

class AddFriendCodeAct : ProAct() {

    override fun getLayoutId(): Int = R.layout.act_add_friend_code

    override fun initView() {
        setTitle("")
        setToolBarColor(Color.parseColor("#F5F5F5"))
    }

    override fun initData() {


    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.btnConfirm).setOnClickListener { view ->
            if (inviteCode.isEmpty()) {
                showToast("请输入邀请码")
                return@setOnClickListener
            }
            loadFriendInfoAction(inviteCode)
        }
    }

    /**
     * Read from the edit field on every access, so each click uses the text present at that
     * moment.
     */
    private val inviteCode: String
        get() = findViewById<MediumEditView>(R.id.editInviteCode).text.toString()

    fun showAddDialog(obj: JSONObject) {
        val addFriendDlg = AddFriendDialog(context, object : AddFriendDialog.OnClick {
            override fun onConfirmClick(view: View, obj: JSONObject) {
                // This is the code stored into the details object in loadFriendInfoAction, so the
                // bind uses the same code that was looked up.
                val inviteCode: String = obj.optString("inviteCode")
                onBindFriendAction(inviteCode)

            }

            override fun onCancelClick() {

            }

        })
        // With both flags off, neither the back key nor a tap outside dismisses the dialog; only
        // its own buttons close it.
        addFriendDlg.setCancelable(false)
        addFriendDlg.setCanceledOnTouchOutside(false)
        addFriendDlg.show()
        addFriendDlg.setFriendInfo(obj)
    }

    private fun loadFriendInfoAction(inviteCode: String) {
        showLoading("")
        val params = HttpParams()
        params.put("invite_code", inviteCode)
        onPostRequestAction(HttpUrls.FRIEND_INFO_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // The friend's details sit under data.details in the response body.
                val dataObj = resObj!!.optJSONObject("data")!!
                val details = dataObj.optJSONObject("details")
                // Adds the looked-up code to the details so the dialog's confirm callback can pass
                // it on to the bind request.
                details.put("inviteCode", inviteCode)
                showAddDialog(details)
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    private fun onBindFriendAction(inviteCode: String) {
        val params = HttpParams()
        params.put("invite_code", inviteCode)
        onPostRequestAction(HttpUrls.FRIEND_BIND_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                showToast(msg)
                // The activity closes 500 ms after the success toast is requested.
                Handler().postDelayed({
                    finish()
                }, 500)
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

}
