package unnamed;

import android.content.Context;

import cc.prirelia.camera.R;
import cc.prirelia.camera.document.CameraViewDocument;

/**
 * Turns a live-detection status from the camera view into the hint shown over the preview.
 */
public class DetectionHints {

    /**
     * x and y are the offset of the document's centre from the preview's centre, as fractions of
     * the preview's width and height (positive means right or down). An off-centre document asks
     * the user to move the phone toward it along the larger offset.
     */
    public static String getMessage(Context context, int status, float x, float y) {
        switch (status) {
            case CameraViewDocument.DETECT_NOT_FOUND:
                return context.getString(R.string.camera_looking_for_document);
            case CameraViewDocument.DETECT_TOO_SMALL:
                return context.getString(R.string.camera_looking_for_document_small);
            case CameraViewDocument.DETECT_OFF_CENTER:
                if (Math.abs(x) >= Math.abs(y)) {
                    return context.getString(x > 0 ? R.string.camera_hint_move_right : R.string.camera_hint_move_left);
                }
                return context.getString(y > 0 ? R.string.camera_hint_move_down : R.string.camera_hint_move_up);
            case CameraViewDocument.DETECT_TILTED:
                return context.getString(R.string.camera_hint_tilted);
            default:
                return context.getString(R.string.camera_hint_hold_steady);
        }
    }
}
