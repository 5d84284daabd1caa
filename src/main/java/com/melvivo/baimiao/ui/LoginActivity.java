/*
 * Signs the user in with a phone number or email plus a password, and also starts a WeChat login
 * broadcast, the password-reset and registration screens and the user agreement page. A login tap
 * is checked against the agreement box and the input rules, then sent through startRequest
 * together with the handler. Replies that come to LoginHandler as what 1 are matched by method
 * name and go to processLogin, which parses the JSON with Gson. On success the user info is saved
 * and the screen finishes with RESULT_OK. onResume and onUserInfoUpdated also finish it whenever
 * the app already reports a logged-in user, which covers returns from the other login routes.
 */
package com.melvivo.baimiao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.UserInfomation;
import com.melvivo.baimiao.service.BaseService;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;

import unnamed.ApiRequest;
import unnamed.Logger;
import unnamed.RequestBuilder;
import unnamed.AppUtils;
import unnamed.ClickUtils;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = LoginActivity.class.getSimpleName();

    public static final int MSG_DISMISS_DIALOG = 1001;
    public final LoginHandler handler = new LoginHandler(this);
    /**
     * REQUEST_CODE_LOGIN_DONE is the only request code that onActivityResult acts on.
     */
    public static final int REQUEST_CODE_LOGIN_DONE = 1002;
    public static final int REQUEST_CODE_REGISTER = 1003;

    public EditText mobileEditText;
    public EditText passwordEditText;
    public CheckBox agreementCheckBox;

    @Override
    public void initActionBar() {
        super.initActionBar();
        getActionBarCompat().setHomeButtonEnabled(true);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setDisplayShowCustomEnabled(false);
        getActionBarCompat().setTitle(R.string.text_login_text);
    }

    @Override
    public void onUserInfoUpdated() {
        super.onUserInfoUpdated();
        if (app.isUserLoggedIn()) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for REQUEST_CODE_REGISTER are not handled here; if that flow logged the user in,
        // onResume's check closes the screen.
        if (requestCode == REQUEST_CODE_LOGIN_DONE) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_bt:
                // Both password login and WeChat login are blocked until the agreement box is
                // ticked.
                if (!agreementCheckBox.isChecked()) {
                    showToastRes(R.string.login_tip_p1);
                    return;
                }
                loginByAccount();
                break;
            case R.id.user_agreement_tv:
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("links", "https://terms.example/agreement.html");
                intent.putExtra("title", getResources().getString(R.string.user_agreement));
                startActivity(intent);
                break;
            case R.id.login_wechat:
                if (!agreementCheckBox.isChecked()) {
                    showToastRes(R.string.login_tip_p1);
                    return;
                }
                // WeChat login is started only by an app-wide broadcast with this action. This
                // screen waits for no reply and closes once onResume or onUserInfoUpdated sees a
                // logged-in user.
                Intent intent2 = new Intent();
                intent2.setAction("com.melvivo.baimiao.login.wx");
                sendBroadcast(intent2);
                break;
            case R.id.forget_password_tv:
                Intent intent2b = new Intent(this, RegisterActivity.class);
                // Opens RegisterActivity in reset mode; the register menu item opens the same
                // screen in register mode.
                intent2b.putExtra("mobileMode", RegisterActivity.MobileMode.reset);
                startActivityForResult(intent2b, REQUEST_CODE_REGISTER);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseService.register(this,TAG);
        setContentView(R.layout.activity_login);
        mobileEditText = findViewById(R.id.mobile_et);
        passwordEditText = findViewById(R.id.password_et);
        agreementCheckBox = findViewById(R.id.check_box);
        // item_password_cb is the show-password toggle, separate from the agreement box.
        CheckBox checkBox = findViewById(R.id.item_password_cb);
        View sendBt = findViewById(R.id.forget_password_tv);
        sendBt.setOnClickListener(this);
        sendBt = findViewById(R.id.send_bt);
        sendBt.setOnClickListener(this);
        sendBt = findViewById(R.id.login_wechat);
        sendBt.setOnClickListener(this);
        sendBt = findViewById(R.id.user_agreement_tv);
        sendBt.setOnClickListener(this);
        checkBox.setOnClickListener(this);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password as plain text and unchecked masks it; postInvalidate
                // redraws the field with the new transformation.
                if(isChecked){
                    passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                passwordEditText.postInvalidate();
            }
        });
        TextView aggreement = findViewById(R.id.check_box_tv);
        // ClickUtils builds the agreement text with links, and LinkMovementMethod is needed for
        // those link spans to respond to taps.
        aggreement.setText(ClickUtils.buildLinkText(this, getString(R.string.login_tip_p)));
        aggreement.setMovementMethod(LinkMovementMethod.getInstance());
        aggreement.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.register_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // A fast repeated tap is consumed by returning true, so it neither opens a second screen
        // nor falls through to the base class.
        if (ClickUtils.isFastClick()) {
            return true;
        }
        switch(id){
            case R.id.register_menu:
                Intent intent = new Intent(this, RegisterActivity.class);
                intent.putExtra("mobileMode", RegisterActivity.MobileMode.register);
                startActivityForResult(intent, REQUEST_CODE_REGISTER);
                return true;
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (app.isUserLoggedIn()) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    /**
     * Holds the activity weakly; replies or delayed messages that arrive after it is collected are
     * dropped.
     */
    public static class LoginHandler extends Handler {
        public final WeakReference<LoginActivity> activityRef;
        public LoginHandler(LoginActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final LoginActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_DISMISS_DIALOG: {
                    activity.hideSoftInput();
                    break;
                }
                case 1: {
                    // The "" default keeps equals from failing when the reply carries no method.
                    String method = msg.getData().getString("method", "");
                    String ret = msg.getData().getString("data");
                    // Only the two login methods are processed; any other reply arriving as what 1
                    // is ignored.
                    if (method.equals("api/v2.user/loginByMobile") || method.equals("api/v2.user/loginByEmail")) {
                        activity.processLogin(ret);
                    }
                    break;
                }
                // A failed request only closes the loading dialog, leaving the typed input in
                // place.
                case ApiRequest.MSG_REQUEST_FAILED: {
                    activity.dismissLoadingDialog();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    private void processLogin(String data){
        dismissLoadingDialog();
        Logger.debug(TAG, "processingDataUserInfo : " + data);
        // A blank reply closes the loading dialog and nothing else.
        if (AppUtils.isBlank(data)) {
            return;
        }

        Gson gson = new Gson();
        Type type = new TypeToken<UserInfomation>() {
        }.getType();
        final UserInfomation userInfo = gson.fromJson(data, type);
        // A code above 0 is handled as a failure; 0 or below goes on to save the user.
        if (userInfo.getCode() > 0) {
            // For code 400401 a dialog is shown, and its handler opens DeviceMangerActivity on
            // message what 1, with targetUserId when the reply carries a value. Any other failure
            // code shows the server's message in a toast.
            if (userInfo.getCode() == 400401) {
                ClickUtils.showDialog(this, getResources().getString(R.string.dialog_tip_warning), getResources().getString(R.string.user_info_device_logout), null, 2, getResources().getString(R.string.user_info_device_tip), null, new Handler() {
                    public void dispatchMessage(Message msg)  {
                        if (msg.what == 1){
                            Intent intent = new Intent(LoginActivity.this, DeviceMangerActivity.class);
                            if (userInfo.getValue() != null) {
                                intent.putExtra("targetUserId", userInfo.getValue().getId());
                            }
                            startActivity(intent);
                            }
                        }
                    }
                );
            } else {
                showToast(userInfo.getMessage());
            }
            return;
        }
        // The user is saved before onUserInfoUpdated runs, so that its logged-in check can already
        // see the user.
        app.saveUserInfo(userInfo.getValue());
        onUserInfoUpdated();
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void loginByAccount() {
        String uname = mobileEditText.getText().toString();

        // The account must look like a phone number or an email address.
        if (!AppUtils.isPhoneOrEmail(uname)) {
            showToastRes(R.string.mobile_code_error_mobile_format);
            return;
        }

        String password = passwordEditText.getText().toString();
        // Length must be 4 to 20 inclusive: "abc" (3) is rejected, while 4 and 20 characters pass.
        if (password.length() < 4 || password.length() > 20) {
            showToastRes(R.string.mobile_code_error_password_length);
            return;
        }

        // Shows the loading dialog, and hides the keyboard 100 ms later through
        // MSG_DISMISS_DIALOG.
        handler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, 100);
        showLoading();

        String payload;
        // A phone number goes to loginByMobile with a "mobile" key, anything else to loginByEmail
        // with an "email" key. LoginHandler compares the same method strings, so the two must stay
        // in step.
        if (AppUtils.isPhoneNumber(uname)) {
            payload = "\"mobile\":\"" + escapeJson(uname) +  "\",\"password\":\"" + escapeJson(password) + "\"";
            startRequest(handler, "api/v2.user/loginByMobile", RequestBuilder.build(this, payload));
        } else {
            payload = "\"email\":\"" + escapeJson(uname) +  "\",\"password\":\"" + escapeJson(password) + "\"";
            startRequest(handler, "api/v2.user/loginByEmail", RequestBuilder.build(this, payload));
        }
    }

    // Escapes backslashes and quotes so user input cannot break the JSON payload
    private static String escapeJson(String value) {
        // Backslashes are doubled before quotes are escaped. Otherwise the backslash added before
        // a quote would be doubled again: a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
