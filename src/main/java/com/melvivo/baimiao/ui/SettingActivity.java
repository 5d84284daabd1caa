/*
 * Settings screen that sends each tapped row to another screen, web page or broadcast, shows the
 * app version with the signed-in user's name, avatar and VIP icon, and reports and clears two
 * cache folders. onCreate binds the views, resolves both cache directories and posts
 * MSG_REQUEST_PROMOTION to the handler. The handler then asks the server whether promotion is
 * enabled, but only if privacy consent is stored, and reveals the promotion row when the reply's
 * code is zero or below. onResume recreates the activity when the theme mode has changed, then
 * refreshes the header and the cache size label. ClearCacheTask deletes both folders off the main
 * thread and resets the label to "0.0".
 */
package com.melvivo.baimiao.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.PostMessage;
import com.melvivo.baimiao.service.BaseService;
import com.melvivo.baimiao.widget.MyImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

import unnamed.ApiRequest;
import unnamed.AppUtils;
import unnamed.FileUtils;
import unnamed.PrefsHelper;
import unnamed.Logger;
import unnamed.RequestBuilder;
import androidx.appcompat.app.AppCompatDelegate;
import unnamed.ClickUtils;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = SettingActivity.class.getSimpleName();
    public static final int MSG_REQUEST_PROMOTION = 1001;
    /**
     * Holds a "recognize" folder under external app storage, or under the cache directory when
     * that is unavailable. It is set in onCreate and read by onResume and ClearCacheTask.
     */
    public File recognizeDir = null;
    /**
     * After onCreate this points to a "tiny" folder beside the external files directory, or beside
     * the internal one as a fallback.
     */
    public File tinyDir = null;
    /**
     * Receives the promotion kick-off message posted in onCreate and also the request replies that
     * startRequest delivers.
     */
    public final MessageHandler handler = new MessageHandler(this);
    public SimpleDraweeView logoView;
    public View promotionTopLine;
    public RelativeLayout promotionLayout;
    public TextView cacheSizeText;
    public LinearLayout payLayout;

    /**
     * Theme mode recorded at the last onCreate or recreate, so onResume can tell whether the mode
     * changed while another screen was open.
     */
    public int launcherState;

    @Override
    public void initActionBar() {
        super.initActionBar();
        getActionBarCompat().setHomeButtonEnabled(true);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setDisplayShowCustomEnabled(false);
        getActionBarCompat().setTitle(R.string.action_main_setting);
    }

    @Override
    public void onUserInfoUpdated() {
        super.onUserInfoUpdated();
        showAccountHeader();
    }

    /**
     * Sends the app_launch broadcast when no user info is loaded, then fills the header according
     * to isUserLoggedIn. Logged out, it shows only the version, the login button, the launcher
     * icon and the non-VIP icon. Logged in, it adds the nickname on a second line, hides the login
     * button and loads the avatar.
     */
    private void showAccountHeader() {
        if (app.getUserInfo() == null) {
            Intent intent = new Intent();
            intent.setAction("com.melvivo.baimiao.app_launch");
            sendBroadcast(intent);
        }

        String version = AppUtils.getVersionName(getApplicationContext(), "com.melvivo.baimiao");
        TextView nameTv = findViewById(R.id.app_name_tv);
        if (!app.isUserLoggedIn()) {
            nameTv.setText(String.format(getResources().getString(R.string.setting_app_name_version), version));
            findViewById(R.id.control_login).setVisibility(View.VISIBLE);
            // The login listener is attached only on this logged-out path, not in onCreate.
            findViewById(R.id.control_login).setOnClickListener(this);
            logoView.setImageResource(R.drawable.ic_launcher_round);
            advancedFeaturesImage.setImageResource(R.drawable.ic_vip_not_icon);

        } else {
            nameTv.setText(String.format(getResources().getString(R.string.setting_app_name_version), version)
                + "\n" + app.getUserInfo().getNickname());
            findViewById(R.id.control_login).setVisibility(View.GONE);
            logoView.setContentDescription(getString(R.string.user_info_title));
            String avatar = app.getUserInfo().getLargeAvatar();
            // An empty avatar leaves logoView showing whatever image it already had.
            if (!AppUtils.isEmpty(app.getUserInfo().getLargeAvatar())) {
                logoView.setImageURI(Uri.parse(avatar));
            }
            // The VIP icon appears only when getVip() is non-null and its level is non-null; both
            // other cases show the non-VIP icon.
            if (app.getUserInfo().getVip() == null) {
                advancedFeaturesImage.setImageResource(R.drawable.ic_vip_not_icon);

            } else if (app.getUserInfo().getVip().getLevel() != null) {
                advancedFeaturesImage.setImageResource(R.drawable.ic_vip_already_icon);
            } else {
                advancedFeaturesImage.setImageResource(R.drawable.ic_vip_not_icon);
            }
        }
    }

    /**
     * Assigned in onCreate, before any onResume can call showAccountHeader.
     */
    public MyImageView advancedFeaturesImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseService.register(this, TAG);
        setContentView(R.layout.activity_setting);

        // Recorded before any onResume runs, so the first resume sees no change and does not
        // recreate.
        launcherState = getThemeMode();

        findViewById(R.id.setting_default_launcher_tv).setOnClickListener(this);
        findViewById(R.id.setting_default_language_tv).setOnClickListener(this);
        findViewById(R.id.setting_save_picture_tv).setOnClickListener(this);
        findViewById(R.id.setting_abandon_folder_tv).setOnClickListener(this);
        findViewById(R.id.setting_advanced_features_rl).setOnClickListener(this);
        findViewById(R.id.setting_capture_notification_tv).setOnClickListener(this);
        findViewById(R.id.setting_suggest_tv).setOnClickListener(this);
        findViewById(R.id.setting_comment_tv).setOnClickListener(this);
        findViewById(R.id.setting_pay_tv).setOnClickListener(this);
        findViewById(R.id.setting_about_app_tv).setOnClickListener(this);
        findViewById(R.id.setting_help_tv).setOnClickListener(this);
        findViewById(R.id.app_logo).setOnClickListener(this);
        findViewById(R.id.setting_promotion).setOnClickListener(this);
        findViewById(R.id.setting_clear_tv).setOnClickListener(this);
        findViewById(R.id.setting_take_picture_review_tv).setOnClickListener(this);

        logoView = findViewById(R.id.app_logo);
        promotionTopLine = findViewById(R.id.setting_promotion_top_line);
        promotionLayout = findViewById(R.id.setting_promotion_rl);
        cacheSizeText = findViewById(R.id.setting_clear_ti);
        payLayout = findViewById(R.id.setting_pay_ll);
        advancedFeaturesImage = findViewById(R.id.setting_advanced_features_im);

        // External app storage is preferred only when it is mounted. getExternalFilesDir may still
        // return null, and the fallbacks below cover that.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            tinyDir = MainApplication.getInstance().getExternalFilesDir(null);
            recognizeDir = MainApplication.getInstance().getExternalFilesDir("recognize");
        }
        // Fallbacks: the internal files directory for tiny, and cache/recognize for recognize.
        // Neither field is null after these two lines.
        tinyDir = tinyDir == null ? MainApplication.getInstance().getFilesDir() : tinyDir;
        recognizeDir = recognizeDir == null ? new File(MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator + "recognize") : recognizeDir;
        // "tiny" sits next to the app's files directory
        tinyDir = new File(tinyDir.getParentFile(), "tiny");
        // Posted rather than called directly, so the promotion check runs from the handler after
        // onCreate returns.
        handler.sendEmptyMessage(MSG_REQUEST_PROMOTION);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's Up button behaves like Back.
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        int mUiMode = getThemeMode();
        // When the mode differs, the new value is stored first, so the recreated instance and
        // later resumes don't loop. recreate() does not stop this method, so the header and cache
        // label below still run on this instance.
        if (mUiMode != launcherState) {
            launcherState = mUiMode;
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            recreate();
        }

        showAccountHeader();

        double cacheSize1 = FileUtils.getFolderSize(tinyDir.getAbsolutePath(), 3);
        double cacheSize2 = FileUtils.getFolderSize(recognizeDir.getAbsolutePath(), 3);
        // The sum of both folder sizes is formatted to at most two decimals. Example: 1.5 + 0.256
        // = 1.756 is shown as "1.76".
        cacheSizeText.setText(String.format(getResources().getString(R.string.setting_cache_size), new DecimalFormat("##.##").format(cacheSize1 + cacheSize2)));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(final View v) {
        if (AppUtils.isDoubleClick()) {
            return;/*防止多次点击*/
        }
        // Each listed view id maps to one action; a view id with no case does nothing.
        switch (v.getId()) {
            case R.id.setting_default_launcher_tv:
                startActivity(new Intent(SettingActivity.this, SettingLaunchActivity.class));
                break;
            case R.id.setting_default_language_tv:
                startActivity(new Intent(SettingActivity.this, SettingLanguageActivity.class));
                break;
            case R.id.setting_save_picture_tv:
                startActivity(new Intent(SettingActivity.this, SettingSavePictureActivity.class));
                break;
            case R.id.setting_take_picture_review_tv:
                startActivity(new Intent(SettingActivity.this, SettingTakePicturePreviewActivity.class));
                break;
            case R.id.setting_abandon_folder_tv:
                startActivity(new Intent(SettingActivity.this, SettingAbandonFolderActivity.class));
                break;
            case R.id.setting_advanced_features_rl:
                startActivity(new Intent(SettingActivity.this, AdvancedFeaturesActivity.class));
                break;
            case R.id.setting_capture_notification_tv:
                startActivity(new Intent(SettingActivity.this, SettingCaptureNotificationActivity.class));
                break;
            case R.id.setting_suggest_tv:
                // WebViewActivity receives the page address under "links" and the toolbar text
                // under "title".
                Intent intent_0 = new Intent(SettingActivity.this, WebViewActivity.class);
                intent_0.putExtra("links", "http://forms.example/feedback");
                intent_0.putExtra("title", getResources().getString(R.string.setting_suggest));
                startActivity(intent_0);
                break;
            case R.id.setting_comment_tv:
                // Opens the app store listing for this package through ClickUtils.
                ClickUtils.openMarket(SettingActivity.this, "com.melvivo.baimiao");
                break;
            case R.id.setting_pay_tv:

                startActivity(new Intent(SettingActivity.this, AppreciateActivity.class));
                break;
            case R.id.setting_about_app_tv:
                Intent intent_1 = new Intent(SettingActivity.this, WebViewActivity.class);
                intent_1.putExtra("links", "https://www.example/about.html");
                intent_1.putExtra("title", getResources().getString(R.string.setting_about_app));
                startActivity(intent_1);
                break;
            case R.id.setting_help_tv:
                Intent intent_2 = new Intent(SettingActivity.this, WebViewActivity.class);
                intent_2.putExtra("links", "https://www.example/tips.html");
                intent_2.putExtra("title", getResources().getString(R.string.setting_help));
                startActivity(intent_2);
                break;
            case R.id.control_login:
                // Login is requested by broadcast, so whatever receives
                // "com.melvivo.baimiao.logindialog" shows the dialog. When the user info updates,
                // onUserInfoUpdated refreshes the header.
                Intent loginIntent = new Intent();
                loginIntent.setAction("com.melvivo.baimiao.logindialog");
                sendBroadcast(loginIntent);
                break;
            case R.id.app_logo:
                startActivity(new Intent(SettingActivity.this, UserInfoActivity.class));
                break;
            case R.id.setting_promotion:
                Intent intent_3 = new Intent(SettingActivity.this, WebViewActivity.class);
                intent_3.putExtra("links", "https://www.example/promotion.html");
                intent_3.putExtra("title", getResources().getString(R.string.setting_promotion));
                startActivity(intent_3);
                break;
            case R.id.setting_clear_tv:
                // Each tap starts a new task. Only the double-click check limits overlapping runs.
                new ClearCacheTask(this).execute();
                break;
        }
    }

    /**
     * Holds the activity through a WeakReference so a running task does not keep a finished screen
     * alive. doInBackground returns false if the activity is already gone.
     */
    public static class ClearCacheTask extends AsyncTask<Void, Void, Boolean> {
        public WeakReference<SettingActivity> activityRef;

        public ClearCacheTask(SettingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            SettingActivity activity = activityRef.get();
            if (activity == null) {
                return false;
            }
            // Deletes through the activity's fields, so the paths are the ones resolved in
            // onCreate.
            FileUtils.deleteFile(activity.tinyDir.toString(), false);
            FileUtils.deleteFile(activity.recognizeDir.toString(), false);
            return true;
        }

        @Override
        public void onPreExecute() {
            SettingActivity activity = activityRef.get();
            activity.showLoading();
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            // The Boolean result is ignored. The toast and reset run whenever the activity still
            // exists.
            SettingActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.dismissLoadingDialog();
            activity.showToastRes(R.string.setting_cache_tip);
            // The label is set to "0.0" directly rather than measuring the folders again.
            activity.cacheSizeText.setText(String.format(activity.getResources().getString(R.string.setting_cache_size), "0.0"));
        }
    }

    private void requestPromotionEnable() {
        boolean isAggree = PrefsHelper.getBoolean("com.melvivo.baimiao.app_privacy_aggree", false);
        if (isAggree){//同意后才请求服务器判断是否开了推广权限
            // The reply comes back to the handler as message 1, carrying this same method string
            // under "method". Without stored consent nothing is sent and nothing reveals the
            // promotion row.
            startRequest(handler, "api/v2.user/promotionEnable", RequestBuilder.build(SettingActivity.this, ""));
        }
    }

    /**
     * Holds the activity weakly, so messages arriving after it has been collected are dropped.
     */
    public static class MessageHandler extends Handler {
        public final WeakReference<SettingActivity> activityRef;

        public MessageHandler(SettingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            final SettingActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Message 1 carries an HTTP reply, matched by its "method" string.
            // MSG_REQUEST_PROMOTION starts the check.
            switch (msg.what) {
                case 1:
                    // The "" default keeps equals() from throwing when the reply has no method
                    // key.
                    String result = msg.getData().getString("method", "");
                    if (result.equals("api/v2.user/promotionEnable")) {
                        String s = msg.getData().getString("data");
                        forwardPromotionReply(activity, s);
                    }
                    break;
                case MSG_REQUEST_PROMOTION:/*请求服务器判断是否开了推广权限*/
                    callRequestPromotion(activity);
                    break;
                // A failed request only dismisses the loading dialog; the promotion row is left as
                // it was.
                case ApiRequest.MSG_REQUEST_FAILED:
                    hideLoadingView(activity);
                    break;
            }
        }
    }

    /**
     * These static helpers let the static handler reach the activity's private instance methods.
     */
    private static void hideLoadingView(SettingActivity settingActivity) {
        settingActivity.dismissLoadingDialog();
    }

    private static void callRequestPromotion(SettingActivity settingActivity) {
        settingActivity.requestPromotionEnable();
    }

    private static void forwardPromotionReply(SettingActivity settingActivity, String recognize) {
        settingActivity.processPromotionEnable(recognize);
    }

    /**
     * Empty input and unparsable JSON both return early, the latter after a debug log. A parsed
     * reply with code > 0 also returns, so the row stays as it was. Example: a code of 0 reveals
     * the top line and the promotion layout, and a code of 1 does not.
     */
    private void processPromotionEnable(String recognize) {
        Logger.debug(TAG, "recognize : " + recognize);
        if (AppUtils.isEmpty(recognize)) {
            return;
        }
        PostMessage postMessage;
        try {
            postMessage = new Gson().fromJson(recognize, new TypeToken<PostMessage>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            Logger.debug(TAG, "promotion reply not parsed");
            return;
        }
        if (postMessage.getCode() > 0) {
            return;
        }
        promotionTopLine.setVisibility(View.VISIBLE);
        promotionLayout.setVisibility(View.VISIBLE);
    }
}
