/*
 * Runs ScanExportManager's two PDF exports under Robolectric and checks what they report, what
 * they write and what they record. setUp clears RecognizeHistoryDao's singleton and registers a
 * listener that appends each callback as "pdf path", "images name" or "error message" to events,
 * so a test can compare the exact calls and their order. jpeg() writes single-colour test images
 * to the cache folder. The image test reads the PDF back with PdfReader and polls the history for
 * the record written in the background, while the text test copies a font in before exporting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.gson.Gson;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanExportManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ArrayList<String> events = new ArrayList<>();
    private ScanExportManager manager;

    @Before
    public void setUp() {
        // The singletons outlive a test's application; the code reaches both through getInstance.
        RecognizeHistoryDao.instance = null;
        // The manager is one instance shared across tests; registering the listener in every setUp
        // points its callbacks at this test's events list.
        manager = ScanExportManager.getInstance();
        manager.setListener(new ScanExportManager.ExportCallback() {
            public void onPdfSaved(String filePath) {
                events.add("pdf " + filePath);
            }

            public void onImagesSaved(String pkgName) {
                events.add("images " + pkgName);
            }

            public void onError(String msg) {
                events.add("error " + msg);
            }
        });
    }

    private ImageItem jpeg(String name, int width, int height) throws Exception {
        // An ARGB_8888 bitmap filled with one colour and saved as JPEG at quality 90; only its
        // pixel size matters to the page checks.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 60));
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageItem item = new ImageItem();
        item.path = file.getAbsolutePath();
        return item;
    }

    @Test
    public void exportsOnePdfPagePerImageAndRecordsIt() throws Exception {
        ArrayList<ImageItem> images = new ArrayList<>();
        images.add(jpeg("portrait.jpg", 300, 400));
        images.add(jpeg("wide.jpg", 500, 200));
        manager.setImages(images);
        String pdfPath = new File(context.getCacheDir(), "scan.pdf").getAbsolutePath();

        // The test expects the pdf callback to have arrived by the time this call returns, while
        // the history record may come later.
        manager.exportImagesToPdf(context, pdfPath);

        // The copy in Downloads is what the user is told about.
        assertEquals(1, events.size());
        // The reported path is not pdfPath; it ends in /Pictures/ followed by the same file name.
        assertTrue(events.get(0), events.get(0).startsWith("pdf ") && events.get(0).endsWith("/Pictures/scan.pdf"));
        PdfReader reader = new PdfReader(pdfPath);
        assertEquals(2, reader.getNumberOfPages());
        // Each page is 595 pt wide and as tall as its image's shape.
        assertEquals(595, reader.getPageSize(1).getWidth(), 0.5);
        // Height is 595 times the image's height over its width: 595 × 400 / 300 ≈ 793.3 for the
        // portrait image, and 595 × 200 / 500 = 238 for the wide one.
        assertEquals(793.3, reader.getPageSize(1).getHeight(), 0.5);
        assertEquals(238, reader.getPageSize(2).getHeight(), 0.5);
        reader.close();

        // The history gets one PDF record (scan type 2) for both images, written in the background.
        RecognizeHistoryDao dao = new RecognizeHistoryDao(context);
        RecognizeHistoryItem record = null;
        // Polls every 50 ms for up to 20 s, since the record is written off this thread; it stays
        // null until then.
        for (long end = System.currentTimeMillis() + 20000; record == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            // Looked up by the first image's path with scan type 2, the PDF type also used in the
            // dao test.
            record = dao.getByKeyAndType(images.get(0).path, 2);
        }
        assertNotNull(record);
        assertEquals(2, record.getImageCount());
        assertEquals(2, record.getStatus());
        // The task id is the hash of both paths joined in order, the same rule the dao test uses
        // to match PDF rows.
        assertEquals(HashUtils.hash(images.get(0).path + images.get(1).path), record.getTask_id());
        ImageFolder saved = new Gson().fromJson(record.getJson_image_string(), ImageFolder.class);
        // The image list is stored as the JSON of an ImageFolder, in pick order.
        assertEquals(images.get(1).path, saved.images.get(1).path);
    }

    @Test
    public void exportsTextToPdf() throws Exception {
        // The font is taken from stubs/server relative to the working directory.
        // getFontDirectory's value is joined straight to the file name, so it must end with a
        // separator, and Files.copy fails if the font is already there.
        Files.copy(new File("stubs/server/pingfangsc.ttf").toPath(), new File(manager.getFontDirectory() + "pingfangsc.ttf").toPath());
        String pdfPath = new File(context.getCacheDir(), "text.pdf").getAbsolutePath();

        manager.exportTextToPdf("识别结果 OCR text", pdfPath);
        // A blank string is rejected with an error callback; the page check below shows that the
        // earlier file was left as written.
        manager.exportTextToPdf(" ", pdfPath);

        assertEquals("[pdf " + pdfPath + ", error 文本内容为空]", events.toString());
        PdfReader reader = new PdfReader(pdfPath);
        assertEquals(1, reader.getNumberOfPages());
        // Both the Chinese and the Latin text read back unchanged from the single page.
        assertEquals("识别结果 OCR text", new PdfTextExtractor(reader).getTextFromPage(1).trim());
        reader.close();
    }
}
