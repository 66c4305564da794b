/*
 * Builds a centered tips dialog with a title, a message and cancel and confirm buttons, using
 * BaseDialog's layout, window, view and click hooks. The layout id and window size are handed to
 * the base class. initView looks up the four TextViews and registers both buttons for clicks, and
 * onViewClick passes a button click to the optional OnClick callback before closing the dialog.
 * The text and color setters write straight into those looked-up views, so they only work once
 * initView has run.
 */
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.hyphenate.easeui.R;
import com.valtavia.library.BaseApp;
import com.valtavia.library.utils.dialog.BaseDialog;

public class EaseTipsDialog extends BaseDialog {

    private TextView textTitle;
    private TextView textTips;
    private TextView btnCancel;
    private TextView btnConfirm;
    /**
     * Optional; when it is null, a button click only dismisses the dialog.
     */
    private OnClick onClick = null;



    public EaseTipsDialog(@NonNull Context context) {
        super(context);
    }

    public EaseTipsDialog(@NonNull Context context, OnClick onClick) {
        super(context);
        this.onClick = onClick;
    }

    @Override protected int initLayoutId() {
        return R.layout.ease_dialog_tips;
    }
    /**
     * Width is three quarters of the phone width, divided first in integer math: a width of 1080
     * gives 1080 / 4 = 270, times 3 = 810 pixels, and 1081 also gives 810. Height follows the
     * content.
     */
    @Override protected void initWindow() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = BaseApp.getPhoneWidth() / 4 * 3;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
        getWindow().setGravity(Gravity.CENTER);
    }

    @Override protected void initView() {
        textTitle = (TextView) getView(R.id.textTitle);
        textTips = (TextView) getView(R.id.textTips);
        btnCancel = (TextView) getView(R.id.btnCancel);
        btnConfirm = (TextView) getView(R.id.btnConfirm);

        setOnClickListener(R.id.btnCancel);
        setOnClickListener(R.id.btnConfirm);
    }

    @Override protected void initData() {

    }

    /**
     * The callback runs before dismiss and receives the clicked view, so a caller tells cancel
     * from confirm by its id; either button closes the dialog.
     */
    @Override
    protected void onViewClick(View v) {
        if (v.getId() == R.id.btnCancel || v.getId() == R.id.btnConfirm) {
            if (onClick != null){
                onClick.click(v);
            }
            dismiss();
        }
    }


    /**
     * Like every setter below, this dereferences a field assigned in initView, so calling it
     * earlier throws a NullPointerException.
     */
    public void setTextTitle(String title){
        textTitle.setText(title);

    }

    public void setTextTitle(String title, @ColorInt int textColor){
        textTitle.setText(title);
        textTitle.setTextColor(textColor);

    }

    public void setTextTips(String tips){
        textTips.setText(tips);

    }

    public void setTextTips(String tips, @ColorInt int textColor){
        textTips.setText(tips);
        textTips.setTextColor(textColor);

    }

    /**
     * gravity takes android.view.Gravity constants and aligns the message text inside its own
     * view.
     */
    public void setTextTips(String tips, @ColorInt int textColor, int gravity){
        textTips.setText(tips);
        textTips.setTextColor(textColor);
        textTips.setGravity(gravity);

    }

    public void setBtnCancel(String text){
        btnCancel.setText(text);

    }

    public void setBtnCancel(String text, @ColorInt int textColor){
        btnCancel.setText(text);
        btnCancel.setTextColor(textColor);

    }

    public void setBtnConfirm(String text){
        btnConfirm.setText(text);

    }

    public void setBtnConfirm(String text, @ColorInt int textColor){
        btnConfirm.setText(text);
        btnConfirm.setTextColor(textColor);

    }




    /**
     * Gets the cancel or confirm view itself; the view id is the only thing that tells the two
     * apart.
     */
    public interface OnClick{
        void click(View v);

    }
}
