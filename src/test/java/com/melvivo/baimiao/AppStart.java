/*
 * Launches the app as a chain of activities. It starts from the launcher intent, then on each step
 * idles and either answers a showing AlertDialog once or follows the next activity the app
 * started, for at most ten steps. The chain ends at the first step with no dialog to answer and no
 * new activity. idle mixes main-looper runs, Host's service runs and real sleeps, so work from
 * background threads can post back. save draws the last activity with any showing dialog centred
 * over it, and collects visible texts in the same depth-first order.
 */
package com.melvivo.baimiao;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The app's start under Robolectric, its host here: the manifest's Application, then the launcher activity and each
 * activity and service it starts (Host), with the media store and the server stand-in running and the main looper
 * idled. With -Dstart.answer=agree or deny it answers the privacy dialog as a user would. With -Dstart.pictures=DIR
 * the images of that folder are on the device's Pictures folder and in the media store before the launch, and the
 * app may read them. It saves target/start-screen.png and target/start-screen.txt (the texts of the visible views).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Obtained before anything launches, so the test server exists when the app first calls
        // it.
        TestServer.get();
        Application app = RuntimeEnvironment.getApplication();
        // Registered before the launch, so media queries made while the first activity starts
        // resolve.
        Host.installMediaStore();
        String pictures = System.getProperty("start.pictures", "");
        // Without the property nothing is copied and no read permission is granted.
        if (!pictures.isEmpty()) {
            Host.putPictures(new File(pictures));
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> top = launch(launch);
        String answer = System.getProperty("start.answer", "");
        // The step limit bounds a chain of activities that keep starting one another; answering a
        // dialog also uses a step.
        for (int step = 0; step < 10; step++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The answer is cleared after one click, so a dialog still reported as latest is never
            // clicked twice. The continue idles again before looking for a started activity.
            if (!answer.isEmpty() && dialog instanceof AlertDialog && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton("agree".equals(answer)
                        ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                answer = "";
                continue;
            }
            // Taking the intent consumes it, so the same start is never followed twice.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                break;
            }
            // The previous activity is paused and stopped but not destroyed, as when a new one
            // covers it.
            top.pause().stop();
            top = launch(next);
        }
        idle();
        save(top.get());
    }

    private static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        // Resolving through the package manager maps explicit and implicit intents alike to the
        // manifest's activity class.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // setup() leaves the window unfocused; focus is given as the system gives it to the front
        // activity.
        controller.windowFocusChanged(true);
        return controller;
    }

    private static void idle() throws InterruptedException {
        // Twenty rounds of 100 ms give background threads at least two seconds of real time per
        // call.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Runs after the looper so services started by the messages just handled are created
            // in the same round.
            Host.runServices();
            Thread.sleep(100);
        }
    }

    private static void save(Activity activity) throws Exception {
        File dir = new File(System.getProperty("user.dir"), "target");
        dir.mkdirs();
        View decor = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View dialogDecor = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        StringBuilder texts = new StringBuilder(activity.getClass().getName()).append('\n');
        collectTexts(decor, texts);
        if (dialogDecor != null) {
            // Dims the activity, then centres the dialog. For example, a 720 px wide screen (360dp
            // at xhdpi) and a 600 px dialog give an x offset of 60.
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f, (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
            texts.append("-- dialog --\n");
            collectTexts(dialogDecor, texts);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "start-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(new File(dir, "start-screen.txt"), "UTF-8")) {
            out.print(texts);
        }
        System.out.print(texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // INVISIBLE and GONE views are skipped with their whole subtree, so only shown text is
        // listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
