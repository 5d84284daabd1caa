package com.melvivo.baimiao.ui;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.TestServer;
import com.melvivo.baimiao.service.RecognizeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RecognizeSpikeTest {

    @Test
    public void spike() throws Exception {
        TestServer.get();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        File f = new File(app.getExternalFilesDir("pictures"), "text.jpg");
        Bitmap b = Bitmap.createBitmap(900, 500, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(64);
        c.drawText("HELLO WORLD", 60, 160, p);
        c.drawText("SCAN TEXT", 60, 320, p);
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, o);
        }
        ImageItem item = new ImageItem();
        item.path = f.getAbsolutePath();
        item.name = f.getName();
        item.size = f.length();
        item.width = 900;
        item.height = 500;
        item.mimeType = "jpg";
        item.addTime = System.currentTimeMillis() / 1000;
        Intent intent = new Intent(app, ImageCropperAndRecognizeActivity.class);
        intent.putExtra("imageItem", item);
        ActivityController<ImageCropperAndRecognizeActivity> ctl = Robolectric.buildActivity(ImageCropperAndRecognizeActivity.class, intent).setup();
        ImageCropperAndRecognizeActivity a = ctl.get();
        ctl.windowFocusChanged(true);
        Intent svc = shadowOf(app).getNextStartedService();
        System.out.println("SPIKE service " + svc);
        Robolectric.buildService(RecognizeService.class, svc).create().startCommand(0, 1);
        waitFor(() -> app.getUserInfo() != null);
        System.out.println("SPIKE user " + app.getUserInfo().getId() + " remain " + app.getUserInfo().getRecognize().getRemainNormal());
        waitFor(() -> a.freehandView.isReady());
        System.out.println("SPIKE ready loading=" + a.loadingLayout.getVisibility() + " bitmap=" + a.bitmap);
        a.layoutSave.performLongClick();
        shadowOf(getMainLooper()).idle();
        System.out.println("SPIKE popup " + a.popupWindow.isShowing());
        a.popupWindow.getContentView().findViewById(R.id.recognize_ocr_more_hw_local_tv).performClick();
        waitFor(() -> a.isRecognized || ShadowToast.getLatestToast() != null);
        System.out.println("SPIKE recognized " + a.isRecognized + " toast " + ShadowToast.getTextOfLatestToast());
        System.out.println("SPIKE words " + new com.google.gson.Gson().toJson(a.freehandView.ocrResult) + " paths " + a.freehandView.wordPaths.size());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        shadowOf(getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
