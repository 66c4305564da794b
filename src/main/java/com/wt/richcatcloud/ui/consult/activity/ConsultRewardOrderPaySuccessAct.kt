/*
 * Shows the confirmation after a reward order is paid, reusing the shared pay-success layout with
 * its own texts. Each button calls closeActivity for ConsultRewardAct, starts the next screen, and
 * then finishes this one. The theme button starts a new reward consultation, and the gray button
 * opens the user's reward list.
 */
package com.wt.richcatcloud.ui.consult.activity

import com.wt.richcatcloud.R
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.member.activity.MyXuanMoneyActivity
import kotlinx.android.synthetic.main.include_pay_success.*

/**
 * <p>Description:<p>    悬赏订单支付成功
 */
class ConsultRewardOrderPaySuccessAct : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.include_pay_success
    }

    override fun initView() {
        setTitle("")
        textSuccess.text = "悬赏成功"
        textTips.text = "查看咨询结果，可在“我的-我的悬赏咨询”查看"
        btnTheme.text = "继续悬赏咨询"
        btnGray.text = "我的悬赏咨询"
    }

    override fun initListener() {
        // closeActivity runs before onIntent, so the reward screen started next is a fresh one and
        // not stacked on an old one.
        btnTheme.setOnClickListener {
            closeActivity(ConsultRewardAct::class.java)
            onIntent(ConsultRewardAct::class.java)
            finish()
        }
        btnGray.setOnClickListener {
            closeActivity(ConsultRewardAct::class.java)
            onIntent(MyXuanMoneyActivity::class.java)
            finish()
        }
    }

    override fun initData() {

    }

}
