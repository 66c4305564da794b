/*
 * onMeasure and onLayout must use the same step, where each child after the first advances by two
 * thirds of its width. For example, three 90 px avatars measure 90 + 60 + 60 = 210 px wide and are
 * placed at left 0, 60 and 120, so the last one ends at 210. Later children are drawn over earlier
 * ones where they overlap.
 */
package com.wt.richcatcloud.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children (avatars) in one row, each overlapping the one before by a third of its width.
 */
public class PileLayout extends ViewGroup {

    public PileLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // The width sums the first child's full width and each later child's visible two
            // thirds. The height is that of the tallest child.
            width += i == 0 ? child.getMeasuredWidth() : child.getMeasuredWidth() * 2 / 3;
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Positions are relative to this layout, so the parent bounds l, t, r and b are not
            // used, and every child sits at top 0.
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth() * 2 / 3;
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Child attributes from XML are parsed into MarginLayoutParams.
        return new MarginLayoutParams(getContext(), attrs);
    }
}
