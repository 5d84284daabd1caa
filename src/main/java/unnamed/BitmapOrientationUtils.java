/*
 * Keeps captured and processed images upright and gives them fresh file paths. Rotation is read
 * from the EXIF tags of either a file or in-memory JPEG bytes. loadBitmap decodes a file and then
 * turns it through rotateBitmap by that rotation. createImagePath hands out unique paths under a
 * per-module app directory, and the sequence counter behind those names is the only shared state.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 拍照和处理图片时的方向与输出文件：读 EXIF 方向、按方向加载并旋转图片、
 * 在模块目录（如 "camera"、"recognize"）中生成新的图片文件路径。
 */
public class BitmapOrientationUtils {

    /**
     * Process-wide counter added to every file name, so two paths made in the same millisecond
     * still differ; AtomicInteger keeps that true across threads.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    /**
     * 模块目录下一个新的 .jpg 文件路径。模块目录是外部存储上的应用目录
     * getExternalFilesDir(module)，不可用时为 cacheDir/module。目录不存在时创建。
     */
    public static String createImagePath(Context context, String module) {
        File dir = context.getExternalFilesDir(module);
        // getExternalFilesDir returns null when external storage is not available, so the path
        // falls back to internal cache storage.
        if (dir == null) {
            dir = new File(context.getCacheDir(), module);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Two calls in the same millisecond give names such as IMG_<millis>_1.jpg and
        // IMG_<millis>_2.jpg, differing only in the counter.
        String name = "IMG_" + System.currentTimeMillis() + "_" + SEQUENCE.incrementAndGet() + ".jpg";
        return new File(dir, name).getAbsolutePath();
    }

    /**
     * 加载图片并按 EXIF 方向转正。maxSide 大于 0 时按 2 的幂缩小，直到长边不超过 maxSide；
     * 为 0 时按原尺寸加载。无法解码时返回 null。
     */
    public static Bitmap loadBitmap(String path, int maxSide) {
        Bitmap bitmap = ImageUtils.decodeFile(path, maxSide);
        if (bitmap == null) {
            return null;
        }
        int rotation = readRotation(path);
        // Once the rotated copy exists, the decoded bitmap is recycled, so the caller owns exactly
        // one bitmap either way.
        return rotation == 0 ? bitmap : rotateBitmap(bitmap, rotation, true);
    }

    /**
     * 图片文件的 EXIF 方向（0、90、180、270）。
     */
    public static int readRotation(String path) {
        return ImageUtils.getRotationDegree(path);
    }

    /**
     * JPEG 数据中的 EXIF 方向（0、90、180、270），用于解码重新编码前先记下方向。
     */
    public static int readJpegRotation(byte[] jpeg) {
        if (jpeg == null) {
            return 0;
        }
        try {
            // ExifInterface reads the tags straight from the bytes without decoding the image, and
            // a read failure counts as no rotation.
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
            return exif.getRotationDegrees();
        } catch (IOException e) {
            Logger.logException(e);
            return 0;
        }
    }

    /**
     * 顺时针旋转 degrees 度。recycleSource 为 true 时回收原图（旋转得到新图时）。
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees, boolean recycleSource) {
        // Multiples of 360, including 0 and -360, return the same object untouched, so nothing is
        // recycled.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // Bitmap.createBitmap can hand back the source object itself, so recycling is skipped in
        // that case to keep the result usable.
        if (recycleSource && rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
