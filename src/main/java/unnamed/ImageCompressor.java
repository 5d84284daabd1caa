package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses one image to a JPEG in the way of the Luban library: the image is decoded at a
 * power-of-two sample size chosen from its long side and aspect (so it keeps about the detail of
 * a phone screen), turned upright by its EXIF orientation, and written at quality 60. Files no
 * larger than the threshold (in KB) are passed on as they are. The work runs on a background
 * thread; the listener is called on the main thread.
 * <pre>
 * ImageCompressor.with(context).load(path).setThreshold(50).setTargetDir(dir)
 *         .setCompressListener(listener).launch();
 * </pre>
 */
public class ImageCompressor {

    public static final int QUALITY = 60;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String sourcePath;
    private int threshold = 100;
    private String targetDir;
    private CompressListener listener;

    private ImageCompressor(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ImageCompressor with(Context context) {
        return new ImageCompressor(context);
    }

    public ImageCompressor load(String path) {
        sourcePath = path;
        return this;
    }

    /**
     * Size in KB at or below which the source is not compressed.
     */
    public ImageCompressor setThreshold(int kilobytes) {
        threshold = kilobytes;
        return this;
    }

    /**
     * Folder of the compressed file; the app's cache folder when not set.
     */
    public ImageCompressor setTargetDir(String dir) {
        targetDir = dir;
        return this;
    }

    public ImageCompressor setCompressListener(CompressListener listener) {
        this.listener = listener;
        return this;
    }

    public void launch() {
        if (listener != null) {
            listener.onStart();
        }
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final File file = compress();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onSuccess(file);
                            }
                        }
                    });
                } catch (final Exception e) {
                    Logger.logException(e);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError(e);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The compressed file (runs on the calling thread).
     */
    public File compress() throws IOException {
        if (AppUtils.isEmpty(sourcePath)) {
            throw new IOException("no image given");
        }
        File source = new File(sourcePath);
        if (!source.isFile()) {
            throw new IOException("image not found: " + sourcePath);
        }
        if (source.length() <= threshold * 1024L) {
            return source;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourcePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("not an image: " + sourcePath);
        }
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + sourcePath);
        }
        bitmap = BitmapOrientationUtils.rotateBitmap(bitmap, ImageUtils.getRotationDegree(sourcePath), true);

        File dir = AppUtils.isEmpty(targetDir) ? context.getCacheDir() : new File(targetDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File target = new File(dir, System.currentTimeMillis() + "_" + (int) (Math.random() * 1000) + ".jpg");
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) {
                throw new IOException("cannot encode " + sourcePath);
            }
        } finally {
            bitmap.recycle();
            if (out != null) {
                out.close();
            }
        }
        return target;
    }

    /**
     * Sample size from the long side and the aspect: images of screen proportions (short/long
     * above 0.5625) keep up to about 1664 px, longer ones about 1280 px on the long side, very
     * long ones as much as 1280 px across the short side allows.
     */
    static int computeSampleSize(int width, int height) {
        int shortSide = Math.min(width, height);
        int longSide = Math.max(width, height);
        // Odd sizes are rounded up first, as an even size halves cleanly.
        shortSide = shortSide % 2 == 1 ? shortSide + 1 : shortSide;
        longSide = longSide % 2 == 1 ? longSide + 1 : longSide;
        double scale = (double) shortSide / longSide;
        int size;
        if (scale > 0.5625) {
            if (longSide < 1664) {
                size = 1;
            } else if (longSide < 4990) {
                size = 2;
            } else if (longSide < 10240) {
                size = 4;
            } else {
                size = longSide / 1280;
            }
        } else if (scale > 0.5) {
            size = Math.max(1, longSide / 1280);
        } else {
            size = (int) Math.ceil(longSide / (1280.0 / scale));
        }
        return Math.max(1, size);
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
