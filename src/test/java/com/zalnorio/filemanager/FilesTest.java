/*
 * Exercises the file manager: the Files screen opened from Home's menu, category folders shown by
 * FileManagerActivity, search, zip browsing, the image, video and audio viewers, opening other
 * types in outside apps, and the FFile tree itself. Each test launches Home first and keeps its
 * FFile.Manager. The add helper writes bytes to the app's files folder and inserts a matching
 * record into the type's default folder, which is how most tests create content. Each screen is
 * built with Robolectric from the intent the previous screen started, so every step is checked
 * through started-activity intents.
 */
package com.zalnorio.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalnorio.AppHost;
import com.zalnorio.FileServer;
import com.zalnorio.R;
import com.zalnorio.videofeed.VideoPlayerFeedsActivity;
import com.zalnorio.viewers.AudioPlayerActivity;
import com.zalnorio.viewers.ImageViewerActivity;
import com.zalnorio.viewers.VideoPlayerActivity;
import com.zalnorio.views.FileManagerActivity;
import com.zalnorio.views.FilesActivity;
import com.zalnorio.views.Home;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.zalnorio.AppHost.idle;
import static com.zalnorio.AppHost.lastToast;
import static com.zalnorio.AppHost.menu;
import static com.zalnorio.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    private Home home;
    private FFile.Manager files;

    @Before
    public void launch() {
        home = AppHost.launch();
        files = FFile.Manager.getInstance(home);
    }

    /**
     * Creates the record with the file's real length in the default folder of the type and returns
     * the stored FFile.
     */
    private FFile add(FFileType type, String name, String mime, byte[] content) throws IOException {
        File file = new File(home.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        FFile folder = files.getDefaultFolder(type);
        return new FFile(folder.getId(), name, file.getPath(), true, mime, file.length(), type)
                .create(files.getDatabase());
    }

    /**
     * The folder or archive is passed as the file extra, and setup runs the screen up to resumed
     * before the list is read.
     */
    private static ActivityController<FileManagerActivity> manager(FFile file) {
        return Robolectric.buildActivity(FileManagerActivity.class,
                new Intent().putExtra("file", file)).setup();
    }

    private static ListView list(Activity activity) {
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Each row view is a plain TextView, so its text is the row label.
     */
    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    /**
     * Home starts Files for a result, so the intent is taken from the for-result record and
     * replayed into a new activity, and idle lets its first load finish.
     */
    private FilesActivity openFiles() {
        menu(home, R.id.menu_files);
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        FilesActivity activity = Robolectric.buildActivity(FilesActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Types the query until the results are listed: the search index is filled in the background. */
    private static void searchUntilListed(EditText search, ListView results, String query) {
        // The text is set again on every poll because a query typed before the index is filled
        // lists nothing.
        waitFor(() -> {
            search.setText(query);
            return results.getVisibility() == View.VISIBLE;
        });
    }

    @Test
    public void theFilesScreenListsTheCategoriesAndOpensThem() throws Exception {
        FilesActivity screen = openFiles();
        ListView folders = (ListView) screen.findViewById(R.id.list_folders);
        // Categories are listed in this fixed order, so row 4 is Video.
        String[] names = {"Audio", "Documents", "Images", "Archives", "Video"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], row(folders, i));
        }
        folders.performItemClick(null, 4, 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        FileManagerActivity video = manager((FFile) open.getSerializableExtra("file")).get();
        // A category first lists its folders, here only Default, and clicking that folder lists
        // the files inside it.
        assertEquals("Default", row(list(video), 0));

        add(FFileType.VIDEO, "clip.mp4", "video/mp4", new byte[10]);
        list(video).performItemClick(null, 0, 0);
        assertEquals("clip.mp4", row(list(video), 0));
        list(video).performItemClick(null, 0, 0);
        assertEquals(VideoPlayerActivity.class.getName(),
                shadowOf(video).getNextStartedActivity().getComponent().getClassName());
        // Back first climbs from the folder to the category, and only a second back finishes the
        // screen.
        video.onBackPressed();
        assertEquals("Default", row(list(video), 0));
        video.onBackPressed();
        assertTrue(video.isFinishing());

        screen.findViewById(R.id.files_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void searchListsMatchingFilesAndBackClearsIt() throws Exception {
        add(FFileType.IMAGE, "holiday beach.png", "image/png", new byte[10]);
        final FilesActivity screen = openFiles();
        final EditText search = (EditText) screen.findViewById(R.id.search_box);
        final ListView results = (ListView) screen.findViewById(R.id.filemanager_search_results_listview);
        // Search matches a word inside the name, and two words together still match the one file.
        searchUntilListed(search, results, "beach");
        assertEquals(1, results.getAdapter().getCount());
        search.setText("holiday beach");
        assertEquals(1, results.getAdapter().getCount());
        // Back while results are shown clears the search instead of closing the screen.
        screen.onBackPressed();
        assertEquals(View.GONE, results.getVisibility());
        assertTrue(!screen.isFinishing());

        search.setText("holi");
        results.performItemClick(null, 0, 0);
        assertEquals(ImageViewerActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // An empty query hides the results, and only after that does back finish the screen.
        search.setText("");
        assertEquals(View.GONE, results.getVisibility());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aSongDownloadedWhileFilesIsOpenIsFoundAtOnceByItsTags() throws Exception {
        final FilesActivity screen = openFiles();
        final EditText search = (EditText) screen.findViewById(R.id.search_box);
        final ListView results = (ListView) screen.findViewById(R.id.filemanager_search_results_listview);
        // Waiting until an audio query lists results makes sure the index is ready before the
        // download starts.
        searchUntilListed(search, results, "audio");
        File saved = new File(home.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "track.mp3");
        // The artist tag is registered for the path the download will be saved to, so search can
        // find the song by a word its name lacks.
        ShadowMediaMetadataRetriever.addMetadata(saved.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST,
                "Nightingale");
        FileServer server = new FileServer(0);
        try {
            home.getFragDownloads().enqueueUrl(server.url("/files/track.mp3"), "audio/mpeg");
            // The song must appear in the search of the screen that is already open, without
            // reopening it.
            searchUntilListed(search, results, "nightingale");
        } finally {
            server.stop();
        }
        assertEquals("track.mp3", ((FFile) results.getAdapter().getItem(0)).getName());
    }

    @Test
    public void aZipOpensOnItsEntriesAndABrokenOneIsRefused() throws Exception {
        // The archive is built in memory with a single entry, so opening it lists readme.txt as
        // its only row.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("readme.txt"));
        zip.write("hello".getBytes());
        zip.closeEntry();
        zip.close();
        FileManagerActivity archive = manager(add(FFileType.ARCHIVE, "pack.zip", "application/zip",
                bytes.toByteArray())).get();
        assertEquals("readme.txt", row(list(archive), 0));

        // Three bytes are not a readable zip, so the manager finishes at once and shows the
        // not-readable toast.
        FileManagerActivity broken = manager(add(FFileType.ARCHIVE, "broken.zip", "application/zip",
                new byte[]{1, 2, 3})).get();
        assertTrue(broken.isFinishing());
        assertEquals(home.getString(R.string.file_manager_archive_not_readable), lastToast());
    }

    @Test
    public void viewersShowImagesAndPlayVideos() throws Exception {
        // An 8×8 bitmap compressed to PNG gives a real image file that the viewer can decode into
        // a drawable.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        File png = new File(home.getFilesDir(), "dot.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        FFile image = new FFile(files.getDefaultFolder(FFileType.IMAGE).getId(), "dot.png", png.getPath(), true,
                "image/png", png.length(), FFileType.IMAGE).create(files.getDatabase());
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                new Intent().putExtra("file", image)).setup().get();
        assertNotNull(((ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getDrawable());

        FileServer server = new FileServer(0);
        try {
            // The same PNG bytes are served for the remote viewer, which is polled with short
            // idles because its load completes asynchronously.
            server.content = Files.readAllBytes(png.toPath());
            ImageViewerActivity remote = Robolectric.buildActivity(ImageViewerActivity.class,
                    new Intent().putExtra("remoteUrl", server.url("/files/dot.png"))).setup().get();
            final ImageView shown = (ImageView) ((ViewGroup) remote.findViewById(android.R.id.content)).getChildAt(0);
            waitFor(() -> {
                AppHost.idleFor(100);
                return shown.getDrawable() != null;
            });
        } finally {
            server.stop();
        }

        // The feeds player only gets a URL here; the shadow VideoView records it without any
        // network access.
        VideoPlayerFeedsActivity phone = Robolectric.buildActivity(VideoPlayerFeedsActivity.class,
                new Intent().putExtra("remoteUrl", "http://localhost/v.mp4")).setup().get();
        VideoView video = (VideoView) ((ViewGroup) phone.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://localhost/v.mp4", shadowOf(video).getVideoURIString());
    }

    @Test
    public void aSongPlaysWithTheOtherSongsOfItsFolder() throws Exception {
        FFile first = add(FFileType.AUDIO, "one.mp3", "audio/mpeg", new byte[10]);
        FFile second = add(FFileType.AUDIO, "two.mp3", "audio/mpeg", new byte[10]);
        for (FFile song : new FFile[]{first, second}) {
            // Each song gets a duration of 1000 ms and a preparation delay of 3000 ms, so the
            // shadow MediaPlayer can prepare it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getFullPath()),
                    new ShadowMediaPlayer.MediaInfo(1000, 3000));
        }
        FileManagerActivity folder = manager(first.getParent()).get();
        // Clicking row 1 starts the player with both songs of the folder, the index of the clicked
        // song and the folder's name.
        list(folder).performItemClick(null, 1, 0);
        Intent play = shadowOf(folder).getNextStartedActivity();
        assertEquals(2, ((ArrayList<?>) play.getSerializableExtra("songs")).size());
        assertEquals(1, play.getIntExtra("current", -1));
        assertEquals("Default", play.getStringExtra("collectionName"));

        long opened = SystemClock.uptimeMillis();
        AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, play).setup().get();
        TextView title = (TextView) player.findViewById(R.id.audio_title);
        assertEquals("two.mp3", title.getText().toString());
        // Opening the player must not wait for preparation, so less than the 3000 ms delay passes
        // during setup.
        assertTrue(SystemClock.uptimeMillis() - opened < 3000);
        // The player field is read by reflection; after 3000 ms of idle time preparation is done
        // and playback must have started.
        Field media = AudioPlayerActivity.class.getDeclaredField("player");
        media.setAccessible(true);
        AppHost.idleFor(3000);
        assertTrue(((MediaPlayer) media.get(player)).isPlaying());
        // Next from the last song wraps to the first, and previous goes back.
        player.findViewById(R.id.audio_next).performClick();
        assertEquals("one.mp3", title.getText().toString());
        player.findViewById(R.id.audio_previous).performClick();
        assertEquals("two.mp3", title.getText().toString());
    }

    @Test
    public void otherFilesOpenWithAnotherAppOrSayNoneCan() throws Exception {
        FFile pdf = add(FFileType.DOCUMENT, "notes.pdf", "application/pdf", new byte[10]);
        FileManagerActivity folder = manager(pdf.getParent()).get();
        list(folder).performItemClick(null, 0, 0);
        Intent view = shadowOf(folder).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());

        // checkActivities(true) makes startActivity fail when no activity handles the intent, and
        // the screen reports that with a toast.
        shadowOf(home.getApplication()).checkActivities(true);
        list(folder).performItemClick(null, 0, 0);
        assertEquals(home.getString(R.string.external_app_to_open_not_found), lastToast());
    }

    @Test
    public void theBuyButtonHandsThePaymentChoiceToHome() {
        FilesActivity screen = openFiles();
        screen.findViewById(R.id.buy_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(41414, shadowOf(screen).getResultCode());
    }

    @Test
    public void theTreeOfFiles() throws Exception {
        // ls(true) walks the whole tree. Ten at the root is five categories plus a Default folder
        // in each, and two under Audio is its Default folder plus the added song.
        FFile root = files.current();
        assertTrue(root.isRoot());
        assertNull(root.getParent());
        assertEquals(0, root.depth());
        assertEquals(5, root.ls(false).size());
        assertEquals(10, root.ls(true).size());
        FFile song = add(FFileType.AUDIO, "a.mp3", "audio/mpeg", new byte[1]);
        // Sorting by weight in ascending order puts Audio first.
        FFile audio = root.ls(false, FFileDB.WEIGHT, FFile.Sort.ASC).get(0);
        assertEquals("Audio", audio.getName());
        assertEquals(root, audio.getParent());
        // Depth counts from the root: Audio is 1, its Default folder is 2 and the song is 3.
        assertEquals(3, song.depth());
        assertEquals(2, audio.ls(true).size());
        // With false as the second argument the folder is left out, leaving one item in the tree
        // and none directly under Audio.
        assertEquals(1, audio.ls(true, false).size());
        assertEquals(0, audio.ls(false, false).size());
        assertEquals(song, files.findFileById(song.getId()));
        // An unknown id gives null rather than an exception.
        assertNull(files.findFileById(9999));
    }
}
