/*
 * Static helpers shared by many screens. Every string getter and setter here reads or writes one
 * private SharedPreferences file, so several method names lead to the same stored values.
 * showDialog turns each way of closing an alert dialog into an empty Handler message, and
 * toThumbnail shrinks a bitmap step by step until its JPEG fits a size cap. deleteLocalFiles
 * parses a history record's stored image JSON and removes only the derived files that lie under
 * the app's own directories. The remaining helpers open a store page, look for a running service
 * and route Runnables to a background pool or to the main thread.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 通用工具：
 * 1. 字符串存储：所有读写方法共用一个 SharedPreferences 文件 DATA_NAME（设置值、缓存的接口数据、
 *    识别视图的数据等），同一个键无论用哪个方法读写都是同一个值；读取不到时返回 null。
 * 2. 防重复点击：isFastClick 与 AppUtils.isDoubleClick 共用同一个计时。
 * 3. 提示对话框 showDialog：按钮结果通过 Handler 发出，msg.what 为 1 表示确定，0 表示取消（包括返回键），
 *    2 表示中间按钮。
 * 4. 分享缩略图、应用市场、识别记录的本地文件等。
 */
public class ClickUtils {

    /**
     * Name of the preferences file behind every getter and setter here; renaming it would leave
     * values saved under the old name unread.
     */
    public static final String DATA_NAME = "app_data";

    /**
     * 微信分享缩略图的大小上限（字节）。
     */
    public static final int THUMB_MAX_BYTES = 32 * 1024;

    /**
     * Bound to the main looper, so runnables posted to it from any thread run on the UI thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private static SharedPreferences store(Context context) {
        // Going through the application context means every caller reaches the same file whatever
        // Context it passes.
        return context.getApplicationContext().getSharedPreferences(DATA_NAME, Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------- 字符串存储

    public static String getString(Context context, String key) {
        return store(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        // apply updates the in-memory copy at once and writes to disk later, so a getString right
        // after sees the new value; a null value removes the key.
        store(context).edit().putString(key, value).apply();
    }

    public static void saveString(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static String getSettingValue(Context context, String key) {
        return getString(context, key);
    }

    public static void setSettingValue(Context context, String key, String value) {
        putString(context, key, value);
    }

    // ---------------------------------------------------------------- 防重复点击

    /**
     * 距上一次被接受的点击不到 500 毫秒时返回 true（此次点击应被忽略）。
     */
    public static boolean isFastClick() {
        return AppUtils.isDoubleClick();
    }

    // ---------------------------------------------------------------- 对话框

    public static void showDialog(Context context, String title, String message, View contentView,
                                  int buttonCount, String positiveText, String negativeText, Handler handler) {
        showDialog(context, title, message, contentView, buttonCount, positiveText, negativeText, null, handler);
    }

    /**
     * 提示对话框。message 可以带 HTML 链接（可点击）；contentView 不为空时放在消息下方。
     * buttonCount 为 1 时只有确定按钮，为 2 时还有取消按钮；按钮文字为空时用默认文字。
     * neutralText 不为空时多一个中间按钮（msg.what 为 2）。
     */
    public static void showDialog(Context context, String title, String message, View contentView,
                                  int buttonCount, String positiveText, String negativeText,
                                  String neutralText, final Handler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        if (message != null) {
            // Html.fromHtml turns anchor tags into spans; the movement method set after show is
            // what makes them tappable.
            builder.setMessage(Html.fromHtml(message));
        }
        if (contentView != null) {
            builder.setView(contentView);
        }
        builder.setPositiveButton(positiveText != null ? positiveText : context.getString(R.string.dialog_button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This button is added whatever buttonCount is, so 1, 0 or any value below
                        // 2 shows it alone.
                        sendResult(handler, 1);
                    }
                });
        if (buttonCount >= 2) {
            builder.setNegativeButton(negativeText != null ? negativeText : context.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendResult(handler, 0);
                        }
                    });
        }
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendResult(handler, 2);
                }
            });
        }
        // Back-key and other cancels report 0 as well, so the caller cannot tell them apart from
        // the negative button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sendResult(handler, 0);
            }
        });
        AlertDialog dialog = builder.show();
        // The message view can only be looked up once the dialog has been shown, which is why the
        // link handling is set here and not on the builder.
        TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private static void sendResult(Handler handler, int what) {
        // With a null handler the buttons just close the dialog and report nothing.
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    /**
     * 把文字中《》括起的部分（如《用户协议》）标成强调色。
     */
    public static CharSequence buildLinkText(Context context, String text) {
        SpannableString spannable = new SpannableString(text);
        int color = ContextCompat.getColor(context, R.color.colorAccent);
        // For "read 《A》 and 《B》", the first pass colors 《A》 including both brackets (end + 1),
        // then searches again from that 》 and colors 《B》; a 《 with no closing 》 ends the loop and
        // stays uncolored.
        int start = text.indexOf('《');
        while (start >= 0) {
            int end = text.indexOf('》', start);
            if (end < 0) {
                break;
            }
            spannable.setSpan(new ForegroundColorSpan(color), start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = text.indexOf('《', end);
        }
        return spannable;
    }

    // ---------------------------------------------------------------- 分享缩略图

    /**
     * 缩小图片，直到它的 JPEG（质量 85）不超过 THUMB_MAX_BYTES，用作微信分享的缩略图。
     */
    public static Bitmap toThumbnail(Bitmap bitmap) {
        Bitmap result = bitmap;
        // Each pass re-encodes the current bitmap to measure it and scales both sides to 4/5 with
        // integer division, so 1000x800 becomes 800x640 and then 640x512; the 1-pixel floor and
        // size checks end the loop even if the cap is never reached.
        while (jpegSize(result) > THUMB_MAX_BYTES && result.getWidth() > 1 && result.getHeight() > 1) {
            Bitmap smaller = Bitmap.createScaledBitmap(result,
                    Math.max(1, result.getWidth() * 4 / 5), Math.max(1, result.getHeight() * 4 / 5), true);
            // Intermediate copies are recycled, but the caller's bitmap never is; when it already
            // fits, that same object is returned.
            if (result != bitmap) {
                result.recycle();
            }
            result = smaller;
        }
        return result;
    }

    private static int jpegSize(Bitmap bitmap) {
        // Measures size by compressing into memory; the bytes are then discarded.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.size();
    }

    /**
     * 图片的 PNG 字节；needRecycle 为 true 时随后回收该图片。
     */
    public static byte[] toByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) {
            bitmap.recycle();
        }
        byte[] bytes = out.toByteArray();
        try {
            out.close();
        } catch (IOException e) {
            Logger.logException(e);
        }
        return bytes;
    }

    /**
     * 打开应用市场中 packageName 的页面；没有应用市场时用浏览器打开。
     */
    public static void openMarket(Context context, String packageName) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the
        // application.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Falls back to the store's web page in a browser; if nothing can open either one, the
            // failure is only logged.
            Intent web = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(web);
            } catch (ActivityNotFoundException ignored) {
                Logger.info("ClickUtils", "no market for " + packageName);
            }
        }
    }

    // ---------------------------------------------------------------- 识别记录

    /**
     * 图片在识别记录中的键，见 ImageKeyUtils.getImageKey。
     */
    public static String getImageKey(ImageItem item) {
        return ImageKeyUtils.getImageKey(item);
    }

    /**
     * 一组图片的键：按顺序连接每张图片的键后取 HashUtils.hash，
     * 与 ScanExportManager 保存导出记录时的 task_id 相同。
     */
    public static String buildImagesKey(List<ImageItem> items) {
        // Order matters, so the same images in another order give a different key; a null list and
        // an empty list give the same key.
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (ImageItem item : items) {
                sb.append(getImageKey(item));
            }
        }
        return HashUtils.hash(sb.toString());
    }

    /**
     * 删除一条识别记录在应用目录下生成的文件（裁剪图、滤镜底图、处理后的副本）。
     * 只删除应用自己的目录（files、cache 及外部存储上的应用目录）中的文件，用户的原图不受影响。
     */
    public static void deleteLocalFiles(RecognizeHistoryItem historyItem) {
        if (historyItem == null || AppUtils.isBlank(historyItem.getJson_image_string())) {
            return;
        }
        List<ImageItem> images = new ArrayList<>();
        try {
            Gson gson = new Gson();
            // The stored JSON is either a folder with an "images" array for multi-image records or
            // a single ImageItem; a parse failure or anything but a JSON object deletes nothing.
            JsonElement element = JsonParser.parseString(historyItem.getJson_image_string());
            if (!element.isJsonObject()) {
                return;
            }
            JsonObject object = element.getAsJsonObject();
            if (object.has("images")) {
                ImageFolder folder = gson.fromJson(object, ImageFolder.class);
                if (folder != null && folder.images != null) {
                    images.addAll(folder.images);
                }
            } else {
                ImageItem item = gson.fromJson(object, ImageItem.class);
                if (item != null) {
                    images.add(item);
                }
            }
        } catch (RuntimeException e) {
            Logger.logException(e);
            return;
        }
        List<String> appDirs = getAppDirectories(MainApplication.getInstance());
        for (ImageItem image : images) {
            deleteAppFile(image.croppedPath, appDirs);
            deleteAppFile(image.colorFilterBasePath, appDirs);
            // path is deleted only when it differs from a non-blank originPath, meaning it is a
            // processed copy; when the two match it is the user's own picture and is kept.
            if (!AppUtils.isBlank(image.originPath) && !image.originPath.equals(image.path)) {
                deleteAppFile(image.path, appDirs);
            }
        }
    }

    private static List<String> getAppDirectories(Context context) {
        List<String> dirs = new ArrayList<>();
        // The parent of filesDir is the app's private data directory, so files, cache and any
        // other folder under it all count.
        File dataDir = context.getFilesDir().getParentFile();
        if (dataDir != null) {
            // The trailing separator keeps a sibling directory whose name merely starts the same,
            // such as /data/xy against /data/x, from matching the prefix test.
            dirs.add(dataDir.getAbsolutePath() + File.separator);
        }
        File externalFiles = context.getExternalFilesDir(null);
        if (externalFiles != null && externalFiles.getParentFile() != null) {
            // The parent of the external files directory also covers the app's external cache and
            // other per-app folders on external storage.
            dirs.add(externalFiles.getParentFile().getAbsolutePath() + File.separator);
        }
        return dirs;
    }

    private static void deleteAppFile(String path, List<String> appDirs) {
        if (AppUtils.isBlank(path)) {
            return;
        }
        File file = new File(path);
        String absolute = file.getAbsolutePath();
        for (String dir : appDirs) {
            if (absolute.startsWith(dir)) {
                // Directories are never deleted, and a path outside every app directory is left
                // alone after the loop.
                if (file.isFile()) {
                    file.delete();
                }
                return;
            }
        }
    }

    // ---------------------------------------------------------------- 其它

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkConnected(context);
    }

    /**
     * 本应用中类名为 className 的服务是否在运行。
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // This method is deprecated, and newer Android releases list only the caller's own
        // services here.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            // The full class name is compared exactly, so className must include the package.
            if (info.service != null && className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void runInBackground(Runnable runnable) {
        ThreadPool.execute(runnable);
    }

    public static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs inline and finishes before this returns; from any
        // other thread it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }
}
