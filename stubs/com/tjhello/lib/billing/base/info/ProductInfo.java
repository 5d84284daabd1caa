// Stand-in for tjhello BillingEasy's ProductInfo (com.tjhello.lib.billing.base, the author's own repository only): a product's store details.
package com.tjhello.lib.billing.base.info;

public class ProductInfo {
}
