/*
 * Controls when camera frames reach the tracking loop and turns its output into a tracker state.
 * track() forwards frames only after startRecordingImages() sets sendImage, and the first frame
 * fixes the image size used for movement limits. updateDetectResult() starts tracking from an OCR
 * result. getTrackingResult() pulls the loop's latest output and caches it together with an
 * availability flag. getTrackerState() derives a state from these flags and the cached result, so
 * callers poll the result before the state.
 */
package com.huawei.hms.mlkit.ocr.impl;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import com.huawei.hms.mlkit.ocr.impl.datastructure.FrameInfo;
import com.huawei.hms.mlkit.ocr.impl.datastructure.OcrImage;
import com.huawei.hms.mlkit.ocr.impl.datastructure.OcrRotatedRect;
import com.huawei.hms.mlkit.ocr.impl.datastructure.OcrSize;
import com.huawei.hms.mlkit.ocr.impl.datastructure.OcrTextLine;
import com.huawei.hms.mlkit.ocr.impl.exceptions.TrackingException;
import com.huawei.hms.mlkit.ocr.impl.tracking.TrackerState;

public class TrackingController {
    public static final String TAG = "TrackingController";

    /**
     * Cleared by stopRecordingImages(), release() and updateDetectResult(), while sendImage stays
     * true until release().
     */
    public volatile boolean isRecordingImageStarted;

    public volatile boolean isOcrResultUpdated;

    public TrackingLoop trackingLoop;

    public int imageHeight;

    public int imageWidth;

    public FrameInfo latestTrackedFrameInfo;

    public boolean isFirstImage;

    public volatile boolean sendImage;

    public volatile boolean isTrackingResultAvailable;

    public TrackingController() {
        trackingLoop = new TrackingLoop();
        isRecordingImageStarted = false;
        isOcrResultUpdated = false;
        latestTrackedFrameInfo = null;
        isFirstImage = true;
        imageWidth = -1;
        imageHeight = -1;
        sendImage = false;
        isTrackingResultAvailable = false;
    }

    /**
     * Returns true when a line moved or changed size too much. The centre may move at most a
     * quarter of the longer image side: for 1920x1080 that is 480 pixels on either axis. Each size
     * ratio latest/new must lie between 1/2.4 and 2.4; widths 100 over 30 give more than 3 and
     * count as significant. A zero width or height in newResult counts as significant before any
     * division takes place.
     */
    private boolean checkTextLineSignificantVariation(OcrRotatedRect newResult,
        OcrRotatedRect latestResult) {
        PointF newTextLineCenter = newResult.center;
        PointF latestTextLineCenter = latestResult.center;
        int realImageWidth = this.imageWidth;
        int realImageHeight = this.imageHeight;
        int maxSide = realImageWidth > realImageHeight ? realImageWidth : realImageHeight;
        int maxMove = (int) (maxSide * 0.25);
        if (Math.abs(newTextLineCenter.x - latestTextLineCenter.x) > maxMove) {
            return true;
        }
        if (Math.abs(newTextLineCenter.y - latestTextLineCenter.y) > maxMove) {
            return true;
        }
        // size ratio must stay within 1 / 2.4 and 2.4
        OcrSize newTextLineSize = newResult.size;
        OcrSize latestTextLineSize = latestResult.size;

        if (newTextLineSize.getWidth() == 0) {
            return true;
        }
        double variationRate = latestTextLineSize.getWidth() / newTextLineSize.getWidth();
        if (variationRate > 2.4 || variationRate < 1 / 2.4) {
            return true;
        }
        if (newTextLineSize.getHeight() == 0) {
            return true;
        }
        variationRate = latestTextLineSize.getHeight() / newTextLineSize.getHeight();
        if (variationRate > 2.4 || variationRate < 1 / 2.4) {
            return true;
        }
        return false;
    }

    /**
     * Passes when at least half of the tracked lines keep their position and size. With 5 tracked
     * lines, 3 must pass, since 3 is at least 2.5. A missing tracked array counts as a pass. Text
     * lines are matched to tracked rectangles by index, over the tracked array's length.
     */
    private boolean checkTrackingVariationRate(FrameInfo frameInfo) {
        OcrRotatedRect[] latestResult = frameInfo.getTrackedLocations();
        if (latestResult == null) {
            Log.e(TAG,
                    "image " + getCurrentResultID() + " have null trackedLocations");
            return true;
        }
        OcrTextLine[] textLines = frameInfo.getTextBlock().getTextLines();
        int lineSize = frameInfo.getTrackedLocations().length;
        int moveValidCount = 0;
        for (int index = 0; index < lineSize; index++) {
            OcrTextLine originTextLine = textLines[index];
            OcrRotatedRect newTextLineRect = originTextLine.getMinAreaRect();
            OcrRotatedRect latestTextLineRect = frameInfo.getTrackedLocations()[index];
            // The tracked rectangle is passed as newResult and the detected line rectangle as
            // latestResult, so the size ratios are detected over tracked.
            if (!checkTextLineSignificantVariation(latestTextLineRect, newTextLineRect)) {
                moveValidCount++;
            }
        }
        double moveValidRate = 0.50;
        return moveValidCount >= frameInfo.getTrackedLocations().length * moveValidRate;
    }


    /**
     * States are checked in order: no frames sent yet, then no OCR result yet, then no polled
     * tracking output, then the variation and coverage checks on the last output from
     * getTrackingResult().
     */
    public TrackerState getTrackerState() {
        if (!sendImage) {
            return TrackerState.WAITING_RECORDING_IMAGES;
        } else {
            if (!isOcrResultUpdated) {
                return TrackerState.WAITING_OCR_RESULT;
            } else {
                if (latestTrackedFrameInfo == null) {
                    return TrackerState.TRACKING_NO_RESULT_YET;
                } else {
                    return checkTracking(latestTrackedFrameInfo);
                }
            }
        }
    }

    /**
     * Caches the polled frame for getTrackerState(), and marks a result as available only when it
     * has a non-empty rotated rectangle array.
     */
    public FrameInfo getTrackingResult() {
        FrameInfo newResultFrame = trackingLoop.getFrameOut();
        latestTrackedFrameInfo = newResultFrame;
        if (newResultFrame != null) {
            OcrRotatedRect[] rotateRectArray = newResultFrame.getRotatedRects();
            if (rotateRectArray == null) {
                isTrackingResultAvailable = false;
            } else if (rotateRectArray.length > 0) {
                isTrackingResultAvailable = true;
            } else {
                isTrackingResultAvailable = false;
            }
        } else {
            isTrackingResultAvailable = false;
        }
        return newResultFrame;
    }

    public boolean isTrackingResultAvailable() {
        return isTrackingResultAvailable;
    }

    /**
     * Gives -1 when the loop has no output or the output has no image; it is used only in log
     * messages.
     */
    private long getCurrentResultID() {
        FrameInfo frameOut = trackingLoop.getFrameOut();
        if (null == frameOut) {
            return -1;
        }
        if (null == frameOut.getOcrImage()) {
            return -1;
        }
        return trackingLoop.getFrameOut().getOcrImage().getImageID();
    }

    public void release() {
        isRecordingImageStarted = false;
        sendImage = false;
        trackingLoop.stopFramesAccumulation();
        trackingLoop.shutdown();
    }

    public boolean startRecordingImages() {
        isRecordingImageStarted = true;
        sendImage = true;
        trackingLoop.startFramesAccumulation();
        return true;
    }

    /**
     * Does nothing unless recording is active; sendImage is left true, so track() still forwards
     * frames to the loop.
     */
    public void stopRecordingImages() {
        if (!isRecordingImageStarted) {
            return;
        }
        isRecordingImageStarted = false;
        trackingLoop.stopFramesAccumulation();
    }

    public boolean track(Bitmap bitmap) {
        if (!sendImage) {
            return false;
        }
        if (isFirstImage) {
            isFirstImage = false;
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
        }
        OcrImage ocrImage = new OcrImage(bitmap);
        trackingLoop.addFrameToTrack(ocrImage);
        return true;
    }

    /**
     * isOcrResultUpdated is set only when the loop accepts the frame, so a failed start leaves the
     * state at WAITING_OCR_RESULT.
     */
    public boolean updateDetectResult(FrameInfo frameInfo) {
        isRecordingImageStarted = false;
        try {
            trackingLoop.startTracking(frameInfo);
            isOcrResultUpdated = true;
            return true;
        } catch (TrackingException e) {
            Log.e(TAG, "startTracking failed for image " + getCurrentResultID(), e);
            return false;
        }
    }

    /**
     * Variation is checked before coverage, so a result that fails both reports the significant
     * variation state.
     */
    private TrackerState checkTracking(FrameInfo frame) {
        boolean isTrackingPassVariation = checkTrackingVariationRate(frame);
        if (!isTrackingPassVariation) {
            return TrackerState.TRACKING_RESULT_BBOX_SIGNIFICANT_VARIATION;
        }
        boolean isCoverLessMargin = trackingLoop.hasInsufficientCoverage();
        if (isCoverLessMargin) {
            return TrackerState.TRACKING_RESULT_BBOX_MOVE_OUT_OF_SIGHT_LOT;
        }
        return TrackerState.TRACKING_WORKING;
    }
}
