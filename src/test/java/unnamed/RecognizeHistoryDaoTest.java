/*
 * Exercises RecognizeHistoryDao on Robolectric's application, covering the saves that insert or
 * update a row, lookups by image key and scan type, the paged history, keyword search, and moving
 * rows between categories. Every item comes from image(), which keys it by path and sets its task
 * id to the hash of that path, so saving the same path again reaches the same row. The PDF case
 * replaces the task id with the hash of all its image paths. Each test counts rows on the
 * assumption that the history starts empty, and texts() turns a page into its result strings so
 * their order can be asserted.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecognizeHistoryDaoTest {

    /**
     * Built from Robolectric's application; JUnit makes a new test instance for each test method,
     * so each test gets its own dao.
     */
    private final RecognizeHistoryDao dao = new RecognizeHistoryDao(RuntimeEnvironment.getApplication());

    /** A recognised single image, as the recognising screens save it. */
    private static RecognizeHistoryItem image(String key, String text) {
        RecognizeHistoryItem item = new RecognizeHistoryItem();
        item.setTask_id(HashUtils.hash(key));
        item.setFull_image_key(key);
        item.setModified_result_string(text);
        // Status 2 is also what the export test expects on a saved PDF record. No scan type is set
        // here, which is why a lookup with type 2 misses these rows.
        item.setStatus(2);
        // Seconds, not milliseconds.
        item.setCreateTime(System.currentTimeMillis() / 1000);
        return item;
    }

    private ArrayList<String> texts(ArrayList<RecognizeHistoryItem> items) {
        ArrayList<String> texts = new ArrayList<>();
        for (RecognizeHistoryItem item : items) {
            texts.add(item.getModified_result_string());
        }
        return texts;
    }

    @Test
    public void savingTheSameImageAgainUpdatesItsRow() {
        long id = dao.saveItem(image("/sdcard/a.jpg", "旧文字"));
        // A save that inserts returns the new row's id, so the first save must give a positive
        // one.
        assertTrue(id > 0);
        // The second save of the same path updates the row in place and returns 0 rather than the
        // id; afterwards only one row exists and it holds the new text.
        assertEquals(0, dao.saveItem(image("/sdcard/a.jpg", "新文字")));
        assertEquals(1, dao.getRecognizeHistoryItems(0).getItems().size());
        RecognizeHistoryItem found = dao.getByFullImageKey("/sdcard/a.jpg");
        assertEquals(id, found.getId());
        assertEquals("新文字", found.getModified_result_string());
        // The single image has no scan type 2, so the typed lookup finds nothing, and an unknown
        // path gives null as well.
        assertNull(dao.getByKeyAndType("/sdcard/a.jpg", 2));
        assertNull(dao.getByFullImageKey("/sdcard/none.jpg"));

        // A PDF of several images matches its row by the hash of its image paths: the same images update it,
        // another set under the same first image is a new row.
        ImageFolder folder = new ImageFolder();
        for (String path : new String[]{"/sdcard/a.jpg", "/sdcard/b.jpg"}) {
            ImageItem image = new ImageItem();
            image.path = path;
            folder.images.add(image);
        }
        RecognizeHistoryItem pdf = image("/sdcard/a.jpg", null);
        // The task id is the hash of the paths joined with no separator, here
        // "/sdcard/a.jpg/sdcard/b.jpg".
        pdf.setTask_id(HashUtils.hash("/sdcard/a.jpg/sdcard/b.jpg"));
        pdf.setImageCount(2);
        pdf.setScan_type(2);
        // The image set is kept as the JSON of an ImageFolder.
        pdf.setJson_image_string(new Gson().toJson(folder));
        long pdfId = dao.saveItem(pdf);
        // Unlike the single image, an update of a PDF row returns its existing id, not 0.
        assertEquals(pdfId, dao.saveItem(pdf));
        pdf.setTask_id(HashUtils.hash("/sdcard/a.jpg/sdcard/c.jpg"));
        // A new task id under the same key and type inserts a second PDF row with a larger id.
        assertTrue(dao.saveItem(pdf) > pdfId);
        // There are three rows now: the single image and the two PDFs.
        assertEquals(3, dao.getRecognizeHistoryItems(0).getItems().size());
        // With two PDF rows under one key, the typed lookup returns the first one saved.
        assertEquals(pdfId, dao.getByKeyAndType("/sdcard/a.jpg", 2).getId());
        // Saving the single image again leaves the PDF rows under its key alone.
        assertEquals(0, dao.saveItem(image("/sdcard/a.jpg", "再改")));
        RecognizeHistoryItem kept = dao.getByKeyAndType("/sdcard/a.jpg", 2);
        assertEquals(pdfId, kept.getId());
        // The PDF row keeps its id and its image count after the single-image update.
        assertEquals(2, kept.getImageCount());
    }

    @Test
    public void pagesAndSearchesNewestFirst() {
        // Odd i give "合同 i" and even i give "发票 i", so six of the thirteen texts contain 发票.
        for (int i = 1; i <= 13; i++) {
            dao.saveItem(image("/sdcard/" + i + ".jpg", (i % 2 == 0 ? "发票 " : "合同 ") + i));
        }
        RecognizeHistoryItem longImagePart = image("/sdcard/long.jpg", "发票 长图");
        // Marked as part of a long image, so it shows in the history list but, as asserted below,
        // not in search results.
        longImagePart.setLongImageItem(1);
        dao.saveItem(longImagePart);

        // The history list: 10 rows from the offset, newest first.
        ArrayList<String> first = texts(dao.getRecognizeHistoryItems(0).getItems());
        // There are fourteen rows in all, and newest first means reverse save order here: the
        // long-image part, then 13 down to 5, so position 9 is "合同 5".
        assertEquals(10, first.size());
        assertEquals("发票 长图", first.get(0));
        assertEquals("合同 5", first.get(9));
        // The argument is a row offset: from 10 on, the remaining rows 4 down to 1 come back.
        assertEquals(4, dao.getRecognizeHistoryItems(10).getItems().size());

        // The search: the words in the text, pages of 12, long-image parts left out.
        ArrayList<String> found = texts(dao.searchByKeyword("发票", 0).getItems());
        // These are the six even numbers 12, 10, … 2; the long-image part is left out even though
        // its text contains 发票.
        assertEquals(6, found.size());
        assertEquals("发票 12", found.get(0));
        assertEquals("发票 2", found.get(5));
        // An empty keyword matches all 13 searchable rows. Here the second argument is a page
        // index, not an offset: page 0 holds 12 rows and page 1 the one left over, whereas an
        // offset of 1 would have given 12 again.
        assertEquals(12, dao.searchByKeyword("", 0).getItems().size());
        assertEquals(1, dao.searchByKeyword("", 1).getItems().size());
    }

    @Test
    public void movesItemsBetweenCategories() {
        // Row ids come back as long and are narrowed to int for moveToCategory.
        int a = (int) dao.saveItem(image("/sdcard/a.jpg", "发票 一"));
        int b = (int) dao.saveItem(image("/sdcard/b.jpg", "发票 二"));
        int c = (int) dao.saveItem(image("/sdcard/c.jpg", "合同"));

        dao.moveToCategory(new int[]{a, c}, 5);
        // A null keyword applies no text filter, so both moved rows are listed under category 5.
        assertEquals(2, dao.queryPageByKeyword(null, 0, 5).getItems().size());
        // b also contains 发票 but was not moved; the first match in category 5 is a.
        assertEquals("发票 一", dao.queryPageByKeyword("发票", 0, 5).getItems().get(0).getModified_result_string());
        // Saving a moved image again keeps its category.
        dao.saveItem(image("/sdcard/a.jpg", "发票 一改"));
        // Saving a again updates its row without resetting its category to 0.
        assertEquals(5, dao.getByFullImageKey("/sdcard/a.jpg").getCategoryId());

        // Removing the category sends its rows back to 0, the bucket the unmoved b was in all
        // along, so afterwards category 0 lists all three rows.
        dao.removeCategory(5);
        assertEquals(0, dao.queryPageByKeyword(null, 0, 5).getItems().size());
        assertEquals(0, dao.getByFullImageKey("/sdcard/c.jpg").getCategoryId());
        assertEquals(0, dao.getByFullImageKey("/sdcard/b.jpg").getCategoryId());
        assertEquals(3, dao.queryPageByKeyword(null, 0, 0).getItems().size());
    }
}
