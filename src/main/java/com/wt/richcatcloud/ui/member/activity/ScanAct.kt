/*
 * Scans QR codes to add a friend through an invite code. The camera starts in initView and again
 * in onRestart, stops in onStop and is released in onDestroy. Each decoded result first stops
 * recognition. A result without "-law" is rejected, and otherwise its last four characters are cut
 * off to get the invite code. The code is used to fetch the friend's details and show a confirm
 * dialog, and confirming posts a bind request and closes the screen. Every rejection, cancel or
 * request error restarts recognition after 1000 ms, because recognition stays stopped after each
 * result.
 */
package com.wt.richcatcloud.ui.member.activity

import android.os.Handler
import android.view.View
import android.widget.CheckBox
import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil
import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.log.HHLog
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.utils.dialog.AddFriendDialog
import org.json.JSONObject

/**
 * 扫描
 */
class ScanAct : ProAct() {

    override fun getLayoutId(): Int = R.layout.act_scan

    override fun initData() {
    }

    override fun initView() {
        setTitle("扫一扫")
        BGAQRCodeUtil.setDebug(true)// 打开扫描子线程的日志记录
        startCapture()
    }

    /**
     * Shared by initView and onRestart, since onStop turns the camera off and it must be reopened
     * when the screen returns.
     */
    private fun startCapture() {
        findViewById<ZXingView>(R.id.zXingView).startCamera() // 打开后置摄像头开始预览，但是并未开始识别

        findViewById<ZXingView>(R.id.zXingView).startSpotAndShowRect() // 显示扫描框并开始识别

        findViewById<ZXingView>(R.id.zXingView).startSpotDelay(2000) // 延迟2000毫秒后开始识别

    }

    override fun initListener() {
        findViewById<CheckBox>(R.id.cbFlashlight).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<ZXingView>(R.id.zXingView).openFlashlight() // 打开闪光灯
            } else {
                findViewById<ZXingView>(R.id.zXingView).closeFlashlight() // 关闭闪光灯
            }
        }

        // Recognition is stopped before any check. This keeps the same code from being reported
        // again while a toast, request or dialog is pending.
        findViewById<ZXingView>(R.id.zXingView).setDelegate(object : QRCodeView.Delegate {
            override fun onScanQRCodeSuccess(result: String) {
                HHLog.e("扫码结果：" + result)
                findViewById<ZXingView>(R.id.zXingView).stopSpot()
                // The marker may appear anywhere in the text, not only at the end.
                if (!result.contains("-law")) {
                    showToast("该用户不存在！")
                    findViewById<ZXingView>(R.id.zXingView).startSpotDelay(1000)
                    return
                }
                // Removes as many characters as "-law" has, so "AB12-law" yields the invite code
                // "AB12".
                val valueString = result.substring(0, result.length - 4)
                loadFriendInfoAction(valueString)
            }

            override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {

            }

            override fun onScanQRCodeOpenCameraError() {

            }
        })
    }

    /**
     * 添加好友弹框
     */
    internal fun showAddDialog(friendInfo: JSONObject) {
        // Cancel resumes scanning. Confirm reads the "inviteCode" that loadFriendInfoAction put
        // into the friend object and sends it to the bind request.
        val addDialog = AddFriendDialog(context, object : AddFriendDialog.OnClick {
            override fun onCancelClick() {
                findViewById<ZXingView>(R.id.zXingView).startSpotDelay(1000)
            }

            override fun onConfirmClick(view: View, obj: JSONObject) {
                val inviteCode = obj.optString("inviteCode")
                onBindFriendAction(inviteCode)
            }
        })
        // The back key and outside taps do not dismiss the dialog, so scanning stays paused until
        // one of its button callbacks runs.
        addDialog.setCancelable(false)
        addDialog.setCanceledOnTouchOutside(false)
        addDialog.show()
        addDialog.setFriendInfo(friendInfo)
    }


    private fun loadFriendInfoAction(inviteCode: String) {
        showLoading("")
        val params = HttpParams()
        params.put("invite_code", inviteCode)
        onPostRequestAction(HttpUrls.FRIEND_INFO_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // The friend details sit under data.details. The scanned code is added to them
                // because the dialog hands this same object back on confirm.
                val friendInfo = resObj!!.optJSONObject("data")!!.optJSONObject("details")
                friendInfo.put("inviteCode", inviteCode)
                showAddDialog(friendInfo)
            }

            // A failed lookup resumes scanning so another code can be tried.
            override fun onRequestError(resObj: JSONObject?) {
                findViewById<ZXingView>(R.id.zXingView).startSpotDelay(1000)
            }

            override fun onRequestFinish() {

            }
        })
    }


    /**
     * 添加好友
     */
    private fun onBindFriendAction(inviteCode: String) {
        val params = HttpParams()
        params.put("invite_code", inviteCode)
        onPostRequestAction(HttpUrls.FRIEND_BIND_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Shows the server's message, then closes the screen 500 ms later on the main
                // thread.
                showToast(msg)
                Handler().postDelayed({ finish() }, 500)
            }

            override fun onRequestError(resObj: JSONObject?) {
                // If binding fails, the screen stays open and scanning resumes.
                findViewById<ZXingView>(R.id.zXingView).startSpotDelay(1000)
            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * Reopens the camera and recognition that onStop shut down.
     */
    override fun onRestart() {
        super.onRestart()
        startCapture()
    }

    override fun onStop() {
        // The camera is released whenever the screen is no longer visible. Returning to it goes
        // through onRestart.
        findViewById<ZXingView>(R.id.zXingView).stopCamera() // 关闭摄像头并停止识别
        super.onStop()
    }

    override fun onDestroy() {
        findViewById<ZXingView>(R.id.zXingView).onDestroy() // 销毁二维码扫描控件
        super.onDestroy()
    }

}
