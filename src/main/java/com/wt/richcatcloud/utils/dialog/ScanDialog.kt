/*
 * Bottom-anchored, full-width sheet offering scan, invite-code and cancel choices. Clicks on the
 * three ids arrive in onViewClick. The scan and invite-code taps are passed to the caller's
 * OnClick with the tapped view, and the dialog then closes; cancel only closes it.
 */
package com.wt.richcatcloud.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.wt.richcatcloud.R
import com.wt.richcatcloud.pro.ProDialog

class ScanDialog : ProDialog {

    private var onClick: OnClick? = null

    constructor(context: Context): super(context)

    constructor(context: Context?, click: OnClick?): super(context) {
        onClick = click
    }

    /**
     * Takes a callback and is separate from the base setOnClickListener(Int) used in initView. It
     * replaces any callback given to the constructor, and null clears it.
     */
    fun setOnClickListener(click: OnClick?) {
        this.onClick = click
    }


    override fun initWindow() {
        val dialogWindow = window
        val layoutParams = dialogWindow!!.attributes
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT

        window!!.attributes = layoutParams
        window!!.setGravity(Gravity.BOTTOM)

    }

    override fun initView() {
        setOnClickListener(R.id.textScan)
        setOnClickListener(R.id.textInviteCode)
        setOnClickListener(R.id.textCancel)

    }

    override fun initData() {

    }

    override fun onViewClick(v: View) {
        when(v.id) {
            R.id.textScan ,R.id.textInviteCode-> {
                // With no callback set the tap still dismisses; the caller tells scan from invite
                // code by v.id.
                onClick?.click(v)
                dismiss()
            }
            R.id.textCancel -> {
                dismiss()
            }
        }
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_scan
    }

    interface OnClick {
        fun click(v: View?)
    }

}
