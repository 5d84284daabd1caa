/*
 * Drives the image crop-and-recognize screen and the screens it opens (result, spreadsheet, PDF,
 * translation, columns) under Robolectric, using pages drawn in code. Each test draws a bitmap and
 * saves it as a JPEG with save. It then wraps the file with picked the way the album would, and
 * opens the screen with open. That call registers the controller in screens, runs the pending
 * services and waits until the screen is ready. All interaction goes through tap, which spaces
 * clicks past the screens' double-tap guard, and waitFor, which advances the main looper and draws
 * every live screen until a condition holds or 20 seconds pass. tearDown destroys every registered
 * screen, so each test must build screens through open or show.
 */
package com.melvivo.baimiao.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.Host;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.TestServer;
import com.melvivo.baimiao.domain.GeneralResult;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;
import com.melvivo.baimiao.data.ColumnsPointData;
import com.melvivo.baimiao.service.RecognizeService;
import com.melvivo.baimiao.ui.fragment.DialogVipLoginFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.AppServer;
import unnamed.ClickUtils;
import unnamed.PrefsHelper;
import unnamed.RecognizeHistoryDao;

/**
 * The recognition jobs, from the crop-and-recognize screen as the album, camera and ID-card
 * capture open it, against the server stand-in. The cloud engine gets no OCR token here (the
 * app-signature check refuses), so text comes back through the engines the scan button's
 * long-press offers (ML Kit stand-in, tesseract).
 */
@RunWith(RobolectricTestRunner.class)
public class RecognizeTest {

    /**
     * One server instance is shared by all tests, so usedUpQuotaShowsTheVipDialog puts its quota
     * back in a finally block.
     */
    private final AppServer server = TestServer.get();
    private MainApplication app;
    /**
     * Every controller built by open or show, in creation order; waitFor draws the unfinished
     * ones, tearDown destroys all, and resultIsEditedCopiedExportedAndTranslated reaches the
     * newest one through the last index.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Static, so the tap spacing also holds across tests run in one JVM; it starts at 0, so the
     * first tap never sleeps.
     */
    private static long lastTap;

    @Before
    public void setUp() {
        // The cast needs the manifest's application class to be MainApplication; the tests read
        // user info, quota and the OCR token from it.
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // The user has accepted the privacy terms and granted storage before.
        PrefsHelper.putBoolean("com.melvivo.baimiao.app_privacy_aggree", true);
        // Granted before any screen is built, so opening an image never stops at a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    @After
    public void tearDown() {
        // Screens go from resumed to destroyed in the order they were opened; show and open leave
        // each one resumed.
        for (ActivityController<?> c : screens) {
            c.pause().stop().destroy();
        }
        Host.stopServices();
    }

    @Test
    public void recognisesACroppedAndRotatedPageOnTheDevice() throws Exception {
        // A white page on a dark table, its two lines of text running bottom to top.
        Bitmap photo = Bitmap.createBitmap(1000, 760, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(photo);
        c.drawColor(Color.rgb(50, 50, 50));
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        // The page covers x 250–750 and y 30–730, so it is 500 wide and 700 tall; one quarter turn
        // makes it the 700 x 500 crop checked below.
        c.drawRect(250, 30, 750, 730, white);
        // Turning the canvas a quarter counterclockwise about the photo's centre makes text run
        // upward. The first line's start (180, 320) lands at (440, 700) on the photo, and the
        // second line, 110 lower in the turned frame, sits at x 550. Both lie on the page.
        c.rotate(-90, 500, 380);
        text(c, 180, 320, "HELLO WORLD", "SCAN TEXT");
        ImageCropperAndRecognizeActivity a = open(picked(save(photo, "page.jpg")));

        // Crop: the page's corners are found; turn it right once; confirm.
        tap(a.findViewById(R.id.control_crop_ll));
        // The crop tap starts background work, so the test polls until the flag is set and the
        // loading layer is hidden before it rotates.
        waitFor(() -> a.isLongImage && a.loadingLayout.getVisibility() == View.GONE);
        tap(a.findViewById(R.id.control_crop_rotate));
        // The rotation writes a cached file; confirming before that file exists would crop the
        // unrotated image.
        waitFor(() -> a.cachedPath != null && new File(a.cachedPath).exists() && a.loadingLayout.getVisibility() == View.GONE);
        tap(a.findViewById(R.id.control_crop_confirm));
        waitFor(() -> a.imageItem.croppedPath != null && a.freehandView.isReady());
        // The crop is the page alone, upright: 700 x 500.
        BitmapFactory.Options crop = bounds(a.imageItem.croppedPath);
        assertEquals(700, crop.outWidth, 15);
        assertEquals(500, crop.outHeight, 15);

        // Long-press on the scan button offers the engines; the on-device one reads the crop.
        recognizeOnDevice(a);
        // words ends every line with a newline, so two recognised lines give two trailing
        // newlines.
        assertEquals("HELLO WORLD\nSCAN TEXT\n", words(a.freehandView.ocrResult));
        assertEquals(2, a.freehandView.wordPaths.size());
        // History is keyed by the original image path with type 0; a successful read leaves status
        // 2, while the failure cases below expect 3.
        RecognizeHistoryItem saved = RecognizeHistoryDao.getInstance(app).getByKeyAndType(a.imageItem.path, 0);
        assertEquals(2, saved.getStatus());
        assertTrue(saved.getModified_result_string(), saved.getModified_result_string().contains("SCAN TEXT"));
    }

    @Test
    public void failedRecognitionsRestoreTheScreen() throws Exception {
        Bitmap blank = Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        ImageCropperAndRecognizeActivity a = open(picked(save(blank, "blank.jpg")));
        String key = a.imageItem.path;

        // Nothing on the page: the on-device engine finds no text.
        int toasts = ShadowToast.shownToastCount();
        // The long-press is called directly rather than through tap, since it is not a click.
        a.layoutSave.performLongClick();
        tap(a.popupWindow.getContentView().findViewById(R.id.recognize_ocr_more_hw_local_tv));
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(app.getString(R.string.recognize_error), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isRecognized);
        assertEquals(View.VISIBLE, a.cropControlLayout.getVisibility());
        assertEquals(View.GONE, a.loadingLayout.getVisibility());
        // A failed read still writes a history row, with status 3.
        assertEquals(3, RecognizeHistoryDao.getInstance(app).getByKeyAndType(key, 0).getStatus());

        // The scan button's cloud engine has no token: the service answers 110, the screen asks for
        // a new token (which the signature check refuses) and shows the crop controls again.
        tap(a.layoutSave);
        // Waiting on the stored JSON as well as the loading layer makes sure the service's answer
        // has been recorded before the row is read.
        waitFor(() -> RecognizeHistoryDao.getInstance(app).getByKeyAndType(key, 0).getJson_result_string() != null
                && a.loadingLayout.getVisibility() == View.GONE);
        RecognizeHistoryItem saved = RecognizeHistoryDao.getInstance(app).getByKeyAndType(key, 0);
        assertEquals(3, saved.getStatus());
        assertTrue(saved.getJson_result_string(), saved.getJson_result_string().contains("\"error_code\":110"));
        assertFalse(a.isRecognized);
        assertEquals(View.VISIBLE, a.actionLayout.getVisibility());
        // The token refresh was refused, so the application still holds no token.
        assertNull(app.getOcrToken());
    }

    @Test
    public void tableGoesToTheSpreadsheetScreenAndRandomAreaToTheResult() throws Exception {
        File page = textPage("table.jpg", "SCAN", "HELLO WORLD");
        ImageCropperAndRecognizeActivity a = open(picked(page));
        // The table entry in the header's type menu routes the result to the spreadsheet screen,
        // not the result screen.
        chooseType(a, R.id.recognize_header_table_tv);
        recognizeOnDevice(a);
        // Robolectric only records the started intent; show builds the next screen from it.
        Intent excel = shadowOf(a).getNextStartedActivity();
        assertEquals(FileExcelDisplayActivity.class.getName(), excel.getComponent().getClassName());
        // The recognition result travels as a JSON string extra, parsed back here with Gson.
        GeneralResult table = new Gson().fromJson(excel.getStringExtra("recognizeResult"), GeneralResult.class);
        assertEquals("SCAN\nHELLO WORLD\n", words(table));
        // The on-device engine finds no table cells, so the spreadsheet screen says so and closes.
        int toasts = ShadowToast.shownToastCount();
        // The sheet is registered through show, so waitFor keeps drawing it and tearDown destroys
        // it.
        FileExcelDisplayActivity sheet = show(FileExcelDisplayActivity.class, excel);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(app.getString(R.string.recognize_form_error), ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isFinishing());

        // A second crop screen is needed; its started intent is read from its own shadow, separate
        // from the first screen's.
        ImageCropperAndRecognizeActivity b = open(picked(textPage("random.jpg", "SCAN", "HELLO WORLD")));
        chooseType(b, R.id.recognize_header_random_area_tv);
        assertTrue(b.freehandView.isRandomMode());
        recognizeOnDevice(b);
        Intent next = shadowOf(b).getNextStartedActivity();
        assertEquals(RecognizeResult.class.getName(), next.getComponent().getClassName());
        RecognizeResult result = show(RecognizeResult.class, next);
        // trim drops the trailing newline the result text carries after its last line.
        assertEquals("SCAN\nHELLO WORLD", result.resultEdit.getText().toString().trim());
    }

    @Test
    public void longImageIsRecognisedInBlocksAndMerged() throws Exception {
        Bitmap tall = Bitmap.createBitmap(600, 2400, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(tall);
        c.drawColor(Color.WHITE);
        // Lines are drawn at y 200, 900, 1600 and 2300, four in all, which is why four blocks are
        // expected.
        for (int y = 200; y < 2400; y += 700) {
            text(c, 40, y, "HELLO WORLD");
        }
        ImageCropperAndRecognizeActivity a = open(picked(save(tall, "long.jpg")));
        String key = a.imageItem.path;
        // A plain tap sends the long image to the default engine, which cuts it into blocks.
        tap(a.layoutSave);
        waitFor(() -> a.isRecognized);
        // One block per text line, each cut out and recognised on its own, then merged into one
        // record of the whole image. The blocks go to the cloud engine, which has no token here,
        // so every block fails and the merged record is a failure.
        assertEquals(4, a.blockPoints.length);
        // Each block is counted when its recognition ends, failed or not; all four must be counted
        // before the merge.
        assertEquals(4, a.finishedCount);
        for (int i = 0; i < 4; i++) {
            // No external storage here, so the blocks are cut into the cache.
            File block = new File(app.getCacheDir(), "long_" + i + ".jpg");
            assertEquals(3, RecognizeHistoryDao.getInstance(app).getByKeyAndType(block.getPath(), 0).getStatus());
            // Each block keeps paper around its line: OCR misses text on the crop's edge.
            Bitmap b = BitmapFactory.decodeFile(block.getPath());
            for (int x = 0; x < b.getWidth(); x++) {
                // Rows 0, 9, height−10 and height−1 sample the top and bottom ten-pixel bands.
                // Black text has red 0, so red above 128 means paper.
                for (int y : new int[]{0, 9, b.getHeight() - 10, b.getHeight() - 1}) {
                    assertTrue("ink on the edge of block " + i, Color.red(b.getPixel(x, y)) > 128);
                }
            }
        }
        RecognizeHistoryItem saved = RecognizeHistoryDao.getInstance(app).getByKeyAndType(key, 0);
        assertEquals(3, saved.getStatus());
        // With every block failed, the merged result holds no words at all.
        assertTrue(a.recognizeResult.getWords_result().isEmpty());
        assertEquals(View.GONE, a.loadingLayout.getVisibility());
    }

    @Test
    public void columnsScreenCropsRecognisesAndMergesTheColumns() throws Exception {
        // ColumnsRecognizeActivity is started only by the crop screen after column detection
        // (behind a flag nothing sets), with the columns in ColumnsPointData: started here as it
        // would be.
        File page = save(columnsPage(), "columns.jpg");
        // The two quads split the 1000 x 600 page at x 500, giving two 500-wide columns;
        // columnsPage draws one text pair in each half.
        ColumnsPointData.getSingletonObject().setColumnsPoints(new Point[][]{
                {new Point(0, 0), new Point(500, 0), new Point(500, 600), new Point(0, 600)},
                {new Point(500, 0), new Point(1000, 0), new Point(1000, 600), new Point(500, 600)}});
        Intent intent = new Intent(app, ColumnsRecognizeActivity.class);
        intent.putExtra("imageItem", picked(page));
        intent.putExtra("fromCamera", false);
        ColumnsRecognizeActivity a = show(ColumnsRecognizeActivity.class, intent);
        // The launch broadcast and the service start stand for what normally runs before this
        // screen is reached.
        a.sendBroadcast(new Intent("com.melvivo.baimiao.app_launch"));
        app.startService(new Intent(app, RecognizeService.class)); // as Hello does
        Host.runServices();
        waitFor(() -> a.adapter != null && app.getUserInfo() != null);
        assertEquals(2, a.imageItems.size());
        assertEquals(500, a.imageItems.get(0).width, 2);
        // The batch count is read before submitting so the wait can see it drop by exactly one.
        int batchBefore = app.getUserInfo().getRecognize().getRemainBatch();

        // The first tap submits the columns; the wait covers both the screen's ready flag and the
        // server's batch count.
        tap(a.multiSelectLayout);
        waitFor(() -> a.readyToSubmit && app.getUserInfo().getRecognize().getRemainBatch() == batchBefore - 1);
        // Once submission is ready, a second tap on the same control opens the result screen.
        tap(a.multiSelectLayout);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(RecognizeResult.class.getName(), next.getComponent().getClassName());
        RecognizeHistoryItem merged = RecognizeHistoryDao.getInstance(app).getByKeyAndType(page.getAbsolutePath(), 0);
        // Columns go to the cloud engine, which has no token here: the merged record is a failure.
        assertEquals(3, merged.getStatus());
    }

    @Test
    public void idCardCopyPutsBothSidesOnOnePageWithTheWatermark() throws Exception {
        ArrayList<ImageItem> sides = new ArrayList<>();
        // The two sides are plain colours so that their placement on the combined page can be
        // checked by colour alone.
        sides.add(picked(save(card(Color.rgb(200, 40, 40)), "front.jpg")));
        sides.add(picked(save(card(Color.rgb(40, 40, 200)), "back.jpg")));
        ImageFolder folder = new ImageFolder();
        folder.images = sides;
        Intent intent = new Intent(app, ImageCropperAndRecognizeActivity.class);
        // Casting selects the Serializable overload of putExtra for the folder.
        intent.putExtra("imageFolder", (Serializable) folder);
        intent.putExtra("fromMulti", true);
        intent.putExtra("fromMultiPosition", 0);
        intent.putExtra("fromIdCard", true);
        ImageCropperAndRecognizeActivity a = open(intent);
        // With the ID-card flag, the two sides arrive combined into one page of A4 proportions,
        // 2479 x 3508, not the 856 x 540 card size.
        assertEquals(2479, a.imageItem.width);
        assertEquals(3508, a.imageItem.height);

        tap(a.findViewById(R.id.control_watermark_ll));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.item_watermark)).setText("仅供办理业务使用");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's confirm handler run before the export is requested.
        shadowOf(getMainLooper()).idle();
        // Export the page as PDF: the marked page is written first, then put into the PDF.
        tap(a.findViewById(R.id.header_recognize_more));
        tap(a.popupWindow.getContentView().findViewById(R.id.recognize_more_pdf_single_tv));
        // The export runs in the background; peek waits for the intent without consuming it, and
        // the next line takes it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent pdf = shadowOf(a).getNextStartedActivity();
        assertEquals(FilePdfDisplayActivity.class.getName(), pdf.getComponent().getClassName());
        Bitmap marked = BitmapFactory.decodeFile(a.currentImagePath);
        int w = marked.getWidth(), h = marked.getHeight();
        // Front above back, both in the middle of an A4 page (the tiled watermark crosses both).
        assertMostlyNear(Color.rgb(200, 40, 40), marked, w / 2, h * 1000 / 3508);
        assertMostlyNear(Color.rgb(40, 40, 200), marked, w / 2, h * 2400 / 3508);
        // Grey watermark text across the blank top of the page.
        int grey = 0;
        // The band checked is the top 700 of 3508 rows, above the front side.
        for (int y = 0; y < h * 700 / 3508; y++) {
            for (int x = 0; x < w; x++) {
                int p = marked.getPixel(x, y);
                // A pixel counts as watermark when it is darker than near-white and its red and
                // blue differ by under 20. This excludes the red and blue sides.
                if (Color.red(p) < 235 && Math.abs(Color.red(p) - Color.blue(p)) < 20) grey++;
            }
        }
        assertTrue("watermark pixels: " + grey, grey > 50);
    }

    @Test
    public void resultIsEditedCopiedExportedAndTranslated() throws Exception {
        ImageCropperAndRecognizeActivity a = open(picked(textPage("result.jpg", "SCAN", "HELLO WORLD")));
        recognizeOnDevice(a);
        tap(a.layoutSave);
        // After recognition, a tap on the scan button starts the result screen, which show turns
        // into a live screen.
        RecognizeResult r = show(RecognizeResult.class, shadowOf(a).getNextStartedActivity());
        assertEquals("SCAN\nHELLO WORLD", r.resultEdit.getText().toString().trim());

        // Quotes and backslashes go into the translate request as they are typed.
        String edited = "SCAN\nHELLO \"WORLD\"\nTHANK\\YOU";
        r.resultEdit.setText(edited);
        tap(r.findViewById(R.id.control_copy));
        assertEquals(app.getString(R.string.action_recognize_result_copy), ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold the edited text exactly, not the original recognition.
        assertEquals(edited, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tap(r.findViewById(R.id.control_export));
        tap(r.popupWindow.getContentView().findViewById(R.id.recognize_result_export_txt));
        waitFor(() -> shadowOf(r).peekNextStartedActivity() != null);
        Intent shown = shadowOf(r).getNextStartedActivity();
        assertEquals(FileDisplayActivity.class.getName(), shown.getComponent().getClassName());
        // The TXT export is read back as UTF-8 and must match the edit byte for byte.
        assertEquals(edited,
                new String(java.nio.file.Files.readAllBytes(new File(shown.getStringExtra("path")).toPath()), "UTF-8"));

        // The edit is kept in the history when the screen goes.
        screens.get(screens.size() - 1).pause();
        assertEquals(edited,
                RecognizeHistoryDao.getInstance(app).getByKeyAndType(a.imageItem.path, 0).getModified_result_string());
        screens.get(screens.size() - 1).resume();

        tap(r.findViewById(R.id.control_translate));
        RecognizeResultTranslate t = show(RecognizeResultTranslate.class, shadowOf(r).getNextStartedActivity());
        assertEquals(edited, t.sourceEdit.getText().toString());
        tap(t.findViewById(R.id.control_translate_to));
        LinearLayout rows = t.languagePopup.getContentView().findViewById(R.id.folder_more_ll);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Tags are compared by identity, which works because the language is an enum constant.
            if (rows.getChildAt(i).getTag() == RecognizeResultTranslate.Language.ZH) {
                tap(rows.getChildAt(i));
                break;
            }
        }
        tap(t.findViewById(R.id.control_translate));
        waitFor(() -> t.targetEdit.length() > 0);
        // The translation keeps the edit's three lines, separated by blank lines in the target
        // text.
        assertEquals("扫描\n\n你好世界\n\n谢谢", t.targetEdit.getText().toString().trim());
    }

    @Test
    public void imagesSharedInOpenEachByItsOwnFile() throws Exception {
        // Another app shares two photos of the media store by their content URIs.
        Host.installMediaStore();
        File first = save(columnsPage(), "shared1.jpg");
        File second = save(card(Color.BLUE), "shared2.jpg");
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(Host.scan(first), Host.scan(second))));
        ImageCropperAndRecognizeActivity a = open(share);
        assertEquals(2, a.imageItems.size());
        assertEquals(first.getAbsolutePath(), a.imageItems.get(0).path);
        assertEquals(second.getAbsolutePath(), a.imageItems.get(1).path);
        // 856 is the card bitmap's width, which shows the second item was measured from its own
        // file, not from the first.
        assertEquals(856, a.imageItems.get(1).width);
    }

    @Test
    public void usedUpQuotaShowsTheVipDialog() throws Exception {
        ImageCropperAndRecognizeActivity a = open(picked(textPage("quota.jpg", "HELLO WORLD")));
        long user = app.getCurrentUserId();
        // One remaining normal recognition is set, so the next on-device read brings it to 0. The
        // same user's quota is put back to 20 in finally for the tests that follow.
        server.setQuota(user, 1, 5, 10);
        try {
            // The last normal recognition of the day: the service reports it and reads back 0.
            recognizeOnDevice(a);
            waitFor(() -> app.getUserInfo().getRecognize().getRemainNormal() == 0);
            a.layoutSave.performLongClick();
            tap(a.popupWindow.getContentView().findViewById(R.id.recognize_ocr_more_hw_local_tv));
            waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("vipLoginFragment") != null);
            DialogVipLoginFragment f = (DialogVipLoginFragment) a.getSupportFragmentManager().findFragmentByTag("vipLoginFragment");
            waitFor(() -> f.getDialog() != null && f.getDialog().isShowing());
            // No new recognition started.
            assertTrue(a.isRecognized);
            assertEquals(View.GONE, a.loadingLayout.getVisibility());
            // The share row offers the app's share dialog instead.
            tap(f.getDialog().findViewById(R.id.vip_tip_share));
            waitFor(() -> a.shareDialog != null && a.shareDialog.isShowing());
            // A dialog closed before the server's numbers arrive: they are kept for the next one.
            ClickUtils.putString(app, "data_recognize_info_default", null);
            a.showVipLoginDialog(110001);
            a.getSupportFragmentManager().executePendingTransactions();
            ((DialogVipLoginFragment) a.getSupportFragmentManager().findFragmentByTag("vipLoginFragment")).dismiss();
            a.getSupportFragmentManager().executePendingTransactions();
            waitFor(() -> ClickUtils.getString(app, "data_recognize_info_default") != null);
        } finally {
            server.setQuota(user, 20, 5, 10);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Large black lines on a white page. */
    private File textPage(String name, String... lines) throws IOException {
        // A 900 x 500 page; with text at y 160 and 110 apart, lines fall at 160, 270 and so on.
        Bitmap page = Bitmap.createBitmap(900, 500, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(page);
        c.drawColor(Color.WHITE);
        text(c, 60, 160, lines);
        return save(page, name);
    }

    /**
     * Text at x 40 and 540 puts one pair of lines on each side of x 500, where the columns test
     * splits the page.
     */
    private static Bitmap columnsPage() {
        Bitmap page = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(page);
        c.drawColor(Color.WHITE);
        text(c, 40, 200, "HELLO", "WORLD");
        text(c, 540, 200, "SCAN", "TEXT");
        return page;
    }

    private static Bitmap card(int color) {
        // A plain colour with no text; its 856 x 540 size is what the shared-image test reads back
        // as the width.
        Bitmap card = Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888);
        card.eraseColor(color);
        return card;
    }

    private static void chooseType(ImageCropperAndRecognizeActivity a, int entry) throws InterruptedException {
        // The header type control opens a popup, and the entry is then picked from that popup's
        // content.
        tap(a.btnHeaderType);
        tap(a.popupWindow.getContentView().findViewById(entry));
    }

    /** Long-press on the scan button, then the on-device engine. */
    private void recognizeOnDevice(ImageCropperAndRecognizeActivity a) throws InterruptedException {
        a.layoutSave.performLongClick();
        tap(a.popupWindow.getContentView().findViewById(R.id.recognize_ocr_more_hw_local_tv));
        waitFor(() -> a.isRecognized && a.loadingLayout.getVisibility() == View.GONE);
    }

    private <T extends Activity> T show(Class<T> type, Intent intent) throws InterruptedException {
        // setup takes the screen through create, start and resume. Registering the controller lets
        // waitFor draw it and tearDown destroy it.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        c.windowFocusChanged(true);
        shadowOf(getMainLooper()).idle();
        return c.get();
    }

    private static void assertMostlyNear(int expected, Bitmap bitmap, int cx, int cy) {
        // A 61 x 61 window, so 3721 pixels; the check passes when more than half are within 40 on
        // every channel. The window must lie inside the bitmap.
        int near = 0, all = 0;
        for (int y = cy - 30; y <= cy + 30; y++) {
            for (int x = cx - 30; x <= cx + 30; x++, all++) {
                int p = bitmap.getPixel(x, y);
                if (Math.abs(Color.red(expected) - Color.red(p)) < 40 && Math.abs(Color.green(expected) - Color.green(p)) < 40
                        && Math.abs(Color.blue(expected) - Color.blue(p)) < 40) near++;
            }
        }
        assertTrue(near + " of " + all, near * 2 > all);
    }

    private static void text(Canvas c, int x, int y, String... lines) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(56);
        for (String line : lines) {
            c.drawText(line, x, y, p);
            y += 110;
        }
    }

    private File save(Bitmap bitmap, String name) throws IOException {
        // Files go under the app's external DCIM folder and are later passed on by absolute path.
        File f = new File(app.getExternalFilesDir("DCIM"), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f;
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the size fields are filled; no pixels are decoded, so the return value of
        // decodeFile is ignored.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return o;
    }

    /** The item the album grid hands over for a picked file. */
    private static ImageItem picked(File f) {
        BitmapFactory.Options o = bounds(f.getAbsolutePath());
        ImageItem item = new ImageItem();
        item.path = f.getAbsolutePath();
        item.name = f.getName();
        item.size = f.length();
        item.width = o.outWidth;
        item.height = o.outHeight;
        item.mimeType = "image/jpeg";
        // lastModified is in milliseconds; the item keeps seconds.
        item.addTime = f.lastModified() / 1000;
        return item;
    }

    /** Opens the screen with the item as the album does; the system starts the service it asks for. */
    private ImageCropperAndRecognizeActivity open(ImageItem item) throws InterruptedException {
        Intent intent = new Intent(app, ImageCropperAndRecognizeActivity.class);
        intent.putExtra("imageItem", item);
        return open(intent);
    }

    private ImageCropperAndRecognizeActivity open(Intent intent) throws InterruptedException {
        ActivityController<ImageCropperAndRecognizeActivity> c =
                Robolectric.buildActivity(ImageCropperAndRecognizeActivity.class, intent).setup();
        screens.add(c);
        c.windowFocusChanged(true);
        // Services are run after setup so that the service the screen asks for on start is already
        // started.
        Host.runServices();
        ImageCropperAndRecognizeActivity a = c.get();
        // Ready means user info is loaded, the drawing view is ready and no loading layer is
        // showing; every test starts from that state.
        waitFor(() -> app.getUserInfo() != null && a.freehandView.isReady() && a.loadingLayout.getVisibility() == View.GONE);
        return a;
    }

    private static String words(GeneralResult result) {
        StringBuilder sb = new StringBuilder();
        for (GeneralResult.WordsResult w : result.getWords_result()) {
            sb.append(w.getWords()).append('\n');
        }
        return sb.toString();
    }

    /** Taps as a user does: the screens drop a second tap within 500 ms. */
    private static void tap(View v) throws InterruptedException {
        // Sleeps until 550 ms after the last tap, 50 past the 500 ms guard: with the last tap at
        // 1000 and now 1200, it sleeps 350.
        Thread.sleep(Math.max(0, lastTap + 550 - System.currentTimeMillis()));
        lastTap = System.currentTimeMillis();
        // performClick returns true only when a click listener handled it, so a tap on a view
        // without one fails the test.
        assertTrue(v.performClick());
        shadowOf(getMainLooper()).idle();
    }

    /** Draws the shown screens (the image views load and animate as they are drawn). */
    private Bitmap render(Activity a) {
        View d = a.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero size, so an unlaid-out window is drawn into a 1 x 1
        // bitmap.
        Bitmap bm = Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(bm));
        return bm;
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // A 20-second real-time limit, so background work gets time while a condition that never
        // holds still fails.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round moves the main looper's clock 50 ms, draws every unfinished screen, then
            // sleeps 20 ms so background threads can progress.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            for (ActivityController<?> c : screens) {
                if (!c.get().isFinishing()) {
                    render(c.get());
                }
            }
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so one met right at the deadline
        // still passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
