// Replacement for wlmedia's WlMedia player (com.ywl5320.wlmedia, 1.x API). It decodes nothing: it keeps the player state
// (source, prepared, playing, paused, speed, position by wall clock x speed) and calls the listener on the main thread.
// Every source is taken to be DURATION_SECONDS long; onTimeInfo comes every second while playing.
package com.ywl5320.wlmedia;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ywl5320.wlmedia.enums.WlComplete;
import com.ywl5320.wlmedia.enums.WlPlayModel;
import com.ywl5320.wlmedia.listener.WlOnMediaInfoListener;

public class WlMedia {
    public static final double DURATION_SECONDS = 180;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = this::tick;
    private WlOnMediaInfoListener mListener;
    private WlPlayModel mPlayModel;
    private boolean mUseSoundTouch;
    private String mSource;
    private boolean mPrepared;
    private boolean mPlaying;
    private boolean mPaused;
    private double mSpeed = 1;
    private double mPosition;
    private long mPlayingSince;

    /**
     * The play model and the SoundTouch flag are stored only and nothing here reads them, whereas
     * the real player uses them to choose what it decodes and how it changes speed.
     */
    public void setPlayModel(WlPlayModel model) {
        mPlayModel = model;
    }

    public void setUseSoundTouch(boolean use) {
        mUseSoundTouch = use;
    }

    public void setOnMediaInfoListener(WlOnMediaInfoListener listener) {
        mListener = listener;
    }

    public void setSource(String source) {
        mSource = source;
    }

    /** Prepares the source set last; onPrepared follows on the main thread (onError without a source). */
    public void prepared() {
        mHandler.post(() -> {
            if (mSource == null || mSource.isEmpty()) {
                if (mListener != null) mListener.onError(-1, "no source");
                return;
            }
            mPrepared = true;
            mPosition = 0;
            if (mListener != null) mListener.onPrepared();
        });
    }

    public void start() {
        if (!mPrepared || mPlaying) return;
        mPlaying = true;
        mPaused = false;
        run();
    }

    /** Ends the current source and prepares the one set last. */
    public void next() {
        end(WlComplete.WL_COMPLETE_NEXT);
        prepared();
    }

    public void pause() {
        if (!mPlaying || mPaused) return;
        mPosition = position();
        mPaused = true;
        mHandler.removeCallbacks(mTick);
        if (mListener != null) mListener.onPause(true);
    }

    public void resume() {
        if (!mPaused) return;
        mPaused = false;
        run();
        if (mListener != null) mListener.onPause(false);
    }

    public void stop() {
        end(WlComplete.WL_COMPLETE_STOP);
    }

    public void release() {
        end(WlComplete.WL_COMPLETE_STOP);
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }

    public void seek(double seconds) {
        if (!mPrepared) return;
        mPosition = Math.max(0, Math.min(DURATION_SECONDS, seconds));
        mPlayingSince = SystemClock.elapsedRealtime();
        if (mListener != null) mListener.onSeekFinish();
    }

    public double getDuration() {
        return mPrepared ? DURATION_SECONDS : 0;
    }

    public boolean isPlaying() {
        return mPlaying && !mPaused;
    }

    public boolean isPause() {
        return mPaused;
    }

    public double getSpeed() {
        return mSpeed;
    }

    public void setSpeed(double speed) {
        mPosition = position();
        mPlayingSince = SystemClock.elapsedRealtime();
        mSpeed = speed;
    }

    private double position() {
        if (!isPlaying()) return mPosition;
        return Math.min(DURATION_SECONDS, mPosition + (SystemClock.elapsedRealtime() - mPlayingSince) / 1000.0 * mSpeed);
    }

    private void run() {
        mPlayingSince = SystemClock.elapsedRealtime();
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, 1000);
    }

    /**
     * Only onTimeInfo is reported while playing; onLoad and onLoopPlay are never called here,
     * unlike the real player, which reports buffering and looping through them.
     */
    private void tick() {
        if (!isPlaying()) return;
        double position = position();
        if (mListener != null) mListener.onTimeInfo(position, DURATION_SECONDS);
        if (position < DURATION_SECONDS) {
            mHandler.postDelayed(mTick, 1000);
        } else {
            end(WlComplete.WL_COMPLETE_EOF);
        }
    }

    private void end(WlComplete reason) {
        mHandler.removeCallbacks(mTick);
        boolean wasActive = mPrepared;
        mPlaying = false;
        mPaused = false;
        mPrepared = false;
        mPosition = 0;
        if (wasActive && mListener != null) mListener.onComplete(reason, mSource);
    }
}
