package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.huawei.hiai.vision.common.VisionImage;
import com.huawei.hiai.vision.image.docrefine.DocRefine;
import com.huawei.hiai.vision.visionkit.image.detector.DocCoordinates;
import com.pixelnetica.imagesdk.Corners;
import com.pixelnetica.imagesdk.MetaImage;

/**
 * Corner detection by Huawei HiAI's document refiner, behind the ImageProcessing interface the
 * detector uses. Only detection does work; the image operations are the HED back end's, which
 * return null. Corners come back in the ImageSDK order: top-left, top-right, bottom-left, bottom-right.
 */
public class HiaiImageProcessing extends HedImageProcessing {

    /**
     * DocRefine takes images whose sides are 100 to 10000 pixels; larger photos are brought down
     * to this longer side first.
     */
    public static final int MAX_SIDE = 2048;

    public DocRefine docRefine;
    public boolean prepared;

    /**
     * Must run before detectDocumentCorners. The engine is ready only when prepare() returns 0.
     */
    public void ensureModel(Context ctx) {
        if (docRefine == null) {
            docRefine = new DocRefine(ctx);
            prepared = docRefine.prepare() == 0;
        }
    }

    @Override
    public boolean validate() {
        return docRefine != null && prepared;
    }

    @Override
    public void destroy() {
        if (docRefine != null) {
            docRefine.release();
            docRefine = null;
            prepared = false;
        }
    }

    @Override
    public boolean validateDocumentCorners(@NonNull Corners corners, @NonNull Point rawImageSize) {
        return PointValidator.isValidPoints(corners.points);
    }

    @Override
    public Point supportImageSize(@NonNull Point point) {
        int longer = Math.max(point.x, point.y);
        if (longer <= MAX_SIDE) {
            return new Point(point.x, point.y);
        }
        float scale = MAX_SIDE * 1.0f / longer;
        return new Point(Math.round(point.x * scale), Math.round(point.y * scale));
    }

    @Override
    public Corners detectDocumentCorners(@NonNull MetaImage image, @NonNull Bundle bundle) {
        if (!validate() || image.getBitmap() == null) {
            return null;
        }
        DocCoordinates coordinates = new DocCoordinates();
        int result = docRefine.docDetect(VisionImage.fromBitmap(image.getBitmap()), coordinates, null);
        if (result != 0) {
            return null;
        }
        Point[] points = {
                coordinates.getTopLeftCoordinate(),
                coordinates.getTopRightCoordinate(),
                coordinates.getBottomLeftCoordinate(),
                coordinates.getBottomRightCoordinate()};
        if (!PointValidator.isValidPoints(points)) {
            return null;
        }
        bundle.putBoolean("isSmartCropMode", true);
        bundle.putBoolean("documentAreaChecked", true);
        bundle.putBoolean("documentDistortionChecked", true);
        return new Corners(points);
    }
}
