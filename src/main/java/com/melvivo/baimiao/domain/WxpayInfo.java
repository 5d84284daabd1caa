/*
 * Holds a payment reply: a status code, a message and a value that pairs an Order with a Wxpay
 * object. Both the outer class and its inner WxpayValue implement Serializable. Because WxpayValue
 * is a non-static inner class, each instance keeps a reference to the WxpayInfo it was created
 * from.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * 微信支付信息
 */
public class WxpayInfo implements Serializable {
    /**
     * 序列号
     */
    public static final long serialVersionUID = 1L;

    public int code;
    public String message;
    public WxpayValue value;

    public WxpayInfo(int code, String message, WxpayValue value) {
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

    public WxpayValue getValue() {
        return value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setValue(WxpayValue value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "WxpayInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", value=" + value +
                '}';
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    /**
     * Default serialization of a WxpayValue also writes its enclosing WxpayInfo, reached through
     * the implicit outer reference, together with order and wxpay.
     */
    public class WxpayValue implements Serializable{

        public Order order;
        public Wxpay wxpay;

        public WxpayValue(Order order, Wxpay wxpay) {
            this.order = order;
            this.wxpay = wxpay;
        }

        public Order getOrder() {
            return order;
        }

        public Wxpay getWxpay() {
            return wxpay;
        }

        public void setOrder(Order order) {
            this.order = order;
        }

        public void setWxpay(Wxpay wxpay) {
            this.wxpay = wxpay;
        }

        @Override
        public String toString() {
            // Delegates to the toString of order and wxpay, printing null for either one when it
            // is unset.
            return "WxpayValue{" +
                    "order=" + order +
                    ", wxpay=" + wxpay +
                    '}';
        }
    }
}
