/*
 * Shows a centered consent dialog whose tips text turns the two bracketed titles into links that
 * open WebViewAct. initData builds the spanned text and installs it on the tips view, and initView
 * registers the refuse and agree buttons. Each button reports to an optional OnClick listener and
 * then dismisses the dialog.
 */
package com.wt.richcatcloud.utils.dialog

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.pro.ProDialog
import com.wt.richcatcloud.ui.member.activity.WebViewAct

class AgreementDialog : ProDialog {
    /**
     * The span offsets in initData are fixed character positions in this string, so any edit
     * before or inside the two titles must move them too.
     */
    val TIPS = "在使用前，请您务必审慎阅读、充分理解“用户协议”和“隐私政策”各条款，包括但不限于：为了向您提供内容分析等服务，我们需要收集您的设备信息、操作日志等个人信息。您可以在“手机设置”中查看、变更、删除个人信息并管理您的授权。您可仔细阅读《用户协议》和《隐私政策》了解详细信息。\n\n如您同意，请点击“同意”开始接受我们的服务。"
    private var onClick: OnClick?=null
    constructor(context: Context) : super(context)
    constructor(context: Context,click: OnClick) : super(context){
        this.onClick = click
    }

    fun setOnClickListener(click: OnClick?) {
        this.onClick = click
    }

    override fun initWindow() {
        val lp = window!!.attributes
        // Uses the same three-quarter width as AddFriendDialog, and the division truncates first,
        // e.g. 1080 / 4 * 3 = 810.
        lp.width = App.getPhoneWidth() / 4 * 3
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window!!.attributes = lp;
        window!!.setGravity(Gravity.CENTER);
    }

    override fun initView() {

        setOnClickListener(R.id.btnRefuse)
        setOnClickListener(R.id.btnAgrree)
    }

    override fun initData() {
        var spanned = SpannableString(TIPS)
        // 《用户协议》
        spanned.setSpan(object : ClickableSpan(){
            override fun onClick(widget: View) {
                val bundle =  Bundle()
                // This type value is the only extra passed: 1 here and 2 for the second span, so
                // both links open the same activity.
                bundle.putInt("type",1)
                val intent =Intent(getContext(),WebViewAct::class.java)
                intent.putExtras(bundle)
                getContext().startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                // Keeps the default link styling, then overrides the color and removes the
                // underline, so the titles read as plain colored text.
                super.updateDrawState(ds)
                ds?.setColor(Color.parseColor("#2C89F0"))
                ds?.isUnderlineText = false
            }
        },116,122, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // 《隐私政策》
        spanned.setSpan(object : ClickableSpan(){
            override fun onClick(widget: View) {
                val bundle =  Bundle()
                bundle.putInt("type",2)
                val intent =Intent(getContext(),WebViewAct::class.java)
                intent.putExtras(bundle)
                getContext().startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds?.setColor(Color.parseColor("#2C89F0"))
                ds?.isUnderlineText = false
            }
        },123,129, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod, the TextView would not route taps to the ClickableSpan
        // objects.
        findViewById<MediumTextView>(R.id.textTips).movementMethod = LinkMovementMethod.getInstance();
        findViewById<MediumTextView>(R.id.textTips).setLinkTextColor(Color.parseColor("#00000000"));
        findViewById<MediumTextView>(R.id.textTips).text = spanned
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.btnRefuse -> {
                onClick?.onRefuseClick()
            }
            R.id.btnAgrree -> {
                onClick?.onAgreeClick()
            }
        }
        // Dismisses after either callback, and also when no listener is set.
        dismiss()
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_agreement
    }

    interface OnClick {
        fun onAgreeClick()

        fun onRefuseClick();
    }
}
