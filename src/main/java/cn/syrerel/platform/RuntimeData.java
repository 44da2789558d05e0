/*
 * Holds process-wide runtime values in one lazily created object: the app context, the app ID, key
 * and server ID, device identifiers, package version and channel, and the server-time offset.
 * setContext must be called first, since it loads app info from a string resource and then device
 * and package info, all of which need the context. receiveServerTime records a server timestamp
 * together with the local time, and getRequestTime adds the seconds elapsed since then to estimate
 * the current server time.
 */
package cn.syrerel.platform;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.syrerel.platform.http.DataHandler;
import cn.syrerel.platform.util.DeviceUtil;
import cn.syrerel.platform.util.EvpUtil;
import cn.syrerel.platform.util.LogUtil;

class RuntimeData {

	private static RuntimeData instance;

	// 应用编号
	String appId;

	// 上下文
	Context context;

	// 设备型号
	String model;

	// 服务器编号
	String serverId;

	// UUID
	String uuid = "";

	// IMEI(设备唯一码)
	String imei = "";

	// 本地机器时间
	long localMachineTime;

	// 应用秘钥
	String appKey = "";

	// 应用渠道
	String source = "platform";

	// 服务器同步时间
	long synchronizedTime;

	// 当前版本号
	String version = "";

	// 内部版本号
	int versionCode;

	// mac地址
	String mac;

	private RuntimeData() {

	}

	static RuntimeData getInstance() {
		if (instance == null) {
			instance = new RuntimeData();
		}
		return instance;
	}

	private void initDeviceInfo() {
		this.uuid = DeviceUtil.getUUID(context);
		this.imei = DeviceUtil.getDeviceId(context);
		this.mac = DeviceUtil.getMacAddressFromWifi(context);
		this.model = DeviceUtil.getDeviceType();
	}

	/**
	 * The resource text goes through EvpUtil.getAppInfo and must then split on commas into at
	 * least three fields: a digits-only app ID, a digits-only server ID and a non-empty key. Any
	 * other shape throws, and fields after the third are ignored.
	 */
	private void loadAppInfo() {
		String appInfo = this.context.getString(R.string._98_app_info);
		if (TextUtils.isEmpty(appInfo)) {
			throw new RuntimeException(
					"please set _98_app_info in string.xml");
		}
		appInfo = EvpUtil.getAppInfo(appInfo);
		String[] args = appInfo.split(",");
		if (args == null || args.length < 3) {
			throw new RuntimeException("_98_app_info is invalid");
		}
		if (!TextUtils.isDigitsOnly(args[0])
				|| !TextUtils.isDigitsOnly(args[1]) || TextUtils.isEmpty(args[2])) {
			throw new RuntimeException("_98_app_info format is invalid");
		}
		this.appId = args[0];
		this.serverId = args[1];
		this.appKey = args[2];
		// Only the app ID and server ID are logged, not the key.
		LogUtil.log("Log", "appId=%s,serverId=%s", args[0], args[1]);
		
	}

	/**
	 * A failed package lookup is logged and leaves the version fields at their defaults. The
	 * channel keeps "platform" unless the meta-data bundle exists, in which case it takes that
	 * key's value, which may be null.
	 */
	private void readPackageInfo() {
		try {
			PackageManager manager = this.context.getPackageManager();
			PackageInfo pi = manager.getPackageInfo(
					this.context.getPackageName(), 0);
			this.version = pi.versionName;
			this.versionCode = pi.versionCode;
			ApplicationInfo appInfo = manager.getApplicationInfo(
					this.context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (appInfo != null && appInfo.metaData != null) {
				this.source = appInfo.metaData.getString("UMENG_CHANNEL");
			}
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.log(e);
		}

	}

	/**
	 * Falls back to DeviceUtil.getMacAddress when the Wi-Fi lookup made in setContext gave
	 * nothing.
	 */
	String getMacAddress() {
		String address;
		if (TextUtils.isEmpty(this.mac)) {
			address = DeviceUtil.getMacAddress();
		} else {
			address = this.mac;
		}
		return address;
	}

	/**
	 * 返回服务器时间
	 */
	long getRequestTime() {
		// Both times are in seconds. For example, ts 1000 received at local 500, with the local
		// clock now at 530, gives 1030. Before any sync both are 0, so the result is just the
		// local clock in seconds.
		long offset = System.currentTimeMillis() / 1000 - localMachineTime;
		return synchronizedTime + offset;
	}

	public void initAppInfo(String appId, String appKey, String serverId) {
		this.appId = appId;
		this.appKey = appKey;
		this.serverId = serverId;
	}

	boolean isSynchronizedTime() {
		return synchronizedTime != 0 && localMachineTime != 0;
	}

	/**
	 * 保存服务器时间
	 */
	void receiveServerTime(DataHandler dh) {
		if (dh != null && dh.isSuccess()) {
			long time = dh.getLong("ts");
			// Negative timestamps are ignored, and a null or failed response keeps the previous
			// values.
			if (time >= 0) {
				this.synchronizedTime = time;
				this.localMachineTime = System.currentTimeMillis() / 1000;
			}
		}
	}

	/**
	 * The context is stored first because all three loaders use it; loadAppInfo can throw before
	 * device and package info are read.
	 */
	void setContext(Context context) {
		this.context = context;
		loadAppInfo();
		initDeviceInfo();
		readPackageInfo();
	}

}
