package com.zalnorio.download;

import com.zalnorio.download.DownloadingFile;
import com.zalnorio.download.IDownloadingListener;
import com.zalnorio.download.IDownloadingCountChangeListener;

interface IDownloadService {
    List<DownloadingFile> getAllFile();
    void clear();
    void downloadWithContentType(String url, String type);
    void downloadWithContentTypeAndListener(String url, String type, IDownloadingListener listener);
    void downloadWithNameAndContentType(String url, String name, String type);
    void downloadWithNameAndContentTypeAndListener(String url, String name, String type, IDownloadingListener listener);
    void setDownloadingListener(IDownloadingListener listener, int id);
    void setOnDownloadCountChangeListener(IDownloadingCountChangeListener listener);
    int getActiveDownloadsCount();
}
