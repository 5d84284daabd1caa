/*
 * Order response: code and message, with value holding an Order whose status tells unpaid from
 * paid. value stays null unless it is set, so check it before reading the status.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * 订单返回：value 为订单，status 为 "created"（未支付）或 "paid"（已支付）。
 */
public class OrderInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    public int code;
    public String message;
    public Order value;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Order getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "OrderInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", value=" + value +
                '}';
    }
}
