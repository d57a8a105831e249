package com.zalnorio.utils.archive;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A zip archive on the storage.
 */
public class Archive {

    private final File file;

    public Archive(File file) {
        this.file = file;
    }

    /** The archive's entries; an IOException when the file is not a valid zip. */
    public List<Entry> getEntries() throws IOException {
        List<Entry> entries = new ArrayList<Entry>();
        ZipFile zip = new ZipFile(file);
        try {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                entries.add(new Entry(e.nextElement().getName()));
            }
        } finally {
            zip.close();
        }
        return entries;
    }
}
