/*
 * Sends the SDK's login, account, payment and data-config requests and turns their replies into
 * listener callbacks on the main thread. Each request goes through HttpRequestAgent with a
 * CONTEXTID tag and this object as the DataListener. receiveData, errorNotify and timeoutNotify
 * read that tag back, build a Message for the main-looper Handler, and handleMessage calls the
 * matching listener held by Platform. Requests that need a synchronized server clock first call
 * trySyncServerTime, which parks one action in actionId and actionParam; the time-sync reply then
 * replays it through resumeAction. Toasts also go through the same Handler.
 */
package cn.syrerel.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.syrerel.platform.http.DataHandler;
import cn.syrerel.platform.http.DataListener;
import cn.syrerel.platform.listener.LoginProcessListener;
import cn.syrerel.platform.util.DeviceUtil;
import cn.syrerel.platform.util.EvpUtil;
import cn.syrerel.platform.util.LogUtil;

import java.util.HashMap;

/**
 * 这个类用来启动后台任务.
 */
public class BackgroundTask implements DataListener, Handler.Callback {
    /**
     * Log tag for the raw response text that receiveData prints.
     */
    private static final String TAG = "BackgroundTask";

    /**
     * Map keys shared by the methods that park an action and by resumeAction, which reads it back.
     * The "password", "phone" and "email" keys are written inline instead.
     */
    private static final String HASH_KEY_ACCOUNT = "account";
    private static final String HASH_KEY_PARAMS = "params";
    private static final String HASH_KEY_SDKTYPE = "sdkType";

    /**
     * The action parked by trySyncServerTime while the server clock is unsynchronized. It is one
     * of the ACTIONID values, and ACTIONID_NULL means nothing is waiting. Only one action is held,
     * so a later park before the sync reply replaces the earlier one.
     */
    private int actionId;// 请求动作
    /**
     * Arguments for the parked action, keyed by the HASH_KEY constants or the inline keys. It is
     * null for the guest login and for initServerTime.
     */
    private HashMap<String, Object> actionParam;

    private Platform platform;
    /**
     * One-shot listener for the webview login. It is set by loginWebview and cleared in
     * handleMessage after its first result.
     */
    private LoginProcessListener loginTempListener;
    /**
     * Passed to platform.setLoginUserInfoData for the login-type replies. Only the constructor
     * sets it to true, and sdkLogin sets it to false.
     */
    private boolean saveLogindAccount;
    /**
     * Bound to the main looper, so every Toast and listener callback built in this class runs on
     * the main thread, whichever thread delivered the network reply.
     */
    private Handler handler;

    /**
     * Values for Message.what, dispatched in handleMessage. Each one selects a listener: a toast,
     * a network-error report, the login listener, the webview listener, the command listener, or
     * the data-config listener.
     */
    private static final int HANDLERID_TOAST = 0;
    private static final int HANDLERID_NETERROR = 1;
    private static final int HANDLERID_LOGIN = 2;
    private static final int HANDLERID_LOGIN_WEBVIEW = 3;
    private static final int HANDLERID_COMMAND = 4;
    private static final int HANDLERID_DATA_CONFIG = 5;

    /**
     * Tags sent with each request and read back through dataHandler.getContextId(). They let the
     * three DataListener callbacks tell which request a reply belongs to, so every value must stay
     * distinct.
     */
    private static final int CONTEXTID_SYNCTIME = 1;
    private static final int CONTEXTID_LOGIN = 2;
    private static final int CONTEXTID_LOGIN_GUEST = 3;
    private static final int CONTEXTID_LOGIN_3SDK = 4;
    private static final int CONTEXTID_LOGIN_WEBVIEW = 5;
    private static final int CONTEXTID_LOGIN_MERGER = 6;
    private static final int CONTEXTID_PHONE_REG_SMS = 7;
    private static final int CONTEXTID_PHONE_REG = 8;
    private static final int CONTEXTID_CHANGE_PWD = 9;
    private static final int CONTEXTID_BIND_PHONE_SMS = 10;
    private static final int CONTEXTID_BIND_PHONE = 11;
    private static final int CONTEXTID_FIND_PWD_SMS = 12;
    private static final int CONTEXTID_FIND_PWD = 13;
    private static final int CONTEXTID_FIND_PWD_EMAIL = 14;
    private static final int CONTEXTID_DATA_SERVERLIST = 15;
    private static final int CONTEXTID_DATA_ACCOUNTLIST = 16;
    private static final int CONTEXTID_DATA_GETORDERID = 17;
    private static final int CONTEXTID_DATA_MESSAGE = 18;
    private static final int CONTEXTID_DATA_ONLINECONFIG = 19;
    private static final int CONTEXTID_DATA_APPRECOMMEND = 20;
    private static final int CONTEXTID_DATA_APPVERSION = 21;
    private static final int CONTEXTID_DATA_APPRESVERSION = 22;
    private static final int CONTEXTID_LOGIN_DUOLE = 23;
    private static final int CONTEXTID_ACTIVATION_SUBMIT = 24;
    private static final int CONTEXTID_ACTIVATION_GOOGLEPAY_NOTIFY = 25;

    /**
     * Kinds of action that can wait for the server-time sync. ACTIONID_NULL makes resumeAction do
     * nothing except clear the state.
     */
    private static final int ACTIONID_NULL = 0;
    private static final int ACTIONID_LOGIN = 1;
    private static final int ACTIONID_GUEST_LOGIN = 2;
    private static final int ACTIONID_3SDK_LOGIN = 3;
    private static final int ACTIONID_LOGIN_MERGER = 4;
    private static final int ACTIONID_PHONE_REG_SMS = 5;
    private static final int ACTIONID_FIND_PWD_SMS = 6;
    private static final int ACTIONID_FIND_PWD_EMAIL = 7;

    /**
     * The saved-account flag starts on. The Handler is bound to the main looper with this object
     * as its callback.
     */
    BackgroundTask(Platform platform) {
        this.platform = platform;
        saveLogindAccount = true;
        handler = new Handler(Looper.getMainLooper(), this);
    }

    /**
     * Replays the request parked by trySyncServerTime, and is called once the server time reply
     * has been stored. Apart from the guest login, each case needs a non-empty actionParam, so a
     * parked action without arguments is dropped silently. The 3SDK case calls sdkLogin with
     * requestFromRes set to true so that it does not try to sync again. Afterwards the parked
     * state is always cleared, even for an action id no case matches.
     */
    private void resumeAction() {
        switch (actionId) {
        case ACTIONID_LOGIN:
            if (actionParam != null && !actionParam.isEmpty()) {
                String account = (String) actionParam.get(HASH_KEY_ACCOUNT);
                String password = (String) actionParam.get("password");
                HttpRequestAgent.requestLogin(account, password, CONTEXTID_LOGIN, this);
            }
            break;
        case ACTIONID_GUEST_LOGIN:
            // The replayed guest login sends the saved guest password, as the direct path does.
            HttpRequestAgent.requestGuestLogin(platform.getSavedGuestPassword(), CONTEXTID_LOGIN_GUEST, this);
            break;
        case ACTIONID_3SDK_LOGIN:
            if (actionParam != null && !actionParam.isEmpty()) {
                Integer sdkType = (Integer) actionParam.get(HASH_KEY_SDKTYPE);
                @SuppressWarnings("unchecked")
                HashMap<String, String> params = (HashMap<String, String>) actionParam.get(HASH_KEY_PARAMS);
                sdkLogin(sdkType, params, true);
            }
            break;
        case ACTIONID_LOGIN_MERGER:
            if (actionParam != null && !actionParam.isEmpty()) {
                String account = (String) actionParam.get(HASH_KEY_ACCOUNT);
                String password = (String) actionParam.get("password");
                HttpRequestAgent.requestLoginMerge(account, password, CONTEXTID_LOGIN_MERGER, this);
            }
            break;
        case ACTIONID_PHONE_REG_SMS:
            if (actionParam != null && !actionParam.isEmpty()) {
                String phone = (String) actionParam.get("phone");
                HttpRequestAgent.requestPhoneRegSms(phone, CONTEXTID_PHONE_REG_SMS, this);
            }
            break;
        case ACTIONID_FIND_PWD_SMS:
            if (actionParam != null && !actionParam.isEmpty()) {
                String phone = (String) actionParam.get("phone");
                HttpRequestAgent.requestFindpwdSms(phone, CONTEXTID_FIND_PWD_SMS, this);
            }
            break;
        case ACTIONID_FIND_PWD_EMAIL:
            if (actionParam != null && !actionParam.isEmpty()) {
                String email = (String) actionParam.get("email");
                HttpRequestAgent.requestFindpwdEmail(email, CONTEXTID_FIND_PWD_EMAIL, this);
            }
            break;
        }
        // Cleared after the switch, so a request that parks a new action during the replay would
        // have it wiped here.
        actionParam = null;
        actionId = ACTIONID_NULL;
    }

    /**
     * Returns true when the login request was sent right away and false when it waits for the time
     * sync. Example: before the first sync, trySyncServerTime returns true, the account and
     * password are parked, and this returns false. The login is then sent from resumeAction with
     * the same CONTEXTID_LOGIN.
     */
    boolean accountLogin(String account, String password) {
        boolean isRequestNetDataNeed = true;
        HashMap<String, Object> param = new HashMap<String, Object>(2);
        param.put(HASH_KEY_ACCOUNT, account);
        param.put("password", password);
        if (trySyncServerTime(ACTIONID_LOGIN, param)) {
            isRequestNetDataNeed = false;
        } else {
            HttpRequestAgent.requestLogin(account, password, CONTEXTID_LOGIN, this);
        }

        return isRequestNetDataNeed;
    }

    /**
     * Same flow as accountLogin, but for a merge login; the reply is tagged
     * CONTEXTID_LOGIN_MERGER. The return value has the same meaning: false means the request was
     * parked.
     */
    boolean accountMerge(String account, String password) {
        boolean isRequestNetDataNeed = true;
        HashMap<String, Object> param = new HashMap<String, Object>(2);
        param.put(HASH_KEY_ACCOUNT, account);
        param.put("password", password);
        if (trySyncServerTime(ACTIONID_LOGIN_MERGER, param)) {
            isRequestNetDataNeed = false;
        } else {
            HttpRequestAgent.requestLoginMerge(account, password, CONTEXTID_LOGIN_MERGER, this);
        }

        return isRequestNetDataNeed;
    }

    /**
     * 服务器请求出错回调方法
     */
    @Override
    public void errorNotify(DataHandler dataHandler) {
        // A null handler carries no context id and no request type, so nothing can be routed.
        if (dataHandler == null) {
            return;
        }

        Message msg;
        int contextId = dataHandler.getContextId();
        switch (contextId) {
        case CONTEXTID_LOGIN_WEBVIEW:
            // Webview login errors reach the one-shot listener through the handler, on the main
            // thread. 4 marks an error here, the same value as arg2 in the default branch.
            handler.obtainMessage(HANDLERID_LOGIN_WEBVIEW, 4, 1).sendToTarget();
            break;
        default:
            // Generic failures report the request type in arg1. handleMessage uses it to pick the
            // login (1), data-config (2) or command (3) listener, and the error code in arg2 to
            // choose the toast text.
            msg = handler.obtainMessage(HANDLERID_NETERROR);
            msg.arg1 = dataHandler.getRequestType();
            msg.arg2 = 4;
            msg.sendToTarget();
        }
    }

    /**
     * Copies seven fields from params by key and forwards them to the sign request. A missing key
     * is passed on as null. Unlike the other requests, no context id is supplied here.
     */
    void getHuaWeiSign(HashMap<String, String> params) {
        String appId = params.get("appid");
        String userId = params.get("userID");
        String applicationId = params.get("applicationID");
        String amount = params.get("amount");
        String productName = params.get("productName");
        String requestId = params.get("requestId");
        String productDesc = params.get("productDesc");
        HttpRequestAgent.requestHuaWeisign(appId, userId, applicationId, amount, productName, requestId, productDesc, this);
    }

    /**
     * Requests an order id for the payment channel given by payType, and every branch tags the
     * reply CONTEXTID_DATA_GETORDERID. Most branches send fee, packageid and the current session
     * id; a few read extra keys such as consumecode, ordercount, uid, orderTitle or channelid. An
     * unlisted payType (for example 11 or 21) throws a RuntimeException instead of sending
     * anything.
     */
    void getPayOrderId(int payType, HashMap<String, String> params) {
        final String fee = params.get("fee");
        final String pkgId = params.get("packageid");
        // Read once from Platform, so every branch uses the session that is current when this call
        // is made.
        final String sessionId = platform.sessionId;
        switch (payType) {
        case 2:
            final String packid = params.get("consumecode");
            HttpRequestAgent.requestMobileGamePayOrderId(packid, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 1:
            String ordercount = params.get("ordercount");
            String productId = params.get("productid");
            HttpRequestAgent.requestMobileMMPayOrderId(productId, ordercount, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 3:
            final String consumecode = params.get("consumecode");
            // This branch alone adds the device IP and Wi-Fi MAC address taken from DeviceUtil. It
            // reads the context from RuntimeData.
            final String ip = DeviceUtil.getIpAddress();
            final String macAddr = DeviceUtil.getMacAddressFromWifi(RuntimeData.getInstance().context);
            HttpRequestAgent.requestUnicomwoPayOrderId(ip, macAddr, consumecode, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 4:
            final String ischild = params.get("ischild");
            HttpRequestAgent.requestTelecomEgamePayOrderId(fee, pkgId, sessionId, ischild, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 5:
            HttpRequestAgent.requestXiaoMiPayOrderId(fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 6:
            HttpRequestAgent.requestUCPayOrderId(fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 7:
            HttpRequestAgent.requestHuaweiPayOrderId(fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 8:
            HttpRequestAgent.requestOppoPayOrderId(fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 10:
            HttpRequestAgent.requestDuokuPayOrderId(fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 12:
            HttpRequestAgent.requestAnzhiPayOrderId(fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 14:
            HttpRequestAgent.requestKKPayOrderId(fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 9:
            HttpRequestAgent.request360PayOrderId(fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 15:
            HttpRequestAgent.requestLenovoPayOrderId(fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 16:
            String uid = params.get("uid");
            HttpRequestAgent.requestGioneePayOrderId(uid, fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 17:
            HttpRequestAgent.requestBaiduPayOrderId(fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 18:
            HttpRequestAgent.requestCoolpadPayOrderId(fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 19:
            HttpRequestAgent.requestGfanPayOrderId(fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 20:
            HttpRequestAgent.requestWandoujiaPayOrderId(fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 22:
            HttpRequestAgent.requestWechatPayOrderId(fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 23:
            HttpRequestAgent.requestAliPayOrderId(fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 24:
            HttpRequestAgent.requestUUCOrderId(pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 25:
            HttpRequestAgent.requestSIKAIOrderId(fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 26:
            HttpRequestAgent.requestBAIDUSINGLEOrderId(fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 27:
            String orderTitle = params.get("orderTitle");
            HttpRequestAgent.requestVIVOOrderId(fee, pkgId, orderTitle, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 28:
            HttpRequestAgent.requestPPSOrderId(fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 29:
            HttpRequestAgent.requestFriendPlayOrderId(fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 30:
            HttpRequestAgent.requestDianYouOrderId(fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 31:
            HttpRequestAgent.requestZhuoYiOrderId(fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 101:
            String channelid = params.get("channelid");
            HttpRequestAgent.request1SDKPayOrderId(fee, pkgId, channelid, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        case 102:
            HttpRequestAgent.requestGooglePayOrderId(fee, pkgId, sessionId, CONTEXTID_DATA_GETORDERID, this);
            break;
        default:
            throw new RuntimeException(String.format("getPayOrderID do not suppert the sdkType:%d", payType));
        }
    }

    /**
     * Returns true when the guest login went out at once. It returns false when it was parked,
     * with no arguments, behind the time sync.
     */
    boolean guestLogin() {
        boolean isRequestNetDataNeed = true;
        if (trySyncServerTime(ACTIONID_GUEST_LOGIN, null)) {
            isRequestNetDataNeed = false;
        } else {
            HttpRequestAgent.requestGuestLogin(platform.getSavedGuestPassword(), CONTEXTID_LOGIN_GUEST, this);
        }

        return isRequestNetDataNeed;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the main thread. It returns true for every message, including an unknown what,
        // so no other handler step runs.
        switch (msg.what) {
        case HANDLERID_TOAST:
            // The toast text comes from toast(String). Empty text, or no context in RuntimeData
            // yet, shows nothing.
            String text = (String) msg.obj;
            Context context = RuntimeData.getInstance().context;
            if (context != null && !TextUtils.isEmpty(text)) {
                Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
                toast.show();
            }
            break;
        case HANDLERID_NETERROR:
            Context context1 = RuntimeData.getInstance().context;
            if (context1 != null) {
                // arg2 carries the failure kind: 3 comes from timeoutNotify and picks the timeout
                // text, while any other value (errorNotify sends 4) picks the generic
                // network-error text.
                Toast toast = Toast.makeText(context1, (msg.arg2 == 3 ? R.string._98_toast_network_timeout : R.string._98_toast_network_error), Toast.LENGTH_SHORT);
                toast.show();
            }
            // The same 3 or 4 is handed on as the listener's result code, with 0 and null as the
            // other arguments.
            int errorCode = msg.arg2;
            // 按请求类型通知对应的监听器
            switch (msg.arg1) {
            case 1:
                if (platform.loginProcessListener != null) {
                    platform.loginProcessListener.onPlatformLoginResult(errorCode, 0, null);
                }
                break;
            case 2:
                if (platform.dataConfigureListener != null) {
                    platform.dataConfigureListener.onDataConfigureResult(errorCode, 0, null);
                }
                break;
            case 3:
                if (platform.commandListener != null) {
                    platform.commandListener.onCommandResult(errorCode, 0, null);
                }
                break;
            }
            break;
        case HANDLERID_LOGIN:
            // arg1 is 1 for success or 2 for failure. arg2 is 2 for a third-party SDK login and 1
            // otherwise. obj holds the error text on failure and null on success.
            if (platform.loginProcessListener != null) {
                platform.loginProcessListener.onPlatformLoginResult(msg.arg1, msg.arg2, (String) msg.obj);
            }
            break;
        case HANDLERID_LOGIN_WEBVIEW:
            // Nulling the field after the call makes sure the listener passed to loginWebview
            // hears only one result. A later reply finds it null and is ignored.
            if (loginTempListener != null) {
                loginTempListener.onPlatformLoginResult(msg.arg1, msg.arg2, (String) msg.obj);
                loginTempListener = null;
            }
            break;
        case HANDLERID_COMMAND:
            if (platform.commandListener != null) {
                platform.commandListener.onCommandResult(msg.arg1, msg.arg2, (String) msg.obj);
            }
            break;
        case HANDLERID_DATA_CONFIG:
            if (platform.dataConfigureListener != null) {
                platform.dataConfigureListener.onDataConfigureResult(msg.arg1, msg.arg2, (String) msg.obj);
            }
            break;
        }
        return true;
    }

    /**
     * Parks ACTIONID_NULL, so the sync reply stores the time and requests the account list but
     * replays no request. If the clock is already synchronized, this does nothing.
     */
    void initServerTime() {
        trySyncServerTime(ACTIONID_NULL, null);
    }

    /**
     * Logs in again with the user name and password already stored in platform.userInfo, and sends
     * the request at once without a time-sync check. The result goes only to the listener given
     * here, through HANDLERID_LOGIN_WEBVIEW.
     */
    void loginWebview(LoginProcessListener listener) {
        loginTempListener = listener;
        UserInfo userInfo = platform.userInfo;
        String username = userInfo.getUserName();
        String password = userInfo.getPassword();
        HttpRequestAgent.requestLogin(username, password, CONTEXTID_LOGIN_WEBVIEW, this);
    }

    /**
     * Sent directly. Its reply is tagged CONTEXTID_PHONE_REG, and receiveData treats that tag as a
     * login, so a successful registration also stores the user data and reports to the login
     * listener.
     */
    void phoneReg(String phone, String code, String password) {
        HttpRequestAgent.requestPhoneReg(phone, code, password, CONTEXTID_PHONE_REG, this);
    }

    /**
     * 服务器数据返回回调方法
     */
    @Override
    public void receiveData(DataHandler dataHandler) {
        if (dataHandler == null) {
            return;
        }

        // Every reply's raw text is logged before it is dispatched.
        LogUtil.log(TAG, dataHandler.getResponseString());
        Message msg;
        int contextId = dataHandler.getContextId();
        switch (contextId) {
        // The server time is stored first. After that the account list is requested, which is sent
        // only when Platform holds no accounts, and then the parked action is replayed.
        case CONTEXTID_SYNCTIME:
            RuntimeData runtimeData = RuntimeData.getInstance();
            runtimeData.receiveServerTime(dataHandler);
            syncDataConfig(1, null);// 同步账号列表

            resumeAction();
            break;
        case CONTEXTID_LOGIN:
        case CONTEXTID_LOGIN_GUEST:
        case CONTEXTID_LOGIN_3SDK:
        case CONTEXTID_LOGIN_MERGER:
        case CONTEXTID_PHONE_REG:
        case CONTEXTID_LOGIN_DUOLE:
            // All these tags are handled as a login. On success the user data is saved with the
            // current saveLogindAccount flag. arg2 is 2 only for the third-party SDK login, so a
            // phone registration or a merge reports 1 like a plain account login.
            msg = handler.obtainMessage(HANDLERID_LOGIN);
            if (dataHandler.isSuccess()) {
                platform.setLoginUserInfoData(dataHandler, saveLogindAccount);
                msg.arg1 = 1;
            } else {
                msg.obj = dataHandler.getErrorMsg("登录失败");
                msg.arg1 = 2;
            }
            msg.arg2 = (contextId == CONTEXTID_LOGIN_3SDK ? 2 : 1);
            msg.sendToTarget();
            break;
        case CONTEXTID_LOGIN_WEBVIEW:
            msg = handler.obtainMessage(HANDLERID_LOGIN_WEBVIEW);
            if (dataHandler.isSuccess()) {
                // Stores the user data with saving turned off, whatever saveLogindAccount holds.
                platform.setLoginUserInfoData(dataHandler, false);
                msg.arg1 = 1;
            } else {
                msg.obj = dataHandler.getErrorMsg("登录失败");
                msg.arg1 = 2;
            }
            msg.arg2 = 1;
            msg.sendToTarget();
            break;
        case CONTEXTID_CHANGE_PWD:
            msg = handler.obtainMessage(HANDLERID_COMMAND);
            if (dataHandler.isSuccess()) {
                // The new password is read back from the request's own parameters, not from the
                // response, and the stored login password is updated only on success.
                String newpwd = dataHandler.getRequestParam("newpwd");
                platform.updateLoginedUserPassword(newpwd);
                msg.arg1 = 1;
            } else {
                msg.obj = dataHandler.getErrorMsg("密码修改失败");
                msg.arg1 = 2;
            }
            // arg2 7 matches submitCommand's command id 7, which sent the password change.
            msg.arg2 = 7;
            msg.sendToTarget();
            break;
        case CONTEXTID_PHONE_REG_SMS:
        case CONTEXTID_BIND_PHONE_SMS:
        case CONTEXTID_BIND_PHONE:
        case CONTEXTID_FIND_PWD_SMS:
        case CONTEXTID_FIND_PWD:
        case CONTEXTID_FIND_PWD_EMAIL:
        case CONTEXTID_ACTIVATION_SUBMIT:
            msg = handler.obtainMessage(HANDLERID_COMMAND);
            if (dataHandler.isSuccess()) {
                msg.arg1 = 1;
            } else {
                msg.obj = dataHandler.getErrorMsg("请求失败");
                msg.arg1 = 2;
            }
            // Each arg2 repeats the submitCommand id that started the request. Example: a reply
            // tagged CONTEXTID_FIND_PWD_SMS came from command 3, so the command listener gets arg2
            // = 3. Phone registration SMS maps to 6 and activation submit to 8.
            switch (contextId) {
            case CONTEXTID_PHONE_REG_SMS:
                msg.arg2 = 6;
                break;
            case CONTEXTID_BIND_PHONE_SMS:
                msg.arg2 = 1;
                break;
            case CONTEXTID_BIND_PHONE:
                msg.arg2 = 2;
                break;
            case CONTEXTID_FIND_PWD_SMS:
                msg.arg2 = 3;
                break;
            case CONTEXTID_FIND_PWD:
                msg.arg2 = 4;
                break;
            case CONTEXTID_FIND_PWD_EMAIL:
                msg.arg2 = 5;
                break;
            case CONTEXTID_ACTIVATION_SUBMIT:
                msg.arg2 = 8;
                break;
            }
            // Binding a phone also sets a password, so on success the stored one is replaced with
            // the "password" value from the request parameters.
            if (contextId == CONTEXTID_BIND_PHONE && dataHandler.isSuccess()) {
                String password = dataHandler.getRequestParam("password");
                platform.updateLoginedUserPassword(password);
            }
            msg.sendToTarget();
            break;
        // The data-config replies set arg2 to the same number as the syncDataConfig flag that
        // asked for them: 1 for the account list, 2 for the app version, 4 for the online config,
        // 5 for app recommendations, 6 for messages and 8 for the resource version. The server
        // list uses 3, order ids 7 and the payment notify 9.
        case CONTEXTID_DATA_SERVERLIST:
            msg = handler.obtainMessage(HANDLERID_DATA_CONFIG);
            if (dataHandler.isSuccess()) {
                msg.obj = dataHandler.getDataString();
                msg.arg1 = 1;
            } else {
                msg.obj = dataHandler.getErrorMsg("获取服务器列表失败");
                msg.arg1 = 2;
            }
            msg.arg2 = 3;
            msg.sendToTarget();
            break;
        case CONTEXTID_DATA_ACCOUNTLIST:
            msg = handler.obtainMessage(HANDLERID_DATA_CONFIG);
            if (dataHandler.isSuccess()) {
                // On success the account array is handed to Platform and obj stays null. On
                // failure obj holds the error sign, not an error message.
                platform.setAccountListData(dataHandler.getDataArray());
                msg.arg1 = 1;
            } else {
                msg.obj = dataHandler.getErrorSign();
                msg.arg1 = 2;
            }
            msg.arg2 = 1;
            msg.sendToTarget();
            break;
        case CONTEXTID_DATA_GETORDERID:
            msg = handler.obtainMessage(HANDLERID_DATA_CONFIG);
            if (dataHandler.isSuccess()) {
                // A reply with a single data field is reduced to its OrderID string. Any other
                // length passes the whole data string to the listener, which must then parse it.
                int len = dataHandler.getDataLength();
                if (len == 1) {
                    msg.obj = dataHandler.getString("OrderID");
                } else {
                    msg.obj = dataHandler.getDataString();
                }
                msg.arg1 = 1;
            } else {
                msg.obj = dataHandler.getErrorMsg("获取订单失败");
                msg.arg1 = 2;
            }
            msg.arg2 = 7;
            msg.sendToTarget();
            break;
        case CONTEXTID_DATA_MESSAGE:
            msg = handler.obtainMessage(HANDLERID_DATA_CONFIG);
            if (dataHandler.isSuccess()) {
                msg.obj = dataHandler.getDataString();
                msg.arg1 = 1;
            } else {
                msg.obj = dataHandler.getErrorMsg("获取公告失败");
                msg.arg1 = 2;
            }
            msg.arg2 = 6;
            msg.sendToTarget();
            break;
        case CONTEXTID_DATA_ONLINECONFIG:
            // The online config is applied to Platform before the listener is told. A failed reply
            // sends no message, so listeners hear only about success here.
            if (dataHandler.isSuccess()) {
                platform.updateOnlineConfig(dataHandler);
                
                msg = handler.obtainMessage(HANDLERID_DATA_CONFIG);
                msg.arg1 = 1;
                msg.arg2 = 4;
                msg.sendToTarget();
            }
            break;
        case CONTEXTID_DATA_APPRECOMMEND:
            msg = handler.obtainMessage(HANDLERID_DATA_CONFIG);
            if (dataHandler.isSuccess()) {
                msg.obj = dataHandler.getDataString();
                msg.arg1 = 1;
            } else {
                msg.obj = dataHandler.getErrorMsg("获取应用列表失败");
                msg.arg1 = 2;
            }
            msg.arg2 = 5;
            msg.sendToTarget();
            break;
        case CONTEXTID_DATA_APPVERSION:
            msg = handler.obtainMessage(HANDLERID_DATA_CONFIG);
            if (dataHandler.isSuccess()) {
                msg.obj = dataHandler.getDataString();
                msg.arg1 = 1;
            } else {
                msg.obj = dataHandler.getErrorMsg("获取升级配置失败");
                msg.arg1 = 2;
            }
            msg.arg2 = 2;
            msg.sendToTarget();
            break;
        // Same shape as the app-version case, but arg2 is 8 so the listener can tell the
        // resource-version reply apart.
        case CONTEXTID_DATA_APPRESVERSION:
            msg = handler.obtainMessage(HANDLERID_DATA_CONFIG);
            if (dataHandler.isSuccess()) {
                msg.obj = dataHandler.getDataString();
                msg.arg1 = 1;
            } else {
                msg.obj = dataHandler.getErrorMsg("获取升级配置失败");
                msg.arg1 = 2;
            }
            msg.arg2 = 8;
            msg.sendToTarget();
            break;
        case CONTEXTID_ACTIVATION_GOOGLEPAY_NOTIFY:
            msg = handler.obtainMessage(HANDLERID_DATA_CONFIG);
            if (dataHandler.isSuccess()) {
                msg.obj = dataHandler.getDataString();
                msg.arg1 = 1;
            } else {
                // Both failure branches report arg1 = 2. The listener tells them apart by obj: the
                // raw error sign for an order already delivered, or a readable message in every
                // other case.
                String code = dataHandler.getErrorSign();
                if ("GOOGLE_NOTIFY_ALREADY_SUCCESS".equals(code)) {
                    // 此笔订单已经发货成功,将错误标识交给调用方
                    msg.obj = code;
                    msg.arg1 = 2;
                } else {
                    msg.obj = dataHandler.getErrorMsg("订单数据验证失败");
                    msg.arg1 = 2;
                }
            }
            msg.arg2 = 9;
            msg.sendToTarget();
            break;
        }   
    }

    /**
     * Sends a third-party SDK login, chosen by sdkType, that is tagged CONTEXTID_LOGIN_3SDK. An
     * empty or null params map throws before anything else happens. With requestFromRes false, the
     * call may be parked behind the time sync and replayed later with requestFromRes true. An
     * unlisted sdkType throws a RuntimeException after saveLogindAccount has already been cleared.
     */
    void sdkLogin(int sdkType, HashMap<String, String> params, boolean requestFromRes) {
        if (params == null || params.isEmpty()) {
            throw new RuntimeException("params is null");
        }

        if (!requestFromRes) {
            // The caller's params map is parked by reference, so changes made to it before the
            // sync reply arrives are seen by the replay.
            HashMap<String, Object> param = new HashMap<String, Object>(2);
            param.put(HASH_KEY_SDKTYPE, sdkType);
            param.put(HASH_KEY_PARAMS, params);
            if (trySyncServerTime(ACTIONID_3SDK_LOGIN, param)) {
                return;
            }
        }

        // Cleared before the request, so the CONTEXTID_LOGIN_3SDK reply handled in receiveData
        // stores the user data without saving the account.
        saveLogindAccount = false;
        switch (sdkType) {
        case 6:
            String sid = params.get("sid");
            HttpRequestAgent.requestUCLogin(sid, CONTEXTID_LOGIN_3SDK, this);
            break;
        case 12:
            sid = params.get("sid");
            HttpRequestAgent.requestAnzhiLogin(sid, CONTEXTID_LOGIN_3SDK, this);
            break;
        case 9:
            String token = params.get("token");
            HttpRequestAgent.request360Login(token, CONTEXTID_LOGIN_3SDK, this);
            break;
        case 10:
            String uid = params.get("uid");
            String sessionid = params.get("session");
            HttpRequestAgent.requestDuokuLogin(uid, sessionid, CONTEXTID_LOGIN_3SDK, this);
            break;
        // This branch sends the "uid" value as its code and always sends an empty second argument.
        case 2:
            String consumecode = params.get("uid");
            String safepwd = "";
            HttpRequestAgent.requestMobileGameLogin(consumecode, safepwd, CONTEXTID_LOGIN_3SDK, this);
            break;
        case 4:
            consumecode = params.get("uid");
            HttpRequestAgent.requestEGameLogin(consumecode, CONTEXTID_LOGIN_3SDK, this);
            break;
        case 5:
            consumecode = params.get("uid");
            sessionid = params.get("session");
            HttpRequestAgent.requestXiaoMiLogin(consumecode, sessionid, CONTEXTID_LOGIN_3SDK, this);
            break;
        case 7:
            token = params.get("token");
            HttpRequestAgent.requestHuaweiLogin(token, CONTEXTID_LOGIN_3SDK, this);
            break;
        case 8:
            token = params.get("token");
            String tokenSecret = params.get("tokenSecret");
            HttpRequestAgent.requestOppoLogin(token, tokenSecret, CONTEXTID_LOGIN_3SDK, this);
            break;
        case 14:
            uid = params.get("uid");
            token = params.get("token");
            HttpRequestAgent.requestKKLogin(uid, token, CONTEXTID_LOGIN_3SDK, this);
            break;
        case 100:
            token = params.get("token");
            consumecode = params.get("openid");
            HttpRequestAgent.requestQQLogin(token, consumecode, CONTEXTID_LOGIN_3SDK, this);
            break;
        case 15:
            token = params.get("token");
            HttpRequestAgent.requestLenovoLogin(token, CONTEXTID_LOGIN_3SDK, this);
            break;
        case 16:
            token = params.get("token");
            HttpRequestAgent.requestGioneeLogin(token, CONTEXTID_LOGIN_3SDK, this);
            break;
        case 17:
            token = params.get("token");
            String user = params.get("uid");
            HttpRequestAgent.requestBaiduLogin(token, user, CONTEXTID_LOGIN_3SDK, this);
            break;
        case 18:
            // Reads its credential from the "code" key, not "token".
            token = params.get("code");
            HttpRequestAgent.requestCoolpadLogin(token, CONTEXTID_LOGIN_3SDK, this);
            break;
        case 19:
            token = params.get("token");
            HttpRequestAgent.requestGfanLogin(token, CONTEXTID_LOGIN_3SDK, this);
            break;
        case 20:
            token = params.get("token");
            user = params.get("uid");
            HttpRequestAgent.requestWandoujiaLogin(token, user, CONTEXTID_LOGIN_3SDK, this);
            break;
        case 29:
            sid = params.get("token");
            String suid = params.get("uid");
            HttpRequestAgent.requestFriendPlayLogin(sid, suid, CONTEXTID_LOGIN_3SDK, this);
            break;
        case 30:
            token = params.get("token");
            String luid = params.get("uid");
            HttpRequestAgent.requestDianYouLogin(token, luid, CONTEXTID_LOGIN_3SDK, this);
            break;
        case 31:
            token = params.get("token");
            suid = params.get("openid");
            // Argument order differs from case 30: the "openid" value goes first and the token
            // second.
            HttpRequestAgent.requestZhuoYiLogin(suid, token, CONTEXTID_LOGIN_3SDK, this);
            break;
        case 101:
            String productid = params.get("productid");
            String channelid = params.get("channelid");
            sid = params.get("token");
            suid = params.get("uid");
            HttpRequestAgent.request1SDKLogin(productid, channelid, sid, suid, CONTEXTID_LOGIN_3SDK, this);
            break;
        default:
            throw new RuntimeException(String.format("login do not suppert the sdkType:%d", sdkType));
        }
    }

    /**
     * Sends an account command chosen by commandId; the command listener's reply arrives with arg2
     * equal to that id. Ids 1, 2, 7 and 8 need a logged-in user and send the session id; when
     * platform.checkLoginStatus() is false they send nothing and no listener is called. Ids 3, 5
     * and 6 may be parked behind the time sync, while 4 is always sent directly. An unknown id is
     * ignored.
     */
    void submitCommand(int commandId, HashMap<String, String> params) {
        String phone;
        switch (commandId) {
        case 1:
            if (platform.checkLoginStatus()) {
                phone = params.get("phone");
                String sessionId = platform.sessionId;
                HttpRequestAgent.requestBindphoneSms(phone, sessionId, CONTEXTID_BIND_PHONE_SMS, this);
            }
            break;
        case 2:
            if (platform.checkLoginStatus()) {
                String code = params.get("code");
                String password = params.get("password");
                String sessionId = platform.sessionId;
                HttpRequestAgent.requestBindPhone(code, password, sessionId, CONTEXTID_BIND_PHONE, this);
            }
            break;
        case 6:
            phone = params.get("phone");
            HashMap<String, Object> param = new HashMap<String, Object>(1);
            param.put("phone", phone);
            // The phone number is parked under the same "phone" key that resumeAction reads for
            // ACTIONID_PHONE_REG_SMS, and the request is sent here only when nothing was parked.
            if (!trySyncServerTime(ACTIONID_PHONE_REG_SMS, param)) {
                HttpRequestAgent.requestPhoneRegSms(phone, CONTEXTID_PHONE_REG_SMS, this);
            }
            break;
        case 7:
            if (platform.checkLoginStatus()) {
                // The old password is taken from the stored user info, encrypted with EvpUtil
                // using the MD5 type, while the new one from params is sent as given. receiveData
                // later reads it back as "newpwd" from the request.
                String oldpassword = EvpUtil.encrypt(EvpUtil.CRYPT_TYPE_MD5, platform.userInfo.getPassword());
                String newPassword = params.get("password");
                String sessionId = platform.sessionId;
                HttpRequestAgent.requestChangepwd(oldpassword, newPassword, sessionId, CONTEXTID_CHANGE_PWD, this);
            }
            break;
        case 3:
            phone = params.get("phone");
            param = new HashMap<String, Object>(1);
            param.put("phone", phone);
            if (!trySyncServerTime(ACTIONID_FIND_PWD_SMS, param)) {
                HttpRequestAgent.requestFindpwdSms(phone, CONTEXTID_FIND_PWD_SMS, this);
            }
            break;
        case 4:
            phone = params.get("phone");
            String code = params.get("code");
            String password = params.get("password");
            HttpRequestAgent.requestFindpwd(phone, code, password, CONTEXTID_FIND_PWD, this);
            break;
        case 5:
            String email = params.get("email");
            param = new HashMap<String, Object>(1);
            param.put("email", email);
            // The address is parked under "email", the key that resumeAction's
            // ACTIONID_FIND_PWD_EMAIL branch reads.
            if (!trySyncServerTime(ACTIONID_FIND_PWD_EMAIL, param)) {
                HttpRequestAgent.requestFindpwdEmail(email, CONTEXTID_FIND_PWD_EMAIL, this);
            }
            break;
        case 8:
            if (platform.checkLoginStatus()) {
                code = params.get("code");
                String sessionId = platform.sessionId;
                HttpRequestAgent.requestSubmitActivationCode(code, sessionId, CONTEXTID_ACTIVATION_SUBMIT, this);
            }
            break;
        }
    }

    /**
     * Starts the data request chosen by dataFlag, and the reply comes back on
     * HANDLERID_DATA_CONFIG with arg2 equal to the same flag. Flag 1 sends only when Platform has
     * no accounts. Flag 8 needs a non-empty params map, and unknown flags, or flag 3 (the server
     * list, which has its own method), do nothing.
     */
    void syncDataConfig(int dataFlag, HashMap<String, String> params) {
        switch (dataFlag) {
        case 6:
            // The literal "0" is passed through unchanged as the first argument of the message
            // sync.
            HttpRequestAgent.syncMessage("0", CONTEXTID_DATA_MESSAGE, this);
            break;
        case 5:
            HttpRequestAgent.syncAppRecommend(CONTEXTID_DATA_APPRECOMMEND, this);
            break;
        case 1:
            if (platform.getAccountCount() == 0) {
                HttpRequestAgent.requestAccountList(CONTEXTID_DATA_ACCOUNTLIST, this);
            }
            break;
        case 2:
            HttpRequestAgent.syncAppVersion(CONTEXTID_DATA_APPVERSION, this);
            break;
        case 8:
            if (params != null && !params.isEmpty()) {
                HttpRequestAgent.syncAppResVersion(params, CONTEXTID_DATA_APPRESVERSION, this);
            }
            break;
        case 4:
            HttpRequestAgent.syncOnlineConfig(CONTEXTID_DATA_ONLINECONFIG, this);
            break;
        default:
            break;
        }
    }

    /**
     * Reported with arg2 3 on the data-config listener. debugMode is passed straight to the agent.
     */
    void syncServerList(boolean debugMode) {
        HttpRequestAgent.syncServerList(debugMode, CONTEXTID_DATA_SERVERLIST, this);
    }

    /**
     * 服务器响应超时回调方法
     */
    @Override
    public void timeoutNotify(DataHandler dataHandler) {
        // Mirrors errorNotify, but arg2 is 3 instead of 4, which is how handleMessage chooses the
        // timeout toast.
        if (dataHandler == null) {
            return;
        }

        Message msg;
        int contextId = dataHandler.getContextId();
        switch (contextId) {
        case CONTEXTID_LOGIN_WEBVIEW:
            // The webview listener gets arg1 3 (timeout) and arg2 1, the same arg2 that a webview
            // login reply carries.
            handler.obtainMessage(HANDLERID_LOGIN_WEBVIEW, 3, 1).sendToTarget();
            break;
        default:
            msg = handler.obtainMessage(HANDLERID_NETERROR);
            msg.arg1 = dataHandler.getRequestType();
            msg.arg2 = 3;
            msg.sendToTarget();
        }
    }

    /**
     * Resolves the string resource on the calling thread, then queues it like any other text. With
     * no context in RuntimeData, nothing is shown.
     */
    void toast(int strResId) {
        Context context = RuntimeData.getInstance().context;
        if (context != null) {
            String text = context.getString(strResId);
            toast(text);
        }
    }

    void toast(String text) {
        // The text travels as msg.obj, and the Toast itself is shown later on the main thread in
        // handleMessage.
        Message msg = handler.obtainMessage(HANDLERID_TOAST, text);
        msg.sendToTarget();
    }

    /**
     * Returns true when the clock still needs syncing. In that case the time request has been sent
     * and the given action is parked, so the caller must not send its own request. When the time
     * is already synchronized it returns false, leaves the parked state untouched, and the caller
     * sends the request itself. Each unsynchronized call sends a fresh time request.
     */
    boolean trySyncServerTime(int nextActionId, HashMap<String, Object> param) {
        boolean flag = false;
        RuntimeData runtimeData = RuntimeData.getInstance();
        if (!runtimeData.isSynchronizedTime()) {
            HttpRequestAgent.syncServerTime(CONTEXTID_SYNCTIME, this);
            actionParam = param;
            actionId = nextActionId;
            
            flag = true;
        }

        return flag;
    }

    /**
     * Verifies a finished purchase with the server, using the purchase data and signature from
     * params plus the current session. Only sdkType 102 is handled; any other value throws a
     * RuntimeException. The reply is reported with arg2 9 on the data-config listener.
     */
    void verifyPayOrderNotify(int sdkType, HashMap<String, String> params) {
        final String sessionId = platform.sessionId;
        switch(sdkType) {
        case 102:
            String purchaseData = params.get("purchaseData");
            String signatureData = params.get("signatureData");
            HttpRequestAgent.requestGooglePayNotify(purchaseData, signatureData, sessionId, CONTEXTID_ACTIVATION_GOOGLEPAY_NOTIFY, this);
            break;
        default:
            throw new RuntimeException(String.format("verifyPayOrderNotify do not suppert the sdkType:%d", sdkType));
        }
    }

}
