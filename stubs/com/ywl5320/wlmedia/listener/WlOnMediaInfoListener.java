// Replacement for wlmedia's player callback interface (com.ywl5320.wlmedia.listener). Times are in seconds.
package com.ywl5320.wlmedia.listener;

import com.ywl5320.wlmedia.enums.WlComplete;

public interface WlOnMediaInfoListener {
    void onPrepared();

    void onError(int code, String msg);

    void onComplete(WlComplete type, String msg);

    void onTimeInfo(double currentTime, double bufferTime);

    void onSeekFinish();

    void onLoopPlay(int loopCount);

    void onLoad(boolean load);

    void onPause(boolean pause);

    byte[] decryptBuffer(byte[] encryptBuffer);

    byte[] readBuffer(int readSize);
}
