/*
 * Shows a centered confirmation dialog for binding a friend, with the avatar and highlighted
 * nickname taken from a JSON object given to setFriendInfo. That object is stored and handed back
 * to the OnClick listener when the bind button is tapped, while cancel only notifies the listener.
 * The listener may be null, and either button closes the dialog after its callback.
 */
package com.wt.richcatcloud.utils.dialog

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.pro.ProDialog
import com.wt.richcatcloud.utils.StringUtils
import org.json.JSONObject

class AddFriendDialog : ProDialog {

    private var onClick: OnClick? = null
    private var mFriendInfo: JSONObject? = null
    constructor(context: Context) : super(context)
    constructor(context: Context, click: OnClick) : super(context) {
        this.onClick = click
    }

    fun setOnClickListener(click: OnClick?) {
        this.onClick = click
    }

    override fun initWindow() {
        val lp = window!!.attributes
        // Integer division runs before the multiply, so a 1080-pixel screen gives 1080 / 4 * 3 =
        // 810, and a 1081-pixel one also gives 810.
        lp.width = App.getPhoneWidth() / 4 * 3
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window!!.attributes = lp
        window!!.setGravity(Gravity.CENTER)
    }

    override fun initView() {
        setOnClickListener(R.id.btnBind)
        setOnClickListener(R.id.btnCancle)
    }

    override fun initData() {
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.btnBind -> {
                // setFriendInfo must have run before this button is tapped, because the stored
                // object is passed on with !!.
                onClick?.onConfirmClick(v,mFriendInfo!!)
            }
            R.id.btnCancle -> {
                onClick?.onCancelClick()
            }
        }
        // Runs after whichever callback fired, so both buttons close the dialog even when no
        // listener is set.
        dismiss()
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_add_friend
    }

    fun setFriendInfo(obj: JSONObject) {
        mFriendInfo = obj
        // Missing avatar or nickname keys read as empty strings through optString instead of
        // throwing.
        ImageUtil.getInstance().loadImage(context,findViewById<BGAImageView>(R.id.imgHeader),obj.optString("avatar"))
        val name = obj.optString("nickname")
        val string = "确认与好友“"+name+"”绑定吗？"
        // highlight the nickname inside the confirmation text
        findViewById<MediumTextView>(R.id.textUserName).text = StringUtils.findSearch(Color.parseColor("#2C89F0"),string,name)
    }

    interface OnClick {
        fun onConfirmClick(view: View,obj: JSONObject)

        fun onCancelClick();
    }
}
