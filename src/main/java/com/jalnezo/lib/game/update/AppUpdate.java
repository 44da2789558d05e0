/*
 * Gets update information as JSON and turns it into listener callbacks or an update screen.
 * checkAppUpdate registers a configuration listener on Platform, asks it to check the version, and
 * passes the file name, download URL and force flag to the caller's UpdateListener. receiveData
 * parses a similar JSON string itself, keeps it in an AppUpdateBean and posts showUpdateActivity
 * to the main thread. showUpdateActivity passes the values to AppUpdateActivity as Intent extras
 * under the KEY_ constants. isInBackground reads this package's row from the download table.
 */
package com.jalnezo.lib.game.update;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.pelletia.nanive.crossplatform.UnitedPlatform;
import cn.syrerel.platform.Platform;
import cn.syrerel.platform.listener.DataConfigureListener;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description APP更新相关
 */
public class AppUpdate {

    /**
     * Extra keys that AppUpdateActivity reads back in onCreate; KEY_URL and KEY_FORCE also name
     * JSON fields read in checkAppUpdate.
     */
    protected static final String KEY_URL = "url";
    protected static final String KEY_FILE = "file";
    protected static final String KEY_FORCE = "force";
    protected static final String KEY_MSG = "msg";


    private Context appContext;
    private AppUpdateBean bean;

    public static void checkAppUpdate(final UpdateListener listener) {
        Platform platform = Platform.getInstance();
        platform.registerDataConfigureListener(new DataConfigureListener() {
            @Override
            public void onDataConfigureResult(int code, int dataFlag, String data) {
                // Only results with dataFlag 2 are handled; any other flag returns without calling
                // the listener.
                if (dataFlag != 2) {
                    return;
                }
                try {
                    // A code other than 1 becomes a JSONException whose message is the raw data,
                    // so it reaches onUpdateError the same way a parse error does.
                    if (code != 1) {
                        throw new JSONException(data);
                    }
                    JSONObject json = new JSONObject(data);
                    // The file name is the checksum plus .apk, e.g. checksum abc123 gives
                    // abc123.apk; a missing key throws and goes to onUpdateError.
                    listener.onUpdateApp(json.getString("checksum") + ".apk", json.getString(KEY_URL), json.getBoolean(KEY_FORCE));
                } catch (JSONException e) {
                    listener.onUpdateError(e.getMessage());
                }
            }
        });
        platform.checkVersionUpdate();
    }

    /**
     * True only when the first row stored for this package has status running or finished; no row
     * or any other status gives false.
     */
    public static boolean isInBackground(Context context) {
        AppDbHelper dbHelper = new AppDbHelper(context);
        TableApkDownload apk = TableApkDownload.queryByPackageName(dbHelper, context.getPackageName());
        dbHelper.close();
        if (apk != null) {
            int status = apk.getStatus();
            switch (status) {
                case TableApkDownload.STATUS_RUNNING:
                case TableApkDownload.STATUS_FINISH:
                    return true;
                default:
            }
        }
        return false;
    }

    /**
     * Passes when java.net.URL can parse the string, which requires a known protocol; no
     * connection is made.
     */
    private boolean checkUrl(String url) {
        try {
            new URL(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void showUpdateActivity() {
        if (appContext != null) {
            Intent intent = new Intent(appContext, AppUpdateActivity.class);
            // NEW_TASK is set because appContext need not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(KEY_FILE, bean.fileName);
            intent.putExtra(KEY_URL, bean.downloadUrl);
            intent.putExtra(KEY_FORCE, bean.forceUpdate);
            if (!TextUtils.isEmpty(bean.message)) {
                intent.putExtra(KEY_MSG, bean.message);
            }
            appContext.startActivity(intent);
        }
    }

    /**
     * Posts through UnitedPlatform's main-thread handler, so the activity starts from that thread
     * whatever thread called receiveData.
     */
    private void update() {
        if (bean != null) {
            UnitedPlatform.getInstance().getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    showUpdateActivity();
                }
            });
        }
    }

    /**
     * Null or empty data is ignored. A URL that fails checkUrl builds no bean and shows nothing. A
     * missing force, checksum or comment key throws and is only logged.
     */
    public void receiveData(String data, Context context) {
        if (data != null && data.length() != 0) {
            Log.d("test", "receiveData" + data);
            appContext = context;
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject != null && jsonObject.length() != 0) {
                    String url = jsonObject.getString("url");
                    if (checkUrl(url)) {
                        bean = new AppUpdateBean();
                        bean.forceUpdate = jsonObject.getBoolean("force");
                        bean.fileName = jsonObject.getString("checksum") + ".apk";
                        bean.downloadUrl = url;
                        bean.message = jsonObject.getString("comment");
                        update();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class AppUpdateBean {
        private boolean forceUpdate;
        private String fileName;
        private String downloadUrl;
        private String message;
    }

    public interface UpdateListener {
        /**
         * 更新app
         *
         * @param fileName      文件名称
         * @param downloadUrl   下载地址
         * @param forceDownload 是否强制更新
         */
        void onUpdateApp(String fileName, String downloadUrl, boolean forceDownload);

        /**
         * 请求失败
         *
         * @param errorInfo error info
         */
        void onUpdateError(String errorInfo);
    }
}
