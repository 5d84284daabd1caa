// Stand-in for the app's Google Play purchase wrapper around tjhello BillingEasy (com.tjhello.lib.billing, not on Maven Central): no Play billing service is here, so every purchase fails and nothing is bought.
package unnamed;

import android.app.Activity;
import android.util.Log;

import com.tjhello.lib.billing.base.listener.BillingEasyListener;

/**
 * No listener is ever registered (the app only removes one), so a failed purchase has no one to tell.
 */
public class PurchaseManager {
    private static final String TAG = "PurchaseManager";

    public static void removeListener(BillingEasyListener listener) {
    }

    public static void purchase(Activity activity, String productCode) {
        Log.w(TAG, "billing unavailable, not purchased: " + productCode);
    }

    public static void consumePurchase(String purchaseToken) {
        Log.w(TAG, "billing unavailable, nothing to consume: " + purchaseToken);
    }

    public static void acknowledgePurchase(String purchaseToken) {
        Log.w(TAG, "billing unavailable, nothing to acknowledge: " + purchaseToken);
    }
}
