/*
 * Plays a video in a VideoView with playback controls, from the local path when the "file" extra
 * is present and from the "remoteUrl" extra otherwise; playback starts at once and pauses when the
 * activity pauses.
 */
package com.zalnorio.viewers;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalnorio.filemanager.FFile;

/**
 * Plays a video file (extra "file") or a remote video (extra "remoteUrl").
 */
public class VideoPlayerActivity extends Activity {

    protected VideoView video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        video = new VideoView(this);
        video.setMediaController(new MediaController(this));
        setContentView(video);
        FFile file = (FFile) getIntent().getSerializableExtra("file");
        if (file != null) {
            setTitle(file.getName());
            video.setVideoPath(file.getFullPath());
        } else {
            video.setVideoURI(Uri.parse(getIntent().getStringExtra("remoteUrl")));
        }
        video.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here keeps playback from running while the activity is not in the foreground.
        video.pause();
    }
}
