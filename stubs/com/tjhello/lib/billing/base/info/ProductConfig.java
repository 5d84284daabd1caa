// Stand-in for tjhello BillingEasy's ProductConfig (com.tjhello.lib.billing.base, the author's own repository only): a product code and its type ("inapp-consumable", "inapp-non-consumable", "subs").
package com.tjhello.lib.billing.base.info;

public class ProductConfig {
    private String type;

    public String getType() {
        return type;
    }
}
