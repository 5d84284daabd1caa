/*
 * Exercises the profile screen reached from the settings avatar: saving nickname, gender, birthday
 * and avatar; unbinding the phone with a code and then logging out; and deleting the account
 * behind two checkboxes. Each test registers a fresh user and drives dialogs through
 * ShadowDialog.getLatestDialog. It checks results on the user held by MainApplication, which the
 * screen updates after server replies. Codes are read from the test server with lastCode, and
 * direct post calls set up or verify server state the screen does not show.
 */
package com.melvivo.baimiao.ui;

import static com.melvivo.baimiao.ui.Screens.idle;
import static com.melvivo.baimiao.ui.Screens.next;
import static com.melvivo.baimiao.ui.Screens.open;
import static com.melvivo.baimiao.ui.Screens.post;
import static com.melvivo.baimiao.ui.Screens.register;
import static com.melvivo.baimiao.ui.Screens.tap;
import static com.melvivo.baimiao.ui.Screens.toast;
import static com.melvivo.baimiao.ui.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.TestServer;
import com.melvivo.baimiao.domain.UserInfo;
import com.melvivo.baimiao.domain.UserInfomation;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import unnamed.AppUtils;

/** The profile as a user reaches it: the avatar on the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    private static UserInfo user() {
        // Read on each call, so polling sees the user saved after the screen's request.
        return MainApplication.getInstance().getUserInfo();
    }

    @Test
    public void editNicknameGenderBirthdayAndUploadAnAvatar() throws Exception {
        UserInfo registered = register();
        UserInfoActivity profile = open(R.id.app_logo, UserInfoActivity.class).get();
        assertEquals(registered.getNickname(), profile.nicknameEdit.getText().toString());

        tap(profile.genderView);
        // Item 1 of the gender list is shown as 女 and saved as female.
        shadowOf((ListView) profile.genderPicker.getDialogContainerLayout()).performItemClick(1);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("女", profile.genderView.getText().toString());
        tap(profile.birthdayView);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are 0-based, so 4 is May and the label reads 1990-05-06.
        date.updateDate(1990, 4, 6);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1990-05-06", profile.birthdayView.getText().toString());
        // The quote checks that the nickname survives the request body and comes back unchanged.
        profile.nicknameEdit.setText("新\"昵称");
        // Resetting lastClickTime to 0 keeps the save click from being measured against the taps
        // just made.
        AppUtils.lastClickTime = 0;
        shadowOf(profile).clickMenuItem(R.id.user_info_save_menu);
        waitFor("saved profile", () -> "新\"昵称".equals(user().getNickname()));
        assertEquals("female", user().getGender());
        // The birthday is held in epoch seconds, so it is multiplied by 1000 before formatting.
        assertEquals("1990-05-06", new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(1000L * user().getBirthday())));
        assertEquals(profile.getString(R.string.user_info_update_successful), toast());

        // The picker hands back the chosen image; the upload goes through api/oss/getSts and an OSS PUT.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(profile.avatarView);
        // The avatar tap must start the picker's ImageGridActivity. Its result is delivered by
        // hand, with request code 1004 and the chosen items under extra_result_items.
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(ImageGridActivity.class.getName(), pick.getComponent().getClassName());
        ImageItem item = new ImageItem();
        item.path = image.getAbsolutePath();
        item.name = image.getName();
        ArrayList<ImageItem> items = new ArrayList<>();
        items.add(item);
        shadowOf(profile).receiveResult(pick, 1004, new Intent().putExtra("extra_result_items", items));
        // The upload is done once the large avatar URL ends in the file name. Fetching that URL
        // must return the same bytes.
        waitFor("avatar", () -> user().getLargeAvatar() != null && user().getLargeAvatar().endsWith("/me.png"));
        assertEquals(profile.getString(R.string.user_info_avatar_successful), toast());
        assertArrayEquals(Files.readAllBytes(image.toPath()), new URL(user().getLargeAvatar()).openStream().readAllBytes());
    }

    @Test
    public void unbindThePhoneWithACodeThenLogOut() throws Exception {
        UserInfo registered = register();
        // An email per user id is bound first, so once the phone is unbound the email remains as a
        // login.
        String email = "u" + registered.getId() + "@mail.example";
        String mobile = registered.getVerifiedMobile();
        post("api/v2.user/sendVerifyEmailCode", "{\"email\":\"" + email + "\",\"email_type\":\"email_bind\"}");
        // The bindEmail reply is parsed as UserInfomation, and its value is saved as the current
        // user, so the screen opens with both bindings.
        MainApplication.getInstance().saveUserInfo(new Gson().fromJson(post("api/v2.user/bindEmail", "{\"email\":\"" + email
                + "\",\"code\":\"" + TestServer.get().lastCode(email) + "\",\"userId\":\"" + registered.getId() + "\"}"), UserInfomation.class).getValue());
        UserInfoActivity profile = open(R.id.app_logo, UserInfoActivity.class).get();

        tap(profile.mobileView);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        tap(codeDialog.findViewById(R.id.item_mobile_send));
        waitFor("code sent", () -> profile.getString(R.string.mobile_code_send_ok).equals(toast()));
        // The send button stays disabled after a send.
        assertFalse(codeDialog.findViewById(R.id.item_mobile_send).isEnabled());
        EditText code = codeDialog.findViewById(R.id.item_mobile_code);
        // A wrong code is refused by the server, and the dialog stays open so a correct code can
        // be entered.
        code.setText("000000x");
        ((AlertDialog) codeDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("wrong code refused", () -> "验证码错误或已过期".equals(toast()));
        assertTrue(codeDialog.isShowing());
        code.setText(TestServer.get().lastCode(mobile));
        ((AlertDialog) codeDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Success clears the user's mobile, and the label shows the unbound text.
        waitFor("unbound", () -> user().getVerifiedMobile() == null);
        assertEquals(profile.getString(R.string.user_info_bind_not), profile.mobileView.getText().toString());

        // The email is now the only way to log in: it can't be unbound.
        tap(profile.emailView);
        TextView notice = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(profile.getString(R.string.user_info_bind_only_one), notice.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Confirming logout clears the login state and finishes the screen.
        tap(profile.findViewById(R.id.setting_logout_tv));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("logged out", () -> !MainApplication.getInstance().isUserLoggedIn());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void deleteTheAccountAfterBothConfirmations() throws Exception {
        UserInfo registered = register();
        UserInfoActivity profile = open(R.id.app_logo, UserInfoActivity.class).get();
        CleanAccountActivity clean = next(profile, R.id.setting_logout_clear_tv, CleanAccountActivity.class).get();

        // With neither box checked, or only the first, the clean button only shows the tip and the
        // user stays logged in.
        tap(clean.findViewById(R.id.control_clean));
        assertEquals(clean.getString(R.string.setting_logout_clear_check_tip), toast());
        clean.firstCheckBox.setChecked(true);
        tap(clean.findViewById(R.id.control_clean));
        assertEquals(clean.getString(R.string.setting_logout_clear_check_tip), toast());
        assertTrue(MainApplication.getInstance().isUserLoggedIn());

        clean.secondCheckBox.setChecked(true);
        // With both boxes checked, the account is deleted and the screen finishes logged out.
        // Logging in again with the registration password must then fail with code 400100.
        tap(clean.findViewById(R.id.control_clean));
        waitFor("account deleted", clean::isFinishing);
        assertFalse(MainApplication.getInstance().isUserLoggedIn());
        String login = post("api/v2.user/loginByMobile", "{\"mobile\":\"" + registered.getVerifiedMobile() + "\",\"password\":\"secret1\"}");
        assertEquals("400100", new Gson().fromJson(login, JsonObject.class).get("code").getAsString());
    }
}
