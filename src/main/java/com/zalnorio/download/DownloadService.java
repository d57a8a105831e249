/*
 * Downloads files on worker threads, capped by the "simultaneousDownloads" preference. Bound
 * clients enqueue URLs through the binder stub, and each entry gets an id that keys its listener
 * and its notification. startPending moves pending entries to downloading and starts a thread for
 * each. Each thread streams into a uniquely named file and posts progress and the outcome to the
 * main-thread handler. completed records the file in the file manager and index, counts it, and
 * broadcasts it. finished frees the slot, which lets the next pending entry start, so the running
 * counter must drop once per started download.
 */
package com.zalnorio.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseArray;

import com.zalnorio.DMApplication;
import com.zalnorio.R;
import com.zalnorio.filemanager.FFile;
import com.zalnorio.filemanager.FFileType;
import com.zalnorio.views.Home;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Downloads files over HTTP into the chosen storage, a few at a time, and records each
 * finished one as a file of its category's default folder.
 */
public class DownloadService extends Service {

    private static final String TAG = DownloadService.class.getSimpleName();
    private static final String CHANNEL = "downloads";

    private final ArrayList<DownloadingFile> files = new ArrayList<DownloadingFile>();
    private final SparseArray<IDownloadingListener> listeners = new SparseArray<IDownloadingListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IDownloadingCountChangeListener countListener;
    /**
     * Ids start at 1 and only increase, so each entry in files keeps a distinct key in listeners.
     */
    private int nextId = 1;
    /**
     * Downloads currently started and not yet finished; startPending compares it with the limit.
     */
    private int running = 0;

    public static boolean isInMobileNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // False when there is no active network, true only when the active one is mobile.
        return network != null && network.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** The file name of a URL's last path segment, decoded; "download" when it has none. */
    public static String getFileNameFromUrl(String url) {
        String path = url.split("[?#]")[0];
        int slash = path.lastIndexOf('/');
        String name = slash >= 0 && !path.substring(0, slash).endsWith("/") ? path.substring(slash + 1) : "";
        try {
            // "+" is escaped first because URLDecoder reads it as a space, so a literal plus in
            // the path survives.
            name = URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Log.w(TAG, "name not decoded: " + name);
        }
        // Characters not allowed in file names become "_", so a decoded "%2F" cannot add a folder
        // level.
        name = name.replaceAll("[/\\\\:*?\"<>|]", "_").trim();
        return name.length() == 0 ? "download" : name;
    }

    private final IDownloadService.Stub binder = new IDownloadService.Stub() {
        @Override
        public List<DownloadingFile> getAllFile() {
            return files;
        }

        @Override
        public void clear() {
            // Only entries in a final state are removed; pending and running ones stay, along with
            // their listeners.
            for (Iterator<DownloadingFile> it = files.iterator(); it.hasNext(); ) {
                int status = it.next().getStatus();
                if (status == DownloadingFile.COMPLETED || status == DownloadingFile.FAILED
                        || status == DownloadingFile.CANCELLED) {
                    it.remove();
                }
            }
        }

        @Override
        public void downloadWithContentType(String url, String type) {
            enqueue(url, null, type, null);
        }

        @Override
        public void downloadWithContentTypeAndListener(String url, String type, IDownloadingListener listener) {
            enqueue(url, null, type, listener);
        }

        @Override
        public void downloadWithNameAndContentType(String url, String name, String type) {
            enqueue(url, name, type, null);
        }

        @Override
        public void downloadWithNameAndContentTypeAndListener(String url, String name, String type,
                                                              IDownloadingListener listener) {
            enqueue(url, name, type, listener);
        }

        @Override
        public void setDownloadingListener(IDownloadingListener listener, int id) {
            listeners.put(id, listener);
        }

        @Override
        public void setOnDownloadCountChangeListener(IDownloadingCountChangeListener listener) {
            countListener = listener;
        }

        @Override
        public int getActiveDownloadsCount() {
            return activeCount();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is not restarted after being killed, so queued entries do not survive that.
        return START_NOT_STICKY;
    }

    private void enqueue(String url, String name, String type, IDownloadingListener listener) {
        // Without a given name, the name comes from the URL as described at getFileNameFromUrl.
        DownloadingFile file = new DownloadingFile(nextId++, url, name != null ? name : getFileNameFromUrl(url), type);
        files.add(file);
        if (listener != null) {
            listeners.put(file.getId(), listener);
        }
        startPending();
        // Reported after startPending, so a listener may first hear of the entry already in the
        // downloading state.
        changed(file);
    }

    private int activeCount() {
        int count = 0;
        for (DownloadingFile file : files) {
            // Counts queued and running entries; finished, failed and cancelled ones are left out.
            if (file.getStatus() == DownloadingFile.PENDING || file.getStatus() == DownloadingFile.DOWNLOADING) {
                count++;
            }
        }
        return count;
    }

    private void startPending() {
        // With the default of 4, a fifth request stays pending until one of the four finishes.
        int limit = getSharedPreferences("dm_preferences", MODE_PRIVATE).getInt("simultaneousDownloads", 4);
        for (final DownloadingFile file : files) {
            if (running >= limit) {
                return;
            }
            if (file.getStatus() == DownloadingFile.PENDING) {
                running++;
                // The status changes before the thread starts, so a later pass cannot start the
                // same entry twice.
                file.setStatus(DownloadingFile.DOWNLOADING);
                changed(file);
                // The folder is chosen now, on the calling thread, so a later storage setting
                // change does not move a running download.
                final File dir = getStorage();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        download(file, dir);
                    }
                }).start();
            }
        }
    }

    private File getStorage() {
        // External app storage is used unless internal storage is chosen; when external storage is
        // unavailable, getExternalFilesDir returns null and the internal downloads folder is used.
        File dir = ((DMApplication) getApplication()).isStorageInternal() ? null
                : getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        dir.mkdirs();
        return dir;
    }

    /** Runs on its own thread; the outcome is handled on the main thread. */
    private void download(final DownloadingFile file, File dir) {
        File target = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(file.getUrl()).openConnection();
            try {
                // Any non-2xx status, for example 404 or a 3xx not followed, counts as a failure
                // before any file is created.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // The length is -1 when the server does not send one, and it is passed on to
                // setProgress as it is.
                long total = connection.getContentLength();
                target = uniqueFile(dir, file.getName());
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[16384];
                    long done = 0;
                    int lastProgress = -1;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        file.setProgress(done, total);
                        // Progress is posted only when its reported value changes, so the main
                        // thread gets one message per change instead of one per 16 KB read.
                        if (file.getProgress() != lastProgress) {
                            lastProgress = file.getProgress();
                            postChanged(file);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // The outcome is posted to the handler, so completed and finished run on the main
            // thread.
            final File saved = target;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    completed(file, saved);
                }
            });
        } catch (final IOException e) {
            Log.w(TAG, "download failed: " + file.getUrl(), e);
            if (target != null) {
                // A partly written file is deleted so a failed download leaves nothing behind.
                target.delete();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finished(file, DownloadingFile.FAILED);
                }
            });
        }
    }

    /**
     * Static and synchronized, so parallel download threads pick names one at a time. If "a.pdf"
     * exists the result is "a (1).pdf", then "a (2).pdf"; createNewFile claims the name as it
     * tests it.
     */
    private static synchronized File uniqueFile(File dir, String name) throws IOException {
        int dot = name.lastIndexOf('.');
        // Only a dot after the first character splits off an extension, so ".bashrc" stays whole
        // and becomes ".bashrc (1)".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(dir, name);
        for (int i = 1; !file.createNewFile(); i++) {
            file = new File(dir, base + " (" + i + ")" + extension);
        }
        return file;
    }

    private void completed(DownloadingFile file, File saved) {
        String mime = file.getType();
        FFileType type = FFileType.getFileType(mime);
        FFile.Manager manager = FFile.Manager.getInstance(this);
        // A type FFileType does not recognise is filed in the document folder. If there is no
        // default folder, the record has no parent and keeps the detected type.
        FFile folder = manager.getDefaultFolder(type == FFileType.UNKNOWN ? FFileType.DOCUMENT : type);
        FFile record = new FFile(folder == null ? null : folder.getId(), saved.getName(), saved.getPath(), true,
                mime, saved.length(), folder == null ? type : folder.getType()).create(manager.getDatabase());
        try {
            ((DMApplication) getApplication()).getFileManagerIndex()
                    .add(record, new String[]{"name", "title", "artist", "album"});
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.w(TAG, "not indexed: " + record, e);
        }
        file.setName(saved.getName());
        // The entry now points at the stored record instead of the web address.
        file.setUrl("ffile://" + record.getId());

        SharedPreferences prefs = getSharedPreferences("dm_preferences", MODE_PRIVATE);
        prefs.edit().putInt("DOWNLOADS_COUNT_PREFS_NAME", prefs.getInt("DOWNLOADS_COUNT_PREFS_NAME", 0) + 1).commit();
        // Both broadcasts are limited to this app's own package.
        sendBroadcast(new Intent("addSuccessfulDownload").setPackage(getPackageName()));
        sendBroadcast(new Intent("new_file").setPackage(getPackageName()));
        // Notifications are off unless the preference is set; vibration is on unless it is
        // cleared.
        if (prefs.getBoolean("notifications", false)) {
            notifyCompleted(file);
        }
        if (prefs.getBoolean("vibrate", true)) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(300);
        }
        finished(file, DownloadingFile.COMPLETED);
    }

    private void finished(DownloadingFile file, int status) {
        file.setStatus(status);
        // The slot is freed before startPending, so the next pending entry starts right away.
        running--;
        startPending();
        changed(file);
    }

    private void notifyCompleted(DownloadingFile file) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and creating an existing one again just
        // updates it.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(this, Home.class).putExtra("show_downloads", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        // The download id serves as both the notification id and the PendingIntent request code,
        // so each completed download keeps a separate notification and intent.
        manager.notify(file.getId(), builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.download_completed))
                .setContentText(file.getName())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, file.getId(), open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    private void postChanged(final DownloadingFile file) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                changed(file);
            }
        });
    }

    private void changed(DownloadingFile file) {
        try {
            IDownloadingListener listener = listeners.get(file.getId());
            if (listener != null) {
                listener.onValuesChange(file);
            }
            if (countListener != null) {
                countListener.onCountChange(activeCount());
            }
        } catch (RemoteException e) {
            Log.w(TAG, "listener gone", e);
        }
    }
}
