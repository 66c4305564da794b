/*
 * Shows the VIP purchase success screen that VipPayAct opens. Each of its two buttons sends a
 * broadcast, "goVipPage" or "goHomePage", for other screens to act on, and then closes this
 * screen.
 */
package com.wt.richcatcloud.ui.vip.activity

import android.content.Intent

import com.wt.richcatcloud.R
import com.wt.richcatcloud.pro.ProAct

import kotlinx.android.synthetic.main.include_pay_success.*

/**
 * 会员充值
 */
class VipPaySuccessAct : ProAct() {

    override fun initView() {
        setTitle("")

        textSuccess.text = "支付成功"
        textTips.text = "恭喜您已升级为VIP"
        btnTheme.text = "返回会员中心"
        btnGray.text = "返回首页"

    }

    override fun initListener() {
        btnTheme.setOnClickListener {
            sendBroadcast(Intent("goVipPage"))
            finish()
        }
        btnGray.setOnClickListener {
            sendBroadcast(Intent("goHomePage"))
            finish()
        }
    }

    override fun initData() {

    }

    override fun getLayoutId(): Int {
        return R.layout.include_pay_success
    }

}
