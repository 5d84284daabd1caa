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

    public AlipayInfo() {
    }

    public AlipayInfo(int code, String message, AlipayValue value) {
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

    public AlipayValue getValue() {
        return value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setValue(AlipayValue value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "AlipayInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", value=" + value +
                '}';
    }

    public static class AlipayValue implements Serializable {
        public String alipayStr;

        public AlipayValue() {
        }

        public AlipayValue(String alipayStr) {
            this.alipayStr = alipayStr;
        }

        public String getAlipayStr() {
            return alipayStr;
        }

        public void setAlipayStr(String alipayStr) {
            this.alipayStr = alipayStr;
        }

        @Override
        public String toString() {
            return "AlipayValue{alipayStr='" + alipayStr + "'}";
        }
    }
}
