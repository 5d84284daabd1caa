// Stand-in for the app's Google Play purchase wrapper around tjhello BillingEasy (com.tjhello.lib.billing, not on Maven Central): no Play billing service is here, so every purchase fails and nothing is bought.
package unnamed;

import android.app.Activity;
import android.util.Log;

import com.tjhello.lib.billing.base.info.BillingEasyResult;
import com.tjhello.lib.billing.base.info.PurchaseInfo;
import com.tjhello.lib.billing.base.listener.BillingEasyListener;

import java.util.ArrayList;
import java.util.List;

public class PurchaseManager {
    private static final String TAG = "PurchaseManager";
    /** Play Billing's BILLING_UNAVAILABLE response code. */
    private static final int BILLING_UNAVAILABLE = 3;

    private static final List<BillingEasyListener> listeners = new ArrayList<>();

    public static synchronized void removeListener(BillingEasyListener listener) {
        listeners.remove(listener);
    }

    /**
     * Reports a failed purchase with an empty purchase list to every listener.
     */
    public static synchronized void purchase(Activity activity, String productCode) {
        Log.w(TAG, "billing unavailable, not purchased: " + productCode);
        BillingEasyResult result = new BillingEasyResult(false, BILLING_UNAVAILABLE, "billing unavailable");
        for (BillingEasyListener listener : new ArrayList<>(listeners)) {
            listener.onPurchases(result, new ArrayList<PurchaseInfo>());
        }
    }

    public static synchronized void consumePurchase(String purchaseToken) {
        Log.w(TAG, "billing unavailable, nothing to consume: " + purchaseToken);
    }

    public static synchronized void acknowledgePurchase(String purchaseToken) {
        Log.w(TAG, "billing unavailable, nothing to acknowledge: " + purchaseToken);
    }
}
