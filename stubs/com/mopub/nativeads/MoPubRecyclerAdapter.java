/* Stand-in for MoPub's RecyclerView adapter: it shows the wrapped adapter's items. There is
 * no MoPub server, so no ad is ever inserted among them. */
package com.mopub.nativeads;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class MoPubRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> wrapped;

    @SuppressWarnings("unchecked")
    public MoPubRecyclerAdapter(Activity activity, RecyclerView.Adapter adapter) {
        wrapped = adapter;
    }

    public void registerAdRenderer(MoPubAdRenderer renderer) {
    }

    /**
     * Does nothing here, so counts and positions stay the wrapped adapter's; the real call fetches
     * ads and inserts them, shifting positions.
     */
    public void loadAds(String adUnitId) {
    }

    public void clearAds() {
    }

    public void destroy() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return wrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        wrapped.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return wrapped.getItemCount();
    }
}
