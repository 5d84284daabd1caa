/*
 * Screen with one switch that turns capture notifications on or off, stored as "true" or "false"
 * under "is_show_notify" through ClickUtils. onResume reads the value, first copying it from the
 * boolean preference of the same key when the stored value is empty, and sets the switch with
 * restoringSwitch raised. A user toggle stores the new value, broadcasts that the clipboard listen
 * service settings changed and shows a snackbar. When enabling while system notifications are off,
 * the snackbar's action opens the system's notification settings for this app.
 */
package com.melvivo.baimiao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.service.BaseService;

import unnamed.AppUtils;
import unnamed.PrefsHelper;
import unnamed.Logger;
import unnamed.NotificationUtils;
import unnamed.SnackbarUtils;
import unnamed.ClickUtils;

public class SettingCaptureNotificationActivity extends BaseActivity {
    public static final String TAG = SettingCaptureNotificationActivity.class.getSimpleName();

    public Switch notifySwitch;

    /**
     * True only around the programmatic setChecked in loadNotifySwitch.
     */
    private boolean restoringSwitch;

    @Override
    public void initActionBar() {
        super.initActionBar();
        getActionBarCompat().setHomeButtonEnabled(true);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setDisplayShowCustomEnabled(false);
        getActionBarCompat().setTitle(R.string.setting_capture_notification);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseService.register(this, TAG);
        setContentView(R.layout.activity_setting_capture_notification);

        notifySwitch = findViewById(R.id.setting_default_capture_notification_open_sw);
        // This listener fires whenever setChecked changes the state. The restore in onResume is
        // ignored here, so only a user change writes the setting, broadcasts and shows a snackbar.
        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (restoringSwitch) {
                    return;
                }
                // The spoken description is the on or off word followed by the setting label.
                notifySwitch.setContentDescription((b ? SettingCaptureNotificationActivity.this.getString(R.string.string_open) : SettingCaptureNotificationActivity.this.getString(R.string.talkback_close)) + getString(R.string.setting_default_capture_notification_open));
                setNotifyEnabled(b);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadNotifySwitch();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void setNotifyEnabled(boolean b) {
        // The value is written before the broadcast is sent.
        ClickUtils.setSettingValue(
            SettingCaptureNotificationActivity.this,
            "is_show_notify", b ? "true" : "false"
        );
        Intent modifyIntent = new Intent(
            "broadcast_clipboard_listen_service_modified");

        sendBroadcast(modifyIntent);

        if (b) {
            if (NotificationUtils.areNotificationsEnabled(getApplicationContext())) {
                SnackbarUtils.showText(
                    notifySwitch, getString(R.string.notify_enable)
                );
                // Reloads from storage so the switch and its description mirror what was just
                // saved.
                loadNotifySwitch();
            } else {
                // If system notifications are off for this app, the snackbar adds an action to fix
                // that instead of reloading the switch.
                SnackbarUtils.showWithAction(
                    notifySwitch, getString(R.string.notify_enable),
                    getString(R.string.notify_disabled_title),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the system notification settings of this app
                            try {
                                Intent intent = new Intent();
                                // Targets the per-app notification screen of the system Settings
                                // app by explicit class name, passing the package name and uid as
                                // extras. Any Throwable, such as a missing component, shows a
                                // failure snackbar instead.
                                intent.setClassName(
                                    "com.android.settings",
                                    "com.android.settings.Settings" +
                                    "$AppNotificationSettingsActivity"
                                );
                                intent.putExtra("app_package",
                                    getPackageName());
                                intent.putExtra("app_uid",
                                    getApplicationInfo().uid);
                                startActivity(intent);
                            } catch (Throwable fE) {
                                SnackbarUtils.showRes(
                                    notifySwitch,
                                    R.string.open_setting_failed_diy
                                );
                            }
                        }
                    }
                );
            }
        } else {
            SnackbarUtils.showText(
                notifySwitch, getString(R.string.notify_disable)
            );
            loadNotifySwitch();
        }
    }

    /**
     * When no value is stored yet, the old boolean preference (default false) is copied in and
     * read back. Only the exact string "true" turns the switch on; any other value, including
     * "TRUE", reads as off.
     */
    private void loadNotifySwitch() {
        String isShowNotify = ClickUtils.getSettingValue(this,
            "is_show_notify");
        if (AppUtils.isEmpty(isShowNotify)) {
            boolean oldNotifyIsEnabled = PrefsHelper.getBoolean("is_show_notify", false);
            ClickUtils.setSettingValue(
                this, "is_show_notify", oldNotifyIsEnabled ? "true" : "false"
            );
            isShowNotify = ClickUtils.getSettingValue(this, "is_show_notify");
        }
        Logger.info(TAG, "isShowNotify : " + isShowNotify);
        boolean b = "true".equals(isShowNotify);
        // The flag is raised so the listener skips this setChecked; otherwise each resume would
        // save, broadcast and show a snackbar again.
        restoringSwitch = true;
        notifySwitch.setChecked(b);
        restoringSwitch = false;
        notifySwitch.setContentDescription((b ? SettingCaptureNotificationActivity.this.getString(R.string.string_open) : SettingCaptureNotificationActivity.this.getString(R.string.talkback_close)) + getString(R.string.setting_default_capture_notification_open));
    }
}
