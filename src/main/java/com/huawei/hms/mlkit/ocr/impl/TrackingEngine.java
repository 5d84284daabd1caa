/*
 * Dispatches string commands from run() to a lazily created TrackingController and reports
 * tracking output and tracker state in the caller's TrackingResult. run() first checks the library
 * flag and the command, then creates a controller if none exists. It records frames, passes OCR
 * results, stops recording or releases resources as the command requires. Except for release and a
 * rejected detect result, each handled call ends by polling the controller for its latest result
 * and state. It returns -4 when the library flag is false, 201 for a null command or a missing
 * bitmap, and 0 otherwise.
 */
package com.huawei.hms.mlkit.ocr.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.huawei.hms.mlkit.ocr.impl.datastructure.FrameInfo;
import com.huawei.hms.mlkit.ocr.impl.text.Text;
import com.huawei.hms.mlkit.ocr.impl.tracking.TrackerState;
import com.huawei.hms.mlkit.ocr.impl.tracking.TrackingResult;
import com.huawei.hms.mlkit.ocr.impl.utils.TrackingUtils;
import com.huawei.hms.mlkit.ocr.impl.utils.VisionImage;

public class TrackingEngine {
    public static final String TAG = "TrackingEngine";

    public static final String SO_PATH = "cv_lib_tracking.so";

    public static final String JNI_SO_NAME = "jni_tracking";

    public static final int ENGINE_VERSION = 1;

    public TrackingController trackingController;

    public static boolean isLoadJniLib;

    public TrackingEngine() {
        trackingController = null;
    }

    static {
        isLoadJniLib = true;
    }

    /**
     * getTrackingResult() must come first because isTrackingResultAvailable() and
     * getTrackerState() read the flag and frame it updates.
     */
    private TrackingResult buildFeedbackTrackingResult() {
        TrackingResult results = new TrackingResult();
        FrameInfo detectionResult = trackingController.getTrackingResult();
        boolean isResultAvailable = trackingController.isTrackingResultAvailable();
        results.setResultAvailable(isResultAvailable);
        if (isResultAvailable) {
            results.setTrackingObject(detectionResult.toText());
        }

        TrackerState trackerState = trackingController.getTrackerState();
        results.setTrackerState(trackerState);

        return results;
    }

    /**
     * Returns true for any non-null bitmap, even when the controller drops it because recording
     * has not started.
     */
    private boolean callTracking(Bitmap bitmap) {
        if (bitmap == null) {
            Log.e(TAG, "received image null!");
            return false;
        }
        trackingController.track(bitmap);

        return true;
    }

    /**
     * Dropping the controller means the next run() creates a fresh one; results are reset to the
     * not-available, waiting state.
     */
    private int releaseTrackingResources(TrackingResult results) {
        trackingController.release();
        trackingController = null;
        results.setResultAvailable(false);
        results.setTrackerState(TrackerState.WAITING_RECORDING_IMAGES);
        return 0;
    }

    /**
     * A null bitmap only stops recording, while an empty OCR text also releases the controller. In
     * both cases run() returns 0 without building feedback, and whether the controller accepted
     * the frame is not checked.
     */
    private boolean updateDetectResultSuccess(Bitmap rotatedBitmap, Text text, TrackingResult results) {
        if (rotatedBitmap == null) {
            trackingController.stopRecordingImages();
            return false;
        }
        boolean isOutputEmpty = TrackingUtils.isTextEmpty(text);
        if (isOutputEmpty) {
            Log.e(TAG, "tracking get empty result");
            trackingController.stopRecordingImages();
            releaseTrackingResources(results);
            return false;
        }
        FrameInfo frame = new FrameInfo(text, rotatedBitmap);
        trackingController.updateDetectResult(frame);

        return true;
    }

    public int init() {
        Log.i(TAG, "init is called");
        // The controller is created before the library check, so it exists even when -4 is
        // returned.
        trackingController = new TrackingController();
        if (!isLoadJniLib) {
            return -4;
        }
        return 0;
    }

    public int prepare() {
        Log.i(TAG, "prepare is called!");
        return 0;
    }

    public int run(VisionImage frame, Text text, String command, TrackingResult results) {
        if (!isLoadJniLib) {
            Log.e(TAG, "jni lib is not correctly loaded!");
            return -4;
        }
        if (command == null) {
            Log.e(TAG, "tracking control info is null");
            return 201;
        }
        if (trackingController == null) {
            trackingController = new TrackingController();
        }

        if (command.equals("tracker_track")) {
            if (frame == null || frame.getBitmap() == null) {
                Log.e(TAG, "input is null");
                return 201;
            }
            callTracking(frame.getBitmap());
        } else if (command.equals("tracker_update_detect_result")) {
            Log.i(TAG, "tracker state: ocr tracking update detect result");
            if (frame == null || frame.getBitmap() == null) {
                Log.e(TAG, "input is null");
                return 201;
            }
            boolean isDetectResultSuccess = updateDetectResultSuccess(frame.getBitmap(), text, results);
            if (!isDetectResultSuccess) {
                return 0;
            }
        } else if (command.equals("tracker_start_recording_images")) {
            Log.i(TAG, "tracker state: ocr tracking start recording images");
            if (frame == null || frame.getBitmap() == null) {
                Log.e(TAG, "input is null");
                return 201;
            }
            Bitmap bitmap = frame.getBitmap();
            trackingController.startRecordingImages();
            callTracking(bitmap);
        } else if (command.equals("tracker_stop_recording")) {
            Log.i(TAG, "ocr tracking stop recording");
            trackingController.stopRecordingImages();
        } else if (command.equals("tracker_release")) {
            Log.i(TAG, "ocr tracking release");
            return releaseTrackingResources(results);
        } else {
            // Unknown commands are only logged and still fall through to building feedback.
            Log.e(TAG, "ocr tracking received an unknown commend");
        }

        results.setTrackingResult(buildFeedbackTrackingResult());

        return 0;
    }

    public int unLoadModel() {
        return 0;
    }

    public int getVersion() {
        return ENGINE_VERSION;
    }
}
