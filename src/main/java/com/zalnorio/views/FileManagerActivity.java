/*
 * Two modes follow from the "file" extra: a directory is browsed with folder and files set, while
 * an archive only lists entry names and leaves folder null, which turns off taps for entries and
 * lets back simply close. Tapping a subfolder replaces the list in place, tapping a file builds an
 * intent by its type, and back climbs parents until it reaches the starting folder.
 */
package com.zalnorio.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalnorio.R;
import com.zalnorio.filemanager.FFile;
import com.zalnorio.filemanager.FFileType;
import com.zalnorio.utils.ToastUtils;
import com.zalnorio.utils.archive.Archive;
import com.zalnorio.utils.archive.Entry;
import com.zalnorio.viewers.AudioPlayerActivity;
import com.zalnorio.viewers.ImageViewerActivity;
import com.zalnorio.viewers.Song;
import com.zalnorio.viewers.VideoPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists a folder's files, or an archive's entries (extra "file"). A folder opens in place,
 * a file opens by its type, and back goes up.
 */
public class FileManagerActivity extends Activity implements AdapterView.OnItemClickListener {

    private ListView list;
    private FFile folder;
    private List<FFile> files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called for its effect; the returned instance is not kept.
        FFile.Manager.getInstance(this);
        list = new ListView(this);
        list.setOnItemClickListener(this);
        setContentView(list);
        FFile file = (FFile) getIntent().getSerializableExtra("file");
        // The extra must be present: a null file here would fail on isDirectory.
        if (file.isDirectory()) {
            show(file);
        } else {
            showArchive(file);
        }
    }

    private void show(FFile folder) {
        this.folder = folder;
        setTitle(folder.getName());
        // files keeps the same list the adapter shows, so a tapped position indexes the right
        // FFile.
        files = folder.ls(false);
        list.setAdapter(new ArrayAdapter<FFile>(this, android.R.layout.simple_list_item_1, files));
    }

    private void showArchive(FFile file) {
        setTitle(file.getName());
        try {
            List<Entry> entries = new Archive(new File(file.getFullPath())).getEntries();
            list.setAdapter(new ArrayAdapter<Entry>(this, android.R.layout.simple_list_item_1, entries));
        } catch (IOException e) {
            ToastUtils.display(this, getString(R.string.file_manager_archive_not_readable));
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In archive mode folder stays null and the rows are entries, not FFile objects, so taps
        // are ignored.
        if (folder == null) {
            return;
        }
        FFile file = files.get(position);
        if (file.isDirectory()) {
            show(file);
        } else {
            playFile(file);
        }
    }

    private void playFile(FFile file) {
        Intent intent;
        if (file.getType() == FFileType.AUDIO) {
            // The playlist is built from the parent folder's listing, and "current" is the tapped
            // file's index in that list, e.g. 2 when it is third; indexOf gives -1 if the list
            // lacks it.
            ArrayList<FFile> songs = file.getParent().ls(false, false);
            ArrayList<Song> playlist = new ArrayList<Song>();
            for (FFile song : songs) {
                playlist.add(new Song(song));
            }
            intent = new Intent(this, AudioPlayerActivity.class).putExtra("songs", playlist)
                    .putExtra("current", songs.indexOf(file)).putExtra("collectionName", file.getParent().getName());
        } else if (file.getType() == FFileType.IMAGE) {
            intent = new Intent(this, ImageViewerActivity.class).putExtra("file", file);
        } else if (file.getType() == FFileType.VIDEO) {
            intent = new Intent(this, VideoPlayerActivity.class).putExtra("file", file);
        } else if (file.getType() == FFileType.ARCHIVE) {
            // An archive reopens this activity, which then lists its entries.
            intent = new Intent(this, FileManagerActivity.class).putExtra("file", file);
        } else {
            // Other types go to any app that handles the file's MIME type; if none exists a toast
            // is shown instead of a crash.
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(file.getFullPath())),
                    file.getMime());
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.display(this, getString(R.string.external_app_to_open_not_found));
        }
    }

    @Override
    public void onBackPressed() {
        // Back stops climbing at the folder the activity started with, compared by equals with the
        // extra; e.g. started at /a, from /a/b/c back shows /a/b, then /a, then leaves.
        if (folder != null && !folder.equals(getIntent().getSerializableExtra("file"))) {
            show(folder.getParent());
        } else {
            super.onBackPressed();
        }
    }
}
