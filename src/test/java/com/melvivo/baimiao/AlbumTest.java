package com.melvivo.baimiao;

import static com.melvivo.baimiao.MainFlowTest.build;
import static com.melvivo.baimiao.MainFlowTest.holder;
import static com.melvivo.baimiao.MainFlowTest.idle;
import static com.melvivo.baimiao.MainFlowTest.launch;
import static com.melvivo.baimiao.MainFlowTest.tap;
import static com.melvivo.baimiao.MainFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageItem;
import com.lowagie.text.pdf.PdfReader;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;
import com.melvivo.baimiao.ui.FilePdfDisplayActivity;
import com.melvivo.baimiao.ui.ImageCropperAndRecognizeActivity;
import com.melvivo.baimiao.ui.MultiDocumentProcessActivity;
import com.melvivo.baimiao.ui.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import server.AppServer;
import unnamed.AppUtils;
import unnamed.ClickUtils;
import unnamed.ImageGridAdapter;
import unnamed.ImageGridFragment;
import unnamed.RecognizeHistoryDao;

/**
 * The album on the main screen over a MediaStore stand-in, and the batch screen its multi-selection
 * opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    private Application app;

    @Before
    public void setUp() {
        MainFlowTest.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    @After
    public void tearDown() {
        MainFlowTest.destroyAll();
    }

    /** An image file in a folder of the app's storage, scanned into MediaStore. */
    private File media(String folder, String name, long addedAt) throws Exception {
        File file = MainFlowTest.image(new File(app.getFilesDir(), folder), name, 600, 800);
        file.setLastModified(addedAt * 1000);
        Host.scan(file);
        return file;
    }

    private static ImageGridAdapter.ImageViewHolder cell(ImageGridFragment album, int position) {
        return (ImageGridAdapter.ImageViewHolder) holder(album.recyclerView, position);
    }

    /** The status of an image's history row: 1 handed over, 2 recognised, 3 failed; 0 without a row. */
    private static int outcome(RecognizeHistoryDao history, File image) {
        RecognizeHistoryItem row = history.getByFullImageKey(image.getPath());
        return row == null ? 0 : row.getStatus();
    }

    @Test
    public void theAlbumListsImagesByFolderAndATapOpensTheRecognizeScreen() throws Exception {
        File a = media("Pictures", "a.jpg", 300);
        File b = media("DCIM", "b.jpg", 200);
        File c = media("DCIM", "c.jpg", 100);
        MainActivity main = launch();
        ImageGridFragment album = main.albumFragment;
        waitFor("the album", () -> album.imageAdapter.getItemCount() == 3);
        assertEquals(a.getPath(), album.imageAdapter.getImageItem(0).path);
        assertEquals(c.getPath(), album.imageAdapter.getImageItem(2).path);
        assertEquals(app.getString(R.string.multi_select_all), main.actionBarTitle.getText().toString());

        // The title opens the folder list: all images, then one entry per folder.
        tap(main.actionBarTitle);
        assertTrue(main.folderPopup.isShowing());
        LinearLayout folders = main.folderPopup.getContentView().findViewById(R.id.folder_more_ll);
        assertEquals(3, folders.getChildCount());
        assertEquals("Pictures", ((TextView) folders.getChildAt(1)).getText().toString());
        assertEquals("DCIM", ((TextView) folders.getChildAt(2)).getText().toString());
        tap(folders.getChildAt(2));
        waitFor("the DCIM folder", () -> album.imageAdapter.getItemCount() == 2);
        assertEquals("DCIM", main.actionBarTitle.getText().toString());
        assertEquals(b.getPath(), album.imageAdapter.getImageItem(0).path);

        tap(cell(album, 1).thumbView);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageCropperAndRecognizeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(c.getPath(), ((ImageItem) next.getSerializableExtra("imageItem")).path);
    }

    @Test
    public void severalSelectedGoToTheBatchScreenWhichRecognisesAllAndExportsAPdf() throws Exception {
        File a = media("Pictures", "a.jpg", 300);
        File b = media("DCIM", "b.jpg", 200);
        media("DCIM", "c.jpg", 100);
        MainActivity main = launch();
        ImageGridFragment album = main.albumFragment;
        waitFor("the album", () -> album.imageAdapter.getItemCount() == 3);

        // A long press starts the selection, a tap adds to it.
        assertTrue(cell(album, 0).thumbView.performLongClick());
        tap(cell(album, 1).thumbView);
        assertEquals(View.VISIBLE, album.multiSelectLayout.getVisibility());
        assertEquals("2", album.multiSelectText.getText().toString());
        tap(album.multiSelectLayout);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MultiDocumentProcessActivity.class.getName(), open.getComponent().getClassName());

        MultiDocumentProcessActivity batch = build(Robolectric.buildActivity(MultiDocumentProcessActivity.class, MainFlowTest.delivered(open)).setup()).get();
        assertEquals(2, batch.recyclerAdapter.getItemCount());
        assertEquals(app.getString(R.string.multi_document_text_ocr), batch.ocrButton.getText().toString());
        // Two batch recognitions left for the (guest) user: this run and a retry use them up.
        waitFor("the user", () -> MainApplication.getInstance().getUserInfo() != null);
        TestServer.get().setQuota(MainApplication.getInstance().getCurrentUserId(), 20, 2, 10);
        RecognizeHistoryDao history = RecognizeHistoryDao.getInstance(app);
        for (int run = 0; run < 2; run++) {
            AppUtils.lastClickTime = 0;
            batch.ocrButton.performClick();
            // Checked before the looper runs: the results come back through it. On the retry the
            // pages' old failed rows must not count as this run's outcome.
            assertTrue(batch.isRecognizing);
            assertEquals(app.getString(R.string.multi_document_recognizing_tip), batch.ocrButton.getText().toString());
            assertFalse(batch.ocrButton.isEnabled());
            waitFor("both pages' outcomes", () -> outcome(history, a) >= 2 && outcome(history, b) >= 2 && !batch.isRecognizing);
        }
        // The pages go to the default engine, the cloud one. It needs a token, which the app only
        // fetches after its signature check; that check refuses here, so the stand-in answers
        // error 110 for every page: they are marked failed and the button offers the run again.
        assertFalse(batch.isRecognizeDone);
        assertTrue(batch.ocrButton.isEnabled());
        assertEquals(app.getString(R.string.multi_document_text_ocr), batch.ocrButton.getText().toString());
        assertEquals("{0=3, 1=3}", batch.recyclerAdapter.recognizeStatusMap.toString());
        assertEquals(3, outcome(history, a));
        assertEquals(3, outcome(history, b));

        // With the quota used up, another run shows the VIP prompt and sends nothing.
        waitFor("the used-up quota", () -> MainApplication.getInstance().getUserInfo().getRecognize().getRemainBatch() == 0);
        tap(batch.ocrButton);
        assertNotNull(batch.getSupportFragmentManager().findFragmentByTag("vipLoginFragment"));
        assertFalse(batch.isRecognizing);

        tap(batch.findViewById(R.id.control_export));
        tap(batch.popupWindow.getContentView().findViewById(R.id.mdp_export_pdf_tv));
        waitFor("the PDF", () -> shadowOf(batch).peekNextStartedActivity() != null);
        Intent shown = shadowOf(batch).getNextStartedActivity();
        assertEquals(FilePdfDisplayActivity.class.getName(), shown.getComponent().getClassName());
        PdfReader pdf = new PdfReader(shown.getStringExtra("path"));  // the copy in the media store
        assertEquals(2, pdf.getNumberOfPages());
        pdf.close();

        // Back hands the pages to the album, which keeps them selected.
        batch.onBackPressed();
        ImageFolder returned = (ImageFolder) shadowOf(batch).getResultIntent().getSerializableExtra("imageFolder");
        assertEquals(2, returned.images.size());
        shadowOf(main).receiveResult(open, shadowOf(batch).getResultCode(), MainFlowTest.delivered(shadowOf(batch).getResultIntent()));
        idle();
        assertEquals("2", album.multiSelectText.getText().toString());
        assertEquals(View.VISIBLE, album.multiSelectLayout.getVisibility());
    }

    @Test
    public void aNonVipUserSeesTheServersAnnouncementAndAnAdInTheAlbum() throws Exception {
        File a = media("Pictures", "a.jpg", 300);
        File b = media("DCIM", "b.jpg", 200);
        AppServer server = TestServer.get();
        server.host("ad/thumb.png", MainFlowTest.image(app.getCacheDir(), "thumb.png", 300, 400).toPath());
        server.addAd(9001, "AD_INDEX_LIST", "广告", server.baseUrl() + "ad/thumb.png", "https://www.example/ad.html", 1);
        server.addAd(9002, "AD_INDEX_LIST", "广告", server.baseUrl() + "ad/thumb.png", "https://www.example/ad2.html", 2);
        server.setAnnouncement("系统维护通知", "https://www.example/notice.html");
        try {
            // The first start stores the guest user and the ads; both take effect on the next start.
            launch();
            waitFor("the user and the ads", () -> MainApplication.getInstance().getUserInfo() != null
                    && ClickUtils.getString(app, "data_advertising") != null);
            MainActivity main = MainFlowTest.openMain(MainFlowTest.startHello().get());

            // The ads take their slots after the first image, the second image follows them; the
            // first ad is reported seen and opens its page.
            ImageGridFragment album = main.albumFragment;
            waitFor("the ads", () -> album.hasAdvertising && album.imageAdapter.getItemCount() == 4);
            assertEquals(ImageGridAdapter.TYPE_AD, album.imageAdapter.getItemViewType(1));
            assertEquals(ImageGridAdapter.TYPE_AD, album.imageAdapter.getItemViewType(2));
            tap(cell(album, 3).thumbView);
            assertEquals(b.getPath(), ((ImageItem) shadowOf(main).getNextStartedActivity().getSerializableExtra("imageItem")).path);
            assertEquals(a.getPath(), album.imageAdapter.getImageItem(0).path);
            assertEquals(b.getPath(), album.imageAdapter.getImageItem(1).path);
            ImageGridAdapter.AdViewHolder ad = (ImageGridAdapter.AdViewHolder) holder(album.recyclerView, 1);
            waitFor("the ad's picture", () -> ad.thumbView.getDrawable() != null);
            waitFor("the view report", () -> server.adViews(9001) > 0);
            tap(ad.thumbView);
            Intent page = shadowOf(main).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals("https://www.example/ad.html", page.getStringExtra("links"));
            assertEquals(9001, page.getIntExtra("adId", 0));

            // The banner comes a second after the launch reply (the user stored has no VIP).
            waitFor("the announcement", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return main.announcementLayout.getVisibility() == View.VISIBLE;
            });
            assertEquals("系统维护通知", main.announcementTitle.getText().toString());
            tap(main.announcementLayout);
            page = shadowOf(main).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals("https://www.example/notice.html", page.getStringExtra("links"));
        } finally {
            server.setAnnouncement(null, null);
            server.clearAds();
        }
    }
}
