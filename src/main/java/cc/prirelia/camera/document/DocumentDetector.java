/*
 * Finds the four corners of a document in an image file and reports them, or an error message,
 * through a DetectionListener. The constructor starts a connection to the HiAI vision service, and
 * hiaiReady turns true once DocRefine prepares, after which HiAI processing is preferred over HED
 * or provider processing. initialize must run before any detection or runner creation, because
 * processingProvider is created there and the default processing and bundle come from it.
 * detectCornersFromPath decodes the file, createScaledImage picks a processing, rotates and scales
 * the bitmap into a MetaImage, and a DetectCornerTask reports back through onCornersDetected.
 */
package cc.prirelia.camera.document;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.IntDef;

import cc.prirelia.camera.R;

import com.huawei.hiai.vision.common.ConnectionCallback;
import com.huawei.hiai.vision.common.VisionBase;
import com.huawei.hiai.vision.image.docrefine.DocRefine;
import com.pixelnetica.imagesdk.Corners;
import com.pixelnetica.imagesdk.ImageProcessing;
import com.pixelnetica.imagesdk.ImageSdkLibrary;
import com.pixelnetica.imagesdk.MetaImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import unnamed.BitmapOrientationUtils;
import unnamed.DetectCornerTask;
import unnamed.HedImageProcessing;
import unnamed.HiaiImageProcessing;
import unnamed.ProcessingProvider;
import unnamed.ProcessingRunner;

public class DocumentDetector implements DetectCornerTask.DetectCornerCallback, ProcessingRunner.ProcessingRunnerCallback {

    public static final String TAG = "DocumentDetector";
    /**
     * Volatile so the unlocked null check in getInstance sees a fully built detector from another
     * thread.
     */
    public static volatile DocumentDetector instance;

    /**
     * Both callbacks come from detectCornersFromPath or onCornersDetected; errors carry an already
     * localised string resource, not a code.
     */
    public interface DetectionListener {
        void onDetectionSuccess(Point[] v);
        void onDetectionError(String err);
    }

    /**
     * onCornersDetected treats every value other than ERROR_NONE as a failure and does not tell
     * the codes apart.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ERROR_NONE,
            ERROR_NO_FILE,
            ERROR_DECODE,
            ERROR_OUT_OF_MEMORY,
            ERROR_UNKNOWN})
    public @interface ProcessingError {
    }
    public static final int ERROR_NONE = 0;
    public static final int ERROR_NO_FILE = 1;
    public static final int ERROR_DECODE = 2;
    public static final int ERROR_OUT_OF_MEMORY = 3;
    public static final int ERROR_UNKNOWN = 4;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PROFILE_NONE,
            PROFILE_BALANCED,
            PROFILE_QUALITY,
            PROFILE_LOW_MEMORY,
            PROFILE_HIGH_CONTRAST,
            PROFILE_CUSTOM})
    public @interface ProcessingProfile {}
    public static final int PROFILE_NONE = 0;
    public static final int PROFILE_BALANCED = 1;
    public static final int PROFILE_QUALITY = 2;
    public static final int PROFILE_LOW_MEMORY = 3;
    public static final int PROFILE_HIGH_CONTRAST = 4;
    public static final int PROFILE_CUSTOM = 5;

    @IntDef({FORMAT_AUTO, FORMAT_JPEG, FORMAT_PNG, FORMAT_TIFF, FORMAT_PDF})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SaveFormat {}
    public static final int FORMAT_AUTO = 0;
    public static final int FORMAT_JPEG = 1;
    public static final int FORMAT_PNG = 2;
    public static final int FORMAT_TIFF = 3;
    public static final int FORMAT_PDF = 4;

    /**
     * Double-checked lazy creation: only the context passed on the very first call is kept, and
     * later arguments are ignored.
     */
    public static DocumentDetector getInstance(Context context){
        if (instance == null) {
            synchronized (DocumentDetector.class) {
                if (instance == null) {
                    instance = new DocumentDetector(context);
                }
            }
        }
        return instance;
    }

    /**
     * VisionBase.init connects asynchronously, so hiaiReady stays false until the service connects
     * and DocRefine.prepare returns 0; if prepare fails or throws, it stays false and the HED or
     * provider processing is used instead.
     */
    public DocumentDetector(Context context){
        this.context = context;
        Log.i(TAG, "DocumentDetector init");
        VisionBase.init(context, new ConnectionCallback() {
            @Override
            public void onServiceConnect() {
                try {
                    DocRefine refine = new DocRefine(context);
                    if (refine.prepare() == 0) {
                        DocumentDetector.this.hiaiReady = true;
                    }
                } catch (Exception e) {
                    // ignore
                }
            }

            @Override
            public void onServiceDisconnect() {
            }
        });
    }

    public Context context;
    public Application application;
    public int imageWidth;
    public int imageHeight;

    public DetectionListener listener;
    public DetectCornerTask detectTask;

    public ImageSdkLibrary sdkLibrary;
    public HedImageProcessing sdkProcessing;
    public ProcessingProvider processingProvider;
    public int processingProfile = PROFILE_QUALITY;
    public int processingError = ERROR_NO_FILE;
    public boolean sdkEnabled = true;
    public boolean visionEnabled = true;

    public boolean hiaiReady = false;

    /**
     * Returns the cached library, creating and caching a new one on first use.
     */
    public ImageSdkLibrary getSdkLibrary() {
        ImageSdkLibrary lib = sdkLibrary;
        if (lib == null) {
            synchronized (this) {
                lib = new ImageSdkLibrary();
                sdkLibrary = lib;
            }
        }
        return lib;
    }

    private Bundle getBundle(){
        return processingProvider.getBundle();
    }

    /**
     * The HED processing is created once, its model is loaded on creation, and the same instance
     * is handed out on later calls.
     */
    private ImageProcessing getSdkProcessing(){
        HedImageProcessing processing = sdkProcessing;
        if (processing == null) {
            processing = new HedImageProcessing();
            processing.ensureModel(this.context);
            sdkProcessing = processing;
        }
        return processing;
    }


    /**
     * Unlike the HED processing, a new HiAI processing with its model loaded is built on every
     * call.
     */
    private ImageProcessing createHiaiProcessing(){
        HiaiImageProcessing processing = new HiaiImageProcessing();
        processing.ensureModel(this.context);
        return processing;
    }

    /**
     * Needs initialize to have run first, since processingProvider is only set there.
     */
    private ImageProcessing getDefaultProcessing(){
        return processingProvider.createProcessing();
    }

    public boolean isHiaiReady() {
        return hiaiReady;
    }

    public void setListener(DetectionListener l){
        listener = l;
    }

    /**
     * Results from any task other than the current detectTask are dropped, so a task superseded by
     * a newer detection never reaches the listener. detectTask is cleared before the listener is
     * called.
     */
    @Override
    public void onCornersDetected(DetectCornerTask task, @ProcessingError int error, DetectCornerTask.DetectCornerResult result) {
        if (task.equals(detectTask)) {
            detectTask = null;
            if (error != ERROR_NONE) {
                if (listener != null) {
                    listener.onDetectionError(context.getResources().getString(R.string.detect_corner_fail));
                }
                return;
            }
            Corners detected = result.corners;
            if (listener != null) {
                listener.onDetectionSuccess(detected.points);
            }
        }
    }

    public Application getApplication() {
        return application;
    }

    /**
     * Must be called before detection or runner creation: it loads ImageSDK and creates the
     * provider that getDefaultProcessing and getBundle dereference.
     */
    public void initialize(Application app){
        this.application = app;

        //
        // Load ImageSDK
        //
        ImageSdkLibrary.load(app, "YOUR_LICENSE_KEY", 1);
        //
        // Source of processing instances and their bundle
        //
        processingProvider = new ProcessingProvider(app);

    }

    /**
     * With attachHandler the Handler binds to the calling thread's looper, so that thread must
     * have one. Processing is HiAI when ready, otherwise the provider default.
     */
    @Override
    public synchronized ProcessingRunner createRunner(boolean attachHandler) {
        return new ProcessingRunner(attachHandler? new Handler(): null,
                hiaiReady? createHiaiProcessing(): getDefaultProcessing(),
                getBundle());
    }

    /**
     * Selection order: HiAI when ready, otherwise the shared HED instance if fallbackToSdk,
     * otherwise the provider default.
     */
    @Override
    public ProcessingRunner createSdkRunner(boolean attachHandler, boolean fallbackToSdk) {
        ImageProcessing processing;
        if (hiaiReady){
            processing = createHiaiProcessing();
        }else{
            processing = fallbackToSdk ?getSdkProcessing(): getDefaultProcessing();
        }
        return new ProcessingRunner(attachHandler? new Handler(): null,
                processing,
                getBundle());
    }

    public void detectCornersFromPath(String imagePath) {
        detectCornersFromPath(imagePath, false);
    }

    /**
     * Every failure ends in exactly one listener call. A missing file, a null decode or
     * FileNotFoundException give the no-file message, and anything else, including scaling failure
     * and out-of-memory, gives the generic failure message.
     */
    public void detectCornersFromPath(String imagePath, boolean useHedProcessing) {
        Log.i(TAG, "detectImageCornerWithPath useHed : " + useHedProcessing);
        try {
            System.gc();
            final File imageFile = new File(imagePath);
            if (!imageFile.exists()) {
                if (listener != null) {
                    listener.onDetectionError(context.getResources().getString(R.string.detect_corner_no_file));
                }
                return;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The full pixel data is decoded, since the bitmap itself is rotated and scaled later.
            options.inJustDecodeBounds = false; // 不解析图片的原始宽高
            FileInputStream fileIS = new FileInputStream(imageFile);
            Bitmap originalBitmap;
            try {
                originalBitmap = BitmapFactory.decodeStream(fileIS, null, options);
            } finally {
                // Closed in finally so the stream is released even when decoding throws.
                fileIS.close();
            }
            if (originalBitmap == null) {
                if (listener != null) {
                    listener.onDetectionError(context.getResources().getString(R.string.detect_corner_no_file));
                }
                return;
            }
            // Provisional size; createScaledImage overwrites it after any rotation, and those are
            // the values the task receives.
            imageWidth = originalBitmap.getWidth();
            imageHeight = originalBitmap.getHeight();

            MetaImage metaImage = createScaledImage(originalBitmap, imagePath, useHedProcessing);
            if (metaImage == null) {
                if (listener != null) {
                    listener.onDetectionError(context.getResources().getString(R.string.detect_corner_fail));
                }
                return;
            }
            // Replacing detectTask makes any still-running earlier task stale, and
            // onCornersDetected will ignore it.
            detectTask = new DetectCornerTask(this, this, imageWidth, imageHeight);
            detectTask.execute(metaImage);
        } catch (FileNotFoundException e) {
            if (listener != null) {
                listener.onDetectionError(context.getResources().getString(R.string.detect_corner_no_file));
            }
        } catch (OutOfMemoryError error) {
            System.gc();
            if (listener != null) {
                listener.onDetectionError(context.getResources().getString(R.string.detect_corner_fail));
            }
        } catch (Error | Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onDetectionError(context.getResources().getString(R.string.detect_corner_fail));
            }
        }
    }

    /**
     * Returns null on any failure, including a failed validate or any thrown Exception or Error.
     * destroy() runs on the chosen processing on every exit, including the early returns.
     */
    private MetaImage createScaledImage(Bitmap originalBitmap, String imagePath, boolean useHedProcessing) {
        Log.i(TAG, "createScaledImage : " + (hiaiReady ? 1 : 0) +  " , " + (useHedProcessing ? 1 : 0));

        if (originalBitmap == null){
            return null;
        }
        ImageProcessing processing;
        if (hiaiReady) {
            processing = createHiaiProcessing();
        } else {
            processing = useHedProcessing ? getSdkProcessing() : getDefaultProcessing();
        }
        try {
            if (!processing.validate()) {
                return null;
            }
            // Only the HED path applies the file's stored rotation. For example, a 4000x3000
            // bitmap rotated 90 becomes 3000x4000, and imageWidth and imageHeight then hold the
            // rotated size.
            if (useHedProcessing) {
                final int rotation = BitmapOrientationUtils.readRotation(imagePath);
                if (rotation > 0) {
                    originalBitmap = BitmapOrientationUtils.rotateBitmap(originalBitmap, rotation, false);
                }
                if (originalBitmap == null) {
                    return null;
                }
            }
            imageWidth = originalBitmap.getWidth();
            imageHeight = originalBitmap.getHeight();
            final Point origSize = new Point(originalBitmap.getWidth(), originalBitmap.getHeight());
            // If supportImageSize gave 1000x750 for a 4000x3000 image, a filtered 1000x750 copy is
            // wrapped, while imageWidth and imageHeight stay 4000x3000 for the task. An equal size
            // reuses the decoded bitmap unchanged.
            final Point bestSize = processing.supportImageSize(origSize);
            Log.i(TAG, "targetSize : " + bestSize.x + " , " + bestSize.y);
            if (origSize.equals(bestSize)) {
                return new MetaImage(originalBitmap, imagePath);
            }
            final Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, bestSize.x, bestSize.y, true);
            return new MetaImage(scaledBitmap, imagePath);
        } catch (Exception | Error ignore) {
            return null;
        } finally {
            processing.destroy();
        }
    }


}
