/*
 * Collects every answer the platform gives to its login, command and data listeners in one list,
 * in arrival order, each as code, kind and text joined by slashes. listen registers one instance
 * for all three on the current Platform singleton, which is why tests call it again after a
 * restart clears that singleton.
 */
package cn.syrerel.platform;

import cn.syrerel.platform.listener.CommandListener;
import cn.syrerel.platform.listener.DataConfigureListener;
import cn.syrerel.platform.listener.LoginProcessListener;

import java.util.ArrayList;
import java.util.List;

/** Test helper: records what the platform's listeners hear, as "code/kind/text". */
public class Results implements LoginProcessListener, CommandListener, DataConfigureListener {

    public final List<String> heard = new ArrayList<>();

    public static Results listen() {
        Results results = new Results();
        Platform platform = Platform.getInstance();
        platform.registerLoginProcessListener(results);
        platform.registerCommandListener(results);
        platform.registerDataConfigureListener(results);
        return results;
    }

    @Override
    public void onPlatformLoginResult(int code, int loginType, String msg) {
        heard.add(code + "/" + loginType + "/" + msg);
    }

    @Override
    public void onCommandResult(int code, int commandId, String msg) {
        heard.add(code + "/" + commandId + "/" + msg);
    }

    @Override
    public void onDataConfigureResult(int code, int dataFlag, String data) {
        heard.add(code + "/" + dataFlag + "/" + data);
    }

    /** Waits for the next result and returns it. */
    public String next() throws Exception {
        Device.await(() -> !heard.isEmpty());
        // Removing the oldest entry keeps answers matched to their calls in order.
        return heard.remove(0);
    }
}
