// Stand-in for tjhello BillingEasy's BillingEasyResult (com.tjhello.lib.billing.base, the author's own repository only): the outcome of a billing call.
package com.tjhello.lib.billing.base.info;

public class BillingEasyResult {
    public final boolean isSuccess;
    public final int responseCode;
    public final String responseMsg;

    public BillingEasyResult(boolean isSuccess, int responseCode, String responseMsg) {
        this.isSuccess = isSuccess;
        this.responseCode = responseCode;
        this.responseMsg = responseMsg;
    }
}
