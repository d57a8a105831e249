package com.zalnorio.download;

interface IDownloadingCountChangeListener {
    void onCountChange(int count);
}
