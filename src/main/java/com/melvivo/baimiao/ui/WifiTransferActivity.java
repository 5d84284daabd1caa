/*
 * Receives images over a local Wi-Fi or hotspot link, lists them in a three-column grid, and runs
 * batch text recognition, export and sharing on them. Network checks flow through
 * checkNetworkConnected or startIfWifiReady into checkIpAddress, then onIpReady and
 * updatePairInfo; updatePairInfo sends a pair-code request whose reply returns through WifiHandler
 * to processPairCode. EventBus events add, delete, reload or recognize images, and WebServiceEvent
 * posts tell WebService about the link and about the list and its recognition state. Most edits
 * reassign imageFolder.images = imageItems so both fields name one list. recognizeStatusMap,
 * rebuilt from recognition history, decides which images still need recognition.
 */
package com.melvivo.baimiao.ui;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cc.prirelia.camera.document.CameraActivityDocument;
import cc.prirelia.camera.document.DocumentDetector;
import cc.prirelia.camera.domain.CameraImage;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.MainActivity;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.RecognizeHistoryInfo;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;
import com.melvivo.baimiao.domain.WifiApStatus;
import com.melvivo.baimiao.domain.WifiTransferPairInfo;
import com.melvivo.baimiao.event.WiFiApReceiver;
import cc.prirelia.camera.imageLoader.Glide4ImageLoader;
import com.melvivo.baimiao.ocr.OCR;
import com.melvivo.baimiao.service.BaseService;
import com.melvivo.baimiao.service.WebService;
import com.melvivo.baimiao.widget.FullyGridLayoutManager;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Pattern;

import me.pqpo.smartcropperlib.SmartCropper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.FileDeleteEvent;
import unnamed.ScanConfig;
import unnamed.WifiConnectionEvent;
import unnamed.SaveDirEvent;
import unnamed.FileNameComparator;
import unnamed.RecognizeAllEvent;
import unnamed.DeviceIdHelper;
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener;
import unnamed.BitmapOrientationUtils;
import unnamed.PrefsHelper;
import unnamed.ImageUtils;
import unnamed.Logger;
import androidx.core.content.ContextCompat;
import unnamed.ThreadPool;
import unnamed.RecognizeHistoryDao;
import androidx.core.app.ActivityCompat;
import unnamed.RequestBuilder;
import unnamed.ImagePicker;
import unnamed.NetworkUtils;
import unnamed.NetworkStateEvent;
import unnamed.ScanExportManager;
import org.greenrobot.eventbus.EventBus;
import unnamed.AppUtils;
import unnamed.ImageListEvent;
import unnamed.GridSpaceDecoration;
import unnamed.ImageResultHolder;
import unnamed.DocumentProcessAdapter;
import unnamed.ClickUtils;
import unnamed.WifiUtils;
import unnamed.WebServiceEvent;
import unnamed.FileAllDeleteEvent;

public class WifiTransferActivity extends BaseActivity implements View.OnClickListener, DocumentProcessAdapter.OnItemActionListener, DocumentDetector.DetectionListener {
    /**
     * Log tag for every Logger call here, including the static handler and crop task; it is also
     * the name passed to BaseService.register in onCreate.
     */
    public static final String TAG = WifiTransferActivity.class.getSimpleName();

    /**
     * The MSG_ codes go to WifiHandler and the REQUEST_ codes to startActivityForResult;
     * WifiHandler also uses the plain codes 1 and 2 for pair-code request replies, so the MSG_
     * values must stay clear of those two.
     */
    public static final int MSG_REFRESH_RECOGNIZE = 100;
    public static final int REQUEST_CROP_IMAGE = 101;
    public static final int REQUEST_CAMERA = 102;
    public static final int REQUEST_IMAGE_PICK = 103;
    public static final int MSG_CHECK_HOTSPOT = 104;
    public static final int REQUEST_PERMISSIONS = 105;
    public static final int MSG_CHECK_NETWORK = 106;

    /**
     * Intent extra read in onCreate; when true, camera and picker images go through corner
     * detection and CropImageTask before they are listed.
     */
    public static final String EXTRA_PROCESSED_DOCUMENT = "isProcessedDocument";

    /**
     * Maps a history full_image_key to its recognition status. updateRecognizeStatus clears and
     * refills it, and the quota checks, updateRecognizeStatus and startRecognize look up each
     * image by both path and originPath, treating status 2 as already recognized.
     */
    public HashMap<String, Integer> recognizeStatusMap = new HashMap<>();

    public ViewGroup rootContainer;
    public TextView ocrButton;

    public boolean isProcessedDocument = false;
    public boolean isPendingExport = false;

    /**
     * Folder model whose images list feeds the adapter and is sent to WebService in
     * postRecognizeState; onItemClick replaces it with a fresh folder that wraps the same list.
     */
    public ImageFolder imageFolder;
    /**
     * Result of the last RecognizeHistoryDao.queryByImages; it stays null until
     * refreshRecognizeHistory first runs, and updateRecognizeStatus and findHistoryItem read its
     * items.
     */
    public RecognizeHistoryInfo historyInfo;
    /**
     * Together with isRecognizeDone, this forms the state postRecognizeState sends: running and
     * not done gives 1, done gives 2, anything else gives 0.
     */
    public boolean isRecognizing = false;
    public boolean isRecognizeDone = false;

    /**
     * The most recent crop started by onDetectionSuccess; onDestroy cancels it if it is still
     * running.
     */
    public WifiTransferActivity.CropImageTask cropTask;

    public DocumentProcessAdapter recyclerAdapter;
    public SwipeRecyclerView recyclerView;

    public ArrayList<ImageItem> imageItems = new ArrayList<>();
    /**
     * Images that still count toward finishing a batch: the list size minus the long images not
     * yet recognized, compared in updateRecognizeStatus with the success and failure totals from
     * history.
     */
    public int remainingCount;

    public boolean canRecognize = true;
    /**
     * Image being detected or cropped; the background detection runnable and onDetectionSuccess
     * read it after the UI thread sets it.
     */
    public String currentImagePath;

    /**
     * The one open popup menu; touches, back presses, clicks and menu selections dismiss it first.
     */
    public PopupWindow popupWindow;

    /**
     * Four state panels; every place that changes them sets all four, leaving exactly one VISIBLE:
     * the image list, the no-Wi-Fi hint, the pairing panel, or the connected-but-empty panel.
     */
    public RelativeLayout listContainer;
    public LinearLayout notConnectedContainer;
    public LinearLayout connectedPairContainer;
    public LinearLayout pairLoadingContainer;
    public LinearLayout alreadyConnectedContainer;
    public TextView notConnectedInsText;
    public TextView pairCodeText;
    public TextView pairUrlText;
    public TextView pairIpText;
    public TextView pairInsText;
    public TextView alreadyConnectedInsText;

    /**
     * Kept from onCreateOptionsMenu so setMenuItemsVisible can toggle action_down; it stays null
     * until the menu is created, and setMenuItemsVisible checks for that.
     */
    public Menu optionsMenu;

    /**
     * Last address given to onIpReady; a repeat of the same address keeps pairInfo, while a new
     * one clears it so a fresh pair code is requested.
     */
    public String ipAddress;
    /**
     * Folder named by the last SaveDirEvent; onResume reloads it whenever it is non-blank.
     */
    public String folderPath;
    /**
     * Parsed pair-code reply; updatePairInfo reuses it only while its code is 0, otherwise it
     * sends a new request.
     */
    public WifiTransferPairInfo pairInfo;
    /**
     * Set by onIpReady and cleared by showNoWifiState; while false, WifiConnectionEvent is
     * ignored.
     */
    public boolean isIpReady = false;
    public boolean isWifiConnected = false;
    public boolean fromShortcut = false;

    /**
     * Last hotspot state from WifiApStatus events; isWiFiApConnected also queries WifiUtils
     * directly, so a missed event does not hide an active hotspot.
     */
    public boolean isWifiApEnabled = false;
    /**
     * Registered in onResume and unregistered in onPause under the same API 26 check, so register
     * and unregister calls stay paired.
     */
    public WiFiApReceiver wifiApReceiver = new WiFiApReceiver();

    /**
     * Key built from the exported images, handed to the PDF viewer in onPdfSaved as
     * exportFullImagePath.
     */
    public String pdfExportPath;

    /**
     * Created and configured on the first select-image click, then reused for later picks.
     */
    public ImagePicker imagePicker;

    /**
     * Shows the up arrow and a fixed title instead of a custom action bar view.
     */
    @Override
    public void initActionBar() {
        super.initActionBar();
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setDisplayShowHomeEnabled(true);
        getActionBarCompat().setDisplayShowCustomEnabled(false);

        getActionBarCompat().setTitle(R.string.wifi_transfer_title);
    }

    /**
     * A touch-down while the popup is open only dismisses it; returning false keeps the gesture
     * from reaching any view, so a tap meant to close the menu does not also press a button.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                return false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Handles three results: the camera capture, the crop/recognize screen, and the single-image
     * picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA) {
            // Camera settings are saved on both OK and cancel so the next capture reopens with the
            // same settings; the fallbacks match the defaults read when the camera is started.
            if ((resultCode == RESULT_OK || resultCode == RESULT_CANCELED)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    PrefsHelper.put("key_multiMode", data.getBooleanExtra("key_multiMode", false));
                    PrefsHelper.put("key_autoMode", data.getBooleanExtra("key_autoMode", true));
                    PrefsHelper.put("key_colorFilter", data.getIntExtra("key_colorFilter", 6));
                }
            }

            if (resultCode == RESULT_OK) {
                // With no signed-in user, a broadcast with the app launch action is sent before
                // the image is handled.
                if (app.getUserInfo() == null) {
                    Intent intent = new Intent();
                    intent.setAction("com.melvivo.baimiao.app_launch");
                    sendBroadcast(intent);
                }

                // Only the first captured image is used; an empty list shows an error toast and
                // stops.
                ArrayList<CameraImage> images = (ArrayList<CameraImage>) data.getSerializableExtra("mCameraImages");
                if (images.size() <= 0) {
                    showToastRes(R.string.intent_image_error);
                    return;
                }
                handleCameraResult(images.get(0), data);
            }
        } else if (requestCode == REQUEST_CROP_IMAGE && resultCode == RESULT_OK) {
            // The crop screen returns either the whole folder or a single edited item.
            ImageFolder temp = (ImageFolder) data.getSerializableExtra("imageFolder");

            if (temp == null || temp.images.size() <= 0) {
                ImageItem item = (ImageItem) data.getSerializableExtra("imageItem");

                if (item == null) {
                    return;
                }

                // Replaces the first list entry whose path equals either the returned item's
                // originPath or its path; if nothing matches, the list stays as it was.
                int size = imageItems.size();
                for (int i = 0; i < size; i++) {
                    ImageItem current = imageItems.get(i);
                    if (current.path.equals(item.originPath) || current.path.equals(item.path)) {
                        imageItems.set(i, item);
                        break;
                    }
                }
            } else {
                // A whole folder replaces the list outright, adopting the returned list object.
                imageItems = temp.images;
            }

            imageFolder.images = imageItems;
            refreshAdapter();
        } else if (requestCode == REQUEST_IMAGE_PICK && resultCode == 1004) {
            ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");

            if (images.size() == 0) {
                return;
            }

            ImageItem item = images.get(0);
            // New items take the current OCR language so later recognition uses it.
            item.recognizeLanguage = OCR.getInstance(this).getRecognizeLanguage();
            if (!isProcessedDocument) {
                imageItems.add(item);
                imageFolder.images = imageItems;
                recyclerAdapter.notifyItemInserted(imageFolder.images.size() -1);
                refreshAdapter();
            } else {
                // Detection needs a file path, so originPath is used when path is blank; the
                // detector reports back through onDetectionSuccess or onDetectionError because
                // this activity is its listener.
                currentImagePath = AppUtils.isBlank(item.path) ? item.originPath : item.path;
                Logger.info(TAG, "处理图片：" + currentImagePath);
                showLoading();
                // Detection runs on the thread pool, and the detector is re-initialized and
                // re-bound before each run.
                ThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        DocumentDetector.getInstance(WifiTransferActivity.this).initialize(getApplication());
                        DocumentDetector.getInstance(WifiTransferActivity.this).setListener(WifiTransferActivity.this);
                        ScanConfig config = ScanConfig.getInstance();
                        DocumentDetector.getInstance(WifiTransferActivity.this).detectCornersFromPath(currentImagePath, config.isSdkEnabled());
                    }
                });
            }
        }
    }

    /**
     * An open popup takes the first back press. Otherwise the screen goes back, reopens
     * MainActivity when launched from the shortcut, and posts the same WebServiceEvent that
     * showNoWifiState and onDestroy send.
     */
    @Override
    public void onBackPressed() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }

        super.onBackPressed();

        if (fromShortcut) {
            Intent intent = new Intent(WifiTransferActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

        EventBus.getDefault().post(new WebServiceEvent(true, false, null, 0));
        finish();
    }

    /**
     * Popup rows use this listener too, because showPopupMenu binds their views to it; the popup
     * is dismissed before the fast-click check, so even a throttled click closes it.
     */
    @Override
    public void onClick(View v) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        int id = v.getId();

        if (ClickUtils.isFastClick()) {
            return;
        }

        switch (id) {
            case R.id.control_order:
                if (isFolderEmpty()) {
                    return;
                }

                // Type 3 opens the sort menu, 120 dp wide.
                showPopupMenu(v, AppUtils.dpToPx(this, 120), 3);
                break;

            // The address and URL texts copy themselves to the clipboard on tap.
            case R.id.container_wifi_connected_pair_ip:
                copyText(pairIpText.getText().toString());
                showToastRes(R.string.action_recognize_result_copy);
                break;
            // All three instruction texts open the same help page in WebViewActivity.
            case R.id.container_wifi_connected_pair_ins:
            case R.id.container_wifi_not_connected_ins:
            case R.id.container_wifi_already_connected_ins:
                Intent intent = new Intent(WifiTransferActivity.this, WebViewActivity.class);
                intent.putExtra("links", "https://app.example/wifiintro.html");
                startActivity(intent);
                break;
            case R.id.container_wifi_connected_pair_url:
                copyText(pairUrlText.getText().toString());
                showToastRes(R.string.action_recognize_result_copy);
                break;
            case R.id.control_add:
                showPopupMenu(v, AppUtils.dpToPx(this, 120), 2);
                break;
            // Returns quietly when the signed-in user's remaining batch count is -100 or positive;
            // every other case, including no user, sends the VIP login broadcast.
            case R.id.multi_select_fl:
                if (app.getUserInfo() != null && (app.getUserInfo().getRecognize().getRemainBatch() == -100 || app.getUserInfo().getRecognize().getRemainBatch() > 0)) {
                    return;
                }

                sendVipLoginBroadcast();
                break;
            case R.id.mdp_add_picture_take_tv:
                // Below API 21 the camera starts with no extras; otherwise it gets the saved
                // filter and modes, plus type 0 for processed documents and 1 otherwise.
                if (Build.VERSION.SDK_INT < 21) {
                    startActivityForResult(new Intent(this, CameraActivityDocument.class), REQUEST_CAMERA);
                } else {
                    Intent captureIntent = new Intent(this, CameraActivityDocument.class);
                    captureIntent.putExtra("takePictureType", isProcessedDocument ? 0 : 1);
                    captureIntent.putExtra("takePictureMode", CameraActivityDocument.TAKE_PICTURE_MODE.SINGLE);
                    captureIntent.putExtra("key_colorFilter", PrefsHelper.getInt("key_colorFilter", 6));
                    captureIntent.putExtra("key_multiMode", PrefsHelper.getBoolean("key_multiMode", false));
                    captureIntent.putExtra("key_autoMode", PrefsHelper.getBoolean("key_autoMode", true));

                    startActivityForResult(captureIntent, REQUEST_CAMERA);
                }
                break;
            case R.id.mdp_add_picture_select_tv:
                // Picker set to one image with no crop and no camera tile, so REQUEST_IMAGE_PICK
                // always reads the first result item.
                if (imagePicker == null) {
                    imagePicker = ImagePicker.getInstance();
                    imagePicker.setImageLoader(new Glide4ImageLoader());   //设置图片加载器
                    imagePicker.setShowCamera(false);
                    imagePicker.setSelectLimit(1);

                    imagePicker.setCrop(false);        //是否裁剪,true为裁剪，false不裁剪
                }

                Intent intent1 = new Intent(this, ImageGridActivity.class);
                startActivityForResult(intent1, REQUEST_IMAGE_PICK);
                break;
            case R.id.control_ocr:
                if (isFolderEmpty()) {
                    return;
                }

                // Once a batch is done, the button opens the results screen with the folder
                // instead of recognizing again.
                if (isRecognizeDone) {
                    Intent intent2 = new Intent(WifiTransferActivity.this, RecognizeResult.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("imageFolder", imageFolder);
                    intent2.putExtras(bundle);
                    startActivity(intent2);
                    return;
                }

                // Quota gate: when a user exists and the add-one flag is set, checks are skipped.
                // Otherwise images not yet at status 2 are counted; more than one needs remaining
                // batch count -100 or above 0, and one or none needs remaining normal count the
                // same. For example, 3 images with 1 done gives count 2 and checks the batch
                // count.
                boolean addOneEnabled = PrefsHelper.getBoolean("tool_share_to_add_recognize_add_one", false);
                if (app.getUserInfo() == null || !addOneEnabled) {
                    if (app.getUserInfo() == null) {
                        sendVipLoginBroadcast();
                        return;
                    }

                    int count = 0;
                    for (ImageItem item : imageFolder.images) {
                        if (recognizeStatusMap.containsKey(item.path) && recognizeStatusMap.get(item.path) == 2) {
                            continue;
                        }

                        if (recognizeStatusMap.containsKey(item.originPath) && recognizeStatusMap.get(item.originPath) == 2) {
                            continue;
                        }

                        count++;
                    }

                    if (count > 1) {
                        if (app.getUserInfo().getRecognize().getRemainBatch() != -100 && app.getUserInfo().getRecognize().getRemainBatch() <= 0) {
                            sendVipLoginBroadcast();
                            return;
                        }
                    } else if (app.getUserInfo().getRecognize().getRemainNormal() != -100 && app.getUserInfo().getRecognize().getRemainNormal() <= 0) {
                        sendVipLoginBroadcast();
                        return;
                    }
                }

                // The add-one flag is cleared before starting, so it waives the quota check for
                // one start only.
                PrefsHelper.put("tool_share_to_add_recognize_add_one", false);
                startRecognize();
                break;
            case R.id.control_export:
                if (isFolderEmpty()) {
                    return;
                }

                // Type 5 opens the export menu, 160 dp wide.
                showPopupMenu(v, AppUtils.dpToPx(this, 160), 5);
                break;
            case R.id.mdp_export_pdf_tv:
                exportPdf();
                break;
            case R.id.mdp_export_album_tv:
                exportAlbum();
                break;
            case R.id.mdp_export_ocr_copy_tv:
                // Copies the joined text of the recognized images; an empty string is copied when
                // nothing is recognized.
                String text = collectResultText();
                copyText(text);
                showToastRes(R.string.action_recognize_result_copy);
                break;
            case R.id.mdp_export_ocr_copy_and_share_tv:
                String shareTxt = collectResultText();
                copyText(shareTxt);
                shareText(getResources().getString(R.string.action_share_to), getResources().getString(R.string.action_share), shareTxt);
                break;
            case R.id.mdp_share_all_tv:
                shareResults();
                break;
            case R.id.mdp_order_asc_file_tv:
                // File-name sort; true means ascending, matching the desc case below that passes
                // false.
                Collections.sort(imageItems, new FileNameComparator(true));
                refreshAdapter();
                break;
            case R.id.mdp_order_asc_tv:
                // Ascending by addTime, which is in seconds.
                Comparator<ImageItem> comparator = new Comparator<ImageItem>() {
                    @Override
                    public int compare(ImageItem left, ImageItem right) {
                        return Long.compare(left.addTime, right.addTime);
                    }
                };

                Collections.sort(imageItems, comparator);
                refreshAdapter();
                break;
            case R.id.mdp_order_desc_file_tv:
                Collections.sort(imageItems, new FileNameComparator(false));
                refreshAdapter();
                break;
            case R.id.mdp_order_desc_tv:
                // Descending by addTime, done by swapping the compare arguments of the ascending
                // comparator.
                Comparator<ImageItem> comparator1 = new Comparator<ImageItem>() {
                    @Override
                    public int compare(ImageItem left, ImageItem right) {
                        return Long.compare(right.addTime, left.addTime);
                    }
                };

                Collections.sort(imageItems, comparator1);
                refreshAdapter();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.pendingRefresh = true;
        super.onCreate(savedInstanceState);
        BaseService.register(this, TAG);

        setContentView(R.layout.activity_wifi_transfer);

        rootContainer = findViewById(R.id.container);
        ocrButton = findViewById(R.id.control_ocr);
        // The detector is set up once here, and each background detection run sets it up again.
        DocumentDetector.getInstance(this).initialize(getApplication());
        DocumentDetector.getInstance(this).setListener(this);

        isProcessedDocument = getIntent().getBooleanExtra(EXTRA_PROCESSED_DOCUMENT, false);
        findViewById(R.id.control_order).setOnClickListener(this);
        findViewById(R.id.control_add).setOnClickListener(this);
        findViewById(R.id.control_export).setOnClickListener(this);
        ocrButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // Long-press dragging is off; the move listener still reorders imageItems when the list
        // reports a move.
        recyclerView.setLongPressDragEnabled(false);
        recyclerView.setOnItemMoveListener(itemMoveCallback);

        listContainer = findViewById(R.id.container_list);
        notConnectedContainer = findViewById(R.id.container_wifi_not_connected);
        connectedPairContainer = findViewById(R.id.container_wifi_connected_pair);
        pairLoadingContainer = findViewById(R.id.container_wifi_connected_pair_loading_ll);
        alreadyConnectedContainer = findViewById(R.id.container_wifi_already_connected);
        notConnectedInsText = findViewById(R.id.container_wifi_not_connected_ins);
        pairCodeText = findViewById(R.id.container_wifi_connected_pair_code);
        pairUrlText = findViewById(R.id.container_wifi_connected_pair_url);
        pairIpText = findViewById(R.id.container_wifi_connected_pair_ip);
        pairInsText = findViewById(R.id.container_wifi_connected_pair_ins);
        alreadyConnectedInsText = findViewById(R.id.container_wifi_already_connected_ins);

        notConnectedInsText.setOnClickListener(this);
        pairUrlText.setOnClickListener(this);
        pairIpText.setOnClickListener(this);
        pairInsText.setOnClickListener(this);
        alreadyConnectedInsText.setOnClickListener(this);

        // The shortcut action marks the launch so onBackPressed reopens MainActivity.
        if ("com.melvivo.baimiao.shortcut.WIFI_TRANSFER".equals(getIntent().getAction())) {
            fromShortcut = true;
        }

        // On a fresh create the folder is new and empty; refreshAdapter then builds the adapter,
        // so recyclerView must already be found above.
        imageFolder = imageFolder == null ? new ImageFolder() : imageFolder;
        refreshAdapter();

        // From API 26 the service is started as a foreground service; below that, a plain start is
        // used.
        Intent intent = new Intent(this, WebService.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so setMenuItemsVisible can reach action_down, which stays hidden until a long press
        // turns on edit mode.
        optionsMenu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.multi_document_edit, menu);
        setMenuItemsVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Export callbacks stay attached while paused, so an export that ends then still shows its
        // result; they are detached once the screen is gone.
        ScanExportManager.getInstance().setListener(null);

        // Sends the same WebServiceEvent as onBackPressed and showNoWifiState.
        EventBus.getDefault().post(new WebServiceEvent(true, false, null, 0));

        // Cancels an unfinished crop; the task holds only a weak reference, so a later
        // onPostExecute would also stop if the activity is gone.
        if (cropTask != null && !cropTask.isCancelled()) {
            cropTask.cancel(true);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NetworkStateEvent event) {
        Logger.info(TAG, "onMessageEvent NetworkChangeEvent... ...");
        checkWifiState(event.getState());
    }

    /**
     * An open popup or a fast repeat click consumes the selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return true;
        }

        if (ClickUtils.isFastClick()) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_down:
                // Leaving edit mode rebinds all items with payload 1 instead of a full refresh.
                recyclerAdapter.setEditMode(false);
                setMenuItemsVisible(false);
                recyclerAdapter.notifyItemRangeChanged(0, imageItems.size(), 1);
                return true;
            case android.R.id.home:
                // Home calls the base back handler directly, so the shortcut relaunch and
                // WebServiceEvent in this class's onBackPressed do not run.
                super.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            unregisterReceiver(wifiApReceiver);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERMISSIONS) {
            handler.sendEmptyMessageDelayed(MSG_CHECK_HOTSPOT, 3000);
        }
    }

    /**
     * On each resume the web service is restarted if not running, the saved folder is reloaded,
     * the hotspot receiver is registered, and the network is checked.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The service is found by its class name string, so renaming the class would break this
        // check.
        if (!ClickUtils.isServiceRunning(this, "com.melvivo.baimiao.service.WebService")) {
            Intent webServiceIntent = new Intent(this, WebService.class);
            webServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(webServiceIntent);
            } else {
                startService(webServiceIntent);
            }
        }

        if (!AppUtils.isBlank(folderPath)) {
            // loadFolderImages skips files already in the list, so reloading on every resume adds
            // only new files.
            loadFolderImages();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            IntentFilter intentFilter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
            registerReceiver(wifiApReceiver, intentFilter);
        }

        Logger.info(TAG, "isWiFiApConnected : " + isWiFiApConnected());
        checkNetworkConnected();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Gaining focus schedules a hotspot check after 100 ms; losing focus removes pending
        // checks, which also ends the 3-second retry loop of startIfWifiReady while another window
        // is in front.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            handler.sendEmptyMessageDelayed(WifiTransferActivity.MSG_CHECK_HOTSPOT, 100);
        } else {
            handler.removeMessages(WifiTransferActivity.MSG_CHECK_HOTSPOT);
        }
    }

    @Override
    public void onDeleteClick(View view, ImageItem item, int position) {
        if (imageItems.size() <= position) {
            return;
        }

        imageItems.remove(position);
        deleteImageFiles(item);
        imageFolder.images = imageItems;
        refreshAdapter();
    }

    @Override
    public void onDeleteLongClick(View view, ImageItem item, int position) {
        if (imageItems.size() <= position) {
            return;
        }

        Logger.info(TAG, "onImageItemDeleteLongClick..." + position);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WifiConnectionEvent event) {
        if (isIpReady) {
            isWifiConnected = event.isConnected();
            if (isWifiConnected) {
                if (imageFolder.images.size() > 0) {
                    if (listContainer.getVisibility() != View.VISIBLE) {
                        listContainer.setVisibility(View.VISIBLE);
                        notConnectedContainer.setVisibility(View.GONE);
                        connectedPairContainer.setVisibility(View.GONE);
                        alreadyConnectedContainer.setVisibility(View.GONE);
                        handler.sendEmptyMessageDelayed(MSG_REFRESH_RECOGNIZE, 1000);
                    }
                } else {
                    listContainer.setVisibility(View.GONE);
                    notConnectedContainer.setVisibility(View.GONE);
                    connectedPairContainer.setVisibility(View.GONE);
                    alreadyConnectedContainer.setVisibility(View.VISIBLE);
                }
            } else {
                listContainer.setVisibility(View.GONE);
                notConnectedContainer.setVisibility(View.GONE);
                connectedPairContainer.setVisibility(View.VISIBLE);
                alreadyConnectedContainer.setVisibility(View.GONE);
                Logger.info(TAG, "新IP地址3");
                updatePairInfo();
            }
        }
    }

    @Override
    public void handleRecognizeResultEvent(ImageResultHolder event) {
        super.handleRecognizeResultEvent(event);
        Logger.info(TAG, "onMessageEvent RecognizeResultEvent... ...");

        if (!isRecognizing) {
            Logger.info(TAG, "onMessageEvent scan not start or has finished... ...");
            return;
        }

        refreshRecognizeHistory();
    }

    @Override
    public void onLongPress() {
        Logger.info(TAG, "onImageItemLongClick...");
        recyclerAdapter.setEditMode(true);
        setMenuItemsVisible(true);
        recyclerAdapter.notifyItemRangeChanged(0, imageItems.size(), 1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FileDeleteEvent event) {
        Logger.info(TAG, "onMessageEvent WifiTransferDeleteFileEvent... ...");

        if (isFolderEmpty()) {
            return;
        }

        for (ImageItem item : imageFolder.images) {
            if ((AppUtils.isBlank(item.originPath) ? item.path : item.originPath).equals(event.getFilePath())) {
                imageFolder.images.remove(item);
                deleteImageFiles(item);
                imageItems = imageFolder.images;
                refreshAdapter();
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FileAllDeleteEvent event) {
        Logger.info(TAG, "onMessageEvent WifiTransferDeleteAllFileEvent... ...");

        if (isFolderEmpty()) {
            return;
        }

        if (OCR.getInstance(this).isRecognizing()) {
            OCR.getInstance(this).release();
        }

        for (ImageItem item : imageFolder.images) {
            deleteImageFiles(item);
        }
        imageFolder.images.clear();
        imageItems = imageFolder.images;
        refreshAdapter();

        postRecognizeState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RecognizeAllEvent event) {
        Logger.info(TAG, "onMessageEvent WifiTransferRecognizeAllEvent... ...");

        if (isFolderEmpty()) {
            return;
        }

        if (isRecognizing || isRecognizeDone) {
            return;
        }

        boolean addOneEnabled = PrefsHelper.getBoolean("tool_share_to_add_recognize_add_one", false);
        if (app.getUserInfo() == null || !addOneEnabled) {
            if (app.getUserInfo() == null) {
                sendVipLoginBroadcast();
                return;
            }

            int count = 0;
            for (ImageItem item : imageFolder.images) {
                if (recognizeStatusMap.containsKey(item.path) && recognizeStatusMap.get(item.path) == 2) {
                    continue;
                }

                if (recognizeStatusMap.containsKey(item.originPath) && recognizeStatusMap.get(item.originPath) == 2) {
                    continue;
                }

                count++;
            }

            if (count > 1) {
                if (app.getUserInfo().getRecognize().getRemainBatch() != -100 && app.getUserInfo().getRecognize().getRemainBatch() <= 0 && !addOneEnabled) {
                    sendVipLoginBroadcast();
                    return;
                }
            } else if (app.getUserInfo() == null || app.getUserInfo().getRecognize().getRemainNormal() != -100 && app.getUserInfo().getRecognize().getRemainNormal() <= 0) {
                sendVipLoginBroadcast();
                return;
            }
        }

        PrefsHelper.put("tool_share_to_add_recognize_add_one", false);
        startRecognize();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SaveDirEvent event) {
        Logger.info(TAG, "onMessageEvent WifiTransferLoadFilesEvent... ..." + event.toString());
        folderPath = event.getFolderPath();
        loadFolderImages();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WifiApStatus event) {
        Logger.info(TAG, "onMessageEvent WifiApStatus... ..." + event.getStatus());
        isWifiApEnabled = event.getStatus() == 12 || event.getStatus() == 13;
    }

    /**
     * Holds the activity weakly so delayed messages do not keep a finished screen alive; messages
     * that arrive after the activity is collected are dropped. Codes 1 and 2 come from the
     * pair-code request, with the method name and body in the message data.
     */
    public static class WifiHandler extends Handler {
        public final WeakReference<WifiTransferActivity> activityRef;

        public WifiHandler(WifiTransferActivity activity) {
            activityRef = new WeakReference<WifiTransferActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WifiTransferActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case MSG_REFRESH_RECOGNIZE:
                    activity.refreshRecognizeHistory();
                    break;
                case MSG_CHECK_HOTSPOT:
                    activity.startIfWifiReady();
                    break;
                case MSG_CHECK_NETWORK:
                    activity.checkNetworkConnected();
                    break;
                case 1:
                    // request succeeded
                    String key = msg.getData().getString("method", "");
                    String data = msg.getData().getString("data");

                    if (key.equals("api/wifi_transfer/code")) {
                        activity.processPairCode(data);
                    }
                    break;
                case 2:
                    // request failed
                    String method = msg.getData().getString("method", "");

                    // A failed pair-code request starts the IP check again instead of showing an
                    // error.
                    if (method.equals("api/wifi_transfer/code")) {
                        activity.startIfWifiReady();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Looks up the IP only when the state is CONNECTED and the network type is 1 or a hotspot is
     * on; otherwise it re-runs the network check and shows the no-Wi-Fi panel.
     */
    private void checkWifiState(NetworkInfo.State state) {
        Logger.info(TAG, "checkWifiState : " + state.toString() + " , " + NetworkUtils.getNetworkType(this));
        if (state == NetworkInfo.State.CONNECTED && (NetworkUtils.getNetworkType(this) == 1 || isWiFiApConnected())) {
            checkIpAddress();
        } else {
            checkNetworkConnected();
            showNoWifiState();
        }
    }

    /**
     * Created with the other field initializers, before onCreate, so every method here can post to
     * it.
     */
    public final WifiTransferActivity.WifiHandler handler = new WifiTransferActivity.WifiHandler(this);

    /**
     * Polls every 3 seconds while no network is up, still checking the IP when a hotspot is on.
     * When a network is up but is neither Wi-Fi nor a hotspot, nothing is shown and no retry is
     * scheduled; checkIpAddress does not remove MSG_CHECK_NETWORK.
     */
    private void checkNetworkConnected() {
        Logger.info(TAG, "checkNetWorkConnected()...");

        if (NetworkUtils.isNetworkConnected(this)) {
            if (NetworkUtils.isWifiNetwork(this) || isWiFiApConnected()) {
                checkIpAddress();
            }
        } else {
            if (isWiFiApConnected()) {
                checkIpAddress();
            } else {
                showNoWifiState();
            }

            handler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, 3000);
        }
    }

    private void startIfWifiReady() {
        if (NetworkUtils.isWifiNetwork(this) || isWiFiApConnected()) {
            checkIpAddress();
        } else {
            // Keeps polling every 3 seconds until Wi-Fi or a hotspot appears. checkIpAddress
            // cancels this poll once an IP is found.
            showNoWifiState();
            handler.sendEmptyMessageDelayed(MSG_CHECK_HOTSPOT, 3000);
        }
    }

    private boolean isFolderEmpty() {
        return imageFolder.images.size() == 0;
    }

    private boolean isWiFiApConnected() {
        // True if the last WifiApStatus event said enabled or WifiUtils reports the hotspot on
        // now.
        return isWifiApEnabled || WifiUtils.isWifiApEnabled(this);
    }

    private void showNoWifiState() {
        // Clears isIpReady, so WifiConnectionEvent is ignored until onIpReady runs again.
        EventBus.getDefault().post(new WebServiceEvent(true, false, null, 0));
        isWifiConnected = false;
        isIpReady = false;
        listContainer.setVisibility(View.GONE);
        notConnectedContainer.setVisibility(View.VISIBLE);
        connectedPairContainer.setVisibility(View.GONE);
        alreadyConnectedContainer.setVisibility(View.GONE);
    }

    private void postRecognizeState() {
        int state;
        if (isRecognizing && !isRecognizeDone) {
            state = 1;
        } else if (isRecognizeDone) {
            state = 2;
        } else {
            state = 0;
        }

        // Sends the current folder and state to WebService; for example, a batch in progress gives
        // isRecognizing true and isRecognizeDone false, so state 1.
        EventBus.getDefault().post(new WebServiceEvent(false, false, imageFolder, state));
    }

    /**
     * Requires historyInfo to be loaded. It rebuilds recognizeStatusMap and counts status 2 as
     * success and status 3 as failure, then fills missing sizes by reading only the image bounds.
     * For example, 5 images with 1 long image not yet recognized give remainingCount 4; 3
     * successes and 1 failure equal 4, so the batch is done.
     */
    private void updateRecognizeStatus() {
        if (isFolderEmpty()) {
            return;
        }

        recognizeStatusMap.clear();
        int successCount = 0;
        int failCount = 0;

        for (RecognizeHistoryItem item : historyInfo.getItems()) {
            recognizeStatusMap.put(item.getFull_image_key(), item.getStatus());
            if (item.getStatus() == 2) {
                successCount++;
                continue;
            }

            if (item.getStatus() == 3) {
                failCount++;
            }
        }

        remainingCount = imageFolder.images.size();
        for (ImageItem item : imageFolder.images) {
            if (recognizeStatusMap.containsKey(item.path) && recognizeStatusMap.get(item.path) == 2) {
                continue;
            }

            if (recognizeStatusMap.containsKey(item.originPath) && recognizeStatusMap.get(item.originPath) == 2) {
                continue;
            }

            // Items without originPath use path and width/height; others use originPath and
            // originWidth/originHeight, the same pair the long-image check reads.
            if (AppUtils.isBlank(item.originPath) && (item.width == 0 || item.height == 0)) {
                // 获取图片信息
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(item.path, options);
                item.width = options.outWidth;
                item.height = options.outHeight;
            } else if (item.originWidth == 0 || item.originHeight == 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(item.originPath, options);
                item.originWidth = options.outWidth;
                item.originHeight = options.outHeight;
            }

            if (ImageUtils.isLongImage(AppUtils.isBlank(item.originPath) ? item.width : item.originWidth, AppUtils.isBlank(item.originPath) ? item.height : item.originHeight)) {
                remainingCount--;
            }
        }

        // When finished, controls are re-enabled and the button switches to the results label and
        // icon; otherwise its text depends on whether a batch is running.
        if (successCount + failCount == remainingCount) {
            isRecognizing = false;
            isRecognizeDone = true;
            setControlsEnabled(true);
            ocrButton.setText(R.string.multi_document_recognized_tip);
            ocrButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_batch_totext, 0, 0);
        } else {
            isRecognizeDone = false;
            if (isRecognizing) {
                setControlsEnabled(false);
                ocrButton.setText(R.string.multi_document_recognizing_tip);
                ocrButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_batch_ocr, 0, 0);
            } else {
                setControlsEnabled(true);
                ocrButton.setText(R.string.multi_document_text_ocr);
                ocrButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_batch_ocr, 0, 0);
            }
        }
    }

    /**
     * Export callbacks may arrive off the UI thread, so each one hops to the main thread before
     * touching dialogs or starting activities.
     */
    public ScanExportManager.ExportCallback exportCallback = new ScanExportManager.ExportCallback() {
        @Override
        public void onError(final String errorMsg) {
            ClickUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    showToast(errorMsg);
                }
            });
        }

        @Override
        public void onPdfSaved(final String path) {
            Logger.info(TAG, "onPdfExportSuccess : " + path);
            ClickUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    Intent intent = new Intent(WifiTransferActivity.this, FilePdfDisplayActivity.class);
                    intent.putExtra("path", path);
                    intent.putExtra("exportFullImagePath", pdfExportPath);
                    intent.putExtra("isPDF", true);
                    startActivity(intent);
                }
            });
        }

        @Override
        public void onImagesSaved(final String path) {
            ClickUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    showToast(String.format(getResources().getString(R.string.tip_image_save), path));
                }
            });
        }
    };

    /**
     * Merges a folder into the list, skipping files that no longer exist and files whose path, or
     * originPath when path is blank, is already listed. Sizes come from reading the image bounds
     * only, and addTime is the file's modified time in seconds, so the time sorts compare with
     * camera items.
     */
    private void loadFolderImages() {
        ArrayList<String> imageList = ImageUtils.listImagesInFolder(folderPath);
        Logger.info(TAG, "imageList : " + imageList.toString());
        imageFolder = imageFolder == null ? new ImageFolder() : imageFolder;
        imageFolder.name = AppUtils.getLastPathSegment(folderPath);
        imageFolder.path = folderPath;

        for (String item : imageList) {
            File file = new File(item);

            if (!file.exists()) {
                continue;
            }

            boolean isExisted = false;
            for (ImageItem image : imageFolder.images) {
                String path = AppUtils.isBlank(image.path) ? image.originPath : image.path;
                if (item.equals(path)) {
                    isExisted = true;
                    break;
                }
            }

            if (isExisted) {
                continue;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true; // 不读取像素数组到内存中，仅读取图片的信息
            BitmapFactory.decodeFile(item, options); // 读取图片信息
            int width = options.outWidth;
            int height = options.outHeight;

            ImageItem imageItem = new ImageItem();
            imageItem.name = AppUtils.getLastPathSegment(item);
            imageItem.path = item;
            imageItem.size = file.length();
            imageItem.width = width;
            imageItem.height = height;
            imageItem.mimeType = AppUtils.getFileExtension(file.getName());
            imageItem.addTime = file.lastModified() / 1000;
            imageItem.recognizeLanguage = OCR.getInstance(this).getRecognizeLanguage();
            imageItems.add(imageItem);
        }
        imageFolder.images = imageItems;
        refreshAdapter();
    }

    /**
     * The first call builds the adapter, three-column layout, spacing decoration and footer, then
     * schedules a history refresh after 1 s; later calls only swap in the list and refresh after
     * 300 ms. Pending refreshes are not removed, so quick repeated calls each run one.
     */
    private void refreshAdapter() {
        if (recyclerAdapter == null) {
            Logger.info(TAG, "mRecyclerAdapter == null");
            recyclerAdapter = new DocumentProcessAdapter(this, recyclerView, imageFolder.images);
            recyclerAdapter.setListener(this);
            recyclerView.setLayoutManager(new FullyGridLayoutManager(this, 3));
            recyclerView.addItemDecoration(new GridSpaceDecoration(3, 0, true));
            recyclerView.setAdapter(recyclerAdapter);
            recyclerView.loadMoreFinish(false, false);
            View footerView = getLayoutInflater().inflate(R.layout.ui_multi_document_process_rv_footer, recyclerView, false);
            recyclerView.addFooterView(footerView);
            handler.sendEmptyMessageDelayed(MSG_REFRESH_RECOGNIZE, 1000);
        } else {
            try {
                // Errors from setItems are only logged, so the scheduled history refresh still
                // runs.
                recyclerAdapter.setItems(imageFolder.images);
            } catch (Exception e) {
                Logger.logException(e);
            }
            handler.sendEmptyMessageDelayed(MSG_REFRESH_RECOGNIZE, 300);
        }
    }

    private void refreshRecognizeHistory() {
        // History is loaded for the current images and given to the adapter; the state is posted
        // before updateRecognizeStatus, which can change the flags and post again through
        // setControlsEnabled.
        historyInfo = RecognizeHistoryDao.getInstance(this).queryByImages(imageFolder.images);
        if (recyclerAdapter != null) {
            recyclerAdapter.setRecognizeHistoryInfo(historyInfo);
        }

        postRecognizeState();
        updateRecognizeStatus();
    }

    /**
     * Linear search returning the first item with an equal key, or null; it requires historyInfo
     * to be loaded.
     */
    private RecognizeHistoryItem findHistoryItem(String fullImageKey) {
        for (RecognizeHistoryItem item : historyInfo.getItems()) {
            String key = item.getFull_image_key();
            if (key.equals(fullImageKey)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Joins the edited text of status-2 items in list order, each followed by a blank line; items
     * are looked up by path only. For example, results "A" and "B" give "A\n\nB\n\n".
     */
    private String collectResultText() {
        StringBuilder builder = new StringBuilder();
        for (ImageItem item : imageItems) {
            RecognizeHistoryItem historyItem = findHistoryItem(item.path);
            if (historyItem != null && historyItem.getStatus() == 2) {
                builder.append(historyItem.getModified_result_string());
                builder.append("\n\n");
            }
        }
        return builder.toString();
    }

    /**
     * Moves by repeated adjacent swaps, so other items shift by one. For example, from 0 to 2:
     * swap(0,1) then swap(1,2) puts the first item at index 2. A target at or past the list end,
     * such as the footer, is refused.
     */
    public OnItemMoveListener itemMoveCallback = new OnItemMoveListener() {
        @Override
        public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
            int fromPosition = srcHolder.getAdapterPosition();
            int toPosition = targetHolder.getAdapterPosition();

            if (toPosition >= imageItems.size()) {
                return false;
            }

            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(imageItems, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(imageItems, i, i - 1);
                }
            }
            recyclerAdapter.notifyItemMoved(fromPosition, toPosition);
            postRecognizeState();
            return true;
        }

        @Override
        public void onItemDismiss(RecyclerView.ViewHolder holder) {
            int position = holder.getAdapterPosition();
            ImageItem item = imageItems.remove(position);
            deleteImageFiles(item);
            imageFolder.images = imageItems;
            recyclerAdapter.notifyItemRemoved(position);
            postRecognizeState();
        }
    };

    /**
     * Marks a batch as running, disables the controls and refreshes status, then gathers images
     * that are neither recognized nor long. The local list shadows the field, which is left
     * unchanged; the batch flag in ImageListEvent is true only for more than one image.
     */
    private void startRecognize() {
        isRecognizeDone = false;
        setControlsEnabled(false);
        isRecognizing = true;
        if (recyclerAdapter != null) {
            recyclerAdapter.setRecognizingAll(isRecognizing);
        }
        updateRecognizeStatus();

        ArrayList<ImageItem> imageItems = new ArrayList<>();
        for (ImageItem item : imageFolder.images) {
            if (recognizeStatusMap.containsKey(item.path) && recognizeStatusMap.get(item.path) == 2) {
                continue;
            }

            if (recognizeStatusMap.containsKey(item.originPath) && recognizeStatusMap.get(item.originPath) == 2) {
                continue;
            }

            if (AppUtils.isBlank(item.originPath) && (item.width == 0 || item.height == 0)) {
                // 获取图片信息
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(item.path, options);
                item.width = options.outWidth;
                item.height = options.outHeight;
            } else if (item.originWidth == 0 || item.originHeight == 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(item.originPath, options);
                item.originWidth = options.outWidth;
                item.originHeight = options.outHeight;
            }

            if (ImageUtils.isLongImage(AppUtils.isBlank(item.originPath) ? item.width : item.originWidth, AppUtils.isBlank(item.originPath) ? item.height : item.originHeight)) {
                continue;
            }

            imageItems.add(item);
        }

        // With nothing left to recognize, no event is posted.
        if (imageItems.size() == 0) {
            return;
        }

        EventBus.getDefault().post(new ImageListEvent(imageItems, imageItems.size() > 1));
    }

    /**
     * Parses the reply. Code 1001 calls updatePairInfo, which sees a non-zero code and sends a new
     * request; any other positive code shows the red failure text; zero or below hides the spinner
     * and shows the pair code.
     */
    private void processPairCode(String resultString) {
        Logger.debug(TAG, "processingDataWifiTransferCode : " + resultString);
        Gson gson = new Gson();
        Type pairType = new TypeToken<WifiTransferPairInfo>(){}.getType();

        pairInfo = gson.fromJson(resultString, pairType);
        if (pairInfo.getCode() > 0) {
            if (pairInfo.getCode() == 1001) {
                updatePairInfo();
            } else {
                pairCodeText.setText(R.string.wifi_transfer_connected_pair_pair_fail_tip);
                pairCodeText.setTextColor(getResources().getColor(R.color.color_red_button_pre));
            }
        } else {
            pairLoadingContainer.setVisibility(View.GONE);
            pairCodeText.setVisibility(View.VISIBLE);
            pairCodeText.setTextColor(getResources().getColor(R.color.colorPrimary_light));
            pairCodeText.setText(pairInfo.getValue().getCode());
        }
    }

    /**
     * Shows the pairing panel with failure texts. On API 23 and up the retry runs only once Wi-Fi
     * state and fine location are both granted; otherwise they are requested and
     * onRequestPermissionsResult schedules the retry.
     */
    private void showWifiPairFailUi() {
        listContainer.setVisibility(View.GONE);
        notConnectedContainer.setVisibility(View.GONE);
        connectedPairContainer.setVisibility(View.VISIBLE);
        alreadyConnectedContainer.setVisibility(View.GONE);
        pairCodeText.setText(R.string.wifi_transfer_connected_pair_pair_fail_tip);
        pairCodeText.setTextColor(getResources().getColor(R.color.color_red_button_pre));
        pairIpText.setText(R.string.wifi_transfer_connected_pair_ip_fail_tip);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isWifiStateGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
            boolean isAccessLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (isWifiStateGranted && isAccessLocationGranted) {
                handler.sendEmptyMessageDelayed(MSG_CHECK_HOTSPOT, 3000);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS);
            }
        } else {
            handler.sendEmptyMessageDelayed(MSG_CHECK_HOTSPOT, 3000);
        }
    }

    /**
     * Tries the Wi-Fi address first and falls back to the hotspot address. A found address cancels
     * pending hotspot checks before onIpReady; none shows the failure panel, which schedules
     * another try.
     */
    private void checkIpAddress() {
        String ip = WifiUtils.getWifiIpAddress(this);
        Logger.info(TAG, "ip : " + ip);
        if (TextUtils.isEmpty(ip)) {
            ip = WifiUtils.getHotspotIpAddress();
        }

        Logger.info(TAG, "ip : " + ip);
        if (!TextUtils.isEmpty(ip)) {
            handler.removeMessages(MSG_CHECK_HOTSPOT);
            onIpReady(ip);
        } else {
            showWifiPairFailUi();
        }
    }

    /**
     * Marks the IP ready and posts the link-up WebServiceEvent. A repeated address keeps the
     * cached pair code and picks a panel from isWifiConnected and the image count; a new address
     * clears pairInfo so updatePairInfo requests a fresh code.
     */
    private void onIpReady(String ipAddr) {
        Logger.info(TAG, "ipAddr : " + ipAddr);
        Logger.info(TAG, "ipAddr : " + WifiUtils.getHotspotIpAddress());
        EventBus.getDefault().post(new WebServiceEvent(true, true, null, 0));
        isIpReady = true;

        if (ipAddress != null && ipAddress.equals(ipAddr)) {
            if (isWifiConnected) {
                if (imageFolder.images.size() > 0) {
                    listContainer.setVisibility(View.VISIBLE);
                    notConnectedContainer.setVisibility(View.GONE);
                    connectedPairContainer.setVisibility(View.GONE);
                    alreadyConnectedContainer.setVisibility(View.GONE);
                    handler.sendEmptyMessageDelayed(MSG_REFRESH_RECOGNIZE, 1000);
                } else {
                    listContainer.setVisibility(View.GONE);
                    notConnectedContainer.setVisibility(View.GONE);
                    connectedPairContainer.setVisibility(View.GONE);
                    alreadyConnectedContainer.setVisibility(View.VISIBLE);
                }
            } else {
                Logger.info(TAG, "新IP地址2");
                listContainer.setVisibility(View.GONE);
                notConnectedContainer.setVisibility(View.GONE);
                connectedPairContainer.setVisibility(View.VISIBLE);
                alreadyConnectedContainer.setVisibility(View.GONE);
                updatePairInfo();
            }
        } else {
            ipAddress = ipAddr;
            pairInfo = null;

            listContainer.setVisibility(View.GONE);
            notConnectedContainer.setVisibility(View.GONE);
            connectedPairContainer.setVisibility(View.VISIBLE);
            alreadyConnectedContainer.setVisibility(View.GONE);
            Logger.info(TAG, "新IP地址");
            updatePairInfo();
        }
    }

    private void updatePairInfo() {
        // Shows the address with port 51314, the same port put into the request URL below.
        pairIpText.setText(String.format(getString(R.string.http_address), ipAddress, 51314));
        if (NetworkUtils.isNetworkConnected(WifiTransferActivity.this)) {
            if (pairInfo != null && pairInfo.getCode() == 0) {
                pairLoadingContainer.setVisibility(View.GONE);
                pairCodeText.setVisibility(View.VISIBLE);
                pairCodeText.setText(pairInfo.getValue().getCode());
            } else {
                pairLoadingContainer.setVisibility(View.VISIBLE);
                pairCodeText.setVisibility(View.GONE);
                // The JSON fragment has no outer braces; it carries the URL and the device id as
                // token and is passed to RequestBuilder.build, and the reply comes back to
                // WifiHandler under the method name.
                String json = "\"url\":\"http://" + ipAddress + ":51314" +
                        "\",\"token\":\"" + DeviceIdHelper.getInstance().getDeviceId(WifiTransferActivity.this) + "\"";
                String body = RequestBuilder.build(WifiTransferActivity.this, json);
                startRequest(handler, "api/wifi_transfer/code", body);
            }
        } else {
            // Without any network no request is made and a red no-network message is shown instead
            // of the spinner.
            pairLoadingContainer.setVisibility(View.GONE);
            pairCodeText.setVisibility(View.VISIBLE);
            pairCodeText.setText(R.string.wifi_transfer_connected_pair_pair_fail_no_network_tip);
            pairCodeText.setTextColor(getResources().getColor(R.color.color_red_button_pre));
        }
    }

    /**
     * Toggles the four bottom controls together, and each call also posts the recognition state to
     * WebService.
     */
    private void setControlsEnabled(boolean enable) {
        findViewById(R.id.control_order).setEnabled(enable);
        findViewById(R.id.control_add).setEnabled(enable);
        findViewById(R.id.control_export).setEnabled(enable);
        findViewById(R.id.control_ocr).setEnabled(enable);

        postRecognizeState();
    }

    private void setMenuItemsVisible(boolean visible) {
        if (optionsMenu != null) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                if (optionsMenu.getItem(i).getItemId() == R.id.action_down) {
                    optionsMenu.getItem(i).setVisible(visible);
                    optionsMenu.getItem(i).setEnabled(visible);
                }
            }
        }
    }

    /**
     * The height fits type + 1 rows of 36 dp plus 20 dp, one row more than the visible items. Sort
     * becomes type 4, giving 20 + 36 × 5 = 200 dp; export drops to type 3 when its two copy rows
     * are hidden. xOffset centres the popup under the anchor, for example (200 − 120) / 2 = 40 px.
     */
    private void showPopupMenu(View view, int width, int type) {
        View contentView;
        if (type == 2) {
            contentView = getLayoutInflater().inflate(R.layout.ui_multi_document_process_add_pop, rootContainer, false);
            contentView.findViewById(R.id.mdp_add_picture_take_tv).setOnClickListener(this);
            contentView.findViewById(R.id.mdp_add_picture_select_tv).setOnClickListener(this);
        } else if (type == 3) {
            contentView = getLayoutInflater().inflate(R.layout.ui_multi_document_process_order_pop, rootContainer, false);
            contentView.findViewById(R.id.mdp_order_asc_tv).setOnClickListener(this);
            contentView.findViewById(R.id.mdp_order_desc_tv).setOnClickListener(this);
            contentView.findViewById(R.id.mdp_order_asc_file_tv).setOnClickListener(this);
            contentView.findViewById(R.id.mdp_order_desc_file_tv).setOnClickListener(this);
            type = 4;
        } else if (type == 5) {
            contentView = getLayoutInflater().inflate(R.layout.ui_multi_document_process_export_pop, rootContainer, false);
            contentView.findViewById(R.id.mdp_export_pdf_tv).setOnClickListener(this);
            contentView.findViewById(R.id.mdp_export_album_tv).setOnClickListener(this);
            contentView.findViewById(R.id.mdp_share_all_tv).setOnClickListener(this);
            TextView copyTV = contentView.findViewById(R.id.mdp_export_ocr_copy_tv);
            copyTV.setOnClickListener(this);
            TextView copyAndShareTV = contentView.findViewById(R.id.mdp_export_ocr_copy_and_share_tv);
            copyAndShareTV.setOnClickListener(this);

            if (!isRecognizeDone) {
                copyTV.setVisibility(View.GONE);
                copyAndShareTV.setVisibility(View.GONE);
                type = 3;
            }
        } else {
            contentView = null;
        }

        int paddingHeight = AppUtils.dpToPx(this, 20);
        popupWindow = new PopupWindow(contentView, width, paddingHeight + AppUtils.dpToPx(this, 36) * (type + 1));

        int xOffset = (view.getWidth() - width) / 2;
        // From API 24 the add menu drops 12 dp below the anchor and the others 17 dp; earlier
        // versions use −20 dp.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (type == 2) {
                popupWindow.showAsDropDown(view, xOffset, AppUtils.dpToPx(this, 12));
            } else {
                popupWindow.showAsDropDown(view, xOffset, AppUtils.dpToPx(this, 17));
            }
        } else {
            popupWindow.showAsDropDown(view, xOffset, - AppUtils.dpToPx(this, 20));
        }
    }

    /**
     * Rebuilds the folder around the current list without name or path and opens the cropper at
     * the tapped position; edits return through REQUEST_CROP_IMAGE.
     */
    @Override
    public void onItemClick(View view, ImageItem imageItem, int position) {
        if (ClickUtils.isFastClick()) {
            return;
        }

        imageFolder = new ImageFolder();
        imageFolder.images = imageItems;

        Intent intent = new Intent(this, ImageCropperAndRecognizeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("imageFolder", imageFolder);
        bundle.putBoolean("fromMulti", true);
        bundle.putInt("fromMultiPosition", position);

        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CROP_IMAGE);
    }

    /**
     * Saves every listed image to the gallery off the UI thread; the result arrives in
     * exportCallback.onImagesSaved or onError.
     */
    private void exportAlbum() {
        showLoading();
        ScanExportManager.getInstance().setListener(exportCallback);

        ClickUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                ScanExportManager.getInstance().setListener(exportCallback);
                ScanExportManager.getInstance().setImages(imageItems);
                ScanExportManager.getInstance().saveImagesToGallery(WifiTransferActivity.this);
            }
        });
    }

    private void exportPdf() {
        String localImageDir = null;
        // On API 29 and up the PDF goes to the app cache; below that, to a subfolder of the public
        // Downloads folder when storage is mounted, else the cache.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            localImageDir = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
        } else {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Baimiao");
                if (!dir.exists()) {
                    dir.mkdir();
                }
                localImageDir = dir.getAbsolutePath() + File.separator;
            } else {
                localImageDir = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
            }
        }

        String fileName = AppUtils.formatPdfFileName(System.currentTimeMillis());
        final String localImagePath = localImageDir + fileName + ".pdf";
        showLoading();
        // The key is set before the background work so onPdfSaved can read it when the export
        // ends.
        pdfExportPath = ClickUtils.buildImagesKey(imageItems);
        ScanExportManager.getInstance().setListener(exportCallback);

        ClickUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                ScanExportManager.getInstance().setListener(exportCallback);
                ScanExportManager.getInstance().setImages(imageItems);
                ScanExportManager.getInstance().exportImagesToPdf(WifiTransferActivity.this, localImagePath);
            }
        });
    }

    /**
     * Shares the cropped file of each image when one exists, else the key from
     * ClickUtils.getImageKey.
     */
    private void shareResults() {
        ArrayList<String> previewPathList = new ArrayList<>();
        for (ImageItem item : imageItems) {
            previewPathList.add(AppUtils.isBlank(item.croppedPath) ? ClickUtils.getImageKey(item) : item.croppedPath);
        }

        shareImages(getResources().getString(R.string.action_share_to), getResources().getString(R.string.action_share), previewPathList);
    }

    @Override
    public void onDetectionSuccess(Point[] points) {
        Logger.info(TAG, "onDetectSuccess : " + currentImagePath);

        if (currentImagePath == null) {
            return;
        }

        if (points.length == 4) {
            Point temp = points[2];
            points[2] = points[3];
            points[3] = temp;
        }

        cropTask = new WifiTransferActivity.CropImageTask(this, currentImagePath, points);
        cropTask.execute();
    }

    @Override
    public void onDetectionError(String errorMsg) {
        dismissLoadingDialog();
        showToast(errorMsg);
    }

    /**
     * The history record keyed by originPath, or path when originPath is blank, is always deleted;
     * the file is deleted only when that path contains the recognize, camera or wifiTransfer
     * external folder path. The folder paths are used directly as regex text.
     */
    private void deleteImageFiles(ImageItem item) {
        String imagePath = !AppUtils.isBlank(item.originPath) ? item.originPath : item.path;
        RecognizeHistoryDao.getInstance(this).deleteByFullImageKey(imagePath);

        boolean isMatch = false;
        File localImageDir = MainApplication.getInstance().getExternalFilesDir("recognize");
        File cameraImageDir = MainApplication.getInstance().getExternalFilesDir("camera");
        File transferImageDir = MainApplication.getInstance().getExternalFilesDir("wifiTransfer");

        // the file is only removed when it lies in one of the app's own folders
        if (localImageDir != null) {
            isMatch = Pattern.matches(".*" + localImageDir.getAbsolutePath() + ".*", imagePath) || isMatch;
            Logger.info(TAG, "recognize isMatch : " + isMatch);
        }

        if (cameraImageDir != null) {
            isMatch = Pattern.matches(".*" + cameraImageDir.getAbsolutePath() + ".*", imagePath) || isMatch;
            Logger.info(TAG, "cameraPath isMatch : " + isMatch);
        }

        if (transferImageDir != null) {
            isMatch = Pattern.matches(".*" + transferImageDir.getAbsolutePath() + ".*", imagePath) || isMatch;
            Logger.info(TAG, "wifiPath isMatch : " + isMatch);
        }

        if (isMatch) {
            ImageUtils.deleteFile(imagePath);
        }
    }

    /**
     * Asks another part of the app, through a broadcast with type 110002, to show the VIP login
     * dialog.
     */
    private void sendVipLoginBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.melvivo.baimiao.logindialog.vip");
        intent.putExtra("type", 110002);
        sendBroadcast(intent);
    }

    /**
     * Rotates the photo in place by its stored rotation, then reads the bounds so width and height
     * describe the rotated file. Detected corners with an existing processed file fill the cropped
     * fields and set colorFilter 2. A processed document without corners is sent to detection, and
     * the item built here is not listed; CropImageTask builds the listed one.
     */
    private void handleCameraResult(CameraImage cameraImage, Intent intent) {
        currentImagePath = cameraImage.getOriginalPath();
        int rotation = ImageUtils.getRotationDegree(currentImagePath) % 360;
        Logger.info(TAG, "image degree : " + rotation);

        if (rotation != 0) {
            showLoading();
            ImageUtils.rotateImageFile(currentImagePath, rotation, 100, currentImagePath);
            dismissLoadingDialog();
        }

        boolean hasDetectedCorners = intent.getBooleanExtra("hasDetectedCorners", false);

        File file = new File(currentImagePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // 不读取像素数组到内存中，仅读取图片的信息
        BitmapFactory.decodeFile(file.getAbsolutePath(), options); // 读取图片信息
        int width = options.outWidth;
        int height = options.outHeight;

        ImageItem imageItem = new ImageItem();
        imageItem.path = currentImagePath;
        imageItem.name = file.getName();
        imageItem.size = file.length();
        imageItem.width = width;
        imageItem.height = height;
        imageItem.mimeType = AppUtils.getFileExtension(file.getName());
        imageItem.addTime = System.currentTimeMillis() / 1000;
        imageItem.recognizeLanguage = OCR.getInstance(this).getRecognizeLanguage();

        if (hasDetectedCorners && !AppUtils.isBlank(cameraImage.getProcessedPath())) {
            File processedFile = new File(cameraImage.getProcessedPath());
            if (processedFile.exists()) {
                BitmapFactory.Options options1 = new BitmapFactory.Options();
                options1.inJustDecodeBounds = true; // 不读取像素数组到内存中，仅读取图片的信息
                BitmapFactory.decodeFile(processedFile.getAbsolutePath(), options1); // 读取图片信息
                int processedWidth = options1.outWidth;
                int processedHeight = options1.outHeight;

                imageItem.colorFilter = 2;
                imageItem.colorFilterBasePath = AppUtils.isBlank(cameraImage.getCroppedPath()) ? currentImagePath : cameraImage.getCroppedPath();

                imageItem.originPath = null;
                imageItem.originName = null;
                imageItem.originSize = 0;
                imageItem.originWidth = 0;
                imageItem.originHeight = 0;

                imageItem.croppedPath = cameraImage.getProcessedPath();
                imageItem.croppedName = processedFile.getName();
                imageItem.croppedWidth = processedWidth;
                imageItem.croppedHeight = processedHeight;
                imageItem.croppedSize = processedFile.length();
                imageItem.detectPoints = cameraImage.getPoints();
            }
        }

        if (isProcessedDocument && !hasDetectedCorners) {
            Logger.info(TAG, "处理图片：" + currentImagePath);
            showLoading();
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    DocumentDetector.getInstance(WifiTransferActivity.this).initialize(getApplication());
                    DocumentDetector.getInstance(WifiTransferActivity.this).setListener(WifiTransferActivity.this);
                    ScanConfig config = ScanConfig.getInstance();
                    DocumentDetector.getInstance(WifiTransferActivity.this).detectCornersFromPath(currentImagePath, config.isSdkEnabled());
                }
            });
        } else {
            imageItems.add(imageItem);
            imageFolder.images = imageItems;
            recyclerAdapter.notifyItemInserted(imageFolder.images.size() -1);
            refreshAdapter();
        }
    }

    /**
     * Crops a photo to the detected corners off the UI thread, writes the result as a JPEG, and
     * then adds a new list item holding both the source and the cropped file.
     */
    public static class CropImageTask extends AsyncTask<Void, Void, Boolean> {
        public WeakReference<Bitmap> croppedBitmap;
        public String outputPath;
        public WeakReference<WifiTransferActivity> activityRef;
        public String sourcePath;
        public Point[] corners;

        public CropImageTask(WifiTransferActivity activity, String sourcePath, Point[] corners) {
            activityRef = new WeakReference<>(activity);
            this.sourcePath = sourcePath;
            this.corners = corners;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            Logger.info(TAG, "doInBackground");
            WifiTransferActivity activity = activityRef.get();
            if (activity == null) {
                return false;
            }

            // Output goes to a new file in the app's camera folder, one of the folders
            // deleteImageFiles may later delete from.
            outputPath = BitmapOrientationUtils.createImagePath(activity, "camera");

            // A strong local keeps the bitmap alive while it is written. A null crop ends the
            // task with false.
            Bitmap bitmap = SmartCropper.crop(sourcePath, corners, 2, true);
            croppedBitmap = new WeakReference<>(bitmap);
            if (bitmap == null) {
                return false;
            }

            FileOutputStream out;
            try {
                out = new FileOutputStream(outputPath);

                // Saves at JPEG quality 100, then recycles the bitmap; an IOException ends the
                // task with false.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                bitmap.recycle();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            Logger.info(TAG, "onPostExecute");
            WifiTransferActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // The loading dialog is closed on both success and failure.
            activity.dismissLoadingDialog();

            if (result) {
                Logger.info(TAG, "转换完毕 : " + outputPath);
                // The crop output serves as both the processed and the cropped path of the new
                // image.
                CameraImage cameraImage = new CameraImage(sourcePath, outputPath, outputPath, corners);

                File file = new File(cameraImage.getOriginalPath());
                File processedFile = new File(cameraImage.getProcessedPath());

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true; // 不读取像素数组到内存中，仅读取图片的信息
                BitmapFactory.decodeFile(file.getAbsolutePath(), options); // 读取图片信息
                int width = options.outWidth;
                int height = options.outHeight;

                // The same options object is reused, so the source size must be read into width
                // and height before this second decode overwrites it.
                BitmapFactory.decodeFile(processedFile.getAbsolutePath(), options); // 读取图片信息
                int processedWidth = options.outWidth;
                int processedHeight = options.outHeight;

                ImageItem imageItem = new ImageItem();
                imageItem.path = file.getAbsolutePath();
                imageItem.name = file.getName();
                imageItem.size = file.length();
                imageItem.width = width;
                imageItem.height = height;
                imageItem.mimeType = AppUtils.getFileExtension(file.getName());
                imageItem.addTime = System.currentTimeMillis() / 1000;
                imageItem.recognizeLanguage = OCR.getInstance(activity).getRecognizeLanguage();

                if (processedFile.exists()) {
                    imageItem.croppedSize = processedFile.length();
                    imageItem.croppedWidth = processedWidth;
                    imageItem.croppedHeight = processedHeight;
                    imageItem.croppedName = processedFile.getName();
                    imageItem.croppedPath = processedFile.getAbsolutePath();
                }

                // The item is appended to the shared list and added to the grid, and the follow-up
                // refreshAdapter reloads recognition history.
                activity.imageItems.add(imageItem);
                activity.imageFolder.images = activity.imageItems;
                activity.recyclerAdapter.notifyItemInserted(activity.imageItems.size() -1);
                activity.refreshAdapter();
            } else {
                activity.showToastRes(R.string.detect_corner_fail);
            }
        }
    }
}
