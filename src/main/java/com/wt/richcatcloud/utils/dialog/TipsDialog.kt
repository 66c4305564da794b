/*
 * Centred confirm/cancel tip box whose title, message and button labels are set after creation
 * through the setter overloads. Both buttons go through onViewClick to the same OnClick, and the
 * dialog then dismisses. A cancel by back press or outside touch goes only to the
 * OnCancelListener.
 */
package com.wt.richcatcloud.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumButton
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.pro.ProDialog

class TipsDialog : ProDialog {

    private var onClick: OnClick? = null

    constructor(context: Context?): super(context)

    constructor(context: Context?, click: OnClick?): super(context) {
        onClick = click
    }

    fun setOnClickListener(click: OnClick?) {
        this.onClick = click
    }


    override fun initWindow() {
        val dialogWindow = window
        val layoutParams = dialogWindow!!.attributes
        // Integer division runs first: a width of 1080 gives 1080 / 4 = 270, then 270 * 3 = 810
        // pixels; 1083 also gives 810, because the remainder is dropped.
        layoutParams.width = App.getPhoneWidth() / 4 * 3
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT

        window!!.attributes = layoutParams
        window!!.setGravity(Gravity.CENTER)
    }


    override fun initView() {
        setOnClickListener(R.id.btnCancel)
        setOnClickListener(R.id.btnConfirm)
    }



    /**
     * Each setter looks its view up again by id. If the layout has not been set yet, findViewById
     * returns null and the assignment throws.
     */
    fun setTextTitle(title: String) {
        findViewById<BoldTextView>(R.id.textTitle).text = title
    }

    fun setTextTitle(title: String, color: Int) {

        findViewById<BoldTextView>(R.id.textTitle).text = title
        findViewById<BoldTextView>(R.id.textTitle).setTextColor(color)

    }

    fun setTextTips(tips: String) {
        findViewById<MediumTextView>(R.id.textTips).text = tips
    }

    fun setTextTips(tips: String, color: Int) {
        findViewById<MediumTextView>(R.id.textTips).text = tips
        findViewById<MediumTextView>(R.id.textTips).setTextColor(color)
    }

    /**
     * gravity takes Gravity constants, for example Gravity.START to left-align a long message.
     */
    fun setTextTips(tips: String, color: Int, gravity: Int) {
        findViewById<MediumTextView>(R.id.textTips).text = tips
        findViewById<MediumTextView>(R.id.textTips).setTextColor(color)
        findViewById<MediumTextView>(R.id.textTips).gravity = gravity
    }

    fun setBtnCancel(title: String) {
        findViewById<MediumButton>(R.id.btnCancel).text = title
    }

    fun setBtnCancel(title: String, color: Int) {
        findViewById<MediumButton>(R.id.btnCancel).text = title
        findViewById<MediumButton>(R.id.btnCancel).setTextColor(color)

    }

    fun setBtnConfirm(title: String) {
        findViewById<MediumButton>(R.id.btnConfirm).text = title
    }

    fun setBtnConfirm(title: String, color: Int) {
        findViewById<MediumButton>(R.id.btnConfirm).text = title
        findViewById<MediumButton>(R.id.btnConfirm).setTextColor(color)

    }

    override fun initData() {
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.btnCancel ,R.id.btnConfirm-> {
                // Cancel and confirm reach the same callback, so the listener has to check v.id to
                // tell them apart.
                onClick?.click(v)
                dismiss()
            }
        }
    }

    /**
     * A fun interface, so Kotlin callers can pass a lambda such as TipsDialog(ctx) { v -> ... }.
     */
    fun interface OnClick {
        fun click(v: View?)
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_tips
    }

    /**
     * Delegates unchanged to Dialog, so a back-press or outside-touch cancel reaches this listener
     * and not OnClick.
     */
    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }
}
