package com.melvivo.baimiao;

import static com.melvivo.baimiao.MainFlowTest.build;
import static com.melvivo.baimiao.MainFlowTest.holder;
import static com.melvivo.baimiao.MainFlowTest.idle;
import static com.melvivo.baimiao.MainFlowTest.launch;
import static com.melvivo.baimiao.MainFlowTest.tap;
import static com.melvivo.baimiao.MainFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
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
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    /**
     * The system's media store: images as a media scanner stores them, answered with the caller's
     * selection and order; an item inserted without a file (an export) gets one under its relative
     * path in external storage, which openFile opens.
     */
    public static class Media extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, collection TEXT, _display_name TEXT, _data TEXT,"
                    + " _size INTEGER, width INTEGER, height INTEGER, mime_type TEXT, date_added INTEGER, title TEXT,"
                    + " datetaken INTEGER, relative_path TEXT)");
            return true;
        }

        /** "images" or "downloads", from content://media/external/{images/media|downloads}. */
        private static String collection(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> all = new ArrayList<>();
            all.add(collection(uri));
            if (args != null) {
                all.addAll(Arrays.asList(args));
            }
            return db.query("files", projection, "collection=?" + (selection == null ? "" : " AND (" + selection + ")"),
                    all.toArray(new String[0]), null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            values.put("collection", collection(uri));
            if (!values.containsKey(MediaStore.MediaColumns.DATA)) {
                values.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStorageDirectory(),
                        values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/"
                                + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
            }
            return ContentUris.withAppendedId(uri, db.insert("files", null, values));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try (Cursor row = db.query("files", new String[]{"_data"}, "_id=?",
                    new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
                if (!row.moveToFirst()) {
                    throw new FileNotFoundException(uri.toString());
                }
                File file = new File(row.getString(0));
                file.getParentFile().mkdirs();
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        MainFlowTest.reset();
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    @After
    public void tearDown() {
        MainFlowTest.destroyAll();
    }

    /** An image file in a folder of the app's storage, scanned into MediaStore. */
    private File media(String folder, String name, long addedAt) throws Exception {
        File file = MainFlowTest.image(new File(app.getFilesDir(), folder), name, 600, 800);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.SIZE, file.length());
        values.put(MediaStore.Images.Media.WIDTH, 600);
        values.put(MediaStore.Images.Media.HEIGHT, 800);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_ADDED, addedAt);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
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
        AppUtils.lastClickTime = 0;
        batch.ocrButton.performClick();
        // Checked before the looper runs: the results come back through it.
        assertEquals(app.getString(R.string.multi_document_recognizing_tip), batch.ocrButton.getText().toString());
        assertFalse(batch.ocrButton.isEnabled());
        RecognizeHistoryDao history = RecognizeHistoryDao.getInstance(app);
        waitFor("both pages' outcomes", () -> outcome(history, a) >= 2 && outcome(history, b) >= 2);
        assertFalse(batch.isRecognizing);
        // The pages go to the default engine, the cloud one. It needs a token, which the app only
        // fetches after its signature check; that check refuses here, so the stand-in answers
        // error 110 for every page: they are marked failed and the button offers the run again.
        assertFalse(batch.isRecognizeDone);
        assertTrue(batch.ocrButton.isEnabled());
        assertEquals(app.getString(R.string.multi_document_text_ocr), batch.ocrButton.getText().toString());
        assertEquals(3, outcome(history, a));
        assertEquals(3, outcome(history, b));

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
        server.setAnnouncement("系统维护通知", "https://www.example/notice.html");
        try {
            // The first start stores the guest user and the ads; both take effect on the next start.
            launch();
            waitFor("the user and the ads", () -> MainApplication.getInstance().getUserInfo() != null
                    && ClickUtils.getString(app, "data_advertising") != null);
            MainActivity main = MainFlowTest.openMain(MainFlowTest.startHello().get());

            // The ad takes its slot between the images, is reported seen, and opens its page.
            ImageGridFragment album = main.albumFragment;
            waitFor("the ad", () -> album.hasAdvertising && album.imageAdapter.getItemCount() == 3);
            assertEquals(ImageGridAdapter.TYPE_AD, album.imageAdapter.getItemViewType(1));
            assertTrue(holder(album.recyclerView, 2) instanceof ImageGridAdapter.ImageViewHolder);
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
