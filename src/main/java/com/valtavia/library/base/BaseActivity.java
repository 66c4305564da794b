/*
 * Gives every screen a shared toolbar frame, status-bar styling, soft-keyboard handling,
 * navigation helpers and a static registry of live activities. onCreate wraps the subclass layout
 * inside base_act_layout through the overridden setContentView. It then puts the activity at the
 * front of mActivitys and calls the subclass hooks initView, initListener and initData in that
 * order. The toolbar starts hidden under a transparent status bar, and setTitle or
 * setToolBarVisible brings it back. Toolbar taps and the back key go through onBackAction or the
 * closeAll helpers, and onDestroy takes the activity out of the registry.
 */
package com.valtavia.library.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jaeger.library.StatusBarUtil;
import com.valtavia.library.BaseApp;
import com.valtavia.library.R;
import com.valtavia.library.utils.toast.ToastManager;
import com.valtavia.library.weight.loading.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements IBaseView {
    /**
     * Shared by all subclasses. The newest activity sits at index 0, and entries leave only in
     * onDestroy, so an activity that was asked to finish stays listed until it is destroyed.
     */
    public static List<Activity> mActivitys;
    private View base_layout;
    private FrameLayout container;
    protected LinearLayout toolbar;
    protected View toolbarLine;
    protected LinearLayout toolbarBack;
    protected ImageView iv_back;
    protected TextView tv_back;
    protected TextView toolbarTitle;
    protected LinearLayout toolbarRight;
    protected ImageView toolbarRightImg;
    protected TextView toolbarRightText;
    protected Context mContext;
    protected View content_layout;
    private boolean isPause = false;//界面是否处于暂停状态
    private boolean isInterceptBack = false;//拦截退出
    private boolean isBackExit = false;
    /**
     * Time of the last back press that showed the exit toast; because it starts at 0, the first
     * press always shows the toast.
     */
    private long exitTime;
    /**
     * setContentView must run before the subclass hooks because it creates the toolbar fields and
     * content_layout those hooks work with. The null check creates the shared list when the first
     * activity starts.
     */
    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(getLayoutId());
        if (mActivitys == null){
            mActivitys = new ArrayList<>();
        }
        if (!mActivitys.contains(this)) {
            mActivitys.add(0, this);
        }
        initView();
        initListener();
        initData();
    }

    //获取状态栏高度
    public int getStatusBarHeight() {
        // Falls back to 0 when the platform dimension is not found, then always adds 5 dp, so the
        // toolbar padding is a little taller than the status bar.
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen","android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result+BaseApp.dp2px(5);
    }

    protected boolean istransparentToolbar() {
        return true;
    }

    /**
     * Draws content under the status bar: on API 21 and up with layout flags and a transparent
     * bar, on API 19 and 20 with the translucent-status flag.
     */
    public void statusLan() {
        if (Build.VERSION.SDK_INT >= 21) {//5.0以上
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= 19) {
            WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            localLayoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags;
        }

        // setSystemUiVisibility replaces the whole flag set, so on API 23 and up this leaves light
        // status-bar icons with a fullscreen layout, without the LAYOUT_STABLE flag set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }
    /**
     * Builds the shell. The toolbar gets top padding equal to getStatusBarHeight so its contents
     * sit below a transparent status bar, the back text and right-side views start hidden, and the
     * subclass layout fills base_container.
     */
    @Override public void setContentView(int layoutResID) {
        base_layout = LayoutInflater.from(this).inflate(R.layout.base_act_layout, null);
        toolbar = base_layout.findViewById(R.id.toolbar);
        toolbar.setPadding(0,getStatusBarHeight(),0,0);
        toolbarBack = base_layout.findViewById(R.id.toolbar_back);
        iv_back = base_layout.findViewById(R.id.iv_back);
        iv_back.setImageResource(R.mipmap.pic_back_black);
        tv_back = base_layout.findViewById(R.id.tv_back);
        tv_back.setVisibility(View.GONE);
        toolbarRight = base_layout.findViewById(R.id.right_layout);
        toolbarRightImg = base_layout.findViewById(R.id.toolbar_right_img);
        toolbarRightImg.setVisibility(View.GONE);
        toolbarRightText = base_layout.findViewById(R.id.toolbar_right_text);
        toolbarRightText.setVisibility(View.GONE);
        toolbarTitle = base_layout.findViewById(R.id.toolbar_title);
        toolbarTitle.setTextColor(Color.parseColor("#333333"));
        toolbarLine = base_layout.findViewById(R.id.toolbar_line);
        container = base_layout.findViewById(R.id.base_container);
        content_layout = LayoutInflater.from(this).inflate(layoutResID, null);
        content_layout.setVisibility(View.VISIBLE);
        container.addView(content_layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Both the back container and its icon call onBackAction, so isInterceptBack controls
        // either tap.
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBackAction();
            }
        });

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBackAction();
            }
        });

        // This is the View overload from AppCompatActivity, not a recursive call to this method.
        setContentView(base_layout);
        // Every screen therefore starts with the toolbar gone and a transparent status bar until a
        // subclass shows it.
        hideToolbar();
    }

    /**
     * 设置状态栏透明
     */
    public void setStatusBarTransparent() {
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.transparent), 0);
        StatusBarUtil.setLightMode(BaseActivity.this);
    }

    /**
     * 设置状态和标题栏的颜色(白色)
     */
    public void setStatusBarWhite() {
        // setToolBarColor already sets the status bar to this color in light mode through
        // setStatusBarColor, before the two calls below.
        setToolBarColor(ContextCompat.getColor(BaseActivity.this, R.color.white));
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.white), 0);
        StatusBarUtil.setLightMode(BaseActivity.this);
    }

    /**
     * 设置状态栏的颜色
     */
    public void setStatusBarColor(int color) {
        StatusBarUtil.setColor(this, color, 0);
        StatusBarUtil.setLightMode(BaseActivity.this);
    }

    /**
     * setToolBarColor calls the one-argument setStatusBarColor, which switches to light mode. The
     * mode chosen here is applied afterwards, so it is the one that takes effect.
     */
    public void setStatusBarColor(int color, boolean isLightMode) {
        setToolBarColor(color);
        StatusBarUtil.setColor(this, color, 0);
        if (isLightMode){
            StatusBarUtil.setLightMode(BaseActivity.this);
        }else{
            StatusBarUtil.setDarkMode(BaseActivity.this);
        }
    }

    public void showDarkMode() {
        StatusBarUtil.setDarkMode(BaseActivity.this);
    }

    public void showLightMode() {
        StatusBarUtil.setLightMode(BaseActivity.this);
    }

    /**
     * 设置标题栏是否隐藏
     */
    public void setToolBarVisible(boolean isVisible) {
        if (toolbar != null) {
            if (isVisible) {
                toolbar.setVisibility(View.VISIBLE);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 隐藏标题栏
     */
    protected void hideToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
        setStatusBarTransparent();
    }

    /**
     * 设置标题栏的颜色
     * 该方法会改变状态栏颜色
     */
    public void setToolBarColor(int color) {
        // Also recolors the status bar and always puts it in light mode.
        if (toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
        setStatusBarColor(color);
    }

    /**
     * 设置标题栏的背景(图片渐变)
     * 该方法会将状态栏设为透明
     */
    public void setToolBarRes(int res){
        if (toolbar != null) {
            toolbar.setBackgroundResource(res);
            // Removing the top padding from setContentView lets the toolbar contents start at the
            // very top of the window, under the transparent status bar.
            toolbar.setPadding(0, 0, 0,0);
        }
        setStatusBarTransparent();
    }

    /**
     * 设置返回按钮是否需要显示
     */
    public void setBackBtnVisible(boolean isVisible) {
        if (toolbarBack != null) {
            if (isVisible) {
                toolbarBack.setVisibility(View.VISIBLE);
            } else {
                toolbarBack.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 设置标题栏分割线的可见性
     */
    public void setLineVisible(int visible) {
        if (toolbarLine != null) {
            toolbarLine.setVisibility(visible);
        }
    }

    public LinearLayout getToolbarBack() {
        return toolbarBack;
    }

    public void setBackText(String text) {
        if (tv_back != null) {
            tv_back.setText(text);
            tv_back.setVisibility(View.VISIBLE);
        }
    }

    public void setBackText(String text, int resColor) {
        if (tv_back != null) {
            tv_back.setText(text);
            tv_back.setVisibility(View.VISIBLE);
            tv_back.setTextColor(resColor);
        }
    }

    /**
     * 设置返回按钮的样式
     */
    public void setBackBtnDrawable(int res) {
        if (iv_back != null) {
            iv_back.setImageResource(res);
            iv_back.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the toolbar methods above, the right-side methods have no null check and rely on
     * setContentView having run.
     */
    public void showRightView() {
        toolbarRight.setVisibility(View.VISIBLE);
    }

    public void hidRightView() {
        toolbarRight.setVisibility(View.GONE);
    }

    public void setRightText(String text) {
        toolbarRightText.setVisibility(View.VISIBLE);
        toolbarRightText.setText(text);
    }

    public void setRightText(String text, int resColor) {
        toolbarRightText.setVisibility(View.VISIBLE);
        toolbarRightText.setText(text);
        toolbarRightText.setTextColor(resColor);
    }

    /**
     * 隐藏软键盘
     */
    public void hideWindowSoft(View view, Context context) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Showing a title also makes the toolbar visible and resets both the toolbar and the status
     * bar to white in light mode.
     */
    @Override public void setTitle(CharSequence title) {
        toolbar.setVisibility(View.VISIBLE);
        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
        }
        setStatusBarWhite();
    }

    public void setTitleTextColor(int color) {
        toolbar.setVisibility(View.VISIBLE);
        if (toolbarTitle != null) {
            toolbarTitle.setTextColor(color);
        }
    }

    public void setRightImagViewDrawable(int res) {
        toolbarRightImg.setImageResource(res);
        toolbarRightImg.setVisibility(View.VISIBLE);
    }

    public void hideRightImagView(){
        toolbarRightImg.setVisibility(View.GONE);
    }

    @Override protected void onResume() {
        super.onResume();
        // isPause is true from onPause until the next onResume.
        isPause = false;
    }

    @Override protected void onPause() {
        super.onPause();
        isPause = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps the shared registry free of destroyed activities.
        mActivitys.remove(this);
    }

    public boolean isPause() {
        return isPause;
    }

    /**
     * 界面跳转
     */
    public void onIntent(Class T) {
        Intent intent = new Intent(this, T);
        startActivity(intent);
    }

    public void onIntent(Class T, Bundle bundle) {
        Intent intent = new Intent(this, T);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * The requestCode comes back in onActivityResult; a null bundle just sends no extras.
     */
    public void onIntentForResult(Class T, Bundle bundle, int requestCode) {
        Intent intent = new Intent(this, T);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }

    public void showToast(String msg) {
        ToastManager.showShortText(this, msg);
    }

    public void showToastDuration(String msg, int duration) {
        ToastManager.showTextDuration(this, msg, duration);
    }

    /**
     * 模拟退出
     */
    public void onBackAction() {
        // When isInterceptBack is true, the toolbar back button and the back key both do nothing
        // here.
        if (!isInterceptBack) {
            finish();
        }
    }

    public void isInterceptBack(boolean isInterceptBack) {
        this.isInterceptBack = isInterceptBack;
    }

    public void closeAllactivity() {
        // Each activity is taken out of mActivitys in its own onDestroy, not in this loop.
        for (Activity activity : mActivitys) {
            activity.finish();
        }
    }

    public void closeAllactivity(Activity tempAct) {
        for (Activity activity : mActivitys) {
            // Compares with equals, so only that exact instance stays open.
            if (!activity.equals(tempAct)) {
                activity.finish();
            }
        }
    }

    public void closeActivity(Class T) {
        for (Activity activity : mActivitys) {
            if (activity.getClass().equals(T)) {
                activity.finish();
            }
        }
    }

    /**
     * Keeps every instance of class T open and finishes all others, the reverse of closeActivity
     * above.
     */
    public void closeAllactivity(Class T) {
        for (Activity activity : mActivitys) {
            if (!activity.getClass().equals(T)) {
                activity.finish();
            }
        }
    }

    /**
     * Returns the first match, which is the newest instance of that class because new activities
     * go in at index 0, or null if none is registered.
     */
    public Activity getAppointActivity(Class t) {
        for (Activity activity : mActivitys) {
            if (activity.getClass().equals(t)) {
                return activity;
            }
        }
        return null;
    }



    public void setBackExit(boolean isBackExit){
        this.isBackExit = isBackExit;
    }

    /**
     * With setBackExit(true), the back key needs two presses within 2000 ms to close every
     * registered activity. A press at time t shows the toast and stores t; a press at t+1500
     * closes all; a press at t+2500 shows the toast again. Every back key-down is consumed by
     * returning true, while other keys and back key-up go to super.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (isBackExit) {
                        if ((System.currentTimeMillis() - exitTime) > 2000) {
                            showToast("再按一次退出程序");
                            exitTime = System.currentTimeMillis();
                        } else {
                            closeAllactivity();
                        }
                    } else {
                        onBackAction();
                    }
                    return true;
                }
                break;

            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 操作view显示隐藏
     */
    public void setViewVisibility(View view, int visible) {
        if (view != null) {
            view.setVisibility(visible);
        }
    }

    @Override
    public Context getContext() {
        // mContext is assigned at the start of onCreate, so this returns null before then.
        return mContext;
    }

    @Override public void showLoading(String msg) {
        LoadingDialog.show(mContext, msg, true, true);
    }

    public void showLoading(String msg, boolean isTouchOut, boolean isCancel) {
        LoadingDialog.show(mContext, msg, isTouchOut, isCancel);
    }


    @Override public void hideLoading() {
        LoadingDialog.dismiss(mContext);
    }

    @Override
    public void onLoginOut() {

    }

    @Override public void showToast(CharSequence s) {
        showToast(s.toString());
    }

    @Override public void showNullLayout() {
        // Hides only the subclass content; the toolbar stays as it is.
        content_layout.setVisibility(View.GONE);
    }

    @Override
    public void showErrorLayout(View.OnClickListener listener) {

    }

    @Override
    public void hideErrorLayout() {

    }

    @Override
    public void hideNullLayout() {
        content_layout.setVisibility(View.VISIBLE);
    }


    /**
     * Layout inflated into base_container; onCreate reads it before initView runs.
     */
    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initListener();


    public void onHideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void onShowSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // showSoftInput only shows the keyboard, so a keyboard that is already shown stays shown.
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, so a gesture that starts inside the field never hides the
        // keyboard partway through.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                hideSoftInput(v.getWindowToken());
            }
        }
        // The event always goes on to super, so the tap still reaches the view under it.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
     */
    private boolean isShouldHideInput(View v, MotionEvent event) {
        // True only when the focused view is an EditText and the touch lies strictly outside its
        // bounds in the window. For a field at left 100 with width 200, a touch at x=300 is on the
        // right edge and still hides the keyboard. Focus on any other kind of view never hides it.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    /**
     * 获取InputMethodManager，隐藏软键盘
     */
    private void hideSoftInput(IBinder token) {
        // A view that is not attached has no window token, and then nothing is hidden.
        // HIDE_NOT_ALWAYS leaves open a keyboard that was shown with SHOW_FORCED.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * These fragment helpers commit with commitAllowingStateLoss, so they do not throw after
     * onSaveInstanceState, but such a change can be lost when the activity state is restored.
     */
    public void addContainerFragement(int container, Fragment fragment) {
        getSupportFragmentManager().beginTransaction().add(container, fragment).commitAllowingStateLoss();

    }

    public void replaceContainerFragement(int container, BaseFragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(container, fragment).commitAllowingStateLoss();

    }

    public void showContainerFragement(BaseFragment fragment) {
        getSupportFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();

    }

    public void removeContainerFragement(BaseFragment fragment) {
        getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();

    }
}
