/*
 * Captures a file's name and full path at construction, so the song list can be put as a
 * serializable Intent extra for the audio player.
 */
package com.zalnorio.viewers;

import com.zalnorio.filemanager.FFile;

import java.io.Serializable;

/**
 * A song of the audio player's list.
 */
public class Song implements Serializable {

    private final String title;
    private final String path;

    public Song(FFile file) {
        title = file.getName();
        path = file.getFullPath();
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
}
