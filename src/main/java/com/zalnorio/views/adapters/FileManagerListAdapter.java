/*
 * Shows the FFile objects as one-line rows of their names, a row activated only when the fragment
 * is in selection mode and its file is in the selected set. The list and set are kept as given,
 * not copied, so the caller's later changes show after a notify.
 */
package com.zalnorio.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnorio.filemanager.FFile;
import com.zalnorio.views.AbstractFilesFragment;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The files of a folder as a list; the selected ones are shown activated.
 */
public class FileManagerListAdapter extends FileManagerAdapter {

    private final AbstractFilesFragment fragment;
    private final ArrayList<FFile> files;
    private final HashSet<FFile> selected;

    public FileManagerListAdapter(AbstractFilesFragment fragment, ArrayList<FFile> files, HashSet<FFile> selected) {
        this.fragment = fragment;
        this.files = files;
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public FFile getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return files.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Only a new row is inflated; a recycled one is reused, and the cast below needs the
        // layout's root to be a TextView.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) view).setText(getItem(position).getName());
        // Set on every bind, even to false, since a recycled row may still be activated from the
        // file it showed before.
        view.setActivated(fragment.isSelectionMode() && selected.contains(getItem(position)));
        return view;
    }
}
