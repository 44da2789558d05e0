/*
 * Maps rows of the download_task SQLite table, one per APK download, to objects that callers can
 * only read through getters. The static helpers create, query, update and delete rows. Each gets
 * the database from AppDbHelper.getWritableDatabase and does nothing when it is null, and the
 * id-based helpers treat a negative reference id as absent. addTask writes rows as running with
 * install agreed, the status updates move rows between running and finished, and
 * generateBeanFromCursor reads them back, parsing the text-stored reference id and task time into
 * longs.
 */
package com.jalnezo.lib.game.update;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.syrerel.platform.util.LogUtil;

/**
 * 下载apk相关
 */
public class TableApkDownload {
    /**
     * The column names below must match the schema built in creatTable.
     */
    public final static String TABLE_NAME = "download_task";
    private final static String COLUMN_REFERENCEID = "referenceid";
    private final static String COLUMN_INSTALL = "install";
    private final static String COLUMN_STATUS = "status";
    private final static String COLUMN_LOCAL_URI = "fileuri";
    private static final String COLUMN_GAME_PKG = "gamepkg";
    private final static String COLUMN_TASKTIME = "millitime";

    /**
     * Values of the status column; the status updates map installable true to FINISH and false to
     * RUNNING.
     */
    public final static int STATUS_RUNNING = 0;
    public final static int STATUS_FINISH = 1;

    /**
     * Values of the install column; addTask always writes AGREE, and updateInstallEnable rewrites
     * every row.
     */
    public static final int INSTALL_AGREE = 1;
    public static final int INSTALL_DISAGREE = 0;

    /**
     * Stays -1 when the row's reference id text was empty; del then does nothing.
     */
    private long referenceId = -1;
    private long taskTime;
    private int install;
    private int status;
    private String localUri;
    private String gamePkg;

    /**
     * Private, so instances come only from generateBeanFromCursor.
     */
    private TableApkDownload() {
    }

    /**
     * Negative ids are skipped without notice. The id and the current time are stored as decimal
     * strings in text columns, e.g. id 42 becomes "42". Nothing checks for duplicates, so two
     * calls with the same id insert two rows.
     */
    public static void addTask(AppDbHelper dbHelper, long referenceId, String uri, String gamePkg) {
        if (referenceId >= 0) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (null != db) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_REFERENCEID, String.valueOf(referenceId));
                values.put(COLUMN_TASKTIME, String.valueOf(System.currentTimeMillis()));
                values.put(COLUMN_INSTALL, TableApkDownload.INSTALL_AGREE);
                values.put(COLUMN_STATUS, TableApkDownload.STATUS_RUNNING);
                values.put(COLUMN_LOCAL_URI, uri);
                values.put(COLUMN_GAME_PKG, gamePkg);
                db.insert(TABLE_NAME, null, values);
            }
        }
    }

    /**
     * "if not exists" leaves an existing table untouched; _id is the only key, so referenceid is
     * not unique.
     */
    public static void creatTable(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append("create table if not exists ").append(TABLE_NAME).append(" ");
        builder.append("(_id integer primary key autoincrement, ");
        builder.append(COLUMN_REFERENCEID).append(" text, ");
        builder.append(COLUMN_INSTALL).append(" smallint, ");
        builder.append(COLUMN_STATUS).append(" smallint, ");
        builder.append(COLUMN_LOCAL_URI).append(" text, ");
        builder.append(COLUMN_GAME_PKG).append(" text, ");
        builder.append(COLUMN_TASKTIME).append(" text)");
        db.execSQL(builder.toString());
    }

    public static void delByReferenceId(AppDbHelper dbHelper, long referenceId) {
        if (referenceId >= 0) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (null != db) {
                // Removes every row whose reference id matches, passing the id as a bound text
                // argument.
                db.delete(TABLE_NAME, String.format("%s = ?", COLUMN_REFERENCEID), new String[]{String.valueOf(referenceId)});
            }
        }
    }

    /**
     * 删除表
     *
     * @param db database
     */
    public static void dropTable(SQLiteDatabase db) {
        // No "if exists", so execSQL throws when the table is absent.
        db.execSQL(String.format("drop table %s", TABLE_NAME));
    }

    /**
     * Reads the cursor's current row. An empty id leaves referenceId at -1 and an empty time
     * leaves taskTime at 0. Non-numeric text is logged and makes the method return null, which
     * callers cannot tell apart from no match.
     */
    private static TableApkDownload generateBeanFromCursor(Cursor c) {
        String id = c.getString(c.getColumnIndex(COLUMN_REFERENCEID));
        String millitime = c.getString(c.getColumnIndex(COLUMN_TASKTIME));

        TableApkDownload bean = new TableApkDownload();
        try {
            if (!id.isEmpty()) {
                bean.referenceId = Long.parseLong(id);
            }
            if (!millitime.isEmpty()) {
                bean.taskTime = Long.parseLong(millitime);
            }
            bean.install = c.getInt(c.getColumnIndex(COLUMN_INSTALL));
            bean.status = c.getInt(c.getColumnIndex(COLUMN_STATUS));
            bean.localUri = c.getString(c.getColumnIndex(COLUMN_LOCAL_URI));
            bean.gamePkg = c.getString(c.getColumnIndex(COLUMN_GAME_PKG));
        } catch (NumberFormatException e) {
            LogUtil.log(e);
            bean = null;
        }
        return bean;
    }

    /**
     * Returns the first row whose gamepkg equals the argument, or null for an empty name, no match
     * or a row that fails to parse; with several matches, no order by clause decides which comes
     * first.
     */
    public static TableApkDownload queryByPackageName(AppDbHelper dbHelper, String gamePkg) {
        if (!TextUtils.isEmpty(gamePkg)) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (null != db) {
                StringBuilder builder = new StringBuilder();
                builder.append("select * from ").append(TABLE_NAME).append(" ");
                builder.append("where ").append(COLUMN_GAME_PKG).append(" = ?");
                Cursor c = db.rawQuery(builder.toString(), new String[]{gamePkg});
                TableApkDownload bean = null;
                if (null != c) {
                    if (c.moveToNext()) {
                        bean = generateBeanFromCursor(c);
                    }
                    c.close();
                }
                return bean;
            }
        }
        return null;
    }

    public static TableApkDownload queryByReferenceId(AppDbHelper dbHelper, long referenceId) {
        if (referenceId >= 0) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (null != db) {
                StringBuilder builder = new StringBuilder();
                builder.append("select * from ").append(TABLE_NAME).append(" ");
                // The id is written into the SQL as a number while the column is declared text;
                // the column's text affinity makes SQLite compare it as the string form, e.g.
                // "42".
                builder.append("where ").append(COLUMN_REFERENCEID).append(" = ").append(referenceId);
                Cursor c = db.rawQuery(builder.toString(), null);
                TableApkDownload bean = null;
                if (null != c) {
                    if (c.moveToNext()) {
                        bean = generateBeanFromCursor(c);
                    }
                    c.close();
                }
                return bean;
            }
        }
        return null;
    }

    /**
     * Finds the newest finished task: status FINISH, ordered by task time descending, at most one
     * row. Task time is text, so it sorts as strings, which matches numeric order only while the
     * millisecond values have the same number of digits.
     */
    public static TableApkDownload queryUninstallTask(AppDbHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (null != db) {
            StringBuilder builder = new StringBuilder();
            builder.append("select * from ").append(TABLE_NAME).append(" ");
            builder.append("where ").append(COLUMN_STATUS).append(" = ").append(TableApkDownload.STATUS_FINISH).append(" ");
            builder.append("order by ").append(COLUMN_TASKTIME).append(" desc ");
            builder.append("limit 1");
            Cursor c = db.rawQuery(builder.toString(), null);
            TableApkDownload bean = null;
            if (null != c) {
                if (c.moveToNext()) {
                    bean = generateBeanFromCursor(c);
                }
                c.close();
            }
            return bean;
        }
        return null;
    }

    public static void updateInstallEnable(AppDbHelper dbHelper, boolean enable) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (null != db) {
            int install = enable ? TableApkDownload.INSTALL_AGREE : TableApkDownload.INSTALL_DISAGREE;
            StringBuilder builder = new StringBuilder();
            builder.append("update ").append(TABLE_NAME).append(" set ");
            // No where clause follows, so the install flag is set on every row at once.
            builder.append(COLUMN_INSTALL).append("=").append(install);
            db.execSQL(builder.toString());
        }
    }

    public static void updateStatusByReferenceId(AppDbHelper dbHelper, long referenceId, boolean installable) {
        if (referenceId >= 0) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (null != db) {
                // true marks the row finished and false sets it back to running.
                int status = installable ? TableApkDownload.STATUS_FINISH : TableApkDownload.STATUS_RUNNING;
                StringBuilder builder = new StringBuilder();
                builder.append("update ").append(TABLE_NAME).append(" set ");
                builder.append(COLUMN_STATUS).append(" = ").append(status).append(" ");
                builder.append("where ").append(COLUMN_REFERENCEID).append(" = ").append(referenceId);
                db.execSQL(builder.toString());
            }
        }
    }

    /**
     * Deletes by this object's own reference id; an object read with an empty id holds -1 and
     * deletes nothing.
     */
    public void del(AppDbHelper dbHelper) {
        if (referenceId >= 0) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (null != db) {
                db.delete(TABLE_NAME, String.format("%s = ?", COLUMN_REFERENCEID), new String[]{String.valueOf(referenceId)});
            }
        }
    }

    public String getGamePkg() {
        return gamePkg;
    }

    public int getInstall() {
        return install;
    }

    public String getLoaclUri() {
        return localUri;
    }

    public long getReferenceId() {
        return referenceId;
    }

    public int getStatus() {
        return status;
    }

    public long getTaskTime() {
        return taskTime;
    }

    /**
     * Uses this object's own id; -1 matches no row written by addTask, which only stores ids of
     * zero or more.
     */
    public void updateStatus(AppDbHelper dbHelper, boolean installable) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (null != db) {
            int status = installable ? TableApkDownload.STATUS_FINISH : TableApkDownload.STATUS_RUNNING;
            StringBuilder builder = new StringBuilder();
            builder.append("update ").append(TABLE_NAME).append(" set ");
            builder.append(COLUMN_STATUS).append(" = ").append(status).append(" ");
            builder.append("where ").append(COLUMN_REFERENCEID).append(" = ").append(referenceId);
            db.execSQL(builder.toString());
        }
    }
}
