/*
 * startCamera opens and configures the camera, then starts the preview. Frames from
 * onPreviewFrame, or from standInFrameRunnable when the camera sends none, go through
 * deliverFrame. deliverFrame either passes a frame to the talkback receiver or starts one scan at
 * a time on a single background thread. Each scan's result returns through mainHandler to
 * onDetection, which grades the document, counts steady frames and has report map the corners to
 * view coordinates. takePicture sets shooting, which pauses detection, focusing and generated
 * frames until onPictureData restarts the preview. frameGeneration lets stopCamera and
 * setShowDocumentCorners drop scans that are still in flight.
 */
package cc.prirelia.camera.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.pqpo.smartcropperlib.SmartCropper;
import unnamed.AngleUtils;
import unnamed.PointValidator;

/**
 * Camera preview and capture over android.hardware.Camera (the back camera, portrait). It shows
 * the preview in a SurfaceView, takes JPEG pictures, focuses on request, drives the flash, hands
 * preview frames to the talkback reader and, while document corners are on, runs a live document
 * detection on the frames: each result goes to Callback.onDocumentDetected and the outline to the
 * CameraOverlay, and once the same document has been held still for STEADY_FRAMES frames,
 * Callback.onDocumentSteady fires (once per document).
 * <p>
 * Where the camera delivers no picture data (an emulated camera), the picture is the JPEG file
 * named by the system property {@link #PICTURE_FILE_PROPERTY}; where it delivers no preview frames
 * for {@link #STAND_IN_FRAME_DELAY_MS}, frames are made from that same file.
 */
public class CameraViewDocument extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final String TAG = "CameraViewDocument";

    /**
     * The one setting that names the stand-in picture file (see the class comment).
     */
    public static final String PICTURE_FILE_PROPERTY = "camera.picture.file";

    // Live detection statuses passed to Callback.onDocumentDetected.
    /** A document is held still: the steady shot follows. */
    public static final int DETECT_OK = 0;
    /**
     * Nothing usable was found; the corners passed are null.
     */
    public static final int DETECT_NOT_FOUND = 1;
    /**
     * Found, but covering less than MIN_AREA_RATIO of the frame.
     */
    public static final int DETECT_TOO_SMALL = 2;
    /** Found, but its centre is off; x and y give the offset. */
    public static final int DETECT_OFF_CENTER = 3;
    /** Found, but seen at a strong slant. */
    public static final int DETECT_TILTED = 4;
    /** Found and placed well; waiting for it to be held still. */
    public static final int DETECT_HOLD = 5;

    // Focus results passed to Callback.onFocusResult.
    public static final int FOCUS_SUCCESS = 0;
    public static final int FOCUS_FAILED = 1;

    /**
     * Upper bound in pixels for the longer side of the scanned image; the sampling step is rounded
     * up, so a 1280x720 frame uses every 4th pixel and gives 320x180.
     */
    public static final int DETECT_SIZE = 320;
    /**
     * Minimum gap between the starts of two scans; a scan that is still running also blocks the
     * next one.
     */
    public static final long DETECT_INTERVAL_MS = 150L;
    /**
     * Number of consecutive well-placed detections, each within STEADY_TOLERANCE of the one
     * before, needed before the steady shot.
     */
    public static final int STEADY_FRAMES = 3;
    /**
     * Fraction of the frame's width and height that each corner may move between detections; in a
     * 180x320 image that is 5.4 and 9.6 px.
     */
    public static final float STEADY_TOLERANCE = 0.03f;
    /**
     * The quadrilateral must cover at least this fraction of the scanned image; in 180x320 that is
     * 11520 square pixels.
     */
    public static final float MIN_AREA_RATIO = 0.2f;
    /**
     * Largest allowed offset of the corners' centroid from the centre, on each axis, as a fraction
     * of the image size.
     */
    public static final float MAX_CENTER_OFFSET = 0.15f;
    /**
     * For each pair of opposite sides, the shorter must be at least this fraction of the longer.
     */
    public static final float MIN_SIDE_RATIO = 0.7f;
    /**
     * Wait after the preview starts before frames are made from the picture file.
     */
    public static final long STAND_IN_FRAME_DELAY_MS = 1000L;
    /**
     * Period at which those made frames are delivered.
     */
    public static final long STAND_IN_FRAME_INTERVAL_MS = 500L;
    /**
     * How long a tapped focus holds before restoreFocusRunnable returns the camera to its default
     * focus mode.
     */
    public static final long FOCUS_HOLD_MS = 3000L;
    /**
     * choosePreviewSize skips every size wider or taller than this.
     */
    public static final int MAX_PREVIEW_WIDTH = 1920;
    public static final int MAX_PREVIEW_HEIGHT = 1080;

    public interface Callback {
        void onCameraReady();

        void onCameraOpened(CameraViewDocument camera, boolean on);

        void onPreviewStarted(CameraViewDocument camera, boolean previewStarted);

        /**
         * JPEG data of the picture, or null when none could be had.
         */
        void onPictureTaken(CameraViewDocument camera, byte[] pictureData);

        void onFocusResult(CameraViewDocument camera, int tapStatus);

        /**
         * Corners in preview-frame pixels, upright (portrait), in order around the document.
         */
        void onDocumentSteady(CameraViewDocument camera, Point[] corners);

        /**
         * Corners in this view's coordinates (null when nothing was found); x and y are the
         * offset of the document's centre from the preview's centre as fractions of its size.
         */
        void onDocumentDetected(CameraViewDocument camera, PointF[] corners, int status, float x, float y);

        void onTouchShot(CameraViewDocument camera, ShotCallback callback);
    }

    public interface PreviewFrameCallback {
        /**
         * The receiver owns the buffer and must hand it back with camera.addCallbackBuffer.
         */
        void onPreviewFrame(Camera camera, byte[] data, int format, Point dataSize);
    }

    /**
     * arg2 is 0 when opening fails or the camera reports an error, and 1 when configuring fails.
     */
    public interface OnCameraErrorListener {
        void onCameraError(int arg1, int arg2);

        void onCameraClosed();
    }

    /**
     * Told whether a requested shot produced a picture.
     */
    public interface ShotCallback {
        void onShot(boolean taken);
    }

    public final SurfaceView surfaceView;
    /**
     * Picture data, scan results and all timed tasks are brought back to the main thread through
     * this handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Callback callback;
    public CameraOverlay cameraOverlay;
    public OnCameraErrorListener errorListener;
    public PreviewFrameCallback talkbackPreview;

    public Camera camera;
    /**
     * Kept until openBackCamera reads the real mounting angle.
     */
    public int sensorOrientation = 90;
    public int displayOrientation = 90;
    /**
     * Preview size in sensor (landscape) orientation, set by configure and read back from the
     * camera.
     */
    public Point previewSize;
    public boolean surfaceReady;
    public boolean previewing;
    /**
     * True from takePicture until the picture data is handled; it blocks isReady, focusing,
     * detection and generated frames.
     */
    public boolean shooting;
    public boolean takePicturePreOn;

    public boolean flashOn;
    public boolean flashFired;
    public boolean showDocumentCorners = true;
    public boolean talkbackMode;
    /**
     * Rounded device orientation, added to sensorOrientation in jpegRotation.
     */
    public int shutterRotation = 0;

    // live detection
    public ExecutorService detectExecutor;
    /**
     * True while a scan is queued or running; it is cleared on the main thread when the scan's
     * result is posted, or by stopCamera.
     */
    public volatile boolean detecting;
    public long lastDetectTime;
    /**
     * Corners of the previous well-placed detection, compared with the next one.
     */
    public Point[] steadyCorners;
    public int steadyCount;
    /**
     * Makes onDocumentSteady fire only once until the document changes or the count is reset.
     */
    public boolean steadyReported;
    /**
     * Bumped by stopCamera and by turning corners off; a scan keeps the value it started with, and
     * its result is dropped when the two differ.
     */
    public int frameGeneration;

    // stand-in frames
    public boolean realFrameSeen;
    /**
     * Cached NV21 frame, cleared by stopCamera because it depends on the preview size and
     * orientation.
     */
    public byte[] standInFrame;

    public final Runnable standInFrameRunnable = new Runnable() {
        @Override
        public void run() {
            // The chain ends for good once the camera is gone, the preview has stopped or a real
            // frame has arrived.
            if (camera == null || !previewing || realFrameSeen) {
                return;
            }
            // While a picture is being taken no frame is sent, but polling goes on.
            if (!shooting) {
                byte[] frame = standInFrame();
                if (frame == null) {
                    // Returning without re-posting ends the chain when no frame can be made.
                    return;
                }
                // A copy is delivered because a talkback receiver takes ownership of the array,
                // and the cached frame must stay unchanged.
                deliverFrame(frame.clone(), camera, false);
            }
            mainHandler.postDelayed(this, STAND_IN_FRAME_INTERVAL_MS);
        }
    };

    /**
     * Cancels a tapped focus, goes back to the mode pickFocusMode chooses and clears the focus
     * areas; it runs FOCUS_HOLD_MS after a focus result and after each picture.
     */
    public final Runnable restoreFocusRunnable = new Runnable() {
        @Override
        public void run() {
            if (camera == null) {
                return;
            }
            try {
                camera.cancelAutoFocus();
                Camera.Parameters parameters = camera.getParameters();
                String mode = pickFocusMode(parameters);
                if (mode != null) {
                    parameters.setFocusMode(mode);
                }
                if (parameters.getMaxNumFocusAreas() > 0) {
                    // Passing null lets the camera choose its focus areas itself again.
                    parameters.setFocusAreas(null);
                }
                camera.setParameters(parameters);
            } catch (RuntimeException e) {
                Log.w(TAG, "restore focus failed", e);
            }
        }
    };

    public CameraViewDocument(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The holder's callbacks report when a surface exists to attach the preview to.
        surfaceView.getHolder().addCallback(this);
    }

    public void setCameraOverlay(CameraOverlay overlay) {
        cameraOverlay = overlay;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * true: the preview fills the screen, so the preview size closest to the screen's shape is
     * chosen; false: a 4:3 preview.
     */
    public void setTakePicturePreOn(boolean on) {
        takePicturePreOn = on;
    }

    public void setOnCameraErrorListener(OnCameraErrorListener listener) {
        errorListener = listener;
    }

    public boolean isReady() {
        return camera != null && previewing && !shooting;
    }

    /**
     * Opens the back camera and starts the preview; does nothing when it is already open.
     */
    public void startCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = openBackCamera();
        } catch (RuntimeException e) {
            Log.w(TAG, "open camera failed", e);
            camera = null;
        }
        if (camera == null) {
            // A failed open is reported with arg2 0 and leaves camera null, so a later startCamera
            // tries again.
            if (errorListener != null) {
                errorListener.onCameraError(Camera.CAMERA_ERROR_UNKNOWN, 0);
            }
            return;
        }
        camera.setErrorCallback(new Camera.ErrorCallback() {
            @Override
            public void onError(int error, Camera c) {
                // The camera is released first, so the listener already receives onCameraClosed
                // before onCameraError.
                stopCamera();
                if (errorListener != null) {
                    errorListener.onCameraError(error, 0);
                }
            }
        });
        try {
            configure();
        } catch (RuntimeException e) {
            Log.w(TAG, "configure camera failed", e);
            // A failed configure releases the camera and reports arg2 1.
            stopCamera();
            if (errorListener != null) {
                errorListener.onCameraError(Camera.CAMERA_ERROR_UNKNOWN, 1);
            }
            return;
        }
        // previewSize is known now, so onMeasure can take the preview's shape.
        requestLayout();
        if (callback != null) {
            callback.onCameraOpened(this, true);
        }
        // The onCameraOpened listener may have called stopCamera, which sets camera to null.
        if (camera == null) {
            return;
        }
        startPreview();
    }

    /**
     * Stops the preview and releases the camera.
     */
    public void stopCamera() {
        // Both timers are dropped so neither of them runs against a released camera.
        mainHandler.removeCallbacks(standInFrameRunnable);
        mainHandler.removeCallbacks(restoreFocusRunnable);
        // Scans still running will have their results dropped.
        frameGeneration++;
        standInFrame = null;
        if (detectExecutor != null) {
            // Interrupts the scan thread; the next scan creates a new executor.
            detectExecutor.shutdownNow();
            detectExecutor = null;
        }
        // Cleared here because a cancelled scan may never post the result that would clear it.
        detecting = false;
        resetSteady();
        if (cameraOverlay != null) {
            cameraOverlay.setDocumentCorners(null);
        }
        if (camera == null) {
            return;
        }
        try {
            // Unhooked before stopping so this view receives no more frames from this camera.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
        } catch (RuntimeException e) {
            Log.w(TAG, "stop preview failed", e);
        }
        // Release happens even when stopping the preview failed.
        camera.release();
        camera = null;
        previewing = false;
        shooting = false;
        if (errorListener != null) {
            errorListener.onCameraClosed();
        }
    }

    /**
     * Opens the first camera that faces back and records its mounting angle, which configure and
     * jpegRotation both use.
     */
    public Camera openBackCamera() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                sensorOrientation = info.orientation;
                return Camera.open(i);
            }
        }
        // No camera listed: open() still gives the first back camera where the system has one.
        sensorOrientation = 90;
        return Camera.open();
    }

    public void configure() {
        // The order matters: the preview size is read back after it is set (the camera's own value
        // when choosePreviewSize gives null), and the picture size follows that preview's shape;
        // everything goes to the camera in one setParameters.
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size preview = choosePreviewSize(parameters.getSupportedPreviewSizes());
        if (preview != null) {
            parameters.setPreviewSize(preview.width, preview.height);
        }
        Camera.Size previewUsed = parameters.getPreviewSize();
        previewSize = new Point(previewUsed.width, previewUsed.height);
        Camera.Size picture = choosePictureSize(parameters.getSupportedPictureSizes(), previewSize);
        if (picture != null) {
            parameters.setPictureSize(picture.width, picture.height);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.setJpegQuality(95);
        String focusMode = pickFocusMode(parameters);
        if (focusMode != null) {
            parameters.setFocusMode(focusMode);
        }
        applyFlash(parameters);
        camera.setParameters(parameters);
        // The activity is portrait, so the display turns by the sensor's own angle.
        displayOrientation = sensorOrientation % 360;
        camera.setDisplayOrientation(displayOrientation);
    }

    public void startPreview() {
        try {
            // When the surface does not exist yet, surfaceCreated attaches it later.
            if (surfaceReady) {
                camera.setPreviewDisplay(surfaceView.getHolder());
            }
            // NV21 uses 12 bits per pixel, so a 1280x720 preview needs 1,382,400 bytes per buffer.
            int frameBytes = previewSize.x * previewSize.y * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            camera.setPreviewCallbackWithBuffer(this);
            // With two buffers the camera can fill one while the other is being handled;
            // deliverFrame or the talkback receiver hands each one back.
            camera.addCallbackBuffer(new byte[frameBytes]);
            camera.addCallbackBuffer(new byte[frameBytes]);
            camera.startPreview();
            previewing = true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "start preview failed", e);
            previewing = false;
        }
        if (callback != null) {
            callback.onPreviewStarted(this, previewing);
        }
        if (previewing) {
            // The timer is restarted on every preview start and only produces frames when no real
            // frame arrives within STAND_IN_FRAME_DELAY_MS.
            realFrameSeen = false;
            mainHandler.removeCallbacks(standInFrameRunnable);
            mainHandler.postDelayed(standInFrameRunnable, STAND_IN_FRAME_DELAY_MS);
            if (callback != null) {
                callback.onCameraReady();
            }
        }
    }

    /**
     * Compares each size's long-to-short ratio with the target; differences within 0.01 count as a
     * tie, and the larger area wins it. For example, with a 4:3 target and 1920x1080 (diff 0.44),
     * 1280x960 (0) and 1440x1080 (0), the result is 1440x1080. If every size exceeds the cap, the
     * first listed size is used.
     */
    public Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        float target;
        if (takePicturePreOn) {
            int w = getResources().getDisplayMetrics().widthPixels;
            int h = getResources().getDisplayMetrics().heightPixels;
            // Math.max(1, ...) keeps a zero dimension from dividing by zero; on a 1080x2340 screen
            // the target is about 2.17.
            target = Math.max(w, h) * 1.0f / Math.max(1, Math.min(w, h));
        } else {
            target = 4.0f / 3.0f;
        }
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            if (size.width > MAX_PREVIEW_WIDTH || size.height > MAX_PREVIEW_HEIGHT) {
                continue;
            }
            float ratio = Math.max(size.width, size.height) * 1.0f / Math.max(1, Math.min(size.width, size.height));
            float diff = Math.abs(ratio - target);
            if (best == null || diff < bestDiff - 0.01f
                    || (Math.abs(diff - bestDiff) <= 0.01f && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best != null ? best : sizes.get(0);
    }

    /**
     * The largest picture with the preview's shape, or the largest of all when none matches.
     */
    public Camera.Size choosePictureSize(List<Camera.Size> sizes, Point preview) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        // Width over height of the preview; for example, with a 1440x1080 preview (1.333) a
        // 4000x3000 picture matches within 0.05, while a larger 16:9 one does not.
        float target = preview.x * 1.0f / preview.y;
        Camera.Size bestSame = null;
        Camera.Size largest = null;
        for (Camera.Size size : sizes) {
            if (largest == null || size.width * size.height > largest.width * largest.height) {
                largest = size;
            }
            if (Math.abs(size.width * 1.0f / size.height - target) < 0.05f
                    && (bestSame == null || size.width * size.height > bestSame.width * bestSame.height)) {
                bestSame = size;
            }
        }
        return bestSame != null ? bestSame : largest;
    }

    /**
     * Prefers continuous picture focus, then auto; null leaves the mode unchanged.
     */
    public static String pickFocusMode(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFocusModes();
        if (modes == null) {
            return null;
        }
        if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        }
        if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            return Camera.Parameters.FOCUS_MODE_AUTO;
        }
        return null;
    }

    /**
     * Auto or macro mode means the camera can run autoFocus.
     */
    public static boolean supportsAutoFocus(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFocusModes();
        return modes != null && (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)
                || modes.contains(Camera.Parameters.FOCUS_MODE_MACRO));
    }

    /**
     * Focuses on the point at the given fractions of this view's width and height. The result
     * goes to Callback.onFocusResult; after FOCUS_HOLD_MS the camera returns to its default mode.
     */
    public void focusAt(float xRatio, float yRatio) {
        if (camera == null || !previewing || shooting) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (!supportsAutoFocus(parameters)) {
                return;
            }
            camera.cancelAutoFocus();
            // Only switched when auto is listed; a camera with macro only keeps its current mode.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            Rect area = focusArea(xRatio, yRatio);
            List<Camera.Area> areas = new ArrayList<>();
            // 1000 is the highest weight a Camera.Area accepts.
            areas.add(new Camera.Area(area, 1000));
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(areas);
            }
            if (parameters.getMaxNumMeteringAreas() > 0) {
                parameters.setMeteringAreas(areas);
            }
            camera.setParameters(parameters);
            runAutoFocus();
        } catch (RuntimeException e) {
            Log.w(TAG, "focus failed", e);
        }
    }

    /**
     * Focuses on the whole frame.
     */
    public void autoFocus() {
        if (camera == null || !previewing || shooting) {
            return;
        }
        try {
            if (!supportsAutoFocus(camera.getParameters())) {
                return;
            }
            camera.cancelAutoFocus();
            runAutoFocus();
        } catch (RuntimeException e) {
            Log.w(TAG, "auto focus failed", e);
        }
    }

    /**
     * A pending restore is dropped so it cannot undo this focus early; a new one is scheduled
     * FOCUS_HOLD_MS after the result arrives.
     */
    public void runAutoFocus() {
        mainHandler.removeCallbacks(restoreFocusRunnable);
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera c) {
                if (callback != null) {
                    callback.onFocusResult(CameraViewDocument.this, success ? FOCUS_SUCCESS : FOCUS_FAILED);
                }
                mainHandler.postDelayed(restoreFocusRunnable, FOCUS_HOLD_MS);
            }
        });
    }

    /**
     * A square around the tapped point in the camera's -1000..1000 space, which is the sensor's
     * (landscape) frame: the portrait tap is turned back by the display orientation.
     */
    public Rect focusArea(float xRatio, float yRatio) {
        // Maps 0..1 onto -1000..1000 on each axis.
        float x = xRatio * 2000 - 1000;
        float y = yRatio * 2000 - 1000;
        Matrix matrix = new Matrix();
        // For example, a tap at (1, 0) with displayOrientation 90 gives (1000, -1000), which the
        // rotation turns into (-1000, -1000).
        matrix.postRotate(-displayOrientation);
        float[] point = {x, y};
        matrix.mapPoints(point);
        int half = 100;
        // The centre is limited to ±900 so the 200-wide square stays inside ±1000; in the example
        // above the rectangle becomes -1000..-800 on both axes.
        int cx = Math.max(-1000 + half, Math.min(1000 - half, Math.round(point[0])));
        int cy = Math.max(-1000 + half, Math.min(1000 - half, Math.round(point[1])));
        return new Rect(cx - half, cy - half, cx + half, cy + half);
    }

    /**
     * Takes a JPEG picture; focusFirst runs the auto focus before it. Returns false when the
     * camera is not ready. The picture reaches Callback.onPictureTaken on the main thread, and
     * the preview starts again afterwards.
     */
    public boolean takePicture(boolean focusFirst, final ShotCallback shotCallback) {
        if (!isReady()) {
            return false;
        }
        // Set before any asynchronous step, which blocks detection and a second takePicture;
        // steady counting starts over.
        shooting = true;
        resetSteady();
        // A pending restore must not change the focus during the shot.
        mainHandler.removeCallbacks(restoreFocusRunnable);
        try {
            Camera.Parameters parameters = camera.getParameters();
            // The picture's rotation is set from jpegRotation before it is taken.
            parameters.setRotation(jpegRotation());
            camera.setParameters(parameters);
            flashFired = getFlashMode();
            // The focus result is ignored; the shot follows after either success or failure.
            if (focusFirst && supportsAutoFocus(parameters)) {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera c) {
                        shoot(shotCallback);
                    }
                });
            } else {
                shoot(shotCallback);
            }
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "take picture failed", e);
            // Clearing shooting makes the camera usable again; no callback fires in this case.
            shooting = false;
            return false;
        }
    }

    public void shoot(final ShotCallback shotCallback) {
        // Captured so onPictureData can tell whether the camera was stopped or replaced in the
        // meantime; with no camera, shooting is cleared and shotCallback is not called.
        final Camera shotCamera = camera;
        if (shotCamera == null) {
            shooting = false;
            return;
        }
        // Only the JPEG callback is given; there is no shutter or raw callback.
        shotCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera c) {
                // Delivered from the main thread's queue in every case, after takePicture returned.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPictureData(shotCamera, data, shotCallback);
                    }
                });
            }
        });
    }

    public void onPictureData(Camera shotCamera, byte[] data, ShotCallback shotCallback) {
        byte[] jpeg = data;
        if (jpeg == null || jpeg.length == 0) {
            // When the camera sends no data, the file from PICTURE_FILE_PROPERTY is used instead,
            // and the result may still be null.
            jpeg = standInPicture();
        }
        shooting = false;
        // The preview is only restarted when the same camera is still open.
        if (camera == shotCamera && camera != null) {
            try {
                // The preview stops for a picture; start it again with the same buffers.
                camera.startPreview();
                previewing = true;
                // Posted without delay, so focus goes back to its default after every picture.
                mainHandler.post(restoreFocusRunnable);
            } catch (RuntimeException e) {
                Log.w(TAG, "restart preview failed", e);
                previewing = false;
            }
        }
        // onPictureTaken runs before shotCallback, and onShot receives false when jpeg is null.
        if (callback != null) {
            callback.onPictureTaken(this, jpeg);
        }
        if (shotCallback != null) {
            shotCallback.onShot(jpeg != null);
        }
    }

    /**
     * Clockwise angle the JPEG must be turned to stand upright, from the device orientation.
     */
    public int jpegRotation() {
        // For example, a sensor at 90 with a shutterRotation of 90 gives 180 before clampRotation.
        return AngleUtils.clampRotation(sensorOrientation + shutterRotation);
    }

    public void setFlashMode(boolean on) {
        // The flag is kept even with no camera open; configure applies it when the camera opens.
        flashOn = on;
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            applyFlash(parameters);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.w(TAG, "set flash failed", e);
        }
    }

    public void applyFlash(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes == null) {
            return;
        }
        // Flash is only turned on when FLASH_MODE_ON is listed; otherwise it is set off if that is
        // listed, and the mode is left untouched when neither is.
        if (flashOn && modes.contains(Camera.Parameters.FLASH_MODE_ON)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        } else if (modes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    /**
     * True when the flash is asked for and the camera has one.
     */
    public boolean getFlashMode() {
        return flashOn && hasFlash();
    }

    public boolean hasFlash() {
        if (camera == null) {
            return false;
        }
        try {
            List<String> modes = camera.getParameters().getSupportedFlashModes();
            // Only a listed FLASH_MODE_ON counts as having a flash; an error reads as no flash.
            return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_ON);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Whether the flash was on for the last picture.
     */
    public boolean isFlashFired() {
        return flashFired;
    }

    /**
     * Turns the live document detection and its outline on or off. It is refused (reads back
     * false) when there is no overlay to draw on.
     */
    public void setShowDocumentCorners(boolean show) {
        // When there is no overlay, the flag becomes false and the clearing below runs.
        showDocumentCorners = show && cameraOverlay != null;
        if (!showDocumentCorners) {
            // Pending scans are dropped and the outline is cleared.
            frameGeneration++;
            resetSteady();
            if (cameraOverlay != null) {
                cameraOverlay.setDocumentCorners(null);
            }
        }
    }

    public boolean getShowDocumentCorners() {
        return showDocumentCorners;
    }

    /**
     * The device orientation in degrees (0-359) from the orientation listener; it is kept rounded
     * to 0, 90, 180 or 270.
     */
    public void setShutterRotation(int orientation) {
        shutterRotation = AngleUtils.roundOrientation(orientation, 90, 45);
    }

    public int getShutterRotation() {
        return shutterRotation;
    }

    public boolean isTalkbackMode() {
        return talkbackMode;
    }

    public void setmTalkbackMode(boolean talkbackMode) {
        this.talkbackMode = talkbackMode;
    }

    public void setmCameraTalkBackPreview(PreviewFrameCallback callback) {
        talkbackPreview = callback;
    }

    /**
     * The preview frame size in sensor pixels (landscape), or null before the camera is open.
     */
    public Point getPreviewSize() {
        // A copy, so callers cannot change the field.
        return previewSize == null ? null : new Point(previewSize);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera c) {
        // The first real frame ends standInFrameRunnable's chain.
        realFrameSeen = true;
        deliverFrame(data, c, true);
    }

    /**
     * A frame goes to the talkback reader when talkback is on (it returns the buffer), otherwise
     * to the live detection; a camera buffer is then handed back to the camera.
     */
    public void deliverFrame(byte[] data, Camera c, boolean cameraBuffer) {
        // Frames are ignored until configure has set previewSize.
        if (data == null || c == null || previewSize == null) {
            return;
        }
        // Talkback takes precedence: no scan runs, and the receiver, not this method, returns the
        // buffer.
        if (talkbackMode && talkbackPreview != null) {
            talkbackPreview.onPreviewFrame(c, data, ImageFormat.NV21, new Point(previewSize));
            return;
        }
        // Only one scan at a time, each starting at least 150 ms after the last; frames in between
        // just go back to the camera.
        if (showDocumentCorners && !shooting && !detecting
                && System.currentTimeMillis() - lastDetectTime >= DETECT_INTERVAL_MS) {
            lastDetectTime = System.currentTimeMillis();
            startDetection(data);
        }
        if (cameraBuffer) {
            // Handed back only after startDetection has copied its pixels, so the camera may
            // refill it.
            c.addCallbackBuffer(data);
        }
    }

    /**
     * Copies a small upright grey image out of the frame's luminance plane, then scans it for a
     * document on the detection thread.
     */
    public void startDetection(byte[] nv21) {
        final int w = previewSize.x;
        final int h = previewSize.y;
        // The luma plane is the first w*h bytes of an NV21 frame; shorter buffers are skipped.
        if (nv21.length < w * h) {
            return;
        }
        // For example, with a 1280x720 frame, step = (1280 + 319) / 320 = 4, so sw = 320 and sh =
        // 180.
        int step = Math.max(1, (Math.max(w, h) + DETECT_SIZE - 1) / DETECT_SIZE);
        int sw = w / step;
        int sh = h / step;
        // At 90 or 270 the upright image is the sampled one with width and height swapped; in the
        // example it is 180x320.
        boolean swap = displayOrientation % 180 != 0;
        final int outW = swap ? sh : sw;
        final int outH = swap ? sw : sh;
        final int[] pixels = new int[outW * outH];
        for (int y = 0; y < sh; y++) {
            for (int x = 0; x < sw; x++) {
                int luma = nv21[(y * step) * w + x * step] & 0xff;
                int ox;
                int oy;
                switch (displayOrientation) {
                    // A clockwise quarter turn: sensor pixel (0, 0) lands at (sh - 1, 0), the
                    // top-right of the upright image.
                    case 90:
                        ox = sh - 1 - y;
                        oy = x;
                        break;
                    case 180:
                        ox = sw - 1 - x;
                        oy = sh - 1 - y;
                        break;
                    case 270:
                        ox = y;
                        oy = sw - 1 - x;
                        break;
                    default:
                        ox = x;
                        oy = y;
                        break;
                }
                // Opaque grey, with the luma value in all three colour channels.
                pixels[oy * outW + ox] = 0xff000000 | (luma << 16) | (luma << 8) | luma;
            }
        }
        if (detectExecutor == null) {
            // Created on first use; its single thread runs scans one after another, off the main
            // thread.
            detectExecutor = Executors.newSingleThreadExecutor();
        }
        detecting = true;
        final int generation = frameGeneration;
        // Multiplying by step maps scan pixels back to preview-frame pixels for onDocumentSteady.
        final float scale = step;
        detectExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Point[] found = null;
                try {
                    Bitmap bitmap = Bitmap.createBitmap(pixels, outW, outH, Bitmap.Config.ARGB_8888);
                    found = SmartCropper.scan(bitmap);
                    bitmap.recycle();
                } catch (RuntimeException e) {
                    Log.w(TAG, "live scan failed", e);
                }
                // The scan answers the whole frame when it finds no document.
                final Point[] corners = PointValidator.isValidPoints(found) && !isWholeFrame(found, outW, outH)
                        ? found : null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared even when the result is dropped, so the next frame can start a
                        // scan.
                        detecting = false;
                        // Dropped if the camera was stopped, corners were turned off or a shot
                        // began since the scan started.
                        if (generation == frameGeneration && showDocumentCorners && !shooting) {
                            onDetection(corners, outW, outH, scale);
                        }
                    }
                });
            }
        });
    }

    /**
     * Judges one detection (corners in a frame of frameW x frameH, upright) and reports it.
     */
    public void onDetection(Point[] corners, int frameW, int frameH, float scale) {
        if (corners == null) {
            resetSteady();
            report(null, DETECT_NOT_FOUND, 0, 0, frameW, frameH);
            return;
        }
        // The centroid is the average of the four corners.
        float area = quadArea(corners);
        float cx = 0;
        float cy = 0;
        for (Point p : corners) {
            cx += p.x / 4.0f;
            cy += p.y / 4.0f;
        }
        // For example, a centroid at x = 117 in a 180-wide image gives 0.15, which is not above
        // MAX_CENTER_OFFSET and passes.
        float offsetX = cx / frameW - 0.5f;
        float offsetY = cy / frameH - 0.5f;
        int status;
        // The checks run in order, and the first one that fails sets the status.
        if (area < MIN_AREA_RATIO * frameW * frameH) {
            status = DETECT_TOO_SMALL;
        } else if (Math.abs(offsetX) > MAX_CENTER_OFFSET || Math.abs(offsetY) > MAX_CENTER_OFFSET) {
            status = DETECT_OFF_CENTER;
        } else if (sideRatio(corners[0], corners[1], corners[3], corners[2]) < MIN_SIDE_RATIO
                || sideRatio(corners[0], corners[3], corners[1], corners[2]) < MIN_SIDE_RATIO) {
            status = DETECT_TILTED;
        } else {
            status = DETECT_HOLD;
        }
        // Any status other than DETECT_HOLD resets the count.
        if (status != DETECT_HOLD) {
            resetSteady();
            report(corners, status, offsetX, offsetY, frameW, frameH);
            return;
        }
        // Each detection is compared with the previous one, not the first, so a slow drift keeps
        // counting.
        if (steadyCorners != null && isSame(steadyCorners, corners, frameW, frameH)) {
            steadyCount++;
        } else {
            steadyCount = 1;
            steadyReported = false;
        }
        steadyCorners = corners;
        // The third consecutive match reports DETECT_OK once and sends the corners to
        // onDocumentSteady.
        if (steadyCount >= STEADY_FRAMES && !steadyReported) {
            steadyReported = true;
            report(corners, DETECT_OK, offsetX, offsetY, frameW, frameH);
            if (callback != null) {
                Point[] framePoints = new Point[corners.length];
                for (int i = 0; i < corners.length; i++) {
                    // For example, with step 4 a scan corner at (45, 80) becomes (180, 320) in the
                    // upright preview frame.
                    framePoints[i] = new Point(Math.round(corners[i].x * scale), Math.round(corners[i].y * scale));
                }
                callback.onDocumentSteady(this, framePoints);
            }
        } else {
            // After the steady report, further matches keep reporting DETECT_OK; before it, they
            // report DETECT_HOLD.
            report(corners, steadyReported ? DETECT_OK : DETECT_HOLD, offsetX, offsetY, frameW, frameH);
        }
    }

    /**
     * Stretches each axis separately from the scan image to this view; with 180x320 onto 1080x1920
     * both factors are 6. The overlay gets the same points, and null clears its outline.
     */
    public void report(Point[] corners, int status, float x, float y, int frameW, int frameH) {
        PointF[] viewCorners = null;
        if (corners != null) {
            viewCorners = new PointF[corners.length];
            for (int i = 0; i < corners.length; i++) {
                viewCorners[i] = new PointF(corners[i].x * getWidth() * 1.0f / frameW,
                        corners[i].y * getHeight() * 1.0f / frameH);
            }
        }
        if (cameraOverlay != null) {
            cameraOverlay.setDocumentCorners(viewCorners);
        }
        if (callback != null) {
            callback.onDocumentDetected(this, viewCorners, status, x, y);
        }
    }

    public void resetSteady() {
        steadyCorners = null;
        steadyCount = 0;
        steadyReported = false;
    }

    /**
     * True when every corner lies within 1 px of a frame corner on both axes, such as (0,0),
     * (179,0), (179,319), (0,319) in a 180x320 image.
     */
    public static boolean isWholeFrame(Point[] corners, int frameW, int frameH) {
        for (Point p : corners) {
            boolean atSide = (p.x <= 1 || p.x >= frameW - 1) && (p.y <= 1 || p.y >= frameH - 1);
            if (!atSide) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the corners index by index, so both arrays need the same order; each must lie
     * within tolerance on both axes.
     */
    public static boolean isSame(Point[] a, Point[] b, int frameW, int frameH) {
        float tolX = STEADY_TOLERANCE * frameW;
        float tolY = STEADY_TOLERANCE * frameH;
        for (int i = 0; i < 4; i++) {
            if (Math.abs(a[i].x - b[i].x) > tolX || Math.abs(a[i].y - b[i].y) > tolY) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shoelace area of the quadrilateral.
     */
    public static float quadArea(Point[] p) {
        float sum = 0;
        for (int i = 0; i < 4; i++) {
            Point a = p[i];
            Point b = p[(i + 1) % 4];
            // The float casts keep the products from overflowing int. For example, the square
            // (0,0), (10,0), (10,10), (0,10) sums to 200, so its area is 100; the absolute value
            // makes either winding order work.
            sum += (float) a.x * b.y - (float) b.x * a.y;
        }
        return Math.abs(sum) / 2;
    }

    /**
     * Shorter over longer of the two opposite sides a1-a2 and b1-b2.
     */
    public static float sideRatio(Point a1, Point a2, Point b1, Point b2) {
        double la = Math.hypot(a1.x - a2.x, a1.y - a2.y);
        double lb = Math.hypot(b1.x - b2.x, b1.y - b2.y);
        double longer = Math.max(la, lb);
        // A quadrilateral whose two sides both have zero length gives 0, which fails
        // MIN_SIDE_RATIO.
        return longer == 0 ? 0 : (float) (Math.min(la, lb) / longer);
    }

    /**
     * The file named by {@link #PICTURE_FILE_PROPERTY} as JPEG bytes (other image formats are
     * re-encoded), or null when the setting is absent or the file unreadable.
     */
    public static byte[] standInPicture() {
        String path = System.getProperty(PICTURE_FILE_PROPERTY);
        // Returns null when the property is not set.
        if (path == null || path.isEmpty()) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            Log.w(TAG, "stand-in picture not found: " + path);
            return null;
        }
        byte[] bytes;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            bytes = out.toByteArray();
        } catch (IOException e) {
            Log.w(TAG, "stand-in picture unreadable: " + path, e);
            return null;
        }
        // JPEG data begins with the bytes FF D8, so it is returned unchanged; other images are
        // decoded and re-encoded at quality 95.
        if (bytes.length > 2 && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xD8) {
            return bytes;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /**
     * An NV21 preview frame made from the stand-in picture: turned back into the sensor's
     * orientation and scaled to the preview size. Made once per camera session.
     */
    public byte[] standInFrame() {
        // Cached until stopCamera clears it.
        if (standInFrame != null) {
            return standInFrame;
        }
        byte[] jpeg = standInPicture();
        if (jpeg == null || previewSize == null) {
            return null;
        }
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (picture == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // The upright picture is turned back by displayOrientation to lie like a sensor frame,
        // then stretched to the preview size without keeping its aspect.
        matrix.postRotate(-displayOrientation);
        Bitmap turned = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
        Bitmap frame = Bitmap.createScaledBitmap(turned, previewSize.x, previewSize.y, true);
        int w = previewSize.x;
        int h = previewSize.y;
        int[] argb = new int[w * h];
        frame.getPixels(argb, 0, w, 0, 0, w, h);
        // NV21 layout: a full Y plane, then V and U interleaved at half resolution on both axes,
        // so w*h*3/2 bytes in total.
        byte[] nv21 = new byte[w * h * 3 / 2];
        int uvIndex = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                // Integer conversion from RGB to luma, clamped to a byte.
                int yy = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                nv21[y * w + x] = (byte) Math.max(0, Math.min(255, yy));
                // Chroma is taken once per 2x2 block, from its top-left pixel, with V written
                // before U in NV21 order; the bound check keeps both writes inside the array.
                if ((y & 1) == 0 && (x & 1) == 0 && uvIndex + 1 < nv21.length) {
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    nv21[uvIndex++] = (byte) Math.max(0, Math.min(255, v));
                    nv21[uvIndex++] = (byte) Math.max(0, Math.min(255, u));
                }
            }
        }
        standInFrame = nv21;
        return nv21;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a free height the view takes the preview's upright shape (3:4 until it is known).
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // For example, a 1080 px width with a 1280x720 preview gives a ratio of 1.778 and a
            // height of 1920; an AT_MOST limit caps it.
            float ratio = previewSize == null ? 4.0f / 3.0f
                    : Math.max(previewSize.x, previewSize.y) * 1.0f / Math.min(previewSize.x, previewSize.y);
            int height = Math.round(width * ratio);
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lifting a finger while the camera is ready asks the callback for a shot, with no
        // ShotCallback.
        if (event.getAction() == MotionEvent.ACTION_UP && callback != null && isReady()) {
            callback.onTouchShot(this, null);
            return true;
        }
        // ACTION_DOWN must be consumed, or the view does not receive the ACTION_UP that follows.
        return event.getAction() == MotionEvent.ACTION_DOWN || super.onTouchEvent(event);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // Covers the camera opening before the surface exists; startPreview covers the opposite
        // order.
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.w(TAG, "set preview display failed", e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching from the window releases the camera.
        stopCamera();
        super.onDetachedFromWindow();
    }
}
