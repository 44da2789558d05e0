package mm.purchasesdk;

import android.content.Context;

import java.util.HashMap;

/**
 * Stand-in for the MM billing SDK. No billing service is here: init reports finished and every
 * order answers unpaid.
 */
public class Purchase {

    public static final String CODE_INIT_FINISHED = "100";
    public static final String CODE_UNPAID = "1040000";

    private static Purchase instance;

    protected String appId;
    protected String appKey;

    public static Purchase getInstance() {
        if (instance == null) {
            instance = new Purchase();
        }
        return instance;
    }

    public static String getReason(String code) {
        return CODE_UNPAID.equals(code) ? "订购未完成：未付费" : "订购失败(" + code + ")";
    }

    public void setAppInfo(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public void init(Context context, OnPurchaseListener listener) {
        listener.onInitFinish(CODE_INIT_FINISHED);
    }

    /**
     * Unlike the MM SDK's billing flow, this stub calls onBillingFinish at once with CODE_UNPAID
     * and charges nothing.
     */
    public void order(Context context, String payCode, int count, String tradeId, boolean multi,
            OnPurchaseListener listener) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("Paycode", payCode);
        result.put("TradeID", tradeId);
        listener.onBillingFinish(CODE_UNPAID, result);
    }
}
