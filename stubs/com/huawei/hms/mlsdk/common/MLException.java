// Stand-in for Huawei ML Kit's MLException (com.huawei.hms:ml-computer-vision-ocr, Huawei's repository only): an analyzer failure with its error code.
package com.huawei.hms.mlsdk.common;

public class MLException extends Exception {
    public static final int INTERNAL = 2;

    private final int errCode;

    public MLException(String message, int errCode) {
        super(message);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
