/*
 * Runs real downloads end to end against a local FileServer that is created before each test and
 * stopped after it. A file offered by the page goes through the media popup, or is queued directly
 * with FragmentDownloads.enqueueUrl, into the service held in FragmentDownloads.mService. It is
 * then written under a downloads folder, recorded as an FFile in its category's default folder and
 * listed on the downloads page. Transfers finish asynchronously, so tests poll with waitFor and
 * drain the main looper with idle. Tests that set the server's gate release it with countDown only
 * after checking the in-progress state.
 */
package com.zalnorio.download;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnorio.AppHost;
import com.zalnorio.FileServer;
import com.zalnorio.R;
import com.zalnorio.filemanager.FFile;
import com.zalnorio.filemanager.FFileType;
import com.zalnorio.videofeed.VideoPlayerFeedsActivity;
import com.zalnorio.viewers.VideoPlayerActivity;
import com.zalnorio.views.FragmentDownloads;
import com.zalnorio.views.Home;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.zalnorio.AppHost.idle;
import static com.zalnorio.AppHost.lastToast;
import static com.zalnorio.AppHost.waitFor;
import static com.zalnorio.AppHost.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * A new server for each test means a gate set by one test never reaches another.
     */
    private FileServer server;

    @Before
    public void startServer() throws Exception {
        server = new FileServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Offers a file the way a page would, by calling the tab's download listener directly with no
     * content disposition; the popup that follows is what the tests click.
     */
    private static void offer(Home home, String url, String mime, long length) {
        shadowOf(webView(home)).getDownloadListener().onDownloadStart(url, "agent", null, mime, length);
    }

    private static List<DownloadingFile> downloads() throws Exception {
        return FragmentDownloads.mService.getAllFile();
    }

    /**
     * Counts downloads whose status is at or past COMPLETED, and tests whose downloads end FAILED
     * also wait here, so a failure counts as done. A checked exception from the service is wrapped
     * in an AssertionError because the lambda cannot throw it.
     */
    private static void waitUntilDone(final int count) {
        waitFor(() -> {
            try {
                int done = 0;
                for (DownloadingFile file : downloads()) {
                    done += file.getStatus() >= DownloadingFile.COMPLETED ? 1 : 0;
                }
                return done == count;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Takes the text after the last slash of the download's URL as a numeric id and looks up that
     * FFile; a URL that does not end in digits throws NumberFormatException.
     */
    private static FFile record(Home home, DownloadingFile file) {
        String url = file.getUrl();
        return FFile.Manager.getInstance(home).findFileById(Integer.parseInt(url.substring(url.lastIndexOf('/') + 1)));
    }

    /**
     * Creates and binds its own holder for the position, so it also works for rows that
     * RecyclerView has not laid out.
     */
    private static String rowStatus(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.download_status)).getText().toString();
    }

    /**
     * Reads the holder that RecyclerView actually shows, so it sees updates pushed to the
     * displayed row; findViewHolderForAdapterPosition returns null for a row that is not laid out.
     */
    private static String shownStatus(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.download_status)).getText().toString();
    }

    @Test
    public void aFileFoundOnAPageIsDownloadedRecordedAndListed() throws Exception {
        // The gate is set before launch so the row can still be read as Downloading before the
        // transfer is released.
        server.gate = new CountDownLatch(1);
        Home home = AppHost.launch();
        offer(home, server.url("/files/movie.mp4"), "video/mp4", 1000);
        assertEquals("Video found", ((TextView) home.findViewById(R.id.titlePopup)).getText().toString());
        home.findViewById(R.id.media_popup_download).performClick();
        final TextView badge = (TextView) home.findViewById(R.id.downloadsCounter);
        // The badge shows 1 while the download runs and is gone after it completes; it is polled
        // because the service reports progress asynchronously.
        waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
        home.getViewPager().setCurrentItem(Home.DOWNLOAD_MANAGER);
        idle();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recyclerView);
        assertEquals("Downloading", rowStatus(list, 0));

        server.gate.countDown();
        waitUntilDone(1);
        assertEquals("Completed", rowStatus(list, 0));
        assertEquals(View.GONE, badge.getVisibility());
        // With the default storage option, the file goes to the app's external downloads folder
        // under the name taken from the URL.
        File saved = new File(home.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "movie.mp4");
        assertEquals(1000, saved.length());
        FFile file = record(home, downloads().get(0));
        assertEquals(saved.getPath(), file.getFullPath());
        assertEquals(FFile.Manager.getInstance(home).getDefaultFolder(FFileType.VIDEO), file.getParent());
        List<String> broadcasts = new ArrayList<String>();
        for (Intent intent : shadowOf(home.getApplication()).getBroadcastIntents()) {
            broadcasts.add(intent.getAction());
        }
        assertTrue(broadcasts.contains("addSuccessfulDownload") && broadcasts.contains("new_file"));


        // An unknown type is offered and then the browser fragment is finished, so the popup view
        // must be gone with it.
        offer(home, server.url("/files/data.bin"), "application/x-unknown", 10);
        home.getFragBrowser().finish(null);
        assertNull(home.findViewById(R.id.titlePopup));
    }

    @Test
    public void saveAsUsesTheTypedNameAndRefusesABlankOne() throws Exception {
        Home home = AppHost.launch();
        // Storage option 0 sends downloads to the app's internal files folder and asks for a name
        // through the dialog below.
        home.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE).edit().putInt("storage_option", 0).commit();
        offer(home, server.url("/files/report%201.pdf?x=1"), "application/pdf", 1000);
        home.findViewById(R.id.media_popup_download).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) dialog.findViewById(R.id.new_folder_name);
        // The suggested name is decoded from the URL and leaves out the query.
        assertEquals("report 1.pdf", name.getText().toString());
        // A name that is blank after trimming is refused with a toast, and nothing is queued.
        name.setText("   ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(home.getString(R.string.file_manager_name_cannot_be_empty), lastToast());
        assertTrue(downloads().isEmpty());

        offer(home, server.url("/files/report.pdf"), "application/pdf", 1000);
        home.findViewById(R.id.media_popup_download).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.new_folder_name)).setText("minutes.pdf");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitUntilDone(1);
        assertTrue(new File(home.getFilesDir(), Environment.DIRECTORY_DOWNLOADS + "/minutes.pdf").exists());
    }

    @Test
    public void aLargeFileOnMobileDataAsksFirst() throws Exception {
        Home home = AppHost.launch();
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network together with largeFilesOnWifi makes the popup ask first
        // about a file of 20,971,520 bytes (20 × 1,048,576).
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        home.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE).edit().putBoolean("largeFilesOnWifi", true).commit();
        offer(home, server.url("/files/big.mp4"), "video/mp4", 20971520L);
        home.findViewById(R.id.media_popup_download).performClick();
        // The positive button leaves the download unqueued. The negative one queues it and also
        // turns largeFilesOnWifi off, as the last assertion checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(downloads().isEmpty());

        offer(home, server.url("/files/big.mp4"), "video/mp4", 20971520L);
        home.findViewById(R.id.media_popup_download).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, downloads().size());
        assertTrue(!home.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE).getBoolean("largeFilesOnWifi", true));
    }

    @Test
    public void noMoreDownloadsRunThanTheSettingAllows() throws Exception {
        server.gate = new CountDownLatch(1);
        Home home = AppHost.launch();
        // With a limit of one, the second file stays PENDING while the first is held by the gate,
        // and releasing the gate lets both finish.
        home.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE).edit().putInt("simultaneousDownloads", 1).commit();
        home.getFragDownloads().enqueueUrl(server.url("/files/a.mp3"), "audio/mpeg");
        home.getFragDownloads().enqueueUrl(server.url("/files/b.mp3"), "audio/mpeg");
        assertEquals(DownloadingFile.DOWNLOADING, downloads().get(0).getStatus());
        assertEquals(DownloadingFile.PENDING, downloads().get(1).getStatus());
        server.gate.countDown();
        waitUntilDone(2);
    }

    @Test
    public void aQueuedDownloadShowsDownloadingOnceItStarts() throws Exception {
        server.gate = new CountDownLatch(1);
        Home home = AppHost.launch();
        SharedPreferences prefs = home.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
        prefs.edit().putInt("simultaneousDownloads", 1).commit();
        home.getFragDownloads().enqueueUrl(server.url("/files/a.mp3"), "audio/mpeg");
        home.getFragDownloads().enqueueUrl(server.url("/files/b.mp3"), "audio/mpeg");
        home.getViewPager().setCurrentItem(Home.DOWNLOAD_MANAGER);
        idle();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recyclerView);
        // Position 2 is b.mp3, because position 1 is the native ad slot that the row count in the
        // next test shows.
        assertEquals("Waiting", shownStatus(list, 2));

        // Raising the limit and queuing a third file lets the waiting one start. Because
        // shownStatus reads the displayed holder, the row must have been rebound with the new
        // status.
        prefs.edit().putInt("simultaneousDownloads", 2).commit();
        home.getFragDownloads().enqueueUrl(server.url("/files/c.mp3"), "audio/mpeg");
        idle();
        assertEquals("Downloading", shownStatus(list, 2));
        server.gate.countDown();
    }

    @Test
    public void theListClearsFinishedRowsAndOpensAFinishedFile() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        Home home = AppHost.launch(launch).get();
        home.getFragDownloads().enqueueUrl(server.url("/files/clip.mp4"), "video/mp4");
        // This path is outside /files and is expected to draw an error response, so this download
        // ends FAILED and appears at position 2.
        home.getFragDownloads().enqueueUrl(server.url("/missing.mp4"), "video/mp4");
        waitUntilDone(2);

        // A second Home started with show_downloads opens on the downloads page and lists the
        // earlier downloads held by the service.
        Home reopened = Robolectric.buildActivity(Home.class, new Intent(launch).putExtra("show_downloads", true))
                .setup().get();
        idle();
        assertEquals(Home.DOWNLOAD_MANAGER, reopened.getViewPager().getCurrentItem());
        RecyclerView list = (RecyclerView) reopened.findViewById(R.id.recyclerView);
        // the rows, with the place of a native ad after the first (no ad fills it here)
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Failed", rowStatus(list, 2));

        reopened.getFragDownloads().onClickDownloadedFile(downloads().get(0));
        Intent player = shadowOf(reopened).getNextStartedActivity();
        assertEquals(VideoPlayerFeedsActivity.class.getName(), player.getComponent().getClassName());
        // Deleting the file's row from the files table makes the next open report the file as not
        // available instead of starting a player.
        FFile.Manager.getInstance(home).getDatabase().delete("files", "_id=" + record(home, downloads().get(0)).getId(), null);
        reopened.getFragDownloads().onClickDownloadedFile(downloads().get(0));
        assertEquals(home.getString(R.string.download_manager_file_not_available), lastToast());

        TextView clear = (TextView) reopened.findViewById(R.id.clear);
        assertEquals(View.VISIBLE, clear.getVisibility());
        // Clear removes every finished row, including the failed one, and hides itself once
        // nothing is left.
        clear.performClick();
        assertTrue(downloads().isEmpty());
        assertTrue(clear.getVisibility() != View.VISIBLE);
    }

    @Test
    public void anErrorStatusOrAnUnreachableHostFailsWithoutRecord() throws Exception {
        Home home = AppHost.launch();
        int records = FFile.Manager.getInstance(home).getAll().size();
        home.getFragDownloads().enqueueUrl(server.url("/missing.mp4"), "video/mp4");
        // Nothing is expected to listen on port 1 of localhost, which gives the second failure.
        home.getFragDownloads().enqueueUrl("http://localhost:1/gone.mp4", "video/mp4");
        waitUntilDone(2);
        assertEquals(DownloadingFile.FAILED, downloads().get(0).getStatus());
        assertEquals(DownloadingFile.FAILED, downloads().get(1).getStatus());
        assertEquals(records, FFile.Manager.getInstance(home).getAll().size());
    }

    /**
     * The sw600dp qualifier selects the tablet layout, where downloads are shown in a ListView and
     * a finished video opens VideoPlayerActivity instead of the feeds player.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletsListTheDownloadsInAListView() throws Exception {
        Home home = AppHost.launch();
        home.getFragDownloads().enqueueUrl(server.url("/files/clip.mp4"), "video/mp4");
        waitUntilDone(1);
        home.getViewPager().setCurrentItem(Home.DOWNLOAD_MANAGER);
        idle();
        ListView list = (ListView) home.findViewById(R.id.dowloadsList);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("clip.mp4", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.download_name)).getText().toString());
        list.performItemClick(null, 0, 0);
        assertEquals(VideoPlayerActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFinishedDownloadNotifiesAndVibrates() throws Exception {
        ActivityController<Home> controller = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        Home home = controller.get();
        // Notifications are switched on before the download, so completion posts one whose content
        // intent reopens Home with show_downloads.
        home.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE).edit().putBoolean("notifications", true).commit();
        home.getFragDownloads().enqueueUrl(server.url("/files/song.mp3"), "audio/mpeg");
        waitUntilDone(1);
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Home.class.getName(), open.getComponent().getClassName());
        assertTrue(open.hasExtra("show_downloads"));
        assertTrue(shadowOf((Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // a tap on it while Home runs brings Home to the downloads page
        controller.newIntent(open);
        assertEquals(Home.DOWNLOAD_MANAGER, home.getViewPager().getCurrentItem());
        // leaving the app on the downloads page stops its refresh
        controller.pause().stop().destroy();
        // Once Home is destroyed on the downloads page its periodic refresh must be cancelled, so
        // after ten minutes of idle time no main-looper task is left scheduled.
        AppHost.idleFor(600000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void everyFourthVideoDownloadShowsTheDownloadInterstitial() throws Exception {
        Home home = AppHost.launch();
        // The ads_free_current value read after each video download goes 2, 1, 0 and back to 3, a
        // cycle of four downloads.
        int[] left = {2, 1, 0, 3};
        for (int expected : left) {
            offer(home, server.url("/files/v.mp4"), "video/mp4", 1000);
            home.findViewById(R.id.media_popup_download).performClick();
            assertEquals(expected, home.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE)
                    .getInt("ads_free_current", -5));
        }
    }

    @Test
    public void aNameClashKeepsTheEarlierFile() throws Exception {
        Home home = AppHost.launch();
        // The size query sets how many bytes the server sends, which is how the two files are told
        // apart on disk.
        home.getFragDownloads().enqueueUrl(server.url("/files/same.mp3?size=10"), "audio/mpeg");
        waitUntilDone(1);
        home.getFragDownloads().enqueueUrl(server.url("/files/same.mp3?size=20"), "audio/mpeg");
        waitUntilDone(2);
        File dir = home.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(10, new File(dir, "same.mp3").length());
        // A second download with the same name is saved as same (1).mp3 and its row takes that
        // name, so the first file is not overwritten.
        assertEquals(20, new File(dir, "same (1).mp3").length());
        assertEquals("same (1).mp3", downloads().get(1).getName());
    }
}
