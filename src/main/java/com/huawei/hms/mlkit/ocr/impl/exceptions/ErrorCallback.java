package com.huawei.hms.mlkit.ocr.impl.exceptions;

/**
 * notified by ExceptionHandler when an internal error occurs.
 */
public interface ErrorCallback {
    void onError();
}
