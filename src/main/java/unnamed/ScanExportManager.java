/*
 * Exports a shared list of picked images, held by a single lazily created instance, either to the
 * gallery or to one PDF. It also writes plain text to a PDF, records image exports in the scan
 * history database and reads Excel sheets. Callers set images and listener first; the export
 * methods read images and report through ExportCallback, with onError covering both an empty input
 * and failures. Each image is taken from its cropped file when that exists, then from path, then
 * from originPath. The PDF export gives each usable image its own page, 595 points wide and as
 * tall as the image's aspect ratio requires, and on API 29 and later it also copies the file into
 * Downloads through MediaStore.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.gson.Gson;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.RectangleReadOnly;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;
import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ScanExportManager {
    public static final String TAG = "q41";

    /**
     * Double-checked locking in getInstance relies on this field being volatile, so another thread
     * never sees a half-built instance.
     */
    @SuppressLint("StaticFieldLeak")
    public static volatile ScanExportManager instance;

    /**
     * Shared by every export method and by saveScanHistory; setImages stores the caller's list
     * itself, so later changes to that list are seen here.
     */
    public ArrayList<ImageItem> images = new ArrayList<>();
    public ExportCallback listener;

    public static ScanExportManager getInstance() {
        if (instance == null) {
            synchronized (ScanExportManager.class) {
                if (instance == null) {
                    instance = new ScanExportManager();
                }
            }
        }
        return instance;
    }

    public void setListener(ExportCallback listener) {
        this.listener = listener;
    }

    public interface ExportCallback {
        void onPdfSaved(String filePath);

        void onImagesSaved(String pkgName);

        void onError(String msg);
    }

    public ArrayList<ImageItem> getImages() {
        return images;
    }

    public void setImages(ArrayList<ImageItem> imgs) {
        images = imgs;
    }

    public void saveImagesToGallery(Context context) {
        // An empty list is reported through onError, and no history record is written.
        if (images.size() == 0) {
            if (listener != null) {
                listener.onError("图片为空");
            }
            return;
        }
        int count = images.size();
        int success = 0;
        String saveDir = null;
        for (int i = 0; i < count; i++) {
            ImageItem img = images.get(i);
            String path = resolveDisplayPath(img);
            if (AppUtils.isBlank(path)) {
                continue;
            }
            String root = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
            String src = ImageUtils.saveToGallery(context, path);
            if (src != null) {
                // saveDir is the saved path with the storage root prefix removed. For the root
                // /storage/emulated/0/ and a saved file /storage/emulated/0/Pictures/a.jpg, the
                // listener receives Pictures/a.jpg; only the last successful save is reported.
                saveDir = src.replace(root, "");
                success++;
                // The media scan broadcast goes out only when the final image in the list saved
                // successfully.
                if (i == (count - 1)) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(src)));
                    context.sendBroadcast(intent);
                }
            }
        }
        //保存扫描记录
        saveScanHistory(false);
        // onImagesSaved needs at least one success, while the history record just above is written
        // either way.
        if (listener != null && success > 0) {
            listener.onImagesSaved(saveDir);
        }
    }

    /**
     * Returns img.path when it is set and exists, otherwise originPath, and returns null when the
     * chosen file is not on disk.
     */
    private String resolveExistingPath(ImageItem img) {
        String path;
        if (!AppUtils.isBlank(img.path)) {
            if (new File(img.path).exists()) {
                path = img.path;
            } else {
                path = img.originPath;
            }
        } else {
            path = img.originPath;
        }
        if (!new File(path).exists()) {
            return null;
        }
        return path;
    }

    public void exportTextToPdf(String content, String pdfPath) {
        // Blank text is reported through onError, and no file is created.
        if (AppUtils.isBlank(content)) {
            if (listener != null) {
                listener.onError("文本内容为空");
            }
            return;
        }
        FileOutputStream fos = null;
        try {
            Document doc = new Document(PageSize.A4);
            // Opening with append set to false truncates any existing file at pdfPath.
            fos = new FileOutputStream(pdfPath, false);
            // The writer is attached before doc.open so that the document's content reaches fos.
            PdfWriter.getInstance(doc, fos);
            doc.open();
            Paragraph p = new Paragraph(content, getDefaultFont());
            p.setAlignment(7);
            doc.add(p);
            doc.close();
            if (listener != null) {
                listener.onPdfSaved(pdfPath);
            }
        } catch (IOException | DocumentException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError("保存PDF失败:" + e.getMessage());
            }
        } finally {
            closeQuietly(fos);
        }
    }

    private Font getDefaultFont() {
        return createFont(16);
    }

    /**
     * Loads pingfangsc.ttf from getFontDirectory with Identity-H encoding and the embedded flag
     * set to false. Any load failure is printed and null is returned, so callers get a null Font
     * when the file is absent.
     */
    private Font createFont(int size) {
        Font font = null;
        try {
            String fontPath = getFontDirectory() + "pingfangsc.ttf";
            BaseFont bf = BaseFont.createFont(fontPath, BaseFont.IDENTITY_H, false);
            font = new Font(bf, size, Font.NORMAL);
        } catch (DocumentException | IOException e) {
            e.printStackTrace();
        }
        return font;
    }

    public String getFontDirectory() {
        String fontDir;
        Context context = MainApplication.getAppContext();
        // Every branch ends the path with a separator, so createFont can append the file name
        // directly.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // If there is an external storage, get the external files directory.
            File extFontDir = context.getExternalFilesDir("fonts");
            if (extFontDir != null) {
                fontDir = extFontDir.getAbsolutePath() + File.separator;
            } else {
                // If extFontDir is null, fall back to the cache directory.
                fontDir = context.getCacheDir().getAbsolutePath() + File.separator +
                        "fonts" + File.separator;
            }
        } else {
            fontDir = context.getCacheDir().getAbsolutePath() + File.separator +
                    "fonts" + File.separator;
        }
        if (!new File(fontDir).exists()) {
            // mkdir creates only the last directory level, and its result is ignored.
            new File(fontDir).mkdir();
        }
        return fontDir;
    }

    public void exportImagesToPdf(Context context, String pdfPath) {
        if (images.size() == 0) {
            if (listener != null) {
                listener.onError("图片为空");
            }
            return;
        }
        FileOutputStream fos = null;
        try {
            Document doc = new Document(PageSize.A4);
            fos = new FileOutputStream(pdfPath, false);
            PdfWriter writer = PdfWriter.getInstance(doc, fos);
            // PageBackgroundHelper runs at the end of every page that this writer finishes.
            writer.setPageEvent(new PageBackgroundHelper());
            doc.open();
            int count = images.size();
            for (int i = 0; i < count; i++) {
                ImageItem img = images.get(i);
                // Images with no usable file are skipped and get no page.
                String path = resolveDisplayPath(img);
                if (AppUtils.isBlank(path)) {
                    continue;
                }
                Image image = null;
                // 获取图片的显示方向信息
                int rotationDegrees = ImageUtils.getRotationDegree(path);
                // 使用Options获取图像尺寸等信息
                BitmapFactory.Options options = new BitmapFactory.Options();
                // No bitmap is returned by this decode; only outWidth and outHeight are filled in,
                // and the branch below tests them.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                int width = options.outWidth;
                int height = options.outHeight;
                int minSize = Math.min(width, height);
                // Re-encoding is needed when the file needs rotation or its shorter side exceeds
                // 3000 pixels. For a 4000x6000 file the shorter side is 4000, so a sample size is
                // requested for a 3000x3000 target before the full decode.
                if (rotationDegrees > 0 || minSize > 3000) {
                    // 根据最小边长度计算合适的采样率，以防止创建过大的Bitmap
                    if (minSize > 3000) {
                        options.inSampleSize = ImageUtils.calculateInSampleSize(options, 3000, 3000);
                    }
                    // 使用RGB_565配置减少内存消耗
                    options.inJustDecodeBounds = false;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                    if (bitmap == null) {
                        // A failed decode becomes an IOException, so the catch below deletes the
                        // partial PDF.
                        throw new IOException("decode failed: " + path);
                    }
                    // 如果需要旋转图片
                    if (rotationDegrees > 0) {
                        bitmap = BitmapOrientationUtils.rotateBitmap(bitmap, rotationDegrees, false);
                    }
                    // 设置压缩图片的质量
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The bitmap is recompressed as JPEG at quality 80, and the bytes rather than
                    // the file go into the PDF, so the source file is left as it was.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    byte[] byteArray = stream.toByteArray();
                    // 将压缩后的图片加载到PDF中
                    image = Image.getInstance(byteArray);
                } else {
                    // Files that iText cannot read are decoded and re-saved at quality 100 over
                    // the same path, so this branch rewrites the source image before loading it
                    // again.
                    try {
                        // 尝试直接加载图片
                        image = Image.getInstance(path);
                    } catch (IOException ex) {
                        // 如果无法直接加载图片，则解码并重新保存
                        byte[] bytes = ImageKeyUtils.readBytes(path, 0, -1);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        ImageUtils.saveBitmap(bitmap, 100, path);
                        image = Image.getInstance(path);
                    }
                }
                // 自定义PDF纸张大小并把图片放中间
                // A4 595x842
                float pageWidth = 595f;
                // Page height follows the image's aspect ratio at a fixed width. A 1200x1600 image
                // gives 595 * 1600 / 1200, about 793.3 points, so scaleToFit fills the page and
                // both centring offsets are 0.
                float pageHeight = (pageWidth * image.getHeight()) / image.getWidth();
                Rectangle rectangle = new RectangleReadOnly(pageWidth, pageHeight);
                // The new size and the zero margins take effect at the next newPage call, so they
                // must be set before it.
                doc.setPageSize(rectangle);
                doc.setMargins(0, 0, 0, 0);
                doc.newPage();
                // 缩放图片并将其添加到文档中
                image.scaleToFit(rectangle.getWidth(), rectangle.getHeight());
                image.setAbsolutePosition((rectangle.getWidth() - image.getScaledWidth()) / 2,
                        (rectangle.getHeight() - image.getScaledHeight()) / 2);
                doc.add(image);
            }
            doc.close();
            // On API 29 and later the finished file is copied into Downloads, and pdfPath becomes
            // the returned path, which is null when that copy fails.
            if (Build.VERSION.SDK_INT >= 29) {
                pdfPath = saveToDownloads(context, pdfPath, "application/pdf");
            }
            //保存扫描记录
            saveScanHistory(true);
            if (listener != null) {
                listener.onPdfSaved(pdfPath);
            }
        } catch (IOException | DocumentException e) {
            e.printStackTrace();
            // Any failure deletes the file at pdfPath before reporting.
            new File(pdfPath).delete();
            if (listener != null) {
                listener.onError("保存PDF失败:" + e.getMessage());
            }
        } finally {
            closeQuietly(fos);
        }
    }

    /*
     *保存文件到下载目录
     * 将ContentValues 对象内容写入URI，添加到媒体数据库，在标准公共目录中提供文件
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public String saveToDownloads(Context context, String sourceData, String mimeType) {
        // Returns a path built from the external storage root, the picture directory name and the
        // name MediaStore gave the entry. Returns null if the entry or the copy fails.
        String name = AppUtils.getLastPathSegment(sourceData);
        String targetDir = ImageUtils.getPictureDirectoryName();
        String targetPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + targetDir + File.separator + name;
        ContentValues contentValues = new ContentValues(7);
        long dateTaken = System.currentTimeMillis();
        contentValues.put(MediaStore.MediaColumns.TITLE, name);
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // On Q and later the entry is placed through RELATIVE_PATH, and before Q through DATA. The
        // method is annotated for Q, and its caller here checks for API 29 first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, targetDir);
        } else {
            contentValues.put(MediaStore.MediaColumns.DATA, targetDir + File.separator + name);
        }
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = contentResolver.
                insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
        if (uri == null) {
            return null;
        }
        // The display name is read back rather than assumed, so the returned path uses the name
        // the provider actually stored.
        Cursor cursor = contentResolver.query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                targetPath = new File(new File(targetPath).getParentFile(), cursor.getString(0)).getAbsolutePath();
            }
            cursor.close();
        }

        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            // The source file is copied into the entry in 1 KB chunks; the closes in finally cover
            // the exception path.
            outputStream = contentResolver.openOutputStream(uri);
            inputStream = Files.newInputStream(Paths.get(sourceData));
            byte[] bytes = new byte[1024];
            int len;
            while ((len = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, len);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
            return targetPath;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(outputStream);
            closeQuietly(inputStream);
        }
    }

    /**
     * 保存扫描记录
     *
     * @param isPdf
     */
    public void saveScanHistory(boolean isPdf) {
        if (images.size() == 0) {
            return;
        }
        ImageItem first = images.get(0);
        ImageFolder imageFolder = new ImageFolder();
        imageFolder.images = images;
        // Record identity comes from image keys. The task id hashes all keys joined in list order,
        // so images with keys a and b give hash("ab") and reordering them changes it, while the
        // asset identifier hashes only the first key.
        final String assetIdentifier = ImageKeyUtils.getImageKey(first);
        StringBuilder imagesNames = new StringBuilder();
        for (ImageItem item : images) {
            imagesNames.append(ImageKeyUtils.getImageKey(item));
        }
        final RecognizeHistoryItem item = new RecognizeHistoryItem();
        item.setTask_id(HashUtils.hash(imagesNames.toString()));
        item.setAsset_identifier(HashUtils.hash(assetIdentifier));
        item.setFull_image_key(assetIdentifier);
        item.setFrom_extension(false);
        item.setImageCount(images.size());
        // Creation time is stored in seconds, not milliseconds.
        item.setCreateTime(System.currentTimeMillis() / 1000);
        item.setStatus(2);
        // The JSON holds the whole image list through an ImageFolder wrapper.
        item.setJson_image_string(new Gson().toJson(imageFolder));
        // Scan type is 3 for a gallery save and 2 for a PDF export.
        item.setScan_type(!isPdf ? 3 : 2);
        // The item is final so that the Runnable can capture it; the DAO save happens inside that
        // Runnable, which is handed to ClickUtils.runInBackground, not in this method's body.
        ClickUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                RecognizeHistoryDao.getInstance(MainApplication.getAppContext()).saveItem(item);
            }
        });
    }

    /**
     * 保存扫描记录，返回Id
     *
     * @param isPdf
     */
    public long saveScanHistoryWithId(boolean isPdf, long item_id) {
        // An empty list returns 0 without touching the database.
        if (images.size() == 0) {
            return 0;
        }
        ImageItem first = images.get(0);
        ImageFolder imageFolder = new ImageFolder();
        imageFolder.images = images;
        final String assetIdentifier = ImageKeyUtils.getImageKey(first);
        StringBuilder imagesNames = new StringBuilder();
        for (ImageItem item : images) {
            imagesNames.append(ImageKeyUtils.getImageKey(item));
        }
        final RecognizeHistoryItem item = new RecognizeHistoryItem();
        // A positive item_id selects an update of that record and is returned unchanged; the id is
        // narrowed to int here, so it must fit in an int. Otherwise a new record is saved, and the
        // id the DAO returns is passed back.
        if (item_id > 0) {
            item.setId(((int) item_id));
        }
        item.setTask_id(HashUtils.hash(imagesNames.toString()));
        item.setAsset_identifier(HashUtils.hash(assetIdentifier));
        item.setFull_image_key(assetIdentifier);
        item.setFrom_extension(false);
        item.setImageCount(images.size());
        item.setCreateTime(System.currentTimeMillis() / 1000);
        item.setStatus(2);
        item.setJson_image_string(new Gson().toJson(imageFolder));
        item.setScan_type(!isPdf ? 3 : 2);
        // Unlike saveScanHistory, this DAO call runs on the calling thread.
        if (item_id > 0) {
            RecognizeHistoryDao.getInstance(MainApplication.getAppContext()).updateRecord(item);
        } else {
            item_id = RecognizeHistoryDao.getInstance(MainApplication.getAppContext()).saveItem(item);
        }
        return item_id;
    }


    /**
     * 读取excel文件
     *
     * @param sourceData
     * @return
     */
    public List<Sheet> readExcel(String sourceData) {
        if (sourceData == null) {
            return null;
        }
        // The suffix test is case-sensitive, so a name ending in .XLS is rejected and null is
        // returned.
        if (!sourceData.endsWith(".xls") && !sourceData.endsWith(".xlsx")) {
            Logger.e(TAG, "Please select the correct Excel file");
            return null;
        }
        int lpos = sourceData.lastIndexOf(".");
        // The suffix runs from the last dot: report.xlsx gives .xlsx, which picks XSSFWorkbook,
        // while .xls picks HSSFWorkbook.
        String suffix = sourceData.substring(lpos);
        InputStream input;
        List<Sheet> sheets = null;
        try {
            input = new FileInputStream(sourceData);
            // 按文件后缀创建工作簿
            Logger.info(TAG, "readExcel: " + suffix);
            Workbook workbook = null;
            if (".xls".equals(suffix)) {
                workbook = new HSSFWorkbook(input);
            } else if (".xlsx".equals(suffix)) {
                workbook = new XSSFWorkbook(input);
            }
            if (workbook != null) {
                sheets = new ArrayList<>();
                int count = workbook.getNumberOfSheets();
                for (int i = 0; i < count; i++) {
                    Sheet sheet = workbook.getSheetAt(i);
                    sheets.add(sheet);
                }
            }
        } catch (Exception e) {
            // Any exception is logged, and the method returns whatever sheets holds, which is null
            // if the failure came before the list was made.
            e.printStackTrace();
            Logger.e(TAG, "readExcelNew: import error " + e);
        }
        return sheets;
    }

    /**
     * 获取单元格值
     *
     * @param cell
     * @return
     */
    public static Object getCellValue(Cell cell) {
        // A null cell, and any cell type not listed in the switch, yields the empty string.
        // Numeric values come back as strings such as 3.0 for 3, booleans as Boolean and
        // date-formatted formula results as Date, so callers must handle mixed types.
        Object cellValue = "";
        if (cell != null) {
            switch (cell.getCellType()) {
                case Cell.CELL_TYPE_STRING:
                    cellValue = cell.getRichStringCellValue().getString();
                    break;
                case Cell.CELL_TYPE_NUMERIC:
                    cellValue = String.valueOf(cell.getNumericCellValue());
                    break;
                case Cell.CELL_TYPE_BOOLEAN:
                    cellValue = cell.getBooleanCellValue();
                    break;
                case Cell.CELL_TYPE_FORMULA:
                    // A formula's value is chosen from its cached result: a string result first,
                    // then a date format, otherwise the numeric value as a string.
                    if (cell.getCachedFormulaResultType() == Cell.CELL_TYPE_STRING) {
                        cellValue = cell.getRichStringCellValue().getString();
                    } else if (DateUtil.isCellDateFormatted(cell)) {
                        cellValue = cell.getDateCellValue();
                    } else {
                        cellValue = String.valueOf(cell.getNumericCellValue());
                    }
                    break;
            }
        }
        return cellValue;
    }

    //--------------------tools---------------------------------

    private String resolveDisplayPath(ImageItem img) {
        // Prefers croppedPath when it is set and on disk, otherwise defers to resolveExistingPath,
        // so the result can be null.
        String path = "";
        if (AppUtils.isBlank(img.croppedPath)) {
            path = resolveExistingPath(img);
        } else if (new File(img.croppedPath).exists()) {
            path = img.croppedPath;
        } else {
            path = resolveExistingPath(img);
        }
        return path;
    }

    /**
     * Null is ignored and a close failure is only printed, so cleanup in finally blocks never
     * throws.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An inner, non-static class registered by exportImagesToPdf; onEndPage is called once for
     * each finished page.
     */
    public class PageBackgroundHelper extends PdfPageEventHelper {
        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            PdfContentByte canvas = writer.getDirectContentUnder();
            canvas.setColorFill(BaseColor.WHITE);
            canvas.rectangle(0, 0, 0, 0);
            canvas.fill();
            // 取消黑边
            PdfContentByte cb = writer.getDirectContent();
            Rectangle pageSize = document.getPageSize();
            pageSize.setBorder(Rectangle.NO_BORDER);
            cb.rectangle(pageSize);
        }
    }
}
