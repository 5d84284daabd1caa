package com.huawei.hms.mlkit.ocr.impl.tracking;

/**
 * state of the tracker, read by OcrAndTracker to decide whether OCR may run.
 */
public enum TrackerState {
    UNKNOW,
    WAITING_RECORDING_IMAGES,
    WAITING_OCR_RESULT,
    TRACKING_NO_RESULT_YET,
    TRACKING_WORKING,
    TRACKING_RESULT_BBOX_SIGNIFICANT_VARIATION,
    TRACKING_RESULT_BBOX_MOVE_OUT_OF_SIGHT_LOT;

    /**
     * A null state reads as UNKNOW.
     */
    public static String trackerStateToString(TrackerState state) {
        return state == null ? UNKNOW.name() : state.name();
    }
}
