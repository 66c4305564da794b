/*
 * Base bottom sheet dialog that formats numeric strings to one or two decimals and shows or hides
 * a LoadingDialog tied to the dialog's context. onCancelRequest cancels only OkGo requests tagged
 * with this dialog instance.
 */
package com.wt.richcatcloud.pro

import android.content.Context
import com.lzy.okgo.OkGo
import com.valtavia.library.utils.dialog.BaseBottomSheetDialog
import com.valtavia.library.weight.loading.LoadingDialog
import java.text.DecimalFormat

/**
 *BaseBottomDialog封装类
 */
abstract class ProBottomSheetDialog : BaseBottomSheetDialog {

    /**
     * The one-argument form asserts a non-null context with !!, while the two-argument form passes
     * the nullable context through.
     */
    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, theme: Int) : super(context, theme)

    /**
     * 将字符串转为保留一位小数的数
     *
     * @param sValue
     * @return
     */
    fun StringFormatToOne(sValue: String?): String {
        if (sValue.isNullOrEmpty()) return "0.0"
        val df = DecimalFormat("#0.0")
        // Rounds to one place, e.g. "7" -> "7.0" and "2.36" -> "2.4". Non-numeric text throws
        // NumberFormatException.
        return df.format(sValue.toDouble())
    }

    /**
     * 将字符串转为保留两位小数的数
     *
     * @param sValue
     * @return
     */
    fun StringFormatToTwo(sValue: String?): String {
        if (sValue.isNullOrEmpty()) return "0.00"
        val df = DecimalFormat("#0.00");
        return df.format(sValue.toDouble())
    }

    /**
     * 请求等待框
     */
    open fun showLoading(msg: String?) {
        // This overload passes true for both the touch-outside and cancel flags of the
        // three-argument form.
        LoadingDialog.show(getContext(), msg, true, true)
    }

    /**
     * 请求等待框
     */
    open fun showLoading(msg: String?, isTOuchOut: Boolean, isCancel: Boolean) {
        LoadingDialog.show(getContext(), msg, isTOuchOut, isCancel)
    }

    /**
     * 隐藏等待框
     */
    open fun hideLoading() {
        // Dismisses whatever LoadingDialog was shown for this same context.
        LoadingDialog.dismiss(getContext())
    }

    /**
     * 取消请求
     */
    open fun onCancelRequest() {
        // Only affects requests that were given this dialog as their OkGo tag.
        OkGo.getInstance().cancelTag(this);
    }
}
