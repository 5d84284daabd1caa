package unnamed;

import android.app.Application;
import android.os.Bundle;

import com.pixelnetica.imagesdk.ImageProcessing;
import com.pixelnetica.imagesdk.ImageSdkLibrary;

/**
 * Source of the default (Pixelnetica ImageSDK) processing instances and of the arguments bundle
 * handed to corner detection. ImageSdkLibrary.load must have run first (DocumentDetector does it).
 */
public class ProcessingProvider {

    public ImageSdkLibrary library;

    public ProcessingProvider(Application application) {
    }

    /**
     * A fresh bundle for each detection, because the back ends write their flags into it.
     */
    public Bundle getBundle() {
        return new Bundle();
    }

    public ImageProcessing createProcessing() {
        if (library == null) {
            library = new ImageSdkLibrary();
        }
        return library.newProcessingInstance();
    }
}
