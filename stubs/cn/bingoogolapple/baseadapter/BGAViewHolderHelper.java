// Replaces BGABaseAdapter's BGAViewHolderHelper (cn.bingoogolapple.baseadapter): cached child lookup and setters for one row.
package cn.bingoogolapple.baseadapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class BGAViewHolderHelper {
    private final SparseArray<View> mViews = new SparseArray<>();
    private final BGARecyclerViewAdapter<?> mAdapter;
    private final BGARecyclerViewHolder mHolder;

    BGAViewHolderHelper(BGARecyclerViewAdapter<?> adapter, BGARecyclerViewHolder holder) {
        mAdapter = adapter;
        mHolder = holder;
    }

    /** Not generic: Kotlin callers take the result untyped ({@code val v = helper.getView(id)}) or cast it with {@code as}. */
    public View getView(int viewId) {
        View v = mViews.get(viewId);
        if (v == null) {
            v = mHolder.itemView.findViewById(viewId);
            mViews.put(viewId, v);
        }
        return v;
    }

    public TextView getTextView(int viewId) {
        return (TextView) getView(viewId);
    }

    public ImageView getImageView(int viewId) {
        return (ImageView) getView(viewId);
    }

    public BGAViewHolderHelper setText(int viewId, CharSequence text) {
        getTextView(viewId).setText(text);
        return this;
    }

    public BGAViewHolderHelper setVisibility(int viewId, int visibility) {
        getView(viewId).setVisibility(visibility);
        return this;
    }

    /** Clicks on this child go to the adapter's item-child listener, with the row's item position. */
    public void setItemChildClickListener(int viewId) {
        getView(viewId).setOnClickListener(v -> mAdapter.onItemChildClick(v, mHolder));
    }
}
