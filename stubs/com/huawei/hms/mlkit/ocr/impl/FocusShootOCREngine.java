// Stand-in for the native side of Huawei ML Kit's focus-shoot OCR engine (its JNI library is not available): OCR goes to the ML Kit text analyzer stand-in (tesseract), geometry is done in Java.
package com.huawei.hms.mlkit.ocr.impl;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import com.huawei.hms.mlkit.ocr.impl.text.Text;
import com.huawei.hms.mlkit.ocr.impl.text.TextBlock;
import com.huawei.hms.mlkit.ocr.impl.text.TextElement;
import com.huawei.hms.mlkit.ocr.impl.text.TextLine;
import com.huawei.hms.mlkit.ocr.impl.utils.BitmapUtils;
import com.huawei.hms.mlkit.ocr.impl.utils.VisionCallback;
import com.huawei.hms.mlkit.ocr.impl.utils.VisionImage;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.text.MLText;
import com.huawei.hms.mlsdk.text.MLTextAnalyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds the engine's Text from the ML Kit analyzer's blocks and lines, widening block and page
 * corners with BitmapUtils.extendPoints. Minimum-area rectangles are computed in Java from a
 * convex hull by trying one rotated box per hull edge, instead of in the engine's native library.
 */
public class FocusShootOCREngine {
    public static final int ERROR_NO_IMAGE = 1;

    private final MLTextAnalyzer analyzer;

    public FocusShootOCREngine(Context context) {
        analyzer = new MLTextAnalyzer.Factory(context).create();
    }

    /**
     * Recognizes the image on the calling thread. The language code is not mapped: the analyzer
     * reads Chinese and English. Each line becomes one element spanning the line.
     */
    public void run(VisionImage image, int language, VisionCallback<Text> callback) {
        if (image == null || image.getBitmap() == null) {
            callback.onError(ERROR_NO_IMAGE);
            return;
        }
        SparseArray<MLText.Block> found = analyzer.analyseFrame(
                new MLFrame.Creator().setBitmap(image.getBitmap()).create());
        List<TextBlock> blocks = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        Point[] pageCorners = new Point[4];
        for (int b = 0; b < found.size(); b++) {
            TextBlock block = new TextBlock();
            List<TextLine> lines = new ArrayList<>();
            StringBuilder blockText = new StringBuilder();
            Point[] blockCorners = new Point[4];
            for (MLText.TextLine ml : found.valueAt(b).getContents()) {
                TextElement element = new TextElement();
                element.setValue(ml.getStringValue());
                element.setCornerPoints(ml.getVertexes());
                TextLine line = new TextLine();
                line.setBlockId(b);
                line.setValue(ml.getStringValue());
                line.setCornerPoints(ml.getVertexes());
                line.setElements(new ArrayList<>(Collections.singletonList(element)));
                lines.add(line);
                blockCorners = BitmapUtils.extendPoints(blockCorners, ml.getVertexes());
                if (blockText.length() > 0) {
                    blockText.append("\n");
                }
                blockText.append(ml.getStringValue());
            }
            block.setTextLines(lines);
            block.setValue(blockText.toString());
            block.setCornerPoints(blockCorners);
            blocks.add(block);
            pageCorners = BitmapUtils.extendPoints(pageCorners, blockCorners);
            if (all.length() > 0) {
                all.append("\n");
            }
            all.append(blockText);
        }
        Text text = new Text();
        text.setBlocks(blocks);
        text.setValue(all.toString());
        text.setCornerPoints(pageCorners);
        callback.onResult(text);
    }

    /**
     * Share of the tracked text area still inside the frame, 1 for an unknown tracker.
     */
    public static float getCoverageLeft(long trackerAddress) {
        return NativeTracker.coverageLeft(trackerAddress);
    }

    /**
     * Minimum-area rectangle around the points (x0, y0, x1, y1, ...), as centerX, centerY, width,
     * height, angle in degrees. As in OpenCV's minAreaRect the angle lies in [-90, 0) and the width
     * runs along it.
     */
    public static float[] calculateMinRectFromCorner(int[] cornerPoints) {
        int n = cornerPoints == null ? 0 : cornerPoints.length / 2;
        if (n == 0) {
            return new float[5];
        }
        long[][] pts = new long[n][2];
        for (int i = 0; i < n; i++) {
            pts[i][0] = cornerPoints[2 * i];
            pts[i][1] = cornerPoints[2 * i + 1];
        }
        long[][] hull = convexHull(pts);
        if (hull.length == 1) {
            return new float[]{hull[0][0], hull[0][1], 0, 0, -90};
        }
        double bestArea = Double.MAX_VALUE;
        float[] best = null;
        for (int i = 0; i < hull.length; i++) {
            long[] p = hull[i];
            long[] q = hull[(i + 1) % hull.length];
            double theta = Math.atan2(q[1] - p[1], q[0] - p[0]);
            double cos = Math.cos(theta);
            double sin = Math.sin(theta);
            double minU = Double.MAX_VALUE, maxU = -Double.MAX_VALUE, minV = Double.MAX_VALUE, maxV = -Double.MAX_VALUE;
            for (long[] h : hull) {
                double u = h[0] * cos + h[1] * sin;
                double v = -h[0] * sin + h[1] * cos;
                minU = Math.min(minU, u);
                maxU = Math.max(maxU, u);
                minV = Math.min(minV, v);
                maxV = Math.max(maxV, v);
            }
            double area = (maxU - minU) * (maxV - minV);
            if (area < bestArea) {
                bestArea = area;
                double cu = (minU + maxU) / 2;
                double cv = (minV + maxV) / 2;
                best = new float[]{(float) (cu * cos - cv * sin), (float) (cu * sin + cv * cos),
                        (float) (maxU - minU), (float) (maxV - minV), (float) Math.toDegrees(theta)};
            }
        }
        // a quarter turn swaps width and height
        while (best[4] >= 0) {
            best[4] -= 90;
            float w = best[2];
            best[2] = best[3];
            best[3] = w;
        }
        while (best[4] < -90) {
            best[4] += 90;
            float w = best[2];
            best[2] = best[3];
            best[3] = w;
        }
        return best;
    }

    /**
     * Andrew's monotone chain; collinear points are dropped.
     */
    private static long[][] convexHull(long[][] pts) {
        long[][] sorted = pts.clone();
        Arrays.sort(sorted, (a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));
        long[][] hull = new long[2 * sorted.length][];
        int k = 0;
        for (long[] p : sorted) {
            while (k >= 2 && cross(hull[k - 2], hull[k - 1], p) <= 0) {
                k--;
            }
            hull[k++] = p;
        }
        for (int i = sorted.length - 2, t = k + 1; i >= 0; i--) {
            long[] p = sorted[i];
            while (k >= t && cross(hull[k - 2], hull[k - 1], p) <= 0) {
                k--;
            }
            hull[k++] = p;
        }
        return Arrays.copyOf(hull, Math.max(1, k - 1));
    }

    private static long cross(long[] o, long[] a, long[] b) {
        return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
    }
}
