/*
 * Coordinates a frame-by-frame text tracker with a slower OCR engine. trackText releases, forces
 * OCR, or calls setFrame, which tracks the frame or starts OCR based on the tracker's latest
 * feedback when autoRestartOCR is on. callOcr starts tracker recording, copies the frame into
 * lastBitmap and runs OCR on a single-thread executor. The callback feeds recognized text back to
 * the tracker with that bitmap, clears isOCRWorking and allows the next OCR 300 ms later.
 * runTracking is synchronized, so tracker calls never overlap, and after release only the release
 * operation reaches the engine.
 */
package com.huawei.hms.mlkit.ocr.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.huawei.hms.mlkit.ocr.impl.text.Text;
import com.huawei.hms.mlkit.ocr.impl.tracking.TextTrackingParam;
import com.huawei.hms.mlkit.ocr.impl.tracking.TrackerState;
import com.huawei.hms.mlkit.ocr.impl.tracking.TrackingResult;
import com.huawei.hms.mlkit.ocr.impl.utils.VisionCallback;
import com.huawei.hms.mlkit.ocr.impl.utils.VisionImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public class OcrAndTracker {
    public static final String TAG = OcrAndTracker.class.getSimpleName();

    /**
     * When false, setFrame always tracks, and OCR starts only through forceOcr.
     */
    public boolean autoRestartOCR = true;

    /**
     * Holds the config of the latest callOcr call; callOcr is the only writer.
     */
    public AtomicReference<TextTrackingParam> config = new AtomicReference<>();

    /**
     * Set by updateState from the last feedback, or to UNKNOW when there is none.
     */
    public TrackerState trackerState = null;

    /**
     * True from callOcr until the OCR callback reports a result or an error; it blocks both
     * forceOcr and automatic OCR.
     */
    public volatile boolean isOCRWorking = false;

    /**
     * Once true, runTracking rejects every operation except tracker_release.
     */
    public volatile boolean released = false;

    public boolean needToOCR = false;

    /**
     * Earliest time in ms when automatic OCR may start. The initial 0 lets the first check pass,
     * Long.MAX_VALUE blocks it while OCR runs, and a result sets it to now plus OCR_MIN_TIME_GAP.
     */
    public volatile long nextOCRTimeStamp = 0;

    public static final long OCR_MIN_TIME_GAP = 300;

    /**
     * Tracker output of the most recent runTracking call, from any caller; setFrame decides from
     * it.
     */
    public volatile TrackingResult latestTrackerFeedback = null;

    /**
     * Copy of the frame last sent to OCR. The result callback tracks against it, and it is
     * recycled before being replaced or on release.
     */
    public Bitmap lastBitmap = null;

    public TrackingEngine trackingEngine;

    public FocusShootOCREngine ocrEngine;

    /**
     * Created once on the first callOcr call and reused afterwards.
     */
    public VisionCallback<Text> mTextVisionCallback = null;

    /**
     * A single worker, so OCR jobs run one at a time in submission order.
     */
    public ExecutorService ocrExecutor = Executors.newSingleThreadExecutor();

    public OcrAndTracker(Context context, FocusShootOCREngine engine, boolean autoRestartOCR) {
        ocrEngine = engine;
        trackingEngine = new TrackingEngine();
        trackingEngine.init();
        this.autoRestartOCR = autoRestartOCR;
    }

    /**
     * Returns the tracker's code for starting to record images, not an OCR result, because OCR
     * finishes later through the callback.
     */
    private int callOcr(final VisionImage image, final TextTrackingParam config, TrackingResult res) {
        int ret = runTracking(image, res, "tracker_start_recording_images");
        isOCRWorking = true;
        nextOCRTimeStamp = Long.MAX_VALUE;

        Bitmap srcBmp = image.getBitmap();
        if (lastBitmap != null) {
            lastBitmap.recycle();
            lastBitmap = null;
        }
        lastBitmap = srcBmp.copy(srcBmp.getConfig(), true);
        this.config.set(config);
        initTextVisionCallback();
        final VisionImage visionImage = VisionImage.fromBitmap(lastBitmap);
        final int language = config.getLanguage();
        // The Thread serves only as a Runnable: the executor calls its run() on its own worker and
        // never starts it.
        Thread runnable = new Thread(new Runnable() {
            @Override
            public void run() {
                ocrEngine.run(visionImage, language, mTextVisionCallback);
            }
        });
        ocrExecutor.submit(runnable);
        return ret;
    }

    /**
     * Returns OCR only when updateState finds OCR needed and nextOCRTimeStamp has passed;
     * otherwise it returns TRACK and never IDEL.
     */
    private MovementDecision decideMovement(TrackingResult feedback) {
        updateState(feedback);
        if (!needToOCR) {
            return MovementDecision.TRACK;
        } else {
            if (!isTimeThresholdAllowToOCR()) {
                return MovementDecision.TRACK;
            } else {
                return MovementDecision.OCR;
            }
        }
    }

    private void initTextVisionCallback() {
        if (mTextVisionCallback != null) {
            return;
        }
        mTextVisionCallback = new VisionCallback<Text>() {
            @Override
            public void onResult(Text result) {
                // Example: a result at t = 1000 allows automatic OCR only once the clock passes
                // 1300.
                nextOCRTimeStamp = System.currentTimeMillis() + OCR_MIN_TIME_GAP;
                TrackingResult ret = new TrackingResult();
                ret.setTrackingObject(result);
                // The finally block clears isOCRWorking even if tracking throws; otherwise forced
                // and automatic OCR would stay blocked.
                try {
                    runTracking(VisionImage.fromBitmap(lastBitmap), ret, "tracker_update_detect_result");
                } finally {
                    isOCRWorking = false;
                }
            }

            @Override
            public void onError(int errCode) {
                // Stop recording takes no frame, and it is one of only two operations that accept
                // a null frame.
                isOCRWorking = false;
                TrackingResult ret = new TrackingResult();
                runTracking(null, ret, "tracker_stop_recording");
            }

            /**
             * progress callback, ignored here.
             *
             * @param process progress value
             */
            @Override
            public void onProcessing(float process) {
            }
        };
    }

    private boolean isTimeThresholdAllowToOCR() {
        return nextOCRTimeStamp < System.currentTimeMillis();
    }

    /**
     * True only when no OCR is running and the state is not one of the three listed below; UNKNOW
     * and any other state give true.
     */
    private boolean needToOCRByTrackingState() {
        if (isOCRWorking) {
            return false;
        }
        switch (trackerState) {
            case WAITING_OCR_RESULT:
                return false;
            case TRACKING_WORKING:
                return false;
            case TRACKING_NO_RESULT_YET:
                return false;
            default:
                return true;
        }
    }

    /**
     * Returns 200 when released (except for release) or when the operation is unknown, and the
     * engine's code otherwise. The frame is copied as an immutable bitmap, so it must be non-null
     * for update, record and track.
     */
    private synchronized int runTracking(VisionImage frame, TrackingResult feedback, String operator) {
        if (released && !"tracker_release".equals(operator)) {
            return 200;
        }
        TrackingResult ret = new TrackingResult();
        VisionImage sampledFrame;
        Text oldRes;
        switch (operator) {
            case "tracker_update_detect_result":
                // Only the update operation passes recognized text to the engine, taken from
                // feedback built in the result callback.
                oldRes = feedback == null ? null : feedback.getTrackingObject();
                Bitmap bitmap = frame.getBitmap();
                sampledFrame = VisionImage.fromBitmap(bitmap.copy(bitmap.getConfig(), false));
                break;
            case "tracker_start_recording_images":
            case "tracker_track":
                bitmap = frame.getBitmap();
                sampledFrame = VisionImage.fromBitmap(bitmap.copy(bitmap.getConfig(), false));
                oldRes = null;
                break;
            case "tracker_stop_recording":
            case "tracker_release":
                sampledFrame = null;
                oldRes = null;
                break;
            default:
                return 200;
        }
        // Call tracker to process the frame;
        int ret1 = trackingEngine.run(sampledFrame, oldRes, operator, ret);
        // Stored even when feedback is null, so setFrame also sees results produced by the OCR
        // callback.
        latestTrackerFeedback = ret;
        if (feedback != null) {
            feedback.setTrackingResult(ret);
        }
        return ret1;
    }

    /**
     * Tracks until some tracker output exists, then lets decideMovement choose; IDEL maps to 0 and
     * an unknown decision to 200.
     */
    private int setFrame(final VisionImage frame, final TextTrackingParam config, final TrackingResult feedback) {
        final boolean decideOwn = autoRestartOCR;
        if (!decideOwn) {
            return runTracking(frame, feedback, "tracker_track");
        } else {
            MovementDecision movement = MovementDecision.TRACK;
            if (latestTrackerFeedback != null) {
                movement = decideMovement(latestTrackerFeedback);
            }
            switch (movement) {
                case TRACK:
                    return runTracking(frame, feedback, "tracker_track");
                case OCR:
                    return callOcr(frame, config, feedback);
                case IDEL:
                    return 0;
                default:
                    return 200;
            }
        }
    }

    /**
     * Must run before needToOCR is read, because it recomputes both trackerState and needToOCR.
     */
    private void updateState(TrackingResult feedback) {
        if (feedback == null) {
            trackerState = TrackerState.UNKNOW;
        } else {
            trackerState = feedback.getTrackerState();
            String s = "Tracking State " + TrackerState.trackerStateToString(trackerState);
        }
        needToOCR = needToOCRByTrackingState();
        String s = "needToOCR: " + needToOCR;
    }

    /**
     * forced to call the OCR directly
     *
     * @param frame    Image data
     * @param feedback Tracking Results
     * @param config   configs
     * @return return some flags, which mean success or failed.
     */
    public int forceOcr(VisionImage frame, TrackingResult feedback, TextTrackingParam config) {
        // 2002 means an OCR job is still running; otherwise OCR starts and 0 is returned whatever
        // code callOcr got from the tracker.
        if (isOCRWorking) {
            return 2002;
        }
        callOcr(frame, config, feedback);
        return 0;
    }

    /**
     * prepare the tracking engine
     */
    public int prepare() {
        return trackingEngine.prepare();
    }

    /**
     * release the resources
     */
    public int release(VisionImage image, TrackingResult trackingResult) {
        // Set before the release call, so later runTracking calls from OCR callbacks return 200
        // without touching the engine.
        released = true;
        int ret = runTracking(image, trackingResult, "tracker_release");
        // The bitmap is left alone while OCR is working, since a running job may still be using
        // it.
        if (lastBitmap != null && !lastBitmap.isRecycled() && !isOCRWorking) {
            lastBitmap.recycle();
        }
        // The executor accepts no new jobs, but already submitted ones still run.
        ocrExecutor.shutdown();
        return ret;
    }

    /**
     * track method
     *
     * @param image    image to be tracked on.
     * @param feedback feedback from tracking engine
     * @param config   tracking params
     * @return state
     */
    public int trackText(VisionImage image, TrackingResult feedback, TextTrackingParam config) {
        // Returns 201 for a missing engine or config; release, then forced OCR, take priority over
        // per-frame handling.
        if (null == ocrEngine || null == config) {
            Log.e(TAG, " TextDetector or tracking parameter is null");
            return 201;
        }
        if (0 != config.getTrackingRelease()) {
            return release(image, feedback);
        }
        if (0 != config.getIsForceOcr()) {
            int ret = forceOcr(image, feedback, config);
            if (ret == 2002) {
                Log.e(TAG, "ocr is working, cannot process now");
                return 2002;
            } else {
                return ret;
            }
        } else {
            return setFrame(image, config, feedback);
        }
    }

    /**
     * decideMovement never produces IDEL; setFrame maps it to 0.
     */
    public enum MovementDecision {
        IDEL,
        TRACK,
        OCR
    }
}
