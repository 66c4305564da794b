/*
 * Shows the payment-success screen after a course subscription by relabelling a shared success
 * layout and offering two exits. Each exit opens another screen and finishes this one half a
 * second later. The course id for the second exit comes from the intent that launched this screen.
 */
package com.wt.richcatcloud.ui.home.activity

import android.os.Bundle
import android.os.Handler
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.pro.ProAct

class CourseOrderPaySuccessAct : ProAct() {

    override fun getLayoutId() = R.layout.include_pay_success

    override fun initView() {
        setTitle("")

        findViewById<BoldTextView>(R.id.textSuccess).text = "支付成功"
        findViewById<MediumTextView>(R.id.textTips).text = "恭喜订阅成功，快去继续吧"
        findViewById<MediumTextView>(R.id.btnTheme).text = "我的订阅课程"
        findViewById<MediumTextView>(R.id.btnGray).text = "返回在线课程"
    }

    override fun initData() {
    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.btnTheme).setOnClickListener {
            closeActivity(CourseListAct::class.java)
            onIntent(CourseActivity::class.java)
            // Closing waits 500 ms on the current thread's looper instead of happening inside the
            // click itself.
            Handler().postDelayed({
                finish()
            },500)

        }

        findViewById<MediumTextView>(R.id.btnGray).setOnClickListener {
            val bundle= Bundle()
            bundle.putString("courseId",courseId)
            onIntent(CourseDetailsAct::class.java, bundle)
            Handler().postDelayed({
                finish()
            },500)
        }
    }

    /**
     * Read from the launching intent on every access. Extras must be present, and a missing key
     * yields the default.
     */
    private val courseId get() = intent.extras!!.getString("courseId","")
}
