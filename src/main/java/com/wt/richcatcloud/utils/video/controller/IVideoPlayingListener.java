package com.wt.richcatcloud.utils.video.controller;

/**
 * Play state and progress of the course video player, forwarded by CourseVideoController.
 */
public interface IVideoPlayingListener {

    /** One of VideoPlayer.STATE_*; 5 (STATE_COMPLETED) means playback reached its end. */
    void onPlayStateChanged(int playState);

    /** Milliseconds, reported every second while playing. */
    void setProgress(long duration, long position);
}
