// Stand-in for tjhello BillingEasy's BillingEasyResult (com.tjhello.lib.billing.base, the author's own repository only): the outcome of a billing call.
package com.tjhello.lib.billing.base.info;

public class BillingEasyResult {
    public boolean isSuccess;
    public String responseMsg;
}
