/*
 * Runs one screen for three flows chosen by the MobileMode intent extra: registering an account,
 * resetting a password, or binding a mobile number or email to the current user. The code button
 * calls sendVerificationCode and the submit button calls submitRegister. Each builds a request
 * body and passes it to startRequest with the shared RegisterHandler. The handler reads the method
 * name echoed back in each reply and routes it to processSmsSend, processSetPassword or
 * processUserInfo. A successful password reset or user-info reply sets RESULT_OK and finishes the
 * activity. onCreate's mode branches depend on initActionBar having already stored mobileMode; a
 * null mode matches none of them.
 */
package com.melvivo.baimiao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.PostMessage;
import com.melvivo.baimiao.domain.UserInfomation;
import com.melvivo.baimiao.service.BaseService;

import java.lang.ref.WeakReference;

import unnamed.ApiRequest;
import unnamed.AppUtils;
import unnamed.Logger;
import unnamed.RequestBuilder;
import unnamed.SmsCountDownTimer;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used as the log tag and as the name this screen is registered under with BaseService.
     */
    public static final String TAG = RegisterActivity.class.getSimpleName();
    /**
     * Sent 100 ms after a submit. Despite its name, the handler answers it by hiding the soft
     * keyboard, not by showing anything.
     */
    public static final int MSG_SHOW_LOADING = 1001;
    /**
     * Every request from this screen reports back here, so its replies arrive on the handler's
     * thread and are routed by method name.
     */
    public final RegisterHandler handler = new RegisterHandler(this);
    public EditText mobileEdit;
    public EditText codeEdit;
    public EditText passwordEdit;
    public Button codeSendButton;
    public Button sendBt;
    public LinearLayout passwordLayout;
    /**
     * Read from the "mobileMode" Serializable extra in initActionBar; a missing extra leaves it
     * null.
     */
    public MobileMode mobileMode;
    /**
     * Created only after a successful code send, and replaced by a new timer on each later
     * success.
     */
    public SmsCountDownTimer countDownTimer;
    /**
     * Read only in bind mode: the value "email" selects email binding, and any other value is
     * treated as mobile binding.
     */
    public String bindType;

    @Override
    public void initActionBar() {
        super.initActionBar();
        mobileMode = (MobileMode) getIntent().getSerializableExtra("mobileMode");
        int title;
        // Reset and bind have their own titles; register and a null mode both fall through to the
        // register title.
        if (mobileMode == MobileMode.reset) {
            title = R.string.mobile_mode_reset;
        } else if (mobileMode == MobileMode.bind) {
            title = R.string.mobile_mode_bind;
        } else {
            title = R.string.mobile_mode_register;
        }

        getActionBarCompat().setHomeButtonEnabled(true);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setDisplayShowCustomEnabled(false);
        getActionBarCompat().setTitle(title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseService.register(this, TAG);
        setContentView(R.layout.activity_register_reset_bind);
        mobileEdit = findViewById(R.id.mobile_et);
        codeEdit = findViewById(R.id.code_et);
        passwordEdit = findViewById(R.id.password_et);
        codeSendButton = findViewById(R.id.code_send_bt);
        sendBt = findViewById(R.id.send_bt);
        passwordLayout = findViewById(R.id.password_ll);
        CheckBox passwordCheckBox = findViewById(R.id.item_password_cb);
        codeSendButton.setOnClickListener(this);
        sendBt.setOnClickListener(this);
        passwordCheckBox.setOnClickListener(this);
        // Reset and register hide the two tip views. Bind mode keeps them only for mobile binding.
        if (mobileMode == MobileMode.reset) {
            findViewById(R.id.mobile_tip_1).setVisibility(View.GONE);
            findViewById(R.id.mobile_tip_2).setVisibility(View.GONE);
            mobileEdit.setHint(R.string.mobile_code_error_reset_mobile_empty);
            passwordEdit.setHint(R.string.mobile_code_error_reset_password_empty);
            sendBt.setText(R.string.mobile_code_password_reset);
        } else if (mobileMode == MobileMode.bind) {
            sendBt.setText(R.string.mobile_code_bind);
            bindType = getIntent().getStringExtra("bindType");
            if (bindType.equals("email")) {
                mobileEdit.setHint(R.string.mobile_code_error_email_bind);
                mobileEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                findViewById(R.id.mobile_tip_1).setVisibility(View.GONE);
                findViewById(R.id.mobile_tip_2).setVisibility(View.GONE);
                // The password row is hidden when the user info already reports the other channel
                // as bound, mobile for an email bind and email for a mobile bind.
                if (app.getUserInfo().isBindMobile()) {
                    passwordLayout.setVisibility(View.GONE);
                }
            } else {
                mobileEdit.setHint(R.string.mobile_code_error_mobile_bind);
                mobileEdit.setInputType(InputType.TYPE_CLASS_PHONE);
                if (app.getUserInfo().isBindEmail()) {
                    passwordLayout.setVisibility(View.GONE);
                }
            }
        } else if (mobileMode == MobileMode.register) {
            findViewById(R.id.mobile_tip_1).setVisibility(View.GONE);
            findViewById(R.id.mobile_tip_2).setVisibility(View.GONE);
        }

        // Checked shows the password as plain text and unchecked masks it again; postInvalidate
        // redraws the field with the new transformation.
        passwordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                passwordEdit.postInvalidate();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The action-bar home arrow behaves exactly like the system back key.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.code_send_bt:
                sendVerificationCode();
                break;
            case R.id.send_bt:
                submitRegister();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Stops the resend countdown when the screen is gone; while paused it runs on to its finish.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * 发送验证码
     */
    private void sendVerificationCode() {
        String mobile = mobileEdit.getText().toString();

        // The format is checked only in bind mode. Register and reset send whatever was typed, and
        // the endpoint is then chosen by the phone test below.
        if (mobileMode == MobileMode.bind) {
            if (bindType.equals("email")) {
                if (!AppUtils.isNonCompanyEmail(mobile)) {
                    showToastRes(R.string.mobile_code_error_mobile_format_email);
                    return;
                }
            } else {
                if (!AppUtils.isPhoneNumber(mobile)) {
                    showToastRes(R.string.mobile_code_error_mobile_format_mobile);
                    return;
                }
            }
        }

        showLoading();
        // Stays disabled until a response arrives. processSmsSend re-enables it on a blank or
        // failed reply; otherwise the countdown re-enables it when it finishes.
        codeSendButton.setEnabled(false);
        // The defaults are the registration types; reset and bind overwrite both values before
        // either is used.
        String smsType = "sms_registration";
        String emailType = "email_registration";
        String userId = "";
        if (mobileMode == MobileMode.reset) {
            smsType = "sms_forget_password";
            emailType = "email_forget_password";
        } else if (mobileMode == MobileMode.bind) {
            smsType = "sms_bind";
            emailType = "email_bind";
            // Only bind mode adds a userId member with its leading comma; in the other modes this
            // stays empty, so the body ends at the type field.
            userId = ",\"userId\":\"" + app.getCurrentUserId() + "\"";
        }
        // Input that passes the phone test goes to the SMS endpoint and anything else to the email
        // endpoint. For example, in reset mode a phone input gives the body
        // "mobile":"…","sms_type":"sms_forget_password", with no enclosing braces.
        if (AppUtils.isPhoneNumber(mobile)) {
            String body = "\"mobile\":\"" + mobile + "\"" + ",\"sms_type\":\"" + smsType + "\"" + userId;
            startRequest(handler, "api/sms/smsSend", RequestBuilder.build(this, body));
        } else {
            String body = "\"email\":\"" + mobile + "\"" + ",\"email_type\":\"" + emailType + "\"" + userId;
            startRequest(handler, "api/v2.user/sendVerifyEmailCode", RequestBuilder.build(this, body));
        }
    }

    /**
     * 提交注册/重置密码
     */
    private void submitRegister() {
        String mobile = mobileEdit.getText().toString();

        // Every mode accepts either a phone number or an email here; the route is chosen again
        // below.
        if (!AppUtils.isPhoneOrEmail(mobile)) {
            showToastRes(R.string.mobile_code_error_mobile_format);
            return;
        }

        String code = codeEdit.getText().toString();
        if (AppUtils.isBlank(code)) {
            showToastRes(R.string.mobile_code_error_code);
            return;
        }

        String password = passwordEdit.getText().toString();
        // The length must be 4 to 20 characters inclusive, so 3 is rejected and 20 passes. Bind
        // mode skips this check because its password row may be hidden.
        if (mobileMode != MobileMode.bind) {
            if (password.length() < 4 || password.length() > 20) {
                showToastRes(R.string.mobile_code_error_password_length);
                return;
            }
        }

        // The keyboard is hidden after a short delay, while the loading dialog appears at once.
        handler.sendEmptyMessageDelayed(MSG_SHOW_LOADING, 100);
        showLoading();

        String apiMethod;
        // The password member goes into every body, including bind mode, where its length was
        // never checked.
        String bodyPassword = ",\"password\":\"" + password + "\"";
        String body;
        // Three modes times phone or email give six endpoints. Each name must match a string in
        // RegisterHandler exactly, or its reply is ignored.
        if (mobileMode == MobileMode.reset) {
            if (AppUtils.isPhoneNumber(mobile)) {
                apiMethod = "api/v2.user/setupPassword";
                body = "\"mobile\":\"" + mobile + "\"" + ",\"code\":\"" + code + "\"" + bodyPassword + ",\"userId\":\"" + app.getCurrentUserId() + "\"";
            } else {
                apiMethod = "api/v2.user/setupPasswordByEmail";
                body = "\"email\":\"" + mobile + "\"" + ",\"code\":\"" + code + "\"" + bodyPassword + ",\"userId\":\"" + app.getCurrentUserId() + "\"";
            }
        } else if (mobileMode == MobileMode.bind) {
            if (AppUtils.isPhoneNumber(mobile)) {
                apiMethod = "api/v2.user/bindMobile";
                body = "\"mobile\":\"" + mobile + "\"" + ",\"code\":\"" + code + "\"" + bodyPassword + ",\"userId\":\"" + app.getCurrentUserId() + "\"";
            } else {
                apiMethod = "api/v2.user/bindEmail";
                body = "\"email\":\"" + mobile + "\"" + ",\"code\":\"" + code + "\"" + bodyPassword + ",\"userId\":\"" + app.getCurrentUserId() + "\"";
            }
        } else {
            if (AppUtils.isPhoneNumber(mobile)) {
                apiMethod = "api/v2.user/registerByMobile";
                body = "\"mobile\":\"" + mobile + "\"" + ",\"code\":\"" + code + "\"" + bodyPassword + ",\"userId\":\"" + app.getCurrentUserId() + "\"";
            } else {
                apiMethod = "api/v2.user/registerByEmail";
                body = "\"email\":\"" + mobile + "\"" + ",\"code\":\"" + code + "\"" + bodyPassword + ",\"userId\":\"" + app.getCurrentUserId() + "\"";
            }
        }

        startRequest(handler, apiMethod, RequestBuilder.build(this, body));
    }

    /**
     * 请求处理器
     */
    public static class RegisterHandler extends Handler {

        /**
         * 弱引用本Activity
         */
        public final WeakReference<RegisterActivity> activityRef;

        public RegisterHandler(RegisterActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is dropped without touching
            // any view.
            RegisterActivity activity = activityRef.get();

            if (activity != null) {
                switch (msg.what) {
                    // A failed request only closes the loading dialog and shows no message.
                    case ApiRequest.MSG_REQUEST_FAILED:
                        hideLoading(activity);
                        break;
                    case 1:
                        // The "" default makes the equals chain below safe when no method name was
                        // put in the bundle.
                        String method = msg.getData().getString("method", "");
                        String data = msg.getData().getString("data");
                        // Register and bind replies both carry user info, so they share one
                        // handler path.
                        if (method.equals("api/v2.user/registerByMobile") || method.equals("api/v2.user/registerByEmail")) {
                            handleUserInfoResponse(activity, data);
                        } else if (method.equals("api/v2.user/setupPassword") || method.equals("api/v2.user/setupPasswordByEmail")) {
                            onSetPasswordResponse(activity, data);
                        } else if (method.equals("api/v2.user/bindMobile") || method.equals("api/v2.user/bindEmail")) {
                            handleUserInfoResponse(activity, data);
                        } else if (method.equals("api/sms/smsSend") || method.equals("api/v2.user/sendVerifyEmailCode")) {
                            activity.processSmsSend(data);
                        }
                        break;
                    case MSG_SHOW_LOADING:
                        activity.hideSoftInput();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Static bridge so the static handler can reach the private processUserInfo.
     */
    public static void handleUserInfoResponse(RegisterActivity activity, String data) {
        activity.processUserInfo(data);
    }

    /**
     * Static bridge to the private processSetPassword.
     */
    public static void onSetPasswordResponse(RegisterActivity activity, String data) {
        activity.processSetPassword(data);
    }

    /**
     * Handles the reply to either code-send endpoint. It closes the loading dialog, then either
     * re-enables the button or starts the resend countdown.
     */
    public void processSmsSend(String data) {
        dismissLoadingDialog();

        Logger.info(TAG, "processingDataSmsSend : " + data);

        if (AppUtils.isBlank(data)) {
            codeSendButton.setEnabled(true);
            return;
        }

        Gson gson = new Gson();
        PostMessage postMessage = gson.fromJson(data, new TypeToken<PostMessage>() {
        }.getType());

        // Any code above zero is treated as an error and its message is shown; zero or a negative
        // code counts as success.
        if (postMessage.getCode() > 0) {
            showToast(postMessage.getMessage());
            codeSendButton.setEnabled(true);
            return;
        }

        showToastRes(R.string.mobile_code_send_ok);
        // 开启定时器
        countDownTimer = new SmsCountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished, int intervalTimestamp) {
                getCodeSendButton(RegisterActivity.this).setText(getString(R.string.mobile_code_send_again, millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // Re-enabling here is the normal end of the lockout begun in sendVerificationCode.
                getCodeSendButton(RegisterActivity.this).setEnabled(true);
                getCodeSendButton(RegisterActivity.this).setText(R.string.mobile_code_send);
            }
        };

        countDownTimer.start();
    }

    public static Button getCodeSendButton(RegisterActivity activity) {
        return activity.codeSendButton;
    }

    public static EditText getPasswordEdit(RegisterActivity activity) {
        return activity.passwordEdit;
    }

    /**
     * A blank reply or an error code leaves the screen open. Success shows the
     * log-in-with-new-password message, returns RESULT_OK and finishes.
     */
    private void processSetPassword(String data) {
        dismissLoadingDialog();

        Logger.info(TAG, "processingDataSetUpPassword : " + data);

        if (AppUtils.isBlank(data)) {
            return;
        }

        Gson gson = new Gson();
        PostMessage postMessage = gson.fromJson(data, new TypeToken<PostMessage>() {
        }.getType());

        if (postMessage.getCode() > 0) {
            showToast(postMessage.getMessage());
            return;
        }

        showToastRes(R.string.mobile_code_new_password_login);
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * On success, the reply's value is saved as the current user's info. onUserInfoUpdated runs
     * before the screen returns RESULT_OK and finishes.
     */
    private void processUserInfo(String data) {
        dismissLoadingDialog();

        Logger.info(TAG, "processingDataUserInfo : " + data);

        if (AppUtils.isBlank(data)) {
            return;
        }

        Gson gson = new Gson();
        UserInfomation userInfomation = gson.fromJson(data, new TypeToken<UserInfomation>() {
        }.getType());

        if (userInfomation.getCode() > 0) {
            showToast(userInfomation.getMessage());
            return;
        }

        // The app-wide user info is replaced before the result is set, so the caller already sees
        // the new data.
        app.saveUserInfo(userInfomation.getValue());

        onUserInfoUpdated();
        setResult(RESULT_OK, new Intent());
        finish();
    }

    public static void hideLoading(RegisterActivity activity) {
        activity.dismissLoadingDialog();
    }

    /**
     * 注册/重置密码模式
     */
    public enum MobileMode {
        register,
        reset,
        bind,
    }
}
