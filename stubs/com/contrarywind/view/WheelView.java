// Replaces Android-PickerView's WheelView (com.contrarywind.view): a vertical wheel drawn on a Canvas; drag or fling it, the centre row is the selection.
package com.contrarywind.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.interfaces.IPickerViewData;
import com.contrarywind.listener.OnItemSelectedListener;

/**
 * Draws the rows flat, evenly spaced and unscaled, unlike Android-PickerView's WheelView, which
 * bends them as on a drum. mPos holds the centre row and drags move it. A fling or release
 * animates it to the nearest row, where select wraps the index into range and calls the listener
 * only when the item changes.
 */
@SuppressWarnings("rawtypes")
public class WheelView extends View {
    /** FILL: the two lines around the centre row span the whole width. */
    public enum DividerType { FILL }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGesture;
    private WheelAdapter mAdapter;
    private OnItemSelectedListener mListener;
    private ValueAnimator mAnimator;
    /** Scroll position in rows: the (fractional, while moving) row index drawn at the centre. */
    private float mPos;
    private int mCurrentItem;
    private boolean mCyclic = true, mAlphaGradient;
    private int mVisibleCount = 7, mTextXOffset;
    private int mColorOut = 0xFFA8A8A8, mColorCenter = 0xFF2A2A2A, mDividerColor = 0xFFD5D5D5;
    private float mLineSpacingMultiplier = 1.6f;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        setTextSize(18f);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (mAnimator != null) mAnimator.cancel();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                mPos = clamp(mPos + dy / rowHeight());
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                settle(mPos - vy * 0.25f / rowHeight());
                return true;
            }
        });
        mGesture.setIsLongpressEnabled(false);
    }

    public void setAdapter(WheelAdapter adapter) {
        mAdapter = adapter;
        setCurrentItem(0);
    }

    public WheelAdapter getAdapter() {
        return mAdapter;
    }

    /** Moves to the item without telling the listener. */
    public void setCurrentItem(int currentItem) {
        if (mAnimator != null) mAnimator.cancel();
        mCurrentItem = currentItem;
        mPos = currentItem;
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    /** Cyclic: the last item is followed by the first again. */
    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
    }

    public boolean isCyclic() {
        return mCyclic;
    }

    /** Row height as a multiple of the text size. */
    public void setLineSpacingMultiplier(float multiplier) {
        mLineSpacingMultiplier = multiplier;
        requestLayout();
    }

    public void setTextColorOut(int color) {
        mColorOut = color;
        invalidate();
    }

    public void setTextColorCenter(int color) {
        mColorCenter = color;
        invalidate();
    }

    public void setDividerColor(int color) {
        mDividerColor = color;
        invalidate();
    }

    /**
     * The type is ignored and the lines always span the full width; Android-PickerView's WheelView
     * also offers WRAP and CIRCLE dividers.
     */
    public void setDividerType(DividerType type) {
    }

    /** In sp. */
    public void setTextSize(float size) {
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        requestLayout();
    }

    /** Rows shown; the wheel is this many rows tall unless its layout says otherwise. */
    public void setItemsVisibleCount(int count) {
        mVisibleCount = count;
        requestLayout();
    }

    /** Shifts the text right of the centre by this many px. */
    public void setTextXOffset(int offset) {
        mTextXOffset = offset;
        invalidate();
    }

    /** Rows fade out towards the top and bottom. */
    public void setAlphaGradient(boolean alphaGradient) {
        mAlphaGradient = alphaGradient;
        invalidate();
    }

    private int count() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    private float rowHeight() {
        return mPaint.getTextSize() * mLineSpacingMultiplier;
    }

    private float clamp(float pos) {
        return mCyclic ? pos : Math.max(0, Math.min(count() - 1, pos));
    }

    /** Animates to the row nearest target, then selects it. */
    private void settle(float target) {
        int index = Math.round(clamp(target));
        mAnimator = ValueAnimator.ofFloat(mPos, index);
        mAnimator.setDuration(250);
        mAnimator.addUpdateListener(a -> {
            mPos = (float) a.getAnimatedValue();
            invalidate();
            if (a.getAnimatedFraction() == 1f) select(index);
        });
        mAnimator.start();
    }

    private void select(int index) {
        int n = count();
        int item = (index % n + n) % n;
        mPos = item;
        invalidate();
        if (item != mCurrentItem) {
            mCurrentItem = item;
            if (mListener != null) mListener.onItemSelected(item);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (count() == 0) return false;
        int action = event.getActionMasked();
        if (!mGesture.onTouchEvent(event) && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) settle(mPos);
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (rowHeight() * mVisibleCount), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = count();
        if (n == 0) return;
        float rowH = rowHeight(), cy = getHeight() / 2f, cx = getWidth() / 2f + mTextXOffset;
        mPaint.setColor(mDividerColor);
        canvas.drawLine(0, cy - rowH / 2, getWidth(), cy - rowH / 2, mPaint);
        canvas.drawLine(0, cy + rowH / 2, getWidth(), cy + rowH / 2, mPaint);
        int half = mVisibleCount / 2 + 1;
        int first = (int) Math.floor(mPos) - half;
        for (int i = first; i <= first + 2 * half + 1; i++) {
            if (!mCyclic && (i < 0 || i >= n)) continue;
            float d = Math.abs(i - mPos);
            mPaint.setColor(d < 0.5f ? mColorCenter : mColorOut);
            if (mAlphaGradient) mPaint.setAlpha((int) (mPaint.getAlpha() * Math.max(0f, 1f - d / half)));
            Object item = mAdapter.getItem((i % n + n) % n);
            String text = item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
            canvas.drawText(text, cx, cy + (i - mPos) * rowH - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
        }
    }
}
