/*
 * Bottom sheet that shows one contract's details from a JSON object and passes pay, download and
 * email taps to an OnClick callback. setContractInfo fills the labels and uses is_buy to show
 * either the pay button or the download area. Every click handled in onViewClick closes the dialog
 * after its callback runs.
 */
package com.wt.richcatcloud.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.wt.richcatcloud.R
import com.wt.richcatcloud.pro.ProDialog
import kotlinx.android.synthetic.main.dialog_contract_info.*
import org.json.JSONObject

class ContractInfoDialog(context: Context, click: OnClick) : ProDialog(context) {
    private val onClick: OnClick = click

    override fun initView() {

    }

    override fun initWindow() {
        window!!.attributes = window!!.attributes.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        window!!.setGravity(Gravity.BOTTOM)
    }

    fun setContractInfo(obj: JSONObject) {
        textTitle.text = obj.optString("title")
        textFileType.text = obj.optString("contract_file_suffix")
        textDownloadCount.text = obj.optString("amount_downloads") + "次下载"
        textFileSize.text = obj.optString("contract_file_size")
        // updatetime is read in seconds and scaled to milliseconds before formatting, so 1 becomes
        // 1000, and a missing key reads as 0.
        val updateTime = obj.optLong("updatetime") * 1000L
        textUpdatTime.text = getFormatDate(updateTime,"yyyy.MM.dd") + "更新"
        textPrice.text = "￥" + obj.optString("selling_price")
        btnPay.text = "去支付 ￥" + obj.optString("selling_price")
        // optBoolean gives false when is_buy is absent, so an unknown purchase state shows the pay
        // button and hides the download area.
        if (obj.optBoolean("is_buy")) {
            btnPay.visibility = View.GONE
            downloadLayout.visibility = View.VISIBLE
        } else {
            btnPay.visibility = View.VISIBLE
            downloadLayout.visibility = View.GONE
        }
    }

    override fun initData() {
        setOnClickListener(R.id.imgClose)
        setOnClickListener(R.id.btnPay)
        setOnClickListener(R.id.btnDownload)
        setOnClickListener(R.id.btnSendEmail)
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.btnPay -> {
                onClick.onPayClick()
            }
            R.id.btnDownload -> {
                onClick.onDownloadClick()
            }
            R.id.btnSendEmail -> {
                onClick.onSendEmailClick()
            }
        }
        // Runs after every branch and also when no branch matches, as for imgClose, so for that
        // button closing the dialog is the only effect.
        dismiss()
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_contract_info
    }

    interface OnClick {
        /** 购买点击方法 */
        fun onPayClick()

        /** 下载点击方法 */
        fun onDownloadClick()

        /** 邮箱点击方法 */
        fun onSendEmailClick()
    }
}
