/*
 * Keeps one eagerly created instance whose init first starts EMClient with the given context and
 * then registers the custom message delegate classes with EaseMessageTypeSetManager. The
 * registrations are chained because each addMessageType call returns the manager. Callers reach
 * init through getInstance.
 */
package com.wt.richcatcloud.utils.chat;

import android.content.Context;

import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.manager.EaseMessageTypeSetManager;
import com.wt.richcatcloud.utils.chat.delegate.EaseContractAdapterDelegate;
import com.wt.richcatcloud.utils.chat.delegate.EaseCourseAdapterDelegate;
import com.wt.richcatcloud.utils.chat.delegate.EaseEndAdapterDelegate;
import com.wt.richcatcloud.utils.chat.delegate.EaseLawyerCardAdapterDelegate;
import com.wt.richcatcloud.utils.chat.delegate.EaseServiceAdapterDelegate;

/**
 * Starts the chat SDK and registers the app's custom message rows (contractInfo, classInfo, end, lawyerInfo, serviceInfo).
 */
public class ChatHelper {

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final ChatHelper instance = new ChatHelper();

    public static ChatHelper getInstance() {
        return instance;
    }

    public void init(Context context) {
        EMClient.getInstance().init(context);
        EaseMessageTypeSetManager.getInstance()
                .addMessageType(EaseContractAdapterDelegate.class)
                .addMessageType(EaseCourseAdapterDelegate.class)
                .addMessageType(EaseEndAdapterDelegate.class)
                .addMessageType(EaseLawyerCardAdapterDelegate.class)
                .addMessageType(EaseServiceAdapterDelegate.class);
    }
}
