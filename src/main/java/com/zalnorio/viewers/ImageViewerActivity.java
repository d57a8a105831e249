/*
 * Displays one image in an ImageView scaled to fit: a local file is decoded directly from its full
 * path, otherwise the remote URL is loaded through Picasso. A static helper converts dip to pixels
 * for the current display.
 */
package com.zalnorio.viewers;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.zalnorio.filemanager.FFile;

/**
 * Shows an image file (extra "file") or a remote image (extra "remoteUrl").
 */
public class ImageViewerActivity extends Activity {

    /**
     * Example: 10 dip on a display density of 2.0 gives 20 pixels; the cast drops any fraction.
     */
    public static int convertDip2Pixels(Context context, int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(image);
        FFile file = (FFile) getIntent().getSerializableExtra("file");
        if (file != null) {
            setTitle(file.getName());
            image.setImageBitmap(BitmapFactory.decodeFile(file.getFullPath()));
        } else {
            Picasso.with(this).load(getIntent().getStringExtra("remoteUrl")).into(image);
        }
    }
}
