package mm.purchasesdk;

import java.util.HashMap;

/** Stand-in for the MM billing SDK's listener: the members the pay plug-in implements. */
public interface OnPurchaseListener {

    void onAfterApply();

    void onAfterDownload();

    void onBeforeApply();

    void onBeforeDownload();

    void onBillingFinish(String code, HashMap<String, Object> result);

    void onInitFinish(String code);

    void onQueryFinish(String code, HashMap<String, Object> result);

    void onUnsubscribeFinish(String code);
}
