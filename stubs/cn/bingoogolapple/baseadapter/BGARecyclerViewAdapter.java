// Replaces BGABaseAdapter's BGARecyclerViewAdapter (cn.bingoogolapple.baseadapter): a list adapter whose view type is the row's layout id.
package cn.bingoogolapple.baseadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BGARecyclerViewAdapter<M> extends RecyclerView.Adapter<BGARecyclerViewHolder> {
    protected Context mContext;
    protected List<M> mData = new ArrayList<>();
    protected RecyclerView mRecyclerView;
    private final int mDefaultItemLayoutId;
    private BGAOnItemChildClickListener mOnItemChildClickListener;
    private BGAOnRVItemClickListener mOnRVItemClickListener;
    private BGAHeaderAndFooterAdapter mHeaderAndFooterAdapter;

    /** For subclasses that override getItemViewType to return the layout of each row. */
    public BGARecyclerViewAdapter(RecyclerView recyclerView) {
        this(recyclerView, 0);
    }

    public BGARecyclerViewAdapter(RecyclerView recyclerView, @LayoutRes int defaultItemLayoutId) {
        mRecyclerView = recyclerView;
        mContext = recyclerView.getContext();
        mDefaultItemLayoutId = defaultItemLayoutId;
    }

    @Override
    public int getItemViewType(int position) {
        return mDefaultItemLayoutId;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public BGARecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BGARecyclerViewHolder holder = new BGARecyclerViewHolder(this, LayoutInflater.from(mContext).inflate(viewType, parent, false));
        setItemChildListener(holder.getViewHolderHelper(), viewType);
        return holder;
    }

    @Override
    public void onBindViewHolder(BGARecyclerViewHolder holder, int position) {
        fillData(holder.getViewHolderHelper(), position, getItem(position));
    }

    /** Registers, once per created row, the children whose clicks reach the item-child listener. */
    protected void setItemChildListener(BGAViewHolderHelper helper, int viewType) {
    }

    protected abstract void fillData(BGAViewHolderHelper helper, int position, M model);

    public M getItem(int position) {
        return mData.get(position);
    }

    public List<M> getData() {
        return mData;
    }

    /** Replaces the items with a copy of the list (null clears them). */
    public void setData(List<M> data) {
        mData = data == null ? new ArrayList<>() : new ArrayList<>(data);
        notifyDataSetChanged();
    }

    public void addMoreData(List<M> data) {
        if (data == null || data.isEmpty()) return;
        int start = mData.size();
        mData.addAll(data);
        notifyItemRangeInserted(start, data.size());
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        mData.remove(position);
        notifyItemRemoved(position);
    }

    /** The header adapter follows this adapter's notifications, so one call refreshes whichever is shown. */
    public void notifyDataSetChangedWrapper() {
        notifyDataSetChanged();
    }

    public void addHeaderView(View headerView) {
        getHeaderAndFooterAdapter().addHeaderView(headerView);
    }

    /** The adapter to put on the RecyclerView when headers are used. */
    public BGAHeaderAndFooterAdapter getHeaderAndFooterAdapter() {
        if (mHeaderAndFooterAdapter == null) mHeaderAndFooterAdapter = new BGAHeaderAndFooterAdapter(this);
        return mHeaderAndFooterAdapter;
    }

    public void setOnItemChildClickListener(BGAOnItemChildClickListener listener) {
        mOnItemChildClickListener = listener;
    }

    public void setOnRVItemClickListener(BGAOnRVItemClickListener listener) {
        mOnRVItemClickListener = listener;
    }

    /** Item position of a holder: its adapter position less any headers in front. */
    private int itemPosition(BGARecyclerViewHolder holder) {
        int p = holder.getAbsoluteAdapterPosition();
        return mHeaderAndFooterAdapter == null || p == RecyclerView.NO_POSITION ? p : p - mHeaderAndFooterAdapter.getHeadersCount();
    }

    void onItemChildClick(View childView, BGARecyclerViewHolder holder) {
        int p = itemPosition(holder);
        if (mOnItemChildClickListener != null && p >= 0) mOnItemChildClickListener.onItemChildClick(mRecyclerView, childView, p);
    }

    void onRVItemClick(BGARecyclerViewHolder holder) {
        int p = itemPosition(holder);
        if (mOnRVItemClickListener != null && p >= 0) mOnRVItemClickListener.onRVItemClick(mRecyclerView, holder.itemView, p);
    }
}
