/*
 * Holds one account profile built from a server JSON object. The constructor is private, so
 * `decode` is the only way to create one. The getters expose the parsed fields read-only. The
 * password is kept in its received, encrypted form and is decrypted by `EvpUtil` each time
 * `getPassword` is called. `encryptPassword` and `channel` are package-private, so other classes
 * in this package can read and set them directly.
 */
package cn.syrerel.platform;

import android.text.TextUtils;

import cn.syrerel.platform.util.EvpUtil;

import org.json.JSONObject;

public class UserInfo {

    /**
     * Bit tested in the account's Status value; an account with this bit set is reported as a
     * guest account.
     */
    private static final int ACCOUNT_STATUS_DEVICE_NATIVE = 0x01;

    private int appID;
    private String avatar;
    private String bindPhoneNumber;
    private JSONObject extData;
    private boolean isBindMobile;
    private boolean isGuestAccount;
    private String lastLoginServer;
    private String nickName;
    private int serverID;
    private String userIdString;
    private String userName;
    private int userId;

    String encryptPassword;
    String channel;

    /**
     * `Integer.parseInt` throws `NumberFormatException` for ids such as "abc" or "3000000000"
     * (beyond int range). `decode` passes that exception on instead of returning null.
     */
    private UserInfo(String sUserId) {
        userIdString = sUserId;
        userId = Integer.parseInt(sUserId);
    }

    /**
     * Returns null for a null or empty object, or when UserID is missing or empty. Any other
     * missing key leaves its field as null, false or 0.
     */
    static UserInfo decode(JSONObject result) {
        if (result == null || result.length() == 0) {
            return null;
        }

        String sUserId = result.optString("UserID", null);
        if (TextUtils.isEmpty(sUserId)) {
            return null;
        }

        UserInfo userInfo = new UserInfo(sUserId);
        userInfo.userName = result.optString("UserName", null);
        userInfo.nickName = result.optString("NickName", null);
        userInfo.avatar = result.optString("Avatar", null);
        userInfo.isBindMobile = result.optBoolean("IsBindMobile", false);
        userInfo.bindPhoneNumber = result.optString("Tel", null);
        userInfo.extData = result.optJSONObject("ext");
        userInfo.appID = result.optInt("AppID", 0);
        userInfo.serverID = result.optInt("ServerID", 0);
        userInfo.lastLoginServer = result.optString("LastLoginServer", null);
        userInfo.encryptPassword = result.optString("Password", null);
        // Example: Status 3 (binary 11) gives 3 & 1 = 1, so the account is a guest; Status 2 gives
        // 2 & 1 = 0, so it is not.
        userInfo.isGuestAccount = isStatus(result.optInt("Status", 0), ACCOUNT_STATUS_DEVICE_NATIVE);
        userInfo.channel = result.optString("Channel", null);

        return userInfo;
    }

    /**
     * Every bit of `flag` must be set in `status`; for a multi-bit flag, a partial match returns
     * false.
     */
    private static final boolean isStatus(int status, int flag) {
        return ((status & flag) == flag);
    }

    public int getAppID() {
        return appID;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getBindPhoneNumber() {
        return bindPhoneNumber;
    }

    public JSONObject getExtData() {
        return extData;
    }

    public String getLastLoginServer() {
        return lastLoginServer;
    }

    public String getNickName() {
        return nickName;
    }

    /**
     * Decrypts on every call and does not cache the result; returns null when no Password key was
     * received.
     */
    public String getPassword() {
        if (encryptPassword != null) {
            return EvpUtil.decrypt(EvpUtil.CRYPT_TYPE_DES_CBC, encryptPassword);
        }
        return null;
    }

    public int getServerID() {
        return serverID;
    }

    public String getStringUserID() {
        return userIdString;
    }

    public int getUserID() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isBindMobile() {
        return isBindMobile;
    }

    public boolean isGuestAccount() {
        return isGuestAccount;
    }

}
