/*
 * Shows the user's invite code with a QR image of it, and lets the user copy the code or share or
 * save a poster image. initData starts two independent requests. The user-info request fills in
 * the code text and starts QR encoding on a worker thread, which hands the bitmap back through
 * mHandler. The poster request stores a URL in mPosterUrl. The share and save actions depend on
 * that URL; while it is still empty they request it again instead of acting, so the user must tap
 * again once it arrives. Saving first goes through a storage permission check, and onGranted and
 * onDenied complete that path.
 */
package com.wt.richcatcloud.ui.member.activity

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.PermissionPageManagement
import com.valtavia.library.weight.font.BoldTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.utils.dialog.TipsDialog
import com.wt.richcatcloud.utils.helper.SaveImageHelper
import com.wt.richcatcloud.utils.wxhelper.share.WechatShare

import org.json.JSONObject

class InviteCodeAct : ProAct() {

    /**
     * Written on the worker thread in createQrCode and read in handleMessage once message 10001
     * arrives. If it is null at that point, the failure toast is shown.
     */
    private var mQrBitmap: Bitmap? = null
    private val permissionsGroups = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    /**
     * Empty until the poster request succeeds; the share and save paths test isEmpty to decide
     * whether to fetch it again.
     */
    private var mPosterUrl = ""

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so the
     * ImageView update runs there rather than on the encoding thread.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == 10001) {
                if (null != mQrBitmap) {
                    findViewById<ImageView>(R.id.imgQrcode).setImageBitmap(mQrBitmap)
                } else
                    showToast("生成二维码失败")
            }
        }
    }

    override fun initView() {
        setTitle("我的邀请码")
    }

    override fun initListener() {
        findViewById<BoldTextView>(R.id.btnCopyCode).setOnClickListener {
            val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies whatever textCode shows, so before the user info loads it copies the layout's
            // initial text.
            cmb.setPrimaryClip(ClipData.newPlainText("Label", findViewById<TextView>(R.id.textCode).text.toString()))
            showToast("邀请码已复制到剪切板")
        }
        findViewById<LinearLayout>(R.id.shareWxLayout).setOnClickListener {
            // When the URL is missing, both share buttons fall back to fetching the poster, and
            // nothing is shared on that tap.
            if (mPosterUrl.isEmpty()) {
                loadUserPosterAction()
                return@setOnClickListener
            }
            WechatShare.shareNetworkImageToWechat("邀请您加入星桥法务", mPosterUrl)
        }

        findViewById<LinearLayout>(R.id.shareWxCircleLayout).setOnClickListener {
            if (mPosterUrl.isEmpty()) {
                loadUserPosterAction()
                return@setOnClickListener
            }
            WechatShare.shareNetworkImageToWechatMoments("邀请您加入星桥法务", mPosterUrl)
        }

        findViewById<BoldTextView>(R.id.btnSave).setOnClickListener {
            // If both storage permissions are already held, the poster is saved at once; otherwise
            // the result of the request arrives in onGranted or onDenied.
            if (isHasPermissions(permissionsGroups)) {
                onSavePosterAction()
            } else {
                hasRequestPermissions(permissionsGroups)
            }
        }

    }

    override fun initData() {
        showLoading("")
        loadUserInfoAction()
        loadUserPosterAction()
    }


    /**
     * Only the confirm button is handled here, and it opens the settings page through
     * PermissionPageManagement.
     */
    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
        super.onDenied(permissions, never)
        val dialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {
                if (view!!.id == R.id.btnConfirm) {
                    PermissionPageManagement.goToSetting(this@InviteCodeAct)
                }
            }
        })
        dialog.show()
        dialog.setTextTitle("温馨提示")
        dialog.setTextTips("请在设置-应用-星桥法务-权限管理中开启存储权限，否则可能会影响功能体验")
        dialog.setBtnConfirm("去设置")
        dialog.setBtnCancel("取消")
    }

    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
        super.onGranted(permissions, all)
        onSavePosterAction()
    }

    private fun onSavePosterAction() {
        // Shows loading and requests the URL but does not save when it arrives, so the save button
        // must be tapped again.
        if (mPosterUrl.isEmpty()) {
            showLoading("")
            loadUserPosterAction()
            return
        }
        SaveImageHelper(this).savePic(mPosterUrl)
    }

    private fun setUserInfo(obj: JSONObject) {
        //邀请码
        val inviteCode = obj.optString("invite_code")
        findViewById<TextView>(R.id.textCode).text = inviteCode

        // The QR payload is the code plus a "-law" suffix; for example, code ABC12 is encoded as
        // ABC12-law.
        createQrCode("$inviteCode-law")

    }

    private fun createQrCode(qrCode: String) {
        Thread {
            // Encoding runs off the main thread. 145 dp is converted to pixels for the side
            // length, and the modules are drawn in black.
            mQrBitmap = QRCodeEncoder.syncEncodeQRCode(qrCode, BGAQRCodeUtil.dp2px(this, 145f), Color.parseColor("#000000"))
            val message = Message()
            message.what = 10001
            mHandler.sendMessage(message)
        }.start()
    }

    private fun loadUserInfoAction() {
        val params = HttpParams()
        onPostRequestAction(HttpUrls.USER_INFO_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {

                // Expects data.userinfo in the response. The !! calls throw if the response or its
                // data object is absent, and a missing userinfo fails when passed to setUserInfo's
                // non-null parameter.
                val dataObj = resObj!!.optJSONObject("data")
                val userInfo = dataObj!!.optJSONObject("userinfo")
                setUserInfo(userInfo)
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {
            }

        })
    }

    private fun loadUserPosterAction() {
        val params = HttpParams()
        onPostRequestAction(HttpUrls.USER_POSTER_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val dataObj = resObj!!.optJSONObject("data")
                // If fullurl is absent, optString returns an empty string, so mPosterUrl stays
                // empty and the next share or save tap fetches again.
                val fullUrl = dataObj.optString("fullurl")
                mPosterUrl = fullUrl
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {
            }

        })
    }

    override fun getLayoutId(): Int {
        return R.layout.act_invite_code
    }
}
