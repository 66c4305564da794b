/*
 * Every change rebuilds all children from mData: refresh() clears the group, adds one cell per
 * path, then the optional add tile. Child index i therefore equals data position i, and the add
 * tile, when present, is last. onMeasure sizes each child as an equal square from the given width,
 * and onLayout places them row by row. Editing the list from getData() does not rebuild the views
 * until a data setter or removeItem runs.
 */
package com.wt.richcatcloud.utils.bga;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Square photo grid, 3 columns: one cell per photo path (with a delete mark while editable) and a trailing "+" cell
 * while editable, plus-enabled and below maxItemCount. Taps are reported to the Delegate; drag sorting is not offered.
 */
public class BGALawFirmSortableNinePhotoLayout extends ViewGroup {
    /**
     * Both onMeasure and onLayout derive columns and rows from this constant.
     */
    private static final int COLUMNS = 3;

    public interface Delegate {
        void onClickAddNinePhotoItem(BGALawFirmSortableNinePhotoLayout layout, View view, int position, ArrayList<String> models);

        void onClickDeleteNinePhotoItem(BGALawFirmSortableNinePhotoLayout layout, View view, int position, String model, ArrayList<String> models);

        void onClickNinePhotoItem(BGALawFirmSortableNinePhotoLayout layout, View view, int position, String model, ArrayList<String> models);

        void onNinePhotoItemExchanged(BGALawFirmSortableNinePhotoLayout layout, int fromPosition, int toPosition, ArrayList<String> models);
    }

    /**
     * The same instance is returned by getData and passed to every Delegate callback.
     */
    private final ArrayList<String> mData = new ArrayList<>();
    /**
     * The gap is in pixels and applies between cells both across and down, not at the outer edges.
     */
    private final int mGap;
    /**
     * This limit only hides the add tile; setData and addMoreData can still exceed it. For
     * example, 9 photos with a limit of 9 show no add tile.
     */
    private int mMaxItemCount = 9;
    private boolean mEditable = true;
    private boolean mPlusEnable = true;
    private boolean mSortable;
    private Delegate mDelegate;

    public BGALawFirmSortableNinePhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGap = dp(6);
        // With no data and editing on, the first layout shows the add tile alone.
        refresh();
    }

    public void setMaxItemCount(int count) {
        mMaxItemCount = count;
        refresh();
    }

    public int getMaxItemCount() {
        return mMaxItemCount;
    }

    public void setEditable(boolean editable) {
        mEditable = editable;
        refresh();
    }

    public void setPlusEnable(boolean plusEnable) {
        mPlusEnable = plusEnable;
        refresh();
    }

    /** Only kept: no drag sorting here, so onNinePhotoItemExchanged is never reported. */
    public void setSortable(boolean sortable) {
        // No refresh is needed here, and none is needed in setDelegate, because click listeners
        // read mDelegate when tapped.
        mSortable = sortable;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setData(ArrayList<String> photos) {
        ArrayList<String> copy = photos == null ? new ArrayList<>() : new ArrayList<>(photos); // photos may be mData itself
        mData.clear();
        mData.addAll(copy);
        refresh();
    }

    public void addMoreData(ArrayList<String> photos) {
        if (photos != null) mData.addAll(photos);
        refresh();
    }

    public ArrayList<String> getData() {
        return mData;
    }

    public int getItemCount() {
        return mData.size();
    }

    public void removeItem(int position) {
        // position must be 0..size-1, otherwise ArrayList throws IndexOutOfBoundsException.
        mData.remove(position);
        refresh();
    }

    private void refresh() {
        removeAllViews();
        for (int i = 0; i < mData.size(); i++) {
            // The captured index stays correct because any data change rebuilds every cell.
            final int position = i;
            FrameLayout cell = new FrameLayout(getContext());
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Each rebuild starts a new Glide load for every photo.
            Glide.with(getContext()).load(mData.get(i)).into(image);
            image.setOnClickListener(v -> {
                if (mDelegate != null) mDelegate.onClickNinePhotoItem(this, v, position, mData.get(position), mData);
            });
            cell.addView(image, new FrameLayout.LayoutParams(-1, -1));
            if (mEditable) {
                TextView delete = label("×", 14, Color.WHITE, 0x99000000, true);
                delete.setOnClickListener(v -> {
                    if (mDelegate != null) mDelegate.onClickDeleteNinePhotoItem(this, v, position, mData.get(position), mData);
                });
                cell.addView(delete, new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.END | Gravity.TOP));
            }
            addView(cell);
        }
        if (mEditable && mPlusEnable && mData.size() < mMaxItemCount) {
            TextView plus = label("+", 32, 0xFF999999, 0xFFF2F3F5, false);
            plus.setOnClickListener(v -> {
                // The add tile reports mData.size(), the index a new photo would take.
                if (mDelegate != null) mDelegate.onClickAddNinePhotoItem(this, v, mData.size(), mData);
            });
            addView(plus);
        }
    }

    /**
     * Builds a centred text tile on a solid colour, made oval when round is true.
     */
    private TextView label(String text, int sp, int color, int background, boolean round) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(background);
        if (round) bg.setShape(GradientDrawable.OVAL);
        view.setBackground(bg);
        return view;
    }

    private int dp(float dp) {
        // applyDimension returns a float, and the cast truncates it: 6dp at density 2.75 is 16.5,
        // which becomes 16.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For a width of 330, no padding and a 12px gap, the cell is (330-24)/3 = 102px. The max
        // keeps the size at 0 when the width is smaller than the padding plus gaps.
        int cell = Math.max(0, (width - getPaddingLeft() - getPaddingRight() - mGap * (COLUMNS - 1)) / COLUMNS);
        int spec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(spec, spec);
        // This is a ceiling division: 4 children give 2 rows, and 0 children give 0 rows.
        int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
        // The height is rows*cell + (rows-1)*gap, so 2 rows of 102px with a 12px gap give 216px.
        // The max turns the empty case into 0 instead of -gap.
        setMeasuredDimension(width, getPaddingTop() + getPaddingBottom() + Math.max(0, rows * (cell + mGap) - mGap));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int size = child.getMeasuredWidth();
            // The column is i%3 and the row is i/3. For example, i=4 with 102px cells and a 12px
            // gap lands at column 1, row 1, left 114.
            int left = getPaddingLeft() + (i % COLUMNS) * (size + mGap);
            int top = getPaddingTop() + (i / COLUMNS) * (size + mGap);
            child.layout(left, top, left + size, top + size);
        }
    }
}
