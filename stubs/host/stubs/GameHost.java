package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part, standing in for a device: starts the server stand-in, mounts external storage,
 * gives the microphone a source paced at the real sample rate, launches the manifest's launcher
 * activity through its life cycle, idles the main looper while background work settles and
 * prints the log, the Unity messages and the toasts. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {

    /** Prepares a device: server, mounted storage and a microphone. */
    public static StubServer prepareDevice() {
        StubServer server = StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // a 440 Hz tone, delivered at 8000 samples a second as a microphone would
                long due = started + (phase + sizeInShorts) * 1000000000L / 8000;
                try {
                    Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1000000));
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (phase++) / 8000));
                }
                return sizeInShorts;
            }

            private long phase;
            private final long started = System.nanoTime();
        });
        return server;
    }

    private static int toastsShown;

    /** Runs the main looper until background work has had time to settle, printing new toasts. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.shownToastCount() != toastsShown) {
                toastsShown = ShadowToast.shownToastCount();
                System.out.println("[host] toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (System.currentTimeMillis() >= end) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /**
     * Does the download service's work for one queued download: fetches it into its destination
     * (or marks it failed) and sends the completion broadcast.
     */
    public static void completeDownload(Context context, long id, boolean fetch) throws Exception {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
        int status = DownloadManager.STATUS_FAILED;
        if (fetch) {
            HttpURLConnection connection = (HttpURLConnection) new URL(shadow.getUri().toString()).openConnection();
            if (connection.getResponseCode() == 200) {
                try (InputStream in = connection.getInputStream()) {
                    long size = Files.copy(in, Paths.get(shadow.getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
                    shadow.setTotalSize(size);
                    shadow.setBytesSoFar(size);
                    status = DownloadManager.STATUS_SUCCESSFUL;
                }
            }
        }
        shadow.setStatus(status);
        System.out.println("[host] download " + id + " of " + shadow.getUri() + ": " + (fetch ? "complete" : "failed"));
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        prepareDevice();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("[host] launching " + launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> game = Robolectric.buildActivity(launcher, launch).setup();
        System.out.println("[host] game activity created: " + game.get());
        settle(3000);
        System.out.println("[host] platform app id " + cn.syrerel.platform.Platform.getInstance().getAppID()
                + ", server time " + cn.syrerel.platform.Platform.getInstance().getRequestTime());
        java.io.File index = new java.io.File(context.getCacheDir(), "activity/main/index.html");
        System.out.println("[host] activity page unpacked: " + index + " " + index.exists());
        game.pause().stop().destroy();
        System.out.println("[host] game activity destroyed");
    }
}
