/*
 * Keeps a list of accounts used on the device in the SQLite table "account", in a database file
 * placed through `SDCardSQLiteOpenHelper` under external storage. Each write stamps atime with the
 * current time in milliseconds, and `queryAll` returns the five rows with the highest atime. Each
 * public method opens the database, does its work and closes it. The helper discards a closed
 * cached instance, so the next call opens a fresh one.
 */
package cn.syrerel.platform.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import cn.syrerel.platform.AccountBean;
import cn.syrerel.platform.util.EvpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AccountBusiness extends SDCardSQLiteOpenHelper {

    /**
     * Same count as the `LIMIT` clause used by `queryAll`. The two are separate constants, so
     * changing one does not change the other.
     */
    public static final int ACCOUNT_LIMIT = 5;

    private static final String COLUMN_AVATAR =
            "avatar";

    private static final String COLUMN_NICKNAME =
            "nickname";

    private static final String COLUMN_PASSWORD =
            "password";

    /**
     * Stored as TEXT, so `ORDER BY` compares strings. This matches numeric order only while every
     * stored millisecond value has the same number of digits.
     */
    private static final String COLUMN_TIME =
            "atime";

    private static final String COLUMN_USERID =
            "userid";

    private static final String COLUMN_USERNAME =
            "username";

    private static final String DB_NAME =
            "platform.db";

    private static final int DB_VERSION =
            1;

    public static final String LIMIT =
            "LIMIT 5";

    public static final String ORDER_BY =
            "ORDER BY atime DESC";

    private static final String TABLE_NAME =
            "account";

    public AccountBusiness() {
        super(getPath(), DB_NAME, null, DB_VERSION);
    }

    /**
     * Returns null for rows with userid below 1 or an empty username; `queryAll` skips those rows.
     */
    private AccountBean cursor2Bean(Cursor cursor) {
        int userId = cursor.getInt(cursor.getColumnIndex(COLUMN_USERID));
        String userName = cursor.getString(cursor.getColumnIndex(COLUMN_USERNAME));

        if (userId < 1 || TextUtils.isEmpty(userName)) {
            return null;
        }

        return new AccountBean(
                userId,
                userName,
                cursor.getString(cursor.getColumnIndex(COLUMN_NICKNAME)),
                cursor.getString(cursor.getColumnIndex(COLUMN_PASSWORD)),
                cursor.getString(cursor.getColumnIndex(COLUMN_AVATAR)));
    }

    /**
     * Returns null instead of throwing when the database cannot be opened, for example when
     * storage is unavailable. Callers treat null as "do nothing".
     */
    private SQLiteDatabase getDb(boolean writable) {
        SQLiteDatabase db = null;
        try {
            db = writable ? getWritableDatabase() : getReadableDatabase();
        } catch (Exception e) {
        }

        return db;
    }

    private static String getPath() {
        File dir = new File(Environment.getExternalStorageDirectory(), EvpUtil.getDataPath(EvpUtil.PATH_DB));
        return dir.getAbsolutePath();
    }

    /**
     * Updates the row with the account's userid if one exists, otherwise inserts a new row.
     * Nothing is saved when the password is empty. The password is stored exactly as passed in,
     * and atime is refreshed so the account sorts first.
     */
    public void mergeAccount(AccountBean account, String password) {
        if (account == null || TextUtils.isEmpty(password)) {
            return;
        }

        SQLiteDatabase db = getDb(true);
        if (db == null) {
            return;
        }

        String[] columns = new String[]{COLUMN_USERID,};
        String where = String.format("%s = ?", COLUMN_USERID);
        String[] args = new String[]{
                Integer.toString(account.getUserID())
        };

        // Only the row count matters here: more than zero rows means an update, zero means an
        // insert.
        Cursor cursor = db.query(TABLE_NAME,
                columns,
                where,
                args,
                null,
                null,
                null);

        boolean merge;
        if (cursor != null) {
            merge = (cursor.getCount() > 0);
            cursor.close();
        } else {
            merge = false;
        }

        if (merge) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_USERNAME, account.getUserName());
            values.put(COLUMN_NICKNAME, account.getNickName());
            values.put(COLUMN_PASSWORD, password);
            values.put(COLUMN_AVATAR, account.getAvatar());
            values.put(COLUMN_TIME, Long.toString(System.currentTimeMillis()));
            db.update(TABLE_NAME, values, where, args);
        } else {
            ContentValues values = new ContentValues();
            values.put(COLUMN_USERID, account.getUserID());
            values.put(COLUMN_USERNAME, account.getUserName());
            values.put(COLUMN_NICKNAME, account.getNickName());
            values.put(COLUMN_PASSWORD, password);
            values.put(COLUMN_AVATAR, account.getAvatar());
            values.put(COLUMN_TIME, Long.toString(System.currentTimeMillis()));
            db.insert(TABLE_NAME, null, values);
        }

        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" ");
        sb.append("(_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(COLUMN_USERID).append(" INTEGER, ");
        sb.append(COLUMN_USERNAME).append(" TEXT, ");
        sb.append(COLUMN_NICKNAME).append(" TEXT, ");
        sb.append(COLUMN_PASSWORD).append(" TEXT, ");
        sb.append(COLUMN_AVATAR).append(" TEXT, ");
        sb.append(COLUMN_TIME).append(" TEXT)");

        db.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns null when the database cannot be opened. Otherwise it returns up to five valid rows,
     * newest atime first; the list may be empty.
     */
    public List<AccountBean> queryAll() {
        SQLiteDatabase db = getDb(false);
        if (db == null) {
            return null;
        }

        String sql = String.format("SELECT * FROM %s %s %s",
                TABLE_NAME,
                ORDER_BY,
                LIMIT);
        Cursor cursor = db.rawQuery(sql, null);

        List<AccountBean> list = null;
        if (cursor != null) {
            list = new ArrayList<AccountBean>(cursor.getCount());

            while (cursor.moveToNext()) {
                AccountBean account = cursor2Bean(cursor);
                if (account != null) {
                    list.add(account);
                }
            }

            cursor.close();
        }
        db.close();

        return list;
    }

    /**
     * Opens via `getWritableDatabase` directly, so an open failure throws instead of returning
     * early. Password is not written: updated rows keep their stored password, and inserted rows
     * have none. All rows in one call share the same atime. An update that touches 0 rows triggers
     * an insert.
     */
    public void syncAccountList(List<AccountBean> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return;
        }

        String atime = Long.toString(System.currentTimeMillis());
        for (AccountBean account : list) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_USERID, account.getUserID());
            values.put(COLUMN_USERNAME, account.getUserName());
            values.put(COLUMN_NICKNAME, account.getNickName());
            values.put(COLUMN_AVATAR, account.getAvatar());
            values.put(COLUMN_TIME, atime);
            String[] args = new String[]{Integer.toString(account.getUserID())};
            if (db.update(TABLE_NAME, values, COLUMN_USERID + " = ?", args) == 0) {
                db.insert(TABLE_NAME, null, values);
            }
        }

        db.close();
    }

    /**
     * Matches by username, so every row with that name gets the new avatar and a fresh atime. An
     * empty avatar leaves the table unchanged.
     */
    public void updateAvatar(String avatar, String userName) {
        if (TextUtils.isEmpty(avatar)) {
            return;
        }

        SQLiteDatabase db = getDb(true);
        if (db == null) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_TIME, Long.toString(System.currentTimeMillis()));
        values.put(COLUMN_AVATAR, avatar);

        String where = String.format("%s = ?", COLUMN_USERNAME);
        String[] args = new String[]{userName};
        db.update(TABLE_NAME, values, where, args);

        db.close();
    }

    /**
     * Matches by username and refreshes atime, moving the account to the front of `queryAll`. An
     * empty password leaves the table unchanged.
     */
    public void updatePassword(String password, String userName) {
        if (TextUtils.isEmpty(password)) {
            return;
        }

        SQLiteDatabase db = getDb(true);
        if (db == null) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_TIME, Long.toString(System.currentTimeMillis()));
        values.put(COLUMN_PASSWORD, password);

        String where = String.format("%s = ?", COLUMN_USERNAME);
        String[] args = new String[]{userName};
        db.update(TABLE_NAME, values, where, args);

        db.close();
    }

}
