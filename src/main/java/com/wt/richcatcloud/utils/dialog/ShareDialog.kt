/*
 * Full-width share sheet pinned to the bottom of the screen with two share targets. A tap on
 * either layout calls the matching OnClick method if a callback was given, and the dialog then
 * closes.
 */
package com.wt.richcatcloud.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.wt.richcatcloud.R
import com.wt.richcatcloud.pro.ProDialog

class ShareDialog : ProDialog {

    private var onClick: OnClick? = null

    constructor(context: Context): super(context)

    constructor(context: Context, click: OnClick?): super(context) {
        this.onClick = click
    }

    override fun initWindow() {
        val dialogWindow = window
        val layoutParams = dialogWindow!!.attributes
        // Only the width changes; the height keeps whatever the window attributes already held.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT

        window!!.attributes = layoutParams
        window!!.setGravity(Gravity.BOTTOM)

    }

    override fun initView() {
        setOnClickListener(R.id.shareWechatLayout)
        setOnClickListener(R.id.shareCircleLayout)
    }

    override fun initData() {

    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_share
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.shareWechatLayout -> {
                onClick?.shareWechatClick()
            }
            R.id.shareCircleLayout -> {
                onClick?.shareWechatCircleClick()
            }
        }
        // Runs after the when for every id delivered here, so the dialog closes even when onClick
        // is null.
        dismiss()

    }

    interface OnClick {
        fun shareWechatClick()
        fun shareWechatCircleClick()
    }

}
