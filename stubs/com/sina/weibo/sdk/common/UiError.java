// Stand-in for the Weibo SDK's UiError (io.github.sinaweibosdk:core, proprietary, native libraries for Android ABIs only): why a share failed.
package com.sina.weibo.sdk.common;

public class UiError {
    public final int errorCode;
    public final String errorMessage;
    public final String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
