/*
 * Models the file manager's tree as rows of one SQLite table and maps each row to an FFile. The
 * root is never stored: it is built in memory with id 0, and rows whose parent column is NULL are
 * its children, the category folders. Manager is the process-wide entry point that owns the
 * database helper and the root; getInstance has to be called before getParent, depth or ls,
 * because those reach the static instance directly. create inserts a new object and sets its id,
 * and setWeight and setLocked then write single columns by that id.
 */
package com.zalnorio.filemanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A file or folder of the app's file manager. The categories are the root's folders
 * (no parent); downloaded files go to a folder of their category.
 */
public class FFile implements Serializable {

    public enum Sort {
        ASC
    }

    /**
     * Id of the in-memory root; SQLite AUTOINCREMENT ids start at 1, so no stored row takes 0.
     */
    private static final int ROOT_ID = 0;

    private Integer id;
    private Integer parentId;
    private String name;
    private String title;
    private String artist;
    private String album;
    private String path;
    private boolean file;
    private String mime;
    private Long size;
    private FFileType type;
    private boolean locked;
    private int weight;

    public FFile(Integer parentId, String name, String path, boolean file, String mime, Long size, FFileType type) {
        this.parentId = parentId;
        this.name = name;
        this.path = path;
        this.file = file;
        this.mime = mime;
        this.size = size;
        this.type = type;
    }

    /**
     * The root has no parent, path or size and has type UNKNOWN; only its id marks it, through
     * isRoot.
     */
    private static FFile root() {
        FFile root = new FFile(null, "", null, false, null, null, FFileType.UNKNOWN);
        root.id = ROOT_ID;
        return root;
    }

    /**
     * Reads columns by position, so these indexes must follow the order of COLUMNS: 0 id, 1
     * parent, and so on through 12 album. A NULL parent or size stays null instead of becoming 0.
     */
    private static FFile fromCursor(Cursor c) {
        FFile f = new FFile(c.isNull(1) ? null : c.getInt(1), c.getString(2), c.getString(3), c.getInt(4) == 1,
                c.getString(5), c.isNull(6) ? null : c.getLong(6), FFileType.fromValue(c.getInt(7)));
        f.id = c.getInt(0);
        f.locked = c.getInt(8) == 1;
        f.weight = c.getInt(9);
        f.title = c.getString(10);
        f.artist = c.getString(11);
        f.album = c.getString(12);
        return f;
    }

    private static final String[] COLUMNS = {FFileDB.ID, FFileDB.PARENT, FFileDB.NAME, FFileDB.PATH, FFileDB.FILE,
            FFileDB.MIME, FFileDB.SIZE, FFileDB.TYPE, FFileDB.LOCKED, FFileDB.WEIGHT, FFileDB.TITLE, FFileDB.ARTIST,
            FFileDB.ALBUM};

    /** Inserts this file, an audio file with the title, artist and album of its tags, and returns it with its id. */
    public FFile create(SQLiteDatabase db) {
        // Only audio files get their tags read; for everything else title, artist and album stay
        // null.
        if (file && type == FFileType.AUDIO) {
            readTags();
        }
        ContentValues values = new ContentValues();
        values.put(FFileDB.PARENT, parentId);
        values.put(FFileDB.NAME, name);
        values.put(FFileDB.PATH, path);
        values.put(FFileDB.FILE, file ? 1 : 0);
        values.put(FFileDB.MIME, mime);
        values.put(FFileDB.SIZE, size);
        values.put(FFileDB.TYPE, type.value());
        values.put(FFileDB.TITLE, title);
        values.put(FFileDB.ARTIST, artist);
        values.put(FFileDB.ALBUM, album);
        // locked and weight are not written, so the table defaults of 0 apply. insertOrThrow
        // throws on a failed insert instead of returning -1, and the long row id is narrowed to
        // int.
        id = (int) db.insertOrThrow(FFileDB.TABLE, null, values);
        return this;
    }

    private void readTags() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource throws a RuntimeException on a file it cannot open, and the catch then
            // leaves all three tags null; a tag missing from a readable file also comes back null.
            retriever.setDataSource(path);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        } catch (RuntimeException e) {
            // not readable as audio: recorded without tags
        } finally {
            try {
                // Released in finally so the retriever is freed whether or not the tags were read.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    public void setWeight(int weight, SQLiteDatabase db) {
        this.weight = weight;
        update(FFileDB.WEIGHT, weight, db);
    }

    public void setLocked(boolean locked, SQLiteDatabase db) {
        this.locked = locked;
        update(FFileDB.LOCKED, locked ? 1 : 0, db);
    }

    private void update(String column, int value, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // Matches by id, so the object must come from create or from the database; the callers set
        // the in-memory field before this write.
        db.update(FFileDB.TABLE, values, FFileDB.ID + "=?", new String[]{String.valueOf(id)});
    }

    public Integer getId() {
        return id;
    }

    public FFileType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getFullPath() {
        return path;
    }

    public String getMime() {
        return mime;
    }

    public boolean isRoot() {
        // Only the in-memory root has id 0; an unsaved file has a null id and is not the root.
        return id != null && id == ROOT_ID;
    }

    public boolean isDirectory() {
        return !file;
    }

    public FFile getParent() {
        if (isRoot()) {
            return null;
        }
        // A NULL parent column means the file sits at the top level, so its parent is the root.
        // Example: a category folder returns the root, and the root returns null.
        return parentId == null ? Manager.instance.root : Manager.instance.findFileById(parentId);
    }

    public int depth() {
        FFile parent = getParent();
        // Counts the steps up to the root: root 0, a category folder 1, a folder inside it 2. Each
        // step above a category folder runs one query.
        return parent == null ? 0 : parent.depth() + 1;
    }

    public ArrayList<FFile> ls(boolean recursive) {
        return ls(recursive, true);
    }

    /** The files of this folder (and of its folders when recursive); folders only when asked. */
    public ArrayList<FFile> ls(boolean recursive, boolean folders) {
        ArrayList<FFile> files = new ArrayList<FFile>();
        // Lists one level at a time, ordered by id, and descends by itself so it can leave folders
        // out of the result while still walking into them. The result is depth-first: each child
        // is followed at once by its own contents.
        for (FFile child : ls(false, FFileDB.ID, Sort.ASC)) {
            if (folders || !child.isDirectory()) {
                files.add(child);
            }
            if (recursive && child.isDirectory()) {
                files.addAll(child.ls(true, folders));
            }
        }
        return files;
    }

    public ArrayList<FFile> ls(boolean recursive, String column, Sort sort) {
        // The root has no row, so its children are found by a NULL parent instead of parent=0.
        String where = isRoot() ? FFileDB.PARENT + " IS NULL" : FFileDB.PARENT + "=" + id;
        ArrayList<FFile> files = Manager.instance.query(where, column + " " + sort.name());
        if (recursive) {
            // Iterates over a copy because addAll grows files inside the loop, which would throw
            // ConcurrentModificationException on the list itself. The copy also limits the walk to
            // the direct children, whose subtrees are appended after all of them.
            for (FFile child : new ArrayList<FFile>(files)) {
                if (child.isDirectory()) {
                    files.addAll(child.ls(true, column, sort));
                }
            }
        }
        return files;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the database id alone: two objects loaded separately for the same row are
        // equal, and one without an id equals nothing.
        return o instanceof FFile && id != null && id.equals(((FFile) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The app's files: one database, one root.
     */
    public static class Manager {

        private static Manager instance;

        private final Context context;
        private final FFileDB helper;
        private final FFile root = root();

        private Manager(Context context, IFFile seeder) {
            this.context = context;
            this.helper = new FFileDB(context, seeder);
        }

        public static Manager getInstance(Context context) {
            return getInstance(context, null);
        }

        /** The manager of the app's files; a new database is seeded by the given IFFile. */
        public static synchronized Manager getInstance(Context context, IFFile seeder) {
            // Keyed on the application context, so an Activity passed in is not held by the static
            // instance; a call with a different application context builds a new manager.
            Context app = context.getApplicationContext();
            if (instance == null || instance.context != app) {
                instance = new Manager(app, seeder);
            }
            // Only the seeder given when the manager is built reaches FFileDB; one passed later
            // for the same context is not used. Opening the database here runs FFileDB.onCreate,
            // and so the seeder, right away if the file does not exist yet.
            if (seeder != null) {
                instance.getDatabase();
            }
            return instance;
        }

        public SQLiteDatabase getDatabase() {
            return helper.getWritableDatabase();
        }

        public FFile current() {
            return root;
        }

        public FFile findFileById(int id) {
            // The root has no row, so it is returned without a query.
            if (id == ROOT_ID) {
                return root;
            }
            ArrayList<FFile> found = query(FFileDB.ID + "=" + id, null);
            return found.isEmpty() ? null : found.get(0);
        }

        public ArrayList<FFile> getAll() {
            return query(null, FFileDB.ID);
        }

        /** The folder that a category's new files go to: its first folder. */
        public FFile getDefaultFolder(FFileType type) {
            // Folders (file=0) whose parent is a top-level row of the given type, ordered by id,
            // so the earliest created wins. Example: an AUDIO category with id 3 holding folders 7
            // and 9 gives 7; with no such folder the result is null.
            ArrayList<FFile> found = query(FFileDB.FILE + "=0 AND " + FFileDB.PARENT + " IN (SELECT " + FFileDB.ID
                    + " FROM " + FFileDB.TABLE + " WHERE " + FFileDB.PARENT + " IS NULL AND " + FFileDB.TYPE + "="
                    + type.value() + ")", FFileDB.ID);
            return found.isEmpty() ? null : found.get(0);
        }

        ArrayList<FFile> query(String where, String orderBy) {
            ArrayList<FFile> files = new ArrayList<FFile>();
            // where and orderBy go into the SQL exactly as given, so the callers build them from
            // numbers and column names; a null where selects every row and a null orderBy adds no
            // ORDER BY.
            Cursor c = getDatabase().query(FFileDB.TABLE, COLUMNS, where, null, null, null, orderBy);
            try {
                while (c.moveToNext()) {
                    files.add(fromCursor(c));
                }
            } finally {
                // Closed in finally so a failing fromCursor does not leak the cursor.
                c.close();
            }
            return files;
        }
    }
}
