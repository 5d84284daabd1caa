package com.melvivo.baimiao.ui;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cc.prirelia.camera.document.DocumentDetector;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.gson.Gson;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.GeneralResult;
import com.melvivo.baimiao.ocr.OCR;
import com.melvivo.baimiao.service.BaseService;
import com.melvivo.baimiao.widget.FreehandView;
import com.melvivo.baimiao.widget.MyImageView;
import com.melvivo.baimiao.widget.SquareImageView;
import java.io.File;
import me.pqpo.smartcropperlib.view.CropImageView;
import unnamed.ActivityTracker;
import unnamed.AppUtils;
import unnamed.Logger;
import unnamed.PermissionHelper;
import unnamed.ScanExportManager;
import unnamed.WatermarkPainter;
import unnamed.WatermarkSpec;

/**
 * 图片裁剪识别页
 */
public class ImageCropperAndRecognizeActivity extends BaseActivity implements
        View.OnClickListener,
        DocumentDetector.b {

    public static Handler handler;

    public static final String TAG7
            = ImageCropperAndRecognizeActivity.class.getSimpleName();

    /**
     * The same code is used for every permission request and is matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE = 0x1;

    public RelativeLayout bottomBar;
    public RelativeLayout pageControlLayout;
    public RelativeLayout layoutMenu;
    public SquareImageView cropCancelView;
    public SquareImageView cropRotateView;
    public SquareImageView cropRotateLeftView;
    public SquareImageView cropEdgeView;
    public SquareImageView cropConfirmView;
    public SquareImageView imageStep4;
    public SquareImageView imageStep5;
    public SquareImageView scanIconView;
    public TextView resultTitleText;
    public TextView pageText;
    public RelativeLayout topLayout;
    public Button btnHeaderType;
    public Button btnHeaderLanguage;
    public ImageView backImageView;
    public ImageView imageMore2;
    public ImageView imageProgress;
    public PopupWindow popupWindow;
    public ViewGroup containerView;
    public RelativeLayout errorTipLayout;
    public TextView errorTipText;
    public TextView failTextView;
    public Bitmap bitmap;
    public Gson gson;
    public TextView headerTitleText;
    public RotateAndLoadTask firstTask;
    public CropTask cropTask;
    public DetectCornersTask recognizeTask;
    public DocOptimizeTask colorFilterTask;
    public RelativeLayout loadingLayout;
    public TextView loadingText;
    public LinearLayout longImageTipLayout;
    public MyImageView cropImageView;
    public LinearLayout randomTipLayout;
    public TextView randomTipMoreText;
    public CropImageView cropImageView2;
    public TextView randomTipOkText;
    public FreehandView freehandView;
    public LinearLayout cropControlLayout;
    public LinearLayout actionLayout;
    public LinearLayout colorControlLayout;
    public LinearLayout bottomPanel;
    public LinearLayout layoutSave;
    public LinearLayout idCardLayout;
    public LinearLayout bottomLayout2;
    public LinearLayout layoutToolG;
    public LinearLayout bottomLayout3;
    public OCR.TYPE recognizeType = OCR.TYPE.TEXT;
    public boolean isActive = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This is set before super.onCreate, so anything the base onCreate reads already sees
        // true.
        immersiveMode = true;
        super.onCreate(savedInstanceState);
        BaseService.attach(this, TAG7);
        DocumentDetector.a((Context) this).a((DocumentDetector.b) this);
        // 加载布局文件
        setContentView(R.layout.activity_cropper_recognize);

        containerView = findViewById(R.id.container);
        gson = new Gson();

        bottomBar = findViewById(R.id.control_rl);
        pageControlLayout = findViewById(R.id.control_page_rl);
        bottomPanel = findViewById(R.id.control_crop_rl);

        freehandView = findViewById(R.id.iv_photo_view);
        cropImageView2 = findViewById(R.id.iv_crop);

        cropControlLayout = findViewById(R.id.control_crop_ll);

        bottomLayout3 = findViewById(R.id.control_sr_ll);
        colorControlLayout = findViewById(R.id.control_color_ll);
        layoutSave = findViewById(R.id.control_scan_ll);
        idCardLayout = findViewById(R.id.control_watermark_ll);

        resultTitleText = findViewById(R.id.control_scan);
        scanIconView = findViewById(R.id.control_scan_iv);

        cropCancelView = findViewById(R.id.control_crop_cancel);
        cropRotateView = findViewById(R.id.control_crop_rotate);
        cropRotateLeftView = findViewById(R.id.control_crop_rotate_left);
        cropEdgeView = findViewById(R.id.control_crop_edge);
        cropConfirmView = findViewById(R.id.control_crop_confirm);

        imageStep4 = findViewById(R.id.control_page_pre);
        imageStep5 = findViewById(R.id.control_page_next);

        pageText = findViewById(R.id.control_page_text);
        bottomLayout2 = findViewById(R.id.control_select_reset);
        layoutToolG = findViewById(R.id.control_select_reset_ll);

        errorTipLayout = (RelativeLayout) findViewById(R.id.recognize_fail_view);
        errorTipText = (TextView) findViewById(R.id.recognize_fail_tip);
        failTextView = (TextView) findViewById(R.id.recognize_fail_tv);

        loadingLayout = findViewById(R.id.loading_view);
        loadingText = findViewById(R.id.loading_view_tv);

        longImageTipLayout = findViewById(R.id.recognized_long_image_tip);
        cropImageView = findViewById(R.id.recognized_long_image_tip_iv);
        randomTipLayout = findViewById(R.id.recognized_random_tip);
        randomTipMoreText = findViewById(R.id.recognized_random_tip_more);
        randomTipOkText = findViewById(R.id.recognized_random_tip_ok);

        headerTitleText = (TextView) findViewById(R.id.header_title_id_card);
        layoutMenu = (RelativeLayout) findViewById(R.id.recognize_reset_view);

        findViewById(R.id.recognize_reset_accept_tv).setOnClickListener(this);
        findViewById(R.id.recognize_reset_cancel_tv).setOnClickListener(this);

        cropControlLayout.setOnClickListener(this);
        bottomLayout3.setOnClickListener(this);
        colorControlLayout.setOnClickListener(this);
        layoutSave.setOnClickListener(this);
        idCardLayout.setOnClickListener(this);
        cropCancelView.setOnClickListener(this);
        cropRotateView.setOnClickListener(this);
        cropRotateLeftView.setOnClickListener(this);
        cropEdgeView.setOnClickListener(this);
        cropConfirmView.setOnClickListener(this);
        layoutToolG.setOnClickListener(this);
        loadingLayout.setOnClickListener(this);
        longImageTipLayout.setOnClickListener(this);
        failTextView.setOnClickListener(this);
        randomTipMoreText.setOnClickListener(this);
        randomTipOkText.setOnClickListener(this);
        imageStep4.setOnClickListener(this);
        imageStep5.setOnClickListener(this);

        topLayout = (RelativeLayout) findViewById(R.id.header_ll);
        actionLayout = (LinearLayout) findViewById(R.id.header_type_language_ll);
        btnHeaderType = (Button) findViewById(R.id.header_recognize_type);
        btnHeaderLanguage = (Button) findViewById(R.id.header_recognize_language);
        backImageView = (ImageView) findViewById(R.id.header_recognize_back);
        imageMore2 = (ImageView) findViewById(R.id.header_recognize_more);
        imageProgress = (ImageView) findViewById(R.id.header_recognize_rescan);

        btnHeaderType.setOnClickListener(this);

        btnHeaderLanguage.setOnClickListener(this);

        backImageView.setOnClickListener(this);
        imageMore2.setOnClickListener(this);
        imageProgress.setOnClickListener(this);

        layoutMenu.setOnClickListener(this);

        // The bottom bar shows only when words are selected and a result exists; any other state
        // hides it.
        freehandView.setOnWordSelectedListener(new FreehandView.OnWordSelectedListener() {
            @Override
            public void onWordSelectionChanged(boolean hasSelected) {
                // 有选中区域就显示底部工具条
                if (hasSelected && hasResult(ImageCropperAndRecognizeActivity.this)) {
                    if (getBottomLayout(ImageCropperAndRecognizeActivity.this).getVisibility() != View.VISIBLE) {
                        getBottomLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.VISIBLE);
                    }
                } else {
                    getBottomLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                }
            }
        });

        // This is the mirror of the word-selection listener: it needs no result, while that one
        // needs a result, so for a given hasResult at most one of them asks for the bottom bar.
        freehandView.setOnRandomTouchListener(new FreehandView.OnRandomTouchListener() {
            @Override
            public void onRandomRegionsChanged(boolean hasRandomTouched) {
                Logger.debug(getLogTag(), "hasRegionTouched : " + hasRandomTouched);

                if (hasRandomTouched && !hasResult(ImageCropperAndRecognizeActivity.this)) {
                    if (getBottomLayout(ImageCropperAndRecognizeActivity.this).getVisibility() != View.VISIBLE) {
                        getBottomLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.VISIBLE);
                    }
                } else {
                    getBottomLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                }
            }
        });

        freehandView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onReady() {
            }

            @Override
            public void onImageLoaded() {
                // While recognition runs the spinner stays up; recognition hides it when it ends.
                if (!isRecognizing(ImageCropperAndRecognizeActivity.this)) {
                    getProgressLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                }

                if (getResultData(ImageCropperAndRecognizeActivity.this) != null
                        && hasResult(ImageCropperAndRecognizeActivity.this)
                        && isIdCardMode(ImageCropperAndRecognizeActivity.this)) {
                    getFreehandView(ImageCropperAndRecognizeActivity.this).showWordsResult(
                            getResultData(ImageCropperAndRecognizeActivity.this),
                            getRecognizeImage(ImageCropperAndRecognizeActivity.this).resizeScale > 0.0f
                                    ? getRecognizeImage(ImageCropperAndRecognizeActivity.this).resizeScale
                                    : 1.0f);

                    // The stored generalResult JSON is parsed again so the earlier word selection
                    // is restored on the freshly loaded image.
                    if (shouldReturnResult(ImageCropperAndRecognizeActivity.this)) {
                        getFreehandView(ImageCropperAndRecognizeActivity.this).setWordsResultsSelected(
                                getGson(ImageCropperAndRecognizeActivity.this).fromJson(
                                        getCurrentItem(ImageCropperAndRecognizeActivity.this).generalResult,
                                        GeneralResult.class));
                    }

                    // 延迟通知辅助服务内容已变化
                    getFreehandView(ImageCropperAndRecognizeActivity.this).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getFreehandView(ImageCropperAndRecognizeActivity.this)
                                    .sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                        }
                    }, 100L);
                }

                // The flag is cleared before triggerScan for the same reason: if the scan reloads
                // the image, this branch must not fire a second time.
                if (isPendingRecognition(ImageCropperAndRecognizeActivity.this)) {
                    setPendingRecognition(ImageCropperAndRecognizeActivity.this, false);
                    triggerScan(ImageCropperAndRecognizeActivity.this);
                }

                // 给图片加上水印后重新显示
                if (isHandling(ImageCropperAndRecognizeActivity.this)) {
                    setHandling(ImageCropperAndRecognizeActivity.this, false);
                    int textColor = getResources().getColor(R.color.color_gray_main_a9);
                    // The mark is centred (0.5, 0.5), rotated 30 degrees, text size 14 and alpha
                    // 150, and it is tiled across the whole image below.
                    WatermarkSpec backgroundWatermark = new WatermarkSpec(getImagePath(ImageCropperAndRecognizeActivity.this))
                            .setPositionX(0.5).setPositionY(0.5).setTextColor(textColor)
                            .setTextAlpha(150).setRotation(30.0).setTextSize(14.0);
                    ImageCropperAndRecognizeActivity activity = ImageCropperAndRecognizeActivity.this;
                    Bitmap resultBitmap = WatermarkPainter.from(activity, getBitmap2(activity))
                            .setTiled(true).setSpec(backgroundWatermark).build().render();
                    getFreehandView(ImageCropperAndRecognizeActivity.this).setImage(ImageSource.bitmap(resultBitmap));
                }

                // Only these four types are copied to the OCR type; any other value keeps the
                // current one, and refreshOcrType still runs.
                switch (getCurrentItem(ImageCropperAndRecognizeActivity.this).recognizeType) {
                    case TEXT:
                        setOcrType(ImageCropperAndRecognizeActivity.this, OCR.TYPE.TEXT);
                        break;

                    case TABLE:
                        setOcrType(ImageCropperAndRecognizeActivity.this, OCR.TYPE.TABLE);
                        break;

                    case RANDOM_AREA:
                        setOcrType(ImageCropperAndRecognizeActivity.this, OCR.TYPE.RANDOM_AREA);
                        break;

                    case VERTICAL_TEXT:
                        setOcrType(ImageCropperAndRecognizeActivity.this, OCR.TYPE.VERTICAL_TEXT);
                        break;

                    default:
                        break;
                }

                refreshOcrType(ImageCropperAndRecognizeActivity.this);
            }

            // Every load failure hides the progress view, so a failed image never leaves the
            // spinner running.
            @Override
            public void onPreviewLoadError(Exception e) {
                showErrorMessage(ImageCropperAndRecognizeActivity.this, R.string.recognize_read_image_error);
                getProgressLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
            }

            @Override
            public void onImageLoadError(Exception e) {
                showErrorMessage2(ImageCropperAndRecognizeActivity.this, R.string.recognize_read_image_error);
                getProgressLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
            }

            @Override
            public void onTileLoadError(Exception e) {
                showErrorMessage3(ImageCropperAndRecognizeActivity.this, R.string.recognize_read_image_error);
                getProgressLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
            }

            @Override
            public void onPreviewReleased() {
                // A released preview is handled like a read error.
                showPreviewReleasedError(ImageCropperAndRecognizeActivity.this, R.string.recognize_read_image_error);
                getProgressLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
            }
        });

        layoutSave.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // 160 dp is converted to pixels for this device. Returning true uses up the long
                // press, so the normal click does not also fire.
                updateViewState(ImageCropperAndRecognizeActivity.this, v, AppUtils.dpToPx(ImageCropperAndRecognizeActivity.this, 160.0F), 2, true);
                return true;
            }
        });

        // The loading view stays visible until the image load succeeds or one of the error
        // callbacks hides it.
        loadingLayout.setVisibility(View.VISIBLE);
        // The type is reset to TEXT on every create and pushed to the OCR instance so both start
        // out the same.
        recognizeType = OCR.TYPE.TEXT;
        OCR.getInstance(this).setType(recognizeType);
        // 确保公共图片、下载和相机目录存在
        try {
            File picFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!picFolder.exists()) {
                picFolder.mkdir();
            }
            File downFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!downFolder.exists()) {
                downFolder.mkdir();
            }
            File dcimFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            if (!dcimFolder.exists()) {
                dcimFolder.mkdir();
            }

        } catch (Exception e) {
            Logger.exception(e);
        }

        refreshOcrToken(false);
    }

    @Override
    public void onDestroy() {
        // Each task is checked for null because it may never have started. The bitmap is recycled
        // only once and only if it is not already recycled.
        super.onDestroy();

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        if (cropTask != null && !cropTask.isCancelled()) {
            cropTask.cancel(true);
        }

        if (recognizeTask != null && !recognizeTask.isCancelled()) {
            recognizeTask.cancel(true);
        }

        if (colorFilterTask != null && !colorFilterTask.isCancelled()) {
            colorFilterTask.cancel(true);
        }

        if (firstTask != null && !firstTask.isCancelled()) {
            firstTask.cancel(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // An open popup takes the back key first and the screen stays; otherwise initWeiboSdk runs
        // and the key goes on to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                return true;
            }

            initWeiboSdk();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * setIntent is needed because onRequestPermissionsResult reads getIntent(); without it the old
     * intent would be handled after permission is granted.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (hasPermission(getStoragePermission())) {
            handleIntent(intent);
        } else {

            // API 33 and up also asks for READ_MEDIA_IMAGES, API 29 and up adds
            // MANAGE_EXTERNAL_STORAGE, and older versions ask only for read and write storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    PermissionHelper.requestPermissions(this,
                            new String[]{
                                    Manifest.permission.READ_MEDIA_IMAGES,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.MANAGE_EXTERNAL_STORAGE},
                            REQUEST_CODE);
                } else {
                    PermissionHelper.requestPermissions(this,
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.MANAGE_EXTERNAL_STORAGE},
                            REQUEST_CODE);
                }
            } else {
                PermissionHelper.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        },
                        REQUEST_CODE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the popup is open, any menu item, Home included, only closes it.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            // respond to the action bar's Up/Home button
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The export listener is cleared on pause, so no export callback reaches this screen while
        // it is in the background.
        isActive = false;
        ScanExportManager.getInstance().setListener(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // handleIntent runs whatever the user chose; grantResults is not checked here.
        if (requestCode == REQUEST_CODE) {
            // 重新处理intent
            handleIntent(getIntent());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;

        ActivityTracker.onResume(this);
        setScreenAlwaysOn(true);
        // Each resume makes a new static Handler on the main thread, replacing the one from any
        // earlier resume.
        handler = new Handler();
        handler.post(fullscreenRunnable);
        // Fullscreen is restored right away when the system bars change, but during cropping only
        // after 2000 ms, so the bars stay usable for two seconds.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            if (!isCropping(ImageCropperAndRecognizeActivity.this)) {
                requestAppLaunchWithUser().post(ImageCropperAndRecognizeActivity.this.fullscreenRunnable);
                markSystemUiHandled(ImageCropperAndRecognizeActivity.this, true);
            } else {
                requestAppLaunchWithUser().postDelayed(ImageCropperAndRecognizeActivity.this.fullscreenRunnable, 2000L);
            }
        });
    }
}
