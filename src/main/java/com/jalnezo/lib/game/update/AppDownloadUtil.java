/*
 * Starts APK downloads through the system DownloadManager and tracks them in the local download
 * table, so a finished file can be installed later. scheduleApkDownloadTask picks a file in
 * external storage and enqueues the download. It then either records the download in the table at
 * once or shows a progress dialog that watches the downloads provider and installs on success.
 * Choosing background download from the dialog also records it. On later runs, checkApkInstall and
 * checkApkInstallByGame read the table to offer or start the install, or to ask whether to restart
 * an unfinished download.
 */
package com.jalnezo.lib.game.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.syrerel.platform.util.LogUtil;
import cn.pelletia.nanive.crossplatform.AndroidFileUtil;
import cn.pelletia.nanive.crossplatform.GameUtil;

import com.jalnezo.huanle.lkpy.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public final class AppDownloadUtil {
    private AppDownloadUtil() {
    }

    /**
     * Callbacks from the progress dialog's buttons: onTaskCanceld runs after the download has been
     * removed, and onTaskBackground after it has been recorded in the table.
     */
    public static interface DownloadTaskListener {
        void onTaskCanceld();

        void onTaskBackground();
    }

    /**
     * Describes one APK download. Callers fill the public fields, and scheduleApkDownloadTask sets
     * taskId to the DownloadManager id.
     */
    public static class ApkDownloadTask {
        /**
         * Used both as the local file name and as the download description; ".apk" is appended
         * when it is missing.
         */
        public String apkName;
        public String downloadUrl;
        public String gamePackage;
        public String appName;
        /**
         * When false, the download is written to the table immediately and only a toast is shown.
         * When true, a progress dialog is shown and the row is added only if the user sends the
         * download to the background.
         */
        public boolean showProgressUi;
        /**
         * When true, the dialog has no cancel button, and choosing background download finishes
         * the activity and exits the process.
         */
        public boolean forceDownload;
        public DownloadTaskListener listener;

        /**
         * Zero until the task is scheduled; only code in this package can set it.
         */
        long taskId;

        public long getTaskId() {
            return taskId;
        }
    }

    /**
     * Enqueues the download with the app name as title and the apk name as description, saving to
     * localFile, and returns the DownloadManager id. Without a progress UI the row is written
     * here, so AppDownloadReceiver can match the completion broadcast to it.
     */
    private static long addTask(Context context, File localFile, ApkDownloadTask task) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request =
                new DownloadManager.Request(Uri.parse(task.downloadUrl));
        request.setTitle(task.appName);
        request.setDescription(task.apkName);
        request.setDestinationUri(Uri.fromFile(localFile));
        request.setShowRunningNotification(true);
        request.setVisibleInDownloadsUi(true);
        final long referenceId = downloadManager.enqueue(request);
        if (task.showProgressUi == false) {
            String info = context.getString(R.string.info_app_downloading);
            Toast.makeText(context, info, Toast.LENGTH_LONG).show();
            AppDbHelper dbHelper = new AppDbHelper(context);
            TableApkDownload.addTask(dbHelper, referenceId, localFile.getAbsolutePath(), task.gamePackage);
            dbHelper.close();
        }
        return referenceId;
    }

    /**
     * Offers to restart an unfinished download. On confirm it deletes the table row, removes the
     * old download from DownloadManager, and schedules a new task for the game with the progress
     * dialog. The negative button only closes the dialog, and touching outside or pressing back
     * cannot dismiss it.
     */
    private static void alertRedownload(final Context context, final TableApkDownload bean, final GameBean game) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("下载提示");
        builder.setMessage("该游戏上次下载还未完成，是否重新下载？");
        builder.setPositiveButton("重新下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppDbHelper dbHelper = new AppDbHelper(context);
                bean.del(dbHelper);
                dbHelper.close();
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.remove(bean.getReferenceId());
                ApkDownloadTask task = new ApkDownloadTask();
                task.appName = game.getName();
                task.apkName = game.getNameAlias();
                task.downloadUrl = game.getApkUrl();
                task.gamePackage = game.getPackageName();
                // With the progress UI shown, the new download is not written to the table until
                // the user chooses background download.
                task.showProgressUi = true;
                scheduleApkDownloadTask(context, task);
            }
        });
        builder.setNegativeButton(R.string.btn_back, null);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Finds a stored download that has not been installed. If its file is missing, the row is
     * deleted. Otherwise the user is asked whether to install; on confirm the row is deleted and
     * the APK is installed from the stored path.
     */
    public static void checkApkInstall(final Context context) {
        final AppDbHelper mDbHelper = new AppDbHelper(context);
        final TableApkDownload bean = TableApkDownload.queryUninstallTask(mDbHelper);
        if (bean != null) {
            final String apkfile = bean.getLoaclUri();
            if (TextUtils.isEmpty(apkfile) || !AndroidFileUtil.isFileExists(apkfile)) {
                LogUtil.log("delete install apk");
                TableApkDownload.delByReferenceId(mDbHelper, bean.getReferenceId());
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("提示");
                builder.setMessage("您有已可安装的游戏，是否安装？");
                builder.setNegativeButton("取消", null);
                builder.setPositiveButton("安装", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TableApkDownload.delByReferenceId(mDbHelper, bean.getReferenceId());
                        GameUtil.installApk(context, "file://" + bean.getLoaclUri());
                    }
                });
                Dialog dialog = builder.create();
                dialog.show();
            }
        }
        mDbHelper.close();
    }

    /**
     * Returns true when the caller may start a new download for this game, and false when this
     * method has already installed a finished APK or shown the redownload prompt. For example, a
     * finished row whose file exists is deleted, the install starts, and false is returned; a
     * finished row whose file is missing is deleted and true is returned.
     */
    public static boolean checkApkInstallByGame(final Context context, final GameBean game) {
        AppDbHelper dbHelper = new AppDbHelper(context);
        TableApkDownload bean =
                TableApkDownload.queryByPackageName(dbHelper, game.getPackageName());
        boolean res = true;
        if (bean != null) {
            String apkfile = bean.getLoaclUri();
            if (bean.getStatus() == TableApkDownload.STATUS_FINISH) {
                if (TextUtils.isEmpty(apkfile)
                        || !AndroidFileUtil.isFileExists(apkfile)) {
                    bean.del(dbHelper);
                    res = true;
                } else {
                    bean.del(dbHelper);
                    GameUtil.installApk(context, "file://" + apkfile);
                    res = false;
                }
            } else {
                // For an unfinished row, DownloadManager is asked whether the download id still
                // exists. If it does, the user is asked whether to redownload; if not, the stale
                // row is deleted.
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(bean.getReferenceId());
                Cursor cur = downloadManager.query(query);
                boolean found = cur != null && cur.getCount() > 0;
                if (cur != null) {
                    cur.close();
                }
                if (found) {
                    res = false;
                    alertRedownload(context, bean, game);
                } else {
                    bean.del(dbHelper);
                    res = true;
                }
            }
        }
        dbHelper.close();
        return res;
    }

    /**
     * Watches the downloads provider while the progress dialog is open. On each change it reads
     * the bytes downloaded and the status of one download, and posts progress to the dialog
     * through a Handler. On success it marks the row finished, starts the install and dismisses
     * the dialog. The dialog's dismiss listener unregisters this observer and clears its
     * references.
     */
    private static class DownloadProgress extends ContentObserver {

        private String localUri;
        private long referenceId;
        private ApkDownloadTask task;

        private Context context;
        private Handler handler;

        private Dialog dialog;
        private TextView text;
        private ProgressBar progress;
        private DownloadManager downloadManager;

        private DownloadProgress(Context context) {
            // No handler is given to ContentObserver, so onChange may run off the main thread; UI
            // updates therefore go through the Handler created here, on the constructing thread's
            // looper.
            super(null);
            this.context = context;
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    updateProgress(msg);
                }
            };
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        /**
         * Calls System.exit(0) from a Timer thread about 1000 ms after scheduling.
         */
        private void exitAppDelay() {
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    System.exit(0);
                }
            };
            timer.schedule(task, 1000);
        }

        /**
         * Clears every reference, including the task's listener, once the dialog is dismissed.
         * updateProgress checks dialog and context, so messages that arrive after this are
         * ignored.
         */
        private void release() {
            context = null;
            handler = null;
            dialog = null;
            text = null;
            progress = null;
            downloadManager = null;
            localUri = null;
            task.listener = null;
            task = null;
        }

        /**
         * Expects task.taskId to have been set by addTask already, because the observer filters
         * the downloads provider by that id.
         */
        private static void show(Context context, File localFile, ApkDownloadTask task) {
            DownloadProgress downloadProgress = new DownloadProgress(context);
            downloadProgress.localUri = localFile.getAbsolutePath();
            downloadProgress.referenceId = task.taskId;
            downloadProgress.task = task;
            downloadProgress.showDialog();
        }

        private void showDialog() {
            LayoutInflater inflater = LayoutInflater.from(context);
            View viewLayout = inflater.inflate(R.layout.layout_download, null);
            text = (TextView) viewLayout.findViewById(R.id.download_text);
            progress = (ProgressBar) viewLayout.findViewById(R.id.download_progress);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(viewLayout);
            // Background download writes the table row now, so AppDownloadReceiver can handle the
            // completion, and then notifies the listener.
            builder.setPositiveButton("后台下载",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppDbHelper dbHelper = new AppDbHelper(context);
                            TableApkDownload.addTask(dbHelper, referenceId, localUri, task.gamePackage);
                            dbHelper.close();
                            if (task.listener != null) {
                                task.listener.onTaskBackground();
                            }

                            if (task.forceDownload) {
                                if (context instanceof Activity) {
                                    ((Activity) context).finish();
                                }
                                String info = "下载已进入后台运行，游戏将退出。。。";
                                Toast.makeText(context, info, Toast.LENGTH_LONG).show();
                                exitAppDelay();
                            }
                        }
                    });

            // Only downloads that are not forced get a cancel button, which removes the download
            // from DownloadManager.
            if (task.forceDownload == false) {
                builder.setNegativeButton("取消下载",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                DownloadManager downloadManager = (DownloadManager) context
                                        .getSystemService(Context.DOWNLOAD_SERVICE);
                                downloadManager.remove(referenceId);
                                if (task.listener != null) {
                                    task.listener.onTaskCanceld();
                                }
                            }
                        });
            }
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            // Dismissal by either button, or after success in onChange, unregisters the observer
            // and releases its references.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    context.getContentResolver().unregisterContentObserver(DownloadProgress.this);
                    release();
                }
            });
            dialog.show();

            // Registered with descendants set to true, so any change under the app's downloads
            // triggers onChange; onChange then filters by referenceId.
            Uri uri = Uri.parse("content://downloads/my_downloads");
            context.getContentResolver().registerContentObserver(
                    uri, true, DownloadProgress.this);
        }

        private void updateProgress(Message msg) {
            if (dialog == null || context == null) {
                return;
            }

            // Computes the percentage from bytes. With 3,000,000 of 12,000,000 bytes, 3,000,000 *
            // 100 / 12,000,000 = 25, shown as "25%". The long multiply keeps sizes above about 21
            // MB from overflowing an int. arg2 is nonzero because onChange posts only when total
            // is nonzero.
            String txt = String.format("下载进度%d%%", msg.arg1 * 100L / msg.arg2);
            progress.setProgress(msg.arg1);
            progress.setMax(msg.arg2);
            text.setText(txt);
        }

        @Override
        public void onChange(boolean selfChange) {
            DownloadManager.Query query = new DownloadManager.Query()
                    .setFilterById(referenceId);
            Cursor cur = downloadManager.query(query);
            if (cur != null) {
                if (cur.moveToFirst() == false) {
                    cur.close();
                    return;
                }

                int sofar = 0;
                int total = 0;
                // A missing column leaves its count at zero, and a zero count stops the progress
                // message below.
                int columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                if (columnIndex > -1)
                    sofar = cur.getInt(columnIndex);

                columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                if (columnIndex > -1)
                    total = cur.getInt(columnIndex);

                int downloadStatus = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // On success the row is marked finished and the install starts from
                // DownloadManager's local_uri. Dismissing the dialog then unregisters this
                // observer.
                if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    AppDbHelper dbHelper = new AppDbHelper(context);
                    TableApkDownload.updateStatusByReferenceId(dbHelper, referenceId, true);
                    String apkUrl = cur.getString(cur.getColumnIndex("local_uri"));
                    GameUtil.installApk(context, apkUrl);
                    dbHelper.close();
                    cur.close();
                    dialog.dismiss();
                } else {
                    cur.close();
                    // Progress is posted only when both byte counts are nonzero.
                    if (sofar != 0 && total != 0) {
                        handler.obtainMessage(0, sofar, total)
                                .sendToTarget();
                    }
                }
            }
        }
    }

    /**
     * Returns the target file in external storage for the given name, deleting any existing file
     * first so the download writes a new one. It returns null and shows a toast when no SD card is
     * mounted or the file cannot be resolved.
     */
    private static File getLocalFile(Context context, String apkFile) {
        File localFile = null;
        if (!AndroidFileUtil.isSDCardMounted()) {
            String error = context.getString(R.string.error_unmount_sdcard);
            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            return localFile;
        }

        localFile = GameUtil.getExternalFile(apkFile);
        if (localFile == null) {
            String error = context.getString(R.string.error_file_exception);
            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
        } else {
            localFile.delete();
        }
        return localFile;
    }

    /**
     * Returns false only when no local file could be obtained; otherwise the download has been
     * enqueued and, with showProgressUi, the dialog is showing. For example, apkName "game"
     * becomes "game.apk" before the file is resolved.
     */
    public static boolean scheduleApkDownloadTask(Context context, ApkDownloadTask task) {
        if (!task.apkName.endsWith(".apk")) {
            task.apkName = task.apkName + ".apk";
        }

        File localFile = getLocalFile(context, task.apkName);
        if (localFile == null) {
            return false;
        }

        task.taskId = addTask(context, localFile, task);
        if (task.showProgressUi) {
            DownloadProgress.show(context, localFile, task);
        }
        return true;
    }

    /**
     * Holds a game's details; the download helpers read the name, alias, APK URL and package name,
     * and equality compares only package names.
     */
    public static class GameBean {
        public final static String PUBLISH_RELEASE = "release";
        public final static String PUBLISH_DEVELOP = "develop";

        public final static String PUBLISH_DEBUG = "debug";
        public final static String PUBLISH_ALPHA = "alpha";
        public final static String PUBLISH_BETA = "beta";

        private String name;
        private String nameAlias;
        private String apkUrl;
        private String publish;
        private String packageName;
        private String iconUrl;
        private String iconAlias;
        private String topUrl;
        private String topAlias;

        @Override
        public boolean equals(Object o) {
            // Returns false for null and for non-GameBean objects; two beans whose package names
            // are both null compare equal through TextUtils.equals.
            if (o instanceof GameBean == false) {
                return false;
            }
            return TextUtils.equals(((GameBean) o).packageName, packageName);
        }

        public String getApkUrl() {
            return apkUrl;
        }

        public String getIconAlias() {
            return iconAlias;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getName() {
            return name;
        }

        public String getNameAlias() {
            return nameAlias;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getPublish() {
            return publish;
        }

        public String getTopAlias() {
            return topAlias;
        }

        public String getTopUrl() {
            return topUrl;
        }

    }
}
