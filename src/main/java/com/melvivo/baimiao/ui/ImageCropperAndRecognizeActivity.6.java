package com.melvivo.baimiao.ui;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cc.prirelia.camera.document.DocumentDetector;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.GeneralResult;
import com.melvivo.baimiao.ocr.OCR;
import com.melvivo.baimiao.widget.FreehandView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import me.pqpo.smartcropperlib.view.CropImageView;

import unnamed.ScanConfig;
import unnamed.ImageUtils;
import unnamed.Logger;
import unnamed.ThreadPool;
import unnamed.PermissionUtils;
import unnamed.ExcelExportTask;
import unnamed.StatusBarUtils;
import unnamed.AppUtils;
import unnamed.ClickUtils;

public class ImageCropperAndRecognizeActivity extends BaseActivity implements View.OnClickListener, DocumentDetector.DetectionListener {

    public static final String TAG = ImageCropperAndRecognizeActivity.class.getSimpleName();

    public RelativeLayout bottomBar;
    public Point[][] blockPoints;
    public RelativeLayout topBar;
    public GeneralResult recognizeResult;
    public Bitmap bitmap;
    public String croppedPath;
    public RelativeLayout loadingLayout;
    public LinearLayout longImageTipLayout;
    public ImageItem imageItem;
    public CropImageView cropImageView;
    public FreehandView freehandView;
    public LinearLayout actionLayout;
    public LinearLayout bottomPanel;
    public String originalPath;

    // OCR 识别类型
    public OCR.TYPE recognizeType = OCR.TYPE.TEXT;

    public boolean hasFocusHandled = false;
    public boolean isCropping = false;
    public boolean isRecognizing = false;
    public boolean isEditMode = false;
    public boolean isExpanded = false;
    public boolean isHandling = false;
    public boolean isLongImage = false;
    public int taskCount = 0;
    public int exportType = 0;
    public int maxImageSize = 4096;
    public boolean isDetected = false;
    public final ActivityHandler activityHandler = new ActivityHandler(this);

    /**
     * Holds the activity only through a WeakReference, so a message still queued after the
     * activity is gone does not keep it in memory. handleMessage drops the message when the
     * reference has been cleared.
     */
    public static class ActivityHandler extends Handler {
        public final WeakReference<ImageCropperAndRecognizeActivity> activityRef;

        public ActivityHandler(ImageCropperAndRecognizeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ImageCropperAndRecognizeActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // What 1001 hides the soft keyboard and what 10002 hides the long-image tip. Any other
            // what value is ignored. Senders must use exactly these numbers.
            switch (msg.what) {
                case 1001: {
                    activity.hideSoftInput();
                    break;
                }
                case 10002:
                    accessLongImageTipLayout(activity).setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only on the first gain of focus, because hasFocusHandled is never reset here. Later
        // focus changes do not re-read the size, request permissions again or handle the intent
        // again.
        if (hasFocus && !hasFocusHandled) {
            Logger.d(TAG, "onWindowFocusChanged.......");
            // Until this line runs, maxImageSize keeps its default of 4096.
            maxImageSize = ImageUtils.getMaxImageSize();
            hasFocusHandled = true;

            reportAdClick();

            // 申请／检查存储权限
            if (hasPermission(getStoragePermission())) {
                // The intent is handled here only when the storage permission is already held.
                // Otherwise this method just requests it, with request code 1, and the permission
                // result callback has to match that code.
                handleIntent(getIntent());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    PermissionUtils.requestPermissions(this,
                            new String[]{
                                    "android.permission.READ_MEDIA_IMAGES",
                                    "android.permission.WRITE_EXTERNAL_STORAGE",
                                    "android.permission.READ_EXTERNAL_STORAGE",
                                    "android.permission.MANAGE_EXTERNAL_STORAGE"
                            },
                            1);
                } else {
                    PermissionUtils.requestPermissions(this,
                            new String[]{
                                    "android.permission.WRITE_EXTERNAL_STORAGE",
                                    "android.permission.READ_EXTERNAL_STORAGE",
                                    "android.permission.MANAGE_EXTERNAL_STORAGE"
                            },
                            1);
                }
            } else {
                PermissionUtils.requestPermissions(this,
                        new String[]{
                                "android.permission.WRITE_EXTERNAL_STORAGE",
                                "android.permission.READ_EXTERNAL_STORAGE"
                        },
                        1);
            }
        }
    }

    public static LinearLayout accessLongImageTipLayout(ImageCropperAndRecognizeActivity activity) {
        return activity.longImageTipLayout;
    }

    public static ActivityHandler accessHandler(ImageCropperAndRecognizeActivity activity) {
        return activity.activityHandler;
    }

    /**
     * 导出表格文件
     */
    private void buildWeiboWebpage() {
        // A missing or unparsable table count is read as 0. The user then gets an error toast and
        // the activity finishes, so nothing below runs.
        if (AppUtils.parseIntOrDefault(recognizeResult.getForms_result_num(), 0) == 0) {
            showToastRes(R.string.recognize_form_error);
            finish();
            return;
        }
        String folderPath;
        // 保存到 Download 文件夹，这样资源管理器也能看到
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Baimiao");
            if (!file.exists()) {
                // The result of mkdir is not checked. If the folder cannot be created, the later
                // file write is what fails.
                file.mkdir();
            }
            folderPath = file.getAbsolutePath() + File.separator;
        } else {
            folderPath = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
        }
        // The file is named after the result's log id, for example log id "123" gives
        // ".../Baimiao/123.xls". When external storage is not mounted, it goes to the app cache
        // directory instead.
        final String filePath = folderPath + recognizeResult.getLog_id() + ".xls";
        // A non-empty forms_result is built into a workbook asynchronously by ExcelExportTask. The
        // loading layout is hidden only in its callbacks, not here.
        if (recognizeResult.getForms_result().size() > 0) {
            ExcelExportTask buildTask = new ExcelExportTask(this, filePath, recognizeResult, new ExcelExportTask.Callback() {
                @Override
                public void onError(String filePath) {
                    accessLoadingLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                    passToast(ImageCropperAndRecognizeActivity.this, R.string.recognize_download_form_error);
                }

                @Override
                public void onFinish(String filePath) {
                    accessLoadingLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                    // Export type 1 opens the share chooser. Every other value opens the file
                    // directly. The else branch below follows the same rule.
                    if (accessExportType(ImageCropperAndRecognizeActivity.this) == 1) {
                        ImageCropperAndRecognizeActivity activity = ImageCropperAndRecognizeActivity.this;
                        accessShareFileChooser(activity,
                                activity.getResources().getString(R.string.action_share_to),
                                ImageCropperAndRecognizeActivity.this.getResources().getString(R.string.action_share),
                                filePath);
                    } else {
                        ImageCropperAndRecognizeActivity activity = ImageCropperAndRecognizeActivity.this;
                        accessOpenFile(activity,
                                activity.getResources().getString(R.string.action_share_to),
                                ImageCropperAndRecognizeActivity.this.getResources().getString(R.string.action_share),
                                filePath);
                    }
                }
            });
            buildTask.execute();
        } else {
            // Appending "x" turns the name into ".xlsx", for example "123.xls" becomes "123.xlsx".
            // The first forms_result_youdao entry is Base64-decoded and written as-is to that
            // file.
            String filePath2 = filePath + "x";
            BufferedOutputStream stream = null;
            try {
                stream = new BufferedOutputStream(new FileOutputStream(filePath2));
                stream.write(Base64.decode(recognizeResult.getForms_result_youdao().get(0), Base64.DEFAULT));
            } catch (final FileNotFoundException e) {
                e.printStackTrace();
                dismissLoadingDialog();
                showToastRes(R.string.recognize_file_empty);
            } catch (final IOException e) {
                e.printStackTrace();
                dismissLoadingDialog();
                showToastRes(R.string.recognize_file_empty);
            }
            // The stream is closed whether or not the write succeeded. A failure on close is
            // ignored.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignore.
                }
            }
            loadingLayout.setVisibility(View.GONE);
            if (exportType == 1) {
                shareFileChooser(getResources().getString(R.string.action_share_to), getResources().getString(R.string.action_share), filePath2);
            } else {
                openFile(getResources().getString(R.string.action_share_to), getResources().getString(R.string.action_share), filePath2);
            }
        }
    }

    /**
     * 高级功能
     */
    private void openAdvancedFeatures() {
        // Shows the loading layout before detection starts. Nothing in this method hides it again.
        if (loadingLayout.getVisibility() == View.GONE) {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        // 使用 DocumentDetector 检测文档边角
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Detection prefers the cropped image, but only when croppedPath is non-empty and
                // the file still exists. Otherwise it falls back to originalPath. The file check
                // runs on the pool thread, not the UI thread.
                boolean exists = !AppUtils.isEmpty(accessCroppedPath(ImageCropperAndRecognizeActivity.this))
                        && new File(accessCroppedPath(ImageCropperAndRecognizeActivity.this)).exists();

                // The detector is initialized and given this activity as listener before every
                // detection, so results always arrive through this class's DetectionListener
                // methods.
                DocumentDetector.getInstance(ImageCropperAndRecognizeActivity.this).initialize(getApplication());
                DocumentDetector.getInstance(ImageCropperAndRecognizeActivity.this).setListener(ImageCropperAndRecognizeActivity.this);
                DocumentDetector.getInstance(ImageCropperAndRecognizeActivity.this).detectCornersFromPath(
                        exists ? accessCroppedPath(ImageCropperAndRecognizeActivity.this)
                                : accessOriginalPath(ImageCropperAndRecognizeActivity.this),
                        ScanConfig.getInstance().getConfig()
                );
            }
        });
    }

    /**
     * Like the other set helpers here, assigns the field and returns the assigned value, so a call
     * can stand where an assignment expression would.
     */
    public static ImageItem setImageItem(ImageCropperAndRecognizeActivity activity, ImageItem imageItem) {
        activity.imageItem = imageItem;
        return imageItem;
    }

    public static boolean setDetected(ImageCropperAndRecognizeActivity activity, boolean isDetected) {
        activity.isDetected = isDetected;
        return isDetected;
    }

    /**
     * This and the other toast helpers differ only in name. Each one shows the string resource
     * through showToastRes.
     */
    public static void forwardToast(ImageCropperAndRecognizeActivity activity, int resId) {
        activity.showToastRes(resId);
    }

    public static void deliverToast(ImageCropperAndRecognizeActivity activity, int resId) {
        activity.showToastRes(resId);
    }

    public static void passToast(ImageCropperAndRecognizeActivity activity, int resId) {
        activity.showToastRes(resId);
    }

    public static void sendToast(ImageCropperAndRecognizeActivity activity, int resId) {
        activity.showToastRes(resId);
    }

    public static int setTaskCount(ImageCropperAndRecognizeActivity activity, int count) {
        activity.taskCount = count;
        return count;
    }

    public static int addTaskCount(ImageCropperAndRecognizeActivity activity, int count) {
        // Returns the count after the change. A negative count passed here subtracts, and
        // subtractTaskCount does the mirror of this.
        return activity.taskCount += count;
    }

    public static int subtractTaskCount(ImageCropperAndRecognizeActivity activity, int count) {
        return activity.taskCount -= count;
    }

    public static void raiseToast(ImageCropperAndRecognizeActivity activity, int resId) {
        activity.showToastRes(resId);
    }

    public static void emitToast(ImageCropperAndRecognizeActivity activity, int resId) {
        activity.showToastRes(resId);
    }

    public static void displayToast(ImageCropperAndRecognizeActivity activity, int resId) {
        activity.showToastRes(resId);
    }

    @Override
    public void initActionBar() {
        super.initActionBar();
        StatusBarUtils.setTranslucentStatusBar(this);
        getActionBarCompat().t();
    }

    public static boolean setLongImage(ImageCropperAndRecognizeActivity activity, boolean value) {
        activity.isLongImage = value;
        return value;
    }

    public static void relayToast(ImageCropperAndRecognizeActivity activity, int resId) {
        activity.showToastRes(resId);
    }

    public static boolean setRecognizing(ImageCropperAndRecognizeActivity activity, boolean value) {
        activity.isRecognizing = value;
        return value;
    }

    public static boolean setHandling(ImageCropperAndRecognizeActivity activity, boolean value) {
        activity.isHandling = value;
        return value;
    }

    public static void passMessage(ImageCropperAndRecognizeActivity activity, String message) {
        activity.showToast(message);
    }

    public static boolean setExpanded(ImageCropperAndRecognizeActivity activity, boolean value) {
        activity.isExpanded = value;
        return value;
    }

    public static void accessKeepScreenOn(ImageCropperAndRecognizeActivity activity, boolean keepScreenOn) {
        activity.setKeepScreenOn(keepScreenOn);
    }

    public static boolean setEditMode(ImageCropperAndRecognizeActivity activity, boolean value) {
        activity.isEditMode = value;
        return value;
    }

    public static String setCroppedPath(ImageCropperAndRecognizeActivity activity, String croppedPath) {
        activity.croppedPath = croppedPath;
        return croppedPath;
    }

    public static String setOriginalPath(ImageCropperAndRecognizeActivity activity, String originalPath) {
        activity.originalPath = originalPath;
        return originalPath;
    }

    public static void forwardMessage(ImageCropperAndRecognizeActivity activity, String message) {
        activity.showToast(message);
    }

    public static void deliverMessage(ImageCropperAndRecognizeActivity activity, String message) {
        activity.showToast(message);
    }

    public static boolean setCropping(ImageCropperAndRecognizeActivity activity, boolean value) {
        activity.isCropping = value;
        return value;
    }

    /**
     * All six animations are loaded fresh on every call. Listeners set in an earlier call
     * therefore never carry over, and each branch attaches its own.
     */
    private void setKeepScreenOn(boolean keepScreenOn) {
        Animation topIn = AnimationUtils.loadAnimation(this, R.anim.anim_top_in);
        final Animation topOut = AnimationUtils.loadAnimation(this, R.anim.anim_top_out);
        final Animation bottomIn = AnimationUtils.loadAnimation(this, R.anim.anim_bottom_in);
        final Animation bottomOut = AnimationUtils.loadAnimation(this, R.anim.anim_bottom_out);

        final Animation scaleIn = AnimationUtils.loadAnimation(this, R.anim.scale_animation_in);
        final Animation scaleOut = AnimationUtils.loadAnimation(this, R.anim.scale_animation_out);
        // true swaps the crop view out for the freehand view and brings the bottom bar and top bar
        // back. false does the reverse and shows the result layout.
        if (keepScreenOn) {
            cropImageView.startAnimation(scaleOut);
            freehandView.startAnimation(scaleIn);
            bottomPanel.startAnimation(bottomOut);
            // The listeners are attached after startAnimation within the same main-thread call.
            // The animations only begin on the next draw, so their start and end callbacks still
            // fire.
            bottomOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    accessResultLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                    accessBottomBar(ImageCropperAndRecognizeActivity.this).setVisibility(View.VISIBLE);
                    accessBottomBar(ImageCropperAndRecognizeActivity.this).startAnimation(bottomIn);
                    // The tools layout is shown again only when the tools are not hidden. The
                    // preview image is always hidden on this path.
                    if (!accessToolsHidden(ImageCropperAndRecognizeActivity.this)) {
                        accessToolsLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.VISIBLE);
                    }
                    accessPreviewImageView(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                    accessTopBar(ImageCropperAndRecognizeActivity.this).startAnimation(topIn);
                    // The Handler is created on the main thread inside the animation callback. The
                    // size is applied 300 ms after the bottom animation ends.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            File file = new File(ClickUtils.getPath(accessImageItem(ImageCropperAndRecognizeActivity.this)));
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // With inJustDecodeBounds, decodeFile fills only outWidth and
                            // outHeight and does not allocate the pixels. If the file cannot be
                            // decoded, both stay at -1, and those values are what get passed on.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                            accessApplyImageSize(ImageCropperAndRecognizeActivity.this, file,
                                    options.outWidth, options.outHeight);
                        }
                    }, 300L);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            scaleIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    accessFreehandView(ImageCropperAndRecognizeActivity.this).setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            scaleOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    accessCropImageView(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // 顶部动画
            topIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    accessTopBar(ImageCropperAndRecognizeActivity.this).setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            // The crop view gets the current bitmap with the whole image selected. Corner
            // detection then starts in the background and may replace the selection later.
            cropImageView.setImageBitmap(bitmap);
            cropImageView.setFullImgCrop();
            // 高级功能
            openAdvancedFeatures();
            cropImageView.setVisibility(View.VISIBLE);
            cropImageView.startAnimation(scaleIn);
            updateRecognizeButton();
            freehandView.startAnimation(scaleOut);
            bottomBar.startAnimation(bottomOut);
            topBar.startAnimation(topOut);
            // 顶部动画
            topOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    accessTopBar(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // This listener does nothing. It is set only so this branch's scaleIn has a defined
            // listener.
            scaleIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            bottomOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The bottom bar and tools are hidden, and the preview and result layout
                    // shown, only after the bottom bar has finished sliding out. The result layout
                    // then slides in.
                    accessBottomBar(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                    accessToolsLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                    accessPreviewImageView(ImageCropperAndRecognizeActivity.this).setVisibility(View.VISIBLE);
                    accessResultLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.VISIBLE);
                    accessResultLayout(ImageCropperAndRecognizeActivity.this).startAnimation(bottomIn);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            scaleOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    accessFreehandView(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    public static OCR.TYPE setRecognizeType(ImageCropperAndRecognizeActivity activity, OCR.TYPE type) {
        activity.recognizeType = type;
        return type;
    }

    public static void accessOpenFile(ImageCropperAndRecognizeActivity activity, String title, String text, String path) {
        activity.openFile(title, text, path);
    }

    public static void relayShareFileChooser(ImageCropperAndRecognizeActivity activity, String title, String text, String path) {
        activity.shareFileChooser(title, text, path);
    }

    public static void relayOpenFile(ImageCropperAndRecognizeActivity activity, String title, String text, String path) {
        activity.openFile(title, text, path);
    }

    public static void postToast(ImageCropperAndRecognizeActivity activity, int resId) {
        activity.showToastRes(resId);
    }

    public static Point[][] setBlockPoints(ImageCropperAndRecognizeActivity activity, Point[][] points) {
        activity.blockPoints = points;
        return points;
    }
}
