/*
 * Provides a Java front end to the smart_cropper native library for document corner detection,
 * perspective cropping and image filtering. The scan methods allocate output arrays and let native
 * code fill them, then return those arrays or trim them to the count the native side reports. The
 * crop and docOptimization paths decode an image file, rotate it by the angle CropUtils reads from
 * the file, optionally shrink it so its short side stays within a size limit, and then call
 * nativeCrop or nativeDocOptimization. The filter style constants are passed straight through to
 * native code as the style argument.
 */
package me.pqpo.smartcropperlib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import me.pqpo.smartcropperlib.utils.CropUtils;

public class SmartCropper {

    static {
        // Runs when the class is initialized, so the library is loaded before any native method
        // below is called; if loading fails, class initialization fails.
        System.loadLibrary("smart_cropper");
    }

    /**
     * 普通模式
     */
    public static final int FILTER_STYLE_NORMAL = 0;
    /**
     * 彩色模糊
     */
    public static final int FILTER_STYLE_COLORED = 1;
    /**
     * 黑白模糊
     */
    public static final int FILTER_STYLE_BLACK = 2;
    /**
     * On the Java side only FILTER_STYLE_ID_CARD_COLORED is checked, and it makes decoding keep
     * the default config instead of RGB_565; every other value only matters to native code.
     */
    public static final int FILTER_STYLE_GRAY = 3;
    /**
     * 原色+强化处理
     */
    public static final int FILTER_STYLE_ORIGIN_STRONG = 4;
    /**
     * 原色+灰度处理
     */
    public static final int FILTER_STYLE_ORIGIN_GRAY = 5;
    /**
     * 彩色模糊2
     */
    public static final int FILTER_STYLE_COLORED2 = 6;
    /**
     * 彩色证件渐变
     */
    public static final int FILTER_STYLE_ID_CARD_COLORED = 7;
    /**
     * 黑白证件渐变
     */
    public static final int FILTER_STYLE_ID_CARD_GRAY = 8;

    /**
     * Writes its results into srcPoints in place. scan passes needPreResize true, while
     * hedScan(Bitmap) passes false.
     */
    public static native void nativeScan(Bitmap srcBmp, Point[] srcPoints, boolean needPreResize);

    /**
     * Returns how many quads it wrote into the rows of srcPoints; callers size that array to 100
     * rows and then keep only the first count rows.
     */
    public static native int nativeScanBigImage(Bitmap srcBmp, Point[][] srcPoints);

    public static native int nativeScanColumnImage(Bitmap srcBmp, Point[][] srcPoints);

    /**
     * Returns a new bitmap; the Java callers treat a null result or a thrown exception as failure.
     */
    public static native Bitmap nativeDocOptimization(Bitmap bitmap, int style, int bright);

    /**
     * outWidth and outHeight are the target size that crop computes from the averaged edge lengths
     * of the quad.
     */
    public static native Bitmap nativeCrop(Bitmap srcBitmap, Point[] srcPoints, int outWidth, int outHeight, int style, int bright);

    // hed
    public static native void nativeScanHed(Bitmap bitmap, Point[] srcPoints);

    public static native void nativeHEDScan(float[] data, int width, int height, Point[] outPoints);

    public static native void nativeFloatArrayToBitmap(float[] srcBuffer, Bitmap destResult);

    public static native void nativeBitmapToFloatArray(Bitmap bitmap, float[] destBuffer);

    /**
     * Allocates three floats per pixel, so a 256x256 bitmap needs 196608 floats. Returns null for
     * a null bitmap.
     */
    public static float[] bitmapToFloats(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        float[] floatArray = new float[bitmap.getWidth() * bitmap.getHeight() * 3];
        nativeBitmapToFloatArray(bitmap, floatArray);
        return floatArray;
    }

    /**
     * Closes the stream in finally even if decoding throws, and ignores any IOException from
     * close; returns whatever decodeStream produced, which may be null.
     */
    private static Bitmap decodeAndClose(FileInputStream in, BitmapFactory.Options options) {
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Throws on a null bitmap, whereas hedScan returns null. Returns the four-slot array exactly
     * as the native code left it.
     */
    public static Point[] scan(Bitmap srcBmp) {
        if (srcBmp == null) {
            throw new IllegalArgumentException("srcBmp cannot be null");
        }
        Point[] result = new Point[4];
        nativeScan(srcBmp, result, true);
        return result;
    }

    /**
     * Uses the same native scan as scan, but without the pre-resize step.
     */
    public static Point[] hedScan(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        Point[] result = new Point[4];
        nativeScan(bitmap, result, false);
        return result;
    }

    /**
     * nativeScanHed gives corners in a 256x256 space, which are scaled back to the real image
     * size. For example, with imageWidth 1024, rateX is 4, so x 64 becomes 256. Only slot 0 is
     * checked for null before all four are read.
     */
    public static Point[] hedScan(Bitmap bitmap, int imageWidth, int imageHeight) {
        if (bitmap == null) {
            return null;
        }

        Point[] result = new Point[4];
        Point[] tempResult = new Point[4];

        nativeScanHed(bitmap, tempResult);
        float rateX = imageWidth * 1.f / 256;
        float rateY = imageHeight * 1.f / 256;
        if (tempResult[0] == null) {
            return null;
        }
        Point p1 = new Point(Math.round(tempResult[0].x * rateX), Math.round(tempResult[0].y * rateY));
        Point p2 = new Point(Math.round(tempResult[1].x * rateX), Math.round(tempResult[1].y * rateY));
        Point p3 = new Point(Math.round(tempResult[2].x * rateX), Math.round(tempResult[2].y * rateY));
        Point p4 = new Point(Math.round(tempResult[3].x * rateX), Math.round(tempResult[3].y * rateY));
        result[0] = p1;
        result[1] = p2;
        result[2] = p3;
        result[3] = p4;
        return result;
    }

    public static Point[][] scanBigImage(Bitmap srcBmp) {
        if (srcBmp == null) {
            throw new IllegalArgumentException("srcBmp cannot be null");
        }
        // The native side writes into this fixed 100-row buffer; arraycopy then copies only the
        // first count row references, and a count of 0 gives an empty array.
        Point[][] result = new Point[100][4];
        int count = nativeScanBigImage(srcBmp, result);
        Point[][] points = new Point[count][4];
        System.arraycopy(result, 0, points, 0, count);
        return points;
    }

    /**
     * Runs the same native detection as scanBigImage and returns only the first quad found, or
     * null when it finds none.
     */
    public static Point[] detectTextBlock(Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException("srcBmp cannot be null");
        }
        Point[][] result = new Point[100][4];
        int count = nativeScanBigImage(bitmap, result);
        if (count == 0) {
            return null;
        }
        Point[][] points = new Point[count][4];
        System.arraycopy(result, 0, points, 0, count);
        return points[0];
    }

    /**
     * Same buffer-and-trim pattern as scanBigImage, but the native code does column detection.
     */
    public static Point[][] scanColumnImage(Bitmap srcBmp) {
        if (srcBmp == null) {
            throw new IllegalArgumentException("srcBmp cannot be null");
        }
        Point[][] result = new Point[100][4];
        int count = nativeScanColumnImage(srcBmp, result);
        Point[][] points = new Point[count][4];
        System.arraycopy(result, 0, points, 0, count);
        return points;
    }

    public static Bitmap crop(String imagePath, Point[] points, int filterStyle) {
        // These overloads fill in the defaults: optimize true, bright 0 and maxSize 3000.
        return crop(imagePath, points, filterStyle, true, 0);
    }

    public static Bitmap crop(String imagePath, Point[] points, int filterStyle, int bright) {
        return crop(imagePath, points, filterStyle, true, bright);
    }

    public static Bitmap crop(String imagePath, Point[] points, int filterStyle, boolean optimize) {
        return crop(imagePath, points, filterStyle, optimize, 0);
    }

    public static Bitmap crop(String imagePath, Point[] points, int filterStyle, boolean optimize, int bright) {
        return crop(imagePath, points, filterStyle, optimize, bright, 3000);
    }

    /**
     * Decodes the file at full resolution, with no sampling, using RGB_565 unless the style is the
     * colored ID-card one.
     */
    public static Bitmap crop(String imagePath, Point[] points, int filterStyle, boolean optimize, int bright, int maxSize) {
        // 获得Bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        if (filterStyle != FILTER_STYLE_ID_CARD_COLORED) {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        BitmapFactory.decodeFile(imagePath, options);


        // 获得图片的旋转方向
        int degree = CropUtils.getBitmapDegree(imagePath);
        Bitmap rotateBitmap = null;
        try {
            // The stream is opened here and closed by decodeAndClose; if the file cannot be
            // opened, decoding falls back to decodeFile with the same options.
            rotateBitmap = decodeAndClose(new FileInputStream(new File(imagePath)), options);
        } catch (FileNotFoundException e) {
            rotateBitmap = BitmapFactory.decodeFile(imagePath, options);
        }

        // 根据旋转角度,生成旋转矩阵
        if (degree != 0) {
            Matrix matrix = new Matrix();
            // Rotates the image by the angle read from the file, so its pixels match the
            // orientation the points refer to; a 90 or 270 degree turn swaps width and height.
            matrix.postRotate(degree);
            // 将原始图片按照旋转矩阵进行旋转，并得到新的图片
            rotateBitmap = Bitmap.createBitmap(rotateBitmap, 0, 0, rotateBitmap.getWidth(), rotateBitmap.getHeight(), matrix, false);
        }

        return crop(rotateBitmap, points, filterStyle, optimize, bright, maxSize);
    }

    /**
     * Returns null for a null bitmap, for null points or for fewer than four points. The edge
     * measurements below take points in order: p1-p2 and p4-p3 as the width edges, and p1-p4 and
     * p2-p3 as the height edges.
     */
    public static Bitmap crop(Bitmap rotateBitmap, Point[] points, int filterStyle, boolean optimize, int bright, int maxSize) {
        if (rotateBitmap == null) {
            return null;
        }

        if (points == null) {
            return null;
        }

        if (points.length < 4) {
            return null;
        }

        float scaleDoc = 1.0f;

        // 图像短边大于3000时视为大型文档图片，先进行缩放
        if (Math.min(rotateBitmap.getWidth(), rotateBitmap.getHeight()) > 3000) {
            // The image is shrunk only when its short side exceeds 3000 and optimize is set. For
            // example, a 4000x6000 image with maxSize 3000 gets docWidthResize 3000 and scaleDoc
            // 0.75, so its height becomes 4500.
            int docWidth = rotateBitmap.getWidth();
            int docWidthResize = rotateBitmap.getWidth();
            int docHeight = rotateBitmap.getHeight();
            int docHeightResize = rotateBitmap.getHeight();

            if (optimize) {
                Log.i("crop", "docWidth : " + docWidth + " , docHeight : " + docHeight);

                if (docWidth < docHeight) {
                    docWidthResize = Math.min(docWidth, maxSize);
                    scaleDoc = docWidthResize * 1.f / docWidth;
                    docHeightResize = Math.round(docHeight * scaleDoc);
                } else {
                    docHeightResize = Math.min(docHeight, maxSize);
                    scaleDoc = docHeightResize * 1.f / docHeight;
                    docWidthResize = Math.round(docWidth * scaleDoc);
                }
                Log.i("crop2", "docWidthResize : " + docWidthResize + " , docHeightResize : " + docHeightResize);
            }

            // Scales only when the result is smaller; the filter flag true asks for smoothed
            // scaling.
            if (optimize && docWidthResize < docWidth) {
                Matrix matrix = new Matrix();
                matrix.postScale(docWidthResize * 1.f / docWidth, docHeightResize * 1.f / docHeight);
                rotateBitmap = Bitmap.createBitmap(rotateBitmap, 0, 0, docWidth, docHeight, matrix, true);
            }
        }

        // Maps each corner into the shrunk image by the same scaleDoc; when no shrinking happened,
        // scaleDoc stays 1 and the points are unchanged.
        Point p1 = new Point(Math.round(points[0].x * scaleDoc), Math.round(points[0].y * scaleDoc));
        Point p2 = new Point(Math.round(points[1].x * scaleDoc), Math.round(points[1].y * scaleDoc));
        Point p3 = new Point(Math.round(points[2].x * scaleDoc), Math.round(points[2].y * scaleDoc));
        Point p4 = new Point(Math.round(points[3].x * scaleDoc), Math.round(points[3].y * scaleDoc));

        Point[] newPoints = new Point[4];
        newPoints[0] = p1;
        newPoints[1] = p2;
        newPoints[2] = p3;
        newPoints[3] = p4;

        double w1 = CropUtils.getPointsDistance(p1, p2);
        double w2 = CropUtils.getPointsDistance(p4, p3);
        double h1 = CropUtils.getPointsDistance(p1, p4);
        double h2 = CropUtils.getPointsDistance(p2, p3);

        // The output size is the average of opposite edges, cut down to an int; for example, w1
        // 1000 and w2 980 give a width of 990.
        int docWidth = (int) ((w1 + w2) / 2);
        int docHeight = (int) ((h1 + h2) / 2);

        int docWidthResize = docWidth;
        int docHeightResize = docHeight;

        // Caps the output's short side at maxSize and keeps the aspect ratio by integer division.
        // For example, 3500x5000 becomes 3000 wide and 5000*3000/3500 = 4285 high.
        if (optimize) {
            if (docWidth < docHeight) {
                docWidthResize = Math.min(docWidth, maxSize);
                docHeightResize = docHeight * docWidthResize / docWidth;
            } else {
                docHeightResize = Math.min(docHeight, maxSize);
                docWidthResize = docWidth * docHeightResize / docHeight;
            }
        }
        docWidth = docWidthResize;
        docHeight = docHeightResize;

        // With optimize false, a quad whose averaged width or height cuts down to 0 ends here with
        // null.
        if (docWidth == 0 || docHeight == 0) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            // Any exception from the native perspective crop is turned into a null return, so
            // callers only ever see null on failure.
            bitmap = nativeCrop(rotateBitmap, newPoints, docWidth, docHeight, filterStyle, bright);
        } catch (Exception e) {
            bitmap = null;
        }

        if (bitmap == null) {// 透视变换有意外退出情况
            return null;
        }

        return bitmap;
    }

    public static Bitmap crop(Bitmap bitmap, Point[] points, int filterStyle, boolean optimize) {
        // Uses bright 0 and maxSize 3000; the two-argument form also uses style 0, which is
        // FILTER_STYLE_NORMAL.
        return crop(bitmap, points, filterStyle, optimize, 0, 3000);
    }

    public static Bitmap crop(Bitmap bitmap, Point[] points) {
        return crop(bitmap, points, 0, true, 0, 3000);
    }


    public static Bitmap docOptimization(String imagePath, int filterStyle, boolean optimize, int bright) {
        // 先只读取尺寸，短边大于3000时按比例采样
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image size first. When the short side exceeds 3000, inSampleSize is set
        // to the smaller of the two rounded ratios; for 6000x9000, the ratios are 2 and 3, so it
        // uses 2.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        if (Math.min(options.outWidth, options.outHeight) > 3000) {
            int heightRatio = Math.round(options.outHeight / 3000.0f);
            int widthRatio = Math.round(options.outWidth / 3000.0f);
            options.inSampleSize = heightRatio >= widthRatio ? widthRatio : heightRatio;
        }
        options.inJustDecodeBounds = false;
        if (filterStyle != FILTER_STYLE_ID_CARD_COLORED) {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        BitmapFactory.decodeFile(imagePath, options);

        // 获得图片的旋转方向
        int degree = CropUtils.getBitmapDegree(imagePath);
        Bitmap rotateBitmap = null;
        try {
            // Same open, decode and close steps with a fallback as in crop, here using the
            // sampling chosen above.
            rotateBitmap = decodeAndClose(new FileInputStream(new File(imagePath)), options);
        } catch (FileNotFoundException e) {
            rotateBitmap = BitmapFactory.decodeFile(imagePath, options);
        }

        // 根据旋转角度,生成旋转矩阵
        if (degree != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            // 将原始图片按照旋转矩阵进行旋转，并得到新的图片
            rotateBitmap = Bitmap.createBitmap(rotateBitmap, 0, 0, rotateBitmap.getWidth(), rotateBitmap.getHeight(), matrix, false);
        }

        // This form always uses 3000 as maxSize for the later resize.
        return docOptimization(rotateBitmap, filterStyle, optimize, bright, 3000);
    }

    /**
     * Unlike the four-argument form, this one does no sampling, so the full-size decode goes on to
     * the resize step.
     */
    public static Bitmap docOptimization(String imagePath, int filterStyle, boolean optimize, int bright, int maxSize) {
        // 获得Bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        if (filterStyle != FILTER_STYLE_ID_CARD_COLORED) {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        BitmapFactory.decodeFile(imagePath, options);

        // 获得图片的旋转方向
        int degree = CropUtils.getBitmapDegree(imagePath);
        Bitmap rotateBitmap = null;
        try {
            rotateBitmap = decodeAndClose(new FileInputStream(new File(imagePath)), options);
        } catch (FileNotFoundException e) {
            rotateBitmap = BitmapFactory.decodeFile(imagePath, options);
        }

        // 根据旋转角度,生成旋转矩阵
        if (degree != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            // 将原始图片按照旋转矩阵进行旋转，并得到新的图片
            rotateBitmap = Bitmap.createBitmap(rotateBitmap, 0, 0, rotateBitmap.getWidth(), rotateBitmap.getHeight(), matrix, false);
        }

        return docOptimization(rotateBitmap, filterStyle, optimize, bright, maxSize);
    }

    public static Bitmap docOptimization(Bitmap rotateBitmap, int filterStyle, boolean optimize, int bright, int maxSize) {
        if (rotateBitmap == null) {
            return null;
        }

        // The short side is capped at maxSize with integer division keeping the aspect ratio; when
        // optimize is false, both sizes keep the bitmap's own values.
        int docWidth = rotateBitmap.getWidth();
        int docWidthResize = rotateBitmap.getWidth();
        int docHeight = rotateBitmap.getHeight();
        int docHeightResize = rotateBitmap.getHeight();

        if (optimize) {
            Log.i("crop", "docWidth : " + docWidth + " , docHeight : " + docHeight);

            if (docWidth < docHeight) {
                docWidthResize = Math.min(docWidth, maxSize);
                docHeightResize = docHeight * docWidthResize / docWidth;
            } else {
                docHeightResize = Math.min(docHeight, maxSize);
                docWidthResize = docWidth * docHeightResize / docHeight;
            }
            Log.i("crop2", "docWidthResize : " + docWidthResize + " , docHeightResize : " + docHeightResize);
        }

        if (docWidth == 0 || docHeight == 0) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            // Makes a scaled copy only when the capped width is smaller, so native code gets
            // either that copy or the bitmap as given.
            if (optimize && docWidthResize < rotateBitmap.getWidth()) {
                long startTime = System.currentTimeMillis();
                Matrix matrix = new Matrix();
                matrix.postScale(docWidthResize * 1.f / rotateBitmap.getWidth(), docHeightResize * 1.f / rotateBitmap.getHeight());
                Bitmap newBitmap = Bitmap.createBitmap(rotateBitmap, 0, 0, rotateBitmap.getWidth(), rotateBitmap.getHeight(), matrix, true);
                Log.i("resize", "cost : " + (System.currentTimeMillis() - startTime));
                bitmap = nativeDocOptimization(newBitmap, filterStyle, bright);
            } else {
                bitmap = nativeDocOptimization(rotateBitmap, filterStyle, bright);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }

        if (bitmap == null) {
            return null;
        }

        return bitmap;
    }
}
