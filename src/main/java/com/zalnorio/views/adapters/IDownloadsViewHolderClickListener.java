/*
 * Callbacks from a downloads row: open a downloaded file, or delete from the list.
 */
package com.zalnorio.views.adapters;

import com.zalnorio.download.DownloadingFile;

public interface IDownloadsViewHolderClickListener {

    void onClickDownloadedFile(DownloadingFile downloadingFile);

    void onDeleteFromList();
}
