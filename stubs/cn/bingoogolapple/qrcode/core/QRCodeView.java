// Replacement for BGAQRCode's scanning view (cn.bingoogolapple.qrcode.core.QRCodeView). There is no camera here: the view
// keeps the scanner state (camera, spotting, scan frame, flashlight) and reports a text handed to onDecoded while spotting.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Keeps the scanner state in flags only. BGAQRCode opens the device camera and decodes its frames,
 * but here startCamera and openFlashlight touch no hardware. A result reaches the delegate only
 * when onDecoded is called while spotting, so onCameraAmbientBrightnessChanged and
 * onScanQRCodeOpenCameraError are never called.
 */
public abstract class QRCodeView extends FrameLayout {
    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Delegate mDelegate;
    private boolean mCameraOn;
    private boolean mSpotting;
    private final Runnable mStartSpot = () -> mSpotting = mCameraOn;
    private boolean mShowRect;
    private boolean mFlashlightOn;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.BLACK);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setColor(Color.WHITE);
        mRectPaint.setStrokeWidth(BGAQRCodeUtil.dp2px(context, 2));
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void startCamera() {
        mCameraOn = true;
    }

    public void startSpotAndShowRect() {
        startSpotDelay(0);
        mShowRect = true;
        invalidate();
    }

    public void startSpotDelay(int delayMillis) {
        startCamera();
        mHandler.removeCallbacks(mStartSpot);
        mHandler.postDelayed(mStartSpot, delayMillis);
    }

    public void stopSpot() {
        mHandler.removeCallbacks(mStartSpot);
        mSpotting = false;
    }

    public void openFlashlight() {
        mFlashlightOn = mCameraOn;
    }

    public void closeFlashlight() {
        mFlashlightOn = false;
    }

    public void stopCamera() {
        stopSpot();
        mCameraOn = false;
        mFlashlightOn = false;
    }

    public void onDestroy() {
        stopCamera();
        mDelegate = null;
    }

    /** Result of decoding a frame: reported to the delegate while spotting is on. */
    public void onDecoded(String text) {
        if (BGAQRCodeUtil.isDebug()) Log.d("QRCodeView", "decoded: " + text + ", spotting " + mSpotting);
        if (mSpotting && mDelegate != null && text != null) mDelegate.onScanQRCodeSuccess(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mShowRect) return;
        int side = Math.min(getWidth(), getHeight()) * 2 / 3;
        int left = (getWidth() - side) / 2, top = (getHeight() - side) / 2;
        canvas.drawRect(left, top, left + side, top + side, mRectPaint);
    }
}
