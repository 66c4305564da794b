/*
 * Post-payment screen for a phone consultation. The call button fetches the phone order details
 * and dials the assigned service number only when the status is 3; otherwise it asks the user to
 * wait. Dialing first checks the CALL_PHONE permission and requests it when missing. If the
 * permission is denied, a dialog offers to open the app's settings page.
 */
package com.wt.richcatcloud.ui.consult.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.PermissionPageManagement
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.utils.dialog.TipsDialog

import kotlinx.android.synthetic.main.include_pay_success.*

import org.json.JSONObject

class ConsultMoblieOrderPaySuccessAct : ProAct(){

    private val permissionsGroups = arrayOf(Manifest.permission.CALL_PHONE)

    override fun getLayoutId(): Int = R.layout.include_pay_success

    override fun initView() {
        setTitle("")
        textSuccess.text = "支付成功"
        textTips.text = "快去咨询律师吧"
        btnTheme.text = "立即拨打电话"
        btnGray.text = "返回"
    }

    override fun initListener() {
        btnGray.setOnClickListener {
            finish()
        }

        btnTheme.setOnClickListener {
            loadMoblieOrderDetailsAction()
        }
    }

    override fun initData() {

    }

    /**
     * optInt gives 0 for a missing status, so any status other than 3 only shows the wait toast.
     */
    fun setConsultMobileStatus(obj : JSONObject){
        val status = obj.optInt("status")
        if (status == 3){
            callPhoneAction(obj)
        }else{
            showToast("正在分配客服，请稍后再拨...")
        }
    }

    private fun callPhoneAction(obj : JSONObject){
        // A missing service_mobile becomes an empty string, giving the URI "tel:".
        val callPhone = obj.optString("service_mobile")

        //动态获取权限
        if (isHasPermissions(permissionsGroups)){
            val intent =  Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+callPhone))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }else{
            hasRequestPermissions(permissionsGroups)
        }
    }

    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
        val dialog = TipsDialog(getContext(), object : TipsDialog.OnClick{
            override fun click(view: View?) {
                // Only the confirm button leads to settings; any other button just closes the
                // dialog.
                if (view!!.id == R.id.btnConfirm){
                    PermissionPageManagement.goToSetting(this@ConsultMoblieOrderPaySuccessAct as Activity)
                }
            }
        })
        dialog.show()
        dialog.setTextTitle("温馨提示")
        dialog.setTextTips("请在设置-应用-富猫云律-权限管理中开启拨打电话权限，否则可能会影响功能体验")
        dialog.setBtnConfirm("去设置")
        dialog.setBtnCancel("取消")
    }

    /**
     * 获取电话订单详情
     */
    private fun loadMoblieOrderDetailsAction(){
        showLoading("")
        val httpParams = HttpParams()
        // Sent with no parameters, so the server alone decides which order's details come back.
        onPostRequestAction(HttpUrls.MOBILE_ORDER_DETAILS_URL, httpParams, object : IRequestCallback{
            override fun onRequestFinish() {

            }

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Status and service_mobile are read from the nested data.details object.
                val details = jsonObject!!.optJSONObject("data").optJSONObject("details")
                setConsultMobileStatus(details)
            }

            override fun onRequestError(response: JSONObject?) {

            }
        })
    }



}
