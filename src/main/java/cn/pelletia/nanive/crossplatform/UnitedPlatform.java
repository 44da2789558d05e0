/*
 * Process-wide singleton that holds the game Activity and the helpers built from it. The getters
 * return null until initContext has run. initContext initialises the platform with the activity
 * and parses the platform's app ID as an integer for GameUtil. It also creates a main-looper
 * Handler so callers on other threads can post work to the UI thread.
 */
package cn.pelletia.nanive.crossplatform;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.syrerel.platform.Platform;
import cn.syrerel.platform.UserInfo;

/**
 * 游戏与各平台之间的桥：持有游戏Activity，启动98平台
 */
public class UnitedPlatform {

	private static UnitedPlatform instance;

	private Activity activity;
	private Handler mainThreadHandler;
	private GameUtil gameUtil;
	private NativeActivityManager nativeActivityManager;

	private UnitedPlatform() {
	}

	public static UnitedPlatform getInstance() {
		if (instance == null) {
			instance = new UnitedPlatform();
		}
		return instance;
	}

	public void initContext(Activity activity) {
		this.activity = activity;
		mainThreadHandler = new Handler(Looper.getMainLooper());
		Platform platform = Platform.getInstance();
		platform.initPlatform(activity);
		// Integer.parseInt throws NumberFormatException if the app ID is not a plain decimal
		// integer, and then gameUtil and nativeActivityManager stay unset.
		gameUtil = new GameUtil(activity, Integer.parseInt(platform.getAppID()));
		nativeActivityManager = new NativeActivityManager();
	}

	public NativeActivityManager getNativeActivityManager() {
		return nativeActivityManager;
	}

	public GameUtil getGameUtil() {
		return gameUtil;
	}

	public Handler getMainThreadHandler() {
		return mainThreadHandler;
	}

	/**
	 * 当前登录用户的ID，未登录为0
	 */
	public int getPlatformUserID() {
		UserInfo userInfo = Platform.getInstance().getUserInfo();
		return userInfo != null ? userInfo.getUserID() : 0;
	}

	/**
	 * No activity of this code is started for a result; the call is only handed on.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs the request and result codes; nothing else is done with the result.
		LogUtil.log("UnitedPlatform", "onActivityResult %d %d", requestCode, resultCode);
	}
}
