/*
 * Receives events from an audio player; progress arrives as current and total seconds, and errors
 * as a code plus message.
 */
package com.wt.richcatcloud.utils.audio;

import com.ywl5320.wlmedia.enums.WlComplete;

public interface IAudioPlayerListener {

    void onPrepared();

    void onLoad(boolean load);

    void onComplete(WlComplete wlComplete, String dlnaToken);

    void onTimeInfo(double currentSecond, double totalSecond);

    void onSeekFinish();

    void onLoopPlay(int loop);

    void onError(int code, String msg);

    void onPause(boolean pause);

}
