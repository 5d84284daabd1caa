package com.huawei.hms.mlkit.ocr.impl.utils;

/**
 * result callback of an asynchronous engine run.
 *
 * @param <T> result type
 */
public interface VisionCallback<T> {
    void onResult(T result);

    void onError(int errCode);

    void onProcessing(float process);
}
