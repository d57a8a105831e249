package com.zalnorio.utils.archive;

/**
 * One entry of an archive.
 */
public class Entry {

    private final String name;
    private final boolean directory;
    private final long size;

    public Entry(String name, boolean directory, long size) {
        this.name = name;
        this.directory = directory;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getSize() {
        return size;
    }

    @Override
    public String toString() {
        return name;
    }
}
