/*
 * Settings screen with one switch for showing a preview after a photo is taken for recognition,
 * stored as is_take_picture_preview_on in PrefsHelper. onCreate attaches a listener that saves
 * every change. onResume loads the stored value into the switch, on by default.
 */
package com.melvivo.baimiao.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.service.BaseService;

import unnamed.PrefsHelper;

/**
 * 拍照识别预览设置页面
 */
public class SettingTakePicturePreviewActivity extends BaseActivity {

    public static final String TAG = SettingTakePicturePreviewActivity.class.getSimpleName();

    public Switch previewSwitch;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseService.register(this, TAG);

        setContentView(R.layout.activity_setting_take_picture_preview);

        previewSwitch = findViewById(R.id.setting_take_picture_preview_sw);

        // This listener is attached before onResume. So the setChecked call in loadSwitchState
        // fires it whenever the loaded value differs from the switch's current state, which writes
        // the value back and refreshes the description.
        previewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsHelper.putBoolean("is_take_picture_preview_on", isChecked);
                previewSwitch.setContentDescription((isChecked ? getString(R.string.string_open) : getString(R.string.talkback_close)) + getString(R.string.setting_take_picture_preview_on));
            }
        });
    }

    private void loadSwitchState() {
        // Unlike the save-picture setting, a missing value reads as on.
        boolean isChecked = PrefsHelper.getBoolean("is_take_picture_preview_on", true);
        previewSwitch.setChecked(isChecked);
        previewSwitch.setContentDescription((isChecked ? getString(R.string.string_open) : getString(R.string.talkback_close)) + getString(R.string.setting_take_picture_preview_on));
    }


    @Override
    public void onResume() {
        super.onResume();
        loadSwitchState();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    /**
     * The home arrow goes straight to the superclass back handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void initActionBar() {
        super.initActionBar();
        getActionBarCompat().setHomeButtonEnabled(true);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setDisplayShowCustomEnabled(false);
        getActionBarCompat().setTitle(R.string.setting_take_picture_preview);
    }
}
