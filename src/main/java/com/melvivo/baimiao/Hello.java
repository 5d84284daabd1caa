/*
 * Acts as the launch screen: it hides the navigation bar, makes sure the privacy prompt has been
 * accepted, sets first-run defaults, and then opens MainActivity on the tab picked by the saved
 * launch setting. Focus changes drive the flow: gaining focus either shows the privacy dialog or
 * calls startLaunch, which posts launchMessage to LaunchHandler. The handler maps the launch
 * setting to currentItem and calls startServicesAndOpen, which starts the services, opens the
 * target screen and finishes this one. The launching and privacyDenied flags are shared between
 * the focus callback and the dialog callback so that the flow runs only once or ends the activity.
 */
package com.melvivo.baimiao;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Message;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvivo.baimiao.domain.UserInfomation;
import com.melvivo.baimiao.service.BaseService;
import com.melvivo.baimiao.service.RecognizeService;
import com.melvivo.baimiao.service.ScreenCaptureService;

import java.lang.ref.WeakReference;
import java.util.Locale;

import unnamed.AppUtils;
import unnamed.ClickUtils;
import unnamed.DeviceIdHelper;
import unnamed.Logger;
import unnamed.PrefsHelper;
import unnamed.RequestBuilder;
import unnamed.StatusBarUtils;

public class Hello extends BaseActivity {

    public static final String TAG = Hello.class.getSimpleName();

    /**
     * Message code that opens the main screen; startLaunch posts it and LaunchHandler handles it.
     */
    public static final int launchMessage = 16;

    /**
     * Message code that restarts startLaunch with no delay; processAppLaunch clears any pending
     * one before it launches itself.
     */
    public static final int enterMessage = 18;

    /**
     * Tab index passed to the next screen as the "mCurrentItem" extra: 0 for picture, 1 for the
     * default branch, 2 for camera.
     */
    public int currentItem = 0;

    public SharedPreferences preferences;
    /**
     * Set by startLaunch so that focus returning later, for example after the dialog closes, does
     * not start a second launch.
     */
    public boolean launching = false;

    /**
     * Set when the user refuses the privacy prompt; the next focus gain then finishes instead of
     * asking again.
     */
    public boolean privacyDenied = false;

    /**
     * Keeps only a weak reference to the activity, so delayed messages do not hold a finished
     * activity in memory.
     */
    public final LaunchHandler handler = new LaunchHandler(this);

    /**
     * Hides the navigation bar; it is posted again on every system UI visibility change so the bar
     * is hidden again after the system shows it.
     */
    public Runnable hideSystemUiRunnable = new Runnable() {

        @Override
        public void run() {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };

    /**
     * Static, so each onCreate replaces it and getMainHandler returns the handler of the most
     * recently created instance.
     */
    public static Handler mainHandler;

    public static Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public void initActionBar() {
        super.initActionBar();
        StatusBarUtils.setTranslucentStatusBar(Hello.this);
        if (getActionBarCompat() != null) {
            getActionBarCompat().hide();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate runs.
        pendingRefresh = false;
        super.onCreate(savedInstanceState);
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            /**
             * 不是新启动（被带到前台）时直接关闭。
             */
            finish();
            return;
        }

        // Only a freshly started instance gets this far and sets up the full-screen layout.
        setContentView(R.layout.activity_hello);

        setScreenAlwaysOn(true);
        mainHandler = new Handler();
        mainHandler.post(hideSystemUiRunnable);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        getMainHandler().post(hideSystemUiRunnable);
                    }
                });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.log(TAG, "onWindowFocusChanged -- hasFocus " + hasFocus);


        // Runs only while no launch has started. If privacy was never accepted and not yet
        // refused, the dialog is shown. If it was accepted, the launch begins. If it was refused,
        // the activity finishes.
        if (hasFocus && !launching) {
            boolean appPrivacy = PrefsHelper.getBoolean(
                    "com.melvivo.baimiao.app_privacy", false);
            if (!appPrivacy && !privacyDenied) {
                showPrivacyDialog();
            } else {
                if (!privacyDenied) {
                    // Opened here as well as lazily in startLaunch, because the dialog path calls
                    // startLaunch without this step.
                    preferences = getSharedPreferences("FirstPreferences",
                            Context.MODE_PRIVATE);
                    startLaunch(0);
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * 处理启动接口返回的用户信息
     *
     * @param value
     */
    private void processAppLaunch(final String value) {
        Logger.log(TAG, "launch : " + value);
        if (AppUtils.isBlank(value)) {
            return;
        }
        Gson gson = new Gson();
        // Blank input has already returned, so Gson parses a non-empty string into the response
        // wrapper.
        UserInfomation user = gson.fromJson(
                value,
                new TypeToken<UserInfomation>() {
                }.getType());
        // Any positive code is treated as a server-side refusal: its message is shown as a toast
        // and the launch from this path stops.
        if (user.getCode() > 0) {
            this.showToast(user.getMessage());
            return;
        }
        app.saveUserInfo(user.getValue());
        this.onUserInfoUpdated();

        // A pending enterMessage would call startLaunch again, so it is dropped before this call
        // starts the launch itself.
        handler.removeMessages(enterMessage);
        startLaunch(0);
    }

    /**
     * delaySec goes straight to sendEmptyMessageDelayed; every caller shown passes 0.
     */
    private void startLaunch(long delaySec) {
        launching = true;
        if (null == preferences)
            preferences = getSharedPreferences("FirstPreferences",
                    Context.MODE_PRIVATE);
        boolean first = preferences.getBoolean("firstIntro", false);

        Locale locale = Locale.getDefault();
        // From API N the first entry of the system locale list is used instead of
        // Locale.getDefault.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = LocaleList.getDefault();
            locale = localeList.get(0);
        }
        String l = locale.getLanguage().toLowerCase();
        String defaultLanguage = "CHN_ENG";
        // The OCR language defaults to "CHN_ENG", but for Japanese or Korean it becomes "AUTO".
        // For example, a device set to "ko-KR" gives l = "ko" and so "AUTO".
        if ("ja".equals(l) || "ko".equals(l)) {
            defaultLanguage = "AUTO";
        }
        // On later runs only a blank language setting is filled in, so a language the user picked
        // is kept.
        if (first) {
            String dataLanguage = ClickUtils.getString(Hello.this,
                    "data_setting_language");
            if (AppUtils.isBlank(dataLanguage)) {
                ClickUtils.putString(Hello.this,
                        "data_setting_language", defaultLanguage);
            }
            handler.sendEmptyMessageDelayed(launchMessage, delaySec);
        } else {
            // On the first run the launch mode is forced to picture and the language to the locale
            // default, and then firstIntro is stored with commit, which writes before the message
            // is posted.
            ClickUtils.putString(Hello.this,
                    "data_setting_launch", "setting_launch_picture");

            ClickUtils.putString(Hello.this,
                    "data_setting_language", defaultLanguage);

            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean("firstIntro", true);
            edit.commit();
            handler.sendEmptyMessageDelayed(launchMessage, delaySec);
        }
    }

    private void removeShortcut() {
        Intent shortcutintent = new Intent(
                "com.android.launcher.action.UNINSTALL_SHORTCUT");
        shortcutintent
                .putExtra("android.intent.extra.shortcut.NAME",
                        getString(R.string.app_name));
        String packageName = this.getPackageName();
        String shortCutClsName = packageName + "." + this.getLocalClassName();
        ComponentName cn = new ComponentName(this.getPackageName(),
                shortCutClsName);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(
                Intent.ACTION_MAIN).setComponent(cn));
        sendBroadcast(shortcutintent);
    }

    private void addShortcut() {
        Intent shortcutintent = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutintent
                .putExtra("android.intent.extra.shortcut.NAME",
                        getString(R.string.app_name));
        shortcutintent.putExtra("duplicate", false);
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(this, Hello.class.getName());
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource
                .fromContext(this, R.mipmap.ic_launcher);

        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        sendBroadcast(shortcutintent);
    }

    private void showPrivacyDialog() {

        // The dialog answers through this Handler: what == 1 means agree, and any other value
        // means deny.
        ClickUtils
                .showDialog(Hello.this, "隐私政策提示",
                        "根据相关法律法规要求，我们更新完善了<a href='https://app.example/terms.html'>《用户协议》</a>和<a href='https://app.example/privacy.html'>《隐私政策》</a>，建议您继续使用前先仔细阅读相关内容。<br><br>如果您后续要继续查看，可以到白描的设置页面，关于白描里找到以上两个文件的链接。",
                        null, 2, getResources().getString(R.string.button_agree), getResources()
                                .getString(R.string.button_deny),
                        new Handler() {
                            @Override
                            public void dispatchMessage(Message msg) {
                                if (msg.what == 1) {
                                    // Agreeing stores both privacy flags and starts the launch at
                                    // once, which also sets launching so that regaining focus does
                                    // nothing.
                                    PrefsHelper.putBoolean("com.melvivo.baimiao.app_privacy_aggree", true);
                                    PrefsHelper.putBoolean("com.melvivo.baimiao.app_privacy", true);
                                    startLaunch(0);
                                } else {
                                    // Refusing sets privacyDenied before finish, so any later
                                    // focus gain also ends up in finish.
                                    PrefsHelper.putBoolean("com.melvivo.baimiao.app_privacy_aggree", false);
                                    privacyDenied = true;
                                    finish();
                                }
                            }
                        });
    }

    /**
     * Starts the three services, then opens clazz with the chosen tab and finishes, so this screen
     * does not stay in the back stack.
     */
    private void startServicesAndOpen(Class<?> clazz) {
        Intent messageService = new Intent(this, BaseService.class);
        messageService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(messageService);
        Intent recognizeService = new Intent(this, RecognizeService.class);
        recognizeService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(recognizeService);

        Intent screencapture = new Intent(this, ScreenCaptureService.class);
        startService(screencapture);

        Intent i = new Intent();
        i.setClass(this, clazz);
        i.putExtra("mCurrentItem", currentItem);
        startActivity(i);
        finish();
    }

    public static class LaunchHandler extends Handler {

        public final WeakReference<Hello> activityRef;

        public LaunchHandler(Hello owner) {
            this.activityRef = new WeakReference<Hello>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may already have been collected while a delayed message waited; in that
            // case the message is ignored.
            Hello activity = activityRef.get();
            if (null == activity) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // Results carry the request method name and the raw JSON; only the
                    // appLaunchWithUser result is passed on to processAppLaunch.
                    String arrivalData = msg.getData().getString("method",
                            "");
                    final String value = msg.getData().getString(
                            "data");
                    if (arrivalData.equals("api/v2.user/appLaunchWithUser")) {
                        launchFromData(activity, value);
                    }

                    break;
                case launchMessage:
                    String data = ClickUtils.getString(
                            activity, "data_setting_launch");
                    // A missing launch setting counts as picture mode, which gives tab 0.
                    if (AppUtils.isBlank(data)) {
                        data = "setting_launch_picture";
                    }

                    // "setting_launch_picture" gives 0, "setting_launch_camera" gives 2, and any
                    // other non-blank value gives 1; each case then opens MainActivity.
                    if (data.equals("setting_launch_picture")) {
                        setCurrentItem(activity, 0);
                        openActivity(activity, MainActivity.class);
                    } else if (data.equals("setting_launch_camera")) {
                        setCurrentItem(activity, 2);
                        openActivity(activity, MainActivity.class);
                    } else {
                        setCurrentItem(activity, 1);
                        openActivity(activity, MainActivity.class);
                    }
                    break;
                case 1005:
                    // Builds a JSON fragment with the device id. When the current user id is
                    // positive, for example 42, it adds ,"userId":"42".
                    String imei = "\"imei\":\"" + DeviceIdHelper.getInstance().getDeviceId(activity) + "\"";
                    if (activity.app.getCurrentUserId() > 0) {
                        imei = "\"imei\":\"" + DeviceIdHelper.getInstance().getDeviceId(activity) + "\",\"userId\":\"" + activity.app.getCurrentUserId() + "\"";
                    }
                    // The request is given this activity's own handler, whose case 1 recognises
                    // this method name.
                    activity.startRequest(getHandler(activity), "api/v2.user/appLaunchWithUser", RequestBuilder.build(activity, imei));

                    break;
                case enterMessage:
                    launchAfterDelay(activity, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stores the tab index on the activity and returns the same value.
     */
    public static int setCurrentItem(Hello activity, int value){
        activity.currentItem = value;
        return value;
    }

    /**
     * Forwards to startServicesAndOpen, so the activity finishes once the target has been started.
     */
    public static void openActivity(Hello activity, Class<?> clazz){
        activity.startServicesAndOpen(clazz);
    }

    /**
     * Forwards to startLaunch, which posts launchMessage after the given delay.
     */
    public static void launchAfterDelay(Hello activity, long delayed){
        activity.startLaunch(delayed);
    }

    public static LaunchHandler getHandler(Hello activity){
        return activity.handler;
    }

    /**
     * Forwards the raw response JSON to processAppLaunch.
     */
    public static void launchFromData(Hello activity, String data){
        activity.processAppLaunch(data);
    }

    public static boolean setPrivacyDenied(Hello activity, boolean privacy){
        activity.privacyDenied = privacy;
        return privacy;
    }


}
