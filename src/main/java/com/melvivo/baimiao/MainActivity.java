/*
 * Runs the app's main screen: a two-page pager without swiping, holding the album grid (page 0)
 * and the recognition history (page 1), switched by a bottom navigation bar whose middle item
 * opens the camera instead of a page. Every camera launch uses REQUEST_CODE_CAMERA.
 * onActivityResult saves the camera settings to preferences and turns the returned shots into
 * ImageItem records for the crop and recognize, scan result or multi-document screens. Once the
 * privacy flag is set, onCreate sends a launch request; MessageHandler routes its response, which
 * chains a version check, a delayed announcement request and an ad request. The fields currentTab,
 * currentFolderName, imageFolders and optionsMenu keep the action bar title, the folder popup and
 * the menu items in step with the selected page.
 */
package com.melvivo.baimiao;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cc.prirelia.camera.document.CameraActivityDocument;
import cc.prirelia.camera.domain.CameraImage;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.domain.AdLoadInfo;
import com.melvivo.baimiao.domain.AnnouncementInfo;
import com.melvivo.baimiao.domain.UserInfomation;
import com.melvivo.baimiao.ocr.OCR;
import com.melvivo.baimiao.service.BaseService;
import com.melvivo.baimiao.service.RecognizeService;
import com.melvivo.baimiao.ui.DocumentScanResultActivity;
import com.melvivo.baimiao.ui.ImageCropperAndRecognizeActivity;
import com.melvivo.baimiao.ui.MultiDocumentProcessActivity;
import com.melvivo.baimiao.ui.SettingActivity;
import com.melvivo.baimiao.ui.WebViewActivity;
import com.melvivo.baimiao.ui.WifiTransferActivity;
import com.melvivo.baimiao.widget.NoScrollViewPager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.ApiRequest;
import unnamed.AppUtils;
import unnamed.BaseFragmentPagerAdapter;
import unnamed.ClickUtils;
import unnamed.DeviceIdHelper;
import org.greenrobot.eventbus.EventBus;
import unnamed.FolderReloadEvent;
import unnamed.ImageGridFragment;
import unnamed.Logger;
import unnamed.MessageEvent;
import unnamed.PrefsHelper;
import unnamed.RecognizeHistoryFragment;
import unnamed.RequestBuilder;

/**
 * Acts as the album fragment's FolderChangeListener. One onClick serves the action bar title, the
 * announcement banner and its close button, and every row of the folder popup.
 */
public class MainActivity extends BaseActivity implements ImageGridFragment.FolderChangeListener, View.OnClickListener {
    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Passed on each camera launch by startCameraActivity; onActivityResult ignores results that
     * carry any other request code.
     */
    public static final int REQUEST_CODE_CAMERA = 105;
    public ViewGroup container;
    public BottomNavigationView bottomNavigation;
    public ImageGridFragment albumFragment;
    public RecognizeHistoryFragment historyFragment;
    public NoScrollViewPager viewPager;
    /**
     * Backs FolderPagerAdapter. initFragments adds the album first and the history second, which
     * is the order the page indices 0 and 1 in navigationListener rely on.
     */
    public List<Fragment> fragments = new ArrayList<>();
    public PopupWindow folderPopup;
    public View actionBarView;
    public TextView actionBarTitle;
    /**
     * Set to the last non-empty list given to onFoldersChanged and null until then. Each folder
     * popup row keeps its index into this list as its tag.
     */
    public List<ImageFolder> imageFolders;
    /**
     * Read only by the pre-Lollipop branch of onActivityResult, which shows an error toast and
     * stops when this is blank.
     */
    public String cameraImagePath;
    public Menu optionsMenu;

    public RelativeLayout announcementLayout;
    public TextView announcementTitle;
    public AnnouncementInfo announcementInfo;

    /**
     * Title used while the album page is active. onCreate sets it to the "all" label; folder
     * reports and popup choices change it later.
     */
    public String currentFolderName = "";
    /**
     * 0 is the album, 1 the history, and 2 means open the camera at start. It is read from the
     * "mCurrentItem" extra in onCreate and onNewIntent, and selectCurrentTab applies it to the
     * bottom bar on each resume.
     */
    public int currentTab = 0;
    /**
     * Theme mode seen when the activity was created; onResume compares against it to decide
     * whether to rebuild the activity.
     */
    public int currentTheme;
    /**
     * Set by onPause; onResume reads it as part of its folder reload condition.
     */
    public boolean paused = false;

    /**
     * Home and history return true, so the bar marks them selected. The camera item breaks out and
     * returns false, so the highlight stays on the current page while the camera opens.
     */
    public BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            Logger.d(TAG, "onNavigationItemSelected....");
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    if (viewPager != null)
                        viewPager.setCurrentItem(0, false);
                    currentTab = 0;
                    actionBarTitle.setText(currentFolderName);
                    actionBarTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_rec_drop_arrow, 0);
                    // The album page hides the history select item and shows the Wi-Fi item; the
                    // history case below does the opposite.
                    updateHistoryMenu(false, false);
                    showWifiMenu(true);
                    // Only the album title opens the folder popup, so the history case removes
                    // this listener.
                    actionBarTitle.setOnClickListener(MainActivity.this);
                    return true;
                case R.id.navigation_dashboard:
                    openCamera();
                    break;
                case R.id.navigation_notifications:
                    if (viewPager != null)
                        viewPager.setCurrentItem(1, false);
                    currentTab = 1;
                    actionBarTitle.setText(R.string.recognize_history);
                    actionBarTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    showWifiMenu(false);
                    updateHistoryMenu(true, false);
                    actionBarTitle.setOnClickListener(null);
                    return true;
            }
            return false;
        }
    };

    /**
     * Receives the response of each API request this activity starts. It holds the activity
     * through a weak reference, so queued or delayed messages do not keep a finished activity
     * alive.
     */
    public final MessageHandler handler = new MessageHandler(this);

    /**
     * Replaces the plain title with a custom view whose text is also the folder picker. The home
     * button is shown as the up arrow, and onOptionsItemSelected opens the settings screen from
     * it.
     */
    @Override
    public void initActionBar() {
        super.initActionBar();
        getActionBarCompat().setHomeButtonEnabled(false);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setDisplayShowCustomEnabled(true);

        // The custom view fills the whole action bar and is centred vertically, so the title text
        // can be centred across the bar.
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
        actionBarView = LayoutInflater.from(MainActivity.this).inflate(R.layout.actionbar_custom_view_main, container, false);
        actionBarTitle = actionBarView.findViewById(R.id.action_bar_text);
        actionBarTitle.setOnClickListener(this);
        getActionBarCompat().setCustomView(actionBarView, layoutParams);
        getActionBarCompat().setHomeActionContentDescription(getString(R.string.action_main_setting));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BaseService.register(this, TAG);

        setContentView(R.layout.activity_main);

        // Stored so that onResume can spot a theme mode that changed while this activity was in
        // the background.
        currentTheme = getThemeMode();

        bottomNavigation = findViewById(R.id.navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);

        // The "all" label is the first title shown, until onFoldersChanged reports real folders.
        currentFolderName = getString(R.string.multi_select_all);
        currentTab = getIntent().getIntExtra("mCurrentItem", 0);

        container = findViewById(R.id.container);
        viewPager = findViewById(R.id.viewpager);
        announcementLayout = findViewById(R.id.announcement_rl);
        ImageView announcementClose = findViewById(R.id.announcement_close);
        announcementTitle = findViewById(R.id.announcement_title);
        announcementLayout.setOnClickListener(this);
        announcementClose.setOnClickListener(this);

        // The fragments must exist before the adapter is set, because the adapter reads the
        // fragments list for its count and pages.
        initFragments();

        // With swiping turned off, pages change only through the bottom bar. An offscreen limit of
        // 2 keeps both fragments alive when the user switches between them.
        viewPager.setNoScroll(true);
        viewPager.setAdapter(new FolderPagerAdapter(getSupportFragmentManager()));
        viewPager.setOffscreenPageLimit(2);

        viewPager.setCurrentItem(currentTab);
        // Tab 2 has no page of its own; it means open the camera with the saved shot type as soon
        // as the screen is created.
        if (currentTab == 2) {
            openCamera();
        }

        // App shortcuts bypass the saved shot type. The CAMERA action starts type 1, and
        // CAMERA_DOC starts type 0, the value that processOneCameraImage treats as a document
        // shot.
        if ("com.melvivo.baimiao.shortcut.CAMERA".equals(getIntent().getAction())) {
            startCameraActivity(1);
        }

        if ("com.melvivo.baimiao.shortcut.CAMERA_DOC".equals(getIntent().getAction())) {
            startCameraActivity(0);
        }

        // No request goes to the server until the privacy flag has been saved as true. The
        // shortcut and camera handling above runs either way.
        boolean privacy = PrefsHelper.getBoolean("com.melvivo.baimiao.app_privacy", false);
        if (!privacy) {
            return;
        }

        // Builds the body of a JSON object without its braces, for example "imei":"<id>". When a
        // user is signed in (id above 0), ,"userId":"<id>" is appended. RequestBuilder.build then
        // receives this fragment.
        String launchData = "\"" + "imei\":\"" + DeviceIdHelper.getInstance().getDeviceId(MainActivity.this) + "\"";
        if (app.getCurrentUserId() > 0) {
            launchData = "\"" + "imei\":\"" + DeviceIdHelper.getInstance().getDeviceId(MainActivity.this) + "\""
                    + "," + "\"userId\":\"" + app.getCurrentUserId() + "\"";
        }
        String data = RequestBuilder.build(MainActivity.this, launchData);
        // The response comes back to the handler as message 1 with this method name, which sends
        // it to processAppLaunch.
        startRequest(handler, "api/v2.user/appLaunchWithUser", data);

        refreshOcrToken(false);
    }

    /**
     * Reuses the running instance and switches only the page here. The bottom bar catches up in
     * the onResume that follows, through selectCurrentTab. Tab 2 does not open the camera on this
     * path.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        currentTab = intent.getIntExtra("mCurrentItem", 0);
        if (viewPager != null) {
            viewPager.setCurrentItem(currentTab);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so that menu items can be toggled later; until the menu exists, updateHistoryMenu
        // and showWifiMenu do nothing.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.main_setting_menu, menu);
        // Applies the menu visibility the navigation listener may already have tried to set before
        // the menu existed. For tab 0 only the history item is hidden, and for tab 1 only the
        // Wi-Fi item.
        if (currentTab == 0) {
            updateHistoryMenu(false, false);
        } else if (currentTab == 1) {
            showWifiMenu(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Finds the history item by id, not by position. The visible flag also sets the enabled state.
     * The title changes only while the item is visible: the cancel label in select mode, the
     * select label otherwise.
     */
    private void updateHistoryMenu(boolean visible, boolean isSelectMode) {
        if (optionsMenu != null) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                if (optionsMenu.getItem(i).getItemId() == R.id.action_main_history_menu) {
                    optionsMenu.getItem(i).setVisible(visible);
                    optionsMenu.getItem(i).setEnabled(visible);
                    if (visible) {
                        if (isSelectMode) {
                            optionsMenu.getItem(i).setTitle(getString(R.string.recognize_history_menu_cancel));
                        } else {
                            optionsMenu.getItem(i).setTitle(getString(R.string.recognize_history_menu_select));
                        }
                    }
                }
            }
        }
    }

    // Shows or hides the Wi-Fi transfer menu item
    private void showWifiMenu(boolean isVisible) {
        if (optionsMenu != null) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                if (optionsMenu.getItem(i).getItemId() == R.id.action_main_wifi_menu) {
                    optionsMenu.getItem(i).setVisible(isVisible);
                    optionsMenu.getItem(i).setEnabled(isVisible);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A menu tap made while a popup is open only closes that popup and is consumed. The tap
        // acts only when no popup was open and ClickUtils does not mark it as a fast repeat.
        if (folderPopup != null && folderPopup.isShowing()) {
            folderPopup.dismiss();
            return true;
        }
        // If the album fragment had its own popup open, closing it is the whole action, and false
        // is returned in this case.
        if (albumFragment != null && albumFragment.dismissPopupIfShowing()) {
            return false;
        }
        if (ClickUtils.isFastClick())
            return true;

        switch (item.getItemId()) {
            case android.R.id.home:
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
                return true;
            case R.id.action_main_wifi_menu:
                startActivity(new Intent(MainActivity.this, WifiTransferActivity.class));
                return true;
            case R.id.action_main_history_menu:
                if (historyFragment != null) {
                    // Toggles the history list between normal and select mode. The item's title is
                    // relabelled only when a MessageEvent arrives at onMessageEvent.
                    historyFragment.setSelectMode(!historyFragment.isSelectModeActive());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        int newTheme = getThemeMode();
        // A changed theme mode sets the local night mode to follow the system, then rebuilds the
        // activity so the new theme applies.
        if (newTheme != currentTheme) {
            currentTheme = newTheme;
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            recreate();
        }

        // With exactly two folders, the second one becomes the title. This matches the choice
        // onFoldersChanged makes when it gets no image path.
        if (imageFolders != null && imageFolders.size() == 2) {
            currentFolderName = imageFolders.get(1).name;
        }

        // The title text and its drop arrow are restored only while the album item is selected and
        // a non-blank folder name exists.
        if (bottomNavigation.getSelectedItemId() == R.id.navigation_home
                && !AppUtils.isBlank(currentFolderName)) {
            actionBarTitle.setText(currentFolderName);
            actionBarTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_rec_drop_arrow, 0);
        }

        if (imageFolders != null && paused && (imageFolders == null || imageFolders.size() == 0)) {
            EventBus.getDefault().post(new FolderReloadEvent(true));
        }

        // Runs on each resume so the bottom bar matches currentTab after onNewIntent or a rebuild
        // of the activity.
        selectCurrentTab();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the shared OCR instance once this activity is destroyed.
        OCR.getInstance(this).release();
    }

    @Override
    public void onBackPressed() {
        // Back on the history page leaves select mode first, instead of leaving the activity.
        if (viewPager.getCurrentItem() == 1) {
            if (historyFragment != null && historyFragment.isSelectModeActive()) {
                historyFragment.setSelectMode(false);
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Delivered on the main thread. Each event carries the visibility and select state that
     * updateHistoryMenu applies to the history item.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        updateHistoryMenu(event.isVisible(), event.isSelectMode());
    }

    // Selects the bottom navigation item that matches the current tab
    private void selectCurrentTab() {
        Logger.d(TAG, "mCurrentTab : " + currentTab);
        // setSelectedItemId also runs navigationListener for the chosen item, so the page, title
        // and menus follow. Tab 2 selects home because the camera item has no page.
        switch (currentTab) {
            case 0:
                bottomNavigation.setSelectedItemId(R.id.navigation_home);
                updateHistoryMenu(false, false);
                break;
            case 1:
                bottomNavigation.setSelectedItemId(R.id.navigation_notifications);
                showWifiMenu(false);
                break;
            case 2:
                bottomNavigation.setSelectedItemId(R.id.navigation_home);
                break;
        }
    }

    /**
     * The order of adding defines the page indices: the album is 0 and the history is 1. Only the
     * album fragment reports folders back to this activity.
     */
    private void initFragments() {
        albumFragment = ImageGridFragment.newInstance();
        albumFragment.setFolderListener(this);

        historyFragment = RecognizeHistoryFragment.newInstance();
        fragments.add(albumFragment);
        fragments.add(historyFragment);
    }

    private void openCamera() {
        // Uses the shot type last saved by processOneCameraImage, or 1 when none has been stored.
        int takePictureType = PrefsHelper.getInt("tool_share_take_picture_doc_or_pic", 1);
        startCameraActivity(takePictureType);
    }

    /**
     * An empty list is ignored and the previous folders are kept. A non-blank imagePath becomes
     * the title. Otherwise the first folder's name is used, or the second when there are exactly
     * two: a list [A, B] gives B, and [A, B, C] gives A.
     */
    @Override
    public void onFoldersChanged(List<ImageFolder> folders, String imagePath) {
        Logger.d(TAG, "onImageFolderResult : " + folders.toString());
        if (folders.size() == 0)
            return;
        imageFolders = folders;
        if (!AppUtils.isBlank(imagePath)) {
            currentFolderName = imagePath;
        } else {
            currentFolderName = imageFolders.get(0).name;
            if (imageFolders.size() == 2) {
                currentFolderName = imageFolders.get(1).name;
            }
        }

        // The title on screen changes only while the album item is selected. Otherwise onResume or
        // the home navigation case shows the stored name later.
        if (bottomNavigation.getSelectedItemId() == R.id.navigation_home) {
            actionBarTitle.setText(currentFolderName);
            actionBarTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_rec_drop_arrow, 0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch-down anywhere while the folder popup is open only closes the popup. Returning
        // false drops that gesture, so it does not also reach the view underneath.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (folderPopup != null && folderPopup.isShowing()) {
                folderPopup.dismiss();
                return false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CAMERA) {
            // The camera's multi mode, auto mode and colour filter are saved even when the user
            // cancels, so the next launch in startCameraActivity starts from them. The filter is
            // not saved for ID-mode shots.
            if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && data != null) {
                    PrefsHelper.put("key_multiMode", data.getBooleanExtra("key_multiMode", false));
                    PrefsHelper.put("key_autoMode", data.getBooleanExtra("key_autoMode", true));
                    if (!data.getBooleanExtra("isIdMode", false)) {
                        PrefsHelper.put("key_colorFilter", data.getIntExtra("key_colorFilter", 6));
                    }
                }
            }
            if (resultCode == RESULT_OK) {
                // With no user info loaded, the app_launch broadcast action is sent before the
                // image is handled.
                if (app.getUserInfo() == null) {
                    Intent intent = new Intent();
                    intent.setAction("com.melvivo.baimiao.app_launch");
                    MainActivity.this.sendBroadcast(intent);
                }

                // Before Lollipop the image is read from cameraImagePath. inJustDecodeBounds fills
                // outWidth and outHeight without decoding any pixels.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (AppUtils.isBlank(cameraImagePath)) {
                        showToastRes(R.string.intent_image_error);
                        return;
                    }

                    File file = new File(cameraImagePath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    int imageWidth = options.outWidth;
                    int imageHeight = options.outHeight;

                    ImageItem imageItem = new ImageItem();
                    imageItem.path = cameraImagePath;
                    imageItem.name = file.getName();
                    imageItem.size = file.length();
                    imageItem.width = imageWidth;
                    imageItem.height = imageHeight;
                    imageItem.mimeType = AppUtils.getFileExtension(file.getName());
                    // addTime is in seconds: 1,700,000,000,123 ms becomes 1,700,000,000.
                    imageItem.addTime = System.currentTimeMillis() / 1000;

                    Intent intent = new Intent(this, ImageCropperAndRecognizeActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("imageItem", imageItem);
                    bundle.putBoolean("fromCamera", true);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    if (data == null) {
                        showToastRes(R.string.intent_image_error);
                        return;
                    }
                    // On Lollipop and later the shots return as a serialized list. Exactly one
                    // image takes the single-image path; any other count goes to the multi-image
                    // path.
                    ArrayList<CameraImage> cameraImages = (ArrayList<CameraImage>) data.getSerializableExtra("mCameraImages");
                    int size = cameraImages.size();
                    if (size < 0) {
                        showToastRes(R.string.intent_image_error);
                        return;
                    }
                    if (size == 1) {
                        processOneCameraImage(cameraImages.get(0), data);
                    } else {
                        processMultiCameraImages(cameraImages, data);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Each click first closes both popups, then fast repeats are dropped. The switch then
        // handles the title, the banner close button, the banner itself, and by default the folder
        // rows built in addFolderItems.
        if (folderPopup != null && folderPopup.isShowing()) {
            folderPopup.dismiss();
        }
        if (albumFragment != null) {
            albumFragment.dismissPopupIfShowing();
        }

        if (ClickUtils.isFastClick())
            return;

        switch (view.getId()) {
            case R.id.action_bar_text:
                // The popup opens only after at least one folder has been reported.
                if (imageFolders != null && imageFolders.size() > 0) {
                    showFolderPopup(getActionBarCompat().getCustomView());
                }
                break;
            case R.id.announcement_close:
                // The banner slides out and becomes GONE only when the animation ends, so it stops
                // taking up space and touches after it has left the screen.
                Animation animationClose = AnimationUtils.loadAnimation(this, R.anim.anim_top_out);
                announcementLayout.startAnimation(animationClose);
                animationClose.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        announcementLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                break;
            case R.id.announcement_rl:
                Animation animationRl = AnimationUtils.loadAnimation(this, R.anim.anim_top_out);
                announcementLayout.startAnimation(animationRl);
                animationRl.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        announcementLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                // A tap on the banner also opens the announcement's URL in the web view when it
                // carries one, titled with the announcement label.
                if (!AppUtils.isBlank(announcementInfo.getValue().getUrl())) {
                    Intent intent = new Intent(this, WebViewActivity.class);
                    intent.putExtra("links", announcementInfo.getValue().getUrl());
                    intent.putExtra("title", getResources().getString(R.string.setting_app_announcement));
                    startActivity(intent);
                }
                break;
            default:
                // Folder rows are plain TextViews that carry their list index as tag. The index is
                // checked against the current folder list before the album fragment is told to
                // show that folder.
                if (view instanceof TextView) {
                    if (folderPopup != null && folderPopup.isShowing()) {
                        folderPopup.dismiss();
                    }

                    // The tag holds the folder's position in the popup list
                    int position = AppUtils.toInt(view.getTag());
                    if (position < imageFolders.size()) {
                        ImageFolder imageFolder = imageFolders.get(position);

                        currentFolderName = imageFolder.name;
                        actionBarTitle.setText(currentFolderName);
                        albumFragment.selectFolder(position);
                    }

                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in the same order as the menu taps: folder popup, then album popup, then
        // history select mode. Only when none of these applies are the background services stopped
        // and the activity finished.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (folderPopup != null && folderPopup.isShowing()) {
                folderPopup.dismiss();
                return true;
            }
            if (albumFragment != null && albumFragment.dismissPopupIfShowing()) {
                return false;
            }
            if (viewPager.getCurrentItem() == 1) {
                if (historyFragment != null && historyFragment.isSelectModeActive()) {
                    historyFragment.setSelectMode(false);
                    return false;
                }
            }
            // Leaving through back stops BaseService through its own helper and through
            // stopService, then stops RecognizeService, before finishing.
            BaseService.stop(getApplicationContext());
            Intent intentBaseService = new Intent(this, BaseService.class);
            stopService(intentBaseService);
            Intent intentRecognizeService = new Intent(this, RecognizeService.class);
            stopService(intentRecognizeService);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds one ImageItem from the original file's path, size and decoded bounds, tagged with the
     * OCR's current language. It then opens the scan result screen or the crop and recognize
     * screen, passing the item and whether corners were found.
     */
    private void processOneCameraImage(
            CameraImage cameraImage, Intent data) {
        Logger.d(TAG, "processOneCameraImage : " + cameraImage.toString());
        String originalSaveFilePath = cameraImage.getOriginalPath();
        boolean isMShowDocument = data.getBooleanExtra("mShowDocument", false);
        // 是否检测到四个点
        boolean hasDetectedPoints = data.getBooleanExtra("hasDetectedCorners", false);
        // 当前滤镜
        int mode = data.getIntExtra("key_colorFilter", 2);
        // The shot type the camera returns is saved, so the next openCamera starts in the same
        // type; 1 is used when the extra is missing.
        int takePictureTypeDoc = data.getIntExtra("takePictureType", 1);
        // 保存当前拍摄类型：拍照/文档
        PrefsHelper.put("tool_share_take_picture_doc_or_pic", takePictureTypeDoc);

        File file = new File(originalSaveFilePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        ImageItem imageItem = new ImageItem();
        imageItem.path = originalSaveFilePath;
        imageItem.name = file.getName();
        imageItem.size = file.length();
        imageItem.width = imageWidth;
        imageItem.height = imageHeight;
        imageItem.mimeType = AppUtils.getFileExtension(file.getName());
        imageItem.addTime = System.currentTimeMillis() / 1000;
        OCR ocr = OCR.getInstance(this);
        imageItem.recognizeLanguage = ocr.getRecognizeLanguage();

        // Corner data is used only when the processed file exists on disk. In that case the
        // processed image fills the cropped fields, the origin fields are cleared, and the filter
        // base is the cropped path, or the original path when the cropped path is blank. Otherwise
        // the item stays a plain original image.
        if (hasDetectedPoints && !AppUtils.isBlank(cameraImage.getProcessedPath())) {
            File file2 = new File(cameraImage.getProcessedPath());
            if (file2.exists()) {
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file2.getAbsolutePath(), options2);
                int imageWidth2 = options2.outWidth;
                int imageHeight2 = options2.outHeight;
                imageItem.colorFilter = mode;
                imageItem.colorFilterBasePath = AppUtils.isBlank(cameraImage.getCroppedPath()) ?
                        originalSaveFilePath : cameraImage.getCroppedPath();
                // 有处理后图片
                imageItem.originPath = null;
                imageItem.originName = null;
                imageItem.originSize = 0;
                imageItem.originWidth = 0;
                imageItem.originHeight = 0;
                imageItem.croppedPath = cameraImage.getProcessedPath();
                imageItem.croppedName = file2.getName();
                imageItem.croppedWidth = imageWidth2;
                imageItem.croppedHeight = imageHeight2;
                imageItem.croppedSize = file2.length();
                imageItem.detectPoints = cameraImage.getPoints();
            }
        }

        // A document shot whose corners were found opens the scan result screen first.
        Intent intent = new Intent(this, hasDetectedPoints && takePictureTypeDoc == 0
                ? DocumentScanResultActivity.class : ImageCropperAndRecognizeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("imageItem", imageItem);
        bundle.putBoolean("fromCamera", true);
        // The corner flag is passed on together with the item, so the next screen receives the
        // same value that chose it.
        bundle.putBoolean("hasDetectedCorners", hasDetectedPoints);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    /**
     * Parses the announcement response only when it is not blank. A code of zero or below counts
     * as success here, as in the other response handlers; only then, and only if a value exists,
     * is the banner filled and slid in.
     */
    private void processAnnouncement(String data) {
        Logger.i(TAG, "announcement : " + data);
        if (AppUtils.isBlank(data))
            return;

        Gson gson = new Gson();
        announcementInfo = gson.fromJson(data, new TypeToken<AnnouncementInfo>() {
        }.getType());
        if (announcementInfo.getCode() <= 0) {
            if (announcementInfo.getValue() != null) {
                announcementTitle.setText(announcementInfo.getValue().getContent());
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_top_in);
                announcementLayout.setVisibility(View.VISIBLE);
                announcementLayout.startAnimation(animation);
                onUserInfoUpdated();
            }
        }
    }

    /**
     * Unlike the single-image path, each item is marked as not yet recognized, and the processed
     * file is used whenever it exists, with no corner flag check. The list is wrapped in an
     * ImageFolder. ID-card shots go to the crop and recognize screen starting at position 0; all
     * others go to the multi-document screen as a Parcelable.
     */
    private void processMultiCameraImages(
            ArrayList<CameraImage> cameraImages,
            Intent data) {
        Logger.d(TAG, "processMultiCameraImages cameraImages : " + cameraImages.toString());
        boolean isIDMode = data.getBooleanExtra("isIdMode", false);
        // 当前滤镜
        int mode = data.getIntExtra("key_colorFilter", 2);
        ArrayList<ImageItem> imageItemList = new ArrayList<>();
        for (CameraImage cameraImage : cameraImages) {
            File file = new File(cameraImage.getOriginalPath());
            File file2 = new File(cameraImage.getProcessedPath());

            // Both files are only measured with inJustDecodeBounds. The processed size is kept
            // only when the file exists.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file2.getAbsolutePath(), options2);
            int imageWidth2 = options2.outWidth;
            int imageHeight2 = options2.outHeight;

            ImageItem imageItem = new ImageItem();
            imageItem.path = file.getAbsolutePath();
            imageItem.name = file.getName();
            imageItem.size = file.length();
            imageItem.width = imageWidth;
            imageItem.height = imageHeight;
            imageItem.mimeType = AppUtils.getFileExtension(file.getName());
            imageItem.addTime = System.currentTimeMillis() / 1000;
            // 未识别
            imageItem.recognizeLanguage = ImageItem.LANGUAGE.NONE;
            if (file2.exists()) {
                // 有处理后图片
                imageItem.originPath = null;
                imageItem.originName = null;
                imageItem.originSize = 0;
                imageItem.originWidth = 0;
                imageItem.originHeight = 0;
                imageItem.croppedSize = file2.length();
                imageItem.croppedWidth = imageWidth2;
                imageItem.croppedHeight = imageHeight2;
                imageItem.croppedName = file2.getName();
                imageItem.croppedPath = file2.getAbsolutePath();
                imageItem.colorFilter = mode;
                imageItem.colorFilterBasePath = AppUtils.isBlank(cameraImage.getCroppedPath()) ?
                        file.getAbsolutePath() : cameraImage.getCroppedPath();
                imageItem.detectPoints = cameraImage.getPoints();
            }
            imageItemList.add(imageItem);
        }

        ImageFolder imageFolder = new ImageFolder();
        imageFolder.images = imageItemList;

        Intent intent;
        if (isIDMode) {
            intent = new Intent(MainActivity.this, ImageCropperAndRecognizeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("imageFolder", imageFolder);
            bundle.putBoolean("fromMulti", true);
            bundle.putInt("fromMultiPosition", 0);
            bundle.putBoolean("fromIdCard", true);
            intent.putExtras(bundle);
        } else {
            intent = new Intent(MainActivity.this, MultiDocumentProcessActivity.class);
            intent.putExtra("imageFolder", (Parcelable) imageFolder);
            intent.putExtra("isFromCamera", true);
            intent.putExtra("isProcessedDocument", true);
        }
        startActivity(intent);
    }

    /**
     * Starts the camera in multi mode for a result under REQUEST_CODE_CAMERA, seeded with the
     * saved colour filter, multi mode, auto mode and preview flag. The first three defaults (6,
     * false, true) match the ones used when onActivityResult saves them.
     */
    private void startCameraActivity(int documentOrPicture) {
        Intent intent = new Intent(MainActivity.this, CameraActivityDocument.class);
        intent.putExtra("takePictureType", documentOrPicture);
        intent.putExtra("takePictureMode", CameraActivityDocument.TAKE_PICTURE_MODE.MULTI);
        intent.putExtra("key_colorFilter", PrefsHelper.getInt("key_colorFilter", 6));
        intent.putExtra("key_multiMode", PrefsHelper.getBoolean("key_multiMode", false));
        intent.putExtra("key_autoMode", PrefsHelper.getBoolean("key_autoMode", true));
        intent.putExtra("is_take_picture_preview_on", PrefsHelper.getBoolean("is_take_picture_preview_on", true));
        intent.putExtra("is_use_id_card", true);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    private void showFolderPopup(View anchorView) {
        View contentView = getLayoutInflater().inflate(R.layout.actionbar_main_folder_more, container, false);
        LinearLayout folderMoreLl = contentView.findViewById(R.id.folder_more_ll);
        // 20dp plus 36dp per row, at most 5 rows
        int popupHeight = AppUtils.dpToPx(this, 20) +
                AppUtils.dpToPx(this, 36) * Math.min(imageFolders.size() + 1, 5);
        addFolderItems(folderMoreLl);
        // The popup is 160dp wide. Its height counts one row more than there are folders, up to 5
        // rows: 3 folders give 20 + 36×4 = 164dp, and 10 folders give 20 + 36×5 = 200dp.
        folderPopup = new PopupWindow(contentView,
                AppUtils.dpToPx(this, 160), popupHeight);
        // Centres the popup under the anchor: offsetX is half the width difference. For a bar
        // 360dp wide this is (360 − 160) / 2 = 100dp, in pixels.
        int offsetX = (anchorView.getWidth() - AppUtils.dpToPx(this, 160)) / 2;
        folderPopup.showAsDropDown(anchorView, offsetX, 0);

    }

    /**
     * Adds one row per folder, tagged with its list index and using this activity's onClick, whose
     * default branch turns the tag back into a folder choice.
     */
    private void addFolderItems(LinearLayout folderMoreLl) {
        int folderSize = imageFolders.size();
        for (int i = 0; i < folderSize; i++) {
            ImageFolder imageFolder = imageFolders.get(i);
            TextView textView = new TextView(this);
            styleFolderItem(textView);

            textView.setText(imageFolder.name);
            textView.setTag(i);
            textView.setOnClickListener(this);
            folderMoreLl.addView(textView);
        }
    }

    /**
     * Each row is 36dp tall, the same row height that showFolderPopup uses for the popup height.
     * Text stays on one centred line and ends in an ellipsis when it is too long.
     */
    private void styleFolderItem(TextView textView) {
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                AppUtils.dpToPx(this, 36));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(14);
        textView.setMaxLines(1);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(getResources().getColor(R.color.black_gray));
        textView.setBackgroundResource(R.drawable.bg_actionbar_main_item);
        textView.setLayoutParams(textLp);
    }

    /**
     * Serves the fragments list by index. Pages have no titles because navigation goes through the
     * bottom bar.
     */
    public class FolderPagerAdapter extends BaseFragmentPagerAdapter {

        public FolderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    /**
     * Sent with an empty payload; the response arrives as message 1 and is routed to
     * processAnnouncement.
     */
    private void requestAnnouncement() {
        String launchData = "";
        String data = RequestBuilder.build(MainActivity.this, launchData);
        startRequest(handler, "api/announcement/getAnnouncement", data);
    }

    /**
     * Message 1 carries "method" and "data" in its bundle and is routed by method name. A failed
     * request only closes the loading dialog. processAppLaunch posts 1005 and 1006 to run the
     * version check and the announcement request. Messages that arrive after the activity is gone
     * are dropped.
     */
    public static class MessageHandler extends Handler {

        public final WeakReference<MainActivity> activityRef;

        public MessageHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity == null) return;

            switch (msg.what) {
                case 1:
                    // Response of an API request, dispatched by its method
                    String method = msg.getData().getString("method", "");
                    String data = msg.getData().getString("data");
                    // A method name not listed here matches none of the branches, and its response
                    // is ignored.
                    if (method.equals("api/v2.user/appLaunchWithUser")) {
                        activity.processAppLaunch(data);
                    } else if (method.equals("api/announcement/getAnnouncement")) {
                        activity.processAnnouncement(data);
                    } else if (method.equals("api/v2.ad/load")) {
                        activity.processAdLoad(data);
                    }
                    break;
                case ApiRequest.MSG_REQUEST_FAILED:
                    activity.dismissLoadingDialog();
                    break;
                case 1005:
                    activity.checkAppVersion(true);
                    break;
                case 1006:
                    activity.requestAnnouncement();
                    break;
            }
        }
    }

    /**
     * Queues the version check and, when user info exists without VIP data, the announcement
     * request one second later. Both happen before the response is parsed, so they run even when
     * the response is blank or reports an error.
     */
    private void processAppLaunch(String data) {
        Logger.i(TAG, "launch : " + data);
        handler.sendEmptyMessage(1005);
        if (app.getUserInfo() != null &&
                app.getUserInfo().getVip() == null) {
            handler.sendEmptyMessageDelayed(1006, 1000);
        }

        if (AppUtils.isBlank(data))
            return;

        Gson gson = new Gson();
        UserInfomation ui = gson.fromJson(data, new TypeToken<UserInfomation>() {
        }.getType());
        // A positive code is an error, and its message is shown as a toast. Zero or below saves
        // the user info, then requests the ad settings, whose response reaches processAdLoad
        // through the handler.
        if (ui.getCode() > 0) {
            showToast(ui.getMessage());
            return;
        }
        app.saveUserInfo(ui.getValue());
        String launchData = "";
        String d = RequestBuilder.build(MainActivity.this, launchData);
        startRequest(handler, "api/v2.ad/load", d);

        checkLoginClient();
        onUserInfoUpdated();
    }

    /**
     * Stores the whole parsed response in the app only when its code is zero or below and it has a
     * value; otherwise the previously stored ad info is left unchanged.
     */
    private void processAdLoad(String data) {
        Logger.i(TAG, "processingDataAd : " + data);
        if (AppUtils.isBlank(data))
            return;

        Gson gson = new Gson();
        AdLoadInfo al = gson.fromJson(data, new TypeToken<AdLoadInfo>() {
        }.getType());
        if (al.getCode() <= 0) {
            if (al.getValue() != null)
                app.setAdLoadInfo(al);
        }
    }
}
