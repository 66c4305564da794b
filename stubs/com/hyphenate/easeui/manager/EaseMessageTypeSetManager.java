// Replacement for EaseUI's message type registry (com.hyphenate.easeui.manager): the row delegates every message list uses.
package com.hyphenate.easeui.manager;

import com.hyphenate.easeui.delegate.EaseMessageAdapterDelegate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EaseMessageTypeSetManager {
    private static final EaseMessageTypeSetManager INSTANCE = new EaseMessageTypeSetManager();
    private final Set<Class<? extends EaseMessageAdapterDelegate<?, ?>>> types = new LinkedHashSet<>();

    public static EaseMessageTypeSetManager getInstance() {
        return INSTANCE;
    }

    /** Registers a delegate class (with a no-argument constructor); registering it again changes nothing. */
    public synchronized EaseMessageTypeSetManager addMessageType(Class<? extends EaseMessageAdapterDelegate<?, ?>> type) {
        types.add(type);
        return this;
    }

    public synchronized List<Class<? extends EaseMessageAdapterDelegate<?, ?>>> getMessageTypes() {
        return new ArrayList<>(types);
    }
}
