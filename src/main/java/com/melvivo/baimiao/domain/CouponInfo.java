/*
 * Coupon list response: a code plus an ArrayList of Coupon records, each holding a code string and
 * a double rate. value stays null unless it is set.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 优惠券列表返回，按页加载。
 */
public class CouponInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    public int code;
    public ArrayList<Coupon> value;

    public int getCode() {
        return code;
    }

    public ArrayList<Coupon> getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "CouponInfo{" +
                "code=" + code +
                ", value=" + value +
                '}';
    }

    /**
     * One coupon: its code and its rate (the price it applies to).
     */
    public static class Coupon implements Serializable {
        public String code;
        /**
         * rate is a double, so comparing or adding rates is subject to floating-point rounding.
         */
        public double rate;

        public String getCode() {
            return code;
        }

        public double getRate() {
            return rate;
        }

        @Override
        public String toString() {
            // rate prints with Java's double formatting, so 9.9 prints as 9.9 and 10 prints as
            // 10.0.
            return "Coupon{code='" + code + "', rate=" + rate + "}";
        }
    }
}
