package com.zalnorio.videofeed;

import com.zalnorio.viewers.VideoPlayerActivity;

/**
 * The phones' video player: the same player as the tablets'.
 */
public class VideoPlayerFeedsActivity extends VideoPlayerActivity {
}
