// Replaces BGABaseAdapter's BGAHeaderAndFooterAdapter (cn.bingoogolapple.baseadapter): shows header views, then the wrapped adapter's rows.
package cn.bingoogolapple.baseadapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Headers only: the library's adapter also keeps footer views, which this stub cannot add or show.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class BGAHeaderAndFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** Header i has view type HEADER_TYPE + i; item types are layout ids, which are positive. */
    private static final int HEADER_TYPE = Integer.MIN_VALUE;
    private final List<View> mHeaders = new ArrayList<>();
    private final RecyclerView.Adapter mInner;

    BGAHeaderAndFooterAdapter(RecyclerView.Adapter<?> inner) {
        mInner = inner;
        // Changes announced by the wrapped adapter are passed on, shifted past the headers.
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { notifyDataSetChanged(); }
            @Override public void onItemRangeChanged(int start, int count) { notifyItemRangeChanged(start + getHeadersCount(), count); }
            @Override public void onItemRangeChanged(int start, int count, Object payload) { notifyItemRangeChanged(start + getHeadersCount(), count, payload); }
            @Override public void onItemRangeInserted(int start, int count) { notifyItemRangeInserted(start + getHeadersCount(), count); }
            @Override public void onItemRangeRemoved(int start, int count) { notifyItemRangeRemoved(start + getHeadersCount(), count); }
            @Override public void onItemRangeMoved(int from, int to, int count) { notifyDataSetChanged(); }
        });
    }

    void addHeaderView(View header) {
        mHeaders.add(header);
        notifyItemInserted(mHeaders.size() - 1);
    }

    public int getHeadersCount() {
        return mHeaders.size();
    }

    @Override
    public int getItemCount() {
        return mHeaders.size() + mInner.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position < mHeaders.size() ? HEADER_TYPE + position : mInner.getItemViewType(position - mHeaders.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType >= HEADER_TYPE && viewType < HEADER_TYPE + mHeaders.size()) {
            return new RecyclerView.ViewHolder(mHeaders.get(viewType - HEADER_TYPE)) { };
        }
        return mInner.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position >= mHeaders.size()) mInner.onBindViewHolder(holder, position - mHeaders.size());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (position >= mHeaders.size()) mInner.onBindViewHolder(holder, position - mHeaders.size(), payloads);
    }
}
