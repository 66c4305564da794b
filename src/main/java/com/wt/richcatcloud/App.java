/*
 * Application subclass that keeps itself in a static field, restores a saved token into OkGo's
 * common request headers, and starts the chat helper only once the stored agreement flag is true.
 * On SDK 28 it also sets a hidden-API warning flag through reflection during startup.
 */
package com.wt.richcatcloud;

import android.os.Build;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;
import com.valtavia.library.BaseApp;
import com.valtavia.library.utils.SPUtils;
import com.wt.richcatcloud.config.Configs;
import com.wt.richcatcloud.utils.chat.ChatHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class App extends BaseApp {

    private static App instance;
    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        String token = (String) SPUtils.getString("token");
        // A non-empty saved token is added as a common "token" header, so later OkGo requests
        // carry it without setting it per call.
        if (!token.isEmpty()) {
            HttpHeaders headers = new HttpHeaders("token", token);
            OkGo.getInstance().addCommonHeaders(headers);
        }
        // initHXSdk is public, so it can run later once the agreement flag is set.
        boolean isAgreement  = (boolean) SPUtils.get(Configs.Keys.isAgreement(),false);
        if (isAgreement) {
            initHXSdk();
        }
        closeAndroidPDialog();
    }

    public void initHXSdk() {
        ChatHelper.getInstance().init(this);
    }

    private void closeAndroidPDialog(){
        if (Build.VERSION.SDK_INT == 28){
            try {
                Class clazz = Class.forName("android.content.pm.PackageParser$Package");
                Constructor    constructor    =       clazz.getDeclaredConstructor(String.class);
                constructor.setAccessible(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any reflection failure is only printed, so startup goes on; on success the current
            // ActivityThread's mHiddenApiWarningShown flag reads true.
            try {
                Class<?> clazz = Class.forName("android.app.ActivityThread");
                Method currentActivityThread = clazz.getDeclaredMethod("currentActivityThread");
                currentActivityThread.setAccessible(true);
                Object activityThread = currentActivityThread.invoke(null);
                Field mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown");
                mHiddenApiWarningShown.setAccessible(true);
                mHiddenApiWarningShown.setBoolean(activityThread, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
