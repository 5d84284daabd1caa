// Stand-in for tjhello BillingEasy's ProductConfig (com.tjhello.lib.billing.base, the author's own repository only): a product code and its type ("inapp-consumable", "inapp-non-consumable", "subs").
package com.tjhello.lib.billing.base.info;

public class ProductConfig {
    private final String code;
    private final String type;

    public ProductConfig(String code, String type) {
        this.code = code;
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
