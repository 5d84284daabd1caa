/*
 * Drives the three file viewers through Robolectric with the extras their callers pass, and checks
 * what each one shows, saves and shares. The text test exports one string as .txt and as .doc
 * through the shared ExportDocumentHelper listener. It then opens each file in FileDisplayActivity
 * and checks the PDF preview, the share intent's content URI, and that the preview is removed on
 * destroy. The table test feeds FileExcelDisplayActivity a GeneralResult as JSON (cells, a base64
 * workbook, or nothing) or a server URL, and reads each sheet back from the current tab's
 * TableLayout. The PDF test exports an image through ScanExportManager and renames it in
 * FilePdfDisplayActivity, expecting the history row to follow.
 */
package com.melvivo.baimiao.ui;

import static com.melvivo.baimiao.ui.Screens.idle;
import static com.melvivo.baimiao.ui.Screens.tap;
import static com.melvivo.baimiao.ui.Screens.toast;
import static com.melvivo.baimiao.ui.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.TestServer;
import com.melvivo.baimiao.domain.GeneralResult;
import com.melvivo.baimiao.widget.XlsxSheetView;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import unnamed.ClickUtils;
import unnamed.ExportDocumentHelper;
import unnamed.RecognizeHistoryDao;
import unnamed.ScanExportManager;

/** The file viewers, started with the extras their callers give. */
@RunWith(RobolectricTestRunner.class)
public class FileViewersTest {

    /**
     * Two lines with the XML-special characters < and &. The .doc export must escape them and
     * split the lines, so the parse below finds exactly two w:t runs holding these characters
     * literally.
     */
    private static final String TEXT = "第一行 a<b & c\n第二行";

    @BeforeClass
    public static void server() {
        // Called only so the shared test server is up before any test. The first PDF preview gets
        // its font from it, and the by-path table case downloads a workbook it hosts.
        TestServer.get();
    }

    /** FileProvider keeps its roots in a static cache: drop those of an earlier test's app folders. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Each Robolectric test gets a new application with new folders. A stale cached entry
        // would resolve content URIs against an earlier test's paths, and the share and open
        // checks would then fail.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void recognisedTextExportedAsTxtAndDocIsShownWithItsPdfPreview() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String dir = app.getCacheDir().getAbsolutePath() + File.separator; // RecognizeResult's folder from Android 10 on
        // Slot 0 receives the .txt path and slot 1 the .doc path, chosen by extension in
        // onSuccess. The loop below walks them in that order, so the .txt viewer is the one that
        // fetches the font.
        String[] exported = new String[2];
        ExportDocumentHelper.getInstance().setListener(new ExportDocumentHelper.OnExportListener() {
            @Override
            public void onFailure(String msg) {
                // A failed export fails the test at once instead of leaving a null slot for the
                // reads below.
                throw new AssertionError(msg);
            }

            @Override
            public void onSuccess(String path) {
                exported[path.endsWith(".txt") ? 0 : 1] = path;
            }
        });
        ExportDocumentHelper.getInstance().exportTxt(app, TEXT, dir, null);
        Map<String, String> params = new HashMap<>();
        // The formatted text replaces the ${baimiaoContent} placeholder of the raw .doc template.
        params.put("${baimiaoContent}", ExportDocumentHelper.getInstance().formatContent(TEXT));
        ExportDocumentHelper.getInstance().exportDoc(app, params, R.raw.baimiao_doc, dir, null);

        // The .txt must hold TEXT exactly as UTF-8 bytes, line break included.
        assertEquals(TEXT, new String(Files.readAllBytes(new File(exported[0]).toPath()), StandardCharsets.UTF_8));
        // The .doc is parsed as XML, so it must be well-formed. An unescaped < or & in the content
        // would make parse throw.
        org.w3c.dom.NodeList runs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(exported[1]))
                .getElementsByTagName("w:t");
        assertEquals(2, runs.getLength());
        assertEquals("第一行 a<b & c", runs.item(0).getTextContent());
        assertEquals("第二行", runs.item(1).getTextContent());

        // The first one downloads the PDF font from the server; the second finds it there.
        for (String path : exported) {
            // With isPDF false, the test expects the viewer to render a separate preview at
            // pdfPath that contains the content text. path stays the file that is titled, labelled
            // and shared.
            Intent intent = new Intent(app, FileDisplayActivity.class)
                    .putExtra("path", path).putExtra("isPDF", false).putExtra("content", TEXT);
            ActivityController<FileDisplayActivity> controller = Robolectric.buildActivity(FileDisplayActivity.class, intent).setup();
            FileDisplayActivity viewer = controller.get();
            // The preview is built asynchronously, so the test polls until pdfView is visible
            // before reading pdfPath.
            waitFor("PDF preview", () -> viewer.pdfView.getVisibility() == View.VISIBLE);
            assertEquals(app.getString(R.string.tip_file_save, path), viewer.filePathText.getText().toString());
            // The title is the file name with its last extension cut off by the regex. For
            // example, a path ending in note.txt gives note.
            assertEquals(new File(path).getName().replaceFirst("\\.\\w+$", ""), viewer.actionBarText.getText().toString());
            PdfReader pdf = new PdfReader(viewer.pdfPath);
            assertTrue(new PdfTextExtractor(pdf).getTextFromPage(1).contains("第二行"));
            pdf.close();

            shadowOf(viewer).clickMenuItem(R.id.action_share);
            // The started activity is a chooser that wraps the real share intent in EXTRA_INTENT.
            // Its stream must be a content URI whose bytes equal the exported file.
            Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", stream.getScheme());
            assertArrayEquals(Files.readAllBytes(new File(path).toPath()), app.getContentResolver().openInputStream(stream).readAllBytes());

            // Kept before destroy, because the check after teardown needs the preview's path.
            String preview = viewer.pdfPath;
            controller.pause().stop().destroy();
            assertFalse("the preview is deleted on leaving", new File(preview).exists());
        }
    }

    @Test
    public void tableResultBecomesAWorkbookShownSheetBySheet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A header cell at row 0 plus a 2x2 body. The viewer is expected to put the header as its
        // own first row, padded with an empty cell to the body's two columns, above the body:
        // three rows in all.
        String table = "{\"log_id\":777,\"forms_result_num\":1,\"forms_result\":[{"
                + "\"header\":[{\"row\":0,\"column\":0,\"words\":\"成绩表\"}],"
                + "\"body\":[{\"row\":0,\"column\":0,\"words\":\"姓名\"},{\"row\":0,\"column\":1,\"words\":\"分数\"},"
                + "{\"row\":1,\"column\":0,\"words\":\"张三\"},{\"row\":1,\"column\":1,\"words\":\"90\"}],\"footer\":[]}]}";
        FileExcelDisplayActivity xls = show(table);
        waitFor("sheet", () -> rows(xls).size() == 3);
        assertEquals("[[成绩表, ], [姓名, 分数], [张三, 90]]", rows(xls).toString());
        // The saved workbook is named from log_id, so 777 gives a path ending in 777.xls.
        assertTrue(xls.filePath.endsWith("777.xls"));
        assertEquals(app.getString(R.string.tip_file_save, xls.filePath), xls.filePathView.getText().toString());
        // Reading the file back as HSSF checks that it is a real .xls, with the body's second row
        // at sheet row 2, below the header.
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(xls.filePath))) {
            assertEquals("张三", book.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
        }
        // Renamed from its title, the workbook is what share then sends.
        rename(xls.actionBarText, "成绩");
        // The shared stream, opened through the content resolver, must still parse as the same
        // workbook after the rename.
        shadowOf(xls).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(xls).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        try (HSSFWorkbook shared = new HSSFWorkbook(app.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM)))) {
            assertEquals("张三", shared.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
        }

        // A form result that comes back as a finished workbook (base64).
        XSSFWorkbook book = new XSSFWorkbook();
        book.createSheet("甲").createRow(0).createCell(0).setCellValue("x1");
        book.createSheet("乙").createRow(0).createCell(0).setCellValue("y1");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        book.write(bytes);
        FileExcelDisplayActivity xlsx = show("{\"log_id\":778,\"forms_result_num\":1,\"forms_result\":[],\"forms_result_youdao\":[\""
                + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP) + "\"]}");
        waitFor("first sheet", () -> !rows(xlsx).isEmpty());
        assertEquals("[[x1]]", rows(xlsx).toString());
        // For this source the name appears in tempFilePath, built from log_id 778 with the .xlsx
        // extension.
        assertTrue(xlsx.tempFilePath.endsWith("778.xlsx"));
        // Switching tabs must bring in the second sheet's view. The tab tag is the sheet name, and
        // rows reads whichever view is current.
        xlsx.sheetTabHost.setCurrentTab(1);
        assertEquals("乙", xlsx.sheetTabHost.getCurrentTabTag());
        assertEquals("[[y1]]", rows(xlsx).toString());

        // Nothing recognised: the screen says so and closes.
        FileExcelDisplayActivity empty = show("{\"log_id\":779,\"forms_result_num\":0}");
        // With forms_result_num 0 and no results, the activity finishes during setup and shows the
        // form error toast.
        assertTrue(empty.isFinishing());
        assertEquals(app.getString(R.string.recognize_form_error), toast());

        // A caller with only the file's address (the server's result_data) and the request id.
        TestServer.get().host("results/777.xls", new File(xls.filePath).toPath());
        Intent byPath = new Intent(app, FileExcelDisplayActivity.class)
                .putExtra("path", TestServer.get().baseUrl() + "results/777.xls").putExtra("requestId", "req777");
        FileExcelDisplayActivity downloaded = Robolectric.buildActivity(FileExcelDisplayActivity.class, byPath).setup().get();
        waitFor("downloaded sheet", () -> rows(downloaded).size() == 3);
        assertTrue(downloaded.filePath.contains("req777"));
    }

    @Test
    public void exportedPdfIsShownRenamedAndItsHistoryRowFollows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A blank 60x80 PNG is enough to give the exporter one page; its pixels are never checked.
        File image = new File(app.getCacheDir(), "page.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageItem page = new ImageItem();
        page.path = image.getAbsolutePath();
        page.name = image.getName();
        ArrayList<ImageItem> pages = new ArrayList<>();
        pages.add(page);
        String taskId = ClickUtils.buildImagesKey(pages); // as the multi-document screen passes it
        String pdf = new File(app.getCacheDir(), "scan.pdf").getAbsolutePath();
        // No listener is set. Completion is detected instead by polling the history DAO for the
        // row keyed by taskId.
        ScanExportManager.getInstance().setListener(null);
        ScanExportManager.getInstance().setImages(pages);
        ScanExportManager.getInstance().exportImagesToPdf(app, pdf);
        waitFor("history row", () -> RecognizeHistoryDao.getInstance(app).getByTaskId(taskId) != null);

        // exportFullImagePath carries the task key, which the viewer needs to update the history
        // row when the file is renamed.
        Intent intent = new Intent(app, FilePdfDisplayActivity.class)
                .putExtra("path", pdf).putExtra("exportFullImagePath", taskId).putExtra("isPDF", true);
        FilePdfDisplayActivity viewer = Robolectric.buildActivity(FilePdfDisplayActivity.class, intent).setup().get();
        // The title is the file name without .pdf, so scan.pdf gives scan.
        assertEquals("scan", viewer.titleView.getText().toString());
        assertEquals(app.getString(R.string.tip_file_save, pdf), viewer.filePathView.getText().toString());
        assertEquals(pdf, RecognizeHistoryDao.getInstance(app).getByTaskId(taskId).getAsset_identifier());

        // A name containing a path separator is refused with a toast, and the file stays where it
        // was.
        rename(viewer.titleView, "a/b");
        assertEquals(app.getString(R.string.pdf_name_edit_error), toast());
        assertTrue(new File(pdf).exists());
        // A valid rename moves the file, in the same folder, to the new name plus .pdf. The title,
        // the path label and the history row's asset_identifier all follow it.
        rename(viewer.titleView, "合同");
        String renamed = new File(app.getCacheDir(), "合同.pdf").getAbsolutePath();
        assertTrue(new File(renamed).exists());
        assertFalse(new File(pdf).exists());
        assertEquals("合同", viewer.titleView.getText().toString());
        assertEquals(app.getString(R.string.tip_file_save, renamed), viewer.filePathView.getText().toString());
        assertEquals(renamed, RecognizeHistoryDao.getInstance(app).getByTaskId(taskId).getAsset_identifier());

        // Open must hand the renamed file to an external viewer through a content URI. Reading its
        // first bytes as ISO-8859-1 checks that the PDF header survived the move.
        shadowOf(viewer).clickMenuItem(R.id.action_open);
        Intent open = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertTrue(new String(app.getContentResolver().openInputStream(open.getData()).readAllBytes(), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
    }

    // ---------------------------------------------------------------- helpers

    /** Starts the table viewer as the crop screen does: the GeneralResult as JSON under "recognizeResult". */
    private static FileExcelDisplayActivity show(String result) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileExcelDisplayActivity.class);
        // The JSON is parsed into GeneralResult and written back, so the extra carries only the
        // fields that class maps, in Gson's own form.
        intent.putExtra("recognizeResult", new Gson().toJson(new Gson().fromJson(result, GeneralResult.class)));
        return Robolectric.buildActivity(FileExcelDisplayActivity.class, intent).setup().get();
    }

    /** The cells of the sheet on the current tab. */
    private static java.util.List<java.util.List<String>> rows(FileExcelDisplayActivity viewer) {
        java.util.List<java.util.List<String>> rows = new ArrayList<>();
        // Before a sheet is loaded there is no current tab, or its view is not an XlsxSheetView.
        // An empty list is then returned, and waitFor keeps polling.
        if (viewer.sheetTabHost.getCurrentTab() < 0 || !(viewer.sheetTabHost.getCurrentView() instanceof XlsxSheetView)) {
            return rows;
        }
        TableLayout table = ((XlsxSheetView) viewer.sheetTabHost.getCurrentView()).table;
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            java.util.List<String> cells = new ArrayList<>();
            // Each cell is read as its TextView's text. A shorter row gives a shorter list, which
            // the string comparisons would show.
            for (int c = 0; c < row.getChildCount(); c++) cells.add(((TextView) row.getChildAt(c)).getText().toString());
            rows.add(cells);
        }
        return rows;
    }

    /**
     * Taps the title to open the rename dialog, types the name into item_pdf_name and confirms.
     * idle then runs the posted work, so the file, the views and the toast are settled before the
     * caller asserts. The PDF and table viewers both use this dialog layout.
     */
    private static void rename(View title, String name) {
        tap(title);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.item_pdf_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
