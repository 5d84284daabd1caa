/*
 * Static helpers for image files: sampled decoding that reads bounds first, EXIF orientation
 * lookup, rotation, JPEG saving, bitmap compositing, copying into the shared Pictures collection,
 * listing and reading files, FileProvider Uris and HTTP downloads. The decode helpers read sizes
 * with inJustDecodeBounds before choosing a power-of-two inSampleSize, and none of them apply EXIF
 * orientation, so callers pair them with getRotationDegree. A download runs inside
 * ThreadPool.execute and streams to a .part file that is then renamed into place. It reports each
 * stage through DownloadCallback by posting to MAIN_HANDLER, so callbacks arrive on the main
 * thread in the order they were posted.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 图片与文件工具：解码、旋转、保存、合成，EXIF 方向，长图判断，保存到相册，
 * 文件下载，FileProvider 的 Uri。
 */
public class ImageUtils {

    /**
     * Must match the authority of the app's FileProvider; FileProvider.getUriForFile rejects an
     * authority or path that is not configured for it.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.melvivo.baimiao.fileProvider";

    /**
     * 长边与短边之比达到这个值即为长图。
     */
    public static final float LONG_IMAGE_RATIO = 3.0f;

    /**
     * 取不到 GL 纹理上限时使用的图片尺寸上限。
     */
    public static final int DEFAULT_MAX_IMAGE_SIZE = 4096;

    /**
     * Entries are lowercase and have no dot, matching what extensionOf returns, so "Photo.JPG"
     * still counts as an image.
     */
    private static final Set<String> IMAGE_EXTENSIONS = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "bmp", "webp", "gif", "heic", "heif"));

    /**
     * Bound to the main looper when the class loads, so the download worker can post callbacks
     * from any thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * 下载回调，都在主线程调用。
     */
    public interface DownloadCallback {
        /**
         * totalBytes is the response body's contentLength, which OkHttp reports as -1 when the
         * server sends no length.
         */
        void onStart(long totalBytes);

        /**
         * Posted after every buffer written, so it can fire many times; bytesWritten only grows,
         * and totalBytes is the same value that was given to onStart.
         */
        void onProgress(long bytesWritten, long totalBytes);

        /**
         * file is the final target, after the .part file has been renamed onto it.
         */
        void onSuccess(File file);

        /**
         * message can be null when it comes from an exception that has no message.
         */
        void onError(String message);
    }

    // ---------------------------------------------------------------- 尺寸

    /**
     * 长边与短边之比不小于 LONG_IMAGE_RATIO 的图片为长图；宽或高不大于 0 时不是长图。
     */
    public static boolean isLongImage(int width, int height) {
        // A zero side would divide by zero below, so non-positive sizes are never long.
        if (width <= 0 || height <= 0) {
            return false;
        }
        // Orientation does not matter: 1000x3000 and 3000x1000 both give 3.0 and count as long,
        // while 1000x2999 gives about 2.999 and does not.
        return (float) Math.max(width, height) / Math.min(width, height) >= LONG_IMAGE_RATIO;
    }

    /**
     * 设备能显示的最大图片边长（GL 纹理上限），取不到时为 DEFAULT_MAX_IMAGE_SIZE。
     */
    public static int getMaxImageSize() {
        // Stays 0 when no config reports a width or when any EGL call throws, and 0 selects the
        // default below.
        int max = 0;
        try {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            // The display must be initialized before its configs can be queried; the version array
            // is filled but never read.
            egl.eglInitialize(display, new int[2]);
            int[] count = new int[1];
            // This first call passes a null array and only asks how many configs exist, so the
            // array can be sized for the second call.
            egl.eglGetConfigs(display, null, 0, count);
            EGLConfig[] configs = new EGLConfig[count[0]];
            egl.eglGetConfigs(display, configs, count[0], count);
            int[] value = new int[1];
            for (EGLConfig config : configs) {
                // The largest pbuffer width across all configs is taken as the size limit.
                egl.eglGetConfigAttrib(display, config, EGL10.EGL_MAX_PBUFFER_WIDTH, value);
                max = Math.max(max, value[0]);
            }
            egl.eglTerminate(display);
        } catch (Throwable t) {
            max = 0;
        }
        // A positive result is raised to at least 2048, so 1024 becomes 2048, while 0 falls back
        // to DEFAULT_MAX_IMAGE_SIZE.
        return max > 0 ? Math.max(max, 2048) : DEFAULT_MAX_IMAGE_SIZE;
    }

    /**
     * 按 2 的幂计算 inSampleSize，使解码后的宽高都不小于 reqWidth、reqHeight。
     * options 须已用 inJustDecodeBounds 读出尺寸。
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // An image already within the requested size keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // Doubling stops once a further halving would drop either side below its request.
            // Example: 4000x3000 with a 1000x1000 request gives halves of 2000x1500; at 1 both
            // fit, so the size becomes 2; at 2 the height is 750 and falls short, so 2 is returned
            // and the decode is 2000x1500.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    // ---------------------------------------------------------------- 解码

    /**
     * 缩小解码到大约 reqWidth x reqHeight（见 calculateInSampleSize），不处理 EXIF 方向。
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // Returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * maxSide 大于 0 时按 2 的幂缩小，直到长边不超过 maxSide；为 0 时按原尺寸解码。
     * 不处理 EXIF 方向。
     */
    public static Bitmap decodeFile(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A maxSide of 0 or below skips the bounds pass and decodes at full size.
        if (maxSide > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int longSide = Math.max(options.outWidth, options.outHeight);
            int inSampleSize = 1;
            // Example: a 5000 px long side with maxSide 2048 goes from 1 to 2 because 5000 > 2048,
            // then to 4 because 2500 > 2048, then 1250 fits, so each side is decoded at a quarter.
            while (longSide / inSampleSize > maxSide) {
                inSampleSize *= 2;
            }
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    // ---------------------------------------------------------------- 方向与旋转

    /**
     * 图片文件的 EXIF 方向（0、90、180、270）；读不到时为 0。
     */
    public static int getRotationDegree(String path) {
        // A null path gives 0, so callers such as preview rows that have no image can pass their
        // path unchecked.
        if (path == null) {
            return 0;
        }
        try {
            // getRotationDegrees maps the EXIF orientation tag to 0, 90, 180 or 270, and a file
            // without the tag gives 0.
            return new ExifInterface(path).getRotationDegrees();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * 读入 srcPath，旋转 degrees 度后以 JPEG（quality）写到 destPath（可与 srcPath 相同）。
     */
    public static boolean rotateImageFile(String srcPath, int degrees, int quality, String destPath) {
        // Decodes at full size, without sampling.
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
        if (bitmap == null) {
            return false;
        }
        Bitmap rotated = BitmapOrientationUtils.rotateBitmap(bitmap, degrees, true);
        // destPath may equal srcPath because the source is fully decoded before the file is
        // rewritten.
        boolean saved = saveBitmap(rotated, quality, destPath);
        // The rotated bitmap is recycled after saving, so callers get only the boolean back.
        rotated.recycle();
        return saved;
    }

    // ---------------------------------------------------------------- 生成与保存

    /**
     * width x height 的纯色图片（可在上面绘制）。
     */
    public static Bitmap createBlankBitmap(int color, int width, int height) {
        // ARGB_8888 keeps an alpha channel, so a transparent color gives a transparent canvas.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * 把 foreground 缩放 scale 倍后画到 background 上，左上角在 position，圆角半径 cornerRadius。
     * background 须可写，返回 background。
     */
    public static Bitmap overlayBitmap(Bitmap background, Bitmap foreground, Point position, float scale,
                                       float cornerRadius) {
        // Drawing goes straight into background's pixels, which is why it must be mutable; Canvas
        // throws for an immutable bitmap.
        Canvas canvas = new Canvas(background);
        Matrix matrix = new Matrix();
        // Scaling comes first and the translation after, so foreground pixel (0,0) lands on
        // position and the image is sampled at its scaled size.
        matrix.setScale(scale, scale);
        matrix.postTranslate(position.x, position.y);
        BitmapShader shader = new BitmapShader(foreground, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        // The rounded rectangle covers exactly the scaled foreground, so the shader's clamped
        // edges are never drawn. Example: a 200x100 foreground at scale 0.5 and position (10,20)
        // fills the rectangle from (10,20) to (110,70).
        RectF rect = new RectF(position.x, position.y,
                position.x + foreground.getWidth() * scale, position.y + foreground.getHeight() * scale);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        return background;
    }

    /**
     * 以 JPEG（quality）保存到 path，目录不存在时创建。
     */
    public static boolean saveBitmap(Bitmap bitmap, int quality, String path) {
        // Null input returns false without touching the file system.
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        // Creates missing parent directories so a path in a new folder can be saved to directly.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Always JPEG whatever the file extension, so any alpha is dropped; the result reports
            // whether compress succeeded.
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            return ok;
        } catch (IOException e) {
            Logger.logException(e);
            return false;
        } finally {
            // Closes the stream on every path, including after a failed compress.
            closeQuietly(out);
        }
    }

    /**
     * 保存到相册时所在的公共目录（相对外部存储根目录）。
     */
    public static String getPictureDirectoryName() {
        // Serves as a folder under external storage before Android Q and as the MediaStore
        // RELATIVE_PATH from Q on.
        return Environment.DIRECTORY_PICTURES;
    }

    /**
     * 把图片文件复制到相册（外部存储的 getPictureDirectoryName() 目录），并登记到媒体库。
     * 返回相册中文件的绝对路径，失败时返回 null。
     */
    public static String saveToGallery(Context context, String path) {
        File source = new File(path);
        // Only an existing regular file is copied; a directory or a missing path returns null.
        if (!source.isFile()) {
            return null;
        }
        String name = source.getName();
        String targetDir = getPictureDirectoryName();
        // Before Q this is the output file; from Q on it only supplies the returned path, which is
        // rebuilt below with the stored display name.
        File target = new File(Environment.getExternalStorageDirectory(), targetDir + File.separator + name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            // From Android Q the copy is written through a new MediaStore row instead of a raw
            // external storage path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.TITLE, name);
                String mimeType = AppUtils.getMimeType(name);
                // Falls back to image/jpeg when AppUtils gives no type for the name.
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "image/jpeg");
                values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, targetDir);
                ContentResolver resolver = context.getContentResolver();
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return null;
                }
                // MediaStore can store a different display name than the one requested, for
                // example when that name is already taken, so the stored name is read back to
                // build the returned path.
                Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME},
                        null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst() && cursor.getString(0) != null) {
                            target = new File(target.getParentFile(), cursor.getString(0));
                        }
                    } finally {
                        cursor.close();
                    }
                }
                // Bytes go into the row's content Uri, which the media store indexes itself, so
                // only the older branch scans.
                out = resolver.openOutputStream(uri);
            } else {
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                // An existing file with the same name is overwritten.
                out = new FileOutputStream(target);
            }
            // openOutputStream can return null, and that ends with null like the other failures.
            if (out == null) {
                return null;
            }
            copy(in, out);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Before Q the copied file is registered with the media library by a scan so that
                // it shows up in the gallery.
                MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()}, null, null);
            }
            return target.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Logger.logException(e);
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * 文件名的扩展名（不含点，小写），没有扩展名时为空字符串。
     */
    private static String extensionOf(String path) {
        // Example: "b.JPG" gives "jpg", while "README" and "x." both give an empty string.
        String name = AppUtils.getLastPathSegment(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- 文件

    /**
     * 是否为图片文件（按扩展名）。
     */
    public static boolean isImageFile(String path) {
        // Blank paths are rejected first; the check goes by extension only and never reads the
        // file's contents.
        if (AppUtils.isBlank(path)) {
            return false;
        }
        return IMAGE_EXTENSIONS.contains(extensionOf(path));
    }

    /**
     * 目录中的图片文件（不含子目录），按文件名排序。
     */
    public static ArrayList<String> listImagesInFolder(String folderPath) {
        ArrayList<String> list = new ArrayList<>();
        // listFiles returns null for a path that is not a directory or cannot be read, which gives
        // an empty list.
        File[] files = folderPath == null ? null : new File(folderPath).listFiles();
        if (files == null) {
            return list;
        }
        // Files compare by path name character by character, so on Android uppercase names sort
        // before lowercase ones.
        Arrays.sort(files);
        for (File file : files) {
            // Subdirectories are skipped even when their name ends with an image extension.
            if (file.isFile() && isImageFile(file.getName())) {
                list.add(file.getAbsolutePath());
            }
        }
        return list;
    }

    /**
     * 删除一个文件，返回是否已删除。
     */
    public static boolean deleteFile(String path) {
        if (AppUtils.isBlank(path)) {
            return false;
        }
        File file = new File(path);
        // Directories are never deleted, and a missing file gives false.
        return file.isFile() && file.delete();
    }

    /**
     * 以 UTF-8 读出整个文件，失败时返回 null。
     */
    public static String f(File file) {
        // A null, missing or non-file argument gives null, the same as a read failure.
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // The whole file is held in memory before it is decoded as UTF-8.
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.logException(e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * 应用 FileProvider（authority FILE_PROVIDER_AUTHORITY）给出的文件 Uri，用于分享和安装。
     */
    public static Uri getUriForFile(Context context, File file) {
        // FileProvider throws IllegalArgumentException when file lies outside the paths configured
        // for this authority.
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }

    // ---------------------------------------------------------------- 下载

    /**
     * 下载 url 到 dir 目录，文件名为 name 加上 url 中文件的扩展名（如 "pingfangsc" + ".ttf"）。
     */
    public static void download(Context context, String url, String dir, String name, DownloadCallback callback) {
        // dir is used as given and is created by the worker when it does not exist.
        startDownload(context, url, new File(dir), name, callback);
    }

    /**
     * 下载 url 到应用的下载目录（外部存储上的 Download 应用目录，不可用时为 files/Download），
     * 文件名为 name 加上 url 中文件的扩展名。
     */
    public static void downloadFile(Context context, String url, String name, DownloadCallback callback) {
        // getExternalFilesDir returns null when shared storage is unavailable, hence the fallback
        // to internal files.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        startDownload(context, url, dir, name, callback);
    }

    private static void startDownload(final Context context, final String url, final File dir, final String name,
                                      final DownloadCallback callback) {
        // All network and file work runs inside ThreadPool.execute; the callback is reached only
        // through the post helpers.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                OutputStream out = null;
                File temp = null;
                try {
                    // The extension comes from the url as passed in, not from the rewritten one,
                    // and a name that already ends in it is kept. Example: name "pingfangsc" and a
                    // path ending in "Font.TTF" give "pingfangsc.ttf".
                    String extension = extensionOf(HttpUrl.get(url).encodedPath());
                    File target = new File(dir, AppUtils.isBlank(extension) || name.endsWith("." + extension)
                            ? name : name + "." + extension);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // The request goes to resolveUrl's result, so a url on another host is sent to
                    // the configured server.
                    Request request = new Request.Builder().url(resolveUrl(context, url)).build();
                    Response response = MainApplication.getInstance().getHttpClient().getOkHttpClient()
                            .newCall(request).execute();
                    ResponseBody body = response.body();
                    // A non-2xx status or a missing body is reported with the HTTP code, and
                    // nothing is written.
                    if (!response.isSuccessful() || body == null) {
                        response.close();
                        postError(callback, "download failed: " + response.code());
                        return;
                    }
                    // -1 when the length is unknown, and passed on unchanged.
                    final long total = body.contentLength();
                    postStart(callback, total);
                    // Bytes go to a .part file beside the target, so a failed or partial download
                    // never replaces an existing file.
                    temp = new File(dir, target.getName() + ".part");
                    in = body.byteStream();
                    out = new FileOutputStream(temp);
                    byte[] buffer = new byte[8192];
                    long written = 0;
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        written += len;
                        // Progress is posted once for each read of up to 8192 bytes.
                        postProgress(callback, written, total);
                    }
                    out.close();
                    // Cleared so that the finally block does not close it a second time.
                    out = null;
                    response.close();
                    // The old target is deleted first so that renameTo can move the new file onto
                    // its name.
                    if (target.exists()) {
                        target.delete();
                    }
                    if (!temp.renameTo(target)) {
                        postError(callback, "download failed: cannot write " + target);
                        return;
                    }
                    postSuccess(callback, target);
                } catch (IOException | RuntimeException e) {
                    Logger.logException(e);
                    if (temp != null) {
                        // The partial file is removed; temp is still null when the failure came
                        // before the body was read.
                        temp.delete();
                    }
                    postError(callback, e.getMessage());
                } finally {
                    closeQuietly(in);
                    closeQuietly(out);
                }
            }
        });
    }

    /**
     * 应用访问的所有主机都通过服务器地址设置（R.string.base_url）访问：
     * 其它主机的 url 换成 base_url 加上原来的路径和查询串。
     */
    private static String resolveUrl(Context context, String url) {
        HttpUrl target = HttpUrl.get(url);
        HttpUrl base = HttpUrl.get(context.getString(R.string.base_url));
        // Host and port must both match for the url to be returned unchanged.
        if (target.host().equals(base.host()) && target.port() == base.port()) {
            return url;
        }
        // The path loses its leading slash and the query is kept, while scheme, host and port come
        // from base_url. Example: with base_url ending in "/" and a url on another host whose path
        // is "/f/a.ttf" and query "v=2", the result is base_url followed by "f/a.ttf?v=2".
        String path = target.encodedPath().substring(1);
        String query = target.encodedQuery();
        return base.toString() + path + (query == null ? "" : "?" + query);
    }

    /**
     * Each post helper wraps one callback call in a Runnable on MAIN_HANDLER, and the handler runs
     * posts in order, so onStart always precedes onProgress and onSuccess.
     */
    private static void postStart(final DownloadCallback callback, final long total) {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart(total);
            }
        });
    }

    private static void postProgress(final DownloadCallback callback, final long written, final long total) {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(written, total);
            }
        });
    }

    private static void postSuccess(final DownloadCallback callback, final File file) {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(file);
            }
        });
    }

    private static void postError(final DownloadCallback callback, final String message) {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(message);
            }
        });
    }

    // ---------------------------------------------------------------- 流

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        // Flushes but never closes, so callers close both streams.
        out.flush();
    }

    /**
     * Accepts null and ignores close failures, so it can run in finally blocks after only part of
     * the setup succeeded.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
