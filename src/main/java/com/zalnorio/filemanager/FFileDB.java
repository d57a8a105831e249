/*
 * Creates and opens files.db, the SQLite file that holds the file manager's single table, at
 * schema version 1. When the file is first created, onCreate builds the table and hands the new
 * database to the optional seeder; later opens skip both steps.
 */
package com.zalnorio.filemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The files database: one row a file or folder.
 */
public class FFileDB extends SQLiteOpenHelper {

    public static final String TABLE = "files";
    public static final String ID = "_id";
    public static final String PARENT = "parent";
    public static final String NAME = "name";
    public static final String TITLE = "title";
    public static final String ARTIST = "artist";
    public static final String ALBUM = "album";
    public static final String PATH = "path";
    public static final String FILE = "file";
    public static final String MIME = "mime";
    public static final String SIZE = "size";
    public static final String TYPE = "type";
    public static final String LOCKED = "locked";
    public static final String WEIGHT = "weight";

    private final IFFile seeder;

    public FFileDB(Context context, IFFile seeder) {
        super(context, "files.db", null, 1);
        this.seeder = seeder;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // locked and weight default to 0, which FFile.create relies on by not writing them;
        // AUTOINCREMENT keeps ids from being reused after rows are deleted.
        db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PARENT + " INTEGER, " + NAME + " TEXT NOT NULL, " + TITLE + " TEXT, " + ARTIST + " TEXT, " + ALBUM + " TEXT, " + PATH + " TEXT, " + FILE + " INTEGER NOT NULL, "
                + MIME + " TEXT, " + SIZE + " INTEGER, " + TYPE + " INTEGER NOT NULL, "
                + LOCKED + " INTEGER NOT NULL DEFAULT 0, " + WEIGHT + " INTEGER NOT NULL DEFAULT 0)");
        // SQLiteOpenHelper runs onCreate inside a transaction, so a seeder that throws rolls back
        // the table along with its rows.
        if (seeder != null) {
            seeder.onCreate(db);
        }
    }

    /**
     * Called only when the version passed to the superclass is higher than the stored one; at
     * version 1 it is not reached.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
