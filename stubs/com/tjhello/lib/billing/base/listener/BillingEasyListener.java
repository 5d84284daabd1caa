// Stand-in for tjhello BillingEasy's BillingEasyListener (com.tjhello.lib.billing.base, the author's own repository only): billing events.
package com.tjhello.lib.billing.base.listener;

import com.tjhello.lib.billing.base.info.BillingEasyResult;
import com.tjhello.lib.billing.base.info.ProductInfo;
import com.tjhello.lib.billing.base.info.PurchaseHistoryInfo;
import com.tjhello.lib.billing.base.info.PurchaseInfo;

import java.util.List;

public interface BillingEasyListener {

    void onPurchases(BillingEasyResult result, List<PurchaseInfo> list);

    void onConnection(BillingEasyResult result);

    void onDisconnected();

    void onQueryOrder(BillingEasyResult result, String type, List<PurchaseInfo> list);

    void onQueryOrderHistory(BillingEasyResult result, String type, List<PurchaseHistoryInfo> list);

    void onQueryProduct(BillingEasyResult result, List<ProductInfo> list);
}
