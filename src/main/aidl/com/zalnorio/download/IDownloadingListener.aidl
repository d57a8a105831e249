package com.zalnorio.download;

import com.zalnorio.download.DownloadingFile;

interface IDownloadingListener {
    void onValuesChange(in DownloadingFile downloadingFile);
    void onDownloadingFileCancelled(in DownloadingFile downloadingFile);
}
