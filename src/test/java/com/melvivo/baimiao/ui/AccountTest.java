package com.melvivo.baimiao.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.TestServer;
import com.melvivo.baimiao.domain.UserInfo;
import com.melvivo.baimiao.domain.UserInfomation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import server.AppServer;
import unnamed.PrefsHelper;

/**
 * The account screens and the shell's account jobs, through the real screens against the server
 * stand-in. The stand-in keeps its users for the whole run, so every test uses fresh accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static final Random RANDOM = new Random();

    private final AppServer server = TestServer.get();
    private MainApplication app;

    @Before
    public void setUp() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void logsInWithPhoneOrEmailAndPassword() throws Exception {
        // Two accounts with different passwords, so each login can only succeed against its own
        // account.
        String phone = newPhone(), email = newEmail();
        registerOnServer(phone, "pass1234", null);
        registerOnServer(email, "pass5678", null);

        LoginActivity byPhone = login(phone, "pass1234");
        waitFor(byPhone::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(byPhone).getResultCode());
        assertTrue(app.isUserLoggedIn());
        assertEquals(phone, app.getUserInfo().getVerifiedMobile());

        // Clearing the held user makes the second login start logged out, so the email assertions
        // come from that login alone.
        app.saveUserInfo(null);
        LoginActivity byEmail = login(email, "pass5678");
        waitFor(byEmail::isFinishing);
        assertTrue(app.isUserLoggedIn());
        assertEquals(email, app.getUserInfo().getEmail());
    }

    @Test
    public void loginShowsTheServersMessageAndRefusesEmptyFields() throws Exception {
        String phone = newPhone();
        registerOnServer(phone, "pass1234", null);
        // Built directly rather than through login(), so the agreement box is still unchecked for
        // the first click.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.mobile_et, phone);
        type(a, R.id.password_et, "wrong123");
        // With the agreement unchecked the click only shows this tip; checking the box below lets
        // the same wrong password reach the server.
        assertEquals(app.getString(R.string.login_tip_p1), toastAfter(() -> a.findViewById(R.id.send_bt).performClick()));

        a.agreementCheckBox.setChecked(true);
        // The server's own message is shown as the toast text.
        assertEquals("账号或密码错误", toastAfter(() -> a.findViewById(R.id.send_bt).performClick()));
        assertFalse(a.isFinishing());
        assertFalse(app.isUserLoggedIn());

        // With the phone still filled, an empty password gives the length error; emptying the
        // phone with a valid password then gives the format error.
        type(a, R.id.password_et, "");
        assertEquals(app.getString(R.string.mobile_code_error_password_length),
                toastAfter(() -> a.findViewById(R.id.send_bt).performClick()));
        type(a, R.id.mobile_et, "");
        type(a, R.id.password_et, "pass1234");
        assertEquals(app.getString(R.string.mobile_code_error_mobile_format),
                toastAfter(() -> a.findViewById(R.id.send_bt).performClick()));
        assertFalse(app.isUserLoggedIn());
    }

    @Test
    public void registersWithTheCodeSentBySms() throws Exception {
        String phone = newPhone();
        Intent intent = new Intent(app, RegisterActivity.class);
        intent.putExtra("mobileMode", RegisterActivity.MobileMode.register);
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        type(r, R.id.mobile_et, phone);
        assertEquals(app.getString(R.string.mobile_code_send_ok), toastAfter(() -> r.codeSendButton.performClick()));
        assertFalse(r.codeSendButton.isEnabled());
        String code = server.lastCode(phone);
        assertNotNull(code);

        // Appending a digit makes the code wrong, and the password is filled so that only the code
        // can be the reason for the refusal.
        type(r, R.id.code_et, code + "0");
        type(r, R.id.password_et, "pass1234");
        assertEquals("验证码错误或已过期", toastAfter(() -> r.sendBt.performClick()));
        assertFalse(app.isUserLoggedIn());

        type(r, R.id.code_et, code);
        r.sendBt.performClick();
        waitFor(r::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        assertTrue(app.isUserLoggedIn());
        assertEquals(phone, app.getUserInfo().getVerifiedMobile());
    }

    @Test
    public void resetsThePasswordFromTheLoginScreen() throws Exception {
        String phone = newPhone();
        registerOnServer(phone, "oldpass1", null);
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        l.findViewById(R.id.forget_password_tv).performClick();
        // The forget-password link starts RegisterActivity; its intent is taken from the login
        // screen's shadow and built as a new screen.
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, shadowOf(l).getNextStartedActivity()).setup().get();
        assertEquals(RegisterActivity.MobileMode.reset, r.mobileMode);
        type(r, R.id.mobile_et, phone);
        assertEquals(app.getString(R.string.mobile_code_send_ok), toastAfter(() -> r.codeSendButton.performClick()));
        type(r, R.id.code_et, server.lastCode(phone));
        type(r, R.id.password_et, "newpass1");
        // A reset finishes with this toast rather than logging in; the user must log in again
        // below.
        assertEquals(app.getString(R.string.mobile_code_new_password_login), toastAfter(() -> r.sendBt.performClick()));
        assertTrue(r.isFinishing());

        // login() submits inside toastAfter, so the toast it waits for is the refusal of the old
        // password.
        assertEquals("账号或密码错误", toastAfter(() -> login(phone, "oldpass1")));
        LoginActivity again = login(phone, "newpass1");
        waitFor(again::isFinishing);
        assertTrue(app.isUserLoggedIn());
    }

    @Test
    public void bindsAnEmailToTheLoggedInUser() throws Exception {
        String phone = newPhone(), email = newEmail();
        registerOnServer(phone, "pass1234", null);
        LoginActivity l = login(phone, "pass1234");
        waitFor(l::isFinishing);

        // As UserInfoActivity opens it.
        Intent intent = new Intent(app, RegisterActivity.class);
        intent.putExtra("mobileMode", RegisterActivity.MobileMode.bind);
        intent.putExtra("bindType", "email");
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        // The phone is bound, so no password is asked for.
        assertEquals(View.GONE, r.passwordLayout.getVisibility());
        // The app's email check refuses this address with the email format toast, while the form
        // newEmail produces passes.
        type(r, R.id.mobile_et, "me@company.example");
        assertEquals(app.getString(R.string.mobile_code_error_mobile_format_email), toastAfter(() -> r.codeSendButton.performClick()));

        type(r, R.id.mobile_et, email);
        assertEquals(app.getString(R.string.mobile_code_send_ok), toastAfter(() -> r.codeSendButton.performClick()));
        type(r, R.id.code_et, server.lastCode(email));
        r.sendBt.performClick();
        waitFor(r::isFinishing);
        assertTrue(app.getUserInfo().isBindEmail());
        assertEquals(email, app.getUserInfo().getEmail());
        assertEquals(phone, app.getUserInfo().getVerifiedMobile());
    }

    @Test
    public void loginPastTheDeviceLimitOpensTheDeviceManager() throws Exception {
        // A limit of two: phoneA registers and phoneB logs in, so this device is the third and its
        // login is refused.
        server.setDeviceLimit(2);
        String phone = newPhone();
        registerOnServer(phone, "pass1234", "phoneA");
        post("api/v2.user/loginByMobile", "{\"mobile\":\"" + phone + "\",\"password\":\"pass1234\",\"imei\":\"phoneB\"}");

        LoginActivity l = login(phone, "pass1234");
        // The refusal comes as an alert; its positive button opens the device manager from the
        // login screen.
        waitFor(() -> shownAlert() != null);
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent next = shadowOf(l).getNextStartedActivity();
        assertEquals(DeviceMangerActivity.class.getName(), next.getComponent().getClassName());

        DeviceMangerActivity dm = Robolectric.buildActivity(DeviceMangerActivity.class, next).setup().get();
        waitFor(() -> dm.adapter != null);
        assertEquals(2, dm.adapter.getItemCount());
        // The list keeps the order of the seats, so row 0 is phoneA.
        assertEquals("phoneA", dm.deviceList.getValue().get(0).getToken());
        RecyclerView list = dm.recyclerView;
        // Laying the list out makes its view holders exist so row 0 can be tapped.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(getMainLooper()).idle();
        // Confirming the removal drops phoneA, leaving one row, phoneB.
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> dm.adapter.getItemCount() == 1);
        assertEquals("phoneB", dm.deviceList.getValue().get(0).getToken());

        // The freed seat lets this device log in.
        l.findViewById(R.id.send_bt).performClick();
        waitFor(l::isFinishing);
        assertTrue(app.isUserLoggedIn());
    }

    @Test
    public void launchReportLoadsTheUser() throws Exception {
        // The stored privacy agreement is set first, so the launch report can run.
        PrefsHelper.putBoolean("com.melvivo.baimiao.app_privacy_aggree", true);
        // With no user held, the settings screen reports the launch and gets this device's guest.
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        waitFor(() -> app.getUserInfo() != null);
        assertFalse(app.isUserLoggedIn());
        // The guest the server gives this device has a positive id though no one is logged in.
        assertTrue(app.getCurrentUserId() > 0);

        // A logged-in user held from before gets the server's current state.
        UserInfo user = registerOnServer(newPhone(), "pass1234", null);
        app.saveUserInfo(user);
        // The quota set here is what the refresh must bring back; waiting for remainNormal of 7
        // shows the broadcast fetched the server's current user.
        server.setQuota(user.getId(), 7, 1, 2);
        s.sendBroadcast(new Intent("com.melvivo.baimiao.app_launch"));
        waitFor(() -> app.getUserInfo().getRecognize().getRemainNormal() == 7);
        assertTrue(app.isUserLoggedIn());
        assertEquals(user.getId(), app.getCurrentUserId());
    }

    @Test
    public void updateCheckShowsItsDialogWhenTheServerHasANewerVersion() throws Exception {
        server.setNewVersion("9.9.9", "修复问题", true);
        try {
            // MainActivity's launch check is silent; a forced update still prompts, and refusing it
            // closes the screen.
            WebViewActivity a = hostScreen();
            a.checkAppVersion(true);
            waitFor(() -> shownAlert() != null);
            String text = ((TextView) shownAlert().findViewById(android.R.id.message)).getText().toString();
            // The message must hold the installed version, the new one and its notes.
            assertTrue(text, text.contains("当前版本：1.0.0") && text.contains("更新版本：9.9.9") && text.contains("修复问题"));
            shownAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(getMainLooper()).idle();
            assertTrue(a.isFinishing());
        } finally {
            server.setNewVersion("1.0.0", null, false);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static String newPhone() {
        // Eleven digits: nextInt of 42 becomes "139" + "00000042", as %08d zero-pads to eight.
        return "139" + String.format("%08d", RANDOM.nextInt(100_000_000));
    }

    private static String newEmail() {
        // Masking the sign bit keeps the number non-negative, so the base-36 text never starts
        // with a minus sign.
        return "u" + Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36) + "@mail.example";
    }

    /**
     * Idles the main looper before each check so callbacks posted from background work run; it
     * stops after 20 s and then fails with "timed out".
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        shadowOf(getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The text of the toast the action leads to. */
    private static String toastAfter(Runnable action) throws InterruptedException {
        // Counting toasts first means an older toast cannot satisfy the wait; an action that shows
        // no toast fails after the 20 s of waitFor.
        int before = ShadowToast.shownToastCount();
        action.run();
        waitFor(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    private static AlertDialog shownAlert() {
        // Walks from the newest dialog back, returning the latest AlertDialog still showing, or
        // null, which waitFor polls for.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i) instanceof AlertDialog && dialogs.get(i).isShowing()) {
                return (AlertDialog) dialogs.get(i);
            }
        }
        return null;
    }

    /**
     * Sets the text directly, with no focus or key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens the login screen and submits the account and password with the agreement checked. */
    private static LoginActivity login(String account, String password) {
        // Returns as soon as the click is made; callers wait for isFinishing or catch the
        // resulting toast themselves.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.mobile_et, account);
        type(a, R.id.password_et, password);
        a.agreementCheckBox.setChecked(true);
        a.findViewById(R.id.send_bt).performClick();
        return a;
    }

    private WebViewActivity hostScreen() {
        Intent intent = new Intent(app, WebViewActivity.class);
        // The version check runs from this screen; about:blank is given as its page.
        intent.putExtra("links", "about:blank");
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /** Registers an account on the stand-in from another device (imei, or none), as the app would. */
    private UserInfo registerOnServer(String to, String password, String imei) throws Exception {
        boolean mobile = !to.contains("@");
        String field = mobile ? "\"mobile\":\"" + to + "\"" : "\"email\":\"" + to + "\"";
        post(mobile ? "api/sms/smsSend" : "api/v2.user/sendVerifyEmailCode",
                "{" + field + (mobile ? ",\"sms_type\":\"sms_registration\"}" : ",\"email_type\":\"email_registration\"}"));
        String reply = post(mobile ? "api/v2.user/registerByMobile" : "api/v2.user/registerByEmail",
                "{" + field + ",\"code\":\"" + server.lastCode(to) + "\",\"password\":\"" + password + "\""
                        + (imei == null ? "" : ",\"imei\":\"" + imei + "\"") + "}");
        UserInfomation info = new Gson().fromJson(reply, UserInfomation.class);
        // A code of 0 marks success; on any other code the raw reply is the failure message.
        assertEquals(reply, 0, info.getCode());
        return info.getValue();
    }

    private String post(String method, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + method).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
