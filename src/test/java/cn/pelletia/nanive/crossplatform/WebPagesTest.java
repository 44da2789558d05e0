package cn.pelletia.nanive.crossplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import cn.syrerel.platform.Device;
import cn.syrerel.platform.Platform;

import com.jalnezo.huanle.lkpy.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * Creates a page folder holding an index.html that names it, under the server's activity
     * directory.
     */
    private static File page(String name) throws Exception {
        File dir = new File(Device.server.activityDir, name);
        dir.mkdirs();
        Files.write(new File(dir, "index.html").toPath(), ("<html>" + name + "</html>").getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /**
     * Deletes everything inside dir, recursing into folders, but keeps dir itself.
     */
    private static void deleteAll(File dir) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                deleteAll(f);
            }
            f.delete();
        }
    }

    /** A later hour: the next webActivity asks the activity host again. */
    private static void anHourLater(Context context) {
        context.getSharedPreferences("activity_manager_preference", Context.MODE_PRIVATE).edit()
                .remove("request_date_time").remove("request_date").commit();
    }

    @Test
    public void activityPagesOpenWithCommonJsAndFollowTheHost() throws Exception {
        // Starts from a fresh process and an empty server, so only the pages created here are
        // served.
        Device.newProcess();
        deleteAll(Device.server.activityDir);
        page("spring");
        page("summer");
        Activity game = Device.launch().get();
        File main = new File(game.getCacheDir(), "activity/main");
        // Launching the game unpacks both pages into cache/activity/main in the background, so the
        // test waits for them.
        Device.await(() -> new File(main, "spring/index.html").exists() && new File(main, "summer/index.html").exists());

        UnitedPlatform.getInstance().getNativeActivityManager().webActivity(game);
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        // webActivity opens WebViewActivity on the local main index.html with the activity flag
        // set.
        assertEquals("file://" + new File(main, "index.html").getPath(), opened.getStringExtra("url"));
        assertTrue(opened.getBooleanExtra("activity", false));
        String common = new String(Files.readAllBytes(new File(main, "common.js").toPath()), StandardCharsets.UTF_8);
        // common.js carries uid 0 and an empty session because no one is logged in, followed by
        // the client's source, version and kid.
        assertTrue(common, common.startsWith("var uid=0; var sessionid='';"));
        assertTrue(common, common.contains(" var source='y_98pk'; var ver='1.0.0'; var ver_code=1; var kid=1015;"));

        // a new version drops summer and adds autumn; the same version fetches nothing
        deleteAll(new File(Device.server.activityDir, "summer"));
        new File(Device.server.activityDir, "summer").delete();
        page("autumn");
        // Forgets the last request time so that webActivity checks the host now.
        anHourLater(game);
        UnitedPlatform.getInstance().getNativeActivityManager().webActivity(game);
        Device.await(() -> new File(main, "autumn/index.html").exists() && !new File(main, "summer").exists());
        // With the version unchanged nothing is fetched, so a page deleted locally stays missing;
        // the return of the request_date_time key shows the check ran.
        assertTrue(new File(main, "spring/index.html").delete());
        anHourLater(game);
        UnitedPlatform.getInstance().getNativeActivityManager().webActivity(game);
        Device.await(() -> game.getSharedPreferences("activity_manager_preference", Context.MODE_PRIVATE)
                .contains("request_date_time"));
        assertFalse(new File(main, "spring/index.html").exists());
    }

    @Test
    public void noActivityPageToasts() throws Exception {
        // another game's page zip left on the shared card is not unpacked for this one
        File card = new File(Environment.getExternalStorageDirectory(), "activity/zip/webActivity.zip");
        // Writes a zip holding another game's index.html at the card path shared between games.
        card.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(card))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html>another game</html>".getBytes(StandardCharsets.UTF_8));
        }
        Activity game = Device.launch().get();
        File main = new File(game.getCacheDir(), "activity/main");
        // The request_date key appears once the start-up check is done, and only then is the
        // unpacked index compared.
        Device.await(() -> game.getSharedPreferences("activity_manager_preference", Context.MODE_PRIVATE)
                .contains("request_date"));
        assertFalse(new String(Files.readAllBytes(new File(main, "index.html").toPath()), StandardCharsets.UTF_8)
                .contains("another game"));
        // With no local index.html, opening the activity pages shows a toast instead of a screen.
        assertTrue(new File(main, "index.html").delete());
        UnitedPlatform.getInstance().getNativeActivityManager().webActivity(game);
        assertEquals("暂无活动", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Receiver that records every intent in arrival order; it is registered only for the share and
     * download actions.
     */
    private static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    }

    private static Broadcasts listen(Context context) {
        Broadcasts broadcasts = new Broadcasts();
        IntentFilter filter = new IntentFilter(WebViewActivity.ACTION_INTENT_GO_SHARE);
        filter.addAction(WebViewActivity.ACTION_INTENT_GO_DOWNLOAD);
        context.registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    @Test
    public void webScreensButtonsTitleShareAndDownload() throws Exception {
        // Both screen classes must behave the same, so every check runs for each.
        for (Class<? extends Activity> screen : List.of(WebViewActivity.class, WebViewPortraitActivity.class)) {
            Intent intent = new Intent().putExtra("url", "http://activity.gameportal.example/hall");
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            Broadcasts broadcasts = listen(activity);
            WebView web = activity.findViewById(R.id.web);
            ShadowWebView shadowWeb = shadowOf(web);
            assertEquals("http://activity.gameportal.example/hall", shadowWeb.getLastLoadedUrl());
            Button back = activity.findViewById(R.id.webview_back);
            Button refresh = activity.findViewById(R.id.webview_refresh);
            Button stop = activity.findViewById(R.id.webview_stop);
            // Back starts disabled on the first load.
            assertFalse(back.isEnabled());

            // Loading a resource shows stop and hides refresh; finishing the page hides stop again
            // and enables back once the WebView can go back.
            shadowWeb.getWebViewClient().onLoadResource(web, "http://activity.gameportal.example/a.png");
            assertEquals(View.VISIBLE, stop.getVisibility());
            assertEquals(View.INVISIBLE, refresh.getVisibility());
            shadowWeb.setCanGoBack(true);
            shadowWeb.getWebViewClient().onPageFinished(web, "http://activity.gameportal.example/hall");
            assertEquals(View.INVISIBLE, stop.getVisibility());
            assertTrue(back.isEnabled());
            // Clicking back calls the WebView's goBack exactly once.
            back.performClick();
            assertEquals(1, shadowWeb.getGoBackInvocations());
            shadowWeb.getWebChromeClient().onReceivedTitle(web, "大厅");
            assertEquals("大厅", ((TextView) activity.findViewById(R.id.title)).getText().toString());

            assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "lccmd://CLOSE"));
            assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web,
                    "lccmd://SHARE_PAGE/type=1/title=%E5%A5%BD%E7%89%8C/content=Yo"));
            // An empty title stays an empty string, while content without '=' has no value and
            // arrives as null.
            assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "lccmd://SHARE_PAGE/type=2/title=/content"));
            // Starting a download broadcasts the URL instead of loading it.
            shadowWeb.getDownloadListener().onDownloadStart("http://activity.gameportal.example/g.apk", "", "", "", 1);
            // The three broadcasts arrive in command order, two shares and then the download; by
            // the end the screen is finishing.
            Device.await(() -> broadcasts.received.size() == 3);
            Intent share = broadcasts.received.get(0);
            assertEquals("1/好牌/Yo", share.getStringExtra("type") + "/" + share.getStringExtra("title") + "/"
                    + share.getStringExtra("content"));
            share = broadcasts.received.get(1);
            assertEquals("2//null", share.getStringExtra("type") + "/" + share.getStringExtra("title") + "/"
                    + share.getStringExtra("content"));
            assertEquals("http://activity.gameportal.example/g.apk", broadcasts.received.get(2).getStringExtra("url"));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void goPaymentReachesTheGameActivity() throws Exception {
        Activity game = Device.launch().get();
        ShadowLog.clear();
        Intent intent = new Intent(game, WebViewActivity.class).putExtra("url", "file:///pay.html");
        Activity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = screen.findViewById(R.id.web);
        // GO_PAYMENT passes its URL-encoded target on and finishes the screen; the game side's
        // payment notice is seen as one log line under the checked tag.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "lccmd://GO_PAYMENT/?url=http%3A%2F%2Fpay.example%2F"));
        Device.await(() -> ShadowLog.getLogsForTag("Unity").size() == 1);
        assertEquals("NativePlatformMessageManager.WebNotifyGotoPayment()", ShadowLog.getLogsForTag("Unity").get(0).msg);
        assertTrue(screen.isFinishing());
        // No account is stored along the way.
        assertEquals(0, Platform.getInstance().getAccountCount());
    }
}
