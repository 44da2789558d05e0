package cn.syrerel.platform;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import cn.pelletia.nanive.crossplatform.UnitedPlatform;

import com.jalnezo.huanle.lkpy.UnityPlayerNativeGameActivity;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.GameHost;
import stubs.StubServer;

/** Test helper: a fresh start of the game on a prepared device. */
public final class Device {

    public static StubServer server;

    private Device() {
    }

    /** Forgets the process-wide singletons, as a new process would. */
    public static void newProcess() throws Exception {
        server = GameHost.prepareDevice();
        server.platformDown = false;
        server.timeGate = null;
        server.bareUser = false;
        for (Class<?> c : new Class<?>[]{Platform.class, RuntimeData.class, UnitedPlatform.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Launches the game activity on a new device and waits for the server time. */
    public static ActivityController<UnityPlayerNativeGameActivity> launch() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        return restart();
    }

    /** Launches the game activity again on the same device, as a new process. */
    public static ActivityController<UnityPlayerNativeGameActivity> restart() throws Exception {
        newProcess();
        ActivityController<UnityPlayerNativeGameActivity> game =
                Robolectric.buildActivity(UnityPlayerNativeGameActivity.class).setup();
        await(() -> timeSynchronized());
        return game;
    }

    public static boolean timeSynchronized() {
        return RuntimeData.getInstance().isSynchronizedTime();
    }

    /** Idles the main looper until the condition holds, failing after ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
