/*
 * Drives the settings screens as a user would and checks that each stored choice reaches the code
 * that reads it, the launcher, the OCR language, the camera flags, the album grid and the capture
 * notification. Each test opens a screen through Screens.open, which taps a row on a fresh
 * settings screen, then changes an option by tapping or clicking it. Stored values are read back
 * through PrefsHelper, ClickUtils or the consuming object itself. Work posted to the main looper
 * only runs when a test idles it, and work on real threads is awaited with waitFor.
 */
package com.melvivo.baimiao.ui;

import static com.melvivo.baimiao.ui.Screens.frames;
import static com.melvivo.baimiao.ui.Screens.idle;
import static com.melvivo.baimiao.ui.Screens.open;
import static com.melvivo.baimiao.ui.Screens.tap;
import static com.melvivo.baimiao.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.Hello;
import com.melvivo.baimiao.MainActivity;
import com.melvivo.baimiao.Host;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.TestServer;
import com.melvivo.baimiao.ocr.OCR;
import com.melvivo.baimiao.service.ScreenCaptureService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import unnamed.ClickUtils;
import unnamed.ImageGridFragment;
import unnamed.PrefsHelper;

/** Each settings screen, opened from the settings screen, and the code that reads what it stores. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs once for the class so the TestServer exists before any screen in these tests can send a
     * request to it; the returned value is not needed.
     */
    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    @Test
    public void launchScreenChoiceOpensTheCameraTabAtTheNextStart() {
        // The picture option is the default choice, so it is checked before any tap.
        SettingLaunchActivity screen = open(R.id.setting_default_launcher_tv, SettingLaunchActivity.class).get();
        assertTrue(checked(screen.pictureOptionTv));
        tap(screen.cameraOptionTv);
        assertTrue(checked(screen.cameraOptionTv));
        assertFalse(checked(screen.pictureOptionTv));

        // The launcher, on a start after the first one and with the privacy terms accepted.
        Application app = RuntimeEnvironment.getApplication();
        // Both flags must be stored before Hello is built and focused, or it would not go straight
        // to MainActivity.
        PrefsHelper.putBoolean("com.melvivo.baimiao.app_privacy", true);
        app.getSharedPreferences("FirstPreferences", Context.MODE_PRIVATE).edit().putBoolean("firstIntro", true).commit();
        ActivityController<Hello> hello = Robolectric.buildActivity(Hello.class).setup();
        // Hello's start of MainActivity is only looked for after focus is given and the looper
        // idled, so any work it posts has run.
        hello.windowFocusChanged(true);
        idle();
        Intent main = shadowOf(hello.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The -1 default would fail the check if the extra were missing; 2 is the value the camera
        // choice must produce.
        assertEquals(2, main.getIntExtra("mCurrentItem", -1));
    }

    @Test
    public void languageChoiceIsTheRecognitionLanguage() throws Exception {
        SettingLanguageActivity screen = open(R.id.setting_default_language_tv, SettingLanguageActivity.class).get();
        tap(screen.jpTv);
        assertTrue(checked(screen.jpTv));
        assertFalse(checked(screen.autoTv));
        // OCR is a process-wide singleton: one made by an earlier test holds that test's Application.
        Field instance = OCR.class.getDeclaredField("instance");
        // Nulling the static field makes getInstance(screen) build a new OCR from this screen's
        // context, which then reads the language just stored.
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals(ImageItem.LANGUAGE.JP, OCR.getInstance(screen).getRecognizeLanguage());
    }

    @Test
    public void photoSwitchesAreStoredForTheCamera() {
        // Keep the original photo: off until turned on; the crop screen reads it after a capture.
        Switch keep = open(R.id.setting_save_picture_tv, SettingSavePictureActivity.class).get().saveSwitch;
        // A switch is clicked directly instead of through tap, and the check that follows reads
        // the stored flag at once, with no idling.
        assertFalse(keep.isChecked());
        keep.performClick();
        assertTrue(PrefsHelper.getBoolean("is_save_picture_from_camera", false));
        // A freshly opened screen reads the stored flag, so its checked switch proves the value
        // persisted.
        assertTrue(open(R.id.setting_save_picture_tv, SettingSavePictureActivity.class).get().saveSwitch.isChecked());

        // Capture preview: on until turned off; the main screen hands it to the camera.
        Switch preview = open(R.id.setting_take_picture_review_tv, SettingTakePicturePreviewActivity.class).get().previewSwitch;
        assertTrue(preview.isChecked());
        preview.performClick();
        assertFalse(PrefsHelper.getBoolean("is_take_picture_preview_on", true));
        assertFalse(open(R.id.setting_take_picture_review_tv, SettingTakePicturePreviewActivity.class).get().previewSwitch.isChecked());
    }

    @Test
    public void excludedFolderLeavesTheAlbumGrid() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        Host.installMediaStore();
        // dateAdded 200 against 100 makes the camera image the newer one, which puts its folder
        // first in the folder list.
        String camera = addImage(new File(app.getFilesDir(), "DCIM/Camera/a.png"), 200);
        String shots = addImage(new File(app.getFilesDir(), "Pictures/Screenshots/b.png"), 100);
        // The permission and the privacy flag must be set before the grid is added, since it loads
        // the images as it attaches.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        PrefsHelper.putBoolean("com.melvivo.baimiao.app_privacy", true);

        // The album grid as the main screen shows it: both images.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        ImageGridFragment grid = new ImageGridFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, grid).commitNow();
        // The grid loads off the main thread, so its folders are polled until both images are
        // listed.
        waitFor("grid", () -> imagePaths(grid).size() == 2);

        ActivityController<SettingAbandonFolderActivity> controller = open(R.id.setting_abandon_folder_tv, SettingAbandonFolderActivity.class);
        SettingAbandonFolderActivity screen = controller.get();
        waitFor("folders", () -> screen.adapter != null && screen.adapter.getItemCount() == 2);
        // Without letting the list lay out, findViewHolderForAdapterPosition(0) would return null.
        frames();
        tap(screen.recyclerView.findViewHolderForAdapterPosition(0).itemView); // DCIM/Camera, the newest
        // The stored exclusion is only read after pause and stop, once the screen has left the
        // foreground.
        controller.pause().stop();
        idle();

        // The stored value holds the folder, so the check looks for the image's parent directory
        // rather than the file.
        assertTrue(ClickUtils.getString(app, "data_abandon_folder").contains(new File(camera).getParent()));
        waitFor("grid without the excluded folder", () -> imagePaths(grid).size() == 1);
        assertEquals(shots, imagePaths(grid).get(0));
        host.pause().stop();
    }

    @Test
    public void notificationSwitchStartsAndStopsTheCaptureNotification() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is started before the switch is turned on, and no notification exists until
        // then.
        ServiceController<ScreenCaptureService> service = Robolectric.buildService(ScreenCaptureService.class).create().startCommand(0, 1);
        assertNull(shadowOf(notifications).getNotification(ScreenCaptureService.NOTIFICATION_ID));

        Switch notify = open(R.id.setting_capture_notification_tv, SettingCaptureNotificationActivity.class).get().notifySwitch;
        assertFalse(notify.isChecked());
        notify.performClick();
        idle();
        // The setting is stored as the string "true", not as a boolean.
        assertEquals("true", ClickUtils.getSettingValue(notify.getContext(), "is_show_notify"));
        assertNotNull(shadowOf(notifications).getNotification(ScreenCaptureService.NOTIFICATION_ID));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // A second click turns the setting off, which must both cancel the notification and take
        // the service out of the foreground.
        notify.performClick();
        idle();
        assertNull(shadowOf(notifications).getNotification(ScreenCaptureService.NOTIFICATION_ID));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    // ---------------------------------------------------------------- helpers

    static boolean checked(TextView option) {
        // An option counts as chosen exactly when it has a right-hand compound drawable (index 2
        // is the right side).
        return option.getCompoundDrawables()[2] != null;
    }

    private static List<String> imagePaths(ImageGridFragment grid) {
        List<String> paths = new ArrayList<>();
        // imageFolders is null until the grid has loaded, so polling before then gets an empty
        // list instead of an exception.
        if (grid.imageFolders != null) {
            for (com.lzy.imagepicker.bean.ImageFolder folder : grid.imageFolders) {
                for (ImageItem item : folder.images) paths.add(item.path);
            }
        }
        return paths;
    }

    /** Writes a small PNG and lists it in the media store, dateAdded in seconds. */
    private static String addImage(File file, long dateAdded) throws IOException {
        // Creates DCIM/Camera or Pictures/Screenshots under the files directory as needed.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file time is in milliseconds, so 200 seconds becomes 200000.
        file.setLastModified(dateAdded * 1000);
        Host.scan(file);
        return file.getAbsolutePath();
    }
}
