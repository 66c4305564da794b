package com.valtavia.library.utils.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeating timer: after startThread, calls onLoading on the main thread every delay ms until
 * stopThread. It can be started again after a stop; starting while running restarts the period.
 */
public class TimingThread {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long delayMillis = 1000;
    private ITimingThreadListener listener;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            handler.postDelayed(this, delayMillis);
            if (listener != null) {
                listener.onLoading();
            }
        }
    };

    public void setThreadDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public void setLoadListener(ITimingThreadListener listener) {
        this.listener = listener;
    }

    public void startThread() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, delayMillis);
    }

    public void stopThread() {
        handler.removeCallbacks(tick);
    }

    public interface ITimingThreadListener {
        void onLoading();
    }
}
