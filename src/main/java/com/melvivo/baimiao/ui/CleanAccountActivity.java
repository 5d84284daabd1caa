/*
 * Deletes the current user's account once both confirming check boxes are ticked. cleanAccount
 * sends the user id and the device id to the cleanAccount endpoint through startRequest with this
 * activity's handler, and the handler passes that endpoint's reply to processCleanAccount. A reply
 * with a positive code shows the server's message; otherwise the returned user info replaces the
 * stored one and the screen closes.
 */
package com.melvivo.baimiao.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.UserInfomation;
import com.melvivo.baimiao.service.BaseService;

import java.lang.ref.WeakReference;

import unnamed.ApiRequest;
import unnamed.AppUtils;
import unnamed.ClickUtils;
import unnamed.DeviceIdHelper;
import unnamed.Logger;
import unnamed.RequestBuilder;

public class CleanAccountActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = CleanAccountActivity.class.getSimpleName();

    public final CleanAccountHandler handler = new CleanAccountHandler(this);
    public CheckBox firstCheckBox;
    public CheckBox secondCheckBox;

    @Override
    public void onUserInfoUpdated() {
        super.onUserInfoUpdated();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.control_clean:
                this.cleanAccount();
                break;
        }
    }

    /**
     * Keeps the activity through a WeakReference and ignores messages once it is gone. A message
     * whose what is 1 carries a reply, with its endpoint in "method" and its body in "data"; only
     * the cleanAccount reply is acted on.
     */
    public static class CleanAccountHandler extends Handler {

        public final WeakReference<CleanAccountActivity> activityRef;

        public CleanAccountHandler(CleanAccountActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {

            CleanAccountActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case ApiRequest.MSG_REQUEST_FAILED:
                        activity.dismissLoadingDialog();
                        break;
                    case 1:
                        String method = msg.getData().getString("method", "");
                        String data = msg.getData().getString("data");
                        if (method.equals("api/v2.user/cleanAccount")) {
                            activity.processCleanAccount(data);
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BaseService.register(this, TAG);

        setContentView(R.layout.activity_clean_account);

        firstCheckBox = findViewById(R.id.check_box_1);
        secondCheckBox = findViewById(R.id.check_box_2);

        findViewById(R.id.control_clean).setOnClickListener(this);
    }

    @Override
    public void initActionBar() {
        super.initActionBar();

        getActionBarCompat().setHomeButtonEnabled(true);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setDisplayShowCustomEnabled(false);
        getActionBarCompat().setTitle(R.string.setting_logout_clear);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Menu taps that come too quickly are consumed without any action.
        if (ClickUtils.isFastClick()) {
            return true;
        }
        int id = menuItem.getItemId();
        switch (id) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void cleanAccount() {
        // Both boxes must be checked; otherwise a tip is shown and no request is sent.
        if (!firstCheckBox.isChecked() || !secondCheckBox.isChecked()) {
            showToastRes(R.string.setting_logout_clear_check_tip);
            return;
        }

        showLoading();

        // The fields are joined as a JSON fragment of quoted string values, and
        // RequestBuilder.build turns that fragment into the request parameters.
        String param = "\"userId\":\"" + app.getCurrentUserId() + "\"";
        param += ",\"imei\":\"" + DeviceIdHelper.getInstance().getDeviceId(this) + "\"";
        String params = RequestBuilder.build(this, param);

        startRequest(handler, "api/v2.user/cleanAccount", params);
    }

    private void processCleanAccount(String resultStr) {
        this.dismissLoadingDialog();
        Logger.i(TAG, "wechat : " + resultStr);
        // The loading dialog is closed first, so a blank reply just ends here with nothing else
        // changed.
        if (AppUtils.isBlank(resultStr)) {
            return;
        }
        Gson gson = new Gson();
        UserInfomation userInfomation = gson.fromJson(resultStr, new TypeToken<UserInfomation>() {
        }.getType());
        // A code above 0 is treated as a failure and the server's message is shown; 0 or less
        // saves the returned user info, runs onUserInfoUpdated and closes the screen.
        if (userInfomation.getCode() > 0) {
            showToast(userInfomation.getMessage());
        } else {
            app.saveUserInfo(userInfomation.getValue());
            this.onUserInfoUpdated();
            finish();
        }
    }
}
