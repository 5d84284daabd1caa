/*
 * Gives a small builder for one download and forwards ImageUtils.download's callbacks to a
 * DownloadListener. Each ImageUtils callback maps to one DownloadListener method.
 */
package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Downloads a url to a given file path (VersionService's update package). The transfer itself is
 * ImageUtils' download, which keeps the file name when it already ends with the url's extension.
 */
public class Downloader {

    public Request getRequest() {
        return new Request();
    }

    /**
     * url, path and context must all be set before start(). path must name the target file itself,
     * not a directory.
     */
    public static class Request {
        private String url;
        private String path;
        private Context context;

        public Request url(String url) {
            this.url = url;
            return this;
        }

        public Request path(String path) {
            this.path = path;
            return this;
        }

        public Request context(Context context) {
            this.context = context;
            return this;
        }

        public void start(final DownloadListener listener) {
            // The path is split into its parent directory and its file name for ImageUtils. A path
            // with no directory part gives a null parent.
            File target = new File(path);
            // The listener is called without a null check, so start() needs a non-null listener.
            ImageUtils.download(context, url, target.getParent(), target.getName(), new ImageUtils.DownloadCallback() {
                @Override
                public void onStart(long totalBytes) {
                    listener.onStart(totalBytes);
                }

                @Override
                public void onProgress(long bytesWritten, long totalBytes) {
                    listener.onLoading(bytesWritten, totalBytes);
                }

                @Override
                public void onSuccess(File file) {
                    listener.onSuccess(file);
                }

                @Override
                public void onError(String message) {
                    listener.onFailure(message);
                }
            });
        }
    }
}
