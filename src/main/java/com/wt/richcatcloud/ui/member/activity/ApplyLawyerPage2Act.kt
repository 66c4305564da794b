/*
 * Second step of the lawyer application: it collects personal and licence details, lets the user
 * pick one licence photo, and validates every field when Submit is tapped. Page one's data arrives
 * as a JSON string in the "contentObj" extra, which also supplies the avatar path. Submission runs
 * as a strict chain: upload the avatar, then upload the licence photo, then post the fields from
 * both pages. Each step starts only from the previous step's success callback. State shared
 * between the click handlers, the picker result and the chain lives in the mSelectSexObj,
 * mPracticePath, mHeaderPath, mHeaderUrl and mPracticeUrl fields.
 */
package com.wt.richcatcloud.ui.member.activity

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.ImageView
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.PermissionPageManagement
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.BaseSDPath
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.utils.bga.BGAPhotoPickerActivity
import com.wt.richcatcloud.utils.dialog.ListDialog
import com.wt.richcatcloud.utils.dialog.PhotoDialog
import com.wt.richcatcloud.utils.dialog.TipsDialog
import java.io.File
import org.json.JSONObject

/**
 * 申请上线 - 第二步
 */
class ApplyLawyerPage2Act: ProAct(), PhotoDialog.OnClick {

    /**
     * Request code used by both picker launches in click() and matched again in onActivityResult.
     */
    private val RC_CHOOSE_PHOTO = 1
    /**
     * Camera and storage permissions checked before the photo dialog opens; the outcome of a
     * request comes back through onGranted or onDenied.
     */
    private val permissionsGroups = arrayOf(
        "android.permission.CAMERA",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.READ_EXTERNAL_STORAGE"
    )

    override fun getLayoutId(): Int = R.layout.act_apply_lawyer_page2
    override fun initListener() {
        findViewById<MediumTextView>(R.id.textSex).setOnClickListener {
            showSexDialog()
        }
        findViewById<ImageView>(R.id.imgPractice).setOnClickListener {
            // If the permissions are already held, the dialog opens at once; otherwise a request
            // is made and onGranted opens the dialog later.
            if (isHasPermissions(permissionsGroups)){
                showPhotoDialog()
            }else{
                hasRequestPermissions(permissionsGroups)
            }
        }
        findViewById<MediumTextView>(R.id.btnSubmit).setOnClickListener {
            // Checks run in field order, so only the first empty field gets a toast; text is not
            // trimmed, so whitespace-only input passes.
            if (getUserName().isEmpty()){
                showToast("请输入姓名")
                return@setOnClickListener
            }
            if (mSelectSexObj == null){
                showToast("请选择性别")
                return@setOnClickListener
            }
            if (getSchool().isEmpty()){
                showToast("请输入毕业院校")
                return@setOnClickListener
            }
            if (getAcademic().isEmpty()){
                showToast("请输入学位")
                return@setOnClickListener
            }
            if (getTime().isEmpty()){
                showToast("请输入服务时间")
                return@setOnClickListener
            }
            if (getAddress().isEmpty()){
                showToast("请输入办公地址")
                return@setOnClickListener
            }
            if (getPracticeCode().isEmpty()){
                showToast("请输入执业证号")
                return@setOnClickListener
            }
            if (getPracticeTime().isEmpty()){
                showToast("请输入执业证时间")
                return@setOnClickListener
            }
            // mPracticePath is set only in onActivityResult, so this requires a photo to have been
            // picked.
            if (mPracticePath.isEmpty()){
                showToast("请上传执业证照")
                return@setOnClickListener
            }
            if (getPracticeCompany().isEmpty()){
                showToast("请输入执业单位")
                return@setOnClickListener
            }

            // Chain order is avatar upload, then licence upload, then onSubmitAction; each step is
            // reached only from the previous step's success callback.
            uploadHeaderAction()
        }
    }

    override fun initData() {
        HHLog.e("第一页内容：${getContentObject()}")
        // The avatar path comes from page one's JSON and is not checked by the Submit validation;
        // a missing key yields "" from optString.
        mHeaderPath = getContentObject().optString("headerPath")
    }

    override fun initView() {
        setTitle("律师上线")
    }

    /** 性别选择  */
    private var mSelectSexObj: JSONObject? = null
    var mSexDialog: ListDialog? = null
    /**
     * Built lazily on first use and then reused, so the option list and title are set only once.
     */
    private fun showSexDialog(){
        if (mSexDialog == null){
            // The list index becomes the id (0, 1, 2), so picking the second entry stores id 1,
            // which is later sent as "sex".
            val data = arrayListOf("保密","男","女")
            val list = ArrayList<JSONObject>()
            for (i in data.indices){
                val obj = JSONObject()
                obj.put("id",i)
                obj.put("title",data[i])
                list.add(obj)
            }
            mSexDialog = ListDialog(this, object : ListDialog.OnClick {
                override fun onConfirmClick(brand: JSONObject) {
                    // This object supplies both the visible label and the id sent on submit; once
                    // it is non-null, the sex check on Submit passes.
                    mSelectSexObj = brand
                    findViewById<MediumTextView>(R.id.textSex).text = brand.optString("title")
                }
            })
            // On the first open, the title and data are applied after show(); later opens only
            // re-show the already populated dialog.
            mSexDialog!!.show()
            mSexDialog!!.setTipsTitle("选择性别")
            mSexDialog!!.setDataList(list,0)
        }else{
            mSexDialog!!.show()
        }
    }

    /**
     * 执业证照选择弹窗
     */
    var mPhotoDialog: PhotoDialog? = null
    /**
     * Created once with this activity as its OnClick listener, so the dialog's taps arrive in
     * click().
     */
    private fun showPhotoDialog(){
        if (mPhotoDialog == null){
            mPhotoDialog = PhotoDialog(getContext(),this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    /**
     * A partial grant does nothing, so the user has to tap the image again.
     */
    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
        if (all) {
            showPhotoDialog()
        }
    }

    /**
     * Any denial shows a tip dialog; only its confirm button leads to the app's settings page.
     */
    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
        val tipsDialog = TipsDialog(getContext(), object : TipsDialog.OnClick{
            override fun click(view: View?) {
                if (view!!.id == R.id.btnConfirm){
                    PermissionPageManagement.goToSetting(this@ApplyLawyerPage2Act)
                }
            }
        })
        tipsDialog.show()
        tipsDialog.setTextTitle("温馨提示")
        tipsDialog.setTextTips("请在设置-应用-富猫云律-权限管理中开启相机和存储权限，否则可能会影响功能体验")
        tipsDialog.setBtnConfirm("去设置")
        tipsDialog.setBtnCancel("取消")
    }

    /**
     * Both branches open the same picker with a limit of one photo and the same request code; only
     * the camera branch also sets takePhotoAction(true).
     */
    override fun click(view: View) {
        when(view!!.id){
            R.id.textCamera -> {
                val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
                startActivityForResult(
                    BGAPhotoPickerActivity.IntentBuilder(getContext())
                        .cameraFileDir( takePhotoDir)
                        .maxChooseCount(1)
                        .selectedPhotos(null)
                        .pauseOnScroll(false)
                        .takePhotoAction(true)
                        .build(),
                    RC_CHOOSE_PHOTO)
            }
            R.id.textPhoto -> {
                val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
                startActivityForResult(
                    BGAPhotoPickerActivity.IntentBuilder(getContext())
                        .cameraFileDir( takePhotoDir)
                        .maxChooseCount(1)
                        .selectedPhotos(null)
                        .pauseOnScroll(false)
                        .build(),
                    RC_CHOOSE_PHOTO)
            }
        }
    }

    var mPracticePath = ""
    /**
     * Only a RESULT_OK return for RC_CHOOSE_PHOTO is handled; the first selected path replaces any
     * earlier choice and is shown in imgPractice.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RC_CHOOSE_PHOTO -> {
                    val list = BGAPhotoPickerActivity.getSelectedPhotos(data)
                    if (list != null){
                        mPracticePath = list[0]
                        ImageUtil.getInstance().loadImage(this,findViewById(R.id.imgPractice),mPracticePath)
                    }
                }
            }
        }
    }

    /** 参数 */
    private fun getContentObject(): JSONObject {
        // Requires the "contentObj" extra; the JSON is parsed again on every call, from both
        // initData and onSubmitAction.
        return JSONObject(intent.extras!!.getString("contentObj",""))
    }
    /**
     * These getters read the current text on each call, so both validation and submit see the
     * latest edits.
     */
    private fun getUserName(): String {
        return findViewById<MediumEditView>(R.id.editUserName).text.toString()
    }
    private fun getSchool(): String {
        return findViewById<MediumEditView>(R.id.editSchool).text.toString()
    }
    private fun getAcademic(): String {
        return findViewById<MediumEditView>(R.id.editAcademic).text.toString()
    }
    private fun getTime(): String {
        return findViewById<MediumEditView>(R.id.editTime).text.toString()
    }
    private fun getAddress(): String {
        return findViewById<MediumEditView>(R.id.editAddress).text.toString()
    }
    private fun getPracticeCode(): String {
        return findViewById<MediumEditView>(R.id.editPracticeCode).text.toString()
    }
    private fun getPracticeTime(): String {
        return findViewById<MediumEditView>(R.id.editPracticeTime).text.toString()
    }
    private fun getPracticeCompany(): String {
        return findViewById<MediumEditView>(R.id.editPracticeCompany).text.toString()
    }

    /** 头像 & 上传资料 */
    var mHeaderPath = ""
    /**
     * Filled from the avatar upload's data.fullurl and sent as "headimg".
     */
    var mHeaderUrl = ""
    /**
     * Filled from the licence upload's data.fullurl and sent as "license_img".
     */
    var mPracticeUrl = ""

    /**
     * 上传头像
     */
    private fun uploadHeaderAction() {
        showLoading("", false, true)
        onRequestUploadFileAction(HttpUrls.UPLOAD_FILE_URL, mHeaderPath, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Expects a response shaped like {"data":{"fullurl":...}} and takes the URL from
                // it.
                val dataObj = jsonObject!!.optJSONObject("data")
                mHeaderUrl = dataObj!!.optString("fullurl")
                HHLog.w("头像传完了：$mHeaderUrl")
                // Moves to the next step only on success; the error and finish callbacks are
                // empty, so the chain stops there.
                uploadPracticePhotoAction()
            }
            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    /**
     * 上传执业证照
     */
    private fun uploadPracticePhotoAction() {
        showLoading("", false, true)
        onRequestUploadFileAction(HttpUrls.UPLOAD_FILE_URL, mPracticePath, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Same response shape as the avatar upload; a success here triggers the final
                // submission.
                val dataObj = jsonObject!!.optJSONObject("data")
                mPracticeUrl = dataObj!!.optString("fullurl")
                HHLog.w("执业证照传完了：$mPracticeUrl")

                /** 提交 */
                onSubmitAction()
            }
            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }

    /**
     * 提交审核
     */
    private fun onSubmitAction() {
        showLoading("", false, true)

        /** 第一页 */
        val params1 = getContentObject()

        /** 第二页 */
        val params = HttpParams()
        // Page-one keys are mapped to server keys, for example lawyerName to nickname and brandId
        // to type1; a missing key is sent as "".
        params.put("nickname",params1.optString("lawyerName"))
        params.put("mobile",params1.optString("lawyerMobile"))
        params.put("headimg",mHeaderUrl)
        params.put("job",params1.optString("lawyerPoste"))
        params.put("province_id",params1.optString("provinceId"))
        params.put("city_id",params1.optString("cityId"))
        params.put("area_id",params1.optString("areaId"))
        params.put("type1",params1.optString("brandId"))
        params.put("type2",params1.optString("childId"))
        params.put("field_info",params1.optString("lawyerField"))
        params.put("content",params1.optString("lawyerBrief"))

        // Page-two values are read fresh from the inputs at submit time.
        params.put("realname",getUserName())
        // Non-null here because Submit refuses to start the chain until a sex has been chosen; the
        // value sent is 0, 1 or 2.
        params.put("sex",mSelectSexObj!!.optInt("id"))
        params.put("school",getSchool())
        params.put("degree",getAcademic())
        params.put("address",getAddress())
        params.put("license_no",getPracticeCode())
        params.put("license_time",getPracticeTime())
        // Always sent as the constant "0"; it does not come from any input.
        params.put("license_year","0")
        params.put("license_img",mPracticeUrl)
        params.put("service_time",getTime())
        // The typed company text is sent under "unit_id".
        params.put("unit_id",getPracticeCompany())

        /** 网络请求 */
        onPostRequestAction(HttpUrls.LAWYER_APPLY_URL,params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                showToast(msg)
                // Closes the page-one activity, then finishes this one after 500 ms through a
                // Handler on the current thread's Looper.
                closeActivity(ApplyLawyerPage1Act::class.java)
                Handler().postDelayed({
                    finish()
                },500)
            }
            override fun onRequestError(resObj: JSONObject?) {}
            override fun onRequestFinish() {}
        })
    }
}
