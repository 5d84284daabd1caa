/*
 * Shows the device's images as a three-column grid that pages in more images on scroll, with
 * pull-to-refresh, a folder choice, multi-select and cached advertising. Loading runs in two
 * passes through loadImages: first an ImageFolderLoader scan of folders reports to
 * onImageFoldersLoaded, which settles the launch folder and calls loadImages again; later passes
 * load one page of the current folder and report to onImagesLoaded. That method merges the page
 * into loadedFolders and hands the first folder's images to the adapter. The page, hasMore,
 * loadingMore, clearList and currentFolderPath fields are shared by the refresh, load-more,
 * folder-selection and reload paths, and each path resets them before calling loadImages. The
 * privacy consent and storage permission gate the first load.
 */
package com.melvivo.baimiao.ui.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.RecyclerView;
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

import com.google.gson.Gson;
import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageFolderAbandon;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;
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
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.ImageFolderLoader;
import unnamed.ImagePicker;
import unnamed.PrefsHelper;
import unnamed.Logger;
import unnamed.DensityUtils;
import unnamed.RequestBuilder;
import unnamed.GridSpacingDecoration;
import unnamed.AppUtils;
import unnamed.FolderReloadEvent;
import unnamed.NetworkStateEvent;
import unnamed.ClickUtils;
import unnamed.ImageResultHolder;
import unnamed.ImageGridAdapter;
import org.greenrobot.eventbus.EventBus;

public class MainFragment extends BaseFragment implements ImageFolderLoader.ImageLoadListener,
        ImageGridAdapter.ItemClickListener, ImagePicker.PickerListener, View.OnClickListener {

    /**
     * Request codes for permissions and activities, plus the one message code the handler acts on.
     */
    public static final int REQUEST_STORAGE_PERMISSION = 1;
    public static final int REQUEST_CAMERA_PERMISSION = 0x2;
    public static final int MSG_HIDE_HOME_UP = 0x3;
    public static final int REQUEST_MULTI_SELECT = 0x4;

    public FullyGridLayoutManager layoutManager;
    public SwipeRefreshLayout refreshLayout;
    public SwipeMenuRecyclerView recyclerView;
    public Button noStorageButton;
    public RelativeLayout noStorageLayout;
    public ImageView homeUpView;
    public SquareFrameLayout multiSelectLayout;
    public TextView selectedCountText;
    public PopupWindow multiSelectPopup;

    public View rootView;
    public List<ImageFolder> loadedFolders;

    /**
     * Picks the loadImages mode: false makes the next load scan folders, true loads a page of
     * currentFolderPath.
     */
    public boolean hasLoadedFolders = false;
    /**
     * Set from page in loadImages and handed to the adapter in onImagesLoaded; true means the new
     * images replace the grid rather than extend it.
     */
    public boolean clearList = false;
    public boolean isVisibleToUser = false;
    public boolean hasAdvertising = false;
    public int page = 0;
    /**
     * "/" or null means no specific folder has been chosen yet, which is what lets the launch
     * folder take over once in loadImages.
     */
    public String currentFolderPath = "/";
    /**
     * Folder list read from the cache; a current folder found in it blocks the launch-folder
     * redirect.
     */
    public ImageFolderAbandon imageFolderAbandon = null;

    public boolean showSettingMain = false;
    public ImageGridAdapter mAdapter;
    public List<ImageFolder> imageFolders;
    public ImagePicker imagePicker;
    public FolderSelectListener folderSelectListener;
    /**
     * Folder from the launch setting, or "/" when that setting is empty or not a directory;
     * launchPending makes the redirect to it happen at most once.
     */
    public String launchPath = "/";
    public boolean launchPending = true;

    /**
     * Delayed hide messages for the scroll-to-top button are posted here by the scroll listener in
     * onCreateView.
     */
    public final MainFragmentHandler messageHandler = new MainFragmentHandler(this);

    /**
     * Holds the fragment only through a WeakReference, so a delayed message still queued does not
     * keep the fragment reachable; once the fragment is gone the message is dropped.
     */
    public static class MainFragmentHandler extends Handler {

        public final WeakReference<MainFragment> mFragment;

        public MainFragmentHandler(MainFragment fragment) {
            this.mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MainFragment fragment = mFragment.get();
            // Only MSG_HIDE_HOME_UP is acted on; messages with any other code, including those
            // from requests started with this handler, are ignored here.
            if(fragment != null && msg.what == MSG_HIDE_HOME_UP) {
                fragment.animateHomeUp(false);
            }
        }
    }

    /**
     * Fades the scroll-to-top button in or out. Showing only starts from GONE and hiding only from
     * VISIBLE, so repeated calls in the same direction do not restart the animation.
     */
    private void animateHomeUp(boolean show) {
        if(show) {
            if(homeUpView.getVisibility() != View.GONE) {
                return;
            }

            Animation fadeIn = AnimationUtils.loadAnimation(MainApplication.getInstance(), R.anim.fade_in);
            homeUpView.setVisibility(View.VISIBLE);
            homeUpView.startAnimation(fadeIn);
        } else {
            if(homeUpView.getVisibility() != View.VISIBLE) {
                return;
            }

            Animation fadeOut = AnimationUtils.loadAnimation(MainApplication.getInstance(), R.anim.fade_out);
            homeUpView.startAnimation(fadeOut);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view stays VISIBLE while the fade-out runs and becomes GONE only when it
                    // ends.
                    homeUpView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    public SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Without storage permission the spinner is stopped at once and the permission prompt
            // is shown instead of loading.
            if(checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Refresh restarts paging at page 0 of the current folder and reopens load-more,
                // so an earlier end-of-list state does not block later pages.
                hasMore = true;
                recyclerView.loadMoreFinish(false, true);
                page = 0;
                imagePicker.setCurrentPosition(0);
                loadImages();
            } else {
                refreshLayout.setRefreshing(false);
                noStorageLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    public boolean loadingMore = false;
    public boolean hasMore = true;

    public SwipeMenuRecyclerView.LoadMoreListener loadMoreListener
            = new SwipeMenuRecyclerView.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            Logger.i(TAG, "onLoadMore... ...");
            // loadingMore blocks overlapping loads until onImagesLoaded clears it; hasMore stays
            // false after a page comes back empty, until a refresh or folder change resets it.
            if(!loadingMore && hasMore) {
                loadingMore = true;
                page++;
                loadImages();
            }

        }
    };


    /**
     * Reads cached advertising JSON, keeps only the entries for the list placement after filtering
     * by VIP status, and passes them to the adapter. It sets hasAdvertising to whether any remain
     * and reports the shown ids to the server. It returns early, leaving hasAdvertising unchanged,
     * when there is no activity, no cache or nothing parsed.
     */
    private void loadAdvertising() {
        Logger.i(TAG, "loadAdvertising...");
        if(getActivity() == null) {
            return;
        }
        String json = ClickUtils.readCache(getActivity(), "data_advertising");
        if(AppUtils.isEmpty(json)) {
            return;
        }

        AdvertisingInfo advertisingInfo = new Gson().fromJson(json, AdvertisingInfo.class);
        if(advertisingInfo == null) {
            return;
        }

        // The VIP flag is true only for a logged-in user whose info has a non-null VIP value.
        advertisingInfo.setValue(advertisingInfo.filterAdType(
                advertisingInfo.getValue(),
                application.isLogin() && application.getUserInfo().getVip() != null,
                "AD_INDEX_LIST"));

        // The adapter receives the filtered info even when it is empty.
        if(mAdapter != null) {
            mAdapter.setAdvertisingInfo(advertisingInfo);
        }

        if(advertisingInfo.getValue().size() > 0) {
            hasAdvertising = true;
            List<Advertising> advertisingList = advertisingInfo.getValue();

            // Ids are joined with commas and the trailing comma removed: ids 3 and 7 give "3,7,"
            // then "3,7", sent as the fragment "adIds":"3,7".
            StringBuilder result = new StringBuilder();
            for (Advertising advertising : advertisingList) {
                result.append(advertising.getId()).append(",");
            }

            String ids = "";
            if(result.length() > 0) {
                ids = result.toString().substring(0, result.length() - 1);
            }

            if(ids.length() > 0) {
                String before = "\"adIds\":\"" + ids + "\"";
                startRequest(messageHandler, "api/advertising/viewAd",
                        RequestBuilder.build(getActivity(), before));
            }

        } else {
            hasAdvertising = false;
        }

    }

    /**
     * Starts an ImageFolderLoader in one of two modes, chosen by hasLoadedFolders. Results come
     * back through the ImageLoadListener callbacks of this class. Before that, it may switch
     * currentFolderPath to the launch folder.
     */
    private void loadImages() {
        if(page == 0) {
            clearList = true;
        } else {
            clearList = false;
        }

        // True when the current folder path appears in the cached folder list; it then keeps the
        // launch-folder redirect from running.
        boolean hasItem = false;
        if(imageFolderAbandon != null) {
            for (ImageFolder folder : imageFolderAbandon.getImageFolders()) {
                if (folder.path.equals(currentFolderPath)) {
                    hasItem = true;
                }
            }
        }

        Logger.i(TAG, "onLoadMore... ... : " + page
                + " , currentFolderPath : " + currentFolderPath
                + " , launchPath : " + launchPath
                + " , hasLoadFolder : " + hasLoadedFolders
                + " , " + launchPending);

        // The redirect needs four things: no folder chosen yet, a real launch folder, the one-time
        // flag still set, and the current path absent from the cached list. It tells the listener
        // the launch folder's last path segment and clears launchPending so it never runs again.
        if((currentFolderPath == null || currentFolderPath.equals("/"))
                && !"/".equals(launchPath)
                && launchPending && !hasItem) {
            if(folderSelectListener != null) {
                folderSelectListener.onFolderSelected(imageFolders, AppUtils.getLastPathSegment(launchPath));
            }
            currentFolderPath = launchPath;
            launchPending = false;
        }

        if(hasLoadedFolders) {
            // A page load of the current folder; the folder scan below ignores page and path, and
            // its callback calls loadImages again.
            new ImageFolderLoader(getActivity(), false, page, currentFolderPath, imageFolderAbandon, this);
        } else {
            new ImageFolderLoader(getActivity(), true, 0, null, imageFolderAbandon, this);
        }
    }

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    /**
     * Shows the consent dialog. Agreeing stores consent and starts the app's services. Any other
     * answer stores refusal but leaves the shown flag unset, so the dialog appears again the next
     * time the view is created.
     */
    private void showPrivacyDialog() {
        ClickUtils.showDialog(getActivity(),
                "隐私政策提示",
                "根据相关法律法规要求，我们更新完善了" + "<a href='" + "https://docs.example/terms.html" + "'>" + "《用户协议》" + "</a>和"
                        + "<a href='" + "https://docs.example/privacy.html" + "'>" + "《隐私政策》" + "</a>，"
                        + "建议您继续使用前先仔细阅读相关内容。" + "<br><br>" + "如果您后续要继续查看，"
                        + "可以到白描的设置页面，关于白描里找到以上两个文件的链接。",
                null, 2,
                getResources().getString(R.string.button_agree),
                getResources().getString(R.string.button_deny), new Handler() {
                    @Override
                    public void dispatchMessage(Message message) {
                        if(message.what == 1) {
                            acceptPrivacyAndStartServices();
                        } else {
                            PrefsHelper.putBoolean("com.melvivo.baimiao.app_privacy_aggree", false);
                        }
                    }
                });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles any result code from the multi-document screen, but only when data is returned.
        // The picker goes back to multi mode with a 50-image cap, and the grid shows the returned
        // images.
        if (requestCode == REQUEST_MULTI_SELECT) {
            if (data != null) {
                ImageFolder imageFolder = (ImageFolder) data.getSerializableExtra("imageFolder");

                // Both branches clear the selection and reset multi mode and the cap; the first
                // also takes the picker singleton when none is held.
                if (imagePicker == null) {
                    imagePicker = ImagePicker.getInstance();
                    imagePicker.clearSelection();
                    imagePicker.setMultiMode(true);
                    imagePicker.setMaxCount(50);
                } else {
                    imagePicker.clearSelection();
                    imagePicker.setMultiMode(true);
                    imagePicker.setMaxCount(50);
                }

                imagePicker.setImages(imageFolder.images);
                mAdapter.setImages(imageFolder.images);
                mAdapter.notifyDataSetChanged();

                // The count shown is the number of images returned, and the same number fills the
                // accessibility description.
                int selected = imageFolder.images.size();
                multiSelectLayout.setVisibility(View.VISIBLE);
                selectedCountText.setText(selected + "");
                multiSelectLayout.setContentDescription(String.format(getActivity()
                        .getString(R.string.talkback_string_selected_images), selected));
            }
        }
    }

    @Override
    public void onClick(View view) {
        // An open multi-select popup is closed on every click before the fast-click check, so even
        // a rapid repeat click still closes it.
        if(multiSelectPopup != null && multiSelectPopup.isShowing()) {
            multiSelectPopup.dismiss();
        }
        if(ClickUtils.isFastClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.home_up_iv:
                recyclerView.smoothScrollToPosition(0);
                break;
            case R.id.no_storage_bt:
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_STORAGE_PERMISSION);
                break;
            case R.id.multi_select_fl:
                // Wraps the current selection in a new folder and opens the multi-document screen
                // for a result, which returns to onActivityResult.
                ImageFolder folder = new ImageFolder();
                folder.images = imagePicker.getSelectedImages();
                Intent intent = new Intent(getActivity(), MultiDocumentProcessActivity.class);
                intent.putExtra("imageFolder", (Parcelable) folder);
                intent.putExtra("isProcessedDocument", false);
                startActivityForResult(intent, REQUEST_MULTI_SELECT);
                break;
            // Comes from the popup's cancel item; it leaves multi mode, clears the selection and
            // hides the selection bar.
            case R.id.multi_select_cancel:
                if(imagePicker.isMultiMode()) {
                    imagePicker.setMultiMode(false);
                    imagePicker.clearSelection();
                    mAdapter.notifyDataSetChanged();
                    multiSelectLayout.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // The picker is a shared singleton, so it is reset and this fragment is registered as its
        // listener before the grid uses it.
        imagePicker = ImagePicker.getInstance();
        imagePicker.reset();
        imagePicker.setPickerListener(this);
        imagePicker.setMultiMode(false);
        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        homeUpView = rootView.findViewById(R.id.home_up_iv);
        recyclerView = rootView.findViewById(R.id.recycler);
        multiSelectLayout = rootView.findViewById(R.id.multi_select_fl);
        selectedCountText = rootView.findViewById(R.id.multi_select_text);
        noStorageLayout = rootView.findViewById(R.id.no_storage_ll);
        noStorageButton = rootView.findViewById(R.id.no_storage_bt);
        multiSelectLayout.setOnClickListener(this);
        homeUpView.setOnClickListener(this);
        noStorageButton.setOnClickListener(this);
        mAdapter = new ImageGridAdapter(getActivity(), null);
        mAdapter.setOnItemClickListener(this);
        layoutManager = new FullyGridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);

        // Three columns with 6 dp spacing, matching the column count given to the layout manager.
        int spacingInPixels = AppUtils.dpToPx(getActivity(), 6.0F);
        recyclerView.addItemDecoration(new GridSpacingDecoration(3,
                spacingInPixels, true));

        recyclerView.useDefaultLoadMore();
        recyclerView.setLoadMoreListener(loadMoreListener);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary_light);
        refreshLayout.setOnRefreshListener(refreshListener);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Scrolling shows the scroll-to-top button and cancels any pending hide. Stopping
                // queues a hide 2000 ms later, so the button fades two seconds after the last
                // scroll.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        messageHandler.sendEmptyMessageDelayed(MSG_HIDE_HOME_UP, 2000);
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        messageHandler.removeMessages(MSG_HIDE_HOME_UP);
                        animateHomeUp(true);
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        onImageSelected(0, null, false);
        multiSelectLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showMultiSelectPopup(view);
                return true;
            }
        });

        // Saved setting value that onResume compares against; it is read only here.
        showSettingMain = PrefsHelper.getBoolean("data_setting_main_show", false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Detaches from the picker singleton so it stops calling back into a destroyed fragment.
        imagePicker.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onImageSelected(int position, ImageItem item, boolean isSelected) {

    }

    /**
     * Delivered on the main thread while the fragment is started. Any recognition result ends
     * multi mode, clears the selection and hides the selection bar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ImageResultHolder event) {
        Logger.i(TAG, "onMessageEvent RecognizeResultEvent... ...");
        if(imagePicker.isMultiMode()) {
            imagePicker.setMultiMode(false);
            imagePicker.clearSelection();
            mAdapter.notifyDataSetChanged();
            multiSelectLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Storage granted: loads images, records the grant and hides the prompt. Denied: stores
        // the storage-prompt flag as true, which onViewCreated reads to show the prompt layout
        // straight away when permission is still missing.
        if(requestCode == REQUEST_STORAGE_PERMISSION) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadImages();
                application.setStorageGranted(true);
                noStorageLayout.setVisibility(View.GONE);
            } else {
                PrefsHelper.putBoolean("com.melvivo.baimiao.app_storage_aggree", true);
                noStorageLayout.setVisibility(View.VISIBLE);
                showToast(R.string.no_storage_permission_toast);
            }
        } else if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // After a camera grant it opens the camera with request code 1001; after a denial it
            // shows a toast and the prompt layout.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                noStorageLayout.setVisibility(View.GONE);
                imagePicker.takePhoto(getActivity(), 1001);
            } else {
                showToast("权限被禁止，无法打开相机");
                noStorageLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TAG = MainFragment.class.getSimpleName();

        // Only acts when the fragment is the visible page. When ad presence changed, it refreshes
        // the grid with the current setting. Otherwise it refreshes only if the setting differs
        // from the value read in onCreateView.
        if(isVisibleToUser) {
            boolean lastHasAd = hasAdvertising;
            loadAdvertising();
            if(mAdapter != null && lastHasAd != hasAdvertising) {
                boolean showSetting = PrefsHelper.getBoolean(
                        "data_setting_main_show", false);
                mAdapter.setShowSetting(showSetting);
                mAdapter.notifyDataSetChanged();
            } else if (mAdapter != null) {
                boolean showSetting = PrefsHelper.getBoolean(
                        "data_setting_main_show", false);
                if(showSetting != showSettingMain) {
                    mAdapter.setShowSetting(showSetting);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered between onStart and onStop, so the subscriber methods receive events only
        // while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores the cached folder list before the first load so loadImages can check the
        // current path against it.
        String json = ClickUtils.readCache(getActivity(), "data_abandon_folder");
        if(!AppUtils.isEmpty(json)) {
            imageFolderAbandon = new Gson().fromJson(json, ImageFolderAbandon.class);
            Logger.i(TAG, "imageFolderAbandon : " + imageFolderAbandon.toString());
        }

        // The privacy-shown flag defaults to false, so the first launch always gets the dialog.
        // After that, consent defaults to true, and storage permission decides whether to load or
        // to show the prompt.
        boolean isFirst = PrefsHelper.getBoolean("com.melvivo.baimiao.app_privacy", false);
        if(!isFirst) {
            showPrivacyDialog();
        } else {
            boolean isAccept = PrefsHelper.getBoolean("com.melvivo.baimiao.app_privacy_aggree", true);
            if(isAccept) {
                application.init();
            }

            if(checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                noStorageLayout.setVisibility(View.GONE);
                loadImages();
                application.setStorageGranted(true);
            } else {
                Logger.d(TAG, "SPHelper.getBoolean(Constants.APP_STORAGE_AGGREE, false) : "
                        + (PrefsHelper.getBoolean("com.melvivo.baimiao.app_storage_aggree", false) ? 1 : 0));
                if(PrefsHelper.getBoolean("com.melvivo.baimiao.app_storage_aggree", false)) {
                    noStorageLayout.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * Stores visibility for onResume and reloads the ads when the page becomes visible, refreshing
     * the grid only if ad presence changed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logger.i(TAG, "isVisibleToUser : " + isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        if(isVisibleToUser) {
            boolean lastHasAd = hasAdvertising;
            loadAdvertising();
            if(mAdapter != null && lastHasAd != hasAdvertising) {
                mAdapter.notifyDataSetChanged();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Stores both consent flags, initialises the application and loads images if storage is
     * already granted. It then starts the three services and posts a connected network event for
     * other subscribers.
     */
    private void acceptPrivacyAndStartServices() {
        PrefsHelper.putBoolean("com.melvivo.baimiao.app_privacy_aggree", true);
        PrefsHelper.putBoolean("com.melvivo.baimiao.app_privacy", true);
        application.init();
        if(checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            application.setStorageGranted(true);
            loadImages();
        }

        // 启动额外的服务
        Intent baseService = new Intent(getActivity(), BaseService.class);
        baseService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startService(baseService);

        Intent baseService2 = new Intent(getActivity(), RecognizeService.class);
        baseService2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startService(baseService2);

        Intent baseService3 = new Intent(getActivity(), ScreenCaptureService.class);
        getActivity().startService(baseService3);
        EventBus.getDefault().post(new NetworkStateEvent(NetworkInfo.State.CONNECTED));
    }

    @Override
    public void onImageItemClick(View view, ImageItem item, int position) {
        if(multiSelectPopup != null && multiSelectPopup.isShowing()) {
            multiSelectPopup.dismiss();
        }
        Logger.i(TAG, "onImageItemClick 1 : " + position);
        // In multi mode a click only refreshes the bar: a selection count of zero leaves multi
        // mode and hides the bar, any other count updates the number and the accessibility text.
        if(imagePicker.isMultiMode()) {
            int selected = imagePicker.getSelectedImages().size();
            if(selected == 0) {
                imagePicker.setMultiMode(false);
                imagePicker.clearSelection();
                multiSelectLayout.setVisibility(View.GONE);
            } else {
                selectedCountText.setText(selected + "");
                multiSelectLayout.setContentDescription(String.format(getActivity()
                        .getString(R.string.talkback_string_selected_images), selected));
            }
        } else {
            imagePicker.clearSelection();
            // With no user info, a launch broadcast is sent first; the image still opens below.
            if(application.getUserInfo() == null) {
                Intent i = new Intent();
                i.setAction("com.melvivo.baimiao.app_launch");
                getActivity().sendBroadcast(i);
            }
            // Marks the tapped image selected and opens the crop-and-recognise screen with it;
            // nothing opens while the picker holds no images.
            if(imagePicker.getImages() != null && imagePicker.getImages().size() != 0) {
                imagePicker.selectItem(position, imagePicker.getImages().get(position), true);
                //触发选择图片事件
                Intent intent = new Intent(getActivity(), ImageCropperAndRecognizeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("imageItem", (Serializable) imagePicker.getImages().get(position));
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
        }
    }

    @Override
    public void onImageItemLongClick(View view, ImageItem item, int position) {
        if(multiSelectPopup != null && multiSelectPopup.isShowing()) {
            multiSelectPopup.dismiss();
        }
        // Mirrors the picker's multi mode after a long press: the bar shows the current count in
        // multi mode and is hidden otherwise.
        if(imagePicker.isMultiMode()) {
            multiSelectLayout.setVisibility(View.VISIBLE);
            selectedCountText.setText(imagePicker.getSelectedImages().size() + "");
        } else {
            multiSelectLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after the folder scan. It stores the folders, switches loadImages to page mode and
     * resolves the launch folder. It then tells the listener and starts the first page load.
     */
    @Override
    public void onImageFoldersLoaded(List<ImageFolder> images) {
        Logger.i(TAG, "onImageFoldersLoaded Main : " + images.toString());
        imageFolders = images;
        hasLoadedFolders = true;

        boolean valid = true;
        launchPath = PrefsHelper.getString("data_setting_launch_folder", (String) null);
        Logger.i(TAG, "launchPath : " + launchPath);
        // The saved launch folder counts only if it is non-empty and still a directory; a deleted
        // folder, for example, makes isDirectory false and falls back to "/".
        if(!AppUtils.isEmpty(launchPath)) {
            File file = new File(launchPath);
            if(!file.isDirectory()) {
                valid = false;
            }
        } else {
            valid = false;
        }

        if(!valid) {
            launchPath = "/";
        }

        if(folderSelectListener != null) {
            String folder = null;
            // The listener gets null for the root, or otherwise only the last path segment of the
            // launch folder.
            if(launchPath != null && !"/".equals(launchPath)) {
                folder = AppUtils.getLastPathSegment(launchPath);
            }
            folderSelectListener.onFolderSelected(images, folder);
        }
        loadImages();
    }

    @Override
    public void onImagesLoaded(List<ImageFolder> folders) {
        refreshLayout.setRefreshing(false);
        // The adapter's item count before this page is applied is passed to updateImages with
        // clearList.
        int mCurrentPicSize = mAdapter.getItemCount();
        Logger.i(TAG, "onImagesLoaded Main : " + mAdapter.getItemCount());
        // Page 0 replaces the folder list, scrolls to the top and reloads ads. An empty later page
        // ends paging. Other pages merge by path: with A holding 30 images, a page of A(30) and
        // B(5) makes A 60 and appends B.
        if(page == 0) {
            loadedFolders = folders;
            recyclerView.smoothScrollToPosition(0);
            loadAdvertising();
        } else if(folders.size() == 0) {
            hasMore = false;
        } else {
            for (ImageFolder folder : folders) {
                int position = indexOfFolder(folder);
                Logger.i(TAG, "position : " + position);
                if(position > -1) {
                    loadedFolders.get(position).images.addAll(folder.images);
                } else {
                    loadedFolders.add(folder);
                }
            }
        }

        Logger.i(TAG, "mImageFolders : " + mAdapter.getItemCount() + " , " + loadedFolders.size());
        // The picker gets all loaded folders, but the grid shows only the first folder's images,
        // or nothing when there are none.
        imagePicker.setImages(loadedFolders);
        imagePicker.setCurrentPosition(0);
        if(loadedFolders.size() == 0) {
            mAdapter.updateImages(null, mCurrentPicSize, clearList);
        } else {
            mAdapter.updateImages(loadedFolders.get(0).images, mCurrentPicSize, clearList);
        }
        // Reports whether more pages may follow and clears loadingMore so the next load-more
        // request is accepted.
        recyclerView.loadMoreFinish(false, hasMore);
        loadingMore = false;
    }

    /**
     * Linear search of loadedFolders by path, returning the first match or -1 when the list is
     * null, empty or has no match.
     */
    private int indexOfFolder(ImageFolder folder) {
        int jIndex = -1;
        int mImageFolderSize = 0;
        if(loadedFolders != null) {
            mImageFolderSize = loadedFolders.size();
        }
        if(mImageFolderSize == 0) {
            return jIndex;
        }

        for (int i = 0; i < mImageFolderSize; i++){
            if(loadedFolders.get(i).path.equals(folder.path)) {
                jIndex = i;
                break;
            }
        }
        return jIndex;
    }

    /**
     * Switches the grid to the folder at this index of the scanned list and restarts paging from
     * page 0; an index at or past the list size is ignored.
     */
    public void selectFolder(int position) {
        Logger.i(TAG, "setImageFolderSelected : " + position);
        if(position < imageFolders.size()){
            hasMore = true;
            recyclerView.loadMoreFinish(false, true);
            currentFolderPath = imageFolders.get(position).path;
            page = 0;
            imagePicker.setCurrentPosition(0);
            loadImages();
        }
    }

    public void setFolderSelectListener(FolderSelectListener folderSelectListener) {
        this.folderSelectListener = folderSelectListener;
    }

    public interface FolderSelectListener {
        void onFolderSelected(List<ImageFolder> imageFolders, String folderName);
    }

    /**
     * Closes the multi-select popup if it is showing and returns true only in that case, so a
     * caller can tell whether a popup was closed.
     */
    public boolean dismissMultiSelectPopup() {
        if(multiSelectPopup != null && multiSelectPopup.isShowing()) {
            multiSelectPopup.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Builds a new popup on each long press, replacing the stored reference. It is 90×50 dp and
     * centred over the anchor: an anchor 120 px wide with a popup 180 px wide gives offsetX (120 −
     * 180) / 2 = −30.
     */
    private void showMultiSelectPopup(View anchor) {
        View contentView = getLayoutInflater().inflate(R.layout.ui_main_multi_selected_pop, null);
        TextView cancel = contentView.findViewById(R.id.multi_select_cancel);
        cancel.setOnClickListener(this);
        int width = AppUtils.dpToPx(getActivity(), 90);
        int height = AppUtils.dpToPx(getActivity(), 50);
        multiSelectPopup = new PopupWindow(contentView, width, height);
        int offsetX = (anchor.getWidth() - width) / 2;
        // On API 24 and later the popup is moved up by 90 dp from the anchor's bottom edge;
        // earlier versions drop it directly below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            multiSelectPopup.showAsDropDown(anchor, offsetX, -AppUtils.dpToPx(getActivity(), 90));
        } else {
            multiSelectPopup.showAsDropDown(anchor, offsetX, 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FolderReloadEvent event) {
        Logger.i(TAG, "onMessageEvent FolderReloadEvent... ...");
        launchPath = "/";

        String json = ClickUtils.readCache(getActivity(), "data_abandon_folder");
        if(!AppUtils.isEmpty(json)) {
            imageFolderAbandon = new Gson().fromJson(json, ImageFolderAbandon.class);
            Logger.i(TAG, "imageFolderAbandon : " + imageFolderAbandon.toString());
        }
        page = 0;
        clearList = true;
        currentFolderPath = null;
        hasLoadedFolders = false;
        loadImages();
    }

    @Override
    public void onAdvertisingClick(View v, Advertising advertising, int position) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("links", advertising.getUrl());
        intent.putExtra("adId", advertising.getId());
        intent.putExtra("title", "");
        startActivity(intent);
    }
}
