/*
 * Builds the client's HTTP requests to its backend and hands them off for sending. Each request
 * method resolves an endpoint, fills a DataHandler with POST parameters and passes it, with the
 * caller's DataListener, to the WebInterface singleton, which does the sending. Endpoints come
 * from getRequestUrl, which maps a numeric service id through EvpUtil.getHttpUrl; some builders
 * use fixed literal URLs instead. Login and account builders give the handler RuntimeData's appKey
 * and add device fields through appendClientParam. Order builders use the key-less constructor and
 * send only a session id, fee and optional keys. Shared values are read from the RuntimeData
 * singleton on each call, and nothing is stored here between calls.
 */
package cn.syrerel.platform;

import android.text.TextUtils;

import cn.syrerel.platform.http.DataHandler;
import cn.syrerel.platform.http.DataListener;
import cn.syrerel.platform.http.WebInterface;
import cn.syrerel.platform.util.DeviceUtil;
import cn.syrerel.platform.util.EvpUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 处理HTTP请求参数拼接<br>
 * 发送数据统一由此处进行拼接
 */
public final class HttpRequestAgent
{
	/**
	 * Private, so the class is never instantiated; its members are static and package-private,
	 * callable only from within cn.syrerel.platform.
	 */
	private HttpRequestAgent()
	{
	}

	/**
	 * Login through an outside account: the caller's appId, channelId, userId and token go under
	 * SDK1_-prefixed keys, then appendClientParam adds this app's own appid, device fields and ts,
	 * so the body carries two app ids under different keys.
	 */
	static void request1SDKLogin(String appId, String channelId,
			String token, String userId, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		// Service id 2000 is resolved by EvpUtil.getHttpUrl; the matching order builder below uses
		// 2001.
		String url = getRequestUrl(2000);

		// The three-argument constructor hands data.appKey to the handler, so the key held in
		// RuntimeData at the moment of the call is the one this request uses.
		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		// Request type 1 is shared by every login-style builder in this class, each also calling
		// appendClientParam(handler, true).
		handler.setRequestType(1);
		handler.setRequestParam("SDK1_appId", appId);
		handler.setRequestParam("SDK1_channelId", channelId);
		handler.setRequestParam("SDK1_userId", userId);
		handler.setRequestParam("SDK1_token", token);
		// Client fields are added after the channel-specific ones; passing true also adds the ts
		// timestamp.
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Creates an order for the outside-account flow; unlike its login, it uses the two-argument
	 * DataHandler without appKey and sends no device fields, only sessionid, fee and the optional
	 * keys.
	 */
	static void request1SDKPayOrderId(String fee, String packageId,
			String channelId, String sessionId, int handlerId,
			DataListener listener)
	{
		// Service id 2001, resolved the same way as the login above.
		String url = getRequestUrl(2001);
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		// TextUtils.isEmpty is true for both null and "", so an absent package id leaves the
		// packageid key out entirely instead of sending an empty value.
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}
		// Channel id is optional here, whereas the login above passes SDK1_channelId
		// unconditionally.
		if (!TextUtils.isEmpty(channelId))
		{
			handler.setRequestParam("SDK1_channelId", channelId);
		}

		// Sending is the last step, after every parameter is in place; the response reaches the
		// caller only through listener, since each request method returns void.
		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Token-only login: one token key plus the client fields and ts.
	 */
	static void request360Login(String token, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(340);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("token", token);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Order template repeated by most order builders below: sessionid and fee always, packageid
	 * only when non-empty, no appKey and no client fields.
	 */
	static void request360PayOrderId(String fee, String packageId,
			String sessionId, int handlerId, DataListener listener)
	{
		// Service id 341 pairs with the login above on 340.
		String url = getRequestUrl(341);
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Fetches the account list with the appKey constructor and full client fields including ts,
	 * yet uses request type 2 like the order builders, and it sends no sessionid.
	 */
	static void requestAccountList(int handlerId, DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(19);
		DataHandler handler = new DataHandler(handlerId,
				"POST", data.appKey);
		// Type 2 here is combined with appKey and client fields, a mix no other builder in this
		// class uses.
		handler.setRequestType(2);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Same shape as the other order builders, resolved through service id 2041.
	 */
	static void requestAliPayOrderId(String fee, String packageId,
			String sessionId, int handlerId, DataListener listener)
	{
		String url = getRequestUrl(2041);
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	static void requestAnzhiLogin(String sid, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(300);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("sid", sid);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	static void requestAnzhiPayOrderId(String fee, String packageId,
			String sessionId, int handlerId, DataListener listener)
	{
		String url = getRequestUrl(301);
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Uses a fixed literal endpoint instead of getRequestUrl, so a change to EvpUtil's service
	 * mapping does not reach it; the parameters match the standard order template.
	 */
	static void requestBAIDUSINGLEOrderId(String fee, String packageId,
			String sessionId, int handlerId, DataListener listener)
	{
		String url = "http://service.sdkhost.example/mobilepay/baidumobile/submit";
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Token and uid are both sent unconditionally, with no emptiness check, followed by the client
	 * fields and ts.
	 */
	static void requestBaiduLogin(String token, String uid, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(400);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("token", token);
		handler.setRequestParam("uid", uid);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	static void requestBaiduPayOrderId(String fee, String packageId,
			String sessionId, int handlerId, DataListener listener)
	{
		String url = getRequestUrl(401);
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Type-3 account request: instead of appendClientParam it sets only appid and ts by hand, so
	 * serverid, uuid, version, source, os, model, mac and imei are not sent.
	 */
	static void requestBindPhone(String code, String password,
			String sessionId, int handlerId, DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(13);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(3);
		handler.setRequestParam("code", code);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("appid", data.appId);
		// ts comes from data.getRequestTime(), the same source appendClientParam uses, turned into
		// text with Long.toString, e.g. 42 becomes "42".
		handler.setRequestParam("ts", Long.toString(data.getRequestTime()));
		// Password is optional: when null or empty the key is omitted and the request carries only
		// code, sessionid, appid and ts.
		if (!TextUtils.isEmpty(password))
		{
			handler.setRequestParam("password", password);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Same type-3 pattern with manual appid and ts; the phone number is sent exactly as given,
	 * with no format check here.
	 */
	static void requestBindphoneSms(String phone, String sessionId,
			int handlerId, DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(12);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(3);
		handler.setRequestParam("phone", phone);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("appid", data.appId);
		handler.setRequestParam("ts", Long.toString(data.getRequestTime()));

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Both passwords are sent as the caller passed them; nothing here compares them or checks
	 * their length.
	 */
	static void requestChangepwd(String oldPassword, String newPassword,
			String sessionId, int handlerId, DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(14);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(3);
		handler.setRequestParam("oldpwd", oldPassword);
		handler.setRequestParam("newpwd", newPassword);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("appid", data.appId);
		handler.setRequestParam("ts", Long.toString(data.getRequestTime()));

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Code-based login; it differs from the token logins only in the parameter key, code.
	 */
	static void requestCoolpadLogin(String code, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(410);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("code", code);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Standard order template on service id 411.
	 */
	static void requestCoolpadPayOrderId(String fee, String packageId,
			String sessionId, int handlerId, DataListener listener)
	{
		String url = getRequestUrl(411);
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Login on a fixed literal endpoint rather than a service id; uid and token are both sent
	 * unconditionally along with the client fields and ts.
	 */
	static void requestDianYouLogin(String token, String uid, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = "http://service.sdkhost.example/service/dianyou/login";

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("uid", uid);
		handler.setRequestParam("token", token);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Order builder on a fixed literal endpoint; same parameters as the service-id order builders.
	 */
	static void requestDianYouOrderId(String fee, String packageId,
			String sessionId, int handlerId, DataListener listener)
	{
		String url = "http://service.sdkhost.example/mobilepay/dianyou/submit";
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Login with uid and a value under the key session, which is a different key from the
	 * sessionid used by the order builders.
	 */
	static void requestDuokuLogin(String uid, String session, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(350);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("session", session);
		handler.setRequestParam("uid", uid);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	static void requestDuokuPayOrderId(String fee, String packageId,
			String sessionId, int handlerId, DataListener listener)
	{
		String url = getRequestUrl(351);
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Sends the caller's code under the teg_code key to a literal endpoint, with the client fields
	 * and ts.
	 */
	static void requestEGameLogin(String tegCode, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = "http://service.sdkhost.example/service/telecomegame/login";

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("teg_code", tegCode);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Reset by phone: phone, code and new password are always sent with manual appid and ts, and
	 * no device fields.
	 */
	static void requestFindpwd(String phone, String code, String password,
			int handlerId, DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(16);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(3);
		handler.setRequestParam("phone", phone);
		handler.setRequestParam("code", code);
		handler.setRequestParam("password", password);
		handler.setRequestParam("appid", data.appId);
		handler.setRequestParam("ts", Long.toString(data.getRequestTime()));

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Reset by email: only email, appid and ts are sent.
	 */
	static void requestFindpwdEmail(String email, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(17);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(3);
		handler.setRequestParam("email", email);
		handler.setRequestParam("appid", data.appId);
		handler.setRequestParam("ts", Long.toString(data.getRequestTime()));

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Requests a reset SMS with phone, appid and ts; the same shape as requestBindphoneSms without
	 * the sessionid.
	 */
	static void requestFindpwdSms(String phone, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(15);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(3);
		handler.setRequestParam("phone", phone);
		handler.setRequestParam("appid", data.appId);
		handler.setRequestParam("ts", Long.toString(data.getRequestTime()));

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Literal-endpoint login with uid and token, both sent unconditionally.
	 */
	static void requestFriendPlayLogin(String token, String uid,
			int handlerId, DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = "http://service.sdkhost.example/service/pengyouwan/login";

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("uid", uid);
		handler.setRequestParam("token", token);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	static void requestFriendPlayOrderId(String fee, String packageId,
			String sessionId, int handlerId, DataListener listener)
	{
		String url = "http://service.sdkhost.example/mobilepay/pengyouwan/submit";
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Token login on service id 420.
	 */
	static void requestGfanLogin(String token, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(420);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("token", token);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	static void requestGfanPayOrderId(String fee, String packageId,
			String sessionId, int handlerId, DataListener listener)
	{
		String url = getRequestUrl(421);
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Token login on service id 390; its order builder below differs from the rest by also sending
	 * uid.
	 */
	static void requestGioneeLogin(String token, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(390);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("token", token);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * The only order builder in this class that takes a uid; it is sent unconditionally next to
	 * sessionid and fee.
	 */
	static void requestGioneePayOrderId(String uid, String fee,
			String packageId, String sessionId, int handlerId,
			DataListener listener)
	{
		String url = getRequestUrl(391);
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("uid", uid);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Reports a purchase rather than creating an order: purchasedata and signaturedata are set as
	 * the caller gave them, under a sessionid, with no fee or package id.
	 */
	static void requestGooglePayNotify(String purchaseData,
			String signatureData, String sessionId, int handlerId,
			DataListener listener)
	{
		String url = getRequestUrl(2011);
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("purchasedata", purchaseData);
		handler.setRequestParam("signaturedata", signatureData);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Standard order template on service id 2010; purchase results go separately through
	 * requestGooglePayNotify.
	 */
	static void requestGooglePayOrderId(String fee, String packageId,
			String sessionId, int handlerId, DataListener listener)
	{
		String url = getRequestUrl(2010);
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Guest login: the password is optional and omitted when null or empty, in which case only the
	 * client fields and ts are sent.
	 */
	static void requestGuestLogin(String password, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(6);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		if (!TextUtils.isEmpty(password))
		{
			handler.setRequestParam("password", password);
		}
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Builds a signing request from caller-supplied user and product fields; it takes no handler
	 * id and sends neither sessionid nor client fields, and it posts to a literal endpoint.
	 */
	static void requestHuaWeisign(String appId, String userID, String applicationID,
			String amount, String productName, String requestId, String productDesc,
			DataListener listener)
	{
		// The handler id is fixed at 18 rather than taken from a parameter, so callers cannot
		// choose it.
		DataHandler handler = new DataHandler(18, "POST");
		handler.setRequestType(2);
		// All seven values are set unconditionally, with no emptiness checks, including
		// applicationID alongside appid; the keys keep the mixed-case spelling shown.
		handler.setRequestParam("appid",appId);
		handler.setRequestParam("userID",userID);
		handler.setRequestParam("amount",amount);
		handler.setRequestParam("applicationID",applicationID);
		handler.setRequestParam("productName",productName);
		handler.setRequestParam("requestId",requestId);
		handler.setRequestParam("productDesc",productDesc);
		WebInterface.getInstance().executeHttpRequest("http://service.sdkhost.example/mobilepay/huawei/sign", handler,
				listener);
	}

	/**
	 * Token login on service id 330, with client fields and ts.
	 */
	static void requestHuaweiLogin(String token, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(330);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("token", token);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	static void requestHuaweiPayOrderId(String fee, String packageId,
			String sessionId, int handlerId, DataListener listener)
	{
		String url = getRequestUrl(331);
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * The signature takes uid before token, while the body sets token first; both are sent
	 * unconditionally.
	 */
	static void requestKKLogin(String uid, String token, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(370);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("token", token);
		handler.setRequestParam("uid", uid);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	static void requestKKPayOrderId(String fee, String packageId,
			String sessionId, int handlerId, DataListener listener)
	{
		String url = getRequestUrl(371);
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Token login on service id 380.
	 */
	static void requestLenovoLogin(String token, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(380);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("token", token);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	static void requestLenovoPayOrderId(String fee, String packageId,
			String sessionId, int handlerId, DataListener listener)
	{
		String url = getRequestUrl(381);
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Username and password login; both are sent unconditionally, even when empty, along with the
	 * client fields and ts.
	 */
	static void requestLogin(String username, String password, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(5);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("username", username);
		handler.setRequestParam("password", password);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Identical parameters to requestLogin; only the service id differs, 7 instead of 5, so the
	 * two are told apart by endpoint alone.
	 */
	static void requestLoginMerge(String username, String password,
			int handlerId, DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(7);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("username", username);
		handler.setRequestParam("password", password);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Login with uid and a key parameter; this key is a request field from the caller, not
	 * data.appKey.
	 */
	static void requestMobileGameLogin(String uid, String key, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(211);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("uid", uid);
		handler.setRequestParam("key", key);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Order by consume code instead of fee and package id; both values are sent unconditionally.
	 */
	static void requestMobileGamePayOrderId(String consumeCode,
			String sessionId, int handlerId, DataListener listener)
	{
		String url = getRequestUrl(210);
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("consumecode", consumeCode);
		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * productid is always sent; ordercount only when it passes the check below.
	 */
	static void requestMobileMMPayOrderId(String productId,
			String orderCount, String sessionId, int handlerId,
			DataListener listener)
	{
		String url = getRequestUrl(200);

		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("productid", productId);
		// Both checks must pass: "3" is sent, while null, "", "-1" or "2.5" fail isEmpty or
		// isDigitsOnly and the key is silently left out.
		if (!TextUtils.isEmpty(orderCount) && TextUtils.isDigitsOnly(orderCount))
		{
			handler.setRequestParam("ordercount", orderCount);
		}
		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Literal-endpoint login sending token and token_secret, both unconditionally.
	 */
	static void requestOppoLogin(String token, String tokenSecret,
			int handlerId, DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = "http://service.sdkhost.example/service/oppomobile/login";

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("token", token);
		handler.setRequestParam("token_secret", tokenSecret);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	static void requestOppoPayOrderId(String fee, String packageId,
			String sessionId, int handlerId, DataListener listener)
	{
		String url = "http://service.sdkhost.example/mobilepay/oppomobile/submit";
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Order builder on a fixed literal endpoint with the standard parameters.
	 */
	static void requestPPSOrderId(String fee, String packageId,
			String sessionId, int handlerId, DataListener listener)
	{
		String url = "http://service.sdkhost.example/mobilepay/pps/submit";
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Registration as a type-1 request: code, username and password are sent unconditionally with
	 * the full client fields and ts.
	 */
	static void requestPhoneReg(String username, String code, String password,
			int handlerId, DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(9);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("code", code);
		handler.setRequestParam("username", username);
		handler.setRequestParam("password", password);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Requests the registration SMS; unlike most type-3 builders here it calls appendClientParam,
	 * so the device fields and ts travel with phone.
	 */
	static void requestPhoneRegSms(String phone, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(8);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(3);
		handler.setRequestParam("phone", phone);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Login with openid and token on service id 1000.
	 */
	static void requestQQLogin(String token, String openid, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(1000);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("openid", openid);
		handler.setRequestParam("token", token);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	static void requestSIKAIOrderId(String fee, String packageId,
			String sessionId, int handlerId, DataListener listener)
	{
		String url = "http://service.sdkhost.example/mobilepay/mopo/submit";
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Type-3 request with code and sessionid plus the full client fields and ts, one of only two
	 * type-3 builders that call appendClientParam.
	 */
	static void requestSubmitActivationCode(String code, String sessionId,
			int handlerId, DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(26);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(3);
		handler.setRequestParam("code", code);
		handler.setRequestParam("sessionid", sessionId);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Order builder with stricter checks: packageid and ischild are each sent only when non-empty
	 * and made of digits.
	 */
	static void requestTelecomEgamePayOrderId(String fee, String packageId,
			String sessionId, String isChild, int handlerId,
			DataListener listener)
	{
		String url = getRequestUrl(230);

		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		// The other order builders only test packageid for emptiness; here "12" is sent while
		// "pkg12" is dropped.
		if (!TextUtils.isEmpty(packageId) && TextUtils.isDigitsOnly(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}
		// ischild follows the same rule: "1" or "0" is sent, while "true" or "" is dropped.
		if (!TextUtils.isEmpty(isChild) && TextUtils.isDigitsOnly(isChild))
		{
			handler.setRequestParam("ischild", isChild);
		}
		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Sends the caller's sid under uc_sid to a literal endpoint, together with the client fields
	 * and ts.
	 */
	static void requestUCLogin(String ucSid, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = "http://service.sdkhost.example/service/ucaccountnormal/login";

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("uc_sid", ucSid);
		// uc_status is the constant "release" on each call; no caller can change it.
		handler.setRequestParam("uc_status", "release");
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	static void requestUCPayOrderId(String fee, String packageId,
			String sessionId, int handlerId, DataListener listener)
	{
		String url = getRequestUrl(311);
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Order by package id only: no fee is sent, and with an empty package id the request carries
	 * just sessionid.
	 */
	static void requestUUCOrderId(String packageId, String sessionId,
			int handlerId, DataListener listener)
	{
		// Fixed literal endpoint, so the EvpUtil service mapping does not apply.
		String url = "http://service.sdkhost.example/mobilepay/uucun/submitpackageid";
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Device ip and mac come from the caller here, not from RuntimeData, and there is no fee; all
	 * four values are sent unconditionally.
	 */
	static void requestUnicomwoPayOrderId(String deviceIp, String deviceMac,
			String consumeCode, String sessionId, int handlerId,
			DataListener listener)
	{
		String url = getRequestUrl(220);

		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("deviceip", deviceIp);
		handler.setRequestParam("devicemac", deviceMac);
		handler.setRequestParam("consumecode", consumeCode);
		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * orderTitle is sent unconditionally, unlike packageid, which is omitted when empty.
	 */
	static void requestVIVOOrderId(String fee, String packageId,
			String orderTitle, String sessionId, int handlerId,
			DataListener listener)
	{
		// Fixed literal endpoint, outside the EvpUtil service mapping.
		String url = "http://service.sdkhost.example/mobilepay/vivo/submit";
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		handler.setRequestParam("orderTitle", orderTitle);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Token and uid login on service id 430.
	 */
	static void requestWandoujiaLogin(String token, String uid,
			int handlerId, DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(430);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("token", token);
		handler.setRequestParam("uid", uid);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	static void requestWandoujiaPayOrderId(String fee, String packageId,
			String sessionId, int handlerId, DataListener listener)
	{
		String url = getRequestUrl(431);
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Standard order template on service id 2031.
	 */
	static void requestWechatPayOrderId(String fee, String packageId,
			String sessionId, int handlerId, DataListener listener)
	{
		String url = getRequestUrl(2031);
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Login with uid and session on service id 320.
	 */
	static void requestXiaoMiLogin(String uid, String session, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = getRequestUrl(320);

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("uid", uid);
		handler.setRequestParam("session", session);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	static void requestXiaoMiPayOrderId(String fee, String packageId,
			String sessionId, int handlerId, DataListener listener)
	{
		String url = getRequestUrl(321);
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Literal-endpoint login with openid and token, both sent unconditionally.
	 */
	static void requestZhuoYiLogin(String openid, String token, int handlerId,
			DataListener listener)
	{
		RuntimeData data = RuntimeData.getInstance();
		String url = "http://service.sdkhost.example/service/zhuoyi/login";

		DataHandler handler = new DataHandler(handlerId, "POST",
				data.appKey);
		handler.setRequestType(1);
		handler.setRequestParam("openid", openid);
		handler.setRequestParam("token", token);
		appendClientParam(handler, true);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	static void requestZhuoYiOrderId(String fee, String packageId,
			String sessionId, int handlerId, DataListener listener)
	{
		String url = "http://service.sdkhost.example/mobilepay/zhuoyi/submit";
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("sessionid", sessionId);
		handler.setRequestParam("fee", fee);
		if (!TextUtils.isEmpty(packageId))
		{
			handler.setRequestParam("packageid", packageId);
		}

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Each sync builder uses the two-argument DataHandler and appendClientParam(handler, false):
	 * device fields go along, but no appKey and no ts.
	 */
	static void syncAppRecommend(int handlerId, DataListener listener)
	{
		String url = getRequestUrl(22);
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		// false skips ts; sync requests carry no timestamp.
		appendClientParam(handler, false);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Serializes the whole map with JSONObject into a single string, e.g. a map of "a" to "1"
	 * becomes {"a":"1"}, and sends it as one data parameter.
	 */
	static void syncAppResVersion(HashMap<String, String> versionList,
			int handlerId, DataListener listener)
	{
		String json =new JSONObject(versionList).toString();
		if(json!=null){
			String url = getRequestUrl(24);
			DataHandler handler = new DataHandler(handlerId, "POST");
			handler.setRequestType(2);
			// The version map travels as this single field rather than as one parameter per entry.
			handler.setRequestParam("data", json);
			appendClientParam(handler, false);
			WebInterface.getInstance().executeHttpRequest(url, handler,
					listener);
		}

	}

	/**
	 * Version sync with no parameters of its own beyond the client fields.
	 */
	static void syncAppVersion(int handlerId, DataListener listener)
	{
		String url = getRequestUrl(23);
		DataHandler handler = new DataHandler(handlerId, "POST");
		handler.setRequestType(2);
		appendClientParam(handler, false);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * msgtype is sent exactly as the caller passes it, with no emptiness check.
	 */
	static void syncMessage(String msgType, int handlerId, DataListener listener)
	{
		String url = getRequestUrl(20);
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		handler.setRequestParam("msgtype", msgType);
		appendClientParam(handler, false);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	static void syncOnlineConfig(int handlerId, DataListener listener)
	{
		// Config sync, service id 21, with only the client fields.
		String url = getRequestUrl(21);
		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		appendClientParam(handler, false);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Server-list sync; the debug flag selects the sandbox value sent to the server.
	 */
	static void syncServerList(boolean debugMode, int handlerId,
			DataListener listener)
	{
		String url = getRequestUrl(4);

		DataHandler handler = new DataHandler(handlerId,
				"POST");
		handler.setRequestType(2);
		// true sends "1" and false sends "0"; the key is always present.
		handler.setRequestParam("sandbox", debugMode ? "1" : "0");
		appendClientParam(handler, false);

		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * The simplest request: the one-argument DataHandler gets no method, request type or
	 * parameters, not even the client fields.
	 */
	static void syncServerTime(int handlerId, DataListener listener)
	{
		String url = getRequestUrl(3);
		DataHandler handler = new DataHandler(handlerId);
		WebInterface.getInstance().executeHttpRequest(url, handler,
				listener);
	}

	/**
	 * Maps a numeric service id to a URL; every id-based builder goes through here, so a change in
	 * EvpUtil.getHttpUrl moves them together while literal-URL builders stay as they are.
	 */
	static String getRequestUrl(int serviceId)
	{
		return EvpUtil.getHttpUrl(serviceId);
	}

	// Adds the common client/device parameters; withTime also adds the request timestamp
	private static void appendClientParam(DataHandler handler, boolean withTime)
	{
		// RuntimeData is read at call time, so a value changed there shows up in the next request
		// built.
		RuntimeData data = RuntimeData.getInstance();

		// These fields are read straight from RuntimeData; os is the only value taken from
		// DeviceUtil.
		handler.setRequestParam("appid", data.appId);
		handler.setRequestParam("serverid", data.serverId);
		handler.setRequestParam("uuid", data.uuid);
		handler.setRequestParam("ver", data.version);
		handler.setRequestParam("source", data.source);
		handler.setRequestParam("os", DeviceUtil.getOS());
		handler.setRequestParam("model", data.model);

		// mac comes from a getter method, while the neighbouring fields are read directly.
		String mac = data.getMacAddress();
		handler.setRequestParam("mac", mac);
		handler.setRequestParam("imei", data.imei);
		// Login and account builders pass true and sync builders false; when true, ts comes from
		// getRequestTime, the same source the type-3 builders call directly.
		if (withTime)
		{
			long time = data.getRequestTime();
			handler.setRequestParam("ts", Long.toString(time));
		}
	}
}
