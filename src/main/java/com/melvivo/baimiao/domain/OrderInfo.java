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

    public OrderInfo() {
    }

    public OrderInfo(int code, String message, Order value) {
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

    public Order getValue() {
        return value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setValue(Order value) {
        this.value = value;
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
