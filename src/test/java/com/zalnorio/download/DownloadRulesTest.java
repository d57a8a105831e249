/*
 * Pins two pure rules of the download path: how DownloadService names a file from its URL, and how
 * FFileType sorts a MIME type into a category.
 */
package com.zalnorio.download;

import com.zalnorio.filemanager.FFileType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    @Test
    public void theFileNameIsTheLastPathSegmentDecoded() {
        // The query and fragment are dropped, %20 is decoded, and + stays literal, as it does in
        // path decoding.
        assertEquals("movie.mp4", DownloadService.getFileNameFromUrl("http://a.example/v/movie.mp4?token=1#t"));
        assertEquals("my file+1.pdf", DownloadService.getFileNameFromUrl("http://a.example/my%20file+1.pdf"));
        // An empty path, with or without the slash, falls back to the name download.
        assertEquals("download", DownloadService.getFileNameFromUrl("http://a.example/"));
        assertEquals("download", DownloadService.getFileNameFromUrl("http://a.example"));
        // A percent sign that is not followed by two hex digits is kept as typed instead of
        // breaking the decode.
        assertEquals("100%.txt", DownloadService.getFileNameFromUrl("http://a.example/100%.txt"));
    }

    @Test
    public void mimeTypesMapToTheirCategory() {
        assertEquals(FFileType.VIDEO, FFileType.getFileType("video/mp4"));
        assertEquals(FFileType.IMAGE, FFileType.getFileType("image/png"));
        // Parameters after a semicolon are ignored, and both octet-stream and null give UNKNOWN.
        assertEquals(FFileType.AUDIO, FFileType.getFileType("audio/mpeg; charset=binary"));
        assertEquals(FFileType.ARCHIVE, FFileType.getFileType("application/zip"));
        assertEquals(FFileType.DOCUMENT, FFileType.getFileType("application/pdf"));
        assertEquals(FFileType.DOCUMENT, FFileType.getFileType("text/plain"));
        assertEquals(FFileType.UNKNOWN, FFileType.getFileType("application/octet-stream"));
        assertEquals(FFileType.UNKNOWN, FFileType.getFileType(null));
    }
}
