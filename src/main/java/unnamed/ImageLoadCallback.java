package unnamed;

import android.graphics.Bitmap;

/**
 * Result of ImageLoader2.load: the saved file and its bitmap, or a failure.
 */
public interface ImageLoadCallback {

    void onFail();

    void onSuccess(String filePath, Bitmap bitmap);
}
