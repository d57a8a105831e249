package com.zalnorio.filemanager;

import android.database.sqlite.SQLiteDatabase;

/**
 * Seeds a newly created files database.
 */
public interface IFFile {
    void onCreate(SQLiteDatabase db);
}
