package com.huawei.hms.mlkit.ocr.impl.exceptions;

import android.util.Log;

/**
 * Exception handler
 */
public class ExceptionHandler {
    public static final String TAG = "ExceptionHandler";

    /**
     * Static, so one callback serves every caller.
     */
    public static ErrorCallback errorCallback;

    /**
     * exception handle
     *
     * @param e the exception to handle
     */
    public static void handle(Exception e) {
        // The exception is not logged; the callback, if set, runs before the fixed message.
        if (errorCallback != null) {
            errorCallback.onError();
        }
        Log.e(TAG, "Internal error");
    }

    /**
     * set ErrorCallback
     *
     * @param cb callback notified on errors
     */
    public static void setErrorCallback(ErrorCallback cb) {
        errorCallback = cb;
    }
}
