package com.huawei.hms.mlkit.ocr.impl.tracking;

/**
 * per-frame tracking parameters: the OCR language, and the flags (non-zero = set) that force an OCR
 * run or release the tracker.
 */
public class TextTrackingParam {
    public final int language;
    public final int isForceOcr;
    public final int trackingRelease;

    public TextTrackingParam(int language, int isForceOcr, int trackingRelease) {
        this.language = language;
        this.isForceOcr = isForceOcr;
        this.trackingRelease = trackingRelease;
    }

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
