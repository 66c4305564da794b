/*
 * Drives the member tab: it shows signed-in or signed-out state, sends taps on its menu rows to
 * other screens, and starts three server calls. During setup, initView sets visibility from
 * whether token is empty, initListener routes the menu rows to click, and initData fetches the
 * profile. The profile callback fills the header through showUserInformation and caches the raw
 * JSON in mUserInfo. The scan entry goes through ScanDialog and a camera permission check, and
 * onGranted and onDenied handle the two answers. The upgrade row and the customer-service row each
 * post a request and open the next screen only from the success callback.
 */
package com.wt.richcatcloud.ui.member

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.PermissionPageManagement
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.info.UserInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.pro.ProFragment
import com.wt.richcatcloud.ui.chat.ChatAct
import com.wt.richcatcloud.ui.home.activity.CourseActivity
import com.wt.richcatcloud.ui.login.LoginPhoneAct
import com.wt.richcatcloud.ui.member.activity.AddFriendCodeAct
import com.wt.richcatcloud.ui.member.activity.AdviceBackActivity
import com.wt.richcatcloud.ui.member.activity.ContractOrderAct
import com.wt.richcatcloud.ui.member.activity.CouponActivity
import com.wt.richcatcloud.ui.member.activity.InviteCodeAct
import com.wt.richcatcloud.ui.member.activity.MyAskOneActivity
import com.wt.richcatcloud.ui.member.activity.MyXuanMoneyActivity
import com.wt.richcatcloud.ui.member.activity.ScanAct
import com.wt.richcatcloud.ui.member.activity.ServiceOrderAct
import com.wt.richcatcloud.ui.member.activity.UseGuideAct
import com.wt.richcatcloud.ui.member.activity.UserCollectAct
import com.wt.richcatcloud.ui.member.activity.UserSettingAct
import com.wt.richcatcloud.ui.member.activity.WalletRecordAct
import com.wt.richcatcloud.ui.vip.activity.VipPayAct
import com.wt.richcatcloud.utils.dialog.ScanDialog
import com.wt.richcatcloud.utils.dialog.TipsDialog
import org.json.JSONObject

class MemberFragement : ProFragment() {

    /**
     * Holds the same userinfo object that getUserInfo parses into UserInfo, kept as raw JSON. It
     * stays null until the profile request succeeds and is replaced on each later success.
     */
    var mUserInfo: JSONObject? = null
    /**
     * Holds only the camera permission. The same array goes to both the check and the request in
     * showScanDialog, so both cover the same set.
     */
    private val permissionsGroups =
        arrayOf(
            Manifest.permission.CAMERA,
        )

    //-------------------------------------override--------------------------------------------
    override fun getLayoutId(): Int {
        return R.layout.tab_member
    }

    override fun processLogic(savedInstanceState: Bundle?) {}

    override fun initView() {
        // Top padding equal to the status bar height pushes the title bar content below the status
        // bar.
        requireView().findViewById<LinearLayout>(R.id.titleBarLayout)
            .setPadding(0, getStatusBarHeight(), 0, 0)
        // A non-empty token counts as signed in. Signed-out users also lose both VIP rows here.
        // Signed-in users keep the layout's own visibility for those rows until
        // showUserInformation picks one.
        if (token.isNotEmpty()) {
            requireView().findViewById<Button>(R.id.button_login).visibility = View.GONE
            requireView().findViewById<MediumTextView>(R.id.tvLoginTi).visibility = View.GONE
        } else {
            requireView().findViewById<Button>(R.id.button_login).visibility = View.VISIBLE
            requireView().findViewById<MediumTextView>(R.id.tvLoginTi).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.userVipState).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.userToUpVipLinear).visibility =
                View.GONE
        }
    }

    override fun initListener() {
        requireView().findViewById<LinearLayout>(R.id.scanLayout).setOnClickListener {
            showScanDialog()
        }
        // Every menu row shares click, which switches on the view id. A new row needs both a
        // listener here and a branch in click, or its tap is ignored.
        requireView().findViewById<Button>(R.id.button_login).setOnClickListener { click(it) }
        requireView().findViewById<MediumTextView>(R.id.user_1).setOnClickListener { click(it) }
        requireView().findViewById<MediumTextView>(R.id.user_2).setOnClickListener { click(it) }
        requireView().findViewById<MediumTextView>(R.id.user3).setOnClickListener { click(it) }
        requireView().findViewById<MediumTextView>(R.id.user4).setOnClickListener { click(it) }
        requireView().findViewById<MediumTextView>(R.id.user5).setOnClickListener { click(it) }
        requireView().findViewById<MediumTextView>(R.id.user6).setOnClickListener { click(it) }
        requireView().findViewById<MediumTextView>(R.id.user7).setOnClickListener { click(it) }
        requireView().findViewById<MediumTextView>(R.id.user8).setOnClickListener { click(it) }
        requireView().findViewById<MediumTextView>(R.id.user9).setOnClickListener { click(it) }
        requireView().findViewById<MediumTextView>(R.id.user10).setOnClickListener { click(it) }
        requireView().findViewById<MediumTextView>(R.id.user11).setOnClickListener { click(it) }
        requireView().findViewById<MediumTextView>(R.id.user12).setOnClickListener { click(it) }
        requireView().findViewById<MediumTextView>(R.id.user13).setOnClickListener { click(it) }
        // This button does not open the payment screen directly. It first fetches the VIP list,
        // and getVipList decides whether to navigate.
        requireView().findViewById<MediumTextView>(R.id.userTvUpVip).setOnClickListener {
            getVipList()
        }
    }

    override fun initData() {
        // Runs whether or not token is empty. The header is filled only if the request succeeds.
        getUserInfo()
    }

    override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
        // Opens the scanner without reading the all flag, so every grant callback leads to
        // ScanAct.
        onIntent(ScanAct::class.java)
    }

    /**
     * Runs when the camera request is refused. Only the confirm button (btnConfirm) opens the
     * system settings page; any other click does nothing beyond what TipsDialog itself does.
     */
    override fun onDenied(permissions: MutableList<String>?, never: Boolean) {
        val scanDialog = TipsDialog(context,object : TipsDialog.OnClick{
            override fun click(view: View?) {
                when(view?.id){
                    R.id.btnConfirm ->{
                        // The cast requires the hosting activity to be a ProAct, because
                        // goToSetting is handed that activity.
                        PermissionPageManagement.goToSetting(context as ProAct)
                    }
                }
            }
        })
        // The dialog is shown before its texts are set, so the title, message and button labels
        // are applied to a dialog already on screen.
        scanDialog.show()
        scanDialog.setTextTitle("温馨提示")
        scanDialog.setTextTips("请在设置-应用-富猫云律-权限管理中开启相机权限，否则可能会影响功能体验")
        scanDialog.setBtnConfirm("去设置")
        scanDialog.setBtnCancel("取消")
    }
    /**
     * Adds nothing to the base behaviour. The profile is fetched only in initData, not on every
     * resume.
     */
    override fun onResume() {
        super.onResume()
    }

    //-------------------------------------public method-----------------------------------------
    fun showUserInformation(userInfo: UserInfo) {
        // The user_head mipmap is the fallback image passed to the circle loader. Like every
        // lookup here, this one goes through requireView, so the method must run while the
        // fragment still has its view.
        ImageUtil.getInstance().loadCircleImage(
            activity,
            requireView().findViewById<ImageView>(R.id.user_head),
            userInfo.avatar,
            R.mipmap.user_head
        )
        requireView().findViewById<BoldTextView>(R.id.user_name).text = userInfo.nickname
        // Only statuses 0 and 2 change anything. Status 0 shows the upgrade row and hides the VIP
        // badge row, and 2 does the reverse. Any other value, for example 1, leaves both rows as
        // they were.
        when (userInfo.vipStatus) {
            0 -> {
                requireView().findViewById<LinearLayout>(R.id.userVipState).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.userToUpVipLinear).visibility =
                    View.VISIBLE
            }
            2 -> {
                requireView().findViewById<LinearLayout>(R.id.userToUpVipLinear).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.userVipState).visibility =
                    View.VISIBLE
            }
        }
    }
    //-------------------------------------private method----------------------------------------
    private fun showScanDialog() {
        val scanDialog = ScanDialog(context, object : ScanDialog.OnClick {
            override fun click(view: View?) {
                // Any click other than textScan opens AddFriendCodeAct, so the dialog leads to one
                // of two screens.
                if (view?.id == R.id.textScan) {
                    // If the permission is already held, ScanAct opens at once. Otherwise the
                    // answer to the request arrives in onGranted or onDenied.
                    if (isHasPermissions(permissionsGroups)) {
                        onIntent(ScanAct::class.java)
                    } else {
                        hasRequestPermissions(permissionsGroups)
                    }
                } else {
                    onIntent(AddFriendCodeAct::class.java)
                }
            }
        })
        scanDialog.show()
    }

    /**
     * Shared by the listeners set in initListener. A view id with no branch below does nothing.
     */
    fun click(view: View) {
        when (view.id) {
            R.id.button_login -> {
                startActivity(
                    Intent(
                        activity,
                        LoginPhoneAct::class.java
                    )
                )
            }
            // 设置
            R.id.user11 -> {
                onIntent(UserSettingAct::class.java)
            }
            R.id.user12 -> {
                onIntent(InviteCodeAct::class.java)
            }
            // 使用指南
            R.id.user13 -> {
                onIntent(UseGuideAct::class.java)
            }
            R.id.user3 -> {
                startActivity(
                    Intent(
                        activity,
                        CourseActivity::class.java
                    )
                )
            }
            // 我的提问
            R.id.user4 -> {
                startActivity(
                    Intent(
                        activity,
                        MyAskOneActivity::class.java
                    )
                )
            }
            R.id.user5 -> {
                startActivity(
                    Intent(
                        activity,
                        MyXuanMoneyActivity::class.java
                    )
                )
            }
            R.id.user6 -> {
                startActivity(
                    Intent(
                        activity,
                        WalletRecordAct::class.java
                    )
                )
            }
            // 优惠券
            R.id.user7 -> {
                startActivity(
                    Intent(
                        activity,
                        CouponActivity::class.java
                    )
                )
            }
            // 在线客服
            R.id.user8 -> {
                // Does not navigate at once. A chat session is created first, and the chat screen
                // opens from the request's success callback.
                submitConsultAction()
            }
            // 收藏
            R.id.user9 -> {
                startActivity(
                    Intent(
                        activity,
                        UserCollectAct::class.java
                    )
                )
            }
            // 服务单
            R.id.user_1 -> {
                startActivity(
                    Intent(
                        activity,
                        ServiceOrderAct::class.java
                    )
                )
            }
            // 订单
            R.id.user_2 -> {
                onIntent(ContractOrderAct::class.java)
            }
            // 建议反馈
            R.id.user10 -> {
                startActivity(Intent(activity, AdviceBackActivity::class.java))
            }
        }
    }

    private fun getVipList() {
        // Sends no parameters; the list comes back inside the data object under lists.
        val httpParams = HttpParams()
        onPostRequestAction(HttpUrls.GET_USER_VIP_LIST, httpParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, resObj: JSONObject) {
                val dataObj = resObj.optJSONObject("data")
                val vipListStr = dataObj.optString("lists")
                // The lists field is read as a string and parsed by Gson into UserInfo objects.
                // Only the id of the first entry is used.
                val list = Gson().fromJson<ArrayList<UserInfo>>(
                    vipListStr,
                    object : TypeToken<ArrayList<UserInfo>>() {}.type
                )
                // A null or empty list opens nothing. Example: if lists holds ids 7 then 9, the
                // bundle for VipPayAct gets vipId "7".
                if (list != null && list.size != 0) {
                    val bundle = Bundle()
                    bundle.putString("vipId", list[0].id.toString())
                    onIntent(VipPayAct::class.java, bundle)
                }
            }

            // Errors and completion are ignored, so a failed request leaves the screen as it was.
            override fun onRequestError(resObj: JSONObject) {}
            override fun onRequestFinish() {}
        })
    }

    private fun getUserInfo() {
        val params = HttpParams()
        onPostRequestAction(HttpUrls.USER_INFO_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, resObj: JSONObject) {
                val dataObj = resObj.optJSONObject("data")
                // The userinfo field is read once as a string for Gson and, below, again as a
                // JSONObject for mUserInfo. Both reads come from the same response.
                val userObj1 = dataObj.optString("userinfo")
                val userInfo = Gson().fromJson(userObj1, UserInfo::class.java)
                // The header updates before mUserInfo is set, so code reacting to the header may
                // still see the previous mUserInfo.
                showUserInformation(userInfo)
                mUserInfo = resObj.optJSONObject("data").optJSONObject("userinfo")
            }

            override fun onRequestError(resObj: JSONObject) {}
            override fun onRequestFinish() {}
        })
    }

    private fun submitConsultAction() {
        val httpParams = HttpParams()
        // The current user is identified by uid. The type sent here is 2, the same value passed as
        // chatType to ChatAct on success.
        httpParams.put("user_id", uid)
        httpParams.put("type", 2)
        onPostRequestAction(HttpUrls.CHAT_CREATE_URL, httpParams, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, jsonObject: JSONObject) {
                val dataObj = jsonObject.optJSONObject("data")
                // The server's id for the new session is passed to ChatAct under the key
                // consultId.
                val createId = dataObj.optString("id")
                val bundle = Bundle()
                bundle.putString("consultId", createId)
                bundle.putInt("chatType", 2)
                onIntent(ChatAct::class.java, bundle)
            }

            // A failed session request opens no chat and shows nothing, so the tap on this row has
            // no visible effect.
            override fun onRequestError(response: JSONObject) {
            }

            override fun onRequestFinish() {
            }
        })
    }
}
