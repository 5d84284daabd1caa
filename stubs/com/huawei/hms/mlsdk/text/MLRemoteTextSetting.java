// Stand-in for Huawei ML Kit's MLRemoteTextSetting (com.huawei.hms:ml-computer-vision-ocr, Huawei's repository only): options of the cloud text analyzer.
package com.huawei.hms.mlsdk.text;

/**
 * The stand-in analyzer reads no options, so none are kept.
 */
public class MLRemoteTextSetting {

    public static class Factory {

        public Factory setTextDensityScene(int textDensityScene) {
            return this;
        }

        public Factory setBorderType(String borderType) {
            return this;
        }

        public MLRemoteTextSetting create() {
            return new MLRemoteTextSetting();
        }
    }
}
