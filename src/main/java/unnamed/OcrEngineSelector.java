package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Chooses the OCR engine for a recognition. The engines belong to the OCR dispatcher (package
 * ocr), which picks one per image by ImageItem.ocrEngine; the cloud engine, the default, needs
 * only the OCR token. loadBitmap reads an image the way the engines take it.
 */
public class OcrEngineSelector {

    /**
     * Longest side an engine takes (the cloud engine's limit, OCR.MAX_SIDE).
     */
    public static final int MAX_SIDE = 4096;

    private static final OcrEngineSelector instance = new OcrEngineSelector();

    public static OcrEngineSelector getInstance(Context context) {
        return instance;
    }

    /**
     * Called before each OCR token refresh. The cloud engine needs nothing prepared: its token is
     * fetched by BaseActivity.refreshOcrToken right after.
     */
    public void init() {
    }

    /**
     * The image turned upright by its EXIF orientation and halved until its longest side is at
     * most MAX_SIDE; null when it cannot be decoded.
     */
    public Bitmap loadBitmap(String path) {
        if (AppUtils.isEmpty(path)) {
            return null;
        }
        return BitmapOrientationUtils.loadBitmap(path, MAX_SIDE);
    }
}
