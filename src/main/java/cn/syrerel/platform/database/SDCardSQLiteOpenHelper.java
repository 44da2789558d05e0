/*
 * Opens and caches a single `SQLiteDatabase` whose file lives under the external storage
 * directory. `getWritableDatabase` opens or creates the file and, when its stored version differs,
 * runs `onCreate` or `onUpgrade` in a transaction before setting the version.
 * `getReadableDatabase` first tries the writable path and falls back to a read-only open. Both
 * methods and `close` synchronize on this object, and `mIsInitializing` rejects re-entrant calls
 * made while an open is in progress.
 */
package cn.syrerel.platform.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import cn.syrerel.platform.util.LogUtil;

import java.io.File;
import java.io.IOException;

public abstract class SDCardSQLiteOpenHelper {

    private static final String TAG = "SDCardSQLiteOpenHelper";
    /**
     * True only while a database is being opened, so callbacks that call back into the getters or
     * `close` get an `IllegalStateException`.
     */
    private boolean mIsInitializing = false;

    private final SQLiteDatabase.CursorFactory mFactory;
    private final int mNewVersion;
    private final String mName;
    private final String mPath;
    private SQLiteDatabase mDatabase = null;

    public SDCardSQLiteOpenHelper(String path, String name,
                                  SQLiteDatabase.CursorFactory factory, int version) {
        // Version 0 is what a new file reports, so a target of at least 1 ensures `onCreate` runs
        // on first open.
        if (version < 1)
            throw new IllegalArgumentException("Version must be >= 1, was "
                    + version);

        mPath = path;
        mName = name;
        mFactory = factory;
        mNewVersion = version;
    }

    /**
     * `name` is a directory relative to the external storage root; null means the root itself. The
     * directory and an empty file are created if missing, and a creation failure is only logged.
     */
    private File getDatabasePath(String name, String dbName) {
        String path = name == null ? "" : name;
        File dir = new File(Environment.getExternalStorageDirectory(), path);
        File file = new File(dir.getPath(), dbName);

        if (!dir.exists())
            dir.mkdirs();
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                LogUtil.log(e);
            }
        }

        return file;
    }

    public void close() {
        synchronized (this) {
            if (mIsInitializing)
                throw new IllegalStateException("Closed during initialization");
            // Closes and drops the cached instance; the next getter call opens a new one.
            if (mDatabase != null && mDatabase.isOpen()) {
                mDatabase.close();
                mDatabase = null;
            }
        }
    }

    public SQLiteDatabase getReadableDatabase() {
        synchronized (this) {
            // A closed cached instance is dropped so a fresh one is opened below.
            if (mDatabase != null) {
                if (!mDatabase.isOpen()) {
                    mDatabase = null;
                } else {
                    return mDatabase;
                }
            }

            if (mIsInitializing)
                throw new IllegalStateException("getReadableDatabase called recursively");

            try {
                // Tries the writable path first, so a read request usually returns a writable
                // database.
                return getWritableDatabase();
            } catch (SQLiteException e) {
                // An in-memory database (null name) has no file to reopen read-only, so the error
                // is rethrown.
                if (mName == null) {
                    throw e;
                }
                LogUtil.log("SDCardSQLiteOpenHelper",
                        "Couldn't open %s for writing (will try read-only):", mName);
                LogUtil.log(e);
            }

            SQLiteDatabase db = null;
            try {
                mIsInitializing = true;
                String path = getDatabasePath(mPath, mName).getPath();
                db = SQLiteDatabase.openDatabase(path, mFactory,
                        SQLiteDatabase.OPEN_READONLY);
                // A read-only handle cannot run `onCreate` or `onUpgrade`, so any version mismatch
                // is an error.
                if (db.getVersion() != mNewVersion) {
                    throw new SQLiteException("Can't upgrade read-only database from version "
                            + db.getVersion() + " to " + mNewVersion + ": " + path);
                }

                onOpen(db);
                LogUtil.log("SDCardSQLiteOpenHelper", "Opened %s in read-only mode", mName);
                mDatabase = db;
                return mDatabase;
            } finally {
                mIsInitializing = false;
                // Closes the handle when it was not stored, for example after a version mismatch
                // or an exception in `onOpen`.
                if ((db != null) && (db != mDatabase)) {
                    db.close();
                }
            }

        }
    }

    public SQLiteDatabase getWritableDatabase() {
        synchronized (this) {
            if (mDatabase != null) {
                if (!mDatabase.isOpen()) {
                    mDatabase = null;
                } else if (!mDatabase.isReadOnly()) {
                    return mDatabase;
                }
            }

            SQLiteDatabase db = null;
            if (mIsInitializing)
                throw new IllegalStateException("getWritableDatabase called recursively");

            try {
                mIsInitializing = true;
                if (mName == null) {
                    db = SQLiteDatabase.create(null);
                } else {
                    String path = getDatabasePath(mPath, mName).getPath();
                    db = SQLiteDatabase.openOrCreateDatabase(path, mFactory);
                }

                int version = db.getVersion();
                // Example: a new file reports 0, so `onCreate` runs and the version becomes 1. Any
                // other mismatch, including a higher stored version, goes to `onUpgrade`. If a
                // callback throws, the transaction rolls back and the version stays unchanged.
                if (version != mNewVersion) {
                    db.beginTransaction();
                    try {
                        if (version == 0) {
                            onCreate(db);
                        } else {
                            onUpgrade(db, version, mNewVersion);
                        }
                        db.setVersion(mNewVersion);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
                onOpen(db);
                mIsInitializing = false;
                // Closes the previously cached read-only instance before the new writable one
                // replaces it.
                if (mDatabase != null) {
                    try {
                        mDatabase.close();
                    } catch (Exception e) {
                    }
                }
                mDatabase = db;
                return mDatabase;
            } finally {
                mIsInitializing = false;
                if ((db != null) && (db != mDatabase)) {
                    db.close();
                }
            }
        }
    }

    public abstract void onCreate(SQLiteDatabase db);

    /**
     * Runs on every successful open, writable or read-only; the default turns off `SQLiteDatabase`
     * locking.
     */
    public void onOpen(SQLiteDatabase db) {
        db.setLockingEnabled(false);
    }

    public abstract void onUpgrade(SQLiteDatabase db,
                                   int oldVersion, int newVersion);

}
