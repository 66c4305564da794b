// Replacement for the Hyphenate IM SDK's client (com.hyphenate.chat): an in-memory IM in this process. Its accounts are those
// registered with registerAccount (the backend replacement does so when it issues easemob_name/easemob_pwd).
package com.hyphenate.chat;

import android.content.Context;

import com.hyphenate.EMCallBack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EMClient {
    private static final EMClient INSTANCE = new EMClient();
    private static final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final EMChatManager chatManager = new EMChatManager();
    private final EMGroupManager groupManager = new EMGroupManager();
    private volatile boolean started;
    private volatile String currentUser;

    public static EMClient getInstance() {
        return INSTANCE;
    }

    /** Makes an account known to the IM, so that login with this name and password succeeds. */
    public static void registerAccount(String name, String password) {
        accounts.put(name, password);
    }

    /** Starts the IM; everything is kept in memory, so the context is not needed beyond the call. */
    public void init(Context context) {
        started = true;
    }

    /** Calls back at once on the calling thread. */
    public void login(String name, String password, EMCallBack callback) {
        if (!started) {
            callback.onError(1, "IM not initialized");
        } else if (name == null || password == null || !password.equals(accounts.get(name))) {
            callback.onError(202, "wrong account or password");
        } else {
            currentUser = name;
            callback.onSuccess();
        }
    }

    public boolean isLoggedIn() {
        return currentUser != null;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }
}
