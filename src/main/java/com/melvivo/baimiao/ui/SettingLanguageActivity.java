/*
 * Shows ten recognition-language options and saves the chosen one under the setting key
 * data_setting_language through ClickUtils. onCreate binds the views, sends all their clicks to
 * onClick and draws the first state. Each click writes a language code and then redraws by reading
 * the setting back, so the stored value, not the tapped view, decides which option is marked. An
 * option is marked by a right-hand checkmark drawable and by an accessibility description built
 * from that option's own text.
 */
package com.melvivo.baimiao.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.service.BaseService;

import unnamed.AppUtils;
import unnamed.ClickUtils;

/**
 * 默认识别语言设置页面
 */
public class SettingLanguageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * One TextView per language option. All ten must be assigned before updateLanguageCheckmarks
     * runs, because it dereferences every one of them.
     */
    public static final String TAG = SettingLanguageActivity.class.getSimpleName();

    /**
     * Matches the stored code AUTO, which is also what a blank setting is treated as.
     */
    public TextView autoTv;
    public TextView cnEnTv;
    public TextView enTv;
    public TextView jpTv;
    public TextView koTv;
    public TextView frTv;
    public TextView geTv;
    public TextView spaTv;
    public TextView rusTv;
    public TextView handwritingTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered under TAG, the class's simple name.
        BaseService.register(this, TAG);

        setContentView(R.layout.activity_setting_language);

        autoTv = findViewById(R.id.recognize_header_language_auto_tv);
        cnEnTv = findViewById(R.id.recognize_header_language_cn_en_tv);
        enTv = findViewById(R.id.recognize_header_language_en_tv);
        jpTv = findViewById(R.id.recognize_header_language_jp_tv);
        koTv = findViewById(R.id.recognize_header_language_ko_tv);
        frTv = findViewById(R.id.recognize_header_language_fr_tv);
        geTv = findViewById(R.id.recognize_header_language_ge_tv);
        spaTv = findViewById(R.id.recognize_header_language_spa_tv);
        rusTv = findViewById(R.id.recognize_header_language_rus_tv);
        handwritingTv = findViewById(R.id.recognize_header_language_handwriting_tv);

        // Each option is looked up again by id to attach this activity as its click listener, so
        // every tap lands in onClick, which tells the options apart by view id.
        findViewById(R.id.recognize_header_language_auto_tv).setOnClickListener(this);
        findViewById(R.id.recognize_header_language_cn_en_tv).setOnClickListener(this);
        findViewById(R.id.recognize_header_language_en_tv).setOnClickListener(this);
        findViewById(R.id.recognize_header_language_jp_tv).setOnClickListener(this);
        findViewById(R.id.recognize_header_language_ko_tv).setOnClickListener(this);
        findViewById(R.id.recognize_header_language_fr_tv).setOnClickListener(this);
        findViewById(R.id.recognize_header_language_ge_tv).setOnClickListener(this);
        findViewById(R.id.recognize_header_language_spa_tv).setOnClickListener(this);
        findViewById(R.id.recognize_header_language_rus_tv).setOnClickListener(this);
        findViewById(R.id.recognize_header_language_handwriting_tv).setOnClickListener(this);

        // The first drawing of the marks comes from the stored setting; later redraws come only
        // from onClick.
        updateLanguageCheckmarks();
    }


    /**
     * Reads the stored language code and marks the matching option. A blank value counts as AUTO,
     * so with nothing saved the automatic option is checked. All marks are cleared first, so one
     * option at most ends up marked, and a code that matches none of the ten branches leaves every
     * option unmarked. Example: for a stored KOR, all ten are cleared, then koTv gets the
     * checkmark and a description made by inserting koTv's text into talkback_string_selected.
     */
    private void updateLanguageCheckmarks() {
        String value = ClickUtils.getSettingValue(this, "data_setting_language");
        if (AppUtils.isBlank(value)) {
            value = "AUTO";
        }

        resetCheckmarks();
        if (value.equals("AUTO")) {
            // Drawable ids go in the order left, top, right, bottom, so the checkmark sits at the
            // right end of the row. The description is the selected-state template filled in with
            // the option's visible text.
            autoTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.launch_checkmark, 0);
            autoTv.setContentDescription(String.format(getString(R.string.talkback_string_selected), autoTv.getText().toString()));
        } else if (value.equals("CHN_ENG")) {
            cnEnTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.launch_checkmark, 0);
            cnEnTv.setContentDescription(String.format(getString(R.string.talkback_string_selected), cnEnTv.getText().toString()));
        } else if (value.equals("ENG")) {
            enTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.launch_checkmark, 0);
            enTv.setContentDescription(String.format(getString(R.string.talkback_string_selected), enTv.getText().toString()));
        } else if (value.equals("JAP")) {
            jpTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.launch_checkmark, 0);
            jpTv.setContentDescription(String.format(getString(R.string.talkback_string_selected), jpTv.getText().toString()));
        } else if (value.equals("KOR")) {
            koTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.launch_checkmark, 0);
            koTv.setContentDescription(String.format(getString(R.string.talkback_string_selected), koTv.getText().toString()));
        } else if (value.equals("FRE")) {
            frTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.launch_checkmark, 0);
            frTv.setContentDescription(String.format(getString(R.string.talkback_string_selected), frTv.getText().toString()));
        } else if (value.equals("GER")) {
            geTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.launch_checkmark, 0);
            geTv.setContentDescription(String.format(getString(R.string.talkback_string_selected), geTv.getText().toString()));
        } else if (value.equals("SPA")) {
            spaTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.launch_checkmark, 0);
            spaTv.setContentDescription(String.format(getString(R.string.talkback_string_selected), spaTv.getText().toString()));
        } else if (value.equals("RUS")) {
            rusTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.launch_checkmark, 0);
            rusTv.setContentDescription(String.format(getString(R.string.talkback_string_selected), rusTv.getText().toString()));
        } else if (value.equals("CHN_ENG_HAND")) {
            handwritingTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.launch_checkmark, 0);
            handwritingTv.setContentDescription(String.format(getString(R.string.talkback_string_selected), handwritingTv.getText().toString()));
        }
    }

    /**
     * Clears the checkmark and description of all ten options. Passing 0 for every slot removes
     * the compound drawables. A null description makes accessibility services read the view's own
     * text, so unselected options get no separate unselected wording on this screen.
     */
    private void resetCheckmarks() {
        autoTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        cnEnTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        enTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        jpTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        koTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        frTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        geTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        spaTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        rusTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        handwritingTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        autoTv.setContentDescription(null);
        cnEnTv.setContentDescription(null);
        enTv.setContentDescription(null);
        jpTv.setContentDescription(null);
        koTv.setContentDescription(null);
        frTv.setContentDescription(null);
        geTv.setContentDescription(null);
        spaTv.setContentDescription(null);
        rusTv.setContentDescription(null);
        handwritingTv.setContentDescription(null);
    }

    /**
     * Runs the default back handling, then calls finish explicitly.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    /**
     * The action-bar home arrow goes straight to the superclass back handling, skipping the
     * override above and its extra finish call. Other items are left to the superclass.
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

    /**
     * Adds no items of its own; the menu is whatever the superclass builds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles taps on the ten language options. Taps that ClickUtils.isFastClick flags as rapid
     * repeats are dropped without saving anything. Otherwise the tapped view's id picks the code
     * to store, and updateLanguageCheckmarks redraws from the stored value. Ids not listed fall
     * through the switch and do nothing.
     */
    @Override
    public void onClick(View v) {
        if (ClickUtils.isFastClick()) {
            return;
        }

        switch (v.getId()) {
            // Each code written here must match a string compared in updateLanguageCheckmarks, or
            // the tapped option would end up with no checkmark.
            case R.id.recognize_header_language_auto_tv: {
                ClickUtils.setSettingValue(this, "data_setting_language", "AUTO");
                updateLanguageCheckmarks();
            }
            break;

            case R.id.recognize_header_language_cn_en_tv: {
                ClickUtils.setSettingValue(this, "data_setting_language", "CHN_ENG");
                updateLanguageCheckmarks();
            }
            break;

            case R.id.recognize_header_language_en_tv: {
                ClickUtils.setSettingValue(this, "data_setting_language", "ENG");
                updateLanguageCheckmarks();
            }
            break;

            case R.id.recognize_header_language_jp_tv: {
                ClickUtils.setSettingValue(this, "data_setting_language", "JAP");
                updateLanguageCheckmarks();
            }
            break;

            case R.id.recognize_header_language_ko_tv: {
                ClickUtils.setSettingValue(this, "data_setting_language", "KOR");
                updateLanguageCheckmarks();
            }
            break;

            case R.id.recognize_header_language_fr_tv: {
                ClickUtils.setSettingValue(this, "data_setting_language", "FRE");
                updateLanguageCheckmarks();
            }
            break;

            case R.id.recognize_header_language_ge_tv: {
                ClickUtils.setSettingValue(this, "data_setting_language", "GER");
                updateLanguageCheckmarks();
            }
            break;

            case R.id.recognize_header_language_spa_tv: {
                ClickUtils.setSettingValue(this, "data_setting_language", "SPA");
                updateLanguageCheckmarks();
            }
            break;

            case R.id.recognize_header_language_rus_tv: {
                ClickUtils.setSettingValue(this, "data_setting_language", "RUS");
                updateLanguageCheckmarks();
            }
            break;

            case R.id.recognize_header_language_handwriting_tv: {
                ClickUtils.setSettingValue(this, "data_setting_language", "CHN_ENG_HAND");
                updateLanguageCheckmarks();
            }
            break;
        }
    }

    /**
     * Shows the home-as-up arrow, which onOptionsItemSelected handles, hides any custom action-bar
     * view and sets the screen title.
     */
    @Override
    public void initActionBar() {
        super.initActionBar();
        getActionBarCompat().setHomeButtonEnabled(true);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setDisplayShowCustomEnabled(false);
        getActionBarCompat().setTitle(R.string.setting_default_language);
    }
}
