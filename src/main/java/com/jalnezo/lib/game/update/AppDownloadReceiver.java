/*
 * Handles the system download-complete broadcast for APK downloads recorded in the local download
 * table. It matches the broadcast's download id to a stored row and then reads that download's
 * status from DownloadManager. On success it either deletes the row and installs the file, or
 * marks the row finished for a later install; on failure it deletes the row. Other actions, a
 * missing id, and downloads with no stored row are ignored.
 */
package com.jalnezo.lib.game.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import cn.syrerel.platform.util.LogUtil;
import cn.pelletia.nanive.crossplatform.GameUtil;

public class AppDownloadReceiver extends BroadcastReceiver {
    private static final String TAG = "AppDownloadReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        LogUtil.log(TAG, "action=%s", action);
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
            return;

        // -1 is returned when the extra is absent, so the check below drops such broadcasts.
        long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        LogUtil.log(TAG, "referenceId=%d", referenceId);
        if (referenceId < 0)
            return;

        AppDbHelper mDbHelper = new AppDbHelper(context);
        // Only downloads written to the table by AppDownloadUtil, when a task goes to the
        // background or has no progress UI, get past this point.
        TableApkDownload bean = TableApkDownload.queryByReferenceId(mDbHelper, referenceId);
        if (bean == null) {
            mDbHelper.close();
            return;
        }

        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query;
        query = new DownloadManager.Query().setFilterById(referenceId);
        Cursor cur = dm.query(query);
        if (cur == null)
            return;

        String apkUrl = null;
        if (cur.moveToFirst()) {
            int columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cur.getInt(columnIndex);
            LogUtil.log(TAG, "status=%d", status);
            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    // If the install was agreed, the row is removed and the file is installed now.
                    // Otherwise the row stays in the table and its status is updated with true, so
                    // a later check can find it.
                    if (bean.getInstall() == TableApkDownload.INSTALL_AGREE) {
                        bean.del(mDbHelper);
                        apkUrl = cur.getString(cur.getColumnIndex("local_uri"));
                    } else {
                        LogUtil.log(TAG, "updateStatus finish");
                        bean.updateStatus(mDbHelper, true);
                    }
                    break;
                case DownloadManager.STATUS_FAILED:
                    bean.del(mDbHelper);
                    break;
            }
        }
        cur.close();
        mDbHelper.close();

        // apkUrl is still null here unless the download succeeded and the install was agreed.
        GameUtil.installApk(context, apkUrl);
    }
}
