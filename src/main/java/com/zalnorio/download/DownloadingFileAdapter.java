/*
 * Feeds a ListView with download rows and ad slots. Positions in the ads set get the ad layout,
 * filled with the view cached under the key "position" plus the index; every other position gets a
 * row bound from the download at that index. getView picks the layout, and the static helpers
 * showAd and bindRow do the binding, so other screens can reuse them. The files list, ad positions
 * and ad cache are replaced through setters, and none of those setters calls notifyDataSetChanged.
 */
package com.zalnorio.download;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnorio.R;
import com.zalnorio.filemanager.FFile;
import com.zalnorio.filemanager.FFileType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * The downloads as a ListView (tablets): a row a download, and the cached ad views at the ad positions.
 */
public class DownloadingFileAdapter extends BaseAdapter {

    private final Context context;
    private final int rowLayout;
    private final int adLayout;
    private ArrayList<DownloadingFile> files;
    private TreeSet adsPositions;
    private HashMap cacheAds;

    public DownloadingFileAdapter(Context context, int rowLayout, int adLayout, ArrayList<DownloadingFile> files,
                                  TreeSet adsPositions, HashMap cacheAds) {
        this.context = context;
        this.rowLayout = rowLayout;
        this.adLayout = adLayout;
        this.files = files;
        this.adsPositions = adsPositions;
        this.cacheAds = cacheAds;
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
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        // Ad positions have no download object, so they report null; other positions index the
        // files list directly.
        return adsPositions.contains(position) ? null : files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the ListView recycle ad layouts only into ad positions and row
        // layouts only into row positions, which keeps the findViewById casts in getView valid.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return adsPositions.contains(position) ? 1 : 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (adsPositions.contains(position)) {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(adLayout, parent, false);
            }
            // A missing cache entry gives null, and showAd then leaves the container empty.
            showAd((FrameLayout) view.findViewById(R.id.ad_container), (View) cacheAds.get("position" + position));
            return view;
        }
        if (view == null) {
            view = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        }
        // false: rows in this list never decode image thumbnails.
        bindRow(view, files.get(position), false);
        return view;
    }

    /** Shows a cached ad view in its container, or nothing. */
    public static void showAd(FrameLayout container, View ad) {
        // Cleared first because a recycled container may still hold the ad of another position.
        container.removeAllViews();
        if (ad != null) {
            // A View can have only one parent. The cached ad may still sit in an earlier
            // container, and addView would throw if it were not detached first.
            if (ad.getParent() != null) {
                ((ViewGroup) ad.getParent()).removeView(ad);
            }
            container.addView(ad);
        }
    }

    /** Shows a download's name, progress and status; with thumbnails, a finished image's preview. */
    public static void bindRow(View row, DownloadingFile file, boolean thumbnails) {
        // The status text comes from the download_status string array, indexed by the status
        // number.
        Context context = row.getContext();
        ((TextView) row.findViewById(R.id.download_name)).setText(file.getName());
        ((TextView) row.findViewById(R.id.download_status)).setText(
                context.getResources().getStringArray(R.array.download_status)[file.getStatus()]);
        ProgressBar progress = (ProgressBar) row.findViewById(R.id.download_progress);
        progress.setVisibility(file.getStatus() == DownloadingFile.DOWNLOADING ? View.VISIBLE : View.GONE);
        // An unknown length (-1) shows an indeterminate bar, and max(..., 0) keeps the value
        // passed to setProgress in range in that case.
        progress.setIndeterminate(file.getProgress() < 0);
        progress.setProgress(Math.max(file.getProgress(), 0));
        ImageView thumbnail = (ImageView) row.findViewById(R.id.download_thumbnail);
        // Hidden first, since a recycled row may still show the thumbnail of another download.
        thumbnail.setVisibility(View.GONE);
        if (thumbnails && file.getStatus() == DownloadingFile.COMPLETED
                && FFileType.getFileType(file.getType()) == FFileType.IMAGE) {
            // A completed download's URL ends in its file record id, e.g. a tail of /42 gives 42;
            // a non-numeric tail makes parseInt throw NumberFormatException.
            String url = file.getUrl();
            FFile image = FFile.Manager.getInstance(context)
                    .findFileById(Integer.parseInt(url.substring(url.lastIndexOf("/") + 1)));
            if (image != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 8 keeps every eighth pixel in each direction, 1/64 of the
                // pixels, enough for a thumbnail; decodeFile returns null for an unreadable file,
                // which leaves the image empty.
                options.inSampleSize = 8;
                thumbnail.setImageBitmap(BitmapFactory.decodeFile(image.getFullPath(), options));
                thumbnail.setVisibility(View.VISIBLE);
            }
        }
    }
}
