/*
 * Every row inflates the ad layout; only positions in the ad set get the cached view, stored under
 * the single key "position", and every other row passes null to showAd. The item count follows the
 * string list, whose contents are never read.
 */
package com.zalnorio.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalnorio.R;
import com.zalnorio.download.DownloadingFileAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * The downloads page while it has no download: the cached ad view at the ad positions.
 */
public class DownloadsRecyclerViewAdapterAd extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final ArrayList<String> items;
    private final TreeSet adsPositions;
    private HashMap cacheAds;

    public DownloadsRecyclerViewAdapterAd(Context context, ArrayList<String> items, TreeSet adsPositions,
                                          HashMap cacheAds) {
        this.context = context;
        this.items = items;
        this.adsPositions = adsPositions;
        this.cacheAds = cacheAds;
    }

    public void setCacheAds(HashMap cacheAds) {
        this.cacheAds = cacheAds;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.downloads_list_ad, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Example: with five items and adsPositions {0, 3}, rows 0 and 3 get the same cached view
        // and rows 1, 2 and 4 get null, since one key serves every ad position.
        DownloadingFileAdapter.showAd((FrameLayout) holder.itemView.findViewById(R.id.ad_container),
                adsPositions.contains(position) ? (View) cacheAds.get("position") : null);
    }
}
