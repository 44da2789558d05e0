/*
 * Exercises the platform's account flows under Robolectric against the stub server that Device
 * prepares. Each test launches the game afresh through Device, registers a Results listener on the
 * Platform singleton and checks, in order, the "code/kind/text" strings it hears through
 * Results.next. Accounts are made by register, which sends command 6 for a phone and then
 * completes phoneReg with the stub server's SMS code for that phone. Device.restart clears the
 * singletons, so whatever is seen after it comes from what the platform stored. The server flags
 * platformDown, bareUser and timeGate are set per test, and Device resets them on each new
 * process.
 */
package cn.syrerel.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Looper;

import cn.syrerel.platform.database.AccountBusiness;

import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * One unseeded generator shared by all tests, so each run draws different phone numbers.
     */
    private static final Random RANDOM = new Random();

    /**
     * Pairs the arguments as key, value, key, value: params("a", "1", "b", "2") gives {a=1, b=2}.
     * A repeated key keeps its last value. An odd count throws ArrayIndexOutOfBoundsException,
     * because keyValues[i + 1] runs past the end on the last key.
     */
    private static HashMap<String, String> params(String... keyValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * The random int below 100000000 is zero-padded to eight digits after the 139 prefix, so 42
     * gives 13900000042, always eleven digits.
     */
    public static String newPhone() {
        return String.format("139%08d", RANDOM.nextInt(100000000));
    }

    /** Registers a phone account through the platform, which logs it in. */
    public static void register(Results results, String phone, String password) throws Exception {
        // The command's answer is consumed before phoneReg, so the two answers are matched to
        // their calls in order; anything but 1/6/null fails the calling test here.
        Platform.getInstance().submitCommand(6, params("phone", phone));
        assertEquals("1/6/null", results.next());
        // The registration answers on the login listener as kind 1, so the platform is left logged
        // in as this phone with this password.
        Platform.getInstance().phoneReg(phone, Device.server.smsCode(phone), password);
        assertEquals("1/1/null", results.next());
    }

    @Test
    public void loginsReachListenerAndStoredAccountsServeTheNextStart() throws Exception {
        Device.launch();
        Results results = Results.listen();
        Platform platform = Platform.getInstance();
        String phone = newPhone();
        register(results, phone, "pw1");
        // Kept so the phone account can be logged in by id after the restart, when the guest has
        // become the current user.
        int userId = platform.getUserInfo().getUserID();

        // Each login call returns true once the request is under way; its outcome arrives later
        // through the listener, so every call is paired with one next().
        assertTrue(platform.LoginAccountWithoutRegister(phone, "pw1"));
        assertEquals("1/1/null", results.next());
        assertTrue(platform.loginWithAccount(phone, "pw1"));
        assertEquals("1/1/null", results.next());
        assertTrue(platform.loginWithUserID(userId, "pw1"));
        assertEquals("1/1/null", results.next());
        assertTrue(platform.loginWithUserInfo());
        assertEquals("1/1/null", results.next());
        assertEquals(phone, platform.getUserInfo().getUserName());
        assertEquals(32, platform.getSessionID().length());

        // A wrong password still returns true from the call; the failure shows only as code 2 with
        // the server's message.
        assertTrue(platform.loginWithAccount(phone, "wrong"));
        assertEquals("2/1/密码错误", results.next());

        // Guest login has to be enabled first; the guest then becomes the current user and, as the
        // latest login, is stored ahead of the phone account.
        platform.setGuestLogin(true);
        assertTrue(platform.guestLogin());
        assertEquals("1/1/null", results.next());
        assertTrue(platform.getUserInfo().isGuestAccount());
        int guestId = platform.getUserInfo().getUserID();

        // a new start reads the stored accounts: the guest, newest, first
        Activity game = Device.restart().get();
        results = Results.listen();
        platform = Platform.getInstance();
        // Both accounts survive the restart, but no session does: the session id stays empty until
        // a login.
        assertEquals(2, platform.getAccountCount());
        assertEquals(guestId, platform.getAccountAt(0).getUserID());
        assertEquals("", platform.getSessionID());
        // autoLogin logs in the stored account at index 0, here the guest.
        assertTrue(platform.autoLogin(false));
        assertEquals("1/1/null", results.next());
        assertEquals(guestId, platform.getUserInfo().getUserID());
        // Logging in by id alone succeeds, and the account logged in moves to index 0 of the
        // stored list.
        assertTrue(platform.loginWithUserID(userId));
        assertEquals("1/1/null", results.next());
        assertEquals(userId, platform.getUserInfo().getUserID());
        assertEquals(userId, platform.getAccountAt(0).getUserID());
        assertTrue(game.getWindow() != null);

        // a guest login after the time sync sends the saved guest password
        platform.setGuestLogin(true);
        // The same guest id comes back, so a repeated guest login reuses the stored guest rather
        // than creating a new one.
        assertTrue(platform.guestLogin());
        assertEquals("1/1/null", results.next());
        assertEquals(guestId, platform.getUserInfo().getUserID());

        // a reply whose user can't be read still answers the listener
        Device.server.bareUser = true;
        // The call and the listener both report success, but the current user is cleared instead
        // of keeping the previous one.
        assertTrue(platform.loginWithAccount(phone, "pw1"));
        assertEquals("1/1/null", results.next());
        assertNull(platform.getUserInfo());
    }

    @Test
    public void serverAccountListIsStoredOnceAndNotUsedForAutoLogin() throws Exception {
        Device.launch();
        register(Results.listen(), newPhone(), "pw1");
        // Every row of the local account table is removed, so the one account that shows up after
        // the restart does not come from that table.
        new AccountBusiness().getWritableDatabase().delete("account", null, null);

        Device.restart();
        Platform platform = Platform.getInstance();
        // The account arrives asynchronously after the restart, hence the wait instead of an
        // immediate count.
        Device.await(() -> platform.getAccountCount() == 1);
        // Syncing an account that is already listed must not add a second row, so queryAll stays
        // at one.
        new AccountBusiness().syncAccountList(Collections.singletonList(platform.getAccountAt(0)));
        assertEquals(1, new AccountBusiness().queryAll().size());
        // Such an account is not used by autoLogin, which returns false.
        assertFalse(platform.autoLogin(false));
    }

    @Test
    public void thirdSdkLoginLogsInForEveryChannel() throws Exception {
        Device.launch();
        Results results = Results.listen();
        Platform platform = Platform.getInstance();
        int[] channels = {2, 4, 5, 6, 7, 8, 9, 10, 12, 14, 15, 16, 17, 18, 19, 20, 29, 30, 31, 100, 101};
        for (int channel : channels) {
            // One map carries every key that any channel might read, so the same call shape serves
            // all of the channels.
            platform.thirdSdkLogin(channel, params("uid", "u" + channel, "token", "t" + channel, "sid", "s" + channel,
                    "openid", "o" + channel, "session", "x", "code", "c" + channel, "productid", "p", "channelid", "c"));
            // The message names the channel so that a failure shows which one broke; every channel
            // answers as kind 2.
            assertEquals("channel " + channel, "1/2/null", results.next());
            assertTrue(platform.getUserInfo().getUserName().length() > 0);
        }
        try {
            // Channel 99 is not in the list; the call throws a RuntimeException at once, with the
            // number in its message, instead of answering the listener.
            platform.thirdSdkLogin(99, params("uid", "1"));
            fail("an unknown channel type is refused");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("99"));
        }
    }

    @Test
    public void phoneRegistrationAndCommandsReachCommandListener() throws Exception {
        Device.launch();
        Results results = Results.listen();
        Platform platform = Platform.getInstance();
        String phone = newPhone();

        // logged out, the commands that need a session toast and send nothing
        for (int command : new int[]{1, 2, 7, 8}) {
            // The toast is reset before each command, so each of the four must raise its own
            // login-first toast.
            ShadowToast.reset();
            platform.submitCommand(command, params("phone", phone, "code", "1", "password", "x"));
            Device.await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        }
        // No answer reached any listener, so none of the four sent a request.
        assertTrue(results.heard.isEmpty());

        register(results, phone, "pw1");
        platform.submitCommand(7, params("password", "pw2"));
        assertEquals("1/7/null", results.next());
        platform.submitCommand(3, params("phone", phone));
        assertEquals("1/3/null", results.next());
        // The correct SMS code with pw3 succeeds, while the same command with a bad code answers
        // code 2 and the server's message.
        platform.submitCommand(4, params("phone", phone, "code", Device.server.smsCode(phone), "password", "pw3"));
        assertEquals("1/4/null", results.next());
        platform.submitCommand(4, params("phone", phone, "code", "bad", "password", "pw4"));
        assertEquals("2/4/验证码错误", results.next());
        platform.submitCommand(5, params("email", "player@example.com"));
        assertEquals("1/5/null", results.next());
        // A gift code is accepted once; the identical code sent again answers code 2.
        platform.submitCommand(8, params("code", "GIFT-" + phone));
        assertEquals("1/8/null", results.next());
        platform.submitCommand(8, params("code", "GIFT-" + phone));
        assertEquals("2/8/激活码无效或已使用", results.next());
        String other = newPhone();
        // Command 1 for a second phone, then command 2 with that phone's SMS code and pw5, both
        // succeed.
        platform.submitCommand(1, params("phone", other));
        assertEquals("1/1/null", results.next());
        platform.submitCommand(2, params("code", Device.server.smsCode(other), "password", "pw5"));
        assertEquals("1/2/null", results.next());

        // the password found by SMS, then set by the phone binding, is the one that logs in
        assertTrue(platform.loginWithAccount(phone, "pw3"));
        assertEquals("2/1/密码错误", results.next());
        assertTrue(platform.loginWithAccount(phone, "pw5"));
        assertEquals("1/1/null", results.next());
    }

    @Test
    public void dataSyncAnswersEachFlagAndOnlineConfigIsKept() throws Exception {
        Device.launch();
        // Stub server data is set before any request, so the answers below reflect it.
        Device.server.onlineConfig.put("notice", "hello");
        Device.server.serverList.put(new JSONObject().put("ServerID", 1).put("Name", "一服"));
        Device.server.serverList.put(new JSONObject().put("ServerID", 9).put("Name", "测试").put("sandbox", true));
        Device.server.resVersions.put("cards", "1.2");
        Results results = Results.listen();
        Platform platform = Platform.getInstance();

        // Flag 4 answers with null data but fills the platform's online config.
        platform.syncDataConfig(4);
        assertEquals("1/4/null", results.next());
        assertEquals("hello", platform.getOnlineConfig().getValue("notice"));
        platform.syncDataConfig(5);
        assertEquals("1/5/[]", results.next());
        platform.syncDataConfig(6);
        assertEquals("1/6/[]", results.next());
        // The version check answers on the data listener as kind 2 with an empty object.
        platform.checkVersionUpdate();
        assertEquals("1/2/{}", results.next());
        // Only cards comes back, at the server's 1.2; chips, which the server does not list, is
        // left out.
        platform.syncDataConfig(8, params("cards", "1.0", "chips", "2.0"));
        assertEquals("1/8/{\"cards\":\"1.2\"}", results.next());
        // substring(4) drops a four-character prefix of one-digit code and kind, leaving the JSON
        // array. false gives one server, without the sandbox entry, and true gives both.
        platform.syncServerList(false);
        assertEquals(1, new JSONArray(results.next().substring(4)).length());
        platform.syncServerList(true);
        assertEquals(2, new JSONArray(results.next().substring(4)).length());
        platform.syncDataConfig(1);
        assertEquals("1/1/null", results.next());
        // Switching servers stores the id as the string "9" in RuntimeData.
        platform.switchServer(9);
        assertEquals("9", RuntimeData.getInstance().serverId);

        Device.restart();
        // The notice outlives the restart, so the online config is kept between starts.
        assertEquals("hello", Platform.getInstance().getOnlineConfig().getValue("notice"));
    }

    @Test
    public void loginAskedBeforeServerTimeIsSentAfterIt() throws Exception {
        Activity game = Device.launch().get();
        Results results = Results.listen();
        String phone = newPhone();
        register(results, phone, "pw1");

        // A new process without launching the activity, so nothing waits here for time sync.
        Device.newProcess();
        // A gate with zero permits holds back the stub server's time reply.
        Device.server.timeGate = new Semaphore(0);
        Platform platform = Platform.getInstance();
        platform.initPlatform(game);
        results = Results.listen();
        // The call returns false while time is not synchronized, yet the login is not lost: once
        // the gate is released, time syncs and the held login is answered with success.
        assertFalse(platform.loginWithAccount(phone, "pw1"));
        assertFalse(Device.timeSynchronized());
        Device.server.timeGate.release(2);
        assertEquals("1/1/null", results.next());
        assertTrue(Device.timeSynchronized());
    }

    @Test
    public void storedAccountsKeepTheFiveNewest() throws Exception {
        Device.launch();
        Results results = Results.listen();
        String[] phones = new String[6];
        // Six registrations, one more than the number stored.
        for (int i = 0; i < phones.length; i++) {
            phones[i] = newPhone();
            register(results, phones[i], "pw" + i);
        }
        Device.restart();
        Platform platform = Platform.getInstance();
        // Only five are kept, newest first: index i holds phones[5 - i], so index 0 is phones[5]
        // and index 4 is phones[1], while phones[0], the oldest, is dropped.
        assertEquals(5, platform.getAccountCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(phones[5 - i], platform.getAccountAt(i).getUserName());
        }
        // An index past the stored accounts gives null rather than throwing.
        assertNull(platform.getAccountAt(5));
    }

    @Test
    public void unansweredRequestGivesNetworkToastAndCode4() throws Exception {
        Device.launch();
        Results results = Results.listen();
        // With the server down, the login call still returns true; the listener hears code 4 with
        // kind 0, and the network toast is shown.
        Device.server.platformDown = true;
        ShadowToast.reset();
        assertTrue(Platform.getInstance().loginWithAccount(newPhone(), "pw"));
        assertEquals("4/0/null", results.next());
        assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
        // A data sync fails the same way, answering 4/0/null on the data listener.
        Platform.getInstance().syncDataConfig(5);
        assertEquals("4/0/null", results.next());

        // a failed page login answers its one-shot listener on the main thread
        Device.server.platformDown = false;
        // The server is brought back only for the registration, so a session exists before the
        // page login fails.
        register(results, newPhone(), "pw");
        Device.server.platformDown = true;
        Thread[] heard = new Thread[1];
        Platform.getInstance().loginWebview((code, type, msg) -> heard[0] = Thread.currentThread());
        // The listener records its thread; waiting idles the main looper until the listener is
        // called.
        Device.await(() -> heard[0] != null);
        assertEquals(Looper.getMainLooper().getThread(), heard[0]);
    }
}
