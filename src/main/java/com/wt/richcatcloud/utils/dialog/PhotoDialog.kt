/*
 * Shows a bottom sheet offering a choice between picking a photo and using the camera. It
 * registers the three text ids with the base dialog and handles their clicks in onViewClick.
 * Either choice passes the clicked view to OnClick and then dismisses the sheet.
 */
package com.wt.richcatcloud.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.wt.richcatcloud.R
import com.wt.richcatcloud.pro.ProDialog

class PhotoDialog : ProDialog {

    private var onClick: OnClick? = null

    constructor(context: Context?) : super(context)

    constructor(context: Context?, click: OnClick?) : super(context) {
        this.onClick = click
    }

    fun setOnClickListener(click: OnClick?) {
        this.onClick = click
    }

    override fun initWindow() {
        val lp = window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window!!.attributes = lp
        window!!.setGravity(Gravity.BOTTOM)
    }

    override fun initView() {
        setOnClickListener(R.id.textPhoto)
        setOnClickListener(R.id.textCamera)
        setOnClickListener(R.id.textCancel)
    }

    /**
     * Photo and camera send the same callback, so the listener tells them apart by view.id. Cancel
     * only dismisses and never calls the listener.
     */
    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.textPhoto -> {
                onClick?.click(v)
                dismiss()
            }
            R.id.textCamera -> {
                onClick?.click(v)
                dismiss()
            }
            R.id.textCancel -> {
                dismiss()
            }
        }
    }

    override fun initData() {
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_choose_photo
    }

    interface OnClick {
        fun click(view: View)
    }
}
