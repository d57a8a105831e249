package com.zalnorio.download;

parcelable DownloadingFile;
