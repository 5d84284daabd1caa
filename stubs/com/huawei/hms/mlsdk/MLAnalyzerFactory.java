// Stand-in for Huawei ML Kit's MLAnalyzerFactory (com.huawei.hms:ml-computer-vision-ocr, Huawei's repository only): makes analyzers; here the cloud text analyzer is tesseract too.
package com.huawei.hms.mlsdk;

import com.huawei.hms.mlsdk.text.MLRemoteTextSetting;
import com.huawei.hms.mlsdk.text.MLTextAnalyzer;

public class MLAnalyzerFactory {
    private static final MLAnalyzerFactory INSTANCE = new MLAnalyzerFactory();

    public static MLAnalyzerFactory getInstance() {
        return INSTANCE;
    }

    public MLTextAnalyzer getRemoteTextAnalyzer(MLRemoteTextSetting setting) {
        return new MLTextAnalyzer(null);
    }
}
