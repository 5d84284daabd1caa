/*
 * Holds the WeChat Pay data that the server returns inside WxpayInfo. processWxpay on the VIP page
 * reads each getter once and copies the value into the SDK request.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * 微信支付下单参数，原样填入 SDK 的 PayReq。
 */
public class Wxpay implements Serializable {
    public static final long serialVersionUID = 1L;
    public String appid;
    public String partnerid;
    public String prepayid;
    public String packageValue;
    public String noncestr;
    public long timestamp;
    public String sign;

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getPackageValue() {
        return packageValue;
    }

    public String getNoncestr() {
        return noncestr;
    }

    /**
     * This is kept as a number. The VIP page turns it into the String field PayReq.timeStamp, so
     * 1700000000 becomes "1700000000".
     */
    public long getTimestamp() {
        return timestamp;
    }

    public String getSign() {
        return sign;
    }

    @Override
    public String toString() {
        // The sign field is left out, so printing this object never shows the signature.
        return "Wxpay{" +
                "appid='" + appid + '\'' +
                ", partnerid='" + partnerid + '\'' +
                ", prepayid='" + prepayid + '\'' +
                ", packageValue='" + packageValue + '\'' +
                ", noncestr='" + noncestr + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
