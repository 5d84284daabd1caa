/*
 * Robolectric tests of the document camera screen. Each test saves a drawn picture as the JPEG the
 * camera view hands back, starts the screen with the extras the main screen passes, presses the
 * shutter or the crop controls, and checks the result Intent and the image files it names. The
 * pictures are a tilted dark page with pink marks on light grey, or a blank grey sheet, so corner
 * finding, cropping, turning and colour filters can be judged by pixel brightness. Background work
 * runs on real threads, so waitFor polls while idling the main looper.
 */
package cc.prirelia.camera.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import cc.prirelia.camera.domain.CameraImage;
import me.pqpo.smartcropperlib.view.CropImageView;

/**
 * Runs on Robolectric so the activity, bitmaps and looper are simulated on the JVM; the temporary
 * folder is deleted after each test.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityDocumentTest {

    // A dark page, tilted a little, on a light 1200 x 1600 background; pink lines on it and a
    // pink mark near its top-left corner tell upright from upside down.
    private static final Point[] PAGE = {
            new Point(220, 260), new Point(1000, 300), new Point(960, 1380), new Point(180, 1320)};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Draws the page with its corners in PAGE order (top-left, top-right, bottom-right,
     * bottom-left), filled dark grey, then a pink mark at 300..420 by 330..400 and pink bars 18 px
     * tall every 60 px from y 460 to 1240, fourteen bars in all.
     */
    public static Bitmap page() {
        Bitmap bitmap = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Background 224 and page 40 are what the brightness checks tell apart: above 180 counts
        // as light, below 90 as dark.
        canvas.drawColor(Color.rgb(224, 224, 224));
        Path path = new Path();
        path.moveTo(PAGE[0].x, PAGE[0].y);
        for (int i = 1; i < 4; i++) {
            path.lineTo(PAGE[i].x, PAGE[i].y);
        }
        path.close();
        Paint paint = new Paint();
        paint.setColor(Color.rgb(40, 40, 40));
        canvas.drawPath(path, paint);
        // Pink 230,110,110 has red minus green 120, above the 60 used to count pink, and mean
        // brightness 150, above the 120 used to find the mark.
        paint.setColor(Color.rgb(230, 110, 110));
        canvas.drawRect(300, 330, 420, 400, paint);
        for (int y = 460; y < 1250; y += 60) {
            canvas.drawRect(300, y, 860, y + 18, paint);
        }
        return bitmap;
    }

    private static Bitmap blank() {
        // Same size and grey as page() but with no page on it, so detection has nothing to find.
        Bitmap bitmap = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(224, 224, 224));
        return bitmap;
    }

    /** The camera, allowed to the app, takes picture (written to file) at each shot. */
    public static void cameraShoots(File file, Bitmap picture) throws Exception {
        // JPEG at quality 95, so decoded pixels are close to, not exactly, the drawn colours.
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The CameraViewDocument property carries the file's path, and the CAMERA permission is
        // granted so the screen does not stop to ask for it.
        System.setProperty(CameraViewDocument.PICTURE_FILE_PROPERTY, file.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Starts the screen with the extras MainActivity.startCameraActivity passes; the camera shoots picture. */
    private CameraActivityDocument start(int type, boolean autoMode, int colorFilter, Bitmap picture) throws Exception {
        // A fresh temporary file per start keeps the pictures of different tests apart.
        cameraShoots(tmp.newFile(), picture);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, CameraActivityDocument.class);
        intent.putExtra("takePictureType", type);
        intent.putExtra("takePictureMode", CameraActivityDocument.TAKE_PICTURE_MODE.MULTI);
        intent.putExtra("key_colorFilter", colorFilter);
        intent.putExtra("key_multiMode", false);
        intent.putExtra("key_autoMode", autoMode);
        intent.putExtra("is_take_picture_preview_on", true);
        intent.putExtra("is_use_id_card", true);
        // setup() takes the activity through create, start, resume and visible; the window focus
        // change and the idle let posted start-up work run before the camera view must report
        // ready.
        CameraActivityDocument activity = Robolectric.buildActivity(CameraActivityDocument.class, intent).setup().get();
        activity.onWindowFocusChanged(true);
        idle();
        assertTrue("camera ready", activity.cameraView.isReady());
        return activity;
    }

    private static void idle() {
        // Runs every task now due on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Background tasks run on real threads: idle the main looper until the state shows. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds; the last idle and the assert run even after the
        // deadline, so a state that never shows fails with "timed out" instead of hanging.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(20);
        }
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static Intent result(CameraActivityDocument activity) throws InterruptedException {
        // Waits until the screen finishes itself, then requires RESULT_OK before handing back the
        // result Intent.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<CameraImage> images(Intent result) {
        // The images travel as one Serializable list; the sizes printed for the original, cropped
        // and processed files help read a failure.
        ArrayList<CameraImage> images = (ArrayList<CameraImage>) result.getSerializableExtra("mCameraImages");
        for (CameraImage image : images) {
            System.out.println("returned " + image + " sizes " + size(image.getOriginalPath()) + " "
                    + size(image.getCroppedPath()) + " " + size(image.getProcessedPath()));
        }
        return images;
    }

    private static String size(String path) {
        // An empty path, as croppedPath is in photo mode, gives "-" without touching the file
        // system; a file that does not decode gives "-" too.
        Bitmap b = path.isEmpty() ? null : BitmapFactory.decodeFile(path);
        return b == null ? "-" : b.getWidth() + "x" + b.getHeight();
    }

    private static int lum(Bitmap b, float fx, float fy) {
        // Fractions map onto indices 0..size-1, so 0.99 across a 780 wide crop reads column
        // round(0.99 × 779) = 771; the value is the plain mean of red, green and blue.
        int c = b.getPixel(Math.round(fx * (b.getWidth() - 1)), Math.round(fy * (b.getHeight() - 1)));
        return (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
    }

    private static void assertNear(Point expected, Point actual, int tolerance) {
        assertTrue(expected + " vs " + actual, Math.hypot(expected.x - actual.x, expected.y - actual.y) <= tolerance);
    }

    @Test
    public void documentModeFindsCornersCropsUprightAndFilters() throws Exception {
        // Type 0 is the document mode, with automatic detection on and filter 6.
        CameraActivityDocument activity = start(0, true, 6, page());
        activity.takePhotoButton.performClick();
        Intent result = result(activity);
        assertTrue(result.getBooleanExtra("hasDetectedCorners", false));
        assertEquals(0, result.getIntExtra("takePictureType", -1));
        ArrayList<CameraImage> images = images(result);
        assertEquals(1, images.size());
        CameraImage image = images.get(0);
        // Each found corner must lie within 10 px of the drawn one, in the same order.
        for (int i = 0; i < 4; i++) {
            assertNear(PAGE[i], image.getPoints()[i], 10);
        }
        Bitmap original = BitmapFactory.decodeFile(image.getOriginalPath());
        assertEquals(1200, original.getWidth());
        assertEquals(1600, original.getHeight());
        // The crop is the page alone, upright: about 780 x 1070, dark at its corners, the mark top left.
        Bitmap cropped = BitmapFactory.decodeFile(image.getCroppedPath());
        // Expected from the page edges: the top runs 780 across, the left side is about 1061 long
        // and the right about 1081, so the height is near 1070; the delta makes these double
        // comparisons.
        assertEquals(780, cropped.getWidth(), 25);
        assertEquals(1070, cropped.getHeight(), 25);
        // The four corners and a point low on the right that the drawing leaves dark must all be
        // page, none background.
        for (float[] p : new float[][]{{0.01f, 0.01f}, {0.99f, 0.01f}, {0.99f, 0.99f}, {0.01f, 0.99f}, {0.81f, 0.9f}}) {
            assertTrue(p[0] + "," + p[1], lum(cropped, p[0], p[1]) < 90);
        }
        // 0.185 and 0.1 of the crop land near (364, 372) of the picture, inside the pink mark; an
        // upside-down crop would put dark page there.
        assertTrue(lum(cropped, 0.185f, 0.1f) > 120);
        // The processed file is the crop through the filter (6, the colour scan): a new file, same size.
        assertNotEquals(image.getCroppedPath(), image.getProcessedPath());
        Bitmap processed = BitmapFactory.decodeFile(image.getProcessedPath());
        assertEquals(cropped.getWidth(), processed.getWidth());
        assertEquals(cropped.getHeight(), processed.getHeight());
        // A different centre brightness shows the filter changed pixels, not only copied the crop.
        assertNotEquals(lum(cropped, 0.5f, 0.5f), lum(processed, 0.5f, 0.5f));
    }

    @Test
    public void autoModeOffOpensTheCropPanelWhereCornersMoveAndTurn() throws Exception {
        // Automatic detection is off, so the crop panel opens instead of the screen finishing.
        CameraActivityDocument activity = start(0, false, 0, page());
        activity.takePhotoButton.performClick();
        waitFor(() -> activity.cropExpanded);
        assertEquals(View.VISIBLE, activity.cropperLayout.getVisibility());
        CropImageView crop = activity.cropImageView;
        assertNear(PAGE[0], crop.getCropPoints()[0], 10);

        // Turn right: the detected corners are looked for again on the turned picture.
        activity.cropRotateButton.performClick();
        // Width 1600 means the 1200 × 1600 picture has turned a quarter; the loading view must
        // also be gone before the corners are read.
        waitFor(() -> activity.loadingView.getVisibility() == View.GONE && crop.getBitmap().getWidth() == 1600);
        // A quarter turn right moves (x, y) to (1600 − y, x), so the old bottom-left (180, 1320)
        // becomes the new top-left at (280, 180).
        assertNear(new Point(1600 - PAGE[3].y, PAGE[3].x), crop.getCropPoints()[0], 10);

        // Drag the top-left corner out to the corner of the picture.
        float[] at = {crop.getCropPoints()[0].x, crop.getCropPoints()[0].y, 0, 0};
        // Maps picture points to view touch points: scale the turned 1600 × 1200 picture to the
        // drawable's size, apply the view's image matrix, then add padding; the second pair starts
        // as (0, 0), the picture corner the drag ends on.
        Matrix toView = new Matrix();
        toView.setScale(crop.getDrawable().getIntrinsicWidth() / 1600f, crop.getDrawable().getIntrinsicHeight() / 1200f);
        toView.postConcat(crop.getImageMatrix());
        toView.postTranslate(crop.getPaddingLeft(), crop.getPaddingTop());
        toView.mapPoints(at);
        long now = SystemClock.uptimeMillis();
        // Down on the found corner, move to the picture corner, then up; all three events share
        // one time.
        crop.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, at[2], at[3], 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[2], at[3], 0));
        // The dragged corner must sit within 3 px of the picture's own corner.
        assertNear(new Point(0, 0), crop.getCropPoints()[0], 3);

        activity.cropConfirmButton.performClick();
        ArrayList<CameraImage> images = images(result(activity));
        assertEquals(1, images.size());
        CameraImage image = images.get(0);
        assertTrue(new File(image.getOriginalPath()).isFile());
        // The crop is landscape now, and its top-left corner is the light background.
        Bitmap cropped = BitmapFactory.decodeFile(image.getCroppedPath());
        // Landscape because the picture was turned before cropping.
        assertTrue(cropped.getWidth() > cropped.getHeight());
        // The dragged corner now takes in light background, while the far corner stays on the dark
        // page.
        assertTrue(lum(cropped, 0.01f, 0.01f) > 180);
        assertTrue(lum(cropped, 0.99f, 0.99f) < 90);
        // With filter 0 the processed path is the cropped file itself.
        assertEquals(image.getCroppedPath(), image.getProcessedPath());
    }

    @Test
    public void autoModeOffWithNoPageFoundKeepsTheCropPanelForTheUser() throws Exception {
        // A blank picture with automatic detection off.
        CameraActivityDocument activity = start(0, false, 0, blank());
        activity.takePhotoButton.performClick();
        // Also stops waiting if the screen finishes, so a wrong finish fails at once on the next
        // assert instead of timing out.
        waitFor(() -> activity.isFinishing() || (activity.cropperLayout.getVisibility() == View.VISIBLE
                && activity.loadingView.getVisibility() == View.GONE));
        assertFalse(activity.isFinishing());
        // Nothing is stored until the user confirms the crop.
        assertTrue(activity.cameraImages.isEmpty());

        activity.cropConfirmButton.performClick();
        ArrayList<CameraImage> images = images(result(activity));
        assertEquals(1, images.size());
        // Even with no page found, confirming returns one image whose processed file exists.
        assertTrue(new File(images.get(0).getProcessedPath()).isFile());
    }

    @Test
    public void colourChosenInThePopupFiltersTheCapture() throws Exception {
        CameraActivityDocument activity = start(0, true, 6, page());
        // Opens the colour popup and picks black and white, which closes it and relabels the
        // button.
        activity.colorTypeButton.performClick();
        idle();
        assertTrue(activity.popupWindow.isShowing());
        activity.colorBlackText.performClick();
        idle();
        assertFalse(activity.popupWindow.isShowing());
        assertEquals("黑白", activity.colorTypeButton.getText().toString());

        activity.takePhotoButton.performClick();
        Intent result = result(activity);
        // The chosen filter, 2, replaces the 6 given at start.
        assertEquals(2, result.getIntExtra("key_colorFilter", -1));
        CameraImage image = images(result).get(0);
        // The crop keeps the pink lines; black and white leaves only black and white.
        Bitmap cropped = BitmapFactory.decodeFile(image.getCroppedPath());
        Bitmap processed = BitmapFactory.decodeFile(image.getProcessedPath());
        int pink = 0, mid = 0, n = 0;
        // Samples every 7th pixel both ways, with n counting the samples.
        for (int y = 0; y < processed.getHeight(); y += 7) {
            for (int x = 0; x < processed.getWidth(); x += 7, n++) {
                int c = cropped.getPixel(x, y);
                // Pink in the crop: red exceeds green by more than 60.
                if (Color.red(c) - Color.green(c) > 60) {
                    pink++;
                }
                int p = processed.getPixel(x, y);
                // A tinted pixel or a mid grey (red 61..194) in the processed image counts against
                // a pure black and white result.
                if (Color.red(p) - Color.green(p) > 30 || (Color.red(p) > 60 && Color.red(p) < 195)) {
                    mid++;
                }
            }
        }
        // At least 1 in 20 samples must be pink in the crop, and under 1 in 50 left tinted or grey
        // after the filter.
        assertTrue("pink " + pink, pink > n / 20);
        assertTrue("mid " + mid + " of " + n, mid < n / 50);
    }

    @Test
    public void idCardModeTakesFrontAndBackThenReturns() throws Exception {
        // Type 2 is the ID card mode, which first shows the example layout.
        CameraActivityDocument activity = start(2, true, 6, page());
        assertEquals(View.VISIBLE, activity.idCardExampleLayout.getVisibility());
        activity.idCardExampleButton2.performClick();
        assertEquals(View.VISIBLE, activity.idCardLayout.getVisibility());

        activity.takePhotoButton.performClick();
        // After the front shot the screen stays open, holding one image, with the camera ready
        // again and the previous button shown.
        waitFor(() -> activity.cameraImages.size() == 1 && !activity.pictureProcessing && activity.cameraView.isReady());
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.idCardPreButton.getVisibility());

        activity.takePhotoButton.performClick();
        Intent result = result(activity);
        assertTrue(result.getBooleanExtra("isIdMode", false));
        // The result reports filter 7, not the 6 given at start.
        assertEquals(7, result.getIntExtra("key_colorFilter", -1));
        ArrayList<CameraImage> images = images(result);
        assertEquals(2, images.size());
        for (CameraImage image : images) {
            // Corners are taken 15 px inside the found ones.
            assertNear(new Point(PAGE[0].x + 15, PAGE[0].y + 15), image.getPoints()[0], 10);
            assertNear(new Point(PAGE[2].x - 15, PAGE[2].y - 15), image.getPoints()[2], 10);
            Bitmap processed = BitmapFactory.decodeFile(image.getProcessedPath());
            // Both sides come back portrait, like the page.
            assertTrue(processed.getHeight() > processed.getWidth());
            assertTrue(new File(image.getCroppedPath()).isFile());
        }
    }

    @Test
    public void photoModeReturnsThePictureAsTaken() throws Exception {
        // Type 1 is the photo mode, which hides the header.
        CameraActivityDocument activity = start(1, true, 6, page());
        assertEquals(View.GONE, activity.headerLayout.getVisibility());
        activity.takePhotoButton.performClick();
        Intent result = result(activity);
        assertEquals(1, result.getIntExtra("takePictureType", -1));
        ArrayList<CameraImage> images = images(result);
        assertEquals(1, images.size());
        CameraImage image = images.get(0);
        // Photo mode keeps no crop: an empty cropped path and no corner points.
        assertEquals("", image.getCroppedPath());
        assertNull(image.getPoints());
        Bitmap original = BitmapFactory.decodeFile(image.getOriginalPath());
        assertEquals(1200, original.getWidth());
        assertEquals(1600, original.getHeight());
        // Light at the top-left and dark low in the middle: the original is kept upright and
        // unchanged in size.
        assertTrue(lum(original, 0.02f, 0.02f) > 180);
        assertTrue(lum(original, 0.5f, 0.8f) < 90);
    }

    @Test
    public void blankPictureTakesTheDetectionErrorPath() throws Exception {
        CameraActivityDocument activity = start(0, true, 6, blank());
        activity.takePhotoButton.performClick();
        Intent result = result(activity);
        // The default of true makes a missing extra fail as well.
        assertFalse(result.getBooleanExtra("hasDetectedCorners", true));
        ArrayList<CameraImage> images = images(result);
        assertEquals(1, images.size());
        assertNull(images.get(0).getPoints());
        // Without corners no processed file is named, but the original is still saved and decodes.
        assertEquals("", images.get(0).getProcessedPath());
        assertNotNull(BitmapFactory.decodeFile(images.get(0).getOriginalPath()));
    }
}
