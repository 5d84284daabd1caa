// Stand-in for Huawei ML Kit's MLApplication (com.huawei.hms:ml-computer-vision-ocr, Huawei's repository only): holds the cloud API key.
package com.huawei.hms.mlsdk.common;

public class MLApplication {
    private static final MLApplication INSTANCE = new MLApplication();

    public static MLApplication getInstance() {
        return INSTANCE;
    }

    /** No cloud service is reached, so the key is not kept. */
    public void setApiKey(String apiKey) {
    }
}
