package com.jalnezo.lib.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CmmmPayPlugTest implements CmmmPayPlug.CmmmPayListener {

    private final List<String> heard = new ArrayList<>();

    @Override
    public void onPaySuccess() {
        heard.add("success");
    }

    @Override
    public void onPayError(String errorMessage) {
        heard.add("error: " + errorMessage);
    }

    @Override
    public void onPayCancel() {
        heard.add("cancel");
    }

    /** A billing service that answers paid: set by the tests alone. */
    private static final class PaidPurchase extends Purchase {
        @Override
        public void order(Context context, String payCode, int count, String tradeId, boolean multi,
                OnPurchaseListener listener) {
            listener.onBillingFinish("1030000", new HashMap<String, Object>());
        }
    }

    private static void setPurchase(Purchase purchase) throws Exception {
        Field instance = Purchase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, purchase);
    }

    @After
    public void unpaid() throws Exception {
        setPurchase(null);
    }

    private CmmmPayPlug started() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CmmmPayPlug plug = new CmmmPayPlug(activity, this);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return plug;
    }

    @Test
    public void orderThroughTheBillingStandInIsUnpaid() {
        CmmmPayPlug plug = started();
        String code = plug.AchiveMMPaycode(1);
        assertEquals("30000800000102", code);
        plug.launchSdkOrder(code, "600000001");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[error: " + Purchase.getReason(Purchase.CODE_UNPAID) + "]", heard.toString());
    }

    @Test
    public void paidOrderReachesOnPaySuccess() throws Exception {
        setPurchase(new PaidPurchase());
        CmmmPayPlug plug = started();
        plug.launchSdkOrder(plug.AchiveMMPaycode(0), "600000002");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[success]", heard.toString());
    }

    @Test
    public void payCodesOutOfRange() {
        CmmmPayPlug plug = started();
        assertEquals("", plug.AchiveMMPaycode(3));
        assertEquals("", plug.AchiveMMPaycode(-1));
        plug.payFee(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("该支付点不支持", ShadowToast.getTextOfLatestToast());
    }
}
