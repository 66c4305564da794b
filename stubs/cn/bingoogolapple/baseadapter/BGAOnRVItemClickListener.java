// Replaces BGABaseAdapter's BGAOnRVItemClickListener (cn.bingoogolapple.baseadapter): a click on a whole RecyclerView row.
package cn.bingoogolapple.baseadapter;

import android.view.View;
import android.view.ViewGroup;

public interface BGAOnRVItemClickListener {
    void onRVItemClick(ViewGroup parent, View itemView, int position);
}
