// Stands in for libsmart_cropper.so, the native part of SmartCropper: a Robolectric shadow whose nine methods do the scans, crops and filters in Java (pixel work in CropperImageOps).
package me.pqpo.smartcropperlib;

import android.graphics.Bitmap;
import android.graphics.Point;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Implements SmartCropper's native methods. Robolectric runs these in place of the natives once
 * SmartCropper is instrumented and this class is listed as a shadow; the System.loadLibrary call in
 * SmartCropper's static initializer is a no-op for instrumented classes.
 */
@DoNotInstrument
@Implements(SmartCropper.class)
public class ShadowSmartCropper {

    /** Document corners (top-left, top-right, bottom-right, bottom-left); the whole image if none. */
    @Implementation
    protected static void nativeScan(Bitmap srcBmp, Point[] srcPoints, boolean needPreResize) {
        int w = srcBmp.getWidth();
        int h = srcBmp.getHeight();
        int[] quad = CropperImageOps.scanDocument(pixels(srcBmp), w, h, needPreResize);
        if (quad == null) {
            quad = new int[]{0, 0, w, 0, w, h, 0, h};
        }
        fill(srcPoints, quad);
    }

    @Implementation
    protected static int nativeScanBigImage(Bitmap srcBmp, Point[][] srcPoints) {
        return fillAll(srcPoints, CropperImageOps.scanTextBlocks(pixels(srcBmp), srcBmp.getWidth(),
                srcBmp.getHeight(), srcPoints.length));
    }

    @Implementation
    protected static int nativeScanColumnImage(Bitmap srcBmp, Point[][] srcPoints) {
        return fillAll(srcPoints, CropperImageOps.scanColumns(pixels(srcBmp), srcBmp.getWidth(),
                srcBmp.getHeight(), srcPoints.length));
    }

    @Implementation
    protected static Bitmap nativeDocOptimization(Bitmap bitmap, int style, int bright) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        return bitmap(CropperImageOps.docOptimization(pixels(bitmap), w, h, style, bright), w, h);
    }

    /** Perspective crop of the four points to outWidth x outHeight, then the filter style. */
    @Implementation
    protected static Bitmap nativeCrop(Bitmap srcBitmap, Point[] srcPoints, int outWidth, int outHeight, int style, int bright) {
        if (srcBitmap == null || srcPoints == null || srcPoints.length < 4 || outWidth <= 0 || outHeight <= 0) {
            return null;
        }
        double[] quad = new double[8];
        for (int i = 0; i < 4; i++) {
            quad[i * 2] = srcPoints[i].x;
            quad[i * 2 + 1] = srcPoints[i].y;
        }
        int[] out = CropperImageOps.perspectiveCrop(pixels(srcBitmap), srcBitmap.getWidth(), srcBitmap.getHeight(),
                quad, outWidth, outHeight);
        if (style != SmartCropper.FILTER_STYLE_NORMAL || bright > 0) {
            out = CropperImageOps.docOptimization(out, outWidth, outHeight, style, bright);
        }
        return bitmap(out, outWidth, outHeight);
    }

    /** Corners from an edge map, in a 256 x 256 space; srcPoints stays empty when none are found. */
    @Implementation
    protected static void nativeScanHed(Bitmap bitmap, Point[] srcPoints) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] quad = CropperImageOps.scanEdgeMap(CropperImageOps.luminance(pixels(bitmap)), w, h);
        if (quad == null) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            quad[i * 2] = Math.round(quad[i * 2] * 256f / w);
            quad[i * 2 + 1] = Math.round(quad[i * 2 + 1] * 256f / h);
        }
        fill(srcPoints, quad);
    }

    /** Corners from an edge probability map of width x height floats, in its own pixels. */
    @Implementation
    protected static void nativeHEDScan(float[] data, int width, int height, Point[] outPoints) {
        int[] quad = CropperImageOps.scanEdgeMap(CropperImageOps.floatsToGray(data, width, height), width, height);
        if (quad != null) {
            fill(outPoints, quad);
        }
    }

    @Implementation
    protected static void nativeFloatArrayToBitmap(float[] srcBuffer, Bitmap destResult) {
        int w = destResult.getWidth();
        int h = destResult.getHeight();
        destResult.setPixels(CropperImageOps.floatsToArgb(srcBuffer, w * h), 0, w, 0, 0, w, h);
    }

    @Implementation
    protected static void nativeBitmapToFloatArray(Bitmap bitmap, float[] destBuffer) {
        CropperImageOps.argbToFloats(pixels(bitmap), destBuffer);
    }

    private static int[] pixels(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        return px;
    }

    private static Bitmap bitmap(int[] px, int w, int h) {
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    private static void fill(Point[] points, int[] quad) {
        for (int i = 0; i < 4 && i < points.length; i++) {
            points[i] = new Point(quad[i * 2], quad[i * 2 + 1]);
        }
    }

    private static int fillAll(Point[][] points, int[][] quads) {
        for (int i = 0; i < quads.length; i++) {
            if (points[i] == null || points[i].length < 4) {
                points[i] = new Point[4];
            }
            fill(points[i], quads[i]);
        }
        return quads.length;
    }
}
