/*
 * Holds one shared three-thread pool, a main-thread handler and an LruCache of decoded bitmaps
 * keyed by path and requested size. load(Request) serves cache hits at once; otherwise it decodes
 * on the pool and sets the bitmap on the main thread only if the view's tag still holds the same
 * key. The three-argument load writes the image to a file first (download, copy, or use in place),
 * decodes it capped by MAX_SIDE, and reports through the callback on the main thread without using
 * the cache. Both paths shrink large images by powers of two through sampleSize.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures off the main thread. A Request puts a local file or an http(s) image into an
 * ImageView, scaled down to about the requested size and kept in a small memory cache; the
 * three-argument load fetches an image to a file and hands back the file and its bitmap.
 */
public class ImageLoader2 {

    public static final String TAG = "ImageLoader2";

    /** Images without a requested size are decoded to at most this many pixels a side. */
    private static final int MAX_SIDE = 1024;

    /**
     * volatile so the double-checked getInstance sees a fully built instance.
     */
    private static volatile ImageLoader2 instance;

    /**
     * Three threads shared by both load methods; further tasks wait in the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Budget in bytes: an eighth of the heap, capped at 32 MiB; e.g. a 128 MiB heap gives 16 MiB,
     * and any heap of 256 MiB or more gives 32 MiB.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32 * 1024 * 1024)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Counting bytes rather than entries makes the budget above a byte budget.
            return value.getByteCount();
        }
    };

    /**
     * What to show where: the view, the file path or URL, and the size to decode for (0 for
     * none).
     */
    public static class Request {
        public final ImageView view;
        public final String path;
        public final int width;
        public final int height;

        public Request(ImageView view, String path, int width, int height) {
            this.view = view;
            this.path = path;
            this.width = width;
            this.height = height;
        }

        String key() {
            // The size is part of the key, so one file asked for at two sizes is decoded and
            // cached twice, e.g. /a.jpg@200x200 and /a.jpg@0x0.
            return path + "@" + width + "x" + height;
        }
    }

    private ImageLoader2() {
    }

    public static ImageLoader2 getInstance() {
        if (instance == null) {
            synchronized (ImageLoader2.class) {
                if (instance == null) {
                    instance = new ImageLoader2();
                }
            }
        }
        return instance;
    }

    public static Request newRequest(ImageView view, String path, int width, int height) {
        return new Request(view, path, width, height);
    }

    public static Request newRequest(ImageView view, String path) {
        return new Request(view, path, 0, 0);
    }

    /**
     * Shows the request's image in its view. The view is tagged with the request, so a recycled
     * view only takes the image it last asked for.
     */
    public void load(final Request request) {
        if (request == null || request.view == null) {
            return;
        }
        final ImageView view = request.view;
        // Clearing the tag too means a decode still in flight for this view will not land.
        if (TextUtils.isEmpty(request.path)) {
            view.setTag(null);
            view.setImageDrawable(null);
            return;
        }
        final String key = request.key();
        // Tagged before the cache check, so a hit also stops an older pending decode from landing
        // on this view.
        view.setTag(key);
        Bitmap cached = cache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // Cleared so a recycled view does not show its previous image while the new one decodes.
        view.setImageDrawable(null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = isRemote(request.path)
                        ? decodeRemote(request.path, request.width, request.height)
                        : decodeFile(request.path, request.width, request.height);
                if (bitmap != null) {
                    // Cached even if the view has moved on, so the next request for this key is a
                    // hit.
                    cache.put(key, bitmap);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed decode leaves the view blank; a different tag means the view
                        // now belongs to another request.
                        if (bitmap != null && key.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches url (http(s) or a local path) into targetPath, or into a temporary file when
     * targetPath is null, and decodes it. The callback runs on the main thread.
     */
    public void load(final String url, final String targetPath, final ImageLoadCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String filePath = null;
                Bitmap bitmap = null;
                try {
                    if (TextUtils.isEmpty(url)) {
                        throw new IOException("no image url");
                    }
                    File target = targetPath != null ? new File(targetPath) : null;
                    if (isRemote(url)) {
                        if (target == null) {
                            // A remote fetch with no targetPath lands in a temp file that is not
                            // deleted here, so the path given to the callback stays readable.
                            target = File.createTempFile("image", ".tmp");
                        }
                        download(url, target);
                        filePath = target.getAbsolutePath();
                    } else {
                        File source = new File(url.startsWith("file://") ? url.substring(7) : url);
                        // Copies only to a distinct target; otherwise the source path is returned
                        // as is and no file is written.
                        if (target != null && !target.getAbsolutePath().equals(source.getAbsolutePath())) {
                            copy(source, target);
                            filePath = target.getAbsolutePath();
                        } else {
                            filePath = source.getAbsolutePath();
                        }
                    }
                    // Decoded with no requested size, so the MAX_SIDE cap applies.
                    bitmap = decodeFile(filePath, 0, 0);
                } catch (IOException | RuntimeException e) {
                    // Any failure leaves bitmap null, which turns into onFail.
                    Log.w(TAG, "load " + url + " failed: " + e);
                }
                final String resultPath = filePath;
                final Bitmap resultBitmap = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a null callback the work still runs; only the report is skipped.
                        if (callback == null) {
                            return;
                        }
                        if (resultBitmap == null) {
                            callback.onFail();
                        } else {
                            callback.onSuccess(resultPath, resultBitmap);
                        }
                    }
                });
            }
        });
    }

    private static boolean isRemote(String path) {
        return path.startsWith("http://") || path.startsWith("https://");
    }

    private static Bitmap decodeFile(String path, int width, int height) {
        if (path.startsWith("file://")) {
            path = path.substring(7);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions; a file that is not a decodable image gives
        // non-positive sizes and null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static Bitmap decodeRemote(String url, int width, int height) {
        File temp = null;
        try {
            // Each remote Request downloads to a temp file that the finally block removes, whether
            // or not decoding works.
            temp = File.createTempFile("image", ".tmp");
            download(url, temp);
            return decodeFile(temp.getAbsolutePath(), width, height);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "download " + url + " failed: " + e);
            return null;
        } finally {
            if (temp != null) {
                temp.delete();
            }
        }
    }

    /** The largest power of two that keeps the image at least the requested size. */
    private static int sampleSize(int outWidth, int outHeight, int width, int height) {
        int sample = 1;
        if (width > 0 && height > 0) {
            // Doubles while the halved image still covers the request on both sides: 4000x3000 for
            // 500x500 goes to 2, then 4, and stops because 8 would give 500x375, under 500 high;
            // the decode is 1000x750.
            while (outWidth / (sample * 2) >= width && outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
        } else {
            // With no size, doubles until both sides are at most MAX_SIDE: 4000x3000 gives 4,
            // decoding to 1000x750.
            while (outWidth / sample > MAX_SIDE || outHeight / sample > MAX_SIDE) {
                sample *= 2;
            }
        }
        return sample;
    }

    private static void download(String url, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15-second connect and read timeouts keep a stalled server from holding a pool thread
        // indefinitely.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any status outside 200-299 fails before anything is written to target.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                write(in, target);
            }
        } finally {
            // Disconnect runs on success and failure alike.
            connection.disconnect();
        }
    }

    private static void copy(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source)) {
            write(in, target);
        }
    }

    private static void write(InputStream in, File target) throws IOException {
        File parent = target.getParentFile();
        // Missing parent directories are created; if that fails, opening the output stream throws.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // The target is overwritten, not appended to.
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
