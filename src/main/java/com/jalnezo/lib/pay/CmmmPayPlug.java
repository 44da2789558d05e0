/*
 * Reads an app id, an app key and an ordered list of pay codes from an XML resource when
 * constructed, then one second later hands the id and key to the purchase SDK and initialises it
 * with this object as the callback. Orders start through launchSdkOrder, which posts the SDK call
 * to the handler. The SDK reports back through the OnPurchaseListener methods. onBillingFinish
 * turns the result code into a CmmmPayListener call, or into a toast when no listener is set. The
 * handler is how dialog dismissal, toasts and SDK calls reach the thread that built this object.
 */
package com.jalnezo.lib.pay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import cn.pelletia.nanive.crossplatform.LogUtil;

import com.jalnezo.huanle.lkpy.R;

import java.util.ArrayList;
import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import org.xmlpull.v1.XmlPullParser;

public class CmmmPayPlug implements OnPurchaseListener{
	
	public interface CmmmPayListener {
		void onPaySuccess();
		void onPayError(String errorMessage);
		void onPayCancel();
	}

	private static final String TAG = "CmmmPayPlug";
	
	private Context context;
	private CmmmPayListener listener;
	/**
	 * Created with no Looper argument, so it is bound to the constructing thread's Looper, and
	 * construction throws on a thread that has none.
	 */
	private Handler handler = new Handler();
	private ProgressDialog dialog;
	
	/**
	 * Filled in document order from code elements, so the index given to payFee and
	 * AchiveMMPaycode is a position in this list.
	 */
	private ArrayList<String> paycodeList;
	private String appId;
	private String appKey;

	public CmmmPayPlug(Context context, CmmmPayListener listener) {
		this.listener = listener;
		this.context = context;
		initAppInfo();
	}

	/**
	 * Dismissal is posted to the handler so that SDK callbacks arriving on other threads can call
	 * this; any exception from dismiss is only logged.
	 */
	private void dismissProgressDialog() {
		if (dialog != null) {
			handler.post(new Runnable() {
				public void run() {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						LogUtil.log(e);
					}
				}
			});
		}
	}
	
	/**
	 * 初始化信息
	 */
	private void initAppInfo() {
		try {
			XmlResourceParser xrp = context.getResources().getXml(R.xml.pay_config_cmmm);
			// nextText, called on a START_TAG, returns the element's text and leaves the parser on
			// its END_TAG, so the loop continues after that element.
			for (int eventType = xrp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xrp.next()) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String startTagName = xrp.getName();
					if ("appid".equals(startTagName)) {
						appId = xrp.nextText();
					} else if ("appkey".equals(startTagName)) {
						appKey = xrp.nextText();
					} else if ("paycode".equals(startTagName)) {
						// Each paycode element starts a new list, so only codes after the last
						// paycode tag are kept; a code tag before any paycode tag adds to a null
						// list, and the NullPointerException lands in the catch below, which ends
						// initialisation.
						paycodeList = new ArrayList<String>();
					} else if ("code".equals(startTagName)) {
						paycodeList.add(xrp.nextText());
					}
					break;
				default:
					break;
				}
			}
			xrp.close();
		} catch (Exception e) {
			Toast.makeText(context, "配置异常(cmmm)", Toast.LENGTH_SHORT).show();
			LogUtil.log(e);
			return;
		}
		// The SDK is never initialised when no pay codes were configured.
		if (paycodeList == null || paycodeList.isEmpty()) {
			Toast.makeText(context, "没有支付点配置", Toast.LENGTH_SHORT).show();
			return;
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				initSDK();
			}
		}, 1000);
	}
	
	 private void initSDK() {
		// The two SDK steps are tried separately, so init is still attempted after setAppInfo
		// throws.
		try {
			Purchase.getInstance().setAppInfo(appId, appKey);
		} catch (Exception e) {
			e.printStackTrace();
			toastOnUiThread("系统异常");
		}
		try {
			Purchase.getInstance().init(context, this);
		} catch (Exception e) {
			e.printStackTrace();
			toastOnUiThread("系统初始化异常");
			dismissProgressDialog();
		}
	}

	private void showProgressDialog(int resId) {
		String msg = context.getString(resId);
		// The first call creates a non-cancelable dialog titled with the app name; later calls
		// reuse it with the new message.
		if (dialog == null) {
			String title = context.getString(R.string.app_name);
			dialog = ProgressDialog.show(context, title, msg, false, false);
		} else {
			dialog.setMessage(msg);
			dialog.show();
		}
	}
	
	private void toastOnUiThread(final String message) {
		if (!TextUtils.isEmpty(message)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Only validates: a null list means parsing failed or no paycode tag was found, and an index
	 * outside the list is rejected with a toast.
	 */
	public void payFee(final int index) {
		if (paycodeList == null) {
			toastOnUiThread("系统异常(1)");
			return;
		}
		
		if (index < 0 || index >= paycodeList.size()) {
			toastOnUiThread("该支付点不支持");
			return;
		}
	}
	
	public String AchiveMMPaycode(int index)
	{
		// An out-of-range index gives an empty string; with three codes configured, index 3
		// returns "".
		if (index < 0 || index >= paycodeList.size()) {
			return "";
		}
		return  paycodeList.get(index);
	}
	
	public void close() {
		dialog = null;
		context = null;
	}
	
	

	@Override
	public void onAfterApply() {
		LogUtil.log(TAG, "申请安全凭证之后");
	}

	@Override
	public void onAfterDownload() {
		LogUtil.log(TAG, "下载版权声明文件完成之后");
	}

	@Override
	public void onBeforeApply() {
		LogUtil.log(TAG, "申请安全凭证之前");
	}

	@Override
	public void onBeforeDownload() {
		LogUtil.log(TAG, "下载版权声明文件之前");
	}

	@Override
	public void onBillingFinish(String code, HashMap<String, Object> arg1) {
		LogUtil.log(TAG, "订购结果，code=%d", code);
		dismissProgressDialog();
		// Result codes arrive as strings: 1030008 is treated as a cancel, the three codes below as
		// success, and any other code is turned into a message by Purchase.getReason.
		if ("1030008".equals(code)) {
			if (listener != null) {
				listener.onPayCancel();
			}
		} else if ("1030000".equals(code) || "1020000".equals(code)
				|| "1090003".equals(code)) {
			if (listener != null) {
				listener.onPaySuccess();
			} else {
				// With no listener, success is shown as a long toast two seconds later, and the
				// dialog is dismissed in the same runnable.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, R.string.info_pay_success,
								Toast.LENGTH_LONG).show();
						try {
							dialog.dismiss();
						} catch (Exception e) {
							LogUtil.log(e);
						}
						LogUtil.log(TAG, "queryUserGift");
					}
				}, 2000);
			}
		} else {
			String msg = Purchase.getReason(code);
			if (listener != null) {
				listener.onPayError(msg);
			} else {
				toastOnUiThread(msg);
			}
		}
	}

	@Override
	public void onInitFinish(String code) {
		LogUtil.log(TAG, "SDK初始化结束");
		dismissProgressDialog();
	}

	@Override
	public void onQueryFinish(String arg0, HashMap<String, Object> arg1)
	{
		
	}

	@Override
	public void onUnsubscribeFinish(String arg0)
	{
	}
	
	public void launchSdkOrder(final String payCode,final String orderId) {
		LogUtil.log(TAG, "统一平台订单号=%s", orderId);
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Orders one unit of payCode tagged with orderId, with this object receiving
					// onBillingFinish; exceptions are only printed.
					Purchase.getInstance().order(context, payCode, 1, orderId, false, CmmmPayPlug.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
