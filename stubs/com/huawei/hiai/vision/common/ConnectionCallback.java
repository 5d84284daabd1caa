// Stand-in for Huawei HiAI's ConnectionCallback (com.huawei.hiai.vision, device engine of Huawei phones, not on Maven Central): told whether the vision service connected.
package com.huawei.hiai.vision.common;

public interface ConnectionCallback {

    void onServiceConnect();

    void onServiceDisconnect();
}
