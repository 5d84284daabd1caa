package unnamed;

import java.io.File;

/**
 * Progress of one Downloader request, reported on the main thread.
 */
public interface DownloadListener {
    void onStart(long totalSize);

    void onLoading(long current, long total);

    void onSuccess(File result);

    void onFailure(String msg);
}
