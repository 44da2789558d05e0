/*
 * Acts as the single entry point of the platform library: getInstance hands out one lazily created
 * object that holds the login state (loggedIn, sessionId, userInfo), the locally stored account
 * list and the cached online configuration. initPlatform must run first, because it sets up
 * RuntimeData, loads the account list and reads the saved config; the account methods dereference
 * accountList and fail before that. Login, payment and sync requests go to BackgroundTask.
 * Package-private setters such as setLoginUserInfoData, setAccountListData and updateOnlineConfig
 * take server results and update the shared state and files, and pay pages report back through
 * webviewPayFinish.
 */
package cn.syrerel.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import cn.syrerel.platform.database.AccountBusiness;
import cn.syrerel.platform.http.DataHandler;
import cn.syrerel.platform.listener.CommandListener;
import cn.syrerel.platform.listener.CustomAvatarListener;
import cn.syrerel.platform.listener.DataConfigureListener;
import cn.syrerel.platform.listener.LoginProcessListener;
import cn.syrerel.platform.listener.PayProcessListener;
import cn.syrerel.platform.util.EvpUtil;
import cn.syrerel.platform.util.LogUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Platform {

	/**
	 * Set lazily by getInstance and never reset, so all callers share one object.
	 */
	private static Platform instance;

	public static final String CY_PLATFORM_VERSION = "2.0.0";

	/**
	 * Each listener slot holds one listener; registering replaces the previous one and the remove
	 * methods set the slot to null.
	 */
	DataConfigureListener dataConfigureListener;

	/**
	 * Gates guestLogin(); autoLogin overwrites it with its enableQuickReg argument.
	 */
	boolean guestLogin;

	LoginProcessListener loginProcessListener;

	PayProcessListener payProcessListener;

	CommandListener commandListener;

	// 用户是否已经登录
	boolean loggedIn;

	// 本地用户
	private List<AccountBean> accountList;

	private AvatarAgent avatarAgent;

	private BackgroundTask backgroundTask;

	// 会话ID
	String sessionId = "";

	// 当前登录的用户
	UserInfo userInfo;

	// 线上配置文件
	private OnlineConfig onlineConfig;

	static {
		// Runs once when the class is first used, before any instance exists; if the native
		// library cannot be loaded, class initialization fails with an error.
		System.loadLibrary("_98platform");
	}

	/**
	 * Private so that instances come only from getInstance; the agent and the task receive this
	 * object so they can reach its state.
	 */
	private Platform() {
		this.avatarAgent = new AvatarAgent(this);
		this.backgroundTask = new BackgroundTask(this);
	}

	/**
	 * A null context throws at once; a logged-out user gets the log-in-first toast from
	 * checkLoginStatus and no activity starts, so every web page below needs a login.
	 */
	private void enterWebview(Context context, String url) {
		if (context == null) {
			throw new RuntimeException("context is null");
		}
		if (checkLoginStatus()) {
			Intent intent = new Intent(context, WebViewActivity.class);
			intent.putExtra("url", url);
			context.startActivity(intent);
		}
	}

	/**
	 * Linear search that returns the first entry with the ID, or null; it needs accountList, so it
	 * only works after initPlatform.
	 */
	private AccountBean findAccountByUserID(int userID) {
		for (AccountBean account : accountList) {
			if (account.userID == userID) {
				return account;
			}
		}
		return null;
	}

	public static Platform getInstance() {
		if (instance == null) {
			instance = new Platform();
		}
		return instance;
	}

	/**
	 * 获取APP渠道标识
	 */
	public String getAppChannel() {
		return RuntimeData.getInstance().source;
	}

	/**
	 * 获取应用ID
	 */
	public String getAppID() {
		return RuntimeData.getInstance().appId;
	}

	/**
	 * 获取APP版本
	 */
	public String getAppVersion() {
		return RuntimeData.getInstance().version;
	}

	/**
	 * 获取APP版本号
	 */
	public int getAppVersionCode() {
		return RuntimeData.getInstance().versionCode;
	}

	/**
	 * Returns null rather than throwing for an index outside 0..size-1, for example index 5 on a
	 * list of five accounts.
	 */
	public AccountBean getAccountAt(int index) {
		if (index > -1 && index < accountList.size()) {
			return accountList.get(index);
		}
		return null;
	}

	public int getAccountCount() {
		return accountList.size();
	}

	/**
	 * 获取头像地址
	 */
	public String getAvatarImagePathWithName(String name) {
		return avatarAgent.getHeadPathByFileName(name);
	}

	/**
	 * 获得支付通知的URL
	 * 
	 * @param payType
	 *            支付类型
	 */
	public static String getPayOrderNotifyUrl(int payType) {
		String url = null;
		// Only pay types 3, 8 and 9 map to a request URL; any other type returns null.
		switch (payType) {
		case 3:
			url = HttpRequestAgent.getRequestUrl(221);
			break;
		case 8:
			url = HttpRequestAgent.getRequestUrl(362);
			break;
		case 9:
			url = HttpRequestAgent.getRequestUrl(342);
			break;
		}
		return url;
	}

	public OnlineConfig getOnlineConfig() {
		return onlineConfig;
	}

	public long getRequestTime() {
		return RuntimeData.getInstance().getRequestTime();
	}

	public String getSessionID() {
		// A logged-out caller gets an empty string instead of a stale session, and getUserInfo
		// likewise returns null.
		return loggedIn ? sessionId : "";
	}

	public UserInfo getUserInfo() {
		return loggedIn ? userInfo : null;
	}

	public void setGuestLogin(boolean value) {
		this.guestLogin = value;
	}

	/**
	 * 初始化（应用信息取自string.xml中的_98_app_info）
	 * 
	 * @param mainActivity
	 */
	public void initPlatform(Activity mainActivity) {
		// Resets the login flag. setContext also parses app ID, server ID and key from the string
		// resource and throws if it is missing or malformed, so that resource must be valid.
		this.loggedIn = false;
		RuntimeData.getInstance().setContext(
				mainActivity.getApplicationContext());
		// The stored accounts are read only while external storage is mounted; a failed query is
		// logged and leaves the list null, which the next step replaces with an empty list sized
		// ACCOUNT_LIMIT.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			try {
				this.accountList = new AccountBusiness().queryAll();
			} catch (Exception e) {
				LogUtil.log(e);
			}
		}
		if (accountList == null) {
			this.accountList = new ArrayList<AccountBean>(AccountBusiness.ACCOUNT_LIMIT);
		}
		// Restores the last saved online config before the server time sync starts.
		loadLocalOnlineConfig(mainActivity);
		backgroundTask.initServerTime();
	}

	/**
	 * 初始化
	 * 
	 * @param mainActivity
	 */
	public void initPlatform(Activity mainActivity, String appId,
			String appKey, String serverId) {
		// Same sequence as the one-argument overload, except that initAppInfo then overwrites the
		// app ID, key and server ID that setContext loaded from the resource; setContext still
		// throws if that resource is missing.
		this.loggedIn = false;
		RuntimeData runtime = RuntimeData.getInstance();
		runtime.setContext(mainActivity.getApplicationContext());
		runtime.initAppInfo(appId, appKey, serverId);
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			try {
				this.accountList = new AccountBusiness().queryAll();
			} catch (Exception e) {
				LogUtil.log(e);
			}
		}
		if (accountList == null) {
			this.accountList = new ArrayList<AccountBean>(AccountBusiness.ACCOUNT_LIMIT);
		}
		loadLocalOnlineConfig(mainActivity);
		backgroundTask.initServerTime();
	}

	/**
	 * Reads the whole file written by updateOnlineConfig, using available() as its size; a missing
	 * file or bad JSON is logged and leaves onlineConfig unchanged, which is null on a first run.
	 */
	private void loadLocalOnlineConfig(Context context) {
		try {
			FileInputStream fis = context.openFileInput("onlineconfig.dt");
			byte[] buffer = new byte[fis.available()];
			fis.read(buffer);
			fis.close();
			JSONObject json = new JSONObject(new String(buffer));
			this.onlineConfig = OnlineConfig.decode(json);
		} catch (Exception e) {
			LogUtil.log(e);
		}
	}

	void loginWebview(LoginProcessListener listener) {
		backgroundTask.loginWebview(listener);
	}

	void setAccountListData(JSONArray jsonData) {
		// A null or empty array keeps the current list; otherwise the list is rebuilt from the
		// entries that have a UserID of at least 1 and a non-empty UserName.
		if (jsonData == null || jsonData.length() == 0) {
			return;
		}
		// Clearing happens before the filtering, so an array whose entries are all invalid leaves
		// an empty list, and that empty list is then synced to the store.
		this.accountList.clear();
		int count = jsonData.length();
		for (int i = 0; i < count; i++) {
			JSONObject json = jsonData.optJSONObject(i);
			if (json == null || json.length() == 0) {
				continue;
			}
			int userID = json.optInt("UserID");
			String userName = json.optString("UserName");
			if (userID >= 1 && !TextUtils.isEmpty(userName)) {
				String nick = json.optString("NickName");
				String avatar = json.optString("Avatar");
				// Server entries carry no password, so loginWithUserID(int) and autoLogin cannot
				// log in with them until a later login stores one.
				this.accountList.add(new AccountBean(userID, userName, nick,
						null, avatar));
			}
		}
		// The rebuilt list is written back only while external storage is mounted; a failure is
		// logged and the in-memory list is kept.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			try {
				new AccountBusiness().syncAccountList(this.accountList);
			} catch (Exception e) {
				LogUtil.log(e);
			}
		}
	}

	/**
	 * Nothing changes unless the response carries a non-empty session ID and a non-empty user
	 * object; loggedIn then follows whether UserInfo.decode returned an object.
	 */
	void setLoginUserInfoData(DataHandler dh, boolean savePassword) {
		String sessionID = dh.getString("sessionID");
		JSONObject json = dh.getObject("user");
		if (!TextUtils.isEmpty(sessionID) && json != null && json.length() != 0) {
			this.sessionId = sessionID;
			this.userInfo = UserInfo.decode(json);
			this.loggedIn = this.userInfo != null;
			// Runs before the fallback below, so the guest password file is written only when the
			// response itself carried an encrypted password.
			saveGuestPassword();
			if (this.userInfo != null) {
				// The password sent with the request is encrypted as a fallback when the response
				// has none, so later page logins and saved accounts still have one.
				String pwd = dh.getRequestParam("password");
				if (TextUtils.isEmpty(this.userInfo.encryptPassword)
						&& pwd != null) {
					// The encrypted password must be set before updateAccountList, which copies it
					// into the stored account, and kept for the next page login.
					this.userInfo.encryptPassword = EvpUtil.encrypt(EvpUtil.CRYPT_TYPE_DES_CBC, pwd);
				}
				// Only with savePassword is the user put at the front of the stored account list.
				if (savePassword) {
					updateAccountList();
				}
			}
		}
	}

	/**
	 * Writes the already encrypted guest password to a private file that getSavedGuestPassword
	 * reads back. Non-guest users, an empty password, unmounted external storage or a null context
	 * skip the write.
	 */
	private void saveGuestPassword() {
		if (this.userInfo != null && this.userInfo.isGuestAccount()
				&& !TextUtils.isEmpty(this.userInfo.encryptPassword)
				&& Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {
			Context context = RuntimeData.getInstance().context;
			if (context != null) {
				try {
					FileOutputStream fos = context.openFileOutput("gdf.dt",
							Context.MODE_PRIVATE);
					fos.write(this.userInfo.encryptPassword.getBytes());
					fos.flush();
					fos.close();
				} catch (IOException e) {
					LogUtil.log(e);
				}
			}
		}
	}

	// 拉取最新的版本更新信息
	public void checkVersionUpdate() {
		// Sends the same request as syncDataConfig(2).
		backgroundTask.syncDataConfig(2, null);
	}

	// 下载指定用户的自定义头像
	public void dowloadAvatarImageWithUserID(int userID, String url,
			CustomAvatarListener listener) {
		avatarAgent.downloadCustomHeadImageWithUserID(String.valueOf(userID),
				url, listener);
	}

	/**
	 * 提交用户反馈信息
	 * 
	 * @param context
	 *            当前Activity上下文
	 */
	public void feedback(Context context) {
		// The session ID is added to the URL even when logged out, but enterWebview then shows the
		// toast instead of opening the page.
		String requestUrl = HttpRequestAgent.getRequestUrl(18);
		StringBuilder url = new StringBuilder();
		url.append(String.format("%s?sessionid=%s", requestUrl, sessionId));
		enterWebview(context, url.toString());
	}

	void updateOnlineConfig(DataHandler dh) {
		// A missing or empty data object keeps the current config. Otherwise the JSON is saved to
		// the file loadLocalOnlineConfig reads and then decoded; a write failure is only logged,
		// and the in-memory config is still replaced.
		JSONObject json = dh.getDataObject();
		if (json != null && json.length() != 0) {
			String jsonString = json.toString();
			Context context = RuntimeData.getInstance().context;
			if (context != null && !TextUtils.isEmpty(jsonString)) {
				try {
					FileOutputStream fos = context.openFileOutput(
							"onlineconfig.dt", Context.MODE_PRIVATE);
					fos.write(jsonString.getBytes());
					fos.flush();
					fos.close();
				} catch (IOException e) {
					LogUtil.log(e);
				}
			}
			this.onlineConfig = OnlineConfig.decode(json);
		}
	}

	/**
	 * 华为签名
	 * 
	 * @param params
	 *            为平台侧原始请求参数。
	 */
	public void getHuaWeiSign(HashMap<String, String> params) {
		// Empty or null params throw before the login check, and a logged-out user gets the toast
		// with no request; getPayOrderId and verifyPayOrderNotify follow the same order.
		if (params == null || params.isEmpty()) {
			throw new RuntimeException("params is null");
		}
		if (checkLoginStatus()) {
			backgroundTask.getHuaWeiSign(params);
		}
	}

	/**
	 * 请求订单号
	 * 
	 * @param payType
	 *            支付类型
	 */
	public void getPayOrderId(int payType, HashMap<String, String> params) {
		if (params == null || params.isEmpty()) {
			throw new RuntimeException("params is null");
		}
		if (checkLoginStatus()) {
			backgroundTask.getPayOrderId(payType, params);
		}
	}

	// 账号直接登录
	public boolean LoginAccountWithoutRegister(String userName,
			String originalPassword) {
		boolean flag = false;
		// Returns false with no request when either field is empty; otherwise it returns the
		// result of accountLogin.
		if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(originalPassword)) {
			flag = backgroundTask.accountLogin(userName, originalPassword);
		}
		return flag;
	}

	// 账号合并登录
	public boolean loginWithAccount(String userName, String originalPassword) {
		boolean flag = false;
		if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(originalPassword)) {
			flag = backgroundTask.accountMerge(userName, originalPassword);
		}
		return flag;
	}

	// 通过指定用户ID登录
	public boolean loginWithUserID(int userID) {
		boolean flag = false;
		// Only a stored account with a saved encrypted password can log in here. The password is
		// decrypted before it is sent, so entries added by setAccountListData return false.
		AccountBean account = findAccountByUserID(userID);
		if (account != null && !TextUtils.isEmpty(account.userName)
				&& !TextUtils.isEmpty(account.password)) {
			String originalPassword = EvpUtil.decrypt(EvpUtil.CRYPT_TYPE_DES_CBC, account.password);
			flag = backgroundTask.accountLogin(account.userName,
					originalPassword);
		}
		return flag;
	}

	// 使用指定密码
	public boolean loginWithUserID(int userID, String originalPassword) {
		boolean flag = false;
		// Uses the caller's plain password with the stored user name, so it also works for
		// accounts that have no saved password.
		if (!TextUtils.isEmpty(originalPassword)) {
			AccountBean account = findAccountByUserID(userID);
			if (account != null && !TextUtils.isEmpty(account.userName)) {
				flag = backgroundTask.accountLogin(account.userName,
						originalPassword);
			}
		}
		return flag;
	}

	// 使用当前用户信息重新登录
	public boolean loginWithUserInfo() {
		boolean flag = false;
		// Needs a current login. The result is true once the request is sent, not when the login
		// succeeds, because accountLogin's return value is ignored here.
		if (this.checkLoginStatus()) {
			String userName = this.userInfo.getUserName();
			String originalPassword = this.userInfo.getPassword();
			if (!TextUtils.isEmpty(userName)
					&& !TextUtils.isEmpty(originalPassword)) {
				backgroundTask.accountLogin(userName, originalPassword);
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * 第三方SDK登录
	 * 
	 * @param sdk
	 *            SDK类型
	 * @param params
	 *            登录参数
	 */
	public void thirdSdkLogin(int sdk, HashMap<String, String> params) {
		backgroundTask.sdkLogin(sdk, params, false);
	}

	/**
	 * 手机快速注册
	 * 
	 * @param mobile
	 *            手机号码
	 * @param invitedCode
	 *            邀请码
	 * @param authKey
	 *            认证KEY
	 */
	public void phoneReg(String mobile, String invitedCode, String authKey) {
		backgroundTask.phoneReg(mobile, invitedCode, authKey);
	}

	/**
	 * 注册命令监听
	 * 
	 */
	public void registerCommandListener(CommandListener commandListener) {
		this.commandListener = commandListener;
	}

	// 数据配置同步回调通知
	public void registerDataConfigureListener(
			DataConfigureListener dataConfigureListener) {
		this.dataConfigureListener = dataConfigureListener;
	}

	// 监听用户登录，以及退出登录
	public void registerLoginProcessListener(LoginProcessListener listener) {
		this.loginProcessListener = listener;
	}

	public void removeCommandListener(CommandListener commandListener) {
		this.commandListener = null;
	}

	public void removeDataConfigureListener() {
		this.dataConfigureListener = null;
	}

	public void removeLoginProcessListener() {
		this.loginProcessListener = null;
	}

	public void submitCommand(int command, HashMap<String, String> params) {
		// Null or empty params drop the command silently, whereas the pay methods throw.
		if (params != null && !params.isEmpty()) {
			backgroundTask.submitCommand(command, params);
		}
	}

	public void switchServer(int serverID) {
		// Stored as decimal text, so 12 becomes "12", replacing the server ID set at
		// initialization.
		RuntimeData.getInstance().serverId = String.format("%d", serverID);
	}

	public void syncDataConfig(int dataTag) {
		backgroundTask.syncDataConfig(dataTag, null);
	}

	public void syncDataConfig(int dataTag, HashMap<String, String> params) {
		backgroundTask.syncDataConfig(dataTag, params);
	}

	public void syncServerList(boolean debugMode) {
		backgroundTask.syncServerList(debugMode);
	}

	void updateLoginedUserPassword(String originalPassword) {
		// Needs a non-null userInfo. The password is encrypted once and the result is kept in
		// userInfo, rewritten to the guest file for guest users, and stored against the user name
		// while storage is mounted. An empty password changes nothing.
		if (!TextUtils.isEmpty(originalPassword)) {
			String encryptedPassword = EvpUtil.encrypt(EvpUtil.CRYPT_TYPE_DES_CBC, originalPassword);
			this.userInfo.encryptPassword = encryptedPassword;
			saveGuestPassword();
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				try {
					new AccountBusiness().updatePassword(encryptedPassword,
							this.userInfo.getUserName());
				} catch (Exception e) {
					LogUtil.log(e);
				}
			}
		}
	}

	public void uploadAvatarImage(String filePath,
			CustomAvatarListener customHeadListener) {
		// Passes "avatarpic" and the session ID to uploadFile; a logged-out user gets the toast
		// instead.
		if (checkLoginStatus()) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("sessionid", sessionId);
			avatarAgent.uploadFile(filePath, "avatarpic", params,
					customHeadListener);
		}
	}

	public void verifyPayOrderNotify(int payType, HashMap<String, String> params) {
		if (params == null || params.isEmpty()) {
			throw new RuntimeException("params is null");
		}
		if (checkLoginStatus()) {
			backgroundTask.verifyPayOrderNotify(payType, params);
		}
	}

	public void webMobilePay(Context context,
			PayProcessListener payProcessListener) {
		// The listener is stored before the login check and stays set until webviewPayFinish
		// reports to it once.
		this.payProcessListener = payProcessListener;
		String requestUrl = HttpRequestAgent.getRequestUrl(100);
		StringBuilder url = new StringBuilder();
		url.append(String.format("%s?sessionid=%s", requestUrl, sessionId));
		enterWebview(context, url.toString());
	}

	public void webMobilePayBank(Context context, String amount,
			PayProcessListener payProcessListener) {
		this.payProcessListener = payProcessListener;
		String requestUrl = HttpRequestAgent.getRequestUrl(102);
		StringBuilder url = new StringBuilder();
		// The amount text is inserted as given into the query string.
		url.append(String.format("%s?sessionid=%s&rdoAmount=%s", requestUrl,
				sessionId, amount));
		enterWebview(context, url.toString());
	}

	public void webMobilePayHistory(Context context) {
		String requestUrl = HttpRequestAgent.getRequestUrl(101);
		StringBuilder url = new StringBuilder();
		url.append(String.format("%s?sessionid=%s", requestUrl, sessionId));
		enterWebview(context, url.toString());
	}

	public void webMobilePayWithPackageID(String packageId, Context context,
			PayProcessListener payProcessListener) {
		// An empty package ID opens nothing and keeps the previous listener.
		if (!TextUtils.isEmpty(packageId)) {
			this.payProcessListener = payProcessListener;
			String requestUrl = HttpRequestAgent.getRequestUrl(103);
			StringBuilder url = new StringBuilder();
			url.append(String.format("%s?sessionid=%s&packageid=%s",
					requestUrl, sessionId, packageId));
			enterWebview(context, url.toString());
		}
	}

	/**
	 * Maps the page result to a code: "success" gives 1, "failure" 2, and anything else, including
	 * null, 4. Without a listener the result is dropped; after one report the listener is cleared.
	 */
	void webviewPayFinish(String result, String orderNo) {
		if (payProcessListener != null) {
			int errorCode;
			if ("success".equals(result)) {
				errorCode = 1;
			} else if ("failure".equals(result)) {
				errorCode = 2;
			} else {
				errorCode = 4;
			}
			payProcessListener.onPaymentResult(errorCode, orderNo);
			payProcessListener = null;
		}
	}

	public boolean guestLogin() {
		boolean flag = false;
		// A guest login is requested only when it was enabled through setGuestLogin or autoLogin.
		if (guestLogin) {
			flag = backgroundTask.guestLogin();
		}
		return flag;
	}

	/**
	 * Reads and decrypts the file saveGuestPassword writes. It returns null when storage is not
	 * mounted, there is no context, or reading or decrypting throws.
	 */
	String getSavedGuestPassword() {
		String password = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			Context context = RuntimeData.getInstance().context;
			if (context != null) {
				try {
					FileInputStream fis = context.openFileInput("gdf.dt");
					byte[] buffer = new byte[fis.available()];
					fis.read(buffer);
					fis.close();
					password = EvpUtil.decrypt(EvpUtil.CRYPT_TYPE_DES_CBC, new String(buffer));
				} catch (Exception e) {
					LogUtil.log(e);
				}
			}
		}
		return password;
	}

	/**
	 * 自动登录
	 * 
	 * @param enableQuickReg
	 *            是否启用免注册登录
	 */
	public boolean autoLogin(boolean enableQuickReg) {
		boolean flag = false;
		// The argument also replaces the guestLogin flag for later guestLogin calls.
		this.guestLogin = enableQuickReg;
		// An empty list falls back to guest login. If the first entry has no password, the method
		// returns false without trying the later entries.
		if (this.accountList.isEmpty()) {
			flag = guestLogin();
		} else if (!TextUtils.isEmpty(this.accountList.get(0).password)) {
			// Uses the first stored account, which updateAccountList keeps as the most recent
			// login. An entry from the server list carries no password and is not sent.
			AccountBean account = this.accountList.get(0);
			String originalPassword = EvpUtil.decrypt(EvpUtil.CRYPT_TYPE_DES_CBC, account.password);
			flag = backgroundTask.accountLogin(account.userName,
					originalPassword);
		}
		return flag;
	}

	/**
	 * 判断当前用户是否已经登录
	 */
	public boolean checkLoginStatus() {
		// Has a side effect: when logged out it shows the log-in-first toast, so callers use it
		// both to check the state and to tell the user.
		boolean flag;
		if (loggedIn) {
			flag = true;
		} else {
			this.backgroundTask.toast(R.string._98_toast_login_first);
			flag = false;
		}
		return flag;
	}

	/**
	 * Builds a new list with the current user first, followed by the old list minus any entry with
	 * the same user ID. A returning user moves to the front and nothing is dropped; a new user
	 * added to a full list pushes out the last entry.
	 */
	private void updateAccountList() {
		String passwd = this.userInfo.encryptPassword;
		AccountBean account = new AccountBean(this.userInfo.getUserID(),
				this.userInfo.getUserName(), this.userInfo.getNickName(),
				passwd, this.userInfo.getAvatar());
		List<AccountBean> accounts = new ArrayList<AccountBean>(AccountBusiness.ACCOUNT_LIMIT);
		accounts.add(account);
		AccountBean temp = findAccountByUserID(account.userID);
		if (temp != null) {
			this.accountList.remove(temp);
		}
		accounts.addAll(this.accountList);
		// 最多保留5个账号
		if (accounts.size() > AccountBusiness.ACCOUNT_LIMIT) {
			accounts.remove(accounts.size() - 1);
		}
		this.accountList = accounts;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			try {
				// Only the front account and its encrypted password go to the store, while storage
				// is mounted.
				new AccountBusiness().mergeAccount(account, passwd);
			} catch (Exception e) {
				LogUtil.log(e);
			}
		}
	}

}
