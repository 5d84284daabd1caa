// Stand-in for tjhello BillingEasy's PurchaseInfo (com.tjhello.lib.billing.base, the author's own repository only): one purchase with its products and token.
package com.tjhello.lib.billing.base.info;

import java.util.List;

public class PurchaseInfo {
    private final List<ProductConfig> productList;
    private final String purchaseToken;
    private final boolean valid;
    private final boolean acknowledged;

    public PurchaseInfo(List<ProductConfig> productList, String purchaseToken, boolean valid, boolean acknowledged) {
        this.productList = productList;
        this.purchaseToken = purchaseToken;
        this.valid = valid;
        this.acknowledged = acknowledged;
    }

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
