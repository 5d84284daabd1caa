/*
 * Tracks the text lines and words of one recognised frame across later camera frames with a native
 * tracker. The initial FrameInfo provides the seed: the first track() call builds the native
 * tracker from its half-size bitmap, its line rectangles scaled by 0.5 and its flattened word
 * corner points. Each later call blocks until the TrackingFrameBuffer yields a frame and updates
 * the tracker with that frame's half-size bitmap. It then splits the output into line rectangles
 * and word points, scales the rectangles by 2 and stores a new FrameInfo as the buffer's result.
 * The monitor makes track() and shutdown() exclusive, and nativeTrackerAddress records whether a
 * native tracker is live.
 */
package com.huawei.hms.mlkit.ocr.impl;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import com.huawei.hms.mlkit.ocr.impl.datastructure.FrameInfo;
import com.huawei.hms.mlkit.ocr.impl.datastructure.OcrImage;
import com.huawei.hms.mlkit.ocr.impl.datastructure.OcrRotatedRect;
import com.huawei.hms.mlkit.ocr.impl.datastructure.OcrTextBlock;
import com.huawei.hms.mlkit.ocr.impl.datastructure.OcrTextElement;
import com.huawei.hms.mlkit.ocr.impl.datastructure.OcrTextLine;
import com.huawei.hms.mlkit.ocr.impl.datastructure.TrackingFrameBuffer;
import com.huawei.hms.mlkit.ocr.impl.exceptions.TrackingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class Tracker {
    public static final String TAG = "Tracker";

    public final FrameInfo initialFrameInfo;

    /**
     * True from just before track() waits on the frame buffer until a frame is returned; if the
     * wait is interrupted it stays true.
     */
    public volatile boolean isBlockedByTakingImage;

    /**
     * Once set, every track() call returns true at once without touching the buffer or the native
     * tracker.
     */
    public volatile boolean setBlock;

    public final Object monitor;

    public final NativeTracker nativeTracker;

    /**
     * -1 before start(), the native handle (zero or more) while live, and -2 after stop(); track()
     * restarts the tracker on any negative value.
     */
    public long nativeTrackerAddress;

    public final TrackingFrameBuffer trackingFrameBuffer;

    /**
     * Holds the frame being processed inside track() and is null between calls.
     */
    public AtomicReference<OcrImage> ocrImageAtomic;

    public boolean isTrackingFailure;

    public Tracker(FrameInfo initFrameInfo, TrackingFrameBuffer trackingFrameBuffer) {
        nativeTrackerAddress = -1;
        ocrImageAtomic = new AtomicReference<>();
        isTrackingFailure = false;
        monitor = new Object();
        isBlockedByTakingImage = false;
        setBlock = false;
        // Pins the initial image for the tracker's lifetime; stop() releases this hold with
        // reduceUsedCounter().
        initFrameInfo.getOcrImage().addUsedCounter();
        this.initialFrameInfo = initFrameInfo;
        this.trackingFrameBuffer = trackingFrameBuffer;
        this.nativeTracker = new NativeTracker();
    }

    public void addFrame(OcrImage ocrImage) {
        trackingFrameBuffer.addFrame(ocrImage);
    }

    public FrameInfo getFrameOut() {
        return trackingFrameBuffer.getResult();
    }

    public int getQueueSize() {
        return trackingFrameBuffer.getQueueSize();
    }

    public long getTrackerID() {
        return nativeTrackerAddress;
    }

    public boolean getTrackingFailure() {
        return isTrackingFailure;
    }

    public boolean hasInsufficientCoverage() {
        // The coverage value the engine reports for this tracker is compared with 0.35, so, for
        // example, 0.30 counts as insufficient and 0.40 does not.
        return FocusShootOCREngine.getCoverageLeft(nativeTrackerAddress) < 0.35;
    }

    public boolean isBlockedByTakingImage() {
        return isBlockedByTakingImage;
    }

    public void setBlockTakeImage() {
        this.setBlock = true;
    }

    public void setTrackingFailure(boolean isTrackingFailure) {
        this.isTrackingFailure = isTrackingFailure;
    }

    public void shutdown() {
        shutdown(initialFrameInfo);
    }

    private void start() throws TrackingException {
        Bitmap halfSizeBitmap = initialFrameInfo.getOcrImage().getHalfSizeBitmap();
        OcrTextBlock ocrTextBlock = initialFrameInfo.getTextBlock();
        // The tracker runs on half-size bitmaps, so the seed rectangles are halved to match;
        // track() doubles its output back.
        OcrRotatedRect[] scaleAllRects =
                GeometryUtils.scaleAllRects(ocrTextBlock.getMinAreaRects(), 0.5f);
        ArrayList<Float> arrayList = new ArrayList<>();
        float[] initRects = GeometryUtils.rotatedRectsToFlat(scaleAllRects);
        OcrTextLine[] textLineList = ocrTextBlock.getTextLines();
        // flatten the corner points of every word as x, y pairs
        for (OcrTextLine ocrTextLine : textLineList) {
            List<OcrTextElement> elements = ocrTextLine.getElements();
            for (OcrTextElement ocrElements : elements) {
                for (PointF center : ocrElements.getCornerPoints()) {
                    arrayList.add(center.x);
                    arrayList.add(center.y);
                }
            }
        }
        // Unboxes the collected coordinates into the float array that the native call takes; a
        // word with four corner points adds eight values.
        float[] wordsPointLocations = new float[arrayList.size()];
        for (int wordsIndex = 0; wordsIndex < arrayList.size(); wordsIndex++) {
            wordsPointLocations[wordsIndex] = arrayList.get(wordsIndex);
        }
        Log.e(TAG, "track word locations is " + wordsPointLocations.length);
        nativeTrackerAddress =
                nativeTracker.initializeTracker(halfSizeBitmap, initRects, wordsPointLocations);
        // A negative handle means native initialisation failed, and the thrown exception ends the
        // tracking loop.
        if (nativeTrackerAddress < 0) {
            throw new TrackingException("Failed to initialized tracker");
        }
    }

    private void stop() {
        if (nativeTrackerAddress >= 0) {
            // Returns buffered frames and the initial image hold before the native tracker is
            // freed, and only when a tracker is live, so repeated calls release nothing twice.
            trackingFrameBuffer.releaseAll();
            initialFrameInfo.getOcrImage().reduceUsedCounter();
            nativeTracker.releaseTracker(nativeTrackerAddress);
            nativeTrackerAddress = -2;
        }
    }


    public boolean track() throws TrackingException {
        if (setBlock) {
            return true;
        }
        // Set before the monitor is taken so that shutdown() can see a caller that is about to
        // wait for a frame and feed it one.
        isBlockedByTakingImage = true;
        synchronized (monitor) {
            if (nativeTrackerAddress < 0) {
                start();
            }
            ocrImageAtomic.set(null);
            OcrImage ocrImage = null;
            try {
                ocrImage = trackingFrameBuffer.getImage();
                isBlockedByTakingImage = false;
            } catch (InterruptedException e) {
                Log.e(TAG, "Tracker was interrupted");
            }
            ocrImageAtomic.set(ocrImage);
            // A null frame from an interrupted or empty wait tears the tracker down and reports
            // false.
            if (null == ocrImageAtomic.get()) {
                Log.e(TAG, "ocrImageAtomic.get() is null");
                stop();
                return false;
            }
            // Frames whose size differs from the initial image are consumed without producing a
            // result.
            if (ocrImageAtomic.get().getHeight() == (initialFrameInfo.getOcrImage().getHeight())
                    && ocrImageAtomic.get().getWidth() == (initialFrameInfo.getOcrImage().getWidth())) {
                Bitmap halfRotatedBitmap = ocrImageAtomic.get().getHalfSizeBitmap();
                float[] outputTensor = nativeTracker.updateTracker(nativeTrackerAddress, halfRotatedBitmap);
                OcrTextBlock ocrTextBlock = initialFrameInfo.getTextBlock();
                // each rotated rect is stored as 5 floats
                float[] outputTensorLocation = Arrays.copyOfRange(outputTensor, 0, ocrTextBlock.getTextLines().length
                        * 5);
                float[] realWordsPointLocations =
                        Arrays.copyOfRange(outputTensor, outputTensorLocation.length, outputTensor.length);
                OcrRotatedRect[] returnOcrRotatedRect = new OcrRotatedRect[outputTensorLocation.length / 5];
                for (int i = 0; i < returnOcrRotatedRect.length; i++) {
                    int rectBeginIndex = i * 5;
                    int rectEndIndex = rectBeginIndex + 5;
                    returnOcrRotatedRect[i] =
                            new OcrRotatedRect(Arrays.copyOfRange(outputTensorLocation, rectBeginIndex, rectEndIndex));
                }
                // Doubles the half-scale coordinates back to full image size before the result is
                // published.
                OcrRotatedRect[] scaledOcrRotatedRect =
                        GeometryUtils.scaleFlattenedRects(outputTensorLocation, 2);
                trackingFrameBuffer.setResult(new FrameInfo(ocrImageAtomic.get(), ocrTextBlock, scaledOcrRotatedRect,
                        realWordsPointLocations));
            }
            ocrImageAtomic.set(null);
        }
        return true;
    }

    public void shutdown(FrameInfo originFrameInfo) {
        setBlock = true;
        // feed a frame so that a tracker waiting for an image is released
        if (isBlockedByTakingImage && trackingFrameBuffer.getQueueSize() == 0) {
            addFrame(originFrameInfo.getOcrImage());
        }
        // Taking the monitor waits for any running track() to finish, which the frame fed above
        // makes possible.
        synchronized (monitor) {
            if (nativeTrackerAddress >= 0) {
                stop();
            }
        }
    }
}
