package com.huawei.hms.mlkit.ocr.impl.tracking;

import com.huawei.hms.mlkit.ocr.impl.text.Text;

/**
 * what the tracking engine hands back: the tracked text, whether it is available, and the tracker
 * state.
 */
public class TrackingResult {
    public Text trackingObject = null;
    public boolean resultAvailable = false;
    public TrackerState trackerState = TrackerState.UNKNOW;

    public Text getTrackingObject() {
        return trackingObject;
    }

    public void setTrackingObject(Text trackingObject) {
        this.trackingObject = trackingObject;
    }

    public void setResultAvailable(boolean resultAvailable) {
        this.resultAvailable = resultAvailable;
    }

    public TrackerState getTrackerState() {
        return trackerState;
    }

    public void setTrackerState(TrackerState trackerState) {
        this.trackerState = trackerState;
    }

    /**
     * Copies every field of the given result; a null result leaves this one unchanged.
     */
    public void setTrackingResult(TrackingResult result) {
        if (result != null) {
            this.trackingObject = result.trackingObject;
            this.resultAvailable = result.resultAvailable;
            this.trackerState = result.trackerState;
        }
    }
}
