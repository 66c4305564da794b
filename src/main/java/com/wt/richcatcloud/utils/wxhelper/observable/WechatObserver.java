/*
 * Adapts java.util.Observer so subclasses receive the broadcast state as an int through
 * handleStateChange.
 */
package com.wt.richcatcloud.utils.wxhelper.observable;

import java.util.Observable;
import java.util.Observer;

public abstract class WechatObserver implements Observer{
    /**
     * Unboxing fails on a null or non-Integer arg.
     */
    @Override
    public void update(Observable o, Object arg) {
        //arg是被观察者传过来的数据
        int stateChange = (int) arg;
        handleStateChange(stateChange);
    }

    /**处理被观察者发生的变化
     * @param stateChange 发生变化的状态
     */
    public abstract void handleStateChange(int stateChange);
}
