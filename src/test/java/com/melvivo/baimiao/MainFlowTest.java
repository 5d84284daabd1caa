package com.melvivo.baimiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cc.prirelia.camera.document.CameraActivityDocument;
import cc.prirelia.camera.document.CameraActivityDocumentTest;

import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.ui.DocumentScanResultActivity;
import com.melvivo.baimiao.ui.ImageCropperAndRecognizeActivity;
import com.melvivo.baimiao.ui.SettingLaunchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.AppUtils;
import unnamed.ImageUtils;
import unnamed.PrefsHelper;
import unnamed.RecognizeCategoryDao;
import unnamed.RecognizeHistoryDao;

/**
 * The start (Hello's privacy dialog, the screen chosen in settings) and the camera's result on the
 * main screen, launched as the launcher does with the server stand-in running. The static helpers
 * here start the app for AlbumTest and HistoryTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class MainFlowTest {

    /** Everything a test built, destroyed afterwards so that no screen stays on the event bus. */
    static final List<ActivityController<?>> built = new ArrayList<>();

    @Before
    public void setUp() {
        reset();
    }

    @After
    public void tearDown() {
        destroyAll();
    }

    @Test
    public void firstStartAsksForPrivacyAndAgreeingOpensTheAlbum() {
        Hello hello = startHello().get();
        AlertDialog dialog = shownDialog();
        assertEquals("隐私政策提示", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(PrefsHelper.getBoolean("com.melvivo.baimiao.app_privacy", false));
        assertTrue(hello.isFinishing());
        MainActivity main = openMain(hello);
        assertEquals(0, main.getIntent().getIntExtra("mCurrentItem", -1));
        assertEquals(0, main.viewPager.getCurrentItem());
        assertEquals(R.id.navigation_home, main.bottomNavigation.getSelectedItemId());
        assertEquals(main.getString(R.string.multi_select_all), main.actionBarTitle.getText().toString());
    }

    @Test
    public void denyingPrivacyClosesTheAppAndTheNextStartAsksAgain() {
        Hello hello = startHello().get();
        tap(shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(hello.isFinishing());
        assertNull(shadowOf(hello).getNextStartedActivity());
        assertFalse(PrefsHelper.getBoolean("com.melvivo.baimiao.app_privacy", false));

        Hello again = startHello().get();
        assertTrue(shownDialog().isShowing());
        assertFalse(again.isFinishing());
    }

    @Test
    public void laterStartsOpenTheScreenChosenInSettings() {
        launch();
        // The user picks "history" on the launch settings screen.
        SettingLaunchActivity settings = build(Robolectric.buildActivity(SettingLaunchActivity.class).setup()).get();
        tap(settings.historyOptionTv);

        Hello hello = startHello().get();
        assertNull("no privacy dialog once agreed", ShadowDialog.getLatestDialog());
        MainActivity main = openMain(hello);
        assertEquals(1, main.getIntent().getIntExtra("mCurrentItem", -1));
        assertEquals(1, main.viewPager.getCurrentItem());
        assertEquals(R.id.navigation_notifications, main.bottomNavigation.getSelectedItemId());
        assertEquals(main.getString(R.string.recognize_history), main.actionBarTitle.getText().toString());

        // "camera" opens the album page with the camera over it.
        tap(settings.cameraOptionTv);
        main = openMain(startHello().get());
        assertEquals(2, main.getIntent().getIntExtra("mCurrentItem", -1));
        assertEquals(0, main.viewPager.getCurrentItem());
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivityDocument.class.getName(), camera.getComponent().getClassName());

        tap(settings.pictureOptionTv);
        main = openMain(startHello().get());
        assertEquals(0, main.getIntent().getIntExtra("mCurrentItem", -1));
        assertEquals(0, main.viewPager.getCurrentItem());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aCameraResultOpensTheDocumentResultOrTheRecognizeScreen() throws Exception {
        MainActivity main = launch();
        CameraActivityDocumentTest.cameraShoots(new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.jpg"),
                CameraActivityDocumentTest.page());

        // A page shot in document mode opens the scan result screen; four filters and a crop
        // within the same minute still leave a picture to show.
        Intent camera = openCamera(main);
        assertEquals(1, camera.getIntExtra("takePictureType", -1));
        Intent next = shoot(main, camera, 0);
        assertEquals(DocumentScanResultActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<DocumentScanResultActivity> controller =
                build(Robolectric.buildActivity(DocumentScanResultActivity.class, delivered(next)).setup());
        controller.windowFocusChanged(true);
        DocumentScanResultActivity scan = controller.get();
        waitFor("the crop at the found corners", () -> scan.cropTask != null && scan.cropTask.getStatus() == AsyncTask.Status.FINISHED);
        for (int i = 0; i < 4; i++) {
            tap(scan.colorButton);
            waitFor("a filter", () -> scan.colorTask.getStatus() == AsyncTask.Status.FINISHED);
        }
        tap(scan.cropButton);
        // Two quarter turns in crop mode: the page is shown upside down, still upright in shape.
        tap(scan.cropRotateButton);
        tap(scan.cropRotateButton);
        tap(scan.cropConfirmButton);
        waitFor("the confirmed crop", () -> scan.cropTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(scan.imageItem.croppedPath, scan.shareFilePath);
        assertNotNull(BitmapFactory.decodeFile(scan.shareFilePath));
        // Saved to the album, turned as shown: a copy in the device's picture folder.
        tap(scan.findViewById(R.id.control_export));
        tap(scan.popupWindow.getContentView().findViewById(R.id.doc_pop_save_tv));
        waitFor("the turn written to the file", () -> scan.rotation == 0);
        File saved = new File(Environment.getExternalStorageDirectory(),
                ImageUtils.getPictureDirectoryName() + "/" + new File(scan.shareFilePath).getName());
        assertEquals(new File(scan.shareFilePath).length(), saved.length());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), bounds);
        assertTrue("a portrait page stays portrait after a half turn, was " + bounds.outWidth + "x" + bounds.outHeight,
                bounds.outWidth < bounds.outHeight);

        // The camera reopens in document mode; a photo goes to the recognize screen.
        camera = openCamera(main);
        assertEquals(0, camera.getIntExtra("takePictureType", -1));
        next = shoot(main, camera, 1);
        assertEquals(ImageCropperAndRecognizeActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(BitmapFactory.decodeFile(((ImageItem) next.getSerializableExtra("imageItem")).path));
    }

    @Test
    public void aTurnSavedBeforeAnyCropLeavesTheShotAsTaken() throws Exception {
        File shot = image(RuntimeEnvironment.getApplication().getExternalFilesDir("camera"), "shot.jpg", 400, 300);
        byte[] taken = Files.readAllBytes(shot.toPath());
        ImageItem item = new ImageItem();
        item.path = shot.getAbsolutePath();
        item.name = shot.getName();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentScanResultActivity.class)
                .putExtra("imageItem", item).putExtra("fromCamera", true);
        ActivityController<DocumentScanResultActivity> controller =
                build(Robolectric.buildActivity(DocumentScanResultActivity.class, delivered(intent)).setup());
        controller.windowFocusChanged(true);
        DocumentScanResultActivity scan = controller.get();
        tap(scan.cropButton);
        tap(scan.cropRotateButton);
        tap(scan.findViewById(R.id.control_crop_cancel));
        tap(scan.findViewById(R.id.control_export));
        tap(scan.popupWindow.getContentView().findViewById(R.id.doc_pop_save_tv));
        waitFor("the turn written to a file", () -> scan.rotation == 0);
        // The album gets the turned picture; the shot itself is kept as it was taken.
        File saved = new File(Environment.getExternalStorageDirectory(),
                ImageUtils.getPictureDirectoryName() + "/" + new File(scan.shareFilePath).getName());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), bounds);
        assertEquals(300, bounds.outWidth);
        assertEquals(400, bounds.outHeight);
        assertTrue(Arrays.equals(taken, Files.readAllBytes(shot.toPath())));
    }

    private static Intent openCamera(MainActivity main) {
        tap(main.bottomNavigation.findViewById(R.id.navigation_dashboard));
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivityDocument.class.getName(), camera.getComponent().getClassName());
        assertEquals(R.id.navigation_home, main.bottomNavigation.getSelectedItemId());
        return camera;
    }

    /** Starts the camera main asked for, picks mode (0 document, 1 photo), shoots, and returns what main opens then. */
    private static Intent shoot(MainActivity main, Intent camera, int mode) throws Exception {
        ActivityController<CameraActivityDocument> controller =
                build(Robolectric.buildActivity(CameraActivityDocument.class, delivered(camera)).setup());
        controller.windowFocusChanged(true);
        CameraActivityDocument activity = controller.get();
        tap(holder(activity.recyclerView, mode).itemView);
        assertEquals(mode, activity.takePictureType);
        tap(activity.takePhotoButton);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, delivered(CameraActivityDocumentTest.result(activity)));
        return shadowOf(main).getNextStartedActivity();
    }

    // ---------------------------------------------------------------- helpers shared by the app's tests

    /** Clears what outlives a test in static fields: the click guard and the stores' singletons. */
    static void reset() {
        TestServer.get();
        // The native graphics runtime sets up its JNI class table on the first file decode; when
        // that happens on one of the thumbnail loader's threads the JVM aborts ("Class not found:
        // java/nio/FloatBuffer"), so the first decode is made here, on the main thread.
        try {
            BitmapFactory.decodeFile(image(RuntimeEnvironment.getApplication().getCacheDir(), "warm.png", 4, 4).getPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Host.installMediaStore();
        AppUtils.lastClickTime = 0;
        RecognizeHistoryDao.instance = null;
        RecognizeCategoryDao.instance = null;
        built.clear();
    }

    static void destroyAll() {
        for (int i = built.size() - 1; i >= 0; i--) {
            try {
                built.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // a screen that already finished itself
            }
        }
        built.clear();
        Host.stopServices();
    }

    /** The intent as the started screen gets it: written to a parcel and read back, as between processes. */
    static Intent delivered(Intent sent) {
        Parcel parcel = Parcel.obtain();
        try {
            sent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    static <T extends ActivityController<?>> T build(T controller) {
        built.add(controller);
        idle();
        return controller;
    }

    /** The launcher's start: Hello created and given the focus. */
    static ActivityController<Hello> startHello() {
        ShadowDialog.reset();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Hello.class.getName());
        ActivityController<Hello> hello = build(Robolectric.buildActivity(Hello.class, launcher).setup());
        hello.windowFocusChanged(true);
        idle();
        return hello;
    }

    /** Opens the screen Hello started, with the services it started running (the host's part). */
    static MainActivity openMain(Hello hello) {
        Intent next = shadowOf(hello).getNextStartedActivity();
        assertNotNull("Hello opened nothing", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Host.runServices();
        return build(Robolectric.buildActivity(MainActivity.class, delivered(next)).setup()).get();
    }

    /** First start with the privacy terms agreed: the main screen on the album. */
    static MainActivity launch() {
        Hello hello = startHello().get();
        tap(shownDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        return openMain(hello);
    }

    static AlertDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /** A tap, taken more than 500 ms after the last one so that the fast-click guard lets it through. */
    static void tap(View view) {
        AppUtils.lastClickTime = 0;
        assertTrue(view.performClick());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (background work posts back to it), at most 20 s. */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** The view holder at a position, laid out at a phone's size if the list has not been yet. */
    static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            holder = list.findViewHolderForAdapterPosition(position);
        }
        assertNotNull("no row " + position, holder);
        return holder;
    }

    static File image(File dir, String name, int width, int height) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFE0E0E0);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
