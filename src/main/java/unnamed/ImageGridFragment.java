/*
 * Shows the device's images as a paged three-column grid grouped by folder. Tapping an image opens
 * it for cropping and recognition, and a multi-selection goes to batch processing. Loading runs in
 * two phases through ImageFolderLoader. The first call fetches the folder list and arrives in
 * onImageFoldersLoaded, which resolves the launch folder and calls loadImages again. Later calls
 * fetch pages that arrive in onImagesLoaded, are merged into imageFolders, and are pushed to the
 * shared ImagePicker singleton and the adapter. Pull-to-refresh, load-more, folder selection and
 * those callbacks all share pageNumber, hasMore, loadingMore and refreshing, and nothing loads
 * until the privacy agreement and the storage permission are in place.
 */
package unnamed;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageFolderAbandon;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.ui.fragment.BaseFragment;
import com.melvivo.baimiao.domain.Advertising;
import com.melvivo.baimiao.domain.AdvertisingInfo;
import com.melvivo.baimiao.service.BaseService;
import com.melvivo.baimiao.service.RecognizeService;
import com.melvivo.baimiao.service.ScreenCaptureService;
import com.melvivo.baimiao.ui.ImageCropperAndRecognizeActivity;
import com.melvivo.baimiao.ui.MultiDocumentProcessActivity;
import com.melvivo.baimiao.ui.WebViewActivity;
import com.melvivo.baimiao.widget.FullyGridLayoutManager;
import com.melvivo.baimiao.widget.SquareFrameLayout;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 应用主界面
 */
public class ImageGridFragment extends BaseFragment implements ImageFolderLoader.ImageLoadListener, ImageGridAdapter.OnImageActionListener, ImagePicker.ImagePickerListener, View.OnClickListener {

    /**
     * Request codes are matched again in onRequestPermissionsResult and onActivityResult.
     * MSG_HIDE_HOME_UP is the message code that MainHandler turns into hiding the back-to-top
     * button.
     */
    public static final int REQUEST_STORAGE_PERMISSION = 1;
    public static final int REQUEST_CAMERA_PERMISSION = 2;
    public static final int MSG_HIDE_HOME_UP = 3;
    public static final int REQUEST_MULTI_PROCESS = 4;

    public ImagePicker imagePicker;
    public ImageGridAdapter imageAdapter;
    public SwipeRecyclerView recyclerView;
    public SwipeRefreshLayout refreshLayout;
    public ImageView homeUpView;
    public TextView multiSelectText;
    public View rootView;
    public FullyGridLayoutManager gridLayoutManager;
    /**
     * Folders from the pages loaded so far. Page 0 replaces the list and later pages are merged
     * into it by path. Only element 0's images are handed to the adapter.
     */
    public List<ImageFolder> imageFolders;
    public PopupWindow multiSelectPopup;
    public SquareFrameLayout multiSelectLayout;
    public Button noStorageButton;
    public RelativeLayout noStorageLayout;
    /**
     * True while the current load is page 0. It is passed to updateImages so the adapter can tell
     * a replacement from an append.
     */
    public boolean refreshing = false;
    /**
     * Zero-based page index sent to ImageFolderLoader. Refresh, folder selection and reload reset
     * it to 0, and load-more increments it.
     */
    public int pageNumber = 0;
    /**
     * "/" or null means no specific folder has been chosen yet; in that state loadImages may swap
     * in launchPath.
     */
    public String currentFolderPath = "/";
    public FolderChangeListener folderListener;
    /**
     * Set to false when a later page returns no folders, which tells the load-more footer that
     * paging has ended.
     */
    public boolean hasMore = true;
    /**
     * Blocks a second load-more request until onImagesLoaded clears it.
     */
    public boolean loadingMore = false;
    /**
     * Folder list from the first loader phase, indexed by selectFolder.
     */
    public List<ImageFolder> loadedFolders;
    /**
     * Decides which of the two loader calls loadImages makes.
     */
    public boolean foldersLoaded = false;
    /**
     * Excluded folders parsed from stored JSON; stays null when nothing is stored.
     */
    public ImageFolderAbandon imageFolderAbandon = null;
    /**
     * Folder to open on start, taken from settings in onImageFoldersLoaded; "/" means none.
     */
    public String launchPath = "/";
    public boolean showMainSetting = false;
    /**
     * Whether the last filtered ad list was non-empty. Callers compare it before and after
     * loadAdvertising to decide whether the grid must be redrawn.
     */
    public boolean hasAdvertising = false;
    /**
     * Starts true and is set to false once the launch folder is applied; no shown code sets it
     * back to true.
     */
    public boolean launchPathPending = true;
    /**
     * Last value from setUserVisibleHint; onResume refreshes ads only while it is true.
     */
    public boolean visibleToUser = false;

    /**
     * When storage permission is granted, restarts listing from page 0 of the current folder.
     * loadMoreFinish(false, true) re-enables a footer that an exhausted earlier listing may have
     * closed. Without the permission no loader callback will come to stop the spinner, so it is
     * stopped here and the permission prompt is shown.
     */
    public final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            //检查存储空间权限是否开启
            if (checkPermission(getStoragePermission())) {
                hasMore = true;
                recyclerView.loadMoreFinish(false, hasMore);
                pageNumber = 0;
                imagePicker.setCurrentFolderPosition(0);
                loadImages();
            } else {
                refreshLayout.setRefreshing(false);
                noStorageLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The loadingMore and hasMore guard means repeated end-of-list events start one request per
     * page. For example, pageNumber goes from 0 to 1 and further events are ignored until
     * onImagesLoaded clears loadingMore.
     */
    public SwipeRecyclerView.LoadMoreListener loadMoreListener = new SwipeRecyclerView.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            Logger.debug(TAG, "onLoadMore... ...");
            if (!loadingMore && hasMore) {
                loadingMore = true;
                pageNumber++;
                loadImages();
            }
        }
    };

    /**
     * Handles the delayed hide message for the back-to-top button; it holds this fragment only
     * weakly.
     */
    public final MainHandler handler = new MainHandler(this);

    /**
     * Runs when the user agrees in the privacy dialog. It stores both agreement flags, initializes
     * the application, and loads images only if storage is already granted; no permission is
     * requested here. It then starts three services and posts a CONNECTED network-state event on
     * the default EventBus.
     */
    private void startServices() {
        PrefsHelper.put("com.melvivo.baimiao.app_privacy_aggree", true);
        PrefsHelper.put("com.melvivo.baimiao.app_privacy", true);
        MainApplication.getInstance().init();
        if (checkPermission(getStoragePermission())) {
            MainApplication.getInstance().setStorageGranted(true);
            loadImages();
        }
        Intent intent = new Intent(getActivity(), BaseService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startService(intent);

        Intent iRecognizeService = new Intent(getActivity(), RecognizeService.class);
        iRecognizeService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startService(iRecognizeService);

        Intent mediaProjectionService = new Intent(getActivity(), ScreenCaptureService.class);
        getActivity().startService(mediaProjectionService);

        EventBus.getDefault().post(new NetworkStateEvent(NetworkInfo.State.CONNECTED));
    }

    /**
     * Picks the single permission that gates loading. API 33 and above uses READ_MEDIA_IMAGES, API
     * 29 to 32 uses READ_EXTERNAL_STORAGE, and older versions use WRITE_EXTERNAL_STORAGE; for
     * example, API 30 gives READ_EXTERNAL_STORAGE.
     */
    private String getStoragePermission() {
        String permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permission = Manifest.permission.READ_MEDIA_IMAGES;
            } else {
                permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            }
        } else {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        return permission;
    }

    /**
     * Reads cached ad JSON, filters it for the index-list placement, hands it to the adapter,
     * updates hasAdvertising and reports the shown ad ids. When there is no activity or no cached
     * data it returns early and leaves hasAdvertising unchanged.
     */
    private void loadAdvertising() {
        Logger.debug(TAG, "loadAdvertising...");
        if (getActivity() == null) {
            return;
        }
        String advertisingInfo = ClickUtils.getString(getActivity(), "data_advertising");
        if (AppUtils.isEmpty(advertisingInfo)) {
            return;
        }
        AdvertisingInfo homepageInfo = new Gson().fromJson(advertisingInfo, AdvertisingInfo.class);
        if (homepageInfo != null) {
            // The flag passed to the filter is true only when a user is logged in and that user's
            // VIP value is non-null.
            homepageInfo.setValue(homepageInfo.filterAdType(homepageInfo.getValue(), MainApplication.getInstance().isUserLoggedIn() && MainApplication.getInstance().getUserInfo().getVip() != null, "AD_INDEX_LIST"));
            if (imageAdapter != null) {
                imageAdapter.setAdvertisingInfo(homepageInfo);
            }
            if (homepageInfo.getValue().size() > 0) {
                hasAdvertising = true;
                // Appends a comma after every id and then drops the last character, so ids 7 and 9
                // give "7,9," and then "7,9".
                StringBuilder ids = new StringBuilder();
                List<Advertising> value = homepageInfo.getValue();
                for (Advertising ad : value) {
                    ids.append(ad.getId()).append(",");
                }
                String adIds = "";
                if (ids.length() > 0) {
                    adIds = ids.toString().substring(0, ids.length() - 1);
                }
                if (adIds.length() > 0) {
                    // The fragment is a bare key/value pair without braces, handed to
                    // RequestBuilder.build for the view-report request.
                    String extraData = "\"adIds\":\"" + adIds + "\"";
                    startRequest(handler, "api/advertising/viewAd", RequestBuilder.build(getActivity(), extraData));
                }
            } else {
                hasAdvertising = false;
            }
        }
    }

    /**
     * Central loader entry point. It marks whether this is a page-0 load, may switch to the launch
     * folder once, and then starts either the folder-list phase or a page load. The results come
     * back asynchronously through this fragment's loader callbacks.
     */
    private void loadImages() {
        Logger.debug(TAG, "onLoadMore... ... : " + pageNumber + " , currentFolderPath : " + currentFolderPath + " , launchPath : " + launchPath + " , hasLoadFolder : " + foldersLoaded + " , " + launchPathPending);
        if (pageNumber == 0) {
            refreshing = true;
        } else {
            refreshing = false;
        }
        // True when currentFolderPath equals the path of an excluded folder, which blocks the
        // launch-folder substitution below.
        boolean isAbandonHomeFolder = false;
        if (imageFolderAbandon != null) {
            for (ImageFolder folder : imageFolderAbandon.getImageFolders()) {
                if (folder.path.equals(currentFolderPath)) {
                    isAbandonHomeFolder = true;
                }
            }
        }
        // Switches to the launch folder only when all four conditions hold: no folder is chosen
        // yet, a launch folder is set, it has not been applied before, and the current path is not
        // excluded. For example, with currentFolderPath "/" and a configured launch folder, the
        // listener gets that folder's last path segment and this page load uses the launch path.
        if (((currentFolderPath == null) || currentFolderPath.equals("/")) && !"/".equals(launchPath) && launchPathPending && !isAbandonHomeFolder) {
            if (folderListener != null) {
                folderListener.onFoldersChanged(loadedFolders, AppUtils.getLastPathSegment(launchPath));
            }
            currentFolderPath = launchPath;
            launchPathPending = false;
        }
        // Before the folder list is known, the loader is asked for folders only (flag true, page
        // 0, no path). Its callback sets foldersLoaded and calls back here, so the second pass
        // loads pageNumber of currentFolderPath. The loader instance is not kept.
        if (foldersLoaded) {
            new ImageFolderLoader(getActivity(), false, pageNumber, currentFolderPath, imageFolderAbandon, this);
        } else {
            new ImageFolderLoader(getActivity(), true, 0, null, imageFolderAbandon, this);
        }

    }

    public static ImageGridFragment newInstance() {
        return new ImageGridFragment();
    }

    /**
     * Returns to the folder-list phase. It clears the launch folder, re-reads exclusions, and
     * resets page, path and foldersLoaded so loadImages requests folders again. If the stored
     * exclusion value is empty, the previous exclusion object is kept.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FolderReloadEvent event) {
        Logger.debug(TAG, "onMessageEvent FolderReloadEvent... ...");
        launchPath = "/";
        String abandonInfo = ClickUtils.getString(getActivity(), "data_abandon_folder");
        if (!AppUtils.isEmpty(abandonInfo)) {
            imageFolderAbandon = new Gson().fromJson(abandonInfo, ImageFolderAbandon.class);
            Logger.debug(TAG, "imageFolderAbandon : " + imageFolderAbandon.toString());
        }
        pageNumber = 0;
        refreshing = true;
        currentFolderPath = null;
        foldersLoaded = false;
        loadImages();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ImagePicker is a shared singleton. It is cleared before this fragment registers as a
        // listener and switches it to single-select mode; onDestroyView removes the listener
        // again.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        imagePicker = ImagePicker.getInstance();
        imagePicker.clear();
        imagePicker.addListener(this);
        imagePicker.setMultiMode(false);
        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        homeUpView = rootView.findViewById(R.id.home_up_iv);
        recyclerView = rootView.findViewById(R.id.recycler);
        multiSelectLayout = rootView.findViewById(R.id.multi_select_fl);
        multiSelectText = rootView.findViewById(R.id.multi_select_text);
        noStorageLayout = rootView.findViewById(R.id.no_storage_ll);
        noStorageButton = rootView.findViewById(R.id.no_storage_bt);
        multiSelectLayout.setOnClickListener(this);
        homeUpView.setOnClickListener(this);
        noStorageButton.setOnClickListener(this);
        imageAdapter = new ImageGridAdapter(getActivity(), null);
        imageAdapter.setOnImageActionListener(this);
        // The column count of 3 here must match the 3 given to the spacing decoration, which uses
        // 6 dp converted to pixels.
        gridLayoutManager = new FullyGridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new GridSpaceDecoration(3, AppUtils.dpToPx(getActivity(), 6.0F), true));
        // Adds the library's load-more footer, whose state loadMoreFinish updates after each load.
        recyclerView.useDefaultLoadMore();
        recyclerView.setLoadMoreListener(loadMoreListener);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary_light);
        refreshLayout.setOnRefreshListener(refreshListener);
        recyclerView.setAdapter(imageAdapter);
        // removeMessages stops a hide that was queued by an earlier idle state from firing during
        // a new scroll. The button therefore stays up as long as scrolling resumes within two
        // seconds.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        //滚动时显示回到顶部控件
                        handler.removeMessages(MSG_HIDE_HOME_UP);
                        setHomeUpVisible(true);
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        //当屏幕停止滚动两秒后隐去回到顶部控件
                        handler.sendEmptyMessageDelayed(MSG_HIDE_HOME_UP, 2000);
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // Calls this fragment's own onImageSelected, whose body is empty.
        onImageSelected(0, null, false);
        // A long press on the batch button opens the cancel popup, and returning true consumes the
        // press so no click follows.
        multiSelectLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMultiSelectPopup(v);
                return true;
            }
        });
        // Caches the setting so onResume can detect a change made elsewhere.
        showMainSetting = PrefsHelper.getBoolean("data_setting_main_show", false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //获取需要排除的文件夹信息
        String abandonInfo = ClickUtils.getString(getActivity(), "data_abandon_folder");
        if (!AppUtils.isEmpty(abandonInfo)) {
            imageFolderAbandon = new Gson().fromJson(abandonInfo, ImageFolderAbandon.class);
            Logger.debug(TAG, "imageFolderAbandon : " + imageFolderAbandon.toString());
        }

        //检查隐私政策是否同意
        if (!PrefsHelper.getBoolean("com.melvivo.baimiao.app_privacy", false)) {
            //显示隐私政策对话框
            showPrivacyDialog();
        } else {
            // A missing agreement flag defaults to true, so initialization runs unless a refusal
            // was recorded.
            if (PrefsHelper.getBoolean("com.melvivo.baimiao.app_privacy_aggree", true)) {
                MainApplication.getInstance().init();
            }
            //检查存储空间权限是否开启
            if (checkPermission(getStoragePermission())) {
                noStorageLayout.setVisibility(View.GONE);
                loadImages();
                MainApplication.getInstance().setStorageGranted(true);
            } else {
                // The prompt layout is shown only if a storage request was denied before (that
                // flag is set in onRequestPermissionsResult); otherwise it stays hidden.
                Logger.w(TAG, "SPHelper.getBoolean(Constants.APP_STORAGE_AGGREE, false) : " + PrefsHelper.getBoolean("com.melvivo.baimiao.app_storage_aggree", false));
                if (PrefsHelper.getBoolean("com.melvivo.baimiao.app_storage_aggree", false)) {
                    noStorageLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The Handler receives the button choice, and what == 1 leads to startServices. Any other
     * choice only records the refusal and leaves the privacy flag unset, so onViewCreated shows
     * the dialog again next time.
     */
    private void showPrivacyDialog() {
        ClickUtils.showDialog(getActivity(), "隐私政策提示", "根据相关法律法规要求，我们更新完善了<a href='https://docs.example/user-agreement.html'>《用户协议》</a>和<a href='https://docs.example/privacy-policy.html'>《隐私政策》</a>，建议您继续使用前先仔细阅读相关内容。<br><br>如果您后续要继续查看，可以到白描的设置页面，关于白描里找到以上两个文件的链接。",
                null, 2, getResources().getString(R.string.button_agree), getResources().getString(R.string.button_deny), new Handler() {
                    @Override
                    public void dispatchMessage(Message msg) {
                        if (msg.what == 1) {
                            startServices();
                        } else {
                            PrefsHelper.put("com.melvivo.baimiao.app_privacy_aggree", false);
                        }
                    }
                });
    }

    /**
     * Detaches from the singleton picker so it stops calling into this fragment's destroyed views.
     */
    @Override
    public void onDestroyView() {
        imagePicker.removeListener(this);
        super.onDestroyView();
    }

    /**
     * When the page becomes visible, reloads ads and redraws only if the presence flag flipped,
     * for example false to true. imageAdapter is null-checked because this can be called before
     * onCreateView.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logger.debug(TAG, "isVisibleToUser : " + isVisibleToUser);
        this.visibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            boolean showAd = hasAdvertising;
            loadAdvertising();
            if (imageAdapter != null && showAd != hasAdvertising) {
                imageAdapter.notifyDataSetChanged();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * TAG belongs to BaseFragment and is reset here. Ads are refreshed only when the page was last
     * reported visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        TAG = ImageGridFragment.class.getSimpleName();
        if (this.visibleToUser) {
            boolean showAd = hasAdvertising;
            loadAdvertising();
            if (imageAdapter != null && showAd != hasAdvertising) {
                // The main-setting flag is read again on resume, so a change made on another
                // screen reaches the adapter. Without an ad change, it is compared with the last
                // value applied.
                boolean showMain = PrefsHelper.getBoolean("data_setting_main_show", false);
                showMainSetting = showMain;
                imageAdapter.setShowNames(showMain);
                imageAdapter.notifyDataSetChanged();
            } else if (imageAdapter != null) {
                boolean showNew = PrefsHelper.getBoolean("data_setting_main_show", false);
                if (showNew != showMainSetting) {
                    showMainSetting = showNew;
                    imageAdapter.setShowNames(showNew);
                    imageAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Registration is tied to start and stop, so events posted while the fragment is stopped are
     * not delivered to it.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only the first grant result decides each case. A storage denial stores a flag so later
     * launches show the prompt layout. A camera grant starts the capture with request code 1001. A
     * camera denial shows the storage prompt only if storage is also missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            Logger.info(TAG, "REQUEST_PERMISSION_STORAGE: " + Arrays.toString(permissions) + ", " + Arrays.toString(grantResults));
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadImages();
                MainApplication.getInstance().setStorageGranted(true);
                noStorageLayout.setVisibility(View.GONE);
            } else {
                PrefsHelper.put("com.melvivo.baimiao.app_storage_aggree", true);
                noStorageLayout.setVisibility(View.VISIBLE);
                showToast(R.string.no_storage_permission_toast);
            }
        } else if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //相机权限
                noStorageLayout.setVisibility(View.GONE);
                imagePicker.takePicture(getActivity(), 1001);
            } else {
                showToast("权限被禁止，无法打开相机");
                if (!checkPermission(getStoragePermission())) {
                    noStorageLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onImageSelected(int position, ImageItem item, boolean b) {

    }

    /**
     * Only mirrors the picker's mode. In multi mode it shows the batch button with the selected
     * count; otherwise it hides it.
     */
    @Override
    public void onImageLongClick(View view, ImageItem item, int position) {
        if (multiSelectPopup != null && multiSelectPopup.isShowing()) {
            multiSelectPopup.dismiss();
        }
        if (imagePicker.isMultiMode()) {
            multiSelectLayout.setVisibility(View.VISIBLE);
            multiSelectText.setText("" + imagePicker.getSelectedImages().size());
        } else {
            multiSelectLayout.setVisibility(View.GONE);
        }
    }

    /**
     * In multi mode the picker's selected count refreshes the badge and its accessibility text,
     * and a count of zero ends multi mode. In single mode any previous selection is cleared, a
     * launch broadcast is sent when no user info exists, and the tapped image is selected and
     * opened in the cropper.
     */
    @Override
    public void onImageClick(View view, ImageItem item, int position) {
        if (multiSelectPopup != null && multiSelectPopup.isShowing()) {
            multiSelectPopup.dismiss();
        }
        Logger.debug(TAG, "onImageItemClick 1 : " + position);
        if (imagePicker.isMultiMode()) {
            int count = imagePicker.getSelectedImages().size();
            if (count == 0) {
                imagePicker.setMultiMode(false);
                imagePicker.clearSelectedImages();
                multiSelectLayout.setVisibility(View.GONE);
            } else {
                multiSelectText.setText(count + "");
                multiSelectLayout.setContentDescription(String.format(getActivity().getString(R.string.talkback_string_selected_images), count));
            }
        } else {
            //正常操作
            imagePicker.clearSelectedImages();
            if (MainApplication.getInstance().getUserInfo() == null) {
                Intent intent = new Intent();
                intent.setAction("com.melvivo.baimiao.app_launch");
                getActivity().sendBroadcast(intent);
            }
            // position indexes the current image list, so an empty or null list returns before the
            // lookup.
            if (imagePicker.getCurrentImages() == null || imagePicker.getCurrentImages().size() == 0) {
                return;
            }
            imagePicker.addSelectedImageItem(position, imagePicker.getCurrentImages().get(position), true);

            Intent intent = new Intent(getActivity(), ImageCropperAndRecognizeActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("imageItem", (Serializable) imagePicker.getCurrentImages().get(position));

            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Opens the ad's URL in the web view, passing its id and an empty title.
     */
    @Override
    public void onAdClick(View view, Advertising advertising, int position) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("links", advertising.getUrl());
        intent.putExtra("adId", advertising.getId());
        intent.putExtra("title", "");
        startActivity(intent);
    }

    /**
     * A 90 by 50 dp popup is centered horizontally on the anchor. For example, a 300 px anchor
     * with a 270 px popup gives xOff 15. On Android N and later it is raised 90 dp from the
     * drop-down position; older versions use the default offset.
     */
    private void showMultiSelectPopup(View anchor) {
        View contentView = getLayoutInflater().inflate(R.layout.ui_main_multi_selected_pop, null);
        TextView multiSelectCancel = contentView.findViewById(R.id.multi_select_cancel);
        multiSelectCancel.setOnClickListener(this);
        int popupWidth = AppUtils.dpToPx(getActivity(), 90f);
        int popupHeight = AppUtils.dpToPx(getActivity(), 50f);
        multiSelectPopup = new PopupWindow(contentView, popupWidth, popupHeight);
        int xOff = (anchor.getWidth() - popupWidth) / 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            multiSelectPopup.showAsDropDown(anchor, xOff, -AppUtils.dpToPx(getActivity(), 90f));
        } else {
            multiSelectPopup.showAsDropDown(anchor, xOff, 0);
        }
    }

    /**
     * Page 0 replaces the list, scrolls to the top and loads ads if none are shown. A later page
     * either ends paging when it is empty or is merged by path. countBefore is read before any
     * change so updateImages knows the old size. The footer is then updated and loadingMore is
     * released.
     */
    @Override
    public void onImagesLoaded(List<ImageFolder> imageFolders) {
        refreshLayout.setRefreshing(false);
        int countBefore = imageAdapter.getItemCount();
        Logger.debug(TAG, "onImagesLoaded Main : " + imageAdapter.getItemCount());
        if (pageNumber == 0) {
            this.imageFolders = imageFolders;
            recyclerView.smoothScrollToPosition(0);
            if (!hasAdvertising) {
                loadAdvertising();
            }
        } else {
            if (imageFolders.size() == 0) {
                hasMore = false;
            } else {
                // Merge example: existing [A with 40 images, B with 10] plus page [A with 20, C
                // with 5] gives A with 60, B with 10, and C appended with 5.
                for (ImageFolder imageFolder : imageFolders) {
                    int index = findFolderIndex(imageFolder);
                    Logger.debug(TAG, "position : " + index);
                    if (index > -1) {
                        this.imageFolders.get(index).images.addAll(imageFolder.images);
                    } else {
                        this.imageFolders.add(imageFolder);
                    }
                }
            }
        }
        Logger.debug(TAG, "mImageFolders : " + imageAdapter.getItemCount() + " , " + this.imageFolders.size());
        // The picker always receives the whole merged list with position 0, matching the folder
        // whose images the adapter shows.
        imagePicker.setImageFolders(this.imageFolders);
        imagePicker.setCurrentFolderPosition(0);
        if (this.imageFolders.size() == 0) {
            imageAdapter.updateImages(null, countBefore, refreshing);
        } else {
            imageAdapter.updateImages(this.imageFolders.get(0).images, countBefore, refreshing);
        }
        recyclerView.loadMoreFinish(false, hasMore);
        loadingMore = false;
    }

    /**
     * Linear search by path equality that returns the first match. It returns -1 when there is no
     * match or the list is null or empty.
     */
    private int findFolderIndex(ImageFolder imageFolder) {
        int position = -1;
        int folderCount = 0;
        if (this.imageFolders != null) {
            folderCount = this.imageFolders.size();
        }
        if (folderCount == 0) {
            return position;
        }
        for (int i = 0; i < folderCount; i++) {
            if (this.imageFolders.get(i).path.equals(imageFolder.path)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * End of the folder-list phase. The launch folder setting falls back to "/" when it is empty
     * or not an existing directory. The listener gets null as the name when no launch folder
     * applies. With foldersLoaded now true, loadImages starts a page load.
     */
    @Override
    public void onImageFoldersLoaded(List<ImageFolder> imageFolders) {
        Logger.debug(TAG, "onImageFoldersLoaded Main : " + imageFolders.toString());
        loadedFolders = imageFolders;
        foldersLoaded = true;
        launchPath = PrefsHelper.getString("data_setting_launch_folder", null);
        Logger.debug(TAG, "launchPath : " + launchPath);
        if (AppUtils.isEmpty(launchPath) || !new File(launchPath).isDirectory()) {
            launchPath = "/";
        }
        if (folderListener != null) {
            folderListener.onFoldersChanged(imageFolders, (launchPath == null || "/".equals(launchPath)) ? null : AppUtils.getLastPathSegment(launchPath));
        }
        loadImages();
    }

    /**
     * Any click first closes the popup, and isFastClick drops rapid repeats. The storage button
     * requests a wider set of permissions than the one checked: four on API 33 and above, three on
     * 29 to 32, two below. onRequestPermissionsResult reads only the first entry, which is
     * READ_MEDIA_IMAGES on 33 and above and WRITE_EXTERNAL_STORAGE otherwise.
     */
    @Override
    public void onClick(View v) {
        if (multiSelectPopup != null && multiSelectPopup.isShowing()) {
            multiSelectPopup.dismiss();
        }
        if (ClickUtils.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.multi_select_fl:
                //批量处理已选图片
                ImageFolder imageFolder = new ImageFolder();
                imageFolder.images = imagePicker.getSelectedImages();
                Intent intent = new Intent(getActivity(), MultiDocumentProcessActivity.class);
                intent.putExtra("imageFolder", (Parcelable) imageFolder);
                intent.putExtra("isProcessedDocument", false);
                startActivityForResult(intent, REQUEST_MULTI_PROCESS);
                break;
            case R.id.multi_select_cancel:
                if (imagePicker.isMultiMode()) {
                    imagePicker.setMultiMode(false);
                    imagePicker.clearSelectedImages();
                    imageAdapter.notifyDataSetChanged();
                    multiSelectLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.no_storage_bt:
                String[] permissions;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE};
                    } else {
                        permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE};
                    }
                } else {
                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                }
                requestPermissions(permissions, REQUEST_STORAGE_PERMISSION);
                break;
            case R.id.home_up_iv:
                recyclerView.smoothScrollToPosition(0);
                break;
        }
    }

    /**
     * Returns true when it closed the popup, so a caller can treat the event as handled.
     */
    public boolean dismissPopupIfShowing() {
        if (multiSelectPopup != null && multiSelectPopup.isShowing()) {
            multiSelectPopup.dismiss();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ends multi mode, clears the selection and redraws when this event is posted while the
     * fragment is started.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ImageResultHolder event) {
        Logger.debug(TAG, "onMessageEvent RecognizeResultEvent... ...");
        if (imagePicker.isMultiMode()) {
            imagePicker.setMultiMode(false);
            imagePicker.clearSelectedImages();
            imageAdapter.notifyDataSetChanged();
            multiSelectLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returning from batch processing with data restores multi mode with a limit of 50 and the
     * returned images, then updates the badge. The result code is not checked, and the data must
     * carry an ImageFolder.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MULTI_PROCESS && data != null) {
            ImageFolder imageFolder = (ImageFolder) data.getSerializableExtra("imageFolder");
            if (imagePicker == null) {
                imagePicker = ImagePicker.getInstance();
                imagePicker.clearSelectedImages();
                imagePicker.setMultiMode(true);
                imagePicker.setSelectLimit(50);
            } else {
                imagePicker.clearSelectedImages();
                imagePicker.setMultiMode(true);
                imagePicker.setSelectLimit(50);
            }
            imagePicker.setSelectedImages(imageFolder.images);
            imageAdapter.setSelectedImages(imageFolder.images);
            imageAdapter.notifyDataSetChanged();
            int count = imageFolder.images.size();
            multiSelectLayout.setVisibility(View.VISIBLE);
            multiSelectText.setText(count + "");
            multiSelectLayout.setContentDescription(String.format(getActivity().getString(R.string.talkback_string_selected_images), count));
        }
    }

    /**
     * Showing acts only from GONE and hiding only from VISIBLE, so repeated calls and the
     * INVISIBLE state do nothing. During a hide the view stays visible until the fade-out ends, so
     * the animation can be seen.
     */
    private void setHomeUpVisible(boolean visible) {
        if (visible) {
            if (homeUpView.getVisibility() != View.GONE) {
                return;
            }
            Animation animation = AnimationUtils.loadAnimation(MainApplication.getInstance(), R.anim.fade_in);
            homeUpView.setVisibility(View.VISIBLE);
            homeUpView.startAnimation(animation);
        } else {
            if (homeUpView.getVisibility() != View.VISIBLE) {
                return;
            }
            Animation animation = AnimationUtils.loadAnimation(MainApplication.getInstance(), R.anim.fade_out);
            homeUpView.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    homeUpView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Indexes loadedFolders and ignores indexes at or past its size. It resets paging the same way
     * a pull-to-refresh does.
     */
    public void selectFolder(int index) {
        Logger.debug(TAG, "setImageFolderSelected : " + index);
        if (index < loadedFolders.size()) {
            hasMore = true;
            recyclerView.loadMoreFinish(false, hasMore);
            currentFolderPath = loadedFolders.get(index).path;
            pageNumber = 0;
            imagePicker.setCurrentFolderPosition(0);
            loadImages();
        }
    }

    public void setFolderListener(FolderChangeListener listener) {
        this.folderListener = listener;
    }

    /**
     * Receives the full folder list and the display name of the selected folder;
     * onImageFoldersLoaded passes null when no launch folder applies.
     */
    public interface FolderChangeListener {
        void onFoldersChanged(List<ImageFolder> folders, String path);
    }

    /**
     * Holds the fragment through a WeakReference so a queued delayed message does not keep it
     * alive. Once the reference is cleared, messages are ignored.
     */
    public static class MainHandler extends Handler {

        public final WeakReference<ImageGridFragment> activityRef;

        public MainHandler(ImageGridFragment activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ImageGridFragment activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_HIDE_HOME_UP:
                        //隐藏回到顶部控件
                        activity.setHomeUpVisible(false);
                        break;
                }
            }
        }
    }

}
