/*
 * Shows a document photo after capture or picking, and lets the user crop it by its corners, turn
 * it, switch its color treatment, and then save it to the gallery, share it or pass it to the
 * recognition screen. On first window focus the ImageItem from the intent is loaded. When the
 * intent says corners were detected, DocumentDetector runs on originPath off the main thread, and
 * its points feed a CropTask that writes the cropped JPEG plus an "_optimization" copy. The crop,
 * color and save-crop tasks write into the shared imageItem (croppedPath and its size fields) and
 * then call loadImage, which points shareFilePath at the file on screen. Rotate taps only turn the
 * view and add to rotation; save, share and recognize first run RotateSaveTask while rotation is
 * not zero, and it posts MSG_ACTION to ResultHandler to finish the chosen step.
 */
package com.melvivo.baimiao.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;

import cc.prirelia.camera.document.DocumentDetector;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.service.BaseService;
import com.melvivo.baimiao.widget.FreehandView;
import com.melvivo.baimiao.widget.SquareImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import me.pqpo.smartcropperlib.SmartCropper;
import me.pqpo.smartcropperlib.view.CropImageView;

import unnamed.ScanConfig;
import unnamed.ImageUtils;
import unnamed.ImageCompressor;
import unnamed.Logger;
import unnamed.CompressListener;
import unnamed.ThreadPool;
import unnamed.StatusBarUtils;
import unnamed.AppUtils;
import unnamed.ClickUtils;
import unnamed.BitmapOrientationUtils;

/**
 * Registered in onCreate as the DocumentDetector listener and used as the click listener for every
 * button on the page and for the export popup entries, so both onClick and the detection callbacks
 * go through this one instance.
 */
public class DocumentScanResultActivity extends BaseActivity
        implements View.OnClickListener, DocumentDetector.DetectionListener {

    public static final String TAG = DocumentScanResultActivity.class.getSimpleName();

    /**
     * Value of Message.what for messages posted by RotateSaveTask; ResultHandler ignores any other
     * what. arg1 then carries MSG_SAVE, MSG_SHARE or MSG_OCR to choose the action that runs once
     * the turned file exists.
     */
    public static final int MSG_ACTION = 1001;

    public static final int MSG_SAVE = 1002;
    public static final int MSG_SHARE = 1003;
    public static final int MSG_OCR = 1004;
    /**
     * Path of the image as handed in by the intent (imageItem.path at read time). Corner
     * detection, every CropTask crop, the optimization file's name and the color cycle's mode-0
     * fallback all read from it; it is assigned only in readIntentData.
     */
    public String originPath;
    /**
     * File that save, share and RotateSaveTask act on. loadImage sets it to the cropped file when
     * that exists, otherwise to the source photo; RotateSaveTask may move it to a new file when it
     * writes turned pixels.
     */
    public String shareFilePath;
    public ViewGroup container;
    /**
     * Theme mode read in onCreate; onResume compares it with the current mode to decide whether to
     * recreate the page.
     */
    public int lastNightMode;
    public SquareImageView backButton;
    public SquareImageView cropButton;
    public SquareImageView exportButton;
    public SquareImageView ocrButton;
    public SquareImageView cropConfirmButton;
    public SquareImageView colorButton;
    public SquareImageView cropRotateButton;
    public SquareImageView cropCancelButton;
    public CropImageView cropImageView;
    public RelativeLayout controlLayout;
    public RelativeLayout cropControlLayout;
    public FreehandView photoView;
    /**
     * Read from the intent and passed on unchanged to the recognition screen.
     */
    public boolean fromCamera = false;
    public ImageItem imageItem;
    /**
     * Four document corners in the pixel space of the full-size source photo, in the order
     * onDetectionSuccess produces. Set from the detector or, after a manual crop, by
     * storeCropPoints; null until either happens.
     */
    public Point[] cropPoints;
    public PopupWindow popupWindow;
    public FrameLayout loadingView;
    public boolean initialized = false;
    /**
     * Read from the intent. When true, detection runs after the first load, the loading view stays
     * up past the image load until CropTask or onDetectionError clears it, and crop mode starts
     * from cropPoints instead of the full frame.
     */
    public boolean hasDetectedCorners = false;
    /**
     * Screen-sized sample of the source photo, decoded by loadImage only while it is null. Crop
     * mode shows it, and its width is the divisor when corner points are scaled between preview
     * and full size; onDestroy recycles it.
     */
    public Bitmap sourceBitmap;
    public String outputPath; //去色后生成路径（用于下次操作）
    /**
     * Kept so onDestroy can cancel a task that is still running.
     */
    public CropTask cropTask;
    public ColorDetectTask colorTask;
    /**
     * Quarter turns from rotate taps not yet written to disk, always 0, 90, 180 or 270;
     * RotateSaveTask bakes it into the file and resets it to 0.
     */
    public int rotation = 0;
    /**
     * Color setting, starting at 1. Each tap of the color button moves it 1, 2, 3, 0 and back to
     * 1, and SmartCropper receives its current value in CropTask and ColorDetectTask.
     */
    public int colorMode = 1;

    /**
     * Static so the visibility listener set in onResume always reaches the Handler created by the
     * most recent onResume.
     */
    public static Handler uiHandler;

    /**
     * Hides the status and navigation bars. From API 19 the immersive flag is added so the bars
     * stay hidden while the user interacts; older versions get the same flags without it.
     */
    public Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            int flag = (Build.VERSION.SDK_INT >= 19) ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE : View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(flag);
        }
    };

    /**
     * Read by the system UI visibility listener each time it fires, rather than a value captured
     * when the listener was made.
     */
    private static Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * The page draws under a translucent status bar and shows no action bar.
     */
    @Override
    public void initActionBar() {
        super.initActionBar();
        StatusBarUtils.setTranslucentStatusBar(this);
        getActionBarCompat().hide();
    }

    /**
     * While the export popup is open, the first touch anywhere on the page only closes it.
     * Returning false without calling super keeps the event from reaching the page's views, so the
     * same tap does not also press the button under it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs the default back handling before closePage calls finish.
        super.onBackPressed();
        closePage();
    }

    /**
     * Handles the preview toolbar, the crop toolbar and the export popup entries by view id. The
     * popup is closed before the fast-click check, so even a tap that is dropped as too fast still
     * closes it.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        if (ClickUtils.isFastClick()) {
            return;
        }

        // Only set and used by the color branch, as the source file handed to ColorDetectTask.
        String outPath;
        switch (id) {
            case R.id.control_back:
                closePage();
                break;
            case R.id.control_crop:
                showCropMode(false);
                break;
            case R.id.control_crop_cancel:
                showCropMode(true);
                break;
            case R.id.control_crop_rotate:
                // Only the view is turned here. rotation records the turn that the file on disk
                // still needs before save, share or OCR.
                photoView.setOrientation((photoView.getOrientation() + 90) % 360);
                rotation = (rotation + 90) % 360;
                break;
            // CropTask with showAfterCrop true reads the corners from the crop view, scales them
            // up to the full photo, stores them in cropPoints, and on success returns to the
            // preview.
            case R.id.control_crop_confirm:
                loadingView.setVisibility(View.VISIBLE);
                cropTask = new CropTask(this, true);
                cropTask.execute();
                break;
            case R.id.ic_document_ocr:
                // With no pending turn the current imageItem goes straight to the recognition
                // screen. Otherwise RotateSaveTask first writes the turned file, and ResultHandler
                // opens the screen afterwards with the imageItem as that task left it.
                if (rotation == 0) {
                    Intent intent = new Intent(this, ImageCropperAndRecognizeActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("imageItem", imageItem);
                    bundle.putBoolean("fromCamera", fromCamera);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                    new RotateSaveTask(this, MSG_OCR).execute();
                }
                break;
            case R.id.control_export:
                // Popup 160 dp wide, sized for three entries; showExportPopup works out its
                // height.
                showExportPopup(v, AppUtils.dpToPx(this, 160), 3);
                break;
            case R.id.doc_pop_save_tv:
                // With rotation 0 the file at shareFilePath is saved at once; otherwise
                // RotateSaveTask runs and MSG_SAVE leads ResultHandler to exportImage.
                if (rotation == 0) {
                    exportImage();
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                    new RotateSaveTask(this, MSG_SAVE).execute();
                }
                break;
            case R.id.doc_pop_share_tv:

                // Shares shareFilePath directly when nothing is pending; a pending turn goes
                // through RotateSaveTask and MSG_SHARE instead.
                if (rotation == 0) {
                    shareFile(getResources().getString(R.string.action_share_to),
                            getResources().getString(R.string.action_share), shareFilePath);
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                    new RotateSaveTask(this, MSG_SHARE).execute();
                }
                break;
            case R.id.control_color:
                // Cycle through the four color modes; fall back to the original image when no optimized file exists
                int colorMode;
                // The local colorMode is the task mode: 1 starts from the optimization file
                // written by CropTask, 0 crops the source photo with cropPoints. For example, with
                // the field at 1 and the optimization file present, outPath becomes outputPath,
                // the local mode 1 and the field 2; from field 3 the source photo is used with
                // local mode 0 and the field returns to 0.
                if (this.colorMode == 0) {
                    if (outputPath == null || !(new File(outputPath).exists())) {
                        outPath = originPath;
                        colorMode = 0;
                    } else {
                        outPath = outputPath;
                        colorMode = 1;
                    }
                    this.colorMode = 1;
                } else if (this.colorMode == 1) {
                    if (outputPath == null || !(new File(outputPath).exists())) {
                        outPath = originPath;
                        colorMode = 0;
                    } else {
                        outPath = outputPath;
                        colorMode = 1;
                    }
                    this.colorMode = 2;
                } else if (this.colorMode == 2) {
                    if (outputPath == null || !(new File(outputPath).exists())) {
                        outPath = originPath;
                        colorMode = 0;
                    } else {
                        outPath = outputPath;
                        colorMode = 1;
                    }
                    this.colorMode = 3;
                } else if (this.colorMode == 3) {
                    outPath = originPath;
                    colorMode = 0;
                    this.colorMode = 0;
                } else {
                    outPath = outputPath;
                    colorMode = 1;
                }

                // The task reads the field again through getColorMode on its worker thread, by
                // which time it has already advanced; so from field 1, with the optimization file
                // present, it calls docOptimization(outputPath, 2, false, 1).
                colorTask = new ColorDetectTask(this, outPath, colorMode, cropPoints);
                colorTask.execute();
                break;
        }
    }

    /**
     * On API 24 and up the file is exposed as a content URI from the app's FileProvider authority,
     * which must cover the file's folder; older versions share a plain file URI. The chooser title
     * and the subject come from the caller.
     */
    public void shareFile(String title, String subject, String path) {
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= 24) {
            File file = new File(path);
            fileUri = FileProvider
                    .getUriForFile(this, "com.melvivo.baimiao.fileProvider", file);
        } else {
            fileUri = Uri.fromFile(new File(path));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);// 临时授权
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(shareIntent, title));
    }

    /**
     * Wires the views and listeners only; no image is decoded here. Loading waits for the first
     * window focus in onWindowFocusChanged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseService.register(this, TAG);
        setContentView(R.layout.activity_document_result);
        lastNightMode = getThemeMode();
        container = findViewById(R.id.container);
        // Results of detectCornersFromPath come back to this page through onDetectionSuccess and
        // onDetectionError.
        DocumentDetector.getInstance(this).setListener(this);
        controlLayout = findViewById(R.id.control_rl);
        cropControlLayout = findViewById(R.id.control_crop_rl);
        photoView = findViewById(R.id.iv_photo_view);
        cropImageView = findViewById(R.id.iv_crop);
        backButton = findViewById(R.id.control_back);
        exportButton = findViewById(R.id.control_export);
        cropCancelButton = findViewById(R.id.control_crop_cancel);
        cropRotateButton = findViewById(R.id.control_crop_rotate);
        cropConfirmButton = findViewById(R.id.control_crop_confirm);
        colorButton = findViewById(R.id.control_color);
        loadingView = findViewById(R.id.loading_view);
        backButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        cropCancelButton.setOnClickListener(this);
        cropRotateButton.setOnClickListener(this);
        cropConfirmButton.setOnClickListener(this);
        loadingView.setOnClickListener(this);
        colorButton.setOnClickListener(this);
        cropButton = findViewById(R.id.control_crop);
        ocrButton = findViewById(R.id.ic_document_ocr);
        cropButton.setOnClickListener(this);
        ocrButton.setOnClickListener(this);

        // These callbacks clear the loading view: after a load only when no detection is pending,
        // because CropTask or onDetectionError clears it in that case, and after any load error
        // always.
        photoView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onReady() {

            }

            @Override
            @SuppressLint("SuspiciousIndentation")
            public void onImageLoaded() {
                if (!isHasDetectedCorners()) {
                    loadingView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPreviewLoadError(Exception e) {
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onImageLoadError(Exception e) {
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onTileLoadError(Exception e) {
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onPreviewReleased() {

            }
        });
    }

    private boolean isHasDetectedCorners() {
        return hasDetectedCorners;
    }

    /**
     * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a running crop or color
     * task does not touch the views after this point; cancel(true) also interrupts its worker
     * thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
        if (cropTask != null && !cropTask.isCancelled()) {
            cropTask.cancel(true);
        }
        if (colorTask != null && !colorTask.isCancelled()) {
            colorTask.cancel(true);
        }
    }

    /**
     * Back with the popup open only closes it and consumes the key. Otherwise the page finishes
     * and the key is still handed to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                return true;
            }
            closePage();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With the popup open any menu item only closes it. The home button does the default back
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return true;
        }
        int id = item.getItemId();

        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the screen on while the page is shown. If getThemeMode now differs from the stored
     * value, the stored mode is updated and the page is recreated to follow the system night
     * setting.
     */
    @Override
    public void onResume() {
        super.onResume();
        setScreenAlwaysOn(true);
        int mode = getThemeMode();
        if (mode != lastNightMode) {
            lastNightMode = mode;
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            recreate();
        }

        // Hide the system bars now and again whenever they become visible
        uiHandler = new Handler();
        uiHandler.post(hideSystemUiRunnable);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        getUiHandler().post(hideSystemUiRunnable);
                    }
                });
    }

    /**
     * Its body runs once, the first time the window gains focus; initialized is set even when no
     * image arrives, so a later focus change does nothing. If readIntentData found no imageItem it
     * has already shown an error and called finish.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !initialized) {
            loadingView.setVisibility(View.VISIBLE);
            readIntentData();
            if (imageItem == null) {
                initialized = true;
                return;
            }
            Logger.debug(TAG, "imageItem : " + imageItem);
            loadImage(imageItem);
            initialized = true;

            // Detection only runs when the intent says corners were found; otherwise the image
            // event listener clears the loading view once the image loads.
            if (!hasDetectedCorners) {
                return;
            }
            // Detector setup and the corner search run on a pool thread, and their outcome arrives
            // through onDetectionSuccess or onDetectionError.
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    DocumentDetector.getInstance(DocumentScanResultActivity.this)
                            .initialize(getApplication());
                    DocumentDetector.getInstance(DocumentScanResultActivity.this).detectCornersFromPath(originPath,
                            ScanConfig.getInstance().isSdkEnabled());
                }
            });
        }
    }

    /**
     * Saves the file at shareFilePath to the gallery and reports the outcome with a toast; a null
     * path from saveToGallery counts as failure.
     */
    private void exportImage() {
        Logger.debug(TAG, "export...");

        // When the item carries origin fields, its main size, dimensions, name and path are reset
        // to them before saving.
        if (!AppUtils.isEmpty(imageItem.originPath)) {
            imageItem.size = imageItem.originSize;
            imageItem.width = imageItem.originWidth;
            imageItem.height = imageItem.originHeight;
            imageItem.name = imageItem.originName;
            imageItem.path = imageItem.originPath;
        }

        // Prefix of the external storage root, stripped from the returned path for display: with
        // root /storage/emulated/0, a saved path /storage/emulated/0/Pictures/a.jpg is shown as
        // Pictures/a.jpg.
        String prefix =
                Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
        String path = ImageUtils.saveToGallery(this, shareFilePath);
        if (path != null) {
            path = path.replace(prefix, "");
            showToast(String.format(getResources().getString(R.string.tip_image_save),
                    AppUtils.formatDisplayPath(path)));
        } else {
            showToastRes(R.string.tip_image_save_fail);
        }
    }

    private void closePage() {
        finish();
    }


    /**
     * Returns a new array, so callers can replace its slots without touching cropPoints; the Point
     * objects are the same ones, and the zero placeholders are overwritten. cropPoints must hold
     * at least four entries.
     */
    private Point[] copyCropPoints() {
        Point[] points = new Point[4];
        points[0] = new Point(0, 0);
        points[1] = new Point(0, 0);
        points[2] = new Point(0, 0);
        points[3] = new Point(0, 0);

        points[0] = cropPoints[0];
        points[1] = cropPoints[1];
        points[2] = cropPoints[2];
        points[3] = cropPoints[3];
        return points;
    }

    /**
     * Runs deferred actions on the thread that created it; the single instance is built with the
     * page, on the main thread. The page is held weakly, and a message that arrives after it is
     * gone is dropped.
     */
    public static class ResultHandler extends Handler {
        public final WeakReference<DocumentScanResultActivity> activityRef;

        public ResultHandler(DocumentScanResultActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final DocumentScanResultActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Only MSG_ACTION is handled; arg1 selects save, share or opening recognition, each
            // using the fields RotateSaveTask has just updated.
            if (msg.what == MSG_ACTION) {
                switch (msg.arg1) {
                    case MSG_SAVE:
                        activity.exportImage();
                        break;
                    case MSG_SHARE:

                        activity.shareFile(activity.getResources().getString(R.string.action_share_to),
                                activity.getResources().getString(R.string.action_share), activity.shareFilePath);
                        break;
                    case MSG_OCR:
                        Intent intent = new Intent(activity, ImageCropperAndRecognizeActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("imageItem", activity.imageItem);
                        bundle.putBoolean("fromCamera", activity.fromCamera);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                        break;

                }

            }
        }
    }


    /**
     * Compresses the current cropped file into the recognize folder and, on success, takes the
     * compressed file as the new cropped image: fields are refreshed from its header, loading is
     * cleared, the crop buttons are re-enabled and the preview reloaded. show true then leaves
     * crop mode; false plays the scale-in on the preview. SaveCropTask reaches it through
     * loadRecognizeImage.
     */
    private void compressCroppedImage(final boolean show) {
        String prefix;
        // Output goes to the app's external "recognize" folder when external storage is mounted
        // and that folder can be obtained, otherwise to the internal cache folder; the prefix ends
        // with a separator in every case. Each task below repeats the same choice.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = MainApplication.getInstance().getExternalFilesDir("recognize");
            if (dir != null) {
                prefix = dir.getAbsolutePath() + File.separator;
            } else {
                prefix = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
            }
        } else {
            prefix = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
        }

        ImageCompressor.with(this)
                .load(imageItem.croppedPath)
                .setThreshold(50)
                .setTargetDir(prefix)
                .setCompressListener(new CompressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(File file) {
                        // A missing or near-empty result (under 10 bytes) is ignored, leaving the
                        // earlier cropped file and the loading view as they are.
                        if (file == null || file.length() < 10) {
                            return;
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Bounds-only decode: BitmapFactory fills outWidth and outHeight without
                        // allocating pixels, so the stored dimensions are those of the compressed
                        // file.
                        options.inJustDecodeBounds = true;

                        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                        int width = options.outWidth;
                        int height = options.outHeight;
                        imageItem.croppedSize = file.length();
                        imageItem.croppedWidth = width;
                        imageItem.croppedHeight = height;
                        imageItem.croppedName = file.getName();
                        imageItem.croppedPath = file.getAbsolutePath();

                        Logger.debug(TAG, "imageItemIntent : " + imageItem.toString());

                        // dismiss loading animation
                        loadingView.setVisibility(View.GONE);
                        cropCancelButton.setEnabled(true);
                        cropConfirmButton.setEnabled(true);

                        // reset image in imageview
                        loadImage(imageItem);

                        if (show) {
                            showCropMode(true);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Animation scaleAnimation =
                                            AnimationUtils
                                                    .loadAnimation(DocumentScanResultActivity.this,
                                                            R.anim.scale_animation_in);
                                    photoView.startAnimation(scaleAnimation);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Throwable error) {

                    }
                })
                .launch();
    }

    /**
     * show true leaves crop mode for the preview; false enters crop mode. The view being hidden
     * scales out while the other scales in, and the current bottom bar slides out; when that slide
     * ends the other bar is made visible and slides in. Views are set GONE only in the end
     * callbacks, so they stay visible while they animate.
     */
    private void showCropMode(final boolean show) {

        AnimationUtils.loadAnimation(this, R.anim.anim_top_in);
        AnimationUtils.loadAnimation(this, R.anim.anim_top_out);

        // Each call loads fresh Animation objects, so listeners attached here do not pile up on
        // objects from earlier calls.
        final Animation bottomInAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_bottom_in);
        final Animation bottomOutAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_bottom_out);

        final Animation scaleInAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_animation_in);
        final Animation scaleOutAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_animation_out);

        if (show) {
            cropImageView.startAnimation(scaleOutAnimation);
            photoView.startAnimation(scaleInAnimation);
            cropControlLayout.startAnimation(bottomOutAnimation);
            bottomOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    cropControlLayout.setVisibility(View.GONE);

                    controlLayout.setVisibility(View.VISIBLE);
                    controlLayout.startAnimation(bottomInAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            scaleInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    photoView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            scaleOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    cropImageView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            // Crop mode edits the screen-sized sourceBitmap, so crop view points are in its pixel
            // space, not the full photo's.
            cropImageView.setImageBitmap(sourceBitmap);

            // Without detected corners the frame covers the whole image.
            if (cropPoints == null || !hasDetectedCorners) {
                cropImageView.setFullImgCrop();
            } else {
                Point[] shareImagePoints = copyCropPoints();
                BitmapFactory.Options shareImageOptions = new BitmapFactory.Options();
                shareImageOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(originPath, shareImageOptions);
                // cropPoints are in full-photo pixels; when the photo is wider than the preview
                // sample they are divided by a whole-number ratio. Example: a 4000 px wide photo
                // and a 1080 px sample give 4000 / 1080 = 3, so a corner at (3000, 2400) is shown
                // at (1000, 800). When the photo is no wider, the points are used as stored.
                if (shareImageOptions.outWidth > sourceBitmap.getWidth()) {
                    // Scale the detected points down to the preview bitmap
                    int ratio =
                            shareImageOptions.outWidth / sourceBitmap.getWidth();
                    shareImagePoints[0] = new Point(shareImagePoints[0].x / ratio,
                            shareImagePoints[0].y / ratio);
                    shareImagePoints[1] = new Point(shareImagePoints[1].x / ratio,
                            shareImagePoints[1].y / ratio);
                    shareImagePoints[2] = new Point(shareImagePoints[2].x / ratio,
                            shareImagePoints[2].y / ratio);
                    shareImagePoints[3] = new Point(shareImagePoints[3].x / ratio,
                            shareImagePoints[3].y / ratio);
                }
                cropImageView.setCropPoints(shareImagePoints);
            }

            // Made visible before its scale-in starts; the preview is hidden only when its
            // scale-out ends.
            cropImageView.setVisibility(View.VISIBLE);
            cropImageView.startAnimation(scaleInAnimation);
            photoView.startAnimation(scaleOutAnimation);
            controlLayout.startAnimation(bottomOutAnimation);
            bottomOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    controlLayout.setVisibility(View.GONE);

                    cropControlLayout.setVisibility(View.VISIBLE);
                    cropControlLayout.startAnimation(bottomInAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            scaleOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    photoView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Reads the launch extras. A missing imageItem shows an error and finishes the page, leaving
     * imageItem null for the caller to test.
     */
    private void readIntentData() {
        fromCamera = getIntent().getBooleanExtra("fromCamera", false);
        hasDetectedCorners = getIntent().getBooleanExtra("hasDetectedCorners", false);
        imageItem = (ImageItem) getIntent().getSerializableExtra("imageItem");
        if (imageItem == null) {
            showToastRes(R.string.intent_image_error);
            finish();
            return;
        }
        originPath = imageItem.path;
    }

    /**
     * Inflates the save, share and more popup and shows it under the anchor, centred on it. Height
     * is 20 dp plus 30 dp per entry plus one spare: with three entries, 20 + 30 × 4 = 140 dp. The
     * horizontal offset is negative when the popup is wider than the anchor, which moves it left
     * so its middle lines up with the anchor's.
     */
    private void showExportPopup(View parentView, int width, int button_nums) {
        View view = getLayoutInflater().inflate(R.layout.ui_recognize_doc_pop,
                container,
                false);

        view.findViewById(R.id.doc_pop_save_tv).setOnClickListener(this);
        view.findViewById(R.id.doc_pop_share_tv).setOnClickListener(this);
        view.findViewById(R.id.doc_pop_more_tv).setOnClickListener(this);

        int height =
                AppUtils.dpToPx(this, 20) + AppUtils.dpToPx(this, 30) * (button_nums + 1);
        popupWindow =
                new PopupWindow(view, width, height);

        int widthOffset = (parentView.getWidth() - width) / 2;
        // On API 24 and up the popup is moved up 4 dp so it overlaps the anchor's bottom edge; on
        // older versions it sits 4 dp below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            popupWindow.showAsDropDown(parentView, widthOffset,
                    -AppUtils.dpToPx(this, 4));
        } else {
            popupWindow.showAsDropDown(parentView, widthOffset,
                    AppUtils.dpToPx(this, 4));
        }
    }

    /**
     * Swaps the third and fourth corners before storing, turning the detector's order into the
     * order cropPoints is kept in. The detector's own array is stored, not a copy, and a CropTask
     * with showAfterCrop false then crops with these points as they are. An array with any other
     * count is stored unswapped.
     */
    @Override
    public void onDetectionSuccess(Point[] points) {
        if (points.length == 4) {
            Point shiftPoint = points[2];
            points[2] = points[3];
            points[3] = shiftPoint;
        }

        cropPoints = points;
        cropTask = new CropTask(DocumentScanResultActivity.this, false);
        cropTask.execute();
    }

    /**
     * Clears the loading view and shows the detector's message; no crop is made and cropPoints
     * stays as it was.
     */
    @Override
    public void onDetectionError(String err) {
        // The detector calls this on its worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        });
        showToast(err);
    }

    /**
     * Renders the document for one color setting on a worker thread and makes the result the new
     * cropped image. srcPath, the task mode and the points (the cropPoints array at the time of
     * the tap) come from onClick, while the page supplies its current colorMode when the work
     * runs. The rendered JPEG replaces croppedPath, and onPostExecute refreshes the item from the
     * file and reloads the preview.
     */
    public static class ColorDetectTask extends AsyncTask<Void, Void, Boolean> {

        public WeakReference<DocumentScanResultActivity> activityRef;
        public WeakReference<Bitmap> bitmapRef;
        public String srcPath;
        public Point[] points;
        /**
         * Task mode from onClick: 1 optimizes srcPath as a whole; any other value crops srcPath
         * with points.
         */
        public int mode;

        public ColorDetectTask(DocumentScanResultActivity activity, String srcPath, int colorMode, Point[] points) {
            this.activityRef = new WeakReference<>(activity);
            this.srcPath = srcPath;
            this.points = points;
            mode = colorMode;
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            // Null once the page has been collected; the task then reports failure, and
            // onPostExecute skips its work because it finds no page either.
            final DocumentScanResultActivity activity = this.activityRef.get();
            if (activity == null) {
                return false;
            }

            String prefix;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File dir = MainApplication.getInstance().getExternalFilesDir("recognize");
                if (dir != null) {
                    prefix = dir.getAbsolutePath() + File.separator;
                } else {
                    prefix = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
                }
            } else {
                prefix = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
            }
            // Each run writes a JPEG named by the time (HH:mm, so the same name within a minute).
            // The previous croppedPath is deleted after the write succeeds, unless it is that file.
            String name = AppUtils.formatTime(System.currentTimeMillis());
            String path = prefix + name + ".jpg";
            Bitmap bitmap;
            // Mode 1 starts from the optimization file that CropTask wrote from the cropped
            // bitmap, so no points are passed; otherwise the corners are applied to srcPath.
            if (mode == 1) {
                bitmap = SmartCropper
                        .docOptimization(srcPath, activity.getColorMode(), false, mode);
            } else {
                bitmap = SmartCropper
                        .crop(srcPath, points, activity.getColorMode(), false, mode);
            }
            bitmapRef = new WeakReference<>(bitmap);

            if (bitmap == null) {
                return false;
            }

            // Get image size after cropping
            activity.getImageItem().croppedWidth = bitmap.getWidth();
            activity.getImageItem().croppedHeight = bitmap.getHeight();

            Logger.debug(TAG, "imageItemIntent : " + activity.getImageItem().toString());

            FileOutputStream fos = null;
            try {
                // Full-quality JPEG. The bitmap is recycled right after compress, before the
                // stream closes; an IOException from opening or closing the stream skips the
                // croppedPath update, leaving the old file and path in place.
                fos = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                bitmap.recycle();
                fos.close();
                if (!AppUtils.isEmpty(activity.getImageItem().croppedPath)) {
                    File file = new File(activity.getImageItem().croppedPath);
                    if (file.exists() && !file.getAbsolutePath().equals(path)) {
                        file.delete();
                    }
                }
                activity.getImageItem().croppedPath = path;
                activity.getImageItem().croppedName = name;


            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        public void onPreExecute() {
            final DocumentScanResultActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }

            activity.loadingView.setVisibility(View.VISIBLE);
        }

        /**
         * Runs on the main thread. On success the item's cropped size, dimensions, name and path
         * are re-read from the written file, loading is cleared, the crop buttons are re-enabled
         * and the preview is reloaded with a scale-in; on failure only the controls are restored
         * and a toast is shown.
         */
        @Override
        public void onPostExecute(Boolean aBoolean) {
            final DocumentScanResultActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }

            if (aBoolean) {
                File fileRecognition = new File(activity.getImageItem().croppedPath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fileRecognition.getAbsolutePath(), options);
                int width = options.outWidth;
                int height = options.outHeight;
                activity.getImageItem().croppedSize = fileRecognition.length();
                activity.getImageItem().croppedWidth = width;
                activity.getImageItem().croppedHeight = height;
                activity.getImageItem().croppedName = fileRecognition.getName();
                activity.getImageItem()
                        .croppedPath = fileRecognition.getAbsolutePath();

                Logger.debug(TAG, "imageItemIntent : " + activity.getImageItem().toString());

                // dismiss loading animation
                activity.loadingView.setVisibility(View.GONE);
                activity.cropCancelButton.setEnabled(true);
                activity.cropConfirmButton.setEnabled(true);

                // reset image in imageview
                activity.loadImage(activity.getImageItem());


                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation scaleAnimation =
                                AnimationUtils
                                        .loadAnimation(activity,
                                                R.anim.scale_animation_in);
                        activity.photoView.startAnimation(scaleAnimation);
                    }
                });
            } else {
                activity.loadingView.setVisibility(View.GONE);
                activity.cropCancelButton.setEnabled(true);
                activity.cropConfirmButton.setEnabled(true);

                showMessage3(activity, R.string.detect_color_fail);
            }
        }
    }

    /**
     * Turns the crop view's current bitmap a quarter turn clockwise on a worker thread and puts
     * the result back in the view. createBitmap with the rotation matrix and filtering on returns
     * a new bitmap, so a 1080 × 1920 input comes back 1920 × 1080.
     */
    public static class RotateBitmapTask extends AsyncTask<Void, Void, Bitmap> {
        public WeakReference<DocumentScanResultActivity> activityRef;
        public WeakReference<Bitmap> bitmapRef;
        public WeakReference<CropImageView> imageViewRef;

        public RotateBitmapTask(DocumentScanResultActivity activity, CropImageView img) {
            this.activityRef = new WeakReference<>(activity);
            imageViewRef = new WeakReference<>(img);
        }

        @Override
        public Bitmap doInBackground(Void... voids) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            Bitmap bitmap = Bitmap.createBitmap(imageViewRef.get().getBitmap(), 0, 0,
                    imageViewRef.get().getBitmap().getWidth(),
                    imageViewRef.get().getBitmap().getHeight(), matrix, true);
            bitmapRef = new WeakReference<>(bitmap);

            return bitmap;
        }

        @Override
        public void onPreExecute() {
            final DocumentScanResultActivity activity = this.activityRef.get();

            activity.loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            final DocumentScanResultActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }

            activity.loadingView.setVisibility(View.GONE);
            imageViewRef.get().setImageBitmap(bitmap);
        }
    }

    /**
     * Crops the source photo with cropPoints on a worker thread and writes the result twice: to a
     * time-named JPEG that becomes croppedPath, and to outputPath, which the color button later
     * reads for its optimization mode. showAfterCrop true takes the corners from the crop view
     * first; false, used after detection, takes cropPoints as stored.
     */
    public static class CropTask extends AsyncTask<Void, Void, Boolean> {

        public WeakReference<DocumentScanResultActivity> activityRef;
        public WeakReference<Bitmap> bitmapRef;
        public boolean showAfterCrop;

        public CropTask(DocumentScanResultActivity activity, boolean show) {
            this.activityRef = new WeakReference<>(activity);
            showAfterCrop = show;
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            final DocumentScanResultActivity activity = this.activityRef.get();
            if (activity == null) {
                return false;
            }

            String prefix;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File dir = MainApplication.getInstance().getExternalFilesDir("recognize");
                if (dir != null) {
                    prefix = dir.getAbsolutePath() + File.separator;
                } else {
                    prefix = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
                }
            } else {
                prefix = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
            }
            // The new cropped file is named from the current time, while outputPath is fixed for a
            // given source photo name and folder (name plus _optimization.jpg), so every crop
            // overwrites the same optimization file.
            String name = AppUtils.formatTime(System.currentTimeMillis());
            String path = prefix + name + ".jpg";

            // 更新路径
            activity.setOutputPath(prefix + AppUtils.getFileNameWithoutExtension(activity.getOriginPath())
                    + "_optimization.jpg");

            // Crop view points are in sourceBitmap pixels and are multiplied by the whole-number
            // width ratio. Example: with a 4000 px photo and a 1080 px sample the ratio is 3, so a
            // frame corner at (1000, 800) becomes (3000, 2400). When the photo is not wider than
            // the sample, the crop view's points are stored unchanged.
            if (showAfterCrop) {
                Point[] points = activity.getCropImageView().getCropPoints();
                Point[] shareImagePoints;
                BitmapFactory.Options shareImageOptions = new BitmapFactory.Options();
                shareImageOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(activity.getOriginPath(), shareImageOptions);
                if (shareImageOptions.outWidth > activity.getSourceBitmap().getWidth()) {
                    // Scale the points from the preview bitmap up to the original image
                    int ratio =
                            shareImageOptions.outWidth / activity.getSourceBitmap().getWidth();
                    shareImagePoints = activity.getCropImageView().getCropPoints();
                    points = new Point[4];
                    points[0] =
                            new Point(shareImagePoints[0].x * ratio,
                                    shareImagePoints[0].y * ratio);
                    points[1] =
                            new Point(shareImagePoints[1].x * ratio,
                                    shareImagePoints[1].y * ratio);
                    points[2] =
                            new Point(shareImagePoints[2].x * ratio,
                                    shareImagePoints[2].y * ratio);
                    points[3] =
                            new Point(shareImagePoints[3].x * ratio,
                                    shareImagePoints[3].y * ratio);

                    bitmapRef = new WeakReference<>(SmartCropper
                            .crop(activity.getOriginPath(), points, activity.getColorMode(),
                                    false));
                }

                // Copies into cropPoints, so the crop below and later entries into crop mode use
                // the confirmed corners.
                activity.storeCropPoints(points);
            }

            // Both paths crop here from the stored cropPoints, in full-photo pixels, with the
            // page's current colorMode; a null bitmap ends the task as a failure.
            Bitmap bitmap = SmartCropper
                    .crop(activity.getOriginPath(), activity.getCropPoints(), activity.getColorMode(),
                            false);
            bitmapRef = new WeakReference<>(bitmap);

            if (bitmap == null) {
                return false;
            }

            // Get image size after cropping
            activity.getImageItem().croppedWidth = bitmap.getWidth();
            activity.getImageItem().croppedHeight = bitmap.getHeight();

            Logger.debug(TAG, "imageItemIntent : " + activity.getImageItem().toString());

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                // The previous cropped file is deleted only after the new one has been written, and
                // not when it has the new one's name. A failed write throws before this point and
                // leaves the old file in place.
                if (!AppUtils.isEmpty(activity.getImageItem().croppedPath)) {
                    File file = new File(activity.getImageItem().croppedPath);
                    if (file.exists() && !file.getAbsolutePath().equals(path)) {
                        file.delete();
                    }
                }
                activity.getImageItem().croppedPath = path;
                activity.getImageItem().croppedName = name;


                // Same pixels again, to outputPath; the bitmap is recycled only after this second
                // write.
                fos = new FileOutputStream(activity.getOutputPath());
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                bitmap.recycle();
                fos.close();

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Empty because the caller has already shown the loading view, either in onClick or during
         * the first-focus load.
         */
        @Override
        public void onPreExecute() {

        }

        /**
         * Runs on the main thread. On success it refreshes the item from the written file, clears
         * loading, reloads, and then either returns from crop mode or plays a scale-in on the
         * preview; on failure it restores the controls and shows the corner failure message.
         */
        @Override
        public void onPostExecute(Boolean aBoolean) {
            final DocumentScanResultActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }

            if (aBoolean) {
                File fileRecognition = new File(activity.getImageItem().croppedPath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fileRecognition.getAbsolutePath(), options);
                int width = options.outWidth;
                int height = options.outHeight;
                activity.getImageItem().croppedSize = fileRecognition.length();
                activity.getImageItem().croppedWidth = width;
                activity.getImageItem().croppedHeight = height;
                activity.getImageItem().croppedName = fileRecognition.getName();
                activity.getImageItem()
                        .croppedPath = fileRecognition.getAbsolutePath();

                Logger.debug(TAG, "imageItemIntent : " + activity.getImageItem().toString());

                // dismiss loading animation
                activity.loadingView.setVisibility(View.GONE);
                activity.cropCancelButton.setEnabled(true);
                activity.cropConfirmButton.setEnabled(true);

                // reset image in imageview
                activity.loadImage(activity.getImageItem());

                if (showAfterCrop) {
                    activity.showCropMode(true);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Animation scaleAnimation =
                                    AnimationUtils
                                            .loadAnimation(activity,
                                                    R.anim.scale_animation_in);
                            activity.photoView.startAnimation(scaleAnimation);
                        }
                    });
                }
            } else {
                activity.loadingView.setVisibility(View.GONE);
                activity.cropCancelButton.setEnabled(true);
                activity.cropConfirmButton.setEnabled(true);

                showMessage(activity, R.string.detect_corner_fail);
            }
        }
    }

    /**
     * Writes the pending rotation into the file behind shareFilePath, then resets rotation to 0
     * and posts MSG_ACTION with the chosen action, so the save, share or recognition step runs
     * only after the turned file is written.
     */
    public static class RotateSaveTask extends AsyncTask<Void, Void, Boolean> {

        public WeakReference<DocumentScanResultActivity> activityRef;
        public WeakReference<Bitmap> bitmapRef;
        /**
         * One of MSG_SAVE, MSG_SHARE or MSG_OCR, copied into the message's arg1.
         */
        public int action;

        public RotateSaveTask(DocumentScanResultActivity activity, int action) {
            this.activityRef = new WeakReference<>(activity);
            this.action = action;
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            final DocumentScanResultActivity activity = this.activityRef.get();
            if (activity == null) {
                return false;
            }

            Matrix matrix = new Matrix();
            // rotation holds the turn from pending rotate taps, in steps of 90. The file at
            // shareFilePath is rewritten in place with the rotated pixels, unless it is the
            // original (below).
            matrix.postRotate(activity.getRotation());

            // The bounds decode gives the full width and height, so createBitmap takes the whole
            // image; a 3000 × 4000 file with rotation 90 yields a 4000 × 3000 bitmap.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(activity.getShareFilePath(), options);

            int width = options.outWidth;
            int height = options.outHeight;

            Bitmap bitmap = Bitmap.createBitmap(
                    BitmapFactory.decodeFile(activity.getShareFilePath()),
                    0,
                    0,
                    width,
                    height,
                    matrix,
                    true);
            bitmapRef = new WeakReference<>(bitmap);

            if (bitmap == null) {
                return false;
            }

            // The original photo stays as taken, for later crops: its turned copy is written to
            // a new file, which is saved, shared and recognized from then on.
            if (!activity.getShareFilePath().equals(activity.imageItem.croppedPath)) {
                activity.shareFilePath = BitmapOrientationUtils.createImagePath(activity, "recognize");
                activity.imageItem.croppedPath = activity.shareFilePath;
            }

            // Written at full JPEG quality. Once opened, the stream is closed in finally, and an
            // error while closing is ignored.
            OutputStream os = null;
            try {
                File file = new File(activity.getShareFilePath());
                if (!file.exists()) {
                    file.createNewFile();
                }

                os = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            } catch (FileNotFoundException e) {
                return false;
            } catch (IOException e) {
                return false;
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Throwable t) {
                        // do nothing
                    }
                }
            }

            return true;
        }

        @Override
        public void onPreExecute() {
            final DocumentScanResultActivity activity = this.activityRef.get();

            activity.loadingView.setVisibility(View.VISIBLE);
        }

        /**
         * rotation goes back to 0 and the message is sent whatever the background result. Sending
         * through the Handler makes ResultHandler run the action on a later pass of the main loop,
         * not inside this callback.
         */
        @Override
        public void onPostExecute(Boolean aBoolean) {
            final DocumentScanResultActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }

            activity.setRotation(0);
            activity.loadingView.setVisibility(View.GONE);

            Message message = new Message();
            message.what = MSG_ACTION;
            message.arg1 = action;
            activity.getResultHandler().sendMessage(message);
        }
    }

    /**
     * Inner task that holds the page directly. The crop view's selection is cut when the task is
     * built and then written at JPEG quality 60 as the new cropped file; on success
     * compressCroppedImage(true) compresses it, reloads the preview and leaves crop mode.
     */
    public class SaveCropTask extends AsyncTask<Void, Void, Boolean> {

        public WeakReference<Bitmap> bitmapRef;

        public WeakReference<CropImageView> imageViewRef;

        public SaveCropTask(CropImageView imageView) {
            this.imageViewRef = new WeakReference<>(imageView);
            // crop() runs on the constructing thread, so the selection is captured when the task
            // is created, not when it runs.
            this.bitmapRef = new WeakReference<>(imageView.crop());
        }

        @Override
        public Boolean doInBackground(Void... voids) {

            String prefix;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File dir = MainApplication.getInstance().getExternalFilesDir("recognize");
                if (dir != null) {
                    prefix = dir.getAbsolutePath() + File.separator;
                } else {
                    prefix = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
                }
            } else {
                prefix = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
            }
            String name = AppUtils.formatTime(System.currentTimeMillis());
            String path = prefix + name + ".jpg";

            // A missing crop result fails the task; onPostExecute then restores the buttons and
            // shows the crop failure message.
            if (bitmapRef.get() == null) {
                return false;
            }

            // Get image size after cropping
            imageItem.croppedWidth = bitmapRef.get().getWidth();
            imageItem.croppedHeight = bitmapRef.get().getHeight();

            Logger.debug(TAG, "imageItemIntent : " + imageItem.toString());

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(path);
                if (bitmapRef.get() == null) {
                    return false;
                }
                bitmapRef.get().compress(Bitmap.CompressFormat.JPEG, 60, fos);
                bitmapRef.get().recycle();
                fos.close();
                if (!AppUtils.isEmpty(imageItem.croppedPath)) {
                    File file = new File(imageItem.croppedPath);
                    if (file.exists() && !file.getAbsolutePath().equals(path)) {
                        file.delete();
                    }
                }
                imageItem.croppedPath = path;
                imageItem.croppedName = name;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Disables the crop buttons so confirm cannot be pressed again while saving; onPostExecute
         * re-enables them on failure, and compressCroppedImage does so on success.
         */
        @Override
        public void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
            cropCancelButton.setEnabled(false);
            cropConfirmButton.setEnabled(false);
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            if (aBoolean) {
                loadRecognizeImage(true);
            } else {
                loadingView.setVisibility(View.GONE);
                cropCancelButton.setEnabled(true);
                cropConfirmButton.setEnabled(true);
                showMessage2(DocumentScanResultActivity.this, R.string.crop_image_fail);
            }
        }
    }

    private String getOutputPath() {
        return outputPath;
    }

    private void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    private Bitmap getSourceBitmap() {
        return sourceBitmap;
    }

    private int getColorMode() {
        return colorMode;
    }

    private Point[] getCropPoints() {
        return cropPoints;
    }

    /**
     * Allocates the array on first use, then copies the four references into it, so an array
     * stored by onDetectionSuccess has its slots replaced in place. points must have at least four
     * entries.
     */
    private void storeCropPoints(Point[] points) {
        if (cropPoints == null) {
            cropPoints = new Point[4];
        }
        cropPoints[0] = points[0];
        cropPoints[1] = points[1];
        cropPoints[2] = points[2];
        cropPoints[3] = points[3];
    }

    private String getOriginPath() {
        return this.originPath;
    }

    private void loadRecognizeImage(final boolean crop) {
        compressCroppedImage(crop);
    }

    private CropImageView getCropImageView() {
        return cropImageView;
    }

    private ImageItem getImageItem() {
        return imageItem;
    }

    private Handler getResultHandler() {
        return resultHandler;
    }

    /**
     * Created with the page, on the thread that builds it, which makes ResultHandler deliver on
     * that thread's looper.
     */
    public final ResultHandler resultHandler = new ResultHandler(this);

    /**
     * Shows the cropped file when croppedPath names an existing file, otherwise the source photo
     * (the item's originPath, or path when that is empty); shareFilePath follows whichever file is
     * shown. sourceBitmap is decoded only while it is null, and the source photo is shown from
     * here only in that case too, so once sourceBitmap exists and the cropped file is missing, the
     * view keeps what it already shows.
     */
    private void loadImage(ImageItem imageItem) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        if (!AppUtils.isEmpty(imageItem.croppedPath)) {
            File recognitionFile = new File(imageItem.croppedPath);
            if (recognitionFile.exists()) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(recognitionFile.getAbsolutePath(), options);
                this.shareFilePath = recognitionFile.getAbsolutePath();

                int width = options.outWidth;
                int height = options.outHeight;
                // Display turn from the degree ImageUtils reports for the file; % 360 keeps
                // non-negative degrees within 0 to 359.
                int degree = ImageUtils.getRotationDegree(recognitionFile.getAbsolutePath());
                photoView.setOrientation(degree % 360);
                photoView.setImage(ImageSource.uri(recognitionFile.getAbsolutePath()));
                // Long images taller than wide open at the start edge (SCALE_TYPE_START), long
                // wide ones fill the view with center crop, and all others fit inside it.
                if (ImageUtils.isLongImage(width, height)) {
                    if (height > width) {
                        photoView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START);
                    } else {
                        photoView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                    }
                } else {
                    photoView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
                }

                // The preview bitmap always comes from the source photo, not the cropped file, so
                // crop mode edits the uncropped picture.
                if (sourceBitmap == null) {
                    sourceBitmap =
                            ImageUtils.decodeSampledBitmap(new File(AppUtils.isEmpty(imageItem.originPath)
                                            ? imageItem.path : imageItem.originPath).getAbsolutePath(),
                                    AppUtils.getScreenWidth(this), AppUtils.getScreenHeight(this));
                }
                return;
            }

            // Reached when croppedPath is set but its file is gone.
            if (sourceBitmap == null) {
                File oriFile =
                        new File(AppUtils.isEmpty(imageItem.originPath)
                                ? imageItem.path : imageItem.originPath);
                BitmapFactory.Options oriOptions = new BitmapFactory.Options();
                oriOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(oriFile.getAbsolutePath(), oriOptions);
                sourceBitmap =
                        ImageUtils.decodeSampledBitmap(oriFile.getAbsolutePath(), AppUtils.getScreenWidth(this),
                                AppUtils.getScreenHeight(this));
                this.shareFilePath = oriFile.getAbsolutePath();

                int shareImageWidth = oriOptions.outWidth;
                int shareImageHeight = oriOptions.outHeight;
                int degree = ImageUtils.getRotationDegree(oriFile.getAbsolutePath());
                photoView.setOrientation(degree % 360);
                photoView.setImage(ImageSource.uri(oriFile.getAbsolutePath()));
                if (ImageUtils.isLongImage(shareImageWidth, shareImageHeight)) {
                    if (shareImageHeight > shareImageWidth) {
                        photoView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START);
                    } else {
                        photoView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                    }
                } else {
                    photoView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
                }
            }
        }

        // Takes effect when croppedPath is empty, or when sourceBitmap is still null after the
        // branch above.
        if (sourceBitmap == null) {
            File oriFile =
                    new File(AppUtils.isEmpty(imageItem.originPath)
                            ? imageItem.path : imageItem.originPath);
            BitmapFactory.Options oriOptions = new BitmapFactory.Options();
            oriOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(oriFile.getAbsolutePath(), oriOptions);
            sourceBitmap =
                    ImageUtils.decodeSampledBitmap(oriFile.getAbsolutePath(), AppUtils.getScreenWidth(this),
                            AppUtils.getScreenHeight(this));
            this.shareFilePath = oriFile.getAbsolutePath();

            int shareImageWidth = oriOptions.outWidth;
            int shareImageHeight = oriOptions.outHeight;
            int degree = ImageUtils.getRotationDegree(oriFile.getAbsolutePath());
            photoView.setOrientation(degree % 360);
            photoView.setImage(ImageSource.uri(oriFile.getAbsolutePath()));
            if (ImageUtils.isLongImage(shareImageWidth, shareImageHeight)) {
                if (shareImageHeight > shareImageWidth) {
                    photoView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START);
                } else {
                    photoView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                }
            } else {
                photoView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
            }
        }
    }


    private String getShareFilePath() {
        return shareFilePath;
    }

    private int getRotation() {
        return rotation;
    }

    private void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * All three helpers show the given string resource as a toast; each task calls its own.
     */
    private static void showMessage(DocumentScanResultActivity activity, int resId) {
        activity.showToastRes(resId);
    }

    private static void showMessage2(DocumentScanResultActivity activity, int resId) {
        activity.showToastRes(resId);
    }

    private static void showMessage3(DocumentScanResultActivity activity, int resId) {
        activity.showToastRes(resId);
    }
}
