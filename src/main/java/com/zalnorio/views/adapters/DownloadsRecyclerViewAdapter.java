/*
 * Each position's view type comes from the ad position set: ad positions show the cached ad view
 * keyed "position" plus the index, the others bind the download at that same index. The item count
 * is the download list size, so ad positions replace rows instead of being added. The setters swap
 * data without notifying, so the caller must refresh.
 */
package com.zalnorio.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalnorio.R;
import com.zalnorio.download.DownloadingFile;
import com.zalnorio.download.DownloadingFileAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * The downloads (phones): a row a download, and the cached ad views at the ad positions.
 * A tap on a row hands its download to the listener.
 */
public class DownloadsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int ROW = 0;
    private static final int AD = 1;

    private final Context context;
    private final IDownloadsViewHolderClickListener listener;
    private final boolean thumbnails;
    private ArrayList<DownloadingFile> files;
    /**
     * Raw set; contains is called with an Integer position, so it must hold Integers to match.
     */
    private TreeSet adsPositions;
    /**
     * Maps "position" plus the index, e.g. "position3", to the ad View for that row.
     */
    private HashMap cacheAds;

    public DownloadsRecyclerViewAdapter(Context context, ArrayList<DownloadingFile> files, TreeSet adsPositions,
                                        HashMap cacheAds, IDownloadsViewHolderClickListener listener,
                                        boolean thumbnails) {
        this.context = context;
        this.files = files;
        this.adsPositions = adsPositions;
        this.cacheAds = cacheAds;
        this.listener = listener;
        this.thumbnails = thumbnails;
    }

    public void setCacheAds(HashMap cacheAds) {
        this.cacheAds = cacheAds;
    }

    public void updatedData(ArrayList<DownloadingFile> files) {
        this.files = files;
    }

    public void setAdsPositionsSet(TreeSet adsPositions) {
        this.adsPositions = adsPositions;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with adsPositions {3, 10}, position 3 is an ad and position 4 a download row.
        return adsPositions.contains(position) ? AD : ROW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each type inflates its own layout, so a recycled holder always has the views its bind
        // step looks for.
        View view = LayoutInflater.from(context).inflate(viewType == AD ? R.layout.downloads_list_ad
                : R.layout.downloads_list_item, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == AD) {
            // The ad is looked up by "position" plus the index; when nothing is cached the lookup
            // returns null.
            DownloadingFileAdapter.showAd((FrameLayout) holder.itemView.findViewById(R.id.ad_container),
                    (View) cacheAds.get("position" + position));
            return;
        }
        // Captured by the click listener below; each bind sets a new listener, so a reused holder
        // reports its current file.
        final DownloadingFile file = files.get(position);
        DownloadingFileAdapter.bindRow(holder.itemView, file, thumbnails);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickDownloadedFile(file);
            }
        });
    }
}
