package com.melvivo.baimiao.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 优惠券列表返回，按页加载。
 */
public class CouponInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    public int code;
    public String message;
    public ArrayList<Coupon> value;

    public CouponInfo() {
    }

    public CouponInfo(int code, String message, ArrayList<Coupon> value) {
        this.code = code;
        this.message = message;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<Coupon> getValue() {
        return value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setValue(ArrayList<Coupon> value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "CouponInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", value=" + value +
                '}';
    }

    /**
     * One coupon: its code and its rate (the price it applies to).
     */
    public static class Coupon implements Serializable {
        public String code;
        public double rate;

        public Coupon() {
        }

        public Coupon(String code, double rate) {
            this.code = code;
            this.rate = rate;
        }

        public String getCode() {
            return code;
        }

        public double getRate() {
            return rate;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setRate(double rate) {
            this.rate = rate;
        }

        @Override
        public String toString() {
            return "Coupon{code='" + code + "', rate=" + rate + "}";
        }
    }
}
