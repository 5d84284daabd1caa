package com.huawei.hms.mlkit.ocr.impl.tracking;

/**
 * per-frame tracking parameters: the OCR language, and the flags (non-zero = set) that force an OCR
 * run or release the tracker.
 */
public class TextTrackingParam {
    public int language;
    public int isForceOcr;
    public int trackingRelease;

    public int getLanguage() {
        return language;
    }

    public int getIsForceOcr() {
        return isForceOcr;
    }

    public int getTrackingRelease() {
        return trackingRelease;
    }
}
