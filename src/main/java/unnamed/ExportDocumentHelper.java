/*
 * Exports always go the same way: exportTxt or exportDoc builds the target path with buildPath,
 * writes the bytes with write, and reports through success or failure. Those two forward to the
 * single listener held by the shared instance, so call setListener before exporting. For DOC
 * exports, run each text value through formatContent before putting it into params.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 把识别出的文字导出为 TXT 或 DOC 文件。
 * DOC 由一个 raw 资源模板（Word 2003 XML 文档）生成：模板中的每个占位符（如 ${baimiaoContent}）
 * 换成 params 中对应的值，值要先经 formatContent 转成模板里的段落。
 * 导出在调用线程上进行，结果交给 OnExportListener：成功 onSuccess(文件路径)，失败 onFailure(提示文字)。
 */
public class ExportDocumentHelper {
    public static final String TAG = ExportDocumentHelper.class.getSimpleName();

    /**
     * volatile makes the double-checked locking in getInstance work: a thread that sees a non-null
     * instance also sees it fully constructed.
     */
    private static volatile ExportDocumentHelper instance;

    /**
     * One listener is shared by every caller of the singleton, and the last setListener wins.
     * While it is null, results are silently dropped.
     */
    private OnExportListener listener;

    public interface OnExportListener {
        void onFailure(String msg);

        void onSuccess(String path);
    }

    public static ExportDocumentHelper getInstance() {
        if (instance == null) {
            synchronized (ExportDocumentHelper.class) {
                if (instance == null) {
                    instance = new ExportDocumentHelper();
                }
            }
        }
        return instance;
    }

    public void setListener(OnExportListener listener) {
        this.listener = listener;
    }

    /**
     * Writes content as UTF-8 text to dir + fileName + ".txt". A blank fileName becomes the current
     * time, e.g. "20240102_030405".
     */
    public void exportTxt(Context context, String content, String dir, String fileName) {
        // Empty or blank text fails before any file or folder is created.
        if (AppUtils.isBlank(content)) {
            failure("文本内容为空");
            return;
        }
        String path = buildPath(dir, fileName, ".txt");
        try {
            write(path, content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.error(TAG, e);
            failure("导出TXT失败：" + e.getMessage());
            return;
        }
        success(path);
    }

    /**
     * Reads the raw template templateId as UTF-8, replaces every key of params by its value and
     * writes the result to dir + fileName + ".doc".
     */
    public void exportDoc(Context context, Map<String, String> params, int templateId, String dir, String fileName) {
        String template;
        try {
            template = readRaw(context, templateId);
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, e);
            failure("读取文档模板失败");
            return;
        }
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // String.replace matches literally, not as a regex, and replaces every occurrence.
                // Entries are applied in the map's iteration order, so a value that contains
                // another key may be replaced again by a later entry.
                template = template.replace(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        String path = buildPath(dir, fileName, ".doc");
        try {
            write(path, template.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.error(TAG, e);
            failure("导出DOC失败：" + e.getMessage());
            return;
        }
        success(path);
    }

    /**
     * Turns plain text into the template's paragraph markup: the XML special characters are
     * escaped and each line becomes its own paragraph, e.g. "a<b\nc" gives
     * "a&lt;b</w:t></w:r></w:p><w:p><w:r><w:t>c".
     */
    public String formatContent(String content) {
        if (content == null) {
            return "";
        }
        // "&" must be escaped first; otherwise the "&lt;" produced for "<" would turn into
        // "&amp;lt;". "\r\n" is folded before a lone "\r", so a CRLF gives one break, not two.
        String escaped = content.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("\r\n", "\n")
                .replace("\r", "\n");
        // The markup closes the open text run and paragraph, then opens new ones. It only balances
        // when the placeholder sits inside an open w:t element of the template.
        return escaped.replace("\n", "</w:t></w:r></w:p><w:p><w:r><w:t>");
    }

    private static String buildPath(String dir, String fileName, String extension) {
        if (AppUtils.isBlank(fileName)) {
            // Two exports with a blank name in the same second get the same path, and the second
            // one overwrites the first.
            fileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        }
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, fileName + extension).getAbsolutePath();
    }

    private static String readRaw(Context context, int id) throws IOException {
        InputStream input = context.getResources().openRawResource(id);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            // Bytes are decoded only once the whole resource is read, so a multi-byte character
            // split across two 4096-byte reads stays intact.
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            input.close();
        }
    }

    private static void write(String path, byte[] data) throws IOException {
        // Append is false, so an existing file at the path is truncated and replaced.
        OutputStream output = new FileOutputStream(path, false);
        try {
            output.write(data);
        } finally {
            output.close();
        }
    }

    private void failure(String msg) {
        if (listener != null) {
            listener.onFailure(msg);
        }
    }

    private void success(String path) {
        if (listener != null) {
            listener.onSuccess(path);
        }
    }
}
