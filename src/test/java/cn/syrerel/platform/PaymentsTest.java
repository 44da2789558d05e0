package cn.syrerel.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import cn.syrerel.platform.listener.PayProcessListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    /**
     * Builds the parameter map that every getPayOrderId call here receives; only the fee differs
     * between callers.
     */
    private static HashMap<String, String> order(String fee) {
        HashMap<String, String> params = new HashMap<>();
        params.put("fee", fee);
        params.put("packageid", "12");
        params.put("consumecode", "007");
        params.put("productid", "p1");
        params.put("ordercount", "1");
        params.put("uid", "9");
        params.put("orderTitle", "金币");
        params.put("channelid", "c1");
        return params;
    }

    /**
     * Launches, then registers a new phone so a session exists; the returned listener has already
     * consumed the registration's two answers.
     */
    private static Results loggedIn() throws Exception {
        Device.launch();
        Results results = Results.listen();
        AccountsTest.register(results, AccountsTest.newPhone(), "pw1");
        return results;
    }

    @Test
    public void payOrderIdForEveryPayType() throws Exception {
        Results results = loggedIn();
        Platform platform = Platform.getInstance();
        // Type 11 is left out of this list because it is tested separately as a refused type.
        int[] types = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 14, 15, 16, 17, 18, 19, 20, 22, 23, 24, 25, 26, 27, 28,
                29, 30, 31, 101, 102};
        List<String> orders = new ArrayList<>();
        for (int type : types) {
            platform.getPayOrderId(type, order("600"));
            String answer = results.next();
            // Every type answers on the command listener as kind 7 with a numeric order id, and
            // the contains check requires each id to differ from all earlier ones.
            assertTrue("pay type " + type + ": " + answer, answer.matches("1/7/\\d+"));
            assertTrue(!orders.contains(answer));
            orders.add(answer);
        }
        try {
            // Type 11 throws at once, with the number in the exception message.
            platform.getPayOrderId(11, order("600"));
            fail("an unknown pay type is refused");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("11"));
        }
    }

    @Test
    public void payOrderBranches() throws Exception {
        Results results = loggedIn();
        Platform platform = Platform.getInstance();

        HashMap<String, String> purchase = new HashMap<>();
        purchase.put("purchaseData", "{\"orderId\":\"GPA.1\",\"productId\":\"coins\"}");
        purchase.put("signatureData", "c2lnbmF0dXJl");
        // The first verification answers kind 9 with a JSON object; the same purchase sent again
        // is refused with code 2, and a type other than 102 throws.
        platform.verifyPayOrderNotify(102, purchase);
        assertTrue(results.next().startsWith("1/9/{"));
        platform.verifyPayOrderNotify(102, purchase);
        assertEquals("2/9/GOOGLE_NOTIFY_ALREADY_SUCCESS", results.next());
        try {
            platform.verifyPayOrderNotify(7, purchase);
            fail("only Google notifies are verified");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("7"));
        }

        HashMap<String, String> huawei = new HashMap<>();
        huawei.put("appid", "1015");
        huawei.put("amount", "6.00");
        huawei.put("requestId", "r1");
        platform.getHuaWeiSign(huawei);
        // The sign comes back on kind 6 as JSON holding exactly 32 lowercase hex characters.
        assertTrue(results.next().matches("1/6/\\{\"sign\":\"[0-9a-f]{32}\"\\}"));

        // A static lookup: types 3, 8 and 9 each map to a fixed path under the service host, while
        // type 5 has none and gives null.
        assertEquals("http://service.sdkhost.example/api/221", Platform.getPayOrderNotifyUrl(3));
        assertEquals("http://service.sdkhost.example/api/362", Platform.getPayOrderNotifyUrl(8));
        assertEquals("http://service.sdkhost.example/api/342", Platform.getPayOrderNotifyUrl(9));
        assertNull(Platform.getPayOrderNotifyUrl(5));

        // logged out: the login-first toast and no request
        Device.restart();
        results = Results.listen();
        ShadowToast.reset();
        Platform.getInstance().getPayOrderId(23, order("600"));
        Device.await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        // The pause, followed by one more idle of the main looper, gives any late answer time to
        // arrive before checking that none did.
        Thread.sleep(300);
        Device.await(() -> true);
        assertTrue(results.heard.isEmpty());
    }

    /**
     * Records each payment result as "code/msg", in the order they arrive.
     */
    private static final class Paid implements PayProcessListener {
        final List<String> heard = new ArrayList<>();

        @Override
        public void onPaymentResult(int code, String msg) {
            heard.add(code + "/" + msg);
        }
    }

    /**
     * getNextStartedActivity consumes the intent, so each call reads the page started most
     * recently and not one already checked.
     */
    private static ActivityController<WebViewActivity> openedPage(Activity game) {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }

    @Test
    public void payPagesOpenWithSessionAndReportPayResult() throws Exception {
        Activity game = Device.launch().get();
        Platform platform = Platform.getInstance();
        Paid paid = new Paid();

        ShadowToast.reset();
        platform.webMobilePay(game, paid);
        Device.await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        // Logged out, the pay call only toasts; no page is started.
        assertNull(shadowOf(game).getNextStartedActivity());

        AccountsTest.register(Results.listen(), AccountsTest.newPhone(), "pw1");
        String session = platform.getSessionID();
        String host = "http://service.sdkhost.example/api/";
        platform.feedback(game);
        // Each page url is the host, a page number and the session id, with bank pay adding
        // rdoAmount and package pay adding packageid after an ampersand.
        assertEquals(host + "18?sessionid=" + session, shadowOf(game).getNextStartedActivity().getStringExtra("url"));
        platform.webMobilePayHistory(game);
        assertEquals(host + "101?sessionid=" + session, shadowOf(game).getNextStartedActivity().getStringExtra("url"));
        platform.webMobilePayBank(game, "30", paid);
        assertEquals(host + "102?sessionid=" + session + "&rdoAmount=30",
                shadowOf(game).getNextStartedActivity().getStringExtra("url"));
        platform.webMobilePayWithPackageID("7", game, paid);
        assertEquals(host + "103?sessionid=" + session + "&packageid=7",
                shadowOf(game).getNextStartedActivity().getStringExtra("url"));

        platform.webMobilePay(game, paid);
        ActivityController<WebViewActivity> page = openedPage(game);
        WebView web = page.get().findViewById(R.id.web);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals(host + "100?sessionid=" + session, shadowWeb.getLastLoadedUrl());
        // The back button starts invisible, the refresh button reloads once, and a title received
        // from the chrome client replaces the page title.
        assertEquals(android.view.View.INVISIBLE, page.get().findViewById(R.id.webview_back).getVisibility());
        page.get().findViewById(R.id.webview_refresh).performClick();
        assertEquals(1, shadowWeb.getReloadInvocations());
        shadowWeb.getWebChromeClient().onReceivedTitle(web, "充值中心");
        assertEquals("充值中心", ((TextView) page.get().findViewById(R.id.title)).getText().toString());

        // an invalid session logs in again and reloads the page of the same origin
        shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web,
                "sccmd://ACCOUNT_SESSION_INVALID/?url=" + URLEncoder.encode(host + "100", "UTF-8"));
        // The wait holds until both a new session exists and the same page has been loaded again
        // with that new session.
        Device.await(() -> !platform.getSessionID().equals(session)
                && (host + "100?sessionid=" + platform.getSessionID()).equals(shadowWeb.getLastLoadedUrl()));

        shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "sccmd://PAY_RESULT/?type=success&msg=done");
        ((Button) page.get().findViewById(R.id.navigation_back)).performClick();
        // The success result is reported only once, as code 1 with the given msg, when the page is
        // left through the navigation back button.
        assertEquals("[1/done]", paid.heard.toString());
    }

    @Test
    public void payResultCodesAndReloginOrigin() throws Exception {
        Activity game = Device.launch().get();
        AccountsTest.register(Results.listen(), AccountsTest.newPhone(), "pw1");
        Platform platform = Platform.getInstance();
        // Each case pairs a result type with the expected report: failure gives code 2 and pending
        // gives code 4.
        String[][] cases = {{"failure", "2/no"}, {"pending", "4/no"}};
        for (String[] c : cases) {
            Paid paid = new Paid();
            platform.webMobilePay(game, paid);
            ActivityController<WebViewActivity> page = openedPage(game);
            WebView web = page.get().findViewById(R.id.web);
            // A PAY_RESULT link without a query is still claimed by the client, which returns
            // true.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sccmd://PAY_RESULT"));
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sccmd://PAY_RESULT/?type=" + c[0] + "&msg=no");
            // Finishing the page delivers the result recorded by the earlier link.
            page.get().finish();
            assertEquals("[" + c[1] + "]", paid.heard.toString());
        }

        platform.webMobilePay(game, new Paid());
        ActivityController<WebViewActivity> page = openedPage(game);
        WebView web = page.get().findViewById(R.id.web);
        String loaded = shadowOf(web).getLastLoadedUrl();
        String session = platform.getSessionID();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "sccmd://ACCOUNT_SESSION_INVALID/?url=" + URLEncoder.encode("http://elsewhere.example/x", "UTF-8"));
        // The session is renewed even though the url's origin differs from the page's.
        Device.await(() -> !platform.getSessionID().equals(session));
        // The pause and final idle let any reload happen; the unchanged url shows that a foreign
        // url is not loaded.
        Thread.sleep(200);
        Device.await(() -> true);
        assertEquals(loaded, shadowOf(web).getLastLoadedUrl());

        // a return url with a query gets the session id after an ampersand
        String withQuery = "http://service.sdkhost.example/api/100?packageid=7";
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "sccmd://ACCOUNT_SESSION_INVALID/?url=" + URLEncoder.encode(withQuery, "UTF-8"));
        // The session id is appended after an ampersand because the url already has a query.
        Device.await(() -> (withQuery + "&sessionid=" + platform.getSessionID()).equals(shadowOf(web).getLastLoadedUrl()));

        // a certificate error never lets the page load go on
        boolean[] proceeded = new boolean[1];
        SslErrorHandler ssl = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }

            @Override
            public void cancel() {
            }
        };
        shadowOf(web).getWebViewClient().onReceivedSslError(web, ssl,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://pay.example/"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Neither dialog button lets the handler proceed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(proceeded[0]);
    }
}
