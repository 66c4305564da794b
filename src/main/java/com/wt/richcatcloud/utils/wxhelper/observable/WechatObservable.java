/*
 * Broadcasts an int state code to all registered java.util observers.
 */
package com.wt.richcatcloud.utils.wxhelper.observable;

import java.util.Observable;

public class WechatObservable extends Observable{

    /**
     * 状态发生变化
     * @param stateChange
     */
    public void sendStateChange(int stateChange){
        // Without this mark, notifyObservers skips every observer.
        setChanged();

        notifyObservers(stateChange);
    }
}
