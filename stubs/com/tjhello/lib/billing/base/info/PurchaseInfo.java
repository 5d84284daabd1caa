// Stand-in for tjhello BillingEasy's PurchaseInfo (com.tjhello.lib.billing.base, the author's own repository only): one purchase with its products and token.
package com.tjhello.lib.billing.base.info;

import java.util.List;

public class PurchaseInfo {
    private List<ProductConfig> productList;
    private String purchaseToken;
    private boolean valid;
    private boolean acknowledged;

    public List<ProductConfig> getProductList() {
        return productList;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
