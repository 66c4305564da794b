// Replacement for YCVideoPlayer's VideoPlayer (com.yc.video.player), not generic. It renders nothing: it keeps the player
// state (source, playing/paused, position by wall clock) and reports it to its controller. Every source is taken to be
// DURATION_MS long; position advances with real time while playing, and reaching the end completes (or loops).
package com.yc.video.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yc.video.controller.BaseVideoController;

public class VideoPlayer extends FrameLayout {
    public static final long DURATION_MS = 60_000;
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_COMPLETED = 5;

    private BaseVideoController mController;
    private String mUrl;
    private int mState = STATE_IDLE;
    private long mPosition;
    private long mPlayingSince;
    private boolean mLooping;
    private boolean mMute;
    private int mScreenScaleType;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = this::tick;

    public VideoPlayer(Context context) {
        this(context, null);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void setController(BaseVideoController controller) {
        if (mController != null) removeView(mController);
        mController = controller;
        if (controller != null) {
            addView(controller, new LayoutParams(-1, -1));
            controller.setMediaPlayer(this);
            controller.onPlayStateChanged(mState);
        }
    }

    public void setScreenScaleType(int type) {
        // The type is stored only and nothing reads it, whereas the real player applies it to how
        // the video is scaled.
        mScreenScaleType = type;
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
    }

    public boolean isLooping() {
        return mLooping;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /** Starts the source from the beginning, or continues it when paused. Without a source it fails with STATE_ERROR. */
    public void start() {
        if (mState == STATE_PAUSED) {
            resume();
        } else if (mState != STATE_PLAYING && mState != STATE_PREPARING) {
            if (mUrl == null || mUrl.isEmpty()) {
                setState(STATE_ERROR);
                return;
            }
            mPosition = 0;
            // Both states are reported at once here, whereas the real player reports
            // STATE_PREPARED only once its media player has finished preparing.
            setState(STATE_PREPARING);
            setState(STATE_PREPARED);
            play();
        }
    }

    public void pause() {
        if (mState != STATE_PLAYING) return;
        mPosition = getCurrentPosition();
        mHandler.removeCallbacks(mTick);
        setState(STATE_PAUSED);
    }

    public void resume() {
        if (mState == STATE_PAUSED) play();
    }

    public void release() {
        mHandler.removeCallbacks(mTick);
        mPosition = 0;
        if (mState != STATE_IDLE) setState(STATE_IDLE);
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    public boolean isMute() {
        return mMute;
    }

    public boolean isPlaying() {
        return mState == STATE_PLAYING;
    }

    public long getDuration() {
        return mState == STATE_IDLE || mState == STATE_ERROR ? 0 : DURATION_MS;
    }

    public long getCurrentPosition() {
        if (mState != STATE_PLAYING) return mPosition;
        return Math.min(DURATION_MS, mPosition + SystemClock.elapsedRealtime() - mPlayingSince);
    }

    /** The whole notional source counts as loaded once prepared. */
    public int getBufferedPercentage() {
        return getDuration() > 0 ? 100 : 0;
    }

    private void play() {
        mPlayingSince = SystemClock.elapsedRealtime();
        setState(STATE_PLAYING);
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, 1000);
    }

    private void tick() {
        if (mState != STATE_PLAYING) return;
        long position = getCurrentPosition();
        if (mController != null) mController.setProgress(DURATION_MS, position);
        if (position < DURATION_MS) {
            mHandler.postDelayed(mTick, 1000);
        } else if (mLooping) {
            mPosition = 0;
            play();
        } else {
            mPosition = DURATION_MS;
            setState(STATE_COMPLETED);
        }
    }

    private void setState(int state) {
        mState = state;
        if (mController != null) mController.onPlayStateChanged(state);
    }
}
