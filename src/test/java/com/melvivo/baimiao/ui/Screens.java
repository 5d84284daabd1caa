package com.melvivo.baimiao.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.TestServer;
import com.melvivo.baimiao.domain.UserInfo;
import com.melvivo.baimiao.domain.UserInfomation;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import unnamed.AppUtils;
import unnamed.DeviceIdHelper;

/** What the screen tests share: reaching a screen from the settings, tapping, waiting, a user. */
final class Screens {

    private Screens() {
    }

    /** Opens the settings screen, taps a row and starts the screen the row asks for. */
    static <T extends Activity> ActivityController<T> open(int row, Class<T> screen) {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        return next(settings, row, screen);
    }

    /** Taps a view of a started screen and starts the screen it asks for. */
    static <T extends Activity> ActivityController<T> next(Activity from, int view, Class<T> screen) {
        tap(from.findViewById(view));
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    /** A user's tap: the app drops taps that come within 500 ms of the last one. */
    static void tap(View view) {
        AppUtils.lastClickTime = 0;
        view.performClick();
        idle();
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Lets the views lay out and animations run. */
    static void frames() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Polls (the app's requests run on real threads) for at most 20 s. */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Registers a new user by phone on the server stand-in and logs this device in as that user. */
    static UserInfo register() throws IOException {
        String mobile = "139" + (10_000_000 + new Random().nextInt(89_999_999));
        post("api/sms/smsSend", "{\"mobile\":\"" + mobile + "\",\"sms_type\":\"sms_registration\"}");
        String reply = post("api/v2.user/registerByMobile", "{\"mobile\":\"" + mobile + "\",\"code\":\""
                + TestServer.get().lastCode(mobile) + "\",\"password\":\"secret1\",\"imei\":\""
                + DeviceIdHelper.getInstance().getDeviceId(MainApplication.getInstance()) + "\"}");
        UserInfomation user = new Gson().fromJson(reply, UserInfomation.class);
        assertEquals(reply, 0, user.getCode());
        MainApplication.getInstance().saveUserInfo(user.getValue());
        return user.getValue();
    }

    /** A JSON POST to the server stand-in; the reply body. */
    static String post(String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.get().baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
