// Stand-in for tjhello BillingEasy's PurchaseHistoryInfo (com.tjhello.lib.billing.base, the author's own repository only): a past purchase.
package com.tjhello.lib.billing.base.info;

public class PurchaseHistoryInfo {
}
