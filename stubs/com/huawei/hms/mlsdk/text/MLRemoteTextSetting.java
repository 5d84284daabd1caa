// Stand-in for Huawei ML Kit's MLRemoteTextSetting (com.huawei.hms:ml-computer-vision-ocr, Huawei's repository only): options of the cloud text analyzer.
package com.huawei.hms.mlsdk.text;

public class MLRemoteTextSetting {
    private final int textDensityScene;
    private final String borderType;

    private MLRemoteTextSetting(int textDensityScene, String borderType) {
        this.textDensityScene = textDensityScene;
        this.borderType = borderType;
    }

    public static class Factory {
        private int textDensityScene = 1;
        private String borderType = "ARC";

        public Factory setTextDensityScene(int textDensityScene) {
            this.textDensityScene = textDensityScene;
            return this;
        }

        public Factory setBorderType(String borderType) {
            this.borderType = borderType;
            return this;
        }

        public MLRemoteTextSetting create() {
            return new MLRemoteTextSetting(textDensityScene, borderType);
        }
    }
}
