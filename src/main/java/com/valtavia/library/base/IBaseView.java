package com.valtavia.library.base;

import android.content.Context;
import android.view.View;

/** What a screen offers to the code that drives it. */
public interface IBaseView {
    Context getContext();

    void showLoading(String msg);

    void hideLoading();

    void onLoginOut();

    void showToast(CharSequence s);

    void showNullLayout();

    void showErrorLayout(View.OnClickListener listener);

    void hideErrorLayout();

    void hideNullLayout();
}
