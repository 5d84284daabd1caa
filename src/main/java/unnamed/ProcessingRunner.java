package unnamed;

import android.os.Bundle;
import android.os.Handler;

import com.pixelnetica.imagesdk.Corners;
import com.pixelnetica.imagesdk.ImageProcessing;
import com.pixelnetica.imagesdk.MetaImage;

/**
 * One image-processing back end with the arguments bundle it works with. Detection runs on the
 * caller's thread; the handler argument is not used.
 */
public class ProcessingRunner {

    /**
     * Makes runners: createRunner picks HiAI or the default back end, createSdkRunner can fall
     * back to the HED back end instead of the default.
     */
    public interface ProcessingRunnerCallback {
        ProcessingRunner createRunner(boolean attachHandler);

        ProcessingRunner createSdkRunner(boolean attachHandler, boolean fallbackToSdk);
    }

    public final ImageProcessing processing;
    public final Bundle bundle;

    public ProcessingRunner(Handler handler, ImageProcessing processing, Bundle bundle) {
        this.processing = processing;
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Corners in the coordinates of the image given, or null when the back end finds no
     * document or refuses the image.
     */
    public Corners detectCorners(MetaImage image) {
        if (!processing.validate()) {
            return null;
        }
        return processing.detectDocumentCorners(image, bundle);
    }

    public void destroy() {
        processing.destroy();
    }
}
