/*
 * Base screen fragment whose subclasses supply a layout id and four setup hooks. In return they
 * get helpers for the loading dialog, toasts, starting activities and the status bar. Each helper
 * acts through the fragment's current Context or Activity, so it should be called while the
 * fragment is attached.
 */
package com.valtavia.library.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jaeger.library.StatusBarUtil;
import com.valtavia.library.utils.toast.ToastManager;
import com.valtavia.library.weight.loading.LoadingDialog;

/**
 * Inflates getLayoutId(), then, once the view exists, runs initView, initListener, initData and
 * processLogic in that order.
 */
public abstract class BaseFragment extends Fragment {

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The hooks run only here, after the view exists, so initView can look up child views.
        // processLogic gets null on a first creation.
        initView();
        initListener();
        initData();
        processLogic(savedInstanceState);
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initListener();

    protected abstract void processLogic(@Nullable Bundle savedInstanceState);

    public void showLoading(String msg) {
        // LoadingDialog closes only for the context that opened it, so hideLoading must run from
        // the same attached fragment. Both flags let a tap outside or the back key cancel it.
        LoadingDialog.show(getContext(), msg, true, true);
    }

    public void hideLoading() {
        LoadingDialog.dismiss(getContext());
    }

    public void showToast(String msg) {
        // Nothing is shown when the fragment is detached (null context) or msg is empty.
        ToastManager.showShortText(getContext(), msg);
    }

    public void onIntent(Class T) {
        onIntent(T, null);
    }

    public void onIntent(Class T, Bundle bundle) {
        Intent intent = new Intent(getContext(), T);
        // A null bundle starts the activity class T with no extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /** Height of the system status bar in px, 0 if the platform does not define it. */
    public int getStatusBarHeight() {
        // The platform dimen is looked up by name, and id 0 means it was not found.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /** Light status-bar icons, for screens with a dark top. */
    public void showDarkMode() {
        // getActivity() is null once the fragment is detached, and the call is then skipped.
        if (getActivity() != null) {
            StatusBarUtil.setDarkMode(getActivity());
        }
    }
}
