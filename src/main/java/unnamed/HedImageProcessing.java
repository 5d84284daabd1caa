/*
 * Implements the image-processing interface with a model-based edge pass. detectDocumentCorners
 * runs HedModel on the frame bitmap, hands the output to SmartCropper.hedScan, checks the points
 * it gets back and returns either Corners or null. It also writes its verdict into three boolean
 * flags in the caller's Bundle. The model field must be set, for example through ensureModel,
 * before detectDocumentCorners runs, because that method uses it without a null check.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.pixelnetica.imagesdk.Corners;
import com.pixelnetica.imagesdk.ImageProcessing;
import com.pixelnetica.imagesdk.MetaImage;

import java.util.Arrays;

import me.pqpo.smartcropperlib.SmartCropper;

public class HedImageProcessing implements ImageProcessing {

    public HedModel model;

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void destroy() {
    }

    @Override
    public boolean validateDocumentCorners(@NonNull Corners corners, @NonNull Point rawImageSize) {
        return true;
    }

    /**
     * Creates the model lazily and only once, so later calls keep the existing instance.
     */
    public void ensureModel(Context ctx) {
        if (model == null) {
            model = new HedModel(ctx);
        }
    }

    @Override
    public Point supportImageSize(@NonNull Point point) {
        // Ignores the requested size and always asks for a 256 by 256 image.
        return new Point(256, 256);
    }

    @Override
    public MetaImage correctDocument(@NonNull MetaImage image, @NonNull Corners corners) {
        return null;
    }

    @Override
    public MetaImage imageGrayBinarization(@NonNull MetaImage image) {
        return null;
    }

    @Override
    public MetaImage imageBWBinarization(@NonNull MetaImage image) {
        return null;
    }

    @Override
    public MetaImage imageColorBinarization(@NonNull MetaImage image) {
        return null;
    }

    @Override
    public MetaImage imageWithoutRotation(@NonNull MetaImage image) {
        return null;
    }

    @Override
    public MetaImage imageOriginal(@NonNull MetaImage image) {
        return null;
    }

    @Override
    public Corners detectDocumentCorners(@NonNull MetaImage image, @NonNull Bundle bundle) {
        // A missing key gives 0, which makes the matching half-size threshold below 0. With both
        // keys missing, the 'too close' branch can never hold, so any point set with no point at
        // (0,0) is returned as Corners.
        int captureBitmapWidth = bundle.getInt("customize_preview_width", 0);
        int captureBitmapHeight = bundle.getInt("customize_preview_height", 0);
        long hedModelStartMillis = System.currentTimeMillis();
        Bitmap outputBitmap = model.process(image.getBitmap());
        if (outputBitmap == null) {
            bundle.putBoolean("isSmartCropMode", false);
            bundle.putBoolean("documentAreaChecked", false);
            bundle.putBoolean("documentDistortionChecked", false);
            return null;
        }
        Log.i("ImageProcessingHed", "hed cost : " + (System.currentTimeMillis() - hedModelStartMillis));
        long hedScanStartMillis = System.currentTimeMillis();
        Point[] points = SmartCropper.hedScan(outputBitmap, captureBitmapWidth, captureBitmapHeight);
        Log.i("ImageProcessingHed", "hedScan cost : " + (System.currentTimeMillis() - hedScanStartMillis));
        Log.i("ImageProcessingHed", Arrays.toString(points));
        if (!PointValidator.isValidPoints(points)) {
            bundle.putBoolean("isSmartCropMode", false);
            bundle.putBoolean("documentAreaChecked", false);
            bundle.putBoolean("documentDistortionChecked", false);
            return null;
        }

        // Swaps the third and fourth points. In this swapped order, the midpoint checks below
        // compare points 0 and 2 against points 1 and 3 for x, and points 0 and 1 against points 2
        // and 3 for y.
        Point temp = points[2];
        points[2] = points[3];
        points[3] = temp;

        // offset ends true only if every point differs from (0,0); the first point at the origin
        // sets it false and stops the loop.
        boolean offset = false;
        for (Point point : points) {
            if (point.x != 0 || point.y != 0) {
                offset = true;
            } else {
                offset = false;
                break;
            }
        }
        if (offset) {
            // Example with a 1000 by 800 preview, so thresholds of 500 and 400: points (100,100),
            // (900,100), (100,700), (900,700) give diffX = |100 - 900| = 800 and diffY = |100 -
            // 700| = 600, so Corners are returned. Null is returned only when both differences
            // fall under their thresholds; the halving uses integer division.
            int diffX = Math.abs((points[0].x + points[2].x)/2 - (points[1].x + points[3].x)/2);
            int diffY = Math.abs((points[0].y + points[1].y)/2 - (points[3].y + points[2].y)/2);
            if (diffX < Math.round(captureBitmapWidth*0.5f) && diffY < Math.round(captureBitmapHeight*0.5f)) {
                bundle.putBoolean("isSmartCropMode", true);
                bundle.putBoolean("documentAreaChecked", false);
                bundle.putBoolean("documentDistortionChecked", false);
                return null;
            } else {
                bundle.putBoolean("isSmartCropMode", true);
                bundle.putBoolean("documentAreaChecked", true);
                bundle.putBoolean("documentDistortionChecked", true);
                return new Corners(points);
            }
        } else {
            bundle.putBoolean("isSmartCropMode", false);
            bundle.putBoolean("documentAreaChecked", false);
            bundle.putBoolean("documentDistortionChecked", false);
            return null;
        }
    }
}
