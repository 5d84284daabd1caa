/*
 * Order-creation response: code and message at the top, with the order string nested one level
 * down in AlipayValue. Callers reach it through getValue().getAlipayStr(), and value stays null
 * unless it is set.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * 支付宝下单返回：value.alipayStr 为交给支付宝 SDK 的订单串。
 */
public class AlipayInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    public int code;
    public String message;
    public AlipayValue value;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public AlipayValue getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Printing value goes through AlipayValue.toString, which prints the order string in full.
        return "AlipayInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", value=" + value +
                '}';
    }

    public static class AlipayValue implements Serializable {
        public String alipayStr;

        public String getAlipayStr() {
            return alipayStr;
        }

        @Override
        public String toString() {
            return "AlipayValue{alipayStr='" + alipayStr + "'}";
        }
    }
}
