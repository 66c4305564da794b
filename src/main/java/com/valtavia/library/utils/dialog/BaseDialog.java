package com.valtavia.library.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Untitled dialog on a transparent window. On the first show() it sets initLayoutId() as content,
 * then runs initWindow, initView and initData.
 */
public abstract class BaseDialog extends Dialog {
    private final View.OnClickListener clicks = v -> onViewClick(v);

    public BaseDialog(Context context) {
        super(context);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(initLayoutId());
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initWindow();
        initView();
        initData();
    }

    protected abstract int initLayoutId();

    protected abstract void initWindow();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void onViewClick(View v);

    /** Sends clicks on the view with this id to onViewClick. */
    public void setOnClickListener(int viewId) {
        findViewById(viewId).setOnClickListener(clicks);
    }

    public View getView(int id) {
        return findViewById(id);
    }
}
