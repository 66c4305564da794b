/*
 * Collects a law firm's application, meaning storefront photos, a business license image, a permit
 * image, region, specialty field and text inputs, and submits it to the server. initData loads the
 * region and field lists once, and two dialogs reuse them. Image taps go through a permission
 * check, then PhotoDialog, then click() and the picker, and onActivityResult files the result by
 * mChooseType. Submitting validates the form, then runs a callback chain in order: each storefront
 * photo in turn, then the license, then the permit, then the final POST. Each step starts only
 * from the previous step's success callback.
 */
package com.wt.richcatcloud.ui.member.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.view.View

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.PermissionPageManagement
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.BaseSDPath
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.utils.bga.BGALawFirmSortableNinePhotoLayout
import com.wt.richcatcloud.utils.bga.BGAPhotoPickerActivity
import com.wt.richcatcloud.utils.dialog.CityThreeStageDialog
import com.wt.richcatcloud.utils.dialog.FieldTwoStageDialog
import com.wt.richcatcloud.utils.dialog.PhotoDialog
import com.wt.richcatcloud.utils.dialog.TipsDialog

import java.io.File

import kotlinx.android.synthetic.main.act_apply_law_firm.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * 功能：申请律所上线
 */
class ApplyLawFirmAct : ProAct(), BGALawFirmSortableNinePhotoLayout.Delegate, PhotoDialog.OnClick {

    /**
     * Index of the next storefront photo to upload. It is reset to 0 before the chain starts and
     * again after the last photo.
     */
    private var mIndex = 0
    /**
     * Records which slot the next picker result fills. It is set before the permission check, so
     * the value survives onGranted → showPhotoDialog → click → onActivityResult. Any value other
     * than 1 or 2 falls into the permit branch.
     */
    private var mChooseType = 0 //1:门头照，2,营业执照，3:许可证

    private var mCityDialog: CityThreeStageDialog? = null        //城市
    /**
     * Filled by loadCityListAction, which clears it before adding. While it is empty, tapping
     * textCity fetches the list instead of opening the dialog.
     */
    private var mCityList: ArrayList<JSONObject>? = null
    private var mFileDialog: FieldTwoStageDialog? = null      //选择领域
    /**
     * Field list. Its first entry is always a local "不限领域" object with id "0" and an empty
     * children array, followed by the server's entries.
     */
    private var mFileList: ArrayList<JSONObject>? = null

    /**
     * Created on first use and then reused for every image slot.
     */
    var mPhotoDialog: PhotoDialog? = null
    /**
     * The same three permissions guard all three image slots. Granting them leads to onGranted,
     * denying them leads to onDenied.
     */
    private val permissionsGroups = arrayOf(
        Manifest.permission.CAMERA,             //相机权限
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * These request codes let onActivityResult tell picker results apart from preview results.
     */
    private val RC_CHOOSE_PHOTO = 1   //选择，上传图片
    private val RC_PHOTO_PREVIEW = 2  //图片预览

    /**
     * Built up during upload as "url," for each photo, with the trailing comma removed at the end.
     * For example, two uploads give "a,b," and then "a,b".
     */
    private var mCoverUrls = ""           //门头照片
    /**
     * The local path chosen in the picker, checked for emptiness on submit. The matching Url field
     * is only filled after the upload succeeds.
     */
    private var mLicensePath = ""  //营业执照
    private var mLicenseUrl = ""    //营业执照

    private var mLicencePath = ""  //许可证
    private var mLicenceUrl = ""    //许可证

    /**
     * The three region objects are set together by the city dialog's confirm, and all three must
     * be non-null to submit.
     */
    private var mSelectProvinceObj: JSONObject? = null  //所在省
    private var mSelectCityObj: JSONObject? = null      //所在市
    private var mSelectAreaObj: JSONObject? = null      //所在区
    /**
     * Set by the field dialog. Their "title" values become field_info on submit.
     */
    private var mSelectBrandObj: JSONObject? = null     //选择领域
    private var mSelectChildObj: JSONObject? = null     //选择子领域

    override fun getLayoutId(): Int {
        return R.layout.act_apply_law_firm
    }

    override fun initView() {
        setTitle("律所上线")
        initBGASortableNinePhotoLayout()
        // The `!!` reads on these lists in click handlers and network callbacks depend on them
        // being created here.
        mCityList = ArrayList()
        mFileList = ArrayList()
    }

    override fun initListener() {
        textCity.setOnClickListener {
            // An empty list means the first load has not finished or returned nothing. Fetching
            // with isShow true opens the dialog once the list arrives.
            if (mCityList!!.size == 0) {
                loadCityListAction(true)
            } else {
                showCityDialog()
            }
        }
        //选择领域
        textField.setOnClickListener {
            if (mFileList!!.size == 0) {
                loadFieldListAction(true)
            } else {
                showFieldDialog()
            }
        }
        //选择营业执照
        imgLicense.setOnClickListener {
            // The slot is marked before permissions are checked, so a later grant still routes the
            // picked image here.
            mChooseType = 2
            if (!this.isHasPermissions(permissionsGroups)) {
                hasRequestPermissions(permissionsGroups)
            } else {
                showPhotoDialog()
            }
        }
        //选择许可证
        imgLicence.setOnClickListener {
            mChooseType = 3
            if (!this.isHasPermissions(permissionsGroups)) {
                hasRequestPermissions(permissionsGroups)
            } else {
                showPhotoDialog()
            }
        }
        //提交申请
        btnSubmit.setOnClickListener {
            // Checks run in form order. The first failure shows its toast and stops the submit.
            // Only the local image paths are checked here, because the URLs exist only after
            // upload.
            if (snpl_photos.getData().size == 0) {
                showToast("请选择律所门头照")
                return@setOnClickListener
            }
            if (getLawFirmName().length == 0) {
                showToast("请输入律所名称")
                return@setOnClickListener
            }
            if (mSelectProvinceObj == null || mSelectCityObj == null || mSelectAreaObj == null) {
                showToast("请选择执业地区")
                return@setOnClickListener
            }
            if (getAddress().length == 0) {
                showToast("请输入办公地址")
                return@setOnClickListener
            }

            if (mSelectBrandObj == null || mSelectChildObj == null) {
                showToast("请选择擅长领域")
                return@setOnClickListener
            }
            if (getBrief().length == 0) {
                showToast("请输入律所简介")
                return@setOnClickListener
            }
            if (mLicensePath.length == 0) {
                showToast("请选择律所营业执照")
                return@setOnClickListener
            }
            if (mLicencePath.length == 0) {
                showToast("请选择律所许可证")
                return@setOnClickListener
            }
            if (getMobile().length == 0) {
                showToast("请输入联系方式")
                return@setOnClickListener
            }
            if (getUserName().length == 0) {
                showToast("请输入联系人")
                return@setOnClickListener
            }
            // Clearing the accumulator and index keeps URLs from an earlier submit attempt out of
            // this one. The upload chain then starts at photo 0.
            mCoverUrls = ""
            mIndex = 0
            uploadCoverAction(0)
        }
    }

    override fun initData() {
        // Both lists are loaded with isShow false, so no dialog opens on its own at startup.
        showLoading("")
        loadCityListAction(false)
        loadFieldListAction(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Picker results are read only on RESULT_OK. Slot 1 appends every chosen path to the grid,
        // while slots 2 and 3 keep just the first path and show it in their ImageView.
        if (resultCode == Activity.RESULT_OK && requestCode == RC_CHOOSE_PHOTO) {
            val list = BGAPhotoPickerActivity.getSelectedPhotos(data)
            if (mChooseType == 1) {
                snpl_photos.addMoreData(list)
            } else {
                if (mChooseType == 2) {   //营业执照
                    if (list.size > 0) {
                        mLicensePath = list[0]
                        ImageUtil.getInstance()
                            .loadImage(this, imgLicense, mLicensePath)
                    }
                } else {    //许可证
                    if (list.size > 0) {
                        mLicencePath = list[0]
                        ImageUtil.getInstance()
                            .loadImage(this, imgLicence, mLicencePath)
                    }
                }
            }
        } else if (requestCode == RC_PHOTO_PREVIEW) {
            // Preview results are handled whatever the resultCode. The grid's contents are
            // replaced with the list the preview activity returns.
            snpl_photos.setData(BGAPhotoPickerPreviewActivity.getSelectedPhotos(data))
        }
    }

    // ---------------------------------------------------- 图片布局 ----------------------------------------------------
    /**
     * 初始化 BGALawFirmSortableNinePhotoLayout
     */
    private fun initBGASortableNinePhotoLayout() {
        // The grid is capped at nine. click() derives the picker limit from this cap minus the
        // current count, so 6 photos already in the grid allow 3 more.
        snpl_photos.setMaxItemCount(9)
        snpl_photos.setEditable(true)
        snpl_photos.setPlusEnable(true)
        snpl_photos.setSortable(true)
        snpl_photos.setDelegate(this)
    }

    /**
     *底部选择[拍照、相册]对话框
     */
    fun showPhotoDialog() {
        // The dialog is built once, closing on an outside touch, and later calls only show it
        // again.
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(getContext(), this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    /**
     * 选择城市对话框【省 市 区】
     */
    fun showCityDialog() {
        // The first call creates the dialog, shows it, then sets the title and passes mCityList
        // with index 0. Later calls only show the existing dialog without passing the list again.
        if (mCityDialog == null) {
            mCityDialog = CityThreeStageDialog(this,
                object : CityThreeStageDialog.OnClick {
                    override fun onConfirmClick(
                        oneObj: JSONObject,
                        twoObj: JSONObject,
                        threeObj: JSONObject
                    ) {
                        mSelectProvinceObj = oneObj
                        mSelectCityObj = twoObj
                        mSelectAreaObj = threeObj
                        // The province, city and district names are joined with no separator for
                        // display.
                        textCity.text = oneObj.optString("name") + twoObj.optString("name") + threeObj.optString("name")
                    }

                })
            mCityDialog!!.show()
            mCityDialog!!.setTipsTitle("执业城市")
            mCityDialog!!.setDataList(mCityList!!, 0)
        } else {
            mCityDialog!!.show()
        }
    }

    /**
     * 选择擅长领域
     */
    fun showFieldDialog() {
        if (mFileDialog == null) {
            mFileDialog = FieldTwoStageDialog(this, object : FieldTwoStageDialog.OnClick {
                override fun onConfirmClick(oneObj: JSONObject, twoObj: JSONObject) {
                    mSelectBrandObj = oneObj
                    mSelectChildObj = twoObj
                    // The display joins the two titles with "-", while onSubmitAction joins them
                    // with ",".
                    textField.text = oneObj.optString("title") + "-" + twoObj.optString("title")
                }

            })
            mFileDialog!!.show()
            mFileDialog!!.setTipsTitle("擅长领域")
            mFileDialog!!.setDataList(mFileList!!, 0)
        } else {
            mFileDialog!!.show()
        }
    }

    //添加图片
    override fun onClickAddNinePhotoItem(
        sortableNinePhotoLayout: BGALawFirmSortableNinePhotoLayout?,
        view: View?,
        position: Int,
        models: ArrayList<String>?
    ) {
        // The "+" cell targets the storefront grid (slot 1), and then follows the same permission
        // path as the license and permit images.
        mChooseType = 1
        if (!this.isHasPermissions(permissionsGroups)) {
            hasRequestPermissions(permissionsGroups)
        } else {
            showPhotoDialog()
        }
    }

    //删除图片
    override fun onClickDeleteNinePhotoItem(
        sortableNinePhotoLayout: BGALawFirmSortableNinePhotoLayout?,
        view: View?,
        position: Int,
        model: String?,
        models: ArrayList<String>?
    ) {
        // Removes the tapped item straight from the grid, with no confirmation.
        snpl_photos.removeItem(position)
    }

    //预览图片
    override fun onClickNinePhotoItem(
        sortableNinePhotoLayout: BGALawFirmSortableNinePhotoLayout?,
        view: View?,
        position: Int,
        model: String?,
        models: ArrayList<String>?
    ) {
        // The current grid list is passed as both the preview set and the selected set. The result
        // comes back under RC_PHOTO_PREVIEW and replaces the grid.
        startActivityForResult(
            BGAPhotoPickerPreviewActivity.IntentBuilder(getContext())
                .previewPhotos(models) // 当前预览的图片路径集合
                .selectedPhotos(models) // 当前已选中的图片路径集合
                .maxChooseCount(snpl_photos.getMaxItemCount()) // 图片选择张数的最大值
                .currentPosition(position) // 当前预览图片的索引
                .isFromTakePhoto(false) // 是否是拍完照后跳转过来
                .build(), RC_PHOTO_PREVIEW
        )
    }

    //交换图片
    override fun onNinePhotoItemExchanged(
        sortableNinePhotoLayout: BGALawFirmSortableNinePhotoLayout?,
        fromPosition: Int,
        toPosition: Int,
        models: ArrayList<String>?
    ) {
    }

    /**
     * 拍照、相册 选择
     */
    override fun click(view: View) {
        // z is true only for the camera button and is passed as takePhotoAction. Any other view in
        // the dialog opens the album picker.
        val z = view!!.id == R.id.textCamera
        // The grid slot may fill its remaining capacity, while the license and permit slots take a
        // single image.
        val maxChooseCount = if (mChooseType == 1) {
            snpl_photos.getMaxItemCount() - snpl_photos.getItemCount()
        } else {
            1
        }
        // Photos taken with the camera are written under BASE_ALBUM_IMG_PATH.
        val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
        startActivityForResult(
            BGAPhotoPickerActivity.IntentBuilder(getContext())
                .cameraFileDir(takePhotoDir) // 拍照后照片的存放目录
                .maxChooseCount(maxChooseCount) // 图片选择张数的最大值
                .selectedPhotos(null) // 当前已选中的图片路径集合
                .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                .takePhotoAction(z)
                .build(), RC_CHOOSE_PHOTO
        )
    }

    // ---------------------------------------------------- 动态权限管理 ----------------------------------------------------
    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
        // Opens the photo dialog directly. mChooseType, set before the request, decides which slot
        // the result fills.
        showPhotoDialog()
    }

    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
        // Only a tap on the btnConfirm view opens the app settings page. Any other view in the
        // tips dialog leaves the screen as it is.
        val tipsDialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {
                if (view!!.id == R.id.btnConfirm) {
                    PermissionPageManagement.goToSetting(this@ApplyLawFirmAct)
                }
            }
        })
        tipsDialog.show()
        tipsDialog.setTextTitle("温馨提示")
        tipsDialog.setTextTips("请在设置-应用-富猫云律-权限管理中开启相机和文件读写权限，否则可能会影响功能体验")
        tipsDialog.setBtnConfirm("去设置")
        tipsDialog.setBtnCancel("取消")
    }

    private fun getLawFirmName(): String {
        // Trimming makes whitespace-only input count as empty during validation, and the same
        // trimmed text is what gets submitted.
        return editLawFirmName.text.toString().trim()
    }

    private fun getAddress(): String {
        return editAddress.text.toString().trim()
    }

    private fun getBrief(): String {
        return editBrief.text.toString().trim()
    }

    private fun getMobile(): String {
        return editMobile.text.toString().trim()
    }

    private fun getUserName(): String {
        return editUserName.text.toString().trim()
    }

    // ---------------------------------------------------- 网络请求 ----------------------------------------------------
    /*获取 城市列表*/
    private fun loadCityListAction(isShow: Boolean) {
        val params = HttpParams()
        // Posts with no parameters and copies each object of the response's "data" array into
        // mCityList. isShow decides whether the dialog opens afterwards.
        onPostRequestAction(HttpUrls.GET_CITY_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val jsonArray = resObj!!.optJSONArray("data")
                mCityList!!.clear()
                for (i in 0 until jsonArray.length()) {
                    mCityList!!.add(jsonArray.optJSONObject(i))
                }
                if (isShow) {
                    showCityDialog()
                }
            }

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestFinish() {

            }

        })
    }

    //获取 领域列表
    private fun loadFieldListAction(isShow: Boolean) {
        val params = HttpParams()
        // Asks for type 1 categories. The list is read from data.recursion in the response.
        params.put("type", 1)
        onPostRequestAction(HttpUrls.CATEGORY_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val array = jsonObject!!.optJSONObject("data").optJSONArray("recursion")
                mFileList!!.clear()
                // The local "不限领域" entry is added before the server entries, so it is index 0 of
                // the list the dialog receives.
                val pOBJ = JSONObject()
                pOBJ.put("id", "0")
                pOBJ.put("title", "不限领域")
                pOBJ.put("children", JSONArray())
                mFileList!!.add(pOBJ)
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i)
                    mFileList!!.add(obj)
                }
                if (isShow) {
                    showFieldDialog()
                }
            }

            override fun onRequestFinish() {

            }

            override fun onRequestError(response: JSONObject?) {

            }

        })
    }

    /**
     * 提交文件
     */
    private fun uploadCoverAction(index: Int) {
        // Uploads one photo per call. On success the URL is appended, mIndex is incremented, and
        // the method calls itself with the new index. Three photos give three uploads, then the
        // else branch runs. The error callbacks are empty, so a failed upload ends the chain
        // there.
        if (index < snpl_photos.data.size) {
            // The grid's data is read as a list of local file paths.
            val filePath = snpl_photos.data[index] as String
            showLoading("", false, true)
            onRequestUploadFileAction(
                HttpUrls.UPLOAD_FILE_URL,
                filePath,
                object : IRequestCallback {
                    override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                        // The uploaded file's address is read from data.fullurl in the response.
                        val `object` = jsonObject!!.optJSONObject("data")!!
                        val imgUrl = `object`.optString("fullurl")
                        mCoverUrls += "$imgUrl,"
                        mIndex++
                        uploadCoverAction(mIndex)
                    }

                    override fun onRequestError(response: JSONObject?) {

                    }

                    override fun onRequestFinish() {

                    }
                })
        } else {
            // The guard skips trimming when no URL was collected. Otherwise the trailing comma
            // from the last append is dropped before moving on to the license upload.
            if (mCoverUrls.isNotEmpty()) {
                mCoverUrls = mCoverUrls.substring(0, mCoverUrls.length - 1)
            }
            HHLog.w("门头照传完了：$mCoverUrls")
            mIndex = 0
            uploadLicenseAction()
        }
    }

    //上传营业执照
    /**
     * 上传照片
     */
    private fun uploadLicenseAction() {
        // Uploads mLicensePath and stores the returned fullurl. Its success is the only place the
        // permit upload is started.
        showLoading("", false, true)
        onRequestUploadFileAction(
            HttpUrls.UPLOAD_FILE_URL,
            mLicensePath,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    val `object` = jsonObject!!.optJSONObject("data")
                    mLicenseUrl = `object`!!.optString("fullurl")
                    HHLog.w("营业执照传完了：$mLicenseUrl")
                    uploadLicenceAction()
                }

                override fun onRequestError(response: JSONObject?) {

                }

                override fun onRequestFinish() {

                }

            })

    }

    //上传许可证
    /**
     * 上传照片
     */
    private fun uploadLicenceAction() {
        // The permit upload is the last file step, and its success starts the final form POST.
        showLoading("", false, true)
        onRequestUploadFileAction(
            HttpUrls.UPLOAD_FILE_URL,
            mLicencePath,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    val `object` = jsonObject!!.optJSONObject("data")
                    mLicenceUrl = `object`!!.optString("fullurl")
                    HHLog.w("许可证传完了：$mLicenceUrl")
                    onSubmitAction()
                }

                override fun onRequestError(response: JSONObject?) {

                }

                override fun onRequestFinish() {

                }

            })

    }

    //提交申请
    /*
        law_icon:律所门头照，逗号分隔
        title:律所名称
        province_id:所在省的ID
        city_id:所在市的ID
        area_id:所在区的ID
        address:办公地址
        field_info:擅长领域
        content:律所简介
        licence:营业执照，许可证
        contact_number:联系方式
        contact_name:联系人
     */
    private fun onSubmitAction() {
        showLoading("", false, true)
        // The `!!` reads below rely on the submit handler's checks having passed, since this
        // method is only reached through that chain.
        val httpParams = HttpParams()
        httpParams.put(
            "law_icon",
            mCoverUrls
        )
        httpParams.put("title", getLawFirmName())
        httpParams.put(
            "province_id", mSelectProvinceObj!!.optString("id")
        )
        httpParams.put(
            "city_id", mSelectCityObj!!.optString("id")
        )
        httpParams.put("area_id", mSelectAreaObj!!.optString("id"))
        httpParams.put("address", getAddress())
        // field_info is the parent title and child title joined by a comma.
        httpParams.put(
            "field_info",
            mSelectBrandObj!!.optString("title") + "," + mSelectChildObj!!.optString("title")
        )
        httpParams.put("content", getBrief())
        // licence is the license URL followed by the permit URL, comma-separated, in that fixed
        // order.
        httpParams.put(
            "licence",
            "$mLicenseUrl,$mLicenceUrl"
        )
        httpParams.put("contact_number", getMobile())
        httpParams.put("contact_name", getUserName())
        onPostRequestAction(
            HttpUrls.LAWFIRM_APPLY_URL,
            httpParams,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                    // Shows the server's message, then closes the screen after 500 ms so the toast
                    // is visible first.
                    showToast(msg)
                    val handler = Handler()
                    handler.postDelayed({ finish() }, 500)
                }

                override fun onRequestError(resObj: JSONObject?) {

                }

                override fun onRequestFinish() {

                }

            })
    }
}
