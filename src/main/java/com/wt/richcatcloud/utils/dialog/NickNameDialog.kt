package com.wt.richcatcloud.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorInt
import com.wt.richcatcloud.R
import com.wt.richcatcloud.pro.ProDialog
import kotlinx.android.synthetic.main.dialog_edit_nickname.*

class NickNameDialog : ProDialog {

    // Both OnClick setters overwrite this single listener. When it is null, the buttons only
    // dismiss.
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
        window!!.setGravity(Gravity.CENTER)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    // Sets the default button labels and registers both button ids with the base dialog. Their
    // clicks are handled in onViewClick.
    override fun initView() {
        setCancelText("取消")
        setConfirmText("确定")
        setOnClickListener(R.id.btnCancel)
        setOnClickListener(R.id.btnConfirm)
    }

    fun setTipsTitle(title: String?) {
        textTipTitle.text = title
    }

    fun setEditHint(tips: String?){
        editNickName.hint = tips
    }

    fun setEditText(text: String?){
        editNickName.setText(text)
    }

    fun setCancelText(cancelText: String?) {
        btnCancel.text = cancelText
    }

    // Uses the given color as a packed ARGB int, not a resource id.
    fun setCancelText(cancelText: String?, @ColorInt color: Int) {
        btnCancel.text = cancelText
        btnCancel.setTextColor(color)
    }

    fun setConfirmText(confirmText: String?) {
        btnConfirm.text = confirmText
    }

    fun setConfirmText(confirmText: String?, @ColorInt color: Int) {
        btnConfirm.text = confirmText
        btnConfirm.setTextColor(color)
    }

    // Both buttons send the current text and then dismiss. The listener tells cancel from confirm
    // by checking view.id, and it gets the text even on cancel.
    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.btnCancel, R.id.btnConfirm -> {
                onClick?.click(v, editNickName.text.toString())
                dismiss()
            }
        }
    }

    override fun initData() {
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_edit_nickname
    }

    // str is the edit field's content at the moment of the click. It may be empty, but it is never
    // null.
    interface OnClick {
        fun click(view: View?, str: String)
    }

}
