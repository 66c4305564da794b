/*
 * Collects the first page of a lawyer application: an avatar picked through a photo picker, four
 * text fields, a two-level field of expertise and a three-level region. Both pick lists come from
 * the server; initData starts both loads without opening anything, and a tap on an empty list
 * reloads it and opens its dialog once the load succeeds. Dialog callbacks store the confirmed
 * JSON objects in the selection fields. The Next button checks every input in a fixed order and
 * passes them as one JSON string to ApplyLawyerPage2Act.
 */
package com.wt.richcatcloud.ui.member.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.PermissionPageManagement
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.BaseSDPath
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.utils.bga.BGAPhotoPickerActivity
import com.wt.richcatcloud.utils.dialog.CityThreeStageDialog
import com.wt.richcatcloud.utils.dialog.FieldTwoStageDialog
import com.wt.richcatcloud.utils.dialog.PhotoDialog
import com.wt.richcatcloud.utils.dialog.TipsDialog

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * 申请律师认证 第一页 - 基本信息填写
 */
class ApplyLawyerPage1Act : ProAct(), PhotoDialog.OnClick {
    /**
     * Region tree as the server returns it, filled only by loadCityListAction; an empty list makes
     * a tap on textCity fetch it again.
     */
    private var mCityList: ArrayList<JSONObject> = arrayListOf()
    /**
     * Expertise categories; after a successful load, index 0 is always the local "不限领域" entry with
     * id "0" and no children.
     */
    private var mFileList: ArrayList<JSONObject> = arrayListOf()
    /**
     * Both dialogs are built on first use and then reused, so setDataList runs only once; a later
     * reload changes the list but not the data given to an existing dialog.
     */
    private var mFileDialog: FieldTwoStageDialog? = null
    private var mCityDialog: CityThreeStageDialog? = null
    var mPhotoDialog: PhotoDialog? = null

    /**
     * These stay null until the matching dialog is confirmed, and Next refuses to continue while
     * any of them is null.
     */
    private var mSelectBrandObj: JSONObject? = null
    private var mSelectChildObj: JSONObject? = null
    private var mSelectProvinceObj: JSONObject? = null
    private var mSelectCityObj: JSONObject? = null
    private var mSelectAreaObj: JSONObject? = null

    /**
     * Used for both the camera and gallery launches; onActivityResult matches results against it.
     */
    private val RC_CHOOSE_PHOTO = 1
    /**
     * All three permissions are checked and requested as one group.
     */
    private val permissionsGroups = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    /**
     * Local path of the chosen avatar; it stays empty until the picker returns a photo.
     */
    var mHeaderPath: String = ""

    override fun getLayoutId(): Int {
        return R.layout.act_apply_lawyer_page1
    }

    override fun initView() {
        setTitle("律师上线")
        mCityList = arrayListOf()
        mFileList = arrayListOf()
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.headerLayout).setOnClickListener {
            // With every permission granted, the photo dialog opens at once; otherwise the request
            // result comes back through onGranted or onDenied.
            if (isHasPermissions(permissionsGroups)) {
                showPhotoDialog()
            } else {
                hasRequestPermissions(permissionsGroups)
            }
        }
        findViewById<MediumTextView>(R.id.textField).setOnClickListener {
            // The list is still empty if the first load failed or has not finished, so it is
            // fetched again with isShow = true to open the dialog when it arrives.
            if (mFileList.size == 0) {
                loadFieldListAction(true)
            } else {
                showFieldDialog()
            }
        }
        findViewById<MediumTextView>(R.id.textCity).setOnClickListener {
            if (mCityList.size == 0) {
                loadCityListAction(true)
            } else {
                showCityDialog()
            }
        }
        findViewById<MediumTextView>(R.id.btnNext).setOnClickListener {
            // Checks run top to bottom, and only the first missing item is reported before
            // returning.
            if (mHeaderPath.isEmpty()) {
                showToast("请选择头像")
                return@setOnClickListener
            }
            if (getLawyerName().isEmpty()) {
                showToast("请输入律师姓名")
                return@setOnClickListener
            }
            if (getLawyerMobile().isEmpty()) {
                showToast("请输入律师电话")
                return@setOnClickListener
            }
            if (getLawyerPoste().isEmpty()) {
                showToast("请输入律师职务")
                return@setOnClickListener
            }
            // Copied into vals so the null checks below let the code use them as non-null; mutable
            // properties cannot be smart-cast.
            val brandObj = mSelectBrandObj
            val childObj = mSelectChildObj
            if (brandObj == null || childObj == null) {
                showToast("请选择擅长领域")
                return@setOnClickListener
            }
            if (getLawyerBrief().isEmpty()) {
                showToast("请输入律师个人简介")
                return@setOnClickListener
            }
            val proObj = mSelectProvinceObj
            val cityObj = mSelectCityObj
            val areaObj = mSelectAreaObj
            if (proObj == null || cityObj == null || areaObj == null) {
                showToast("请选择律师所在地区")
                return@setOnClickListener
            }

            // lawyerField joins the two titles with a comma, for example "A,B", while the screen
            // shows "A-B"; the ids are sent as strings through optString.
            val contentObj = JSONObject().apply {
                put("headerPath", mHeaderPath)
                put("lawyerName", getLawyerName())
                put("lawyerMobile", getLawyerMobile())
                put("lawyerPoste", getLawyerPoste())
                put("brandId", brandObj.optString("id"))
                put("childId", childObj.optString("id"))
                put(
                    "lawyerField",
                    "${brandObj.optString("title")},${childObj.optString("title")}"
                )
                put("lawyerBrief", getLawyerBrief())
                put("provinceId", proObj.optString("id"))
                put("cityId", cityObj.optString("id"))
                put("areaId", areaObj.optString("id"))
            }
            // The JSON goes across as a String under the key "contentObj" for the next page to
            // read.
            val bundle = Bundle().apply {
                putString("contentObj", contentObj.toString())
            }
            onIntent(ApplyLawyerPage2Act::class.java, bundle)
        }
    }

    override fun initData() {
        // Both loads run at the same time with isShow = false, so neither opens a dialog by
        // itself.
        showLoading("")
        loadCityListAction(false)
        loadFieldListAction(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes leave the current avatar unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RC_CHOOSE_PHOTO) {
                val list = BGAPhotoPickerActivity.getSelectedPhotos(data)
                if (list != null) {
                    // The picker is limited to one photo, so only the first path is kept and then
                    // shown in imgHeader.
                    mHeaderPath = list[0]
                    ImageUtil.getInstance().loadImage(
                        this,
                        findViewById<BGAImageView>(R.id.imgHeader),
                        mHeaderPath
                    )
                }
            }
        }
    }

    private fun showPhotoDialog() {
        // Built once and reused; a tap outside the dialog closes it.
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(getContext(), this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    /**
     * 擅长领域
     */
    fun showFieldDialog() {
        // On first creation the dialog is shown and then given its title and data, with 0 passed
        // as the starting position; later calls only show it again.
        if (mFileDialog == null) {
            mFileDialog = FieldTwoStageDialog(this, object : FieldTwoStageDialog.OnClick {
                override fun onConfirmClick(oneObj: JSONObject, twoObj: JSONObject) {
                    mSelectBrandObj = oneObj
                    mSelectChildObj = twoObj
                    // Shows the confirmed pair as "title-title", for example "A-B".
                    findViewById<MediumTextView>(R.id.textField).text =
                        oneObj.optString("title") + "-" + twoObj.optString("title")
                }
            })
            mFileDialog!!.show()
            mFileDialog!!.setTipsTitle("擅长领域")
            mFileDialog!!.setDataList(mFileList, 0)
        } else {
            mFileDialog!!.show()
        }
    }

    /**
     * 所在城市
     */
    private fun showCityDialog() {
        if (mCityDialog == null) {
            mCityDialog = CityThreeStageDialog(this, object : CityThreeStageDialog.OnClick {
                override fun onConfirmClick(oneObj: JSONObject, twoObj: JSONObject, threeObj: JSONObject) {
                    mSelectProvinceObj = oneObj
                    mSelectCityObj = twoObj
                    mSelectAreaObj = threeObj
                    // The three names are joined without a separator, for example "ABC".
                    findViewById<MediumTextView>(R.id.textCity).text =
                        oneObj.optString("name") + twoObj.optString("name") + threeObj.optString("name")
                }
            })
            mCityDialog!!.show()
            mCityDialog!!.setTipsTitle("所在地区")
            mCityDialog!!.setDataList(mCityList, 0)
        } else {
            mCityDialog!!.show()
        }
    }

    /**
     * Opens the photo dialog no matter which permissions were granted or what all holds.
     */
    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
        showPhotoDialog()
    }

    /**
     * Explains the denial and offers the system settings page; only btnConfirm acts, and any other
     * button just closes the dialog.
     */
    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
        val dialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {
                if (view?.id == R.id.btnConfirm) {
                    PermissionPageManagement.goToSetting(this@ApplyLawyerPage1Act)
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
     * Callback from PhotoDialog: textCamera opens the picker with takePhotoAction(true), and
     * textPhoto opens the same one-photo picker without it. Both save captures to
     * BASE_ALBUM_IMG_PATH.
     */
    override fun click(view: View) {
        if (view.id == R.id.textCamera) {
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val photoPickerIntent: Intent =
                BGAPhotoPickerActivity.IntentBuilder(getContext())
                    .cameraFileDir(takePhotoDir)
                    .maxChooseCount(1)
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .takePhotoAction(true)
                    .build()
            startActivityForResult(photoPickerIntent, RC_CHOOSE_PHOTO)
        } else if (view.id == R.id.textPhoto) {
            val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
            val photoPickerIntent: Intent =
                BGAPhotoPickerActivity.IntentBuilder(getContext())
                    .cameraFileDir(takePhotoDir)
                    .maxChooseCount(1)
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .build()
            startActivityForResult(photoPickerIntent, RC_CHOOSE_PHOTO)
        }
    }

    /**
     * Trimmed, so input made only of spaces counts as empty during validation.
     */
    private fun getLawyerName(): String {
        return findViewById<MediumEditView>(R.id.editLawyerName).text.toString().trim()
    }

    private fun getLawyerMobile(): String {
        return findViewById<MediumEditView>(R.id.editLawyerMobile).text.toString().trim()
    }

    private fun getLawyerPoste(): String {
        return findViewById<MediumEditView>(R.id.editLawyerPost).text.toString().trim()
    }

    private fun getLawyerBrief(): String {
        return findViewById<MediumEditView>(R.id.editLawyerBrief).text.toString().trim()
    }

    /**
     * 分类
     */
    private fun loadFieldListAction(isShow: Boolean) {
        // Asks for category type 1.
        val params = HttpParams()
        params.put("type", 1)
        onPostRequestAction(HttpUrls.CATEGORY_LIST_URL, params, object : IRequestCallback {
            // Errors are ignored here, so the list stays as it was; if it is empty, the next tap
            // tries again.
            override fun onRequestError(response: JSONObject) {

            }

            override fun onRequestSuccess(msg: String, jsonObject: JSONObject) {
                // The top-level categories are read from data.recursion.
                val dataArray =
                    jsonObject.optJSONObject("data").optJSONArray("recursion")//第一级

                // Clearing first keeps a reload from adding the local entry or the server entries
                // twice.
                mFileList.clear()
                mFileList.add(
                    JSONObject().apply {
                        put("id", "0")
                        put("title", "不限领域")
                        put("children", JSONArray())
                    }
                )

                // Server categories follow the local entry, so server item i ends up at index i +
                // 1.
                for (i in 0 until dataArray.length()) {
                    val childObj = dataArray.optJSONObject(i)
                    mFileList.add(childObj)
                }
                // Only a tap-started load opens the dialog; the load started in initData passes
                // false.
                if (isShow) {
                    showFieldDialog()
                }
            }

            override fun onRequestFinish() {

            }
        })
    }

    private fun loadCityListAction(isShow: Boolean) {
        val params = HttpParams()
        onPostRequestAction(HttpUrls.GET_CITY_URL, params, object : IRequestCallback {
            override fun onRequestError(resObj: JSONObject) {
            }

            override fun onRequestSuccess(msg: String, resObj: JSONObject) {
                // Unlike the category reply, the region array sits directly under "data".
                val dataArray = resObj.optJSONArray("data")
                // Cleared before refilling, so a repeated load replaces the entries instead of
                // adding to them.
                mCityList.clear()
                for (i in 0 until dataArray.length()) {
                    mCityList.add(dataArray.optJSONObject(i))
                }
                if (isShow) {
                    // Opens the region dialog right after a tap-started load fills the list.
                    showCityDialog()
                }
            }

            override fun onRequestFinish() {
            }
        })
    }

}
