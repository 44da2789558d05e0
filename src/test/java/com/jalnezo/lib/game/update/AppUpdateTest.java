package com.jalnezo.lib.game.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import cn.syrerel.platform.Device;

import com.jalnezo.huanle.lkpy.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.GameHost;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    private static final byte[] APK = "PK-new-game-apk".getBytes();

    private static String version(boolean force) throws Exception {
        Files.write(new File(Device.server.filesDir, "game-2.0.apk").toPath(), APK);
        return new JSONObject().put("ver", "2.0.0").put("url", "http://service.sdkhost.example/files/game-2.0.apk")
                .put("force", force).put("checksum", "c0ffee").put("comment", "修复问题").toString();
    }

    private static Activity updateScreen(Activity game, String json) throws Exception {
        new AppUpdate().receiveData(json, game);
        Device.await(() -> true);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(AppUpdateActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AppUpdateActivity.class, intent).setup().get();
    }

    @Test
    public void updateDownloadsTheApkAndAsksToInstallIt() throws Exception {
        Field single = AppForcedUpdate.class.getDeclaredField("appForcedUpdate");
        single.setAccessible(true);
        single.set(null, null);
        Activity game = Device.launch().get();
        Activity screen = updateScreen(game, version(false));
        assertEquals("修复问题", ((TextView) screen.findViewById(R.id.content_update)).getText().toString());
        assertEquals("取消", ((Button) screen.findViewById(R.id.btn_update_cancel)).getText().toString());

        screen.findViewById(R.id.btn_update_ok).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Device.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Environment.getExternalStorageDirectory(), "c0ffee.apk");
        assertEquals(apk.getPath(), install.getData().getPath());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));

        // a second update screen downloads on its own; a missing package is not offered to install
        screen.finish();
        Activity second = updateScreen(game, new JSONObject(version(false))
                .put("url", "http://service.sdkhost.example/files/missing.apk").toString());
        int toasts = ShadowToast.shownToastCount();
        second.findViewById(R.id.btn_update_ok).performClick();
        Device.await(() -> ShadowToast.shownToastCount() > toasts);
        assertNull(shadowOf(second).getNextStartedActivity());
        assertNull(shadowOf(screen).getNextStartedActivity());
        second.onBackPressed();
        assertTrue(second.isFinishing());
    }

    @Test
    public void updateBranches() throws Exception {
        Activity game = Device.launch().get();
        Activity screen = updateScreen(game, version(true));
        assertEquals("退出", ((Button) screen.findViewById(R.id.btn_update_cancel)).getText().toString());
        screen.onBackPressed();
        assertEquals("此版本必须更新，游戏即将退出", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        new AppUpdate().receiveData(new JSONObject(version(false)).put("url", "not a url").toString(), game);
        Device.await(() -> true);
        assertNull(shadowOf(game).getNextStartedActivity());

        List<String> heard = new ArrayList<>();
        AppUpdate.UpdateListener listener = new AppUpdate.UpdateListener() {
            @Override
            public void onUpdateApp(String fileName, String downloadUrl, boolean forceDownload) {
                heard.add(fileName + " " + downloadUrl + " " + forceDownload);
            }

            @Override
            public void onUpdateError(String errorInfo) {
                heard.add("error");
            }
        };
        AppUpdate.checkAppUpdate(listener);
        Device.await(() -> heard.size() == 1);
        Device.server.appVersion.put("ver", "2.0.0").put("url", "http://service.sdkhost.example/files/game-2.0.apk")
                .put("force", true).put("checksum", "c0ffee").put("comment", "x");
        AppUpdate.checkAppUpdate(listener);
        Device.await(() -> heard.size() == 2);
        assertEquals("[error, c0ffee.apk http://service.sdkhost.example/files/game-2.0.apk true]", heard.toString());
        Device.server.appVersion.remove("ver");
    }

    private static AppDownloadUtil.ApkDownloadTask task(boolean progress) {
        AppDownloadUtil.ApkDownloadTask task = new AppDownloadUtil.ApkDownloadTask();
        task.appName = "欢乐棋牌";
        task.apkName = "game-2.0";
        task.downloadUrl = "http://service.sdkhost.example/files/game-2.0.apk";
        task.gamePackage = RuntimeEnvironment.getApplication().getPackageName();
        task.showProgressUi = progress;
        return task;
    }

    @Test
    public void apkDownloadIsQueuedCompletedAndInstalled() throws Exception {
        Activity game = Device.launch().get();
        version(false);
        AppDownloadUtil.ApkDownloadTask task = task(false);
        assertTrue(AppDownloadUtil.scheduleApkDownloadTask(game, task));
        assertEquals("正在后台下载，请稍候", ShadowToast.getTextOfLatestToast());
        assertTrue(AppUpdate.isInBackground(game));

        GameHost.completeDownload(game, task.getTaskId(), true);
        Device.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        File apk = new File(Environment.getExternalStorageDirectory(), ".98pkGame/game-2.0.apk");
        assertEquals(apk.getPath(), install.getData().getPath());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        assertFalse(AppUpdate.isInBackground(game));
    }

    @Test
    public void apkDownloadBranches() throws Exception {
        Activity game = Device.launch().get();
        AppDbHelper db = new AppDbHelper(game);

        // with the progress dialog, the task is kept once it goes to the background
        AppDownloadUtil.ApkDownloadTask task = task(true);
        assertTrue(AppDownloadUtil.scheduleApkDownloadTask(game, task));
        assertFalse(AppUpdate.isInBackground(game));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.await(() -> AppUpdate.isInBackground(game));

        // a failed download drops its task
        GameHost.completeDownload(game, task.getTaskId(), false);
        Device.await(() -> !AppUpdate.isInBackground(game));

        // a finished task without its file is dropped; with it, installing is offered
        task = task(false);
        AppDownloadUtil.scheduleApkDownloadTask(game, task);
        TableApkDownload.updateInstallEnable(db, false);
        version(false);
        GameHost.completeDownload(game, task.getTaskId(), true);
        Device.await(() -> TableApkDownload.queryUninstallTask(db) != null);
        AppDownloadUtil.checkApkInstall(game);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.await(() -> true);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getPath().endsWith("game-2.0.apk"));
        assertNull(TableApkDownload.queryUninstallTask(db));

        TableApkDownload.addTask(db, 99, "/no/such.apk", "other.game");
        TableApkDownload.updateStatusByReferenceId(db, 99, true);
        AppDownloadUtil.checkApkInstall(game);
        assertNull(TableApkDownload.queryUninstallTask(db));

        // a game's finished download is installed instead of downloaded again
        AppDownloadUtil.GameBean game2 = new AppDownloadUtil.GameBean();
        Field packageName = AppDownloadUtil.GameBean.class.getDeclaredField("packageName");
        packageName.setAccessible(true);
        packageName.set(game2, "other.game");
        assertTrue(AppDownloadUtil.checkApkInstallByGame(game, game2));
        File otherApk = new File(game.getCacheDir(), "other.apk");
        Files.write(otherApk.toPath(), APK);
        TableApkDownload.addTask(db, 98, otherApk.getPath(), "other.game");
        TableApkDownload.updateStatusByReferenceId(db, 98, true);
        assertFalse(AppDownloadUtil.checkApkInstallByGame(game, game2));
        assertEquals("file://" + otherApk.getPath(), shadowOf(game).getNextStartedActivity().getDataString());
        assertTrue(AppDownloadUtil.checkApkInstallByGame(game, game2));

        // an unfinished task whose download is gone is dropped, with no offer to download again
        TableApkDownload.addTask(db, 97, otherApk.getPath(), "other.game");
        assertTrue(AppDownloadUtil.checkApkInstallByGame(game, game2));
        assertNull(TableApkDownload.queryByPackageName(db, "other.game"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(AppDownloadUtil.scheduleApkDownloadTask(game, task(false)));
        assertEquals("未检测到SD卡，无法下载", ShadowToast.getTextOfLatestToast());
        db.close();
    }
}
