/*
 * Reads only the resultStatus entry from the raw result map. A null map or a missing key leaves
 * resultStatus null.
 */
package com.melvivo.baimiao.domain;

import java.util.Map;

/**
 * 支付宝 SDK payV2 返回的结果。resultStatus 为 "9000" 表示支付成功。
 */
public class AliPayResult {
    public String resultStatus;

    public AliPayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "}";
    }
}
