/*
 * Runs corner detection on a background thread using a runner built for each run, and destroys
 * that runner afterwards. The detected corners are scaled from the bitmap's size to the full image
 * size given in the constructor, and clamped to it. Every outcome, including bad input and
 * OutOfMemoryError, becomes a DetectCornerResult with an error code. That result goes to the
 * callback on the main thread.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;

import com.pixelnetica.imagesdk.Corners;
import com.pixelnetica.imagesdk.MetaImage;

import cc.prirelia.camera.document.DocumentDetector;

/**
 * Finds the document corners in one prepared (scaled) image off the main thread, and reports them
 * in the coordinates of the full image, whose size is given at construction. The back end is
 * HiAI when ready, otherwise the HED back end (createSdkRunner with the fallback).
 */
public class DetectCornerTask extends AsyncTask<MetaImage, Void, DetectCornerTask.DetectCornerResult> {

    public static final String TAG = "DetectCornerTask";

    public interface DetectCornerCallback {
        void onCornersDetected(DetectCornerTask task, int error, DetectCornerResult result);
    }

    public static class DetectCornerResult {
        /**
         * This holds a DocumentDetector error code. The corners are set only when the code is
         * ERROR_NONE.
         */
        public final int error;
        public Corners corners;

        public DetectCornerResult(int error) {
            this.error = error;
        }
    }

    public final ProcessingRunner.ProcessingRunnerCallback runnerFactory;
    public final DetectCornerCallback callback;
    /**
     * These give the size the returned corners are mapped into. The bitmap's size is used only as
     * the size being mapped from.
     */
    public final int imageWidth;
    public final int imageHeight;

    public DetectCornerTask(ProcessingRunner.ProcessingRunnerCallback runnerFactory, DetectCornerCallback callback,
                            int imageWidth, int imageHeight) {
        this.runnerFactory = runnerFactory;
        this.callback = callback;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    @Override
    protected DetectCornerResult doInBackground(MetaImage... images) {
        // Missing input is reported as a decode error, and no runner is created for it.
        if (images == null || images.length == 0 || images[0] == null || images[0].getBitmap() == null) {
            return new DetectCornerResult(DocumentDetector.ERROR_DECODE);
        }
        MetaImage image = images[0];
        Bitmap bitmap = image.getBitmap();
        ProcessingRunner runner = null;
        try {
            runner = runnerFactory.createSdkRunner(false, true);
            // The back ends work in the prepared image's own coordinates; HED maps its 256x256
            // output into the size given here.
            runner.getBundle().putInt("customize_preview_width", bitmap.getWidth());
            runner.getBundle().putInt("customize_preview_height", bitmap.getHeight());
            Corners corners = runner.detectCorners(image);
            if (corners == null || !PointValidator.isValidPoints(corners.points)) {
                return new DetectCornerResult(DocumentDetector.ERROR_UNKNOWN);
            }
            // These are the scale factors from the bitmap to the full image. For example, a
            // 4000x3000 image with a 1000x750 bitmap gives 4.0 on both axes, so (250, 100) becomes
            // (1000, 400). Each coordinate is then clamped to the range 0 to the image's width or
            // height.
            float rateX = imageWidth * 1.0f / bitmap.getWidth();
            float rateY = imageHeight * 1.0f / bitmap.getHeight();
            Point[] points = new Point[corners.points.length];
            for (int i = 0; i < points.length; i++) {
                points[i] = new Point(
                        Math.max(0, Math.min(imageWidth, Math.round(corners.points[i].x * rateX))),
                        Math.max(0, Math.min(imageHeight, Math.round(corners.points[i].y * rateY))));
            }
            DetectCornerResult result = new DetectCornerResult(DocumentDetector.ERROR_NONE);
            result.corners = new Corners(points);
            return result;
        } catch (OutOfMemoryError e) {
            return new DetectCornerResult(DocumentDetector.ERROR_OUT_OF_MEMORY);
        } catch (Exception e) {
            Log.w(TAG, "corner detection failed", e);
            return new DetectCornerResult(DocumentDetector.ERROR_UNKNOWN);
        } finally {
            // The runner is destroyed on every path once it exists, including the early return for
            // invalid corners.
            if (runner != null) {
                runner.destroy();
            }
        }
    }

    @Override
    protected void onPostExecute(DetectCornerResult result) {
        // doInBackground returns a non-null result on each path, so result.error can be read
        // without a check.
        if (callback != null) {
            callback.onCornersDetected(this, result.error, result);
        }
    }
}
