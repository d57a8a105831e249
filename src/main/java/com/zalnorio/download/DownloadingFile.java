/*
 * Holds one download's state (id, URL, name, MIME type, status and byte counts) and carries it
 * between Android components as a Parcelable. The status, name, URL and progress setters are
 * package-private, so only code in this package changes them, while screens read the values
 * through the getters. getProgress turns the two byte counts into a percentage.
 */
package com.zalnorio.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One download of the list. Once completed, its URL ends in the id of its file record.
 */
public class DownloadingFile implements Parcelable {

    /**
     * Status values; bindRow uses the status as an index into R.array.download_status, so that
     * array needs an entry at each value in use, up to index 6 for CANCELLED.
     */
    public static final int PENDING = 0;
    public static final int DOWNLOADING = 1;
    public static final int COMPLETED = 2;
    public static final int FAILED = 4;
    public static final int CANCELLED = 6;

    private int id;
    private String url;
    private String name;
    private String type;
    private int status;
    private long downloaded;
    /**
     * -1 means the length is not known yet, so getProgress returns -1 until setProgress supplies a
     * positive total.
     */
    private long total = -1;

    public DownloadingFile() {
    }

    DownloadingFile(int id, String url, String name, String type) {
        this.id = id;
        this.url = url;
        this.name = name;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    void setStatus(int status) {
        this.status = status;
    }

    /** Percent downloaded; -1 while the length is unknown. */
    public int getProgress() {
        // Example: 512 of 2048 bytes gives 51200 / 2048 = 25; a total of 0 or -1 gives -1 instead
        // of dividing by zero.
        return total > 0 ? (int) (downloaded * 100 / total) : -1;
    }

    void setProgress(long downloaded, long total) {
        this.downloaded = downloaded;
        this.total = total;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes is the order CREATOR reads them back in; changing one without
        // the other mixes up the fields.
        out.writeInt(id);
        out.writeString(url);
        out.writeString(name);
        out.writeString(type);
        out.writeInt(status);
        out.writeLong(downloaded);
        out.writeLong(total);
    }

    public static final Creator<DownloadingFile> CREATOR = new Creator<DownloadingFile>() {
        @Override
        public DownloadingFile createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the strings come back as url, name, type,
            // and below as downloaded before total, matching writeToParcel.
            DownloadingFile file = new DownloadingFile(in.readInt(), in.readString(), in.readString(), in.readString());
            file.status = in.readInt();
            file.setProgress(in.readLong(), in.readLong());
            return file;
        }

        @Override
        public DownloadingFile[] newArray(int size) {
            return new DownloadingFile[size];
        }
    };
}
