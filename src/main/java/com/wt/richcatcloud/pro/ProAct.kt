/*
 * Base activity that pins the locale and portrait orientation, reads login state from SPUtils, and
 * offers date, price, permission and fragment helpers. Its four request methods send OkGo calls
 * tagged with the activity and share one flow. A success body goes through requestResultData,
 * which routes by the "code" field to the IRequestCallback or to the login dialog. An error body
 * that parses as JSON goes to onRequestError; otherwise a network-error toast is shown. onFinish
 * then hides loading (except for uploads) and calls onRequestFinish, and onDestroy cancels every
 * request still tagged with the activity.
 */
package com.wt.richcatcloud.pro

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.google.gson.Gson
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.HttpHeaders
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.model.Response
import com.valtavia.library.base.BaseActivity
import com.valtavia.library.base.BaseCallback
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.language.MultiLanguageService
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.log.JsonFormat
import com.wt.richcatcloud.R
import com.wt.richcatcloud.config.Configs
import com.wt.richcatcloud.ui.login.LoginPhoneAct
import com.wt.richcatcloud.utils.dialog.TipsDialog
import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import org.json.JSONException
import org.json.JSONObject

/**
 *BaseAct封装类
 */
abstract class ProAct : BaseActivity(), OnPermissionCallback {

    /**语言更换重载*/
    override fun attachBaseContext(newBase: Context) {
        // Wraps the incoming context in the chosen locale before the base attaches, so resources
        // loaded later resolve in the selected language.
        super.attachBaseContext(MultiLanguageService.changeContextLocale(newBase)) //增加多语言
    }

    //保留uiMode，其余配置沿用基础Context的配置
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        // A null override passes through unchanged. Otherwise only its uiMode survives, and every
        // other field comes from the base context, which keeps the locale set in
        // attachBaseContext.
        if (overrideConfiguration != null) {
            val uiMode = overrideConfiguration.uiMode
            // setTo overwrites every field, uiMode included, so uiMode is saved just before and
            // put back just after.
            overrideConfiguration.setTo(baseContext.resources.configuration)
            overrideConfiguration.uiMode = uiMode
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    /**
     * 禁止横屏，适配安卓8
     */
    override fun onResume() {
        super.onResume()
        // On API level 26 the method logs and returns, leaving orientation as declared. On every
        // other level each resume forces portrait.
        if (Build.VERSION.SDK_INT == 26) {
            HHLog.e("avoid calling setRequestedOrientation when Oreo.")
            return
        }
        // Assigns only when the orientation differs, so an activity already in portrait is not
        // asked again.
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * 获取isLogin状态
     *
     * @return
     */
    val isLogin: Boolean
        get() = SPUtils.get(Configs.isLogin, false) as Boolean

    /**
     * 获取uid
     *
     * @return
     */
    fun getUid(): String = SPUtils.getString(Configs.UID)

    /**
     * 获取token
     *
     * @return
     */
    fun getToken(): String = SPUtils.getString(Configs.TOKEN)

    // Property forms of getUid()/getToken(), as some callers read them (uid, token).
    @get:JvmName("uidValue") val uid get() = getUid()
    /**
     * JvmName renames the generated getters, so uid and token do not clash on the JVM with the
     * getUid() and getToken() functions declared above.
     */
    @get:JvmName("tokenValue") val token get() = getToken()

    /**
     * 获取用户信息
     *
     * @return
     */
    @Throws(JSONException::class)
    fun getUserInfoObject(): JSONObject? {
            // An empty stored string yields null. Stored text that is not valid JSON makes the
            // JSONObject constructor throw JSONException to the caller.
            val userStr: String = SPUtils.getString(Configs.USER_INFO)
            var user: JSONObject? = null
            if (userStr.length > 0) {
                user = JSONObject(userStr)
            }
            return user
        }

    /**
     * 格式化当前时间
     *
     * @return
     */
    fun getCurrentDateFormat(format: String): String {
        // The pattern uses SimpleDateFormat syntax, e.g. "yyyy-MM-dd", and a new formatter is
        // built on each call.
        return SimpleDateFormat(format).format(Calendar.getInstance().timeInMillis)
    }

    /**
     * 获取指定long的格式化时间
     *
     * @param date
     * @param key
     * @return
     */
    fun getFormatDate(date: Long, key: String): String {
        // date is epoch milliseconds. It is formatted in the default time zone with the pattern in
        // key.
        val dateFormat = SimpleDateFormat(key)
        return dateFormat.format(date)
    }

    /**
     * 获取当前的年份
     *
     * @return
     */
    fun getCurrentYear(): Int {
        return Calendar.getInstance().get(Calendar.YEAR)
    }

    /**
     * 获取当前的月份
     *
     * @return
     */
    fun getCurrentMonth(): Int {
        // Calendar.MONTH is zero-based, so January reads 0 and is returned as 1.
        return Calendar.getInstance().get(Calendar.MONTH) + 1
    }

    /**
     * 获取当前的日份
     *
     * @return
     */
    fun getCurrentDay(): Int {
        // Calendar.DATE is the day of the month, 1 to 31.
        return Calendar.getInstance().get(Calendar.DATE)
    }

    /**
     * 获取当前的小时
     *
     * @return
     */
    fun getCurrentHour(): Int {
        // HOUR_OF_DAY is the 24-hour value, 0 to 23.
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    }

    /**
     * 获取当前的分钟
     *
     * @return
     */
    fun getCurrentMinute(): Int {
        return Calendar.getInstance().get(Calendar.MINUTE)
    }

    /**
     * 获取当前的秒数
     *
     * @return
     */
    fun getCurrentSecond(): Int {
        return Calendar.getInstance().get(Calendar.SECOND)
    }

    /**
     * 将字符串转为保留两位小数的数
     *
     * @param sValue
     * @return
     */
    open fun StringFormatToPrice(sValue: String?): String? {
        // Null or empty input gives "0.00". Otherwise the value is rounded to two places, e.g. "5"
        // -> "5.00" and "3.456" -> "3.46". Non-numeric text makes Double.valueOf throw
        // NumberFormatException.
        if (sValue.isNullOrEmpty()) return "0.00"
        val df = DecimalFormat("#0.00")
        return df.format(java.lang.Double.valueOf(sValue))
    }

    /**
     * 显示去登录弹窗
     */
    fun showLoginDialog() {
        val dialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(v: View?) {
                // Only the confirm button does anything here. Any other view id falls through with
                // no action.
                if (v!!.id == R.id.btnConfirm) {
                    //清除信息
                    SPUtils.clear()
                    // SPUtils.clear() wipes every key, so these two flags are written back
                    // explicitly as false afterwards.
                    SPUtils.put(Configs.isFirstLaunch, false)
                    SPUtils.put(Configs.isLogin, false)
                    // Overwrites the common "token" header with an empty value, so later OkGo
                    // requests stop sending the old token.
                    val headers: HttpHeaders = HttpHeaders("token", "")
                    OkGo.getInstance().addCommonHeaders(headers)
                    onIntent(LoginPhoneAct::class.java)
                }
            }
        })
        dialog.show()
        dialog.setTextTitle("温馨提示")
        dialog.setTextTips("您还未登录，是否前往登录？")
        dialog.setBtnCancel("取消")
        dialog.setBtnConfirm("前往登录")
    }

    /**
     * 判断是否有权限
     */
    fun isHasPermissions(permissions: Array<out String>): Boolean {
        // XXPermissions.isGranted returns true only when every permission in the array is granted.
        return XXPermissions.isGranted(this, permissions)
    }

    /**
     * 申请权限
     * @param permissions
     */
    fun hasRequestPermissions(permissions: Array<out String>) {
        // The activity itself is passed as the OnPermissionCallback, so results arrive in
        // onGranted and onDenied below.
        XXPermissions.with(this)
            .permission(permissions).request(this)
    }

    /**
     * Empty by default, so subclasses override it to act once permissions are granted.
     */
    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
    }

    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
        HHLog.e("ProAct>>>>>>>>拒绝了权限")
    }

    /**发送广播刷新[我的圈子]*/
    fun sendRefreshCircleBroadcast() {
        // Only receivers registered for the action string "refreshCircleRecevier", spelled as it
        // stands, receive this broadcast.
        sendBroadcast(Intent("refreshCircleRecevier"))
    }

    /**
     * 切换Fragment
     * @param layout 切换的容器ID
     * @param fragment 要展示的Fragment
     */
    fun replaceContainerFragement(layout: Int, fragment: Fragment?) {
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        // commitAllowingStateLoss lets the replace go through even after state is saved, but that
        // change can be lost on restore. A null fragment throws at the !! assertion.
        transaction.replace(layout, fragment!!).commitAllowingStateLoss()
    }

    /**
     * Get请求
     * @param url:接口
     * @param params:参数
     */
    open fun onGetRequestAction(
        url: String,
        params: HttpParams,
        callback: IRequestCallback?
    ) {
        // tag(this) ties the request to this activity, so onCancelRequest can cancel it by tag.
        OkGo.get<String>(url).tag(this).params(params).execute(object :
            BaseCallback() {
            override fun onSuccess(response: Response<String>) {
                // The body is formatted and logged on a separate thread, so formatting a large
                // body stays off the callback thread.
                Thread {
                    HHLog.e(
                        url + ">>>result：" + JsonFormat.format(
                            response.body()
                        )
                    )
                }.start()
                // With a null callback the request only logs its result, and requestResultData is
                // skipped.
                if (null != callback) {
                    requestResultData(response, callback)
                }
            }

            override fun onError(response: Response<String>) {
                HHLog.e(url + ">>>errorCode:" + response.code() + "，errorMessage：" + response.message())
                if (callback != null) {
                    var resObj: JSONObject? = null
                    // An error with no body shows the network-error toast. A body that parses as
                    // JSON goes to onRequestError, and an unparseable body also shows the toast.
                    if (null == response.body()) {
                        //返回为空
                        showToast(getString(R.string.network_error))
                    } else {
                        resObj = try { JSONObject(response.body()) } catch (e: JSONException) { null }
                        if (resObj != null) callback.onRequestError(resObj) else showToast(getString(R.string.network_error))
                    }

                }
            }

            override fun onFinish() {
                // OkGo calls onFinish after either onSuccess or onError, so loading is hidden and
                // onRequestFinish runs in both cases.
                hideLoading()
                if (null != callback) {
                    callback.onRequestFinish()
                }
            }
        })
    }

    /**
     * Post请求方法
     * @param url:接口
     * @param params:参数
     */
    open fun onPostRequestAction(
        url: String,
        params: HttpParams,
        callback: IRequestCallback?
    ) {
        // Same success, error and finish flow as the GET method, but params are sent in the POST
        // body.
        OkGo.post<String>(url).tag(this).params(params).execute(object :
            BaseCallback() {
            override fun onSuccess(response: Response<String>) {
                Thread {
                    HHLog.e(
                        url + ">>>result：" + JsonFormat.format(
                            response.body()
                        )
                    )
                }.start()
                if (null != callback) {
                    requestResultData(response, callback)
                }
            }

            override fun onError(response: Response<String>) {
                HHLog.e(url + ">>>errorCode:" + response.code() + "，errorMessage：" + response.message())
                if (callback != null) {
                    var resObj: JSONObject? = null
                    if (null == response.body()) {
                        //返回为空
                        showToast(getString(R.string.network_error))
                    } else {
                        resObj = try { JSONObject(response.body()) } catch (e: JSONException) { null }
                        if (resObj != null) callback.onRequestError(resObj) else showToast(getString(R.string.network_error))
                    }

                }
            }

            override fun onFinish() {
                hideLoading()
                if (null != callback) {
                    callback.onRequestFinish()
                }
            }
        })
    }

    /**
     * Post.json请求方法
     * @param url:接口
     * @param params:参数
     */
    open fun onPostRequest2JsonAction(
        url: String,
        params: Map<String, Any>,
        callback: IRequestCallback?
    ) {
        // The map is serialized to a JSON string with Gson and sent as the raw request body
        // instead of form fields.
        OkGo.post<String>(url).tag(this).upJson(Gson().toJson(params))
            .execute(object : BaseCallback() {
                override fun onSuccess(response: Response<String>) {
                    Thread {
                        HHLog.e(
                            url + ">>>result：" + JsonFormat.format(
                                response.body()
                            )
                        )
                    }.start()
                    if (null != callback) {
                        requestResultData(response, callback)
                    }
                }

                override fun onError(response: Response<String>) {
                    HHLog.e(url + ">>>errorCode:" + response.code() + "，errorMessage：" + response.message())
                    if (callback != null) {
                        var resObj: JSONObject? = null
                        if (null == response.body()) {
                            //返回为空
                            showToast(getString(R.string.network_error))
                        } else {
                            resObj = try { JSONObject(response.body()) } catch (e: JSONException) { null }
                            if (resObj != null) callback.onRequestError(resObj) else showToast(getString(R.string.network_error))
                        }

                    }
                }

                override fun onFinish() {
                    hideLoading()
                    if (null != callback) {
                        callback.onRequestFinish()
                    }
                }
            })
    }

    /**
     * 上传文件
     * @param url
     * @param filePath
     * @param callback
     */
    open fun onRequestUploadFileAction(
        url: String,
        filePath: String,
        callback: IRequestCallback
    ) {
        HHLog.e("上传文件地址：" + filePath)
        val uploadFile = File(filePath)
        // When the file is missing, a toast is shown and onRequestFinish is called at once,
        // without sending any request.
        if (!uploadFile.exists()) {
            showToast("文件地址有误")
            callback.onRequestFinish()
            return
        }
        val fileList: MutableList<File> = ArrayList()
        fileList.add(uploadFile)
        val params = HttpParams()
        // The single file is sent under the form field "file".
        params.putFileParams("file", fileList)
        // isMultipart(true) forces a multipart form body for the upload.
        OkGo.post<String>(url).params(params).tag(this@ProAct).isMultipart(true)
            .execute(object : BaseCallback() {
                override fun onSuccess(response: Response<String>) {
                    Thread {
                        HHLog.e(
                            url + ">>>上传文件：" + JsonFormat.format(
                                response.body()
                            )
                        )
                    }.start()
                    if (null != callback) {
                        requestResultData(response, callback)
                    }
                }

                override fun onError(response: Response<String>) {
                    HHLog.e("上传文件>>>onError：" + response.message())
                    if (callback != null) {
                        var resObj: JSONObject? = null
                        if (null == response.body()) {
                            //返回为空
                            showToast(getString(R.string.network_error))
                        } else {
                            resObj = try { JSONObject(response.body()) } catch (e: JSONException) { null }
                            if (resObj != null) callback.onRequestError(resObj) else showToast(getString(R.string.network_error))
                        }

                    }
                }

                override fun onFinish() {
                    if (null != callback) {
                        callback.onRequestFinish()
                    }
                }
            })
    }

    /**
     * 处理返回的数据
     * @param response:返回
     * @param callback:回调
     */
    private fun requestResultData(response: Response<String>, callback: IRequestCallback) {
        try {
            // If the body fails to parse, the stack trace is only printed. The callback then gets
            // neither success nor error, though onFinish still calls onRequestFinish.
            val resObj = JSONObject(response.body())
            // optInt gives 0 when "code" is missing or not numeric. For example, {"msg":"x"} with
            // no code lands in the 0/201 failure branch, while any other code, such as 200,
            // reaches onRequestSuccess.
            val code: Int = resObj.optInt("code")
            val msg: String = resObj.optString("msg")
            //返回205[登录过期]或401[未登录]
            when (code) {
                // For codes 205 and 401, loading is hidden and the login dialog is shown, and the
                // callback is not notified at all.
                205,
                401 -> {
                    hideLoading()
                    showLoginDialog()
                }
                //请求失败
                0, 201 -> {
                    // For codes 0 and 201, the server's msg is shown as a toast before the whole
                    // object is passed to onRequestError.
                    showToast(msg)
                    callback.onRequestError(resObj)
                }
                //OK
                else -> callback.onRequestSuccess(msg, resObj)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }


    /**
     * 取消请求
     */
    open fun onCancelRequest() {
        // Cancels every OkGo request carrying this activity as its tag, which covers all four
        // request methods above.
        OkGo.getInstance().cancelTag(this);
    }

    override fun onDestroy() {
        super.onDestroy()
        // Requests still pending when the activity is destroyed are cancelled by tag.
        onCancelRequest()
    }
}
