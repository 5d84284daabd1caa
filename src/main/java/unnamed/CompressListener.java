package unnamed;

import java.io.File;

/**
 * Progress of an ImageCompressor run, reported on the main thread.
 */
public interface CompressListener {

    void onStart();

    /**
     * The compressed file, or the source itself when it was below the threshold.
     */
    void onSuccess(File file);

    void onError(Throwable error);
}
