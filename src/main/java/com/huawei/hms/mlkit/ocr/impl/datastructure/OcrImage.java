/*
 * Owns one frame bitmap and a lazily built half-size copy, and recycles both once a use counter
 * shows that no buffer holds the image. Buffers raise the counter with addUsedCounter and lower it
 * with reduceUsedCounter, which releases at zero. checkCanRelease frees an image that no buffer
 * counted at all. Reading a released bitmap does not fail: the getters log and substitute a blank
 * ARGB_8888 bitmap of the stored dimensions.
 */
package com.huawei.hms.mlkit.ocr.impl.datastructure;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.huawei.hms.mlkit.ocr.impl.Orientation;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * store single frame image information, space may be large.
 */
public class OcrImage {
    public static final String TAG = OcrImage.class.getSimpleName();
    public static final float HALF_SCALE = 0.50f;
    /**
     * Each constructor takes the current value as its ID and then increments it, so the first
     * image gets 0.
     */
    public static int imageIDGenerater = 0;

    public long imageID;
    public volatile boolean released;
    public volatile boolean releasedHalfSize;
    /**
     * Number of buffers currently holding this image; zero means its bitmaps may be recycled.
     */
    public AtomicInteger bufferedTimes;

    public AtomicReference< Bitmap > frameBmpAtomic;
    public AtomicReference< byte[] > frameDataAtomic;
    public AtomicReference< Bitmap > frameHalfSizeBmpAtomic;

    /**
     * Taken from the original bitmap and kept after release, so replacement bitmaps keep the
     * frame's dimensions.
     */
    public final int width;
    public final int height;

    public Orientation orientation = Orientation.ROTATE_0;
    public String inputLanguage = null;

    /**
     * Creates an image from a bitmap.
     *
     * @param bitmap bitmap.
     */
    public OcrImage(final Bitmap bitmap) {
        bufferedTimes = new AtomicInteger(0);
        frameBmpAtomic = new AtomicReference<>();
        frameDataAtomic = new AtomicReference<>();
        frameHalfSizeBmpAtomic = new AtomicReference<>();
        Objects.requireNonNull(bitmap);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        frameBmpAtomic.set(bitmap);

        imageID = imageIDGenerater++;
        String.format(Locale.ROOT, "image %d is created!", imageID);
    }

    /**
     * Puts in a blank bitmap and clears the flag, so the original pixels are lost but the caller
     * still receives a usable bitmap.
     */
    private void checkIfReleased() {
        if (released) {
            Log.e(TAG, "Attempting to access released Mat of OcrImage id is = " + imageID);

            Bitmap bitmap = Bitmap.createBitmap(width, height,
                                                Bitmap.Config.ARGB_8888);
            frameBmpAtomic.set(bitmap);

            released = false;
        }
    }

    private void checkIfReleasedHalfSize() {
        if (releasedHalfSize) {
            Log.e(TAG, "Attempting to access released half size Mat of OcrImage:" + imageID);
            // Sizes are truncated: a 101 by 75 frame gives a 50 by 37 replacement.
            Bitmap bitmap = Bitmap.createBitmap(((int) (width * 0.5f)), ((int) (height * 0.5f)),
                                                Bitmap.Config.ARGB_8888);
            frameHalfSizeBmpAtomic.set(bitmap);
            releasedHalfSize = false;
        }
    }

    private void release() {
        releaseFullSize();
        releaseHalfSize();
    }

    /**
     * increase the number of buffers.
     *
     * @return current buffer amount
     */
    public int addUsedCounter() {
        int times = bufferedTimes.incrementAndGet();
        String.format(Locale.ROOT, "image %d current useage %d is now add to a buffer!", imageID, times);
        return times;
    }

    /**
     * judge if buffers is empty, then release the memory.
     */
    public void checkCanRelease() {
        // Releases only when no buffer has counted the image, as for a frame that was passed along
        // but never stored.
        if (bufferedTimes.get() == 0) {
            String.format(Locale.ROOT, "image %d is now releaseing! due to direct no need to buffer", imageID);
            release();
        }
    }

    /**
     * Gets the full size image.
     *
     * @return image bitmap
     */
    public Bitmap getBitmap() {
        checkIfReleased();
        if (frameBmpAtomic.get() != null) {
            return frameBmpAtomic.get();
        }
        return frameBmpAtomic.get();
    }

    /**
     * Gets the half size image.
     *
     * @return half size of image
     */
    public Bitmap getHalfSizeBitmap() {
        checkIfReleasedHalfSize();
        // Built once from the full-size bitmap and then cached; a zero-sized source leaves it
        // null, and null is returned.
        if (frameHalfSizeBmpAtomic.get() == null) {
            Bitmap frameBmp = getBitmap();
            if (frameBmp.getWidth() > 0 && frameBmp.getHeight() > 0) {
                Matrix matrix = new Matrix();
                matrix.postScale(HALF_SCALE, HALF_SCALE);
                Bitmap halfBmp = Bitmap.createBitmap(frameBmp, 0, 0, frameBmp.getWidth(), frameBmp.getHeight(), matrix,
                                                           true);
                frameHalfSizeBmpAtomic.set(halfBmp);
            }
        }
        return frameHalfSizeBmpAtomic.get();
    }

    public int getHeight() {
        return height;
    }

    public long getImageID() {
        return imageID;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public int getWidth() {
        return width;
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isReleasedHalfSize() {
        return releasedHalfSize;
    }

    /**
     * decrease the number of buffers, releasing the image when it reaches zero.
     */
    public void reduceUsedCounter() {
        int times = bufferedTimes.decrementAndGet();
        // Release happens exactly when the count reaches zero. A count below zero means the image
        // was already released, so only an error is logged.
        if (times == 0) {
            String.format(Locale.ROOT, "image %d current useage %d is now releaseing!", imageID, times);
            release();
        } else if (times < 0) {
            Log.e(TAG, "image " + imageID + " current useage " + times + " is now releaseing! release again!");
        } else {
            String.format(Locale.ROOT, "image %d current useage %d reduced use by one", imageID, times);
        }
    }

    /**
     * decrease the number of buffers without releasing the image.
     */
    public void reduceUsedCounterNoRelease() {
        // Reaching zero here frees nothing; a later checkCanRelease releases the image.
        int times = bufferedTimes.decrementAndGet();
        String.format(Locale.ROOT, "image %d current useage %d "
                + "is not accept by a buffer, current moment will not release", imageID, times);
    }

    /**
     * release bitmap.
     */
    public void releaseFullSize() {
        // Guarded by the flag, so repeated calls recycle the bitmap only once; the same holds for
        // the half-size release.
        if (!released) {
            if (frameBmpAtomic.get() != null) {
                frameBmpAtomic.get().recycle();
                frameBmpAtomic.set(null);
            }
            released = true;
            String.format(Locale.ROOT, "OcrImage Mat released id is = %d", imageID);
        }
    }

    /**
     * release half size image.
     */
    public void releaseHalfSize() {
        if (!releasedHalfSize) {
            if (frameHalfSizeBmpAtomic.get() != null) {
                frameHalfSizeBmpAtomic.get().recycle();
                frameHalfSizeBmpAtomic.set(null);
            }
            releasedHalfSize = true;
            String.format(Locale.ROOT, "OcrImage Mat half size released id is = %d", imageID);
        }
    }
}
