/*
 * Shows a payment success screen whose two buttons lead elsewhere. The theme button closes
 * ContractListAct and ContractOrderAct, then opens ContractOrderAct with orderType 2. The gray
 * button opens ContractInfoAct for the contractId read from this screen's intent. Both buttons
 * finish this screen 500 ms later.
 */
package com.wt.richcatcloud.ui.home.activity

import android.os.Bundle
import android.os.Handler
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.member.activity.ContractOrderAct

/**
 * 合同支付成功页面
 */
class ContractOrderPaySuccessAct : ProAct() {

    override fun initView() {
        setTitle("")
        findViewById<BoldTextView>(R.id.textSuccess).text = "支付成功"
        findViewById<MediumTextView>(R.id.textTips).text = "你购买的服务已生效，快去查看一下吧"
        findViewById<MediumTextView>(R.id.btnTheme).text = "下载订单"
        findViewById<MediumTextView>(R.id.btnGray).text = "返回合同范本"
    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.btnTheme).setOnClickListener {
            //下载订单
            closeActivity(ContractListAct::class.java)
            closeActivity(ContractOrderAct::class.java)
            val bundle = Bundle()
            bundle.putInt("orderType", 2)
            onIntent(ContractOrderAct::class.java, bundle)
            // The no-argument Handler posts to the current thread's looper, so finish runs on the
            // UI thread half a second after the new screen is requested.
            Handler().postDelayed({
                finish()
            }, 500)
        }
        findViewById<MediumTextView>(R.id.btnGray).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("contractId", contractId)
            onIntent(ContractInfoAct::class.java,bundle)
            Handler().postDelayed({
            finish()
            },500)
        }
    }

    override fun initData() {
    }

    /**
     * Read again on each access. It throws if the intent has no extras, and it yields "" when the
     * key is absent.
     */
    private val contractId: String
        get() = intent.extras!!.getString("contractId", "")

    override  fun getLayoutId(): Int {
        return R.layout.include_pay_success
    }

}
