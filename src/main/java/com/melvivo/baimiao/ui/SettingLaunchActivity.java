/*
 * Settings screen for what the app opens to first (picture, camera or history), whether a
 * main-name option is shown, and which image folder is the default launch folder. The three
 * options and the switch sit in a header view added to a SwipeRecyclerView, and the rows below it
 * are image folders. Each onResume rebuilds a one-folder holder from the saved folder path and
 * creates an ImageFolderLoader with this activity as listener; onImageFoldersLoaded then fills or
 * refreshes the adapter. Each choice is saved as soon as it is tapped: the launch mode through
 * ClickUtils, the switch and the folder through PrefsHelper.
 */
package com.melvivo.baimiao.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageFolderAbandon;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.service.BaseService;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.ApiRequest;
import unnamed.AppUtils;
import unnamed.ClickUtils;
import unnamed.ImageFolderAdapter;
import unnamed.ImageFolderLoader;
import com.yanzhenjie.recyclerview.OnItemClickListener;
import unnamed.Logger;
import unnamed.PrefsHelper;

/**
 * 默认启动项设置页面
 */
public class SettingLaunchActivity extends BaseActivity implements ImageFolderLoader.ImageLoadListener, View.OnClickListener {

    public static final String TAG = SettingLaunchActivity.class.getSimpleName();

    /**
     * Holds the settings header and, below it, one row per folder from the loader.
     */
    public SwipeRecyclerView recyclerView;
    /**
     * Built in loadFolders around the saved folder, or the root when none is saved, and passed to
     * the adapter after each load.
     */
    public ImageFolderAbandon folderHolder;
    /**
     * Null until the first onImageFoldersLoaded, so folder taps before then are ignored.
     */
    public ImageFolderAdapter folderAdapter;
    /**
     * Folder list from the latest load, with the all-folders entry at index 0. Row clicks index
     * into it by position.
     */
    public List<ImageFolder> imageFolders;
    /**
     * Path of the chosen launch folder, read from and written to data_setting_launch_folder.
     */
    public String folderPath;

    public TextView pictureOptionTv;
    public TextView cameraOptionTv;
    public TextView historyOptionTv;
    public Switch mainNameSwitch;

    /**
     * Holds the activity only through a weak reference, so queued messages do not keep a finished
     * activity in memory.
     */
    public final SettingLaunchHandler handler = new SettingLaunchHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseService.register(this, TAG);

        setContentView(R.layout.activity_setting_launch);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Inflated with the list as parent so it gets the right layout params, but not attached,
        // then added as the list's header.
        View headerView = getLayoutInflater().inflate(R.layout.ui_setting_launch_header, recyclerView, false);
        recyclerView.addHeaderView(headerView);

        pictureOptionTv = headerView.findViewById(R.id.setting_default_launcher_picture_tv);
        cameraOptionTv = headerView.findViewById(R.id.setting_default_launcher_camera_tv);
        historyOptionTv = headerView.findViewById(R.id.setting_default_launcher_history_tv);
        mainNameSwitch = headerView.findViewById(R.id.setting_default_launcher_main_name_sw);

        pictureOptionTv.setOnClickListener(this);
        cameraOptionTv.setOnClickListener(this);
        historyOptionTv.setOnClickListener(this);
        updateLaunchCheckmarks();
        // Called before the change listener is attached further down, so setting the saved state
        // here does not write it back to preferences.
        loadMainNameSwitch();

        recyclerView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (folderAdapter != null) {
                    // Clearing first leaves only one row highlighted. The path is then taken from
                    // imageFolders at the same position and saved at once.
                    folderAdapter.resetSelection();
                    folderAdapter.setSelection(position);
                    folderPath = imageFolders.get(position).path;
                    PrefsHelper.putString("data_setting_launch_folder", folderPath);
                }
            }
        });

        mainNameSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves on every toggle and rebuilds the description as on/off wording followed by
                // the option label.
                PrefsHelper.putBoolean("data_setting_main_show", isChecked);
                mainNameSwitch.setContentDescription((isChecked ? getString(R.string.string_open) : getString(R.string.talkback_close)) + getString(R.string.setting_default_launcher_main_name));
            }
        });

    }

    /**
     * Builds the one-element list held by folderHolder. It holds either the saved folder, named by
     * the last segment of its path, or, when nothing is saved, the root path / labelled with the
     * all-folders string. It then creates an ImageFolderLoader with this activity as listener, and
     * the result comes back through onImageFoldersLoaded. The local list hides the imageFolders
     * field, which changes only when the loader reports back.
     */
    private void loadFolders() {
        List<ImageFolder> imageFolders;

        folderPath = PrefsHelper.getString("data_setting_launch_folder", null);
        if (!AppUtils.isBlank(folderPath)) {
            imageFolders = new ArrayList<ImageFolder>();
            ImageFolder defaultFolder = new ImageFolder();
            defaultFolder.path = folderPath;
            defaultFolder.name = AppUtils.getLastPathSegment(defaultFolder.path);
            imageFolders.add(defaultFolder);

        } else {  // default folder.
            imageFolders = new ArrayList<ImageFolder>();
            ImageFolder defaultFolder = new ImageFolder();
            defaultFolder.path = "/";
            defaultFolder.name = getResources().getString(R.string.multi_select_all);
            imageFolders.add(defaultFolder);
        }

        folderHolder = new ImageFolderAbandon();
        folderHolder.setImageFolders(imageFolders);

        new ImageFolderLoader(
                SettingLaunchActivity.this, true, 0, null, null, SettingLaunchActivity.this);
    }

    /**
     * Marks one of the three launch options from the stored value, and a blank value means
     * picture. Any value other than the picture or camera codes, including an unknown one, marks
     * history. Every branch sets all three descriptions: selected for the marked option and
     * unselected for the other two.
     */
    private void updateLaunchCheckmarks() {
        String value = ClickUtils.getSettingValue(this, "data_setting_launch");
        if (AppUtils.isBlank(value)) {
            value = "setting_launch_picture";
        }

        if (value.equals("setting_launch_picture")) {
            pictureOptionTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.launch_checkmark, 0);
            cameraOptionTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            historyOptionTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            pictureOptionTv.setContentDescription(String.format(getString(R.string.talkback_string_selected), pictureOptionTv.getText().toString()));
            cameraOptionTv.setContentDescription(String.format(getString(R.string.talkback_string_unselected), cameraOptionTv.getText().toString()));
            historyOptionTv.setContentDescription(String.format(getString(R.string.talkback_string_unselected), historyOptionTv.getText().toString()));
        } else if (value.equals("setting_launch_camera")) {
            pictureOptionTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            cameraOptionTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.launch_checkmark, 0);
            historyOptionTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            pictureOptionTv.setContentDescription(String.format(getString(R.string.talkback_string_unselected), pictureOptionTv.getText().toString()));
            cameraOptionTv.setContentDescription(String.format(getString(R.string.talkback_string_selected), cameraOptionTv.getText().toString()));
            historyOptionTv.setContentDescription(String.format(getString(R.string.talkback_string_unselected), historyOptionTv.getText().toString()));
        } else {
            pictureOptionTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            cameraOptionTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            historyOptionTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.launch_checkmark, 0);
            pictureOptionTv.setContentDescription(String.format(getString(R.string.talkback_string_unselected), pictureOptionTv.getText().toString()));
            cameraOptionTv.setContentDescription(String.format(getString(R.string.talkback_string_unselected), cameraOptionTv.getText().toString()));
            historyOptionTv.setContentDescription(String.format(getString(R.string.talkback_string_selected), historyOptionTv.getText().toString()));
        }
    }

    private void loadMainNameSwitch() {
        // Off by default when nothing is stored. The spoken description follows the same
        // on/off-plus-label pattern as the listener.
        boolean isShow = PrefsHelper.getBoolean("data_setting_main_show", false);
        mainNameSwitch.setChecked(isShow);
        mainNameSwitch.setContentDescription((isShow ? getString(R.string.string_open) : getString(R.string.talkback_close)) + getString(R.string.setting_default_launcher_main_name));
    }

    /**
     * Folders are reloaded on every resume, so the list is rebuilt each time the screen comes back
     * to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadFolders();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    /**
     * The home arrow calls this class's own onBackPressed, which also calls finish.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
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
        getActionBarCompat().setTitle(R.string.setting_default_launcher);
    }

    /**
     * Takes the loader's folder list and replaces its first entry with an all-folders entry at
     * path /. Example: a result of [X, Y, Z] becomes [All, Y, Z], and an empty result becomes
     * [All]. The list is kept in imageFolders for row clicks. The first call creates and attaches
     * the adapter, and later calls only swap its data. The holder from loadFolders is passed to
     * the adapter after every load.
     */
    @Override
    public void onImageFoldersLoaded(List<ImageFolder> folders) {
        Logger.d(TAG, "onImageFoldersLoaded : " + folders.toString());
        if (folders.size() > 0) folders.remove(0);
        ImageFolder allFolders = new ImageFolder();
        allFolders.name = getResources().getString(R.string.multi_select_all);
        allFolders.path = "/";
        folders.add(0, allFolders);
        this.imageFolders = folders;

        if (folderAdapter == null) {
            folderAdapter = new ImageFolderAdapter(this, folders);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(folderAdapter);
        } else {
            folderAdapter.setData(folders);
        }
        folderAdapter.setAbandonFolders(folderHolder);
    }

    @Override
    public void onImageFoldersFailed(List<ImageFolder> folders) {

    }

    /**
     * Rapid repeat taps are dropped. Otherwise the tapped option's code is stored under
     * data_setting_launch and the marks are redrawn from storage.
     */
    @Override
    public void onClick(View v) {
        if (ClickUtils.isFastClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.setting_default_launcher_picture_tv: {
                ClickUtils.setSettingValue(this, "data_setting_launch", "setting_launch_picture");
                updateLaunchCheckmarks();
            }
            break;
            case R.id.setting_default_launcher_camera_tv: {
                ClickUtils.setSettingValue(this, "data_setting_launch", "setting_launch_camera");
                updateLaunchCheckmarks();
            }
            break;
            case R.id.setting_default_launcher_history_tv: {
                ClickUtils.setSettingValue(this, "data_setting_launch", "setting_launch_history");
                updateLaunchCheckmarks();
            }
            break;
        }
    }

    public static class SettingLaunchHandler extends Handler {
        public final WeakReference<SettingLaunchActivity> activityRef;
        public SettingLaunchHandler(SettingLaunchActivity activity) {
            activityRef = new WeakReference<SettingLaunchActivity>(activity);
        }

        /**
         * Handles only MSG_REQUEST_FAILED, by dismissing the loading dialog. Other messages, and
         * any that arrive after the activity has been collected, are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            final SettingLaunchActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case ApiRequest.MSG_REQUEST_FAILED: {
                        activity.dismissLoadingDialog();
                        break;
                    }
                }
            }
        }
    }
}
