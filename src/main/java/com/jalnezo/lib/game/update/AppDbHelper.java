/*
 * Opens the "app_down.db" SQLite database at schema version 1 and builds the APK download table
 * when the database is first created. onUpgrade does nothing, so raising DB_VERSION leaves the
 * existing table unchanged.
 */
package com.jalnezo.lib.game.update;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDbHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "app_down.db";

    public AppDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        TableApkDownload.creatTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
