/*
 * Each instance runs one query: the constructor calls onImageFoldersLoadStart at once, then a new
 * thread runs load, which picks loadFolders or loadPage and posts either the result or the failure
 * callback through the main-thread handler. Both queries build their selection from
 * abandonSelection and inFolder, which produce LIKE clauses with escaped placeholder arguments,
 * and both turn rows into items through readItem, which drops rows whose file is missing or empty.
 * A callback is skipped if the activity is finishing when it runs, so the listener may get no
 * final call at all.
 */
package unnamed;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageFolderAbandon;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's images from MediaStore on a background thread, newest first, leaving out the
 * abandoned folders. It starts on construction and answers on the main thread:
 * <ul>
 * <li>folders only: onImageFoldersLoaded with an "all images" folder (path "/") at index 0,
 * followed by one folder per directory, each with its cover and all its images;</li>
 * <li>a page: onImagesLoaded with one folder (the asked path, "/" for all) holding that page's
 * images, or an empty list when the page is past the end.</li>
 * </ul>
 */
public class ImageFolderLoader {

    public static final String TAG = "ImageFolderLoader";

    /** Images per page. */
    public static final int PAGE_SIZE = 60;

    /**
     * readItem reads these columns by index, so this order must stay in step with it.
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DATE_ADDED};

    public interface ImageLoadListener {

        default void onImageFoldersLoadStart(List<ImageFolder> imageFolders) {
        }

        void onImageFoldersLoaded(List<ImageFolder> imageFolders);

        default void onImagesLoaded(List<ImageFolder> imageFolders) {
        }

        default void onImageFoldersFailed(List<ImageFolder> imageFolders) {
        }
    }

    private final Activity activity;
    private final boolean foldersOnly;
    private final int page;
    private final String path;
    private final ImageFolderAbandon abandon;
    private final ImageLoadListener listener;
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread built the
     * loader.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param foldersOnly true to list the folders, false to read one page of images
     * @param page        the page to read, from 0
     * @param path        the folder to read; null or "/" for all images
     * @param abandon     folders to leave out, may be null
     */
    public ImageFolderLoader(Activity activity, boolean foldersOnly, int page, String path, ImageFolderAbandon abandon, ImageLoadListener listener) {
        this.activity = activity;
        this.foldersOnly = foldersOnly;
        this.page = page;
        this.path = path;
        this.abandon = abandon;
        this.listener = listener;
        // With no activity or no listener nothing is loaded and no callback fires, not even the
        // start one.
        if (activity == null || listener == null) {
            return;
        }
        // Runs on the constructing thread, before the query starts.
        listener.onImageFoldersLoadStart(new ArrayList<ImageFolder>());
        // A fresh thread for each loader; nothing here cancels it, so a finished query still posts
        // and post decides whether to deliver.
        new Thread(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, TAG).start();
    }

    private void load() {
        final List<ImageFolder> result;
        try {
            result = foldersOnly ? loadFolders() : loadPage();
        } catch (RuntimeException e) {
            Log.w(TAG, "query failed: " + e);
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onImageFoldersFailed(new ArrayList<ImageFolder>());
                }
            });
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                // foldersOnly picks the callback just as it picked the query, so a folder list
                // never arrives as a page.
                if (foldersOnly) {
                    listener.onImageFoldersLoaded(result);
                } else {
                    listener.onImagesLoaded(result);
                }
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Dropped once the activity is finishing, so listeners are not called on a closing
                // screen; the background work has already run.
                if (!activity.isFinishing()) {
                    runnable.run();
                }
            }
        });
    }

    private List<ImageFolder> loadFolders() {
        // Built first so that it sits at index 0; it collects every readable image that survived
        // the abandoned-folder filter.
        ImageFolder all = new ImageFolder();
        all.name = activity.getString(R.string.multi_select_all);
        all.path = "/";
        // LinkedHashMap keeps first-seen order; rows arrive newest first, so folders are ordered
        // by their newest image and each cover is that newest image.
        Map<String, ImageFolder> folders = new LinkedHashMap<>();
        List<String> args = new ArrayList<>();
        String selection = abandonSelection(args);
        try (Cursor cursor = query(selection, args)) {
            // A null cursor leaves only the empty all-images folder.
            while (cursor != null && cursor.moveToNext()) {
                ImageItem item = readItem(cursor);
                if (item == null) {
                    continue;
                }
                File parent = new File(item.path).getParentFile();
                // Files with no parent directory are grouped under "/".
                String folderPath = parent == null ? "/" : parent.getAbsolutePath();
                ImageFolder folder = folders.get(folderPath);
                if (folder == null) {
                    folder = new ImageFolder();
                    folder.name = parent == null ? "/" : parent.getName();
                    folder.path = folderPath;
                    folder.cover = item;
                    folders.put(folderPath, folder);
                }
                folder.images.add(item);
                all.images.add(item);
            }
        }
        List<ImageFolder> result = new ArrayList<>();
        // With no images the all-images folder keeps a null cover but is still returned, so the
        // result always has at least one folder.
        if (all.images.size() > 0) {
            all.cover = all.images.get(0);
        }
        result.add(all);
        result.addAll(folders.values());
        return result;
    }

    private List<ImageFolder> loadPage() {
        List<String> args = new ArrayList<>();
        String selection;
        // The abandoned-folder filter applies only to the all-images page; a named folder is
        // queried by inFolder alone, so asking for an abandoned folder by path still returns its
        // images.
        if (path == null || "/".equals(path)) {
            selection = abandonSelection(args);
        } else {
            selection = inFolder(path, args);
        }
        ImageFolder folder = new ImageFolder();
        // A null path is reported back as "/"; otherwise the name is the last path segment, e.g.
        // /sdcard/DCIM/Camera gives Camera.
        folder.path = path == null ? "/" : path;
        folder.name = "/".equals(folder.path) ? activity.getString(R.string.multi_select_all) : new File(folder.path).getName();
        // Counts cursor rows visited, including rows readItem rejects, so every page spans the
        // same cursor rows and later pages do not shift when files are missing.
        int rows = 0;
        try (Cursor cursor = query(selection, args)) {
            // Paging by cursor position works whether or not the provider honours a limit.
            if (cursor != null && page >= 0 && cursor.moveToPosition(page * PAGE_SIZE)) {
                // Page 2 starts at row 120 and reads at most rows 120 to 179; a negative page, or
                // a start past the last row, reads nothing and leaves rows at 0.
                do {
                    rows++;
                    ImageItem item = readItem(cursor);
                    if (item != null) {
                        folder.images.add(item);
                    }
                } while (rows < PAGE_SIZE && cursor.moveToNext());
            }
        }
        List<ImageFolder> result = new ArrayList<>();
        // rows > 0 means the page exists even if every row was rejected, in which case the folder
        // comes back with no images and a null cover; an empty list marks the end.
        if (rows > 0) {
            folder.cover = folder.images.isEmpty() ? null : folder.images.get(0);
            result.add(folder);
        }
        return result;
    }

    private Cursor query(String selection, List<String> args) {
        // DATE_ADDED descending gives the newest-first order that covers and paging rely on; no
        // args becomes a null selectionArgs array.
        return activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                selection, args.isEmpty() ? null : args.toArray(new String[0]),
                MediaStore.Images.Media.DATE_ADDED + " DESC");
    }

    /** Images directly inside folder (not in its subfolders). */
    private static String inFolder(String folder, List<String> args) {
        // A trailing slash is dropped so /a/b/ and /a/b give the same pattern, and the escaping
        // makes % or _ in folder names match literally.
        String prefix = like(folder.endsWith("/") ? folder.substring(0, folder.length() - 1) : folder);
        // For /sdcard/DCIM the pair is /sdcard/DCIM/% and /sdcard/DCIM/%/%: /sdcard/DCIM/x.jpg
        // matches only the first and is kept, /sdcard/DCIM/Camera/y.jpg matches both and is
        // excluded.
        args.add(prefix + "/%");
        args.add(prefix + "/%/%");
        // The Java literal yields ESCAPE '\' in SQL, the same backslash that like() puts before
        // wildcards.
        return "(" + MediaStore.Images.Media.DATA + " LIKE ? ESCAPE '\\' AND "
                + MediaStore.Images.Media.DATA + " NOT LIKE ? ESCAPE '\\')";
    }

    /** Leaves out the abandoned folders; null when there are none. */
    private String abandonSelection(List<String> args) {
        if (abandon == null) {
            return null;
        }
        StringBuilder selection = new StringBuilder();
        for (ImageFolder folder : abandon.getImageFolders()) {
            // The all-images entry "/" is never turned into an exclusion.
            if (folder == null || TextUtils.isEmpty(folder.path) || "/".equals(folder.path)) {
                continue;
            }
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            // Each folder appends its two args in clause order, so placeholders and args stay
            // aligned: two folders give NOT (...) AND NOT (...) with four args.
            selection.append("NOT ").append(inFolder(folder.path, args));
        }
        return selection.length() == 0 ? null : selection.toString();
    }

    /** Escapes the LIKE wildcards of a path. */
    private static String like(String value) {
        // Backslashes are escaped first; escaping them later would double the backslashes just
        // added before % and _.
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static ImageItem readItem(Cursor cursor) {
        // Column 1 is DATA, the file path.
        String data = cursor.getString(1);
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        File file = new File(data);
        // Rows whose file is gone or empty are skipped, which can leave a page with fewer images
        // than rows read.
        if (!file.exists() || file.length() <= 0) {
            return null;
        }
        ImageItem item = new ImageItem();
        item.name = cursor.getString(0);
        item.path = data;
        item.size = cursor.getLong(2);
        item.width = cursor.getInt(3);
        item.height = cursor.getInt(4);
        item.mimeType = cursor.getString(5);
        item.addTime = cursor.getLong(6);
        return item;
    }
}
