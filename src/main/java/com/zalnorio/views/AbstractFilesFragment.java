/*
 * Declares what a file-listing fragment must offer: whether selection mode is on, and an update of
 * an item's selection, for an archive entry or for a file.
 */
package com.zalnorio.views;

import android.support.v4.app.Fragment;

import com.zalnorio.filemanager.FFile;
import com.zalnorio.utils.archive.Archive;
import com.zalnorio.utils.archive.Entry;

/**
 * A fragment listing files, whose items may be selected.
 */
public abstract class AbstractFilesFragment extends Fragment {

    public abstract boolean isSelectionMode();

    public abstract void updateMultipleItemsSelection(Archive archive, Entry entry);

    public abstract void updateMultipleItemsSelection(FFile ffile);
}
