// Stand-in for Huawei HiAI's VisionCallback (com.huawei.hiai.vision, device engine of Huawei phones, not on Maven Central): the asynchronous answer of a vision engine.
package com.huawei.hiai.vision.common;

public interface VisionCallback<T> {

    void onError(int errorCode);
}
