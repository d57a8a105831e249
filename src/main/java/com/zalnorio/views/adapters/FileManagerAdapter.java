package com.zalnorio.views.adapters;

import android.widget.BaseAdapter;

import com.zalnorio.filemanager.FFile;

/**
 * An adapter of the file manager's files.
 */
public abstract class FileManagerAdapter extends BaseAdapter {

    @Override
    public abstract FFile getItem(int position);
}
