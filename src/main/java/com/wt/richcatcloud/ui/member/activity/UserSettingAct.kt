/*
 * A settings screen that shows the user's avatar, nickname, cache size and app version, and lets
 * the user change the avatar or nickname, clear the cache, log out or cancel the account, and open
 * the agreement and privacy pages. An avatar change runs through a permission check, PhotoDialog,
 * the photo picker, onActivityResult, an upload and then editUserInfoAction. A nickname change
 * goes straight to editUserInfoAction. mHeaderUrl and mNickName hold the pending edits between
 * these steps. Each successful edit clears them and reloads the user info, which setUserInfo
 * writes back into the views.
 */
package com.wt.richcatcloud.ui.member.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.RelativeLayout

import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.lzy.okgo.OkGo
import com.lzy.okgo.model.HttpHeaders
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.PermissionPageManagement
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.config.Configs
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.BaseSDPath
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.login.LoginPhoneAct
import com.wt.richcatcloud.utils.bga.BGAPhotoPickerActivity
import com.wt.richcatcloud.utils.dialog.NickNameDialog
import com.wt.richcatcloud.utils.dialog.PhotoDialog
import com.wt.richcatcloud.utils.dialog.TipsDialog
import com.wt.richcatcloud.utils.helper.DataCleanHelper

import java.io.File

import org.json.JSONObject

/**
 * Implementing PhotoDialog.OnClick routes the camera and gallery buttons of the shared photo
 * dialog into click(view) below.
 */
class UserSettingAct : ProAct() ,PhotoDialog.OnClick{

    /**
     * Created on the first showPhotoDialog call and then reused, so later avatar taps show the
     * same dialog instance.
     */
    var mPhotoDialog:PhotoDialog? = null

    /**
     * Both the camera and gallery intents use this one request code, so onActivityResult treats
     * them alike.
     */
    private val RC_CHOOSE_PHOTO = 1 //相册
    /**
     * The avatar tap opens the photo dialog only when all three of these are held; otherwise it
     * requests them and continues in onGranted or onDenied.
     */
    private val permissionsGroups = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * Pending avatar URL and nickname. editUserInfoAction sends only the non-empty ones, and both
     * are reset to "" after a successful edit.
     */
    var mHeaderUrl:String = ""
    var mNickName:String = ""

    override fun getLayoutId(): Int {
        return R.layout.act_user_setting
    }

    override fun initView() {
        setTitle("设置")
    }

    override fun initListener() {
        findViewById<BGAImageView>(R.id.imgHeader).setOnClickListener {
            if (isHasPermissions(permissionsGroups)){
                showPhotoDialog()
            }else{
               hasRequestPermissions(permissionsGroups)
            }
        }

        findViewById<RelativeLayout>(R.id.nickNameLayout).setOnClickListener {
            val dialog = NickNameDialog(getContext(), object : NickNameDialog.OnClick {
                override fun click(view: View?, str: String) {
                    // Only the confirm button acts, and an empty entry is ignored, so no request
                    // is sent for a blank nickname.
                    if (view!!.id == R.id.btnConfirm){
                        if (str.isNotEmpty()){
                            // The label changes before the server replies. The reload after a
                            // successful edit then replaces it with the server's nickname.
                            findViewById<MediumTextView>(R.id.textNickName).text = str
                            mNickName = str
                            editUserInfoAction()
                        }
                    }
                }
            })
            dialog.show()
            dialog.setTipsTitle("更改昵称")
            dialog.setEditHint("请输入")
            // Prefills the input with the nickname currently on screen.
            dialog.setEditText(findViewById<MediumTextView>(R.id.textNickName).text.toString())
        }

        findViewById<RelativeLayout>(R.id.securityLayout).setOnClickListener {
            onIntent(UserSecurityAct::class.java)
        }

        findViewById<RelativeLayout>(R.id.agreementLayout).setOnClickListener {
            val bundle = Bundle()
            // The agreement and privacy rows open the same WebViewAct and differ only in the
            // "type" value: 1 here, 2 below.
            bundle.putInt("type",1)
            onIntent(WebViewAct::class.java,bundle)
        }

        findViewById<RelativeLayout>(R.id.privacyLayout).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type",2)
            onIntent(WebViewAct::class.java,bundle)
        }

        findViewById<RelativeLayout>(R.id.cacheLayout).setOnClickListener {
            showCleanCacheDialog()
        }

        findViewById<MediumTextView>(R.id.btnLoginOut).setOnClickListener {
            showLoginOutDialog()
        }

        findViewById<RelativeLayout>(R.id.cancellationLayout).setOnClickListener {
            showCancellationDialog()
        }
    }

    override fun initData() {
        // getTotalCache returns "" if the helper throws, which leaves the label blank.
        val cache_size = getTotalCache()
        HHLog.w("清除前缓存大小："+cache_size)
         findViewById<MediumTextView>(R.id.textCacheSize).text = cache_size
        findViewById<MediumTextView>(R.id.textVersionName).text = "V"+getVersionname()
        // The loading indicator is shown before the user-info request starts.
        showLoading("")
        loadUserInfoAction()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed picker results, and any other request code, are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == RC_CHOOSE_PHOTO) {
                // The picker is built with maxChooseCount(1), so the first entry is the photo the
                // user chose.
                val photos = BGAPhotoPickerActivity.getSelectedPhotos(data)
                if(photos != null){
                    HHLog.e("头像地址："+photos[0])
                    onUploadHeaderAction(photos[0])
                }
            }
        }
    }

    /**
     * Returns the package versionName, or a fixed fallback text if the lookup throws. The label
     * therefore shows "V" plus one of the two.
     */
    private fun getVersionname():String{
        return try {
            val manager = this.packageManager
            val info = manager.getPackageInfo(this.packageName, 0)
            info.versionName
        } catch (e: Exception) {
            e.printStackTrace()
            "无法获取到版本号"
        }
    }

    /**
     * 统计缓存大小
     */
    private fun getTotalCache():String{
        return try {
             DataCleanHelper.getTotalCacheSize(this)
        }catch (e:Exception){
            e.printStackTrace()
            ""
        }
    }

    private fun showCleanCacheDialog(){
        val dialog = TipsDialog(getContext(),object : TipsDialog.OnClick{
            override fun click(view: View?) {
                if (view!!.id == R.id.btnConfirm){
                    // The cache is cleared right after the loading indicator appears. After a
                    // fixed 1000 ms delay on the main-thread Handler, the size is recomputed and
                    // the label updated.
                    showLoading("",false,true)
                    DataCleanHelper.clearAllCache(this@UserSettingAct.getContext())
                    Handler().postDelayed({
                        hideLoading()
                        val cache_size = getTotalCache()
                        HHLog.w("清除后缓存大小："+cache_size)
                        findViewById<MediumTextView>(R.id.textCacheSize).text = cache_size
                    },1000)
                }
            }
        })
        dialog.show()
        dialog.setTextTips("是否确定清除缓存?\n清除缓存后可能造成app使用上的不便。")
        dialog.setBtnCancel("取消")
        dialog.setBtnConfirm("清除")
    }

    private fun showLoginOutDialog(){
        val dialog = TipsDialog(getContext(),object : TipsDialog.OnClick{
            override fun click(view: View?) {
                if (view!!.id == R.id.btnConfirm){
                    // SPUtils.clear wipes every stored value, so the first-launch and login flags
                    // are written back explicitly afterwards, both as false.
                    SPUtils.clear()
                    SPUtils.put(Configs.Keys.isFirstLaunch(),false)
                    SPUtils.put(Configs.Keys.isLogin(),false)
                    // Replaces the common token header with an empty value, so later OkGo requests
                    // carry an empty token.
                    OkGo.getInstance().addCommonHeaders(HttpHeaders("token",""))
                    // Other activities are closed and the login screen is started. This activity
                    // finishes 500 ms later on the main-thread Handler.
                    closeAllactivity(this@UserSettingAct)
                    onIntent(LoginPhoneAct::class.java)
                    Handler().postDelayed({
                        finish()
                    },500)
                }
            }
        })
        dialog.show()
        dialog.setTextTips("确定要退出登录吗？")
        dialog.setBtnCancel("取消")
        dialog.setBtnConfirm("确定")
    }

    private fun showCancellationDialog(){
        val dialog = TipsDialog(getContext(),object : TipsDialog.OnClick{
            override fun click(view: View?) {
                if (view!!.id == R.id.btnConfirm){
                    // Confirming runs the same local sequence as logout: clear preferences, reset
                    // the flags, blank the token, then switch to the login screen. Only the prompt
                    // text differs.
                    SPUtils.clear()
                    SPUtils.put(Configs.Keys.isFirstLaunch(),false)
                    SPUtils.put(Configs.Keys.isLogin(),false)
                    OkGo.getInstance().addCommonHeaders(HttpHeaders("token",""))
                    closeAllactivity(this@UserSettingAct)
                    onIntent(LoginPhoneAct::class.java)
                    Handler().postDelayed({
                        finish()
                    },500)
                }
            }
        })
        dialog.show()
        dialog.setTextTips("注销后所有该账号对应行为和内容都将清空，不可恢复，是否注销账号？")
        dialog.setBtnCancel("取消")
        dialog.setBtnConfirm("确定")
    }

    private fun showPhotoDialog(){
        // Outside touches are enabled only once, when the dialog is first created.
        if (mPhotoDialog == null){
            mPhotoDialog = PhotoDialog(getContext(),this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    /**
     * Reached after the permission request from the avatar click. It opens the same dialog as the
     * already-granted path, once every requested permission is granted.
     */
    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
        // Partial grants do nothing here. The dialog opens only when every requested permission
        // was granted.
        if (all){
            showPhotoDialog()
        }
    }

    /**
     * Any denial, whatever the value of never, shows a prompt whose confirm button opens the app's
     * settings page.
     */
    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
        val dialog = TipsDialog(getContext(),object : TipsDialog.OnClick{
            override fun click(view: View?) {
                if (view!!.id == R.id.btnConfirm){
                    PermissionPageManagement.goToSetting(this@UserSettingAct)
                }
            }
        })
        dialog.show()
        dialog.setTextTitle("温馨提示")
        dialog.setTextTips("请在设置-应用-富猫云律-权限管理中开启相机和存储权限，否则可能会影响功能体验")
        dialog.setBtnConfirm("去设置")
        dialog.setBtnCancel("取消")
    }

    /**
     * Both branches dismiss the photo dialog and start the picker for one photo with the same
     * camera directory. Only the camera branch adds takePhotoAction(true). The result returns
     * through onActivityResult under RC_CHOOSE_PHOTO.
     */
    override fun click(view: View) {
        if (view!!.id == R.id.textCamera){
            mPhotoDialog!!.dismiss()
            val fileDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val photoPickerIntent =
                BGAPhotoPickerActivity.IntentBuilder(getContext()).cameraFileDir(fileDir) // 拍照后照片的存放目录
                    .maxChooseCount(1) // 图片选择张数的最大值
                    .selectedPhotos(null) // 当前已选中的图片路径集合
                    .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                    .takePhotoAction(true)
                    .build()
            startActivityForResult(photoPickerIntent, RC_CHOOSE_PHOTO)
        }else if(view.id == R.id.textPhoto){
            mPhotoDialog!!.dismiss()
            val fileDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val photoPickerIntent =
                BGAPhotoPickerActivity.IntentBuilder(getContext()).cameraFileDir(fileDir) // 拍照后照片的存放目录
                    .maxChooseCount(1) // 图片选择张数的最大值
                    .selectedPhotos(null) // 当前已选中的图片路径集合
                    .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                    .build()
            startActivityForResult(photoPickerIntent, RC_CHOOSE_PHOTO)
        }
    }

    /**
     * optString yields "" for missing fields, so a missing avatar falls back to the user_head
     * placeholder image and a missing nickname clears the label.
     */
    private fun setUserInfo(objValue:JSONObject){
        ImageUtil.getInstance().loadImage(this,findViewById<BGAImageView>(R.id.imgHeader),
            objValue.optString("avatar"),R.mipmap.user_head)
        findViewById<MediumTextView>(R.id.textNickName).text = objValue.optString("nickname")
    }

    /**
     * 请求用户基本信息
     */
    private fun loadUserInfoAction() {
        val params = HttpParams()
        onPostRequestAction(HttpUrls.USER_INFO_URL,params,object : IRequestCallback{
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // The response is expected to nest the profile under data.userinfo. Errors and the
                // finish callback are ignored.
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

    /**
     * 上传头像
     */
    private fun onUploadHeaderAction(filePath:String){
        // The uploaded file's "fullurl" becomes the pending avatar. It is displayed at once and
        // then submitted through editUserInfoAction.
        showLoading("",false,true)
        onRequestUploadFileAction(HttpUrls.UPLOAD_FILE_URL,filePath,object : IRequestCallback{
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val dataObj = jsonObject!!.optJSONObject("data")
                // Any nickname still pending in mNickName is submitted together with this avatar
                // in the same edit request.
                mHeaderUrl = dataObj!!.optString("fullurl")
                ImageUtil.getInstance().loadImage(getContext(),findViewById<BGAImageView>(R.id.imgHeader),
                    mHeaderUrl)
                editUserInfoAction()
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * 更新用户信息
     */
    fun editUserInfoAction(){
        val params = HttpParams()
        // Only the non-empty pending fields are sent. For example, after a nickname change with no
        // upload, mHeaderUrl is "", so the params hold just nickname.
        if (mHeaderUrl.isNotEmpty()){
            params.put("avatar",mHeaderUrl)
        }
        if (mNickName.isNotEmpty()){
            params.put("nickname",mNickName)
        }
        // On error the pending values are kept. If a nickname edit of "Tom" fails, a later avatar
        // upload sends both avatar and nickname "Tom".
        onPostRequestAction(HttpUrls.USER_INFO_EDIT_URL,params,object : IRequestCallback{
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Resetting both fields keeps later edits from resending old values. The reload
                // then refreshes the avatar and nickname from the server.
                mHeaderUrl = ""
                mNickName = ""
                loadUserInfoAction()
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }
}
