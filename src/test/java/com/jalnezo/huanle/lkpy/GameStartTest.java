/*
 * Launches the game activity through Device and checks what a start sets up: the platform's app
 * id, a synchronized server time, the keep-screen-on window flag and an index.html cached under
 * activity/main. The file is awaited because it need not exist yet when launch returns, and the
 * activity is then taken through pause, stop and destroy.
 */
package com.jalnezo.huanle.lkpy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import cn.syrerel.platform.Device;
import cn.syrerel.platform.Platform;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    @Test
    public void launcherStartsBridgeAndPlatform() throws Exception {
        ActivityController<UnityPlayerNativeGameActivity> game = Device.launch();
        UnityPlayerNativeGameActivity activity = game.get();

        assertEquals("1015", Platform.getInstance().getAppID());
        assertTrue(Device.timeSynchronized());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        File index = new File(activity.getCacheDir(), "activity/main/index.html");
        Device.await(index::exists);
        game.pause().stop().destroy();
    }
}
