/*
 * Base fragment that reads login state from preferences through SPUtils, wraps XXPermissions
 * checks and requests, and either forwards network calls to the hosting ProAct or posts them
 * itself with OkGo. onPostRequest parses each response and sorts it by its code field into a login
 * prompt, an error or a success on the IRequestCallback. In onFinish it then hides loading and
 * calls onRequestFinish. Pending requests are cancelled through the activity when the fragment is
 * destroyed.
 */
package com.wt.richcatcloud.pro

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.model.Response
import com.valtavia.library.base.BaseCallback
import com.valtavia.library.base.BaseFragment
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.log.JsonFormat
import com.wt.richcatcloud.R
import com.wt.richcatcloud.config.Configs
import com.wt.richcatcloud.ui.login.LoginPhoneAct
import com.wt.richcatcloud.utils.dialog.TipsDialog
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

abstract class ProFragment : BaseFragment(), OnPermissionCallback {
    /**
     * Read from preferences on every access rather than cached; the cast assumes the stored value
     * is a Boolean.
     */
    val isLogin: Boolean
        get() = SPUtils.get(Configs.Keys.isLogin(), false) as Boolean

    val uid: String
        get() = SPUtils.getString(Configs.Keys.getUID())
    val token: String
        get() = SPUtils.get(Configs.Keys.getTOKEN(), "") as String


    /**
     * 判断是否已授予了权限
     */
    fun isHasPermissions(permissions: Array<String>): Boolean {
        return XXPermissions.isGranted(context, permissions)
    }

    /**
     * 请求权限
     */
    fun hasRequestPermissions(permissions: Array<String>) {
        // This fragment passes itself as the callback, so results arrive in its onGranted and
        // onDenied below.
        XXPermissions.with(this)
            .permission(permissions)
            .request(this)
    }

    override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
    }

    override fun onDenied(permissions: MutableList<String>?, never: Boolean) {
        HHLog.e("拒绝了权限")
    }

    /**
     * This method and the other delegating methods below cast the context to ProAct, so a detached
     * fragment or any other host fails the cast.
     */
    open fun onGetRequestAction(url: String, params: HttpParams, callback: IRequestCallback?) {
        (context as ProAct).onGetRequestAction(url, params, callback)
    }

    open fun onPostRequestAction(url: String, params: HttpParams, callback: IRequestCallback?) {
        (context as ProAct).onPostRequestAction(url, params, callback)
    }

    open fun onPostRequest(url: String, params: HttpParams, callback: IRequestCallback?) {
        // The request is tagged with this fragment, and the success log is formatted on a separate
        // thread, away from the callback.
        OkGo.post<String>(url).tag(this)
            .params(params).execute(object : BaseCallback() {
                override fun onSuccess(response: Response<String>) {
                    Thread { HHLog.e(url + ">>>result：" + JsonFormat.format(response.body())) }.start()
                    if (callback != null) requestResultData(response, callback)
                }

                override fun onError(response: Response<String>) {
                    HHLog.e(
                        (url + ">>>errorCode:" + response.code()) + "，errorMessage：" + response.message()
                    )
                    if (callback == null) return
                    // A missing body, or one that is not a JSON object, shows the network-error
                    // toast instead of reaching the callback; with a null callback only the log
                    // line runs.
                    if (response.body() == null) showToast(getString(R.string.network_error)) else {
                        val json = try {
                            JSONObject(response.body())
                        } catch (e: JSONException) {
                            null
                        }
                        if (json == null) showToast(getString(R.string.network_error))
                        else callback.onRequestError(json)
                    }
                }

                override fun onFinish() {
                    // This also runs after the login-prompt path, so the callback gets
                    // onRequestFinish even when it got neither success nor error.
                    hideLoading()
                    callback?.onRequestFinish()
                }
            })
    }

    /**
     * The body's code decides the outcome: 205 or 401 opens the login prompt without notifying the
     * callback, 0 or 201 toasts msg and reports an error, and any other code counts as success. A
     * body with no code reads as 0 through optInt and so counts as an error; a body that fails to
     * parse only prints the stack trace.
     */
    private fun requestResultData(response: Response<String>, callback: IRequestCallback) {
        val json: JSONObject
        try {
            json = JSONObject(response.body())
            val code = json.optInt("code")
            val msg = json.optString("msg")
            if (code == 205 || code == 401) {
                hideLoading()
                showLoginDialog()
                return
            } else if (code == 0 || code == 201) {
                showToast(msg)
                callback.onRequestError(json)
            } else {
                callback.onRequestSuccess(msg, json)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun showLoginDialog() {
        val tipsDialog = TipsDialog(context) {
            if (it?.id == R.id.btnConfirm) {
                // All preferences are wiped first and then isFirstLaunch and isLogin are written
                // back as false, so the clear cannot erase those two values.
                SPUtils.clear()
                SPUtils.put(Configs.Keys.isFirstLaunch(), false)
                SPUtils.put(Configs.Keys.isLogin(), false)
                onIntent(LoginPhoneAct::class.java)
            }
        }
        tipsDialog.show()
        tipsDialog.setTextTitle("温馨提示")
        tipsDialog.setTextTips("您还未登录，是否前往登录？")
        tipsDialog.setBtnCancel("取消")
        tipsDialog.setBtnConfirm("前往登录")
    }

    open fun onPostRequest2JsonAction(
        url: String,
        params: Map<String, Any>,
        callback: IRequestCallback?
    ) {
        (context as ProAct).onPostRequest2JsonAction(url, params, callback)
    }

    open fun onRequestUploadFileAction(
        url: String,
        filePath: String,
        callback: IRequestCallback
    ) {
        (context as ProAct).onRequestUploadFileAction(url, filePath, callback)
    }

    fun replaceContainerFragement(layout: Int, fragment: BaseFragment) {
        (context as ProAct).replaceContainerFragement(layout, fragment)
    }

    open fun onCancelRequest() {
        (context as ProAct).onCancelRequest()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Outstanding requests are cancelled through the host ProAct when this fragment is
        // destroyed.
        onCancelRequest()
    }


    /**
     * time is epoch milliseconds as text and must parse as a Long, or toLong throws
     * NumberFormatException. Locale.CHINA only affects localized names in the pattern; the time
     * zone is the device default. Example: "0" with "yyyy-MM-dd" gives 1970-01-01 in UTC+8.
     */
    fun longTimeToString(time: String, type: String): String {
        val sdf = SimpleDateFormat(type, Locale.CHINA)
        val date = Date(time.toLong())
        return sdf.format(date)
    }

}
