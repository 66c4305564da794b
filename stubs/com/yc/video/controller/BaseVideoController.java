// Replacement for YCVideoPlayer's controller base (com.yc.video.controller): the overlay view a VideoPlayer holds; the player
// reports its state changes and, every second while playing, its progress to it.
package com.yc.video.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yc.video.player.VideoPlayer;

public abstract class BaseVideoController extends FrameLayout {
    protected VideoPlayer mPlayer;

    public BaseVideoController(Context context) {
        super(context);
    }

    public BaseVideoController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Called by VideoPlayer.setController. */
    public void setMediaPlayer(VideoPlayer player) {
        mPlayer = player;
    }

    /** One of the VideoPlayer.STATE_* constants. */
    public void onPlayStateChanged(int playState) {
    }

    /** Both in milliseconds. */
    public void setProgress(long duration, long position) {
    }
}
