/*
 * Collects the app's channel, version and device identity once at construction and renders them as
 * two strings: a URL query string and a block of JavaScript variable declarations. The static
 * getters read those strings from the instance held by UnitedPlatform, so they return an empty
 * string until that instance exists. It also resolves files under a hidden folder on external
 * storage and hands an APK URL to the system installer.
 */
package cn.pelletia.nanive.crossplatform;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class GameUtil {
	private String source = "y_98pk";
	private String versionName = "1.0.0";
	private int versionCode = 0;
	private String uuid = "";

	public GameUtil(Context context, int kid) {
		init(context, kid);
	}

	private String clientInfo = "";
	private String activityClientInfo = "";

	public static final String GO_PAYMENT = "GoPayment";
	/**
	 * Each lookup has its own try block, so a failure in one keeps that step's field defaults and
	 * still lets the strings below be built; a manifest with no meta-data bundle throws here, and
	 * source keeps its default.
	 */
	private void init(Context context, int kid) {

		PackageManager pm = context.getPackageManager();

		try {
			ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (applicationInfo != null) {
				source = applicationInfo.metaData.getString("UMENG_CHANNEL");
			}
		} catch (Exception e) {
			
			LogUtil.log(e);
		}

		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
			versionName = packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			
			LogUtil.log(e);
		}

		uuid = DeviceUtil.getUUID(context);
		final String os = DeviceUtil.getOS();
		final String model = DeviceUtil.getDeviceType();
		// Both strings are built once from the same values and never refreshed; for example kid 3
		// appears as &kid=3 in the query string and as var kid=3; in the script block.
		clientInfo = String.format("os=%s&model=%s&source=%s&ver=%s&ver_code=%d&kid=%d&uuid=%s", os, model, source, versionName, versionCode, kid, uuid);
		activityClientInfo = String.format(" var os='%s';" +  " var model='%s';" + " var source='%s';" +" var ver='%s';" + " var ver_code=%d;" + " var kid=%d;" +  " var uuid='%s';", os, model, source, versionName, versionCode, kid, uuid);
	}

	public String getSource() {
		return source;
	}

	public String getUUid() {
		return uuid;
	}

	public String getVersionName() {
		return versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public static final String EXTERNAL_APPLICATION_DIR = ".98pkGame";

	public static File getExternalFile(String fileName) {

		// Returns null when the directory could not be obtained, so callers must check before
		// using the file.
		File dir = AndroidFileUtil.createExternalDirectory(EXTERNAL_APPLICATION_DIR);

		if (dir != null) {
			return new File(dir, fileName);
		}
		return null;
	}

	public static String getClientInfo() {
		final GameUtil gameUtil = UnitedPlatform.getInstance().getGameUtil();
		return gameUtil != null ? gameUtil.clientInfo : "";
	}

	public static String getActivityClientInfo() {
		final GameUtil gameUtil = UnitedPlatform.getInstance().getGameUtil();
		return gameUtil != null ? gameUtil.activityClientInfo : "";
	}
	public static void installApk(final Context context, String apkUrl) {
		// A null or empty URL does nothing; FLAG_ACTIVITY_NEW_TASK is needed because the given
		// context may not be an Activity.
		if (!TextUtils.isEmpty(apkUrl)) {
			Uri uri = Uri.parse(apkUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}
}
