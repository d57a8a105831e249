/*
 * Sorts MIME types into the file manager's categories and converts categories to and from the
 * integers stored in the database. The stored integer is the ordinal, so the order of the
 * constants is part of the database format.
 */
package com.zalnorio.filemanager;

import java.util.Arrays;
import java.util.List;

public enum FFileType {
    VIDEO, IMAGE, AUDIO, ARCHIVE, DOCUMENT, UNKNOWN;

    private static final List<String> ARCHIVES = Arrays.asList("application/zip", "application/x-zip-compressed",
            "application/x-rar-compressed", "application/vnd.rar", "application/x-7z-compressed",
            "application/x-tar", "application/gzip", "application/x-gzip");
    private static final List<String> DOCUMENTS = Arrays.asList("application/pdf", "application/msword",
            "application/rtf", "application/epub+zip", "application/vnd.oasis.opendocument.text");

    public int value() {
        return ordinal();
    }

    public static FFileType fromValue(int value) {
        // Throws ArrayIndexOutOfBoundsException for a value outside 0 to 5.
        return values()[value];
    }

    public static FFileType getFileType(String mimetype) {
        if (mimetype == null) {
            return UNKNOWN;
        }
        // Drops parameters, spaces and case: "Image/PNG; charset=x" becomes "image/png", which
        // gives IMAGE.
        String mime = mimetype.toLowerCase().split(";")[0].trim();
        // The prefix tests run first, then exact archive types, then document types and the text/,
        // vnd.ms- and openxmlformats prefixes. application/epub+zip is listed only under
        // documents, so it comes out DOCUMENT, not ARCHIVE.
        if (mime.startsWith("video/")) {
            return VIDEO;
        } else if (mime.startsWith("image/")) {
            return IMAGE;
        } else if (mime.startsWith("audio/")) {
            return AUDIO;
        } else if (ARCHIVES.contains(mime)) {
            return ARCHIVE;
        } else if (DOCUMENTS.contains(mime) || mime.startsWith("text/")
                || mime.startsWith("application/vnd.ms-") || mime.startsWith("application/vnd.openxmlformats")) {
            return DOCUMENT;
        }
        return UNKNOWN;
    }
}
