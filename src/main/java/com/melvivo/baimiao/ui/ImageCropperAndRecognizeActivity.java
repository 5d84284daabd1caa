package com.melvivo.baimiao.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import cc.prirelia.camera.document.DocumentDetector;
import com.google.gson.Gson;
import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.GeneralFormRequest;
import com.melvivo.baimiao.domain.GeneralResult;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;
import com.melvivo.baimiao.ocr.OCR;
import com.melvivo.baimiao.widget.FreehandView;
import com.melvivo.baimiao.widget.MyImageView;
import com.melvivo.baimiao.widget.SquareImageView;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import me.pqpo.smartcropperlib.view.CropImageView;
import unnamed.AppUtils;
import unnamed.BitmapOrientationUtils;
import unnamed.ClickUtils;
import unnamed.FormResultCallback;
import unnamed.ImageUtils;
import unnamed.Logger;
import unnamed.RecognizeHistoryDao;
import unnamed.ScanExportManager;
import android.view.accessibility.AccessibilityEvent;
import com.melvivo.baimiao.data.ColumnsPointData;
import org.greenrobot.eventbus.EventBus;
import unnamed.HashUtils;
import unnamed.ImageKeyUtils;
import unnamed.ImageListEvent;
import unnamed.NotchHelper;
import unnamed.PrefsHelper;
import unnamed.RecognizeStartEvent;
import unnamed.WatermarkImage;
import unnamed.WatermarkText;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.widget.EditText;
import com.davemorrissey.labs.subscaleview.ImageSource;
import unnamed.ConfirmDialog;
import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MenuItem;
import androidx.annotation.NonNull;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.melvivo.baimiao.service.BaseService;
import unnamed.ActivityTracker;
import android.util.Base64;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import com.melvivo.baimiao.MainApplication;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import unnamed.ScanConfig;
import unnamed.ThreadPool;
import androidx.core.app.ActivityCompat;
import unnamed.ExcelTask;
import unnamed.StatusBarUtils;
import android.net.Uri;
import com.umeng.analytics.MobclickAgent;
import com.melvivo.baimiao.service.RecognizeService;
import unnamed.ImageResultHolder;
import unnamed.RecognizeFinishEvent;
import java.text.DecimalFormat;
import android.os.AsyncTask;
import me.pqpo.smartcropperlib.SmartCropper;
import unnamed.OcrEngineSelector;
import android.graphics.Matrix;
import java.io.FileInputStream;

/**
 * 图片剪切和识别
 */
/**
 * 图片裁剪识别页
 */
/**
 * 预处理编辑
 */
/**
 * 图片裁剪 & 识别界面
 */
/**
 * 图片裁剪
 */
public class ImageCropperAndRecognizeActivity extends BaseActivity implements View.OnClickListener, DocumentDetector.DetectionListener {

    /**
     * Handler that holds the activity through a weak reference, so a delayed tip or keyboard
     * message does not keep a finished activity reachable. A message that arrives after the
     * activity has been collected is dropped without effect.
     */
    public static class ActivityHandler extends Handler {
        public final WeakReference<ImageCropperAndRecognizeActivity> activityRef;

        public ActivityHandler(ImageCropperAndRecognizeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The message may have waited in the queue while the activity went away; a null
            // reference ends handling here.
            ImageCropperAndRecognizeActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // MSG_HIDE_SOFT_INPUT hides the soft keyboard and MSG_HIDE_LONG_IMAGE_TIP hides the
            // long-image tip. Any other what value is ignored.
            switch (msg.what) {
                // Posted by both watermark dialog buttons 100 ms after they call hideSoftInput
                // directly, so the keyboard is hidden once more after the dialog has closed.
                case MSG_HIDE_SOFT_INPUT: {
                    activity.hideSoftInput();
                    break;
                }
                // Posted by showLongImageTip 3000 ms after the tip appears. Only the layout is
                // hidden here; the bouncing animator is left as it is.
                case MSG_HIDE_LONG_IMAGE_TIP:
                    accessLongImageTipLayout(activity).setVisibility(View.GONE);
                    break;
            }
        }
    }

    public static final int MODE_SINGLE = 0x01;
    /**
     * Message id for hiding the long-image tip; showLongImageTip sends it through activityHandler
     * with a 3000 ms delay.
     */
    public static final int MSG_HIDE_LONG_IMAGE_TIP = 10002;
    /**
     * Message id for hiding the soft keyboard; the watermark dialog sends it with a 100 ms delay.
     */
    public static final int MSG_HIDE_SOFT_INPUT = 1001;
    /**
     * Static handler replaced by a new one on each onResume. hideSystemUiRunnable is posted to it,
     * and the system-UI visibility listener reaches it through getHandler. Because it is static,
     * every instance of this activity shares whichever handler was created last.
     */
    public static Handler handler;
    public static final String TAG = ImageCropperAndRecognizeActivity.class.getSimpleName();
    public RelativeLayout headerLayout;
    public String exportFullImagePath;
    public RelativeLayout bottomBarLayout;
    public RelativeLayout pageControlLayout;
    public SquareImageView cropCancelView;
    public SquareImageView cropConfirmView;
    public SquareImageView cropEdgeView;
    public SquareImageView cropRotateView;
    /**
     * Areas of a split recognition, one Point[] per area, set from freehandView's random regions
     * in startScan or from DetectCornersTask. mergeAreaResults uses element [0] of each area as
     * that area's origin. The array length is the number of block results expected before merging.
     */
    public Point[][] blockPoints;
    public SquareImageView cropRotateLeftView;
    public Point[][] originalColumnsPoints;
    public SquareImageView prevPageButton;
    /**
     * History row created by addHistoryRecord when a recognition starts; mergeAreaResults writes
     * the merged JSON, status and text back to it.
     */
    public RecognizeHistoryItem historyItem;
    public SquareImageView nextPageButton;
    /**
     * Accumulates the merged result of a split recognition. The first block result event creates
     * it lazily; startScan and the reset action set it back to null.
     */
    public GeneralResult generalResult;
    public SquareImageView scanIconView;
    public TextView resultTitleText;
    public TextView pageText;
    public RelativeLayout layoutMenu;
    public Button btnHeaderType;
    public Button btnHeaderLanguage;
    public ImageView backImageView;
    public ImageView moreButton;
    public ImageView imageProgress;
    public PopupWindow popupWindow;
    public ViewGroup containerView;
    public RelativeLayout errorTipLayout;
    public TextView errorTipText;
    public TextView headerTitleText;
    /**
     * Result shown for the current page, either restored from history or taken from a result
     * event. The copy, share, form and export actions read it; paging and reset set it to null.
     */
    public GeneralResult recognizeResult;
    /**
     * Image item the shown result belongs to. It is restored from history, taken from the result
     * event, or rebuilt from the history JSON, and is passed to the result screens.
     */
    public ImageItem pageImageItem;
    /**
     * Bitmap decoded by the last loadImage(File, int, int). It is downsampled when the image is
     * long or larger than maxImageSize. Watermarking and the crop view read it, and onDestroy
     * recycles it.
     */
    public Bitmap bitmap;
    public int imageWidth;
    public Gson gson;
    public int imageHeight;
    public TextView tipText;
    /**
     * Last rotation task started by a rotate button; kept so onDestroy can cancel it.
     */
    public RotateAndLoadTask firstTask;
    /**
     * Holds the watermark text entered in the ID-card dialog. saveMarkedImage, onImageLoaded and
     * mergeIdCardImages read it to decide whether to draw the text and which text to draw.
     */
    public String cropPath;
    /**
     * DetectCornersTask started by startRecognizeTask; kept so onDestroy can cancel it.
     */
    public DetectCornersTask recognizeTask;
    /**
     * Read from the intent. It switches the screen to two-image ID-card mode: both images are
     * merged into one page, the type and language bar is hidden, and the crop and colour popups
     * act on imageItems[0] and imageItems[1].
     */
    public boolean fromIdCard;
    /**
     * Last colour-filter task, started from a popup or by CropTask through setDetectTask;
     * cancelled in onDestroy.
     */
    public DocOptimizeTask colorFilterTask;
    public CropTask cropTask;
    public RelativeLayout loadingLayout;
    public TextView loadingText;
    public LinearLayout randomTipLayout; // 随心识别提示
    public MyImageView longImageTipIcon;
    public LinearLayout longImageTipLayout; // 长图识别提示
    // 单张图片
    public ImageItem imageItem;
    public TextView randomTipOkText;
    public CropImageView cropImageView;
    public TextView randomTipMoreText;
    public FreehandView freehandView;
    public ImageFolder currentFolder;
    public LinearLayout cropControlLayout;
    public LinearLayout colorControlLayout;
    public LinearLayout watermarkButton;
    public LinearLayout reselectButton;
    // Views
    public LinearLayout actionLayout;
    public LinearLayout layoutMore;
    public LinearLayout bottomPanel;
    /**
     * Document corners in original-image pixels, normally four points. They come from
     * imageItem.detectPoints, from corner detection (after onDetectionSuccess swaps points 2 and
     * 3), or from CropTask through setCornerPoints.
     */
    public Point[] cropPoints;
    public LinearLayout bottomNormalLayout;
    /**
     * Path last given to freehandView; the image share action sends this file, and saveMarkedImage
     * points it at the watermarked file.
     */
    public String currentImagePath;
    public LinearLayout bottomMoreLayout;
    /**
     * Path of the rotated working copy written by RotateAndLoadTask. When that file exists, crop,
     * detection and restoreCropPoints read it instead of filePath. loadCurrentImageFile resets it
     * to null.
     */
    public String cachedPath;
    public boolean isRecognized = false;
    // OCR 识别类型
    public OCR.TYPE recognizeType = OCR.TYPE.TEXT;
    public ArrayList<ImageItem> imageItems = new ArrayList<>();
	//多图时当前图片序号
    public int currentIndex = 0;
    /**
     * Number of block result events counted for the current split recognition; it is compared with
     * blockPoints.length to decide when to merge.
     */
    public int finishedCount = 0;
    public boolean fromMulti = false;
    public boolean fromExternal = false;
    /**
     * In ID-card mode, picks the side the crop works on: true selects imageItems[0] and false
     * selects imageItems[1]. loadCurrentImageFile, CropTask and the filter follow-up all read it
     * the same way.
     */
    public boolean isCropPending = false;
    /**
     * Makes the first-focus setup in onWindowFocusChanged run once per instance.
     */
    public boolean hasFocusHandled = false;
    public boolean fitToScreen = true;
    /**
     * Set by startScan when a non-table image is long. While it is true, startScan shows progress,
     * saves a history row and starts DetectCornersTask instead of posting a plain image list.
     */
    public boolean isDetectDone = false;
    public boolean isCropChanged = false;
    public int currentPageIndex = 0;
    /**
     * Set by handleLongImageDownEvent when the finish event arrives before every block result; the
     * result event for the last block then calls mergeAreaResults.
     */
    public boolean allSubmitted = false;
    /**
     * Keyed by area index into blockPoints. An area with no entry contributes no words.
     */
    public HashMap<Integer, ArrayList<GeneralResult.WordsResult>> wordsByBlock = new HashMap<>();
    /**
     * Resize scale of each area's image, keyed by area index like wordsByBlock. mergeAreaResults
     * divides word coordinates by it before adding the area origin; an area with no entry uses 1.
     */
    public HashMap<Integer, Float> scaleByArea = new HashMap<>();
    /**
     * Set by restoreRecognizeState when freehandView was not ready to draw a restored result.
     * onImageLoaded then draws that result when it runs.
     */
    public boolean isIdCardMode = false;
    /**
     * True between onResume and onPause; both result event handlers return at once while it is
     * false.
     */
    public boolean isActive = false;
    /**
     * Read by the system-UI listener set in onResume. When false, the listener re-hides the bars
     * at once and sets the flag to true; when true, it re-hides them after 2000 ms. CropTask sets
     * it back to false.
     */
    public boolean cropping = false;
    public boolean showExportMenu = false;
    /**
     * Tracks whether corner detection found a document: onDetectionSuccess sets it to true,
     * onDetectionError sets it to false, and the edge button turns it off. It selects the edge
     * button icon and whether RotateAndLoadTask detects again.
     */
    public boolean isLongImage = false; // 是否扩散模式识别
    public boolean isMirror = false;
    public boolean isFullImage = false;
    public boolean needRefresh = false;
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Total rotation applied by the rotate buttons, in degrees. It can be negative or exceed 360,
     * so every reader takes % 360 first.
     */
    public int rotateDegree = 0;
    public int lastOrientation = 0;
    /**
     * Set by loadImage(File, int, int) to the file's rotation % 360, and passed to
     * freehandView.setOrientation.
     */
    public int imageRotation = 0;
    /**
     * Images whose longer side is above this size are decoded downsampled to roughly the screen
     * size. It is replaced by ImageUtils.getMaxImageSize on first focus.
     */
    public int maxImageSize = 4096;
    /**
     * Set by exportPdf to the key built from the exported images; onPdfSaved passes it to the
     * viewer as the exportFullImagePath extra.
     */
    public String errorMessage = null;
    /**
     * When true, the next onImageLoaded clears it and redraws the shown image with the watermark
     * text from cropPath. mergeIdCardImages sets it whenever cropPath is not blank.
     */
    public boolean isHandling = false;
    /**
     * Every callback first hides the loading layout on the UI thread, so the busy overlay clears on
     * success and on failure alike.
     */
    public ScanExportManager.ExportCallback pdfExportListener = new ScanExportManager.ExportCallback() {
        @Override
        public void onPdfSaved(String pdfPath) {
            // The export manager may call back from a background thread, so each callback moves
            // its UI work to the main thread through ClickUtils.runOnMainThread.
            Logger.info(getLogTag(), "onPdfExportSuccess : " + pdfPath);
            ClickUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    getLoadingLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                    // Opens the PDF viewer with the saved path and the isPDF flag.
                    Intent intent = new Intent(ImageCropperAndRecognizeActivity.this, FilePdfDisplayActivity.class);
                    intent.putExtra("path", pdfPath);
                    intent.putExtra("exportFullImagePath", getRecognizeTitle(ImageCropperAndRecognizeActivity.this));
                    intent.putExtra("isPDF", true);
                    startActivity(intent);
                }
            });
        }

        @Override
        public void onError(String msg) {
            ClickUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    getLoadingLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                    passMessage(ImageCropperAndRecognizeActivity.this, msg);
                }
            });
        }

        @Override
        public void onImagesSaved(String directory) {
            ClickUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    getLoadingLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                    // The save directory is formatted into the tip_image_save string.
                    passMessage(ImageCropperAndRecognizeActivity.this, String.format(getResources().getString(R.string.tip_image_save), directory));
                }
            });
        }
    };
    /**
     * Receives the form service reply after recognizeForm. A percent below 100 only shows a
     * warning dialog with the in-progress tip. Otherwise exportType picks the action: 0 opens the
     * Excel viewer with the result data and request id, 1 downloads and then shares, and 2
     * downloads and then opens.
     */
    public FormResultCallback formRecognizeListener = new FormResultCallback() {
        @Override
        public void onSuccess(GeneralFormRequest response) {
            getLoadingLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
            if (response.getResult().getPercent() < 100) {
                AppCompatActivity activity = ImageCropperAndRecognizeActivity.this;
                // The dialog is given a handler whose dispatchMessage is empty, so anything the
                // dialog sends back is ignored.
                ClickUtils.showDialog(activity, getResources().getString(R.string.dialog_tip_warning), getResources().getString(R.string.recognize_form_recognizing_tip), null, 1, getResources().getString(R.string.knew), null, new Handler() {
                    @Override
                    public void dispatchMessage(Message msg) {
                    }
                });
                return;
            }
            switch (getMode(ImageCropperAndRecognizeActivity.this)) {
                case 0:
                    Intent intent = new Intent(ImageCropperAndRecognizeActivity.this, FileExcelDisplayActivity.class);
                    intent.putExtra("path", response.getResult().getResult_data());
                    intent.putExtra("requestId", response.getResult().getRequest_id());
                    startActivity(intent);
                    break;
                case 1:
                case 2:
                    // Modes 1 and 2 share the same download; onSuccess reads exportType again to
                    // choose between sharing and opening the file.
                    ImageUtils.downloadFile(ImageCropperAndRecognizeActivity.this, response.getResult().getResult_data(), response.getResult().getRequest_id(), new ImageUtils.DownloadCallback() {
                        @Override
                        public void onStart(long totalBytes) {
                        }

                        @Override
                        public void onProgress(long downloadedBytes, long totalBytes) {
                        }

                        @Override
                        public void onSuccess(File file) {
                            if (getMode(ImageCropperAndRecognizeActivity.this) == 1) {
                                relayShareFileChooser(ImageCropperAndRecognizeActivity.this, getResources().getString(R.string.action_share_to), getResources().getString(R.string.action_share), file.getAbsolutePath());
                            } else {
                                relayOpenFile(ImageCropperAndRecognizeActivity.this, getResources().getString(R.string.action_share_to), getResources().getString(R.string.action_share), file.getAbsolutePath());
                            }
                        }

                        @Override
                        public void onError(String error) {
                            // A failed download only shows a toast. The loading overlay was
                            // already hidden at the top of onSuccess.
                            passToast(ImageCropperAndRecognizeActivity.this, R.string.recognize_download_form_error);
                        }
                    });
                    break;
            }
        }

        @Override
        public void onError(int code, String message) {
            getLoadingLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
            // Server errors clear the overlay and show the server's message text as a toast.
            passMessage(ImageCropperAndRecognizeActivity.this, message);
        }
    };
    // Hides the system bars and lets the layout extend into the display cutout
    public Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            int sdkInt = Build.VERSION.SDK_INT;
            int flags;
            // The flag value depends on the API level. From API 28 the decor view's current flags
            // are OR-ed in, so any flags already set stay set.
            if (sdkInt >= 19) {
                flags = 3334;
                if (sdkInt >= 28) {
                    // From API 28 the window may also draw into the short-edge cutout. The change
                    // takes effect only once the attributes are written back with setAttributes.
                    WindowManager.LayoutParams attributes = getWindow().getAttributes();
                    attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    getWindow().setAttributes(attributes);
                    flags = 0xd06 | getWindow().getDecorView().getSystemUiVisibility();
                }
            } else {
                flags = 262;
            }
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    };
    /**
     * Per-instance handler for the delayed tip and keyboard messages; unlike the static handler,
     * it holds the activity weakly.
     */
    public final ActivityHandler activityHandler = new ActivityHandler(this);

    public static GeneralResult getRecognizeResult(ImageCropperAndRecognizeActivity activity) {
        return activity.recognizeResult;
    }

    public static int getOffsetX(ImageCropperAndRecognizeActivity activity) {
        return activity.offsetX;
    }

    public static int getOffsetY(ImageCropperAndRecognizeActivity activity) {
        return activity.offsetY;
    }

    public static boolean isLongImage(ImageCropperAndRecognizeActivity activity) {
        return activity.isLongImage;
    }

    /**
     * Applies the notch margin to the header.
     */
    public static void accessUpdateLayout(ImageCropperAndRecognizeActivity activity) {
        activity.adjustHeaderForNotch();
    }

    public static SquareImageView getCropCancelView(ImageCropperAndRecognizeActivity activity) {
        return activity.cropCancelView;
    }

    public static SquareImageView getCropRotateLeftView(ImageCropperAndRecognizeActivity activity) {
        return activity.cropRotateLeftView;
    }

    public static boolean isFromIdCard(ImageCropperAndRecognizeActivity activity) {
        return activity.fromIdCard;
    }

    /**
     * Returns the list as a raw ArrayList, so callers cast its elements to ImageItem.
     */
    public static ArrayList getImages(ImageCropperAndRecognizeActivity activity) {
        return activity.imageItems;
    }

    public static boolean isIdCardMode(ImageCropperAndRecognizeActivity activity) {
        return activity.isIdCardMode;
    }

    public static boolean isExportMenuShown(ImageCropperAndRecognizeActivity activity) {
        return activity.showExportMenu;
    }

    public static CropTask getCropTask(ImageCropperAndRecognizeActivity activity) {
        return activity.cropTask;
    }

    public static void accessMergeIdCardImages(ImageCropperAndRecognizeActivity activity) {
        activity.mergeIdCardImages();
    }

    public static Point[] getCropPoints(ImageCropperAndRecognizeActivity activity) {
        return activity.cropPoints;
    }

    public static ImageItem getPageImageItem(ImageCropperAndRecognizeActivity activity) {
        return activity.pageImageItem;
    }

    public static void accessStartRecognizeTask(ImageCropperAndRecognizeActivity activity, String path, int size) {
        activity.startRecognizeTask(path, size);
    }

    /**
     * Selects and shows the page at currentIndex again.
     */
    public static void accessRefreshImageList(ImageCropperAndRecognizeActivity activity) {
        activity.showCurrentPage();
    }

    public static String getLogTag() {
        return TAG;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static FreehandView getFreehandView(ImageCropperAndRecognizeActivity activity) {
        return activity.freehandView;
    }

    /**
     * Reports fromMulti, the same flag that makes closeTipOrFinish return a result to the caller.
     */
    public static boolean shouldReturnResult(ImageCropperAndRecognizeActivity activity) {
        return activity.fromMulti;
    }

    /**
     * The first back press only hides a visible error tip. Otherwise, in multi-image mode, the
     * current page's selection is saved and the whole list, plus the current item, is returned as
     * the activity result before the screen finishes. Single-image callers finish without setting
     * a result.
     */
    private void closeTipOrFinish() {
        if (errorTipLayout.getVisibility() == View.VISIBLE) {
            errorTipLayout.setVisibility(View.GONE);
            return;
        }
        if (fromMulti) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // saveCurrentResult writes imageItem into imageItems at currentIndex, so it must run
            // before the list is packed into the bundle.
            saveCurrentResult();
            if (imageItems.size() > 0) {
                // The folder is packed only when currentIndex is a valid index into the list.
                if (imageItems.size() > currentIndex) {
                    ImageFolder imageFolder = new ImageFolder();
                    imageFolder.images = imageItems;
                    bundle.putParcelable("imageFolder", imageFolder);
                }
            }
            bundle.putSerializable("imageItem", imageItem);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Copies recognizeType and imageItem.recognizeLanguage onto the two header buttons. A value
     * with no case, such as LANGUAGE.NONE, leaves the old label in place.
     */
    private void updateHeaderLabels() {
        switch (recognizeType) {
            case TEXT:
                btnHeaderType.setText(R.string.recognize_header_text);
                break;
            case TABLE:
                btnHeaderType.setText(R.string.recognize_header_table);
                break;
            case RANDOM_AREA:
                btnHeaderType.setText(R.string.recognize_header_random_area);
                break;
            case VERTICAL_TEXT:
                btnHeaderType.setText(R.string.recognize_header_v_text);
                break;
            default:
                break;
        }
        switch (imageItem.recognizeLanguage) {
            case AUTO:
                btnHeaderLanguage.setText(R.string.recognize_header_language_auto);
                break;
            case CN_EN:
                btnHeaderLanguage.setText(R.string.recognize_header_language_cn_en);
                break;
            case EN:
                btnHeaderLanguage.setText(R.string.recognize_header_language_en);
                break;
            case JP:
                btnHeaderLanguage.setText(R.string.recognize_header_language_jp);
                break;
            case KO:
                btnHeaderLanguage.setText(R.string.recognize_header_language_ko);
                break;
            case FR:
                btnHeaderLanguage.setText(R.string.recognize_header_language_fr);
                break;
            case GE:
                btnHeaderLanguage.setText(R.string.recognize_header_language_ge);
                break;
            case SPA:
                btnHeaderLanguage.setText(R.string.recognize_header_language_spa);
                break;
            case RUS:
                btnHeaderLanguage.setText(R.string.recognize_header_language_rus);
                break;
            case HAND_WRITING:
                btnHeaderLanguage.setText(R.string.recognize_header_language_handwriting);
                break;
            case OTHER:
                btnHeaderLanguage.setText(R.string.recognize_header_language_other);
                break;
            default:
                break;
        }
    }

    /**
     * Builds one page from the two ID-card sides. Each side is decoded (the cropped file when one
     * is set), turned to landscape, scaled to the same width, drawn onto a blank 2479 x 3508
     * bitmap at two fixed positions, saved, and then loaded as imageItem.
     */
    private void mergeIdCardImages() {
        long startTime = System.currentTimeMillis();
        // Needs at least two items: index 0 is drawn as the upper (front) side and index 1 as the
        // lower (back) side.
        ImageItem frontItem = this.imageItems.get(0);
        ImageItem backItem = this.imageItems.get(1);
        Logger.info(TAG, "initIdCardImageItem : " + this.imageItems.get(0).toString());
        String outputPath = BitmapOrientationUtils.createImagePath(this, "recognize");
        Bitmap canvasBitmap = ImageUtils.createBlankBitmap(-1, 2479, 3508);
        Bitmap frontBitmap = BitmapFactory.decodeFile(!AppUtils.isBlank(frontItem.croppedPath) ? frontItem.croppedPath : frontItem.path);
        // A side taller than it is wide is rotated by -90 degrees, so both sides are drawn
        // landscape.
        if (frontBitmap.getWidth() < frontBitmap.getHeight()) {
            frontBitmap = BitmapOrientationUtils.rotateBitmap(frontBitmap, -90, false);
        }

        Bitmap backBitmap = BitmapFactory.decodeFile(!AppUtils.isBlank(backItem.croppedPath) ? backItem.croppedPath : backItem.path);
        if (backBitmap.getWidth() < backBitmap.getHeight()) {
            backBitmap = BitmapOrientationUtils.rotateBitmap(backBitmap, -90, false);
        }

        // Both sides are scaled to 1011.84 px wide. For example, a side 2000 px wide gets scale
        // 1011.84 / 2000 = 0.50592, and one 1000 px wide gets about 1.012.
        float frontScale = 1011.84F / frontBitmap.getWidth();
        float backScale = 1011.84F / backBitmap.getWidth();
        // The two sides share x = 734 and differ only in y (743 and 2125), which places them one
        // above the other.
        Point frontPosition = new Point(734, 743);
        Point backPosition = new Point(734, 2125);
        canvasBitmap = ImageUtils.overlayBitmap(canvasBitmap, frontBitmap, frontPosition, frontScale, 48.0F);
        canvasBitmap = ImageUtils.overlayBitmap(canvasBitmap, backBitmap, backPosition, backScale, 48.0F);
        // Saved at quality 100 to the path that createImagePath returned for the recognize folder.
        ImageUtils.saveBitmap(canvasBitmap, 100, outputPath);
        ImageItem idCardItem = new ImageItem();
        idCardItem.path = outputPath;
        idCardItem.name = AppUtils.getLastPathSegment(outputPath);
        // size is the bitmap's in-memory byte count from getByteCount, not the size of the saved
        // file.
        idCardItem.size = canvasBitmap.getByteCount();
        idCardItem.width = 2479;
        idCardItem.height = 3508;
        // The merged file is its own origin, so startScan's restore of the origin fields and the
        // history keys both point at this file.
        idCardItem.originPath = outputPath;
        idCardItem.originName = idCardItem.name;
        idCardItem.originSize = idCardItem.size;
        idCardItem.originWidth = 2479;
        idCardItem.originHeight = 3508;
        idCardItem.mimeType = AppUtils.getFileExtension(outputPath);
        idCardItem.addTime = System.currentTimeMillis() / 1000L;
        idCardItem.recognizeLanguage = OCR.getInstance(this).getRecognizeLanguage();
        // The page takes the first side's filter id, so the ID colour popup highlights that
        // filter.
        idCardItem.colorFilter = frontItem.colorFilter;
        this.imageItem = idCardItem;
        Logger.info(TAG, "id cost : " + (System.currentTimeMillis() - startTime));
        // A non-blank watermark text makes the next onImageLoaded draw the text over the merged
        // page.
        if (!AppUtils.isBlank(this.cropPath)) {
            this.isHandling = true;
        }

        this.loadImage(this.imageItem);
    }

    /**
     * Merges per-area recognition results into one page result, saves it to history and opens the
     * matching result view. Each word is changed in place and appended to generalResult, so running
     * this twice for the same areas would shift the coordinates twice and add duplicate words.
     */
    private void mergeAreaResults() {
        // The rescan icon is shown and the percentage line hidden, which ends the per-block
        // progress display.
        imageProgress.setVisibility(View.VISIBLE);
        showRecognizeProgress(false, 0.0);
        for (int areaIndex = 0; areaIndex < blockPoints.length; areaIndex++) {
            // Words of each area are relative to the area's top-left corner and its scale
            Point origin = blockPoints[areaIndex][0];
            ArrayList<GeneralResult.WordsResult> words;
            if (wordsByBlock.containsKey(areaIndex)) {
                words = wordsByBlock.get(areaIndex);
            } else {
                words = null;
            }
            // An area with no stored scale keeps 1, so its words are only shifted by the origin.
            float scale = 1.0F;
            if (scaleByArea.containsKey(areaIndex)) {
                scale = scaleByArea.get(areaIndex).floatValue();
            }
            if (words != null) {
                for (GeneralResult.WordsResult result : words) {
                    // Each word is tagged with the index of the area it came from.
                    result.setArea(areaIndex);
                    for (GeneralResult.VertexesLocation location : result.getVertexes_location()) {
                        // Worked example: with scale 0.5 and origin (100, 2000), a vertex at (40,
                        // 30) becomes (80 + 100, 60 + 2000) = (180, 2060).
                        location.setX(Math.round(location.getX() / scale) + origin.x);
                        location.setY(Math.round(location.getY() / scale) + origin.y);
                    }
                }
                // Words exist only for areas whose result event arrived, and the first such event
                // created generalResult, so generalResult is set whenever this line runs.
                generalResult.getWords_result().addAll(words);
            }
        }
        // pageImageItem is rebuilt from the image JSON that addHistoryRecord stored when the
        // recognition started.
        pageImageItem = gson.fromJson(historyItem.getJson_image_string(), ImageItem.class);
        historyItem.setJson_result_string(gson.toJson(generalResult));
        // hasSuccessResult selects status 2; otherwise the status is 3.
        historyItem.setStatus(hasSuccessResult ? 2 : 3);
        // The modified result text is the merged words joined for pageImageItem.
        historyItem.setModified_result_string(AppUtils.joinOcrResultText(generalResult, pageImageItem));
        RecognizeHistoryDao.getInstance(this).updateItem(historyItem);
        loadingLayout.setVisibility(View.GONE);
        recognizeResult = generalResult;
        isRecognized = true;
        scanIconView.setBackgroundResource(R.drawable.ic_recognize_totext);
        actionLayout.setEnabled(true);
        // Table results go to the form service when the server returned result entries, and
        // otherwise straight to the Excel viewer with the result JSON. Either way the method
        // returns without drawing any words.
        if (recognizeType == OCR.TYPE.TABLE) {
            resultTitleText.setText(R.string.recognize_control_scan_result_form);
            if (recognizeResult.getResult() != null && recognizeResult.getResult().size() > 0) {
                loadingLayout.setVisibility(View.VISIBLE);
                OCR.getInstance(this).setFormListener(formRecognizeListener);
                OCR.getInstance(this).recognizeForm(recognizeResult);
            } else {
                Intent intent = new Intent(this, FileExcelDisplayActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("recognizeResult", gson.toJson(recognizeResult));
                intent.putExtras(bundle);
                startActivity(intent);
            }
            return;
        }
        resultTitleText.setText(R.string.recognize_control_scan_result_text);
        freehandView.setRandomMode(false);
        // Scale 1 is passed because the coordinates were already mapped back to full-image pixels
        // above.
        freehandView.setOcrResult(generalResult, 1.0F);
        // The hover event is sent 100 ms later, after the view has taken the new result.
        freehandView.postDelayed(new Runnable() {
            @Override
            public void run() {
                getFreehandView(ImageCropperAndRecognizeActivity.this).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
            }
        }, 100L);
        // Random-area results open in a separate screen that receives the selected words and the
        // full result. They skip showLongImageTip.
        if (recognizeType == OCR.TYPE.RANDOM_AREA) {
            Intent intent = new Intent(this, RecognizeResult.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("recognizeImageItem", pageImageItem);
            bundle.putString("recognizeResultSelected", AppUtils.joinOcrResultText(freehandView.getWordsResults(), pageImageItem));
            bundle.putString("recognizeResult", gson.toJson(recognizeResult));
            intent.putExtras(bundle);
            startActivity(intent);
            return;
        }
        showLongImageTip();
    }

	/**
	 * Number of images, refreshed by showCurrentPage; the more menu hides its multi-image actions
	 * when this is 1 or less.
	 */
	public int imageCount = 0;
	//是否来自摄像头
	public boolean fromCamera = false;
	public boolean isResultHandled = false;
	/**
	 * When true, the next onImageLoaded clears it and starts a scan.
	 */
	public boolean pendingRecognition = false;
    /**
     * Absolute path of the original image file last loaded. Crop, rotate, corner detection and
     * RecognizeTask read it; CropTask sets it to null after some crops.
     */
    public String filePath;

	/**
	 * The scan button. It is disabled while a recognition runs and enabled again by the result
	 * handler.
	 */
	public LinearLayout layoutSave;
    public LinearLayout reselectBar;

	/**
	 * Draws the watermark text over the current bitmap, overwrites the file at imageItem.path with
	 * the result, and points currentImagePath at that file for sharing. When there is no watermark
	 * text, the file is left unchanged and only currentImagePath is updated.
	 */
	private void saveMarkedImage() {
		if (!AppUtils.isEmpty(cropPath)) {
			WatermarkText beauty = new WatermarkText(cropPath)
					.setHorizontalRatio(0.5)
					.setVerticalRatio(0.5)
					.setTextColor(getResources().getColor(R.color.color_gray_main_a9))
					.setAlpha(150)
					.setRotation(30.0)
					.setTextSize(14.0);
			// Uses the same text position, colour, alpha, rotation and size as the dialog and
			// onImageLoaded, so the saved file matches what was shown.
			Bitmap watermarkImage = WatermarkImage.create(this, bitmap)
					.setStretch(true) //尺寸拉伸
					.addText(beauty)
					.build().getBitmap();

			// Overwrites the item's current file at quality 100.
			ImageUtils.saveBitmap(watermarkImage, 100, imageItem.path);
		}
		currentImagePath = imageItem.path;
	}

	/**
	 * Saves a new history row with status 1 for the recognition about to start. The row stores a
	 * copy of imageItem whose origin fields hold imageItem's current values, so a later read
	 * treats the file being recognized as the original.
	 */
	private void addHistoryRecord() {
		ImageItem tmpImageItem = new ImageItem();
		tmpImageItem.width = imageItem.width;
		tmpImageItem.height = imageItem.height;
		tmpImageItem.name = imageItem.name;
		tmpImageItem.path = imageItem.path;
		tmpImageItem.size = imageItem.size;
		// The origin fields copy the current width, height, name, path and size, not imageItem's
		// own origin fields.
		tmpImageItem.originWidth = imageItem.width;
		tmpImageItem.originHeight = imageItem.height;
		tmpImageItem.originName = imageItem.name;
		tmpImageItem.originPath = imageItem.path;
		tmpImageItem.originSize = imageItem.size;
		tmpImageItem.addTime = imageItem.addTime;
		tmpImageItem.recognizeLanguage = imageItem.recognizeLanguage;
		tmpImageItem.isLongImageItem = false;
		tmpImageItem.mimeType = "jpeg";
		tmpImageItem.resizeScale = 1.0f;
		// Crop fields are copied only when the cropped file still exists on disk.
		if (!AppUtils.isEmpty(imageItem.croppedPath)) {
			File croppedFile = new File(imageItem.croppedPath);
			if (croppedFile.exists()) {
				tmpImageItem.croppedSize = imageItem.croppedSize;
				tmpImageItem.croppedWidth = imageItem.croppedWidth;
				tmpImageItem.croppedHeight = imageItem.croppedHeight;
				tmpImageItem.croppedName = imageItem.croppedName;
				tmpImageItem.croppedPath = imageItem.croppedPath;
				if (tmpImageItem.colorFilter == 0 && AppUtils.isEmpty(tmpImageItem.colorFilterBasePath)) {
					tmpImageItem.colorFilterBasePath = imageItem.croppedPath;
				}
			}
		}
		Logger.debug(TAG, "start add database----------------------");
		historyItem = new RecognizeHistoryItem();
		// The task id and asset identifier are both hashes of the origin path, so two recognitions
		// of the same file get the same ids.
		historyItem.setTask_id(HashUtils.hash(tmpImageItem.originPath));
		historyItem.setAsset_identifier(HashUtils.hash(tmpImageItem.originPath));
		historyItem.setFull_image_key(tmpImageItem.originPath);
		historyItem.setFrom_extension(false);
		historyItem.setLongImageItem(tmpImageItem.isLongImageItem ? 1 : 0);
		historyItem.setCreateTime(System.currentTimeMillis() / 1000);
		// Status 1 is what restoreRecognizeState checks, together with OCR.isRecognizing, to show
		// the busy state for this image.
		historyItem.setStatus(1);
		historyItem.setCategoryId(0);
		historyItem.setJson_image_string(gson.toJson(tmpImageItem));
		// TABLE is stored as 1 and everything else as 0. restoreRecognizeState reads these
		// values back.
		historyItem.setScan_type(recognizeType == OCR.TYPE.TABLE ? 1 : 0);
		RecognizeHistoryDao.getInstance(this).saveItem(historyItem);
		Logger.debug(TAG, "end add database----------------------");
	}

	/**
	 * Stores the current word selection in imageItem, as JSON plus its row count, updates the
	 * history row found by the item's image key, and writes imageItem back into imageItems at
	 * currentIndex. Paging and closeTipOrFinish call it before they change pages or pack the
	 * result.
	 */
	private void saveCurrentResult() {

		// With no selected rows, the selection already stored in imageItem is kept.
		if (freehandView.getWordsResultsRowNum() > 0) {
			imageItem.generalResult = gson.toJson(freehandView.getWordsResults());
			imageItem.generalResultRowNum = freehandView.getWordsResultsRowNum();
		}

		RecognizeHistoryItem item = null;
		item = RecognizeHistoryDao.getInstance(this).getByFullImageKey(ImageKeyUtils.getImageKey(imageItem));
		if (null != item) {

			// If Gson throws IllegalArgumentException, the error is logged and the row is updated
			// with its previous image JSON.
			try {
				item.setJson_image_string(gson.toJson(imageItem));
			} catch (IllegalArgumentException e) {
				Logger.logException(e);
			}
			RecognizeHistoryDao.getInstance(this).updateItem(item);
		}
		// currentIndex must be a valid index into imageItems for this set to succeed.
		imageItems.set(currentIndex, imageItem);
	}

	/**
	 * Opens the columns screen for the current item. blockPoints is handed over through the
	 * ColumnsPointData singleton, not through the intent extras.
	 */
	private void openColumnsRecognize() {

		ColumnsPointData.getSingletonObject().setColumnsPoints(blockPoints);
		Intent intent = new Intent(ImageCropperAndRecognizeActivity.this, ColumnsRecognizeActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("imageItem", imageItem);
		bundle.putBoolean("fromCamera", fromCamera);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Pushes recognizeType to the OCR singleton, the header and imageItem, and sets the drawing
	 * mode: only RANDOM_AREA turns random mode on. The scan label uses the result wording once a
	 * result exists, except for TABLE, which always shows the form prompt.
	 */
	private void applyRecognizeType() {
		OCR.getInstance(this).setType(recognizeType);

		updateHeaderLabels();
		//对四个选项进行单独设置
		switch (recognizeType) {
			case TEXT:
				imageItem.recognizeType = ImageItem.TYPE.TEXT;
				freehandView.setRandomMode(false);
				if (isRecognized) {
					resultTitleText.setText(R.string.recognize_control_scan_result_text);
				} else {
					resultTitleText.setText(R.string.recognize_control_scan_text);
				}
				break;
			case TABLE:
				imageItem.recognizeType = ImageItem.TYPE.TABLE;
				freehandView.setRandomMode(false);
				resultTitleText.setText(R.string.recognize_control_scan_form);
				break;
			case VERTICAL_TEXT:
				imageItem.recognizeType = ImageItem.TYPE.VERTICAL_TEXT;
				freehandView.setRandomMode(false);
				if (isRecognized) {
					resultTitleText.setText(R.string.recognize_control_scan_result_text);
				} else {
					resultTitleText.setText(R.string.recognize_control_scan_text);
				}
				break;
			case RANDOM_AREA:
				imageItem.recognizeType = ImageItem.TYPE.RANDOM_AREA;
				freehandView.setRandomMode(true);
				// The random-area tip appears only the first time; see showRandomTip.
				showRandomTip();
				if (isRecognized) {
					resultTitleText.setText(R.string.recognize_control_scan_result_text);
				} else {
					resultTitleText.setText(R.string.recognize_control_scan_text);
				}
				break;
			default:
				break;
		}
	}

    /**
     * Picks imageItem for currentIndex, sets up the page controls, restores any saved result and
     * fills in a default language. With one image the controls are hidden and an existing
     * imageItem is kept. In ID-card mode with two or more images, the sides are merged instead and
     * the method returns early. A null imageItem closes the screen.
     */
    private void showCurrentPage() {
        imageCount = imageItems.size();
        if (imageCount < 2) {
            pageControlLayout.setVisibility(View.GONE);

            // An item that came in through the intent has already set imageItem, so the list is
            // read only when none is set.
            if (imageItem == null && imageItems.size() > 0) {
                imageItem = imageItems.get(currentIndex);
            }
        } else if (fromIdCard) {

                pageControlLayout.setVisibility(View.GONE);
                // mergeIdCardImages loads the merged page itself, so the restore and language
                // steps below are skipped.
                mergeIdCardImages();

            return;
        } else {
            pageText.setText(String.format(getString(R.string.recognize_control_page_str), currentIndex + 1, imageCount));
            pageControlLayout.setVisibility(View.VISIBLE);
            prevPageButton.setEnabled(true);
            nextPageButton.setEnabled(true);
            // The arrow that would leave the list is disabled. For example, with 3 images, index 0
            // disables prev and index 2 disables next, which keeps currentIndex in range.
            if (currentIndex == 0) {
                prevPageButton.setEnabled(false);
            }
            if (currentIndex == imageCount - 1) {
                nextPageButton.setEnabled(false);
            }

            imageItem = imageItems.get(currentIndex);

        }


        if (imageItem == null) {

            showToastRes(R.string.intent_image_error);

            closeTipOrFinish();

            return;
        }

        // Corners saved on the item replace cropPoints only when there are exactly four.
        Point[] detectPoints = imageItem.detectPoints;
        if (detectPoints != null && detectPoints.length == 4) {
            cropPoints = detectPoints;
        }

        Logger.debug(TAG, "initMultiImageItems imageItem : " + imageItem);
        // Must run before the language default, because it may replace imageItem with the stored
        // copy.
        restoreRecognizeState();
        Logger.debug(TAG, "imageItem after judge : " + imageItem);

        // NONE means no language was chosen for this item. A non-empty setting value is mapped to
        // a language, an empty setting takes the OCR singleton's language, and any unlisted value
        // becomes AUTO.
        if (imageItem.recognizeLanguage.equals(ImageItem.LANGUAGE.NONE)) {
            String settingLanguage = ClickUtils.getSettingValue(this, "data_setting_language");
            Logger.debug(TAG, "settingLanguage : " + settingLanguage);
            if (AppUtils.isEmpty(settingLanguage)) {
                imageItem.recognizeLanguage = OCR.getInstance(this).getRecognizeLanguage();
            } else if ("CHN_ENG".equals(settingLanguage)) {
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.CN_EN;
            } else if ("ENG".equals(settingLanguage)) {
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.EN;
            } else if ("JAP".equals(settingLanguage)) {
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.JP;
            } else if ("KOR".equals(settingLanguage)) {
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.KO;
            } else if ("FRE".equals(settingLanguage)) {
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.FR;
            } else if ("GER".equals(settingLanguage)) {
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.GE;
            } else if ("SPA".equals(settingLanguage)) {
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.SPA;
            } else if ("RUS".equals(settingLanguage)) {
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.RUS;
            } else if ("CHN_ENG_HAND".equals(settingLanguage)) {
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.HAND_WRITING;
            } else {
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.AUTO;
            }
        }

		// Runs after the default language is set, so the header shows it.
		updateHeaderLabels();
        }

	//是否有识别结果
	public static boolean getHasResult(ImageCropperAndRecognizeActivity imageCropperAndRecognizeActivity) {
		return imageCropperAndRecognizeActivity.isRecognized;
	}

	public static LinearLayout getReselectBar(final ImageCropperAndRecognizeActivity activity) {

		return activity.reselectBar;
	}
	//点击识别
	public static void triggerScan(ImageCropperAndRecognizeActivity imageCropperAndRecognizeActivity) {
		imageCropperAndRecognizeActivity.startScan();
	}
	public static Bitmap getBitmap2(ImageCropperAndRecognizeActivity imageCropperAndRecognizeActivity) {
		return imageCropperAndRecognizeActivity.bitmap;
	}

	public static ImageItem getCurrentItem(ImageCropperAndRecognizeActivity imageCropperAndRecognizeActivity) {
		return imageCropperAndRecognizeActivity.imageItem;
	}

	public static Gson getGson(ImageCropperAndRecognizeActivity imageCropperAndRecognizeActivity) {
		return imageCropperAndRecognizeActivity.gson;
	}

	public static boolean isPendingRecognition(ImageCropperAndRecognizeActivity imageCropperAndRecognizeActivity) {
		return imageCropperAndRecognizeActivity.pendingRecognition;
	}

	public static String getCropPath(ImageCropperAndRecognizeActivity imageCropperAndRecognizeActivity) {
		return imageCropperAndRecognizeActivity.cropPath;
	}

	public static boolean isHandling(ImageCropperAndRecognizeActivity imageCropperAndRecognizeActivity) {
		return imageCropperAndRecognizeActivity.isHandling;
	}
	//刷新自由绘制
	public static void refreshOcrType(ImageCropperAndRecognizeActivity imageCropperAndRecognizeActivity) {
		imageCropperAndRecognizeActivity.applyRecognizeType();
	}

	/**
	 * Looks up the history row for imageItem with type 0. A row with status 2, a stored image JSON
	 * and a result with error code 0 is restored and shown with the result controls. Any other
	 * case resets to TEXT and the pre-scan UI, and a status 1 row with a recognition still running
	 * shows the busy state.
	 */
	private void restoreRecognizeState() {
		isRecognized = false;

		if (!fromIdCard) {

			cropControlLayout.setVisibility(View.VISIBLE);
			originalImageButton.setVisibility(isBorderVisible() ? View.VISIBLE : View.INVISIBLE);
		}

		if (!fromIdCard) {
			actionLayout.setVisibility(View.VISIBLE);
		}
		imageProgress.setVisibility(View.GONE);
		freehandView.setOcrResult(null, 0.0f);
		freehandView.setRandomMode(false);
		RecognizeHistoryItem item = RecognizeHistoryDao.getInstance(this).getByKeyAndType(ImageKeyUtils.getImageKey(imageItem), 0);
		int status = 0;
		if (item != null) {
			String jsonImageItem = item.getJson_image_string();
			status = item.getStatus();
			// Only rows with status 2 are restored as finished results.
			if (!AppUtils.isEmpty(jsonImageItem) && status == 2) {
				ImageItem tmpImageItem = gson.fromJson(jsonImageItem, ImageItem.class);

				if (tmpImageItem != null) {
					String jsonGeneralResult = item.getJson_result_string();
					Logger.debug(TAG, "jsonGeneralResult : " + jsonGeneralResult);
					if (!AppUtils.isEmpty(jsonGeneralResult)) {
						GeneralResult generalResult = gson.fromJson(jsonGeneralResult, GeneralResult.class);
						if (generalResult != null && generalResult.getError_code() == 0) {
							isRecognized = true;
							pageImageItem = tmpImageItem;
							// imageItem is replaced by the object parsed from the stored JSON, so
							// later edits apply to that copy.
							imageItem = tmpImageItem;
							recognizeResult = generalResult;

						}

					}

				}
			}
		}
		if (isRecognized) {
			loadImage(pageImageItem);
			cropControlLayout.setVisibility(View.INVISIBLE);
			originalImageButton.setVisibility(View.INVISIBLE);

			actionLayout.setVisibility(View.GONE);
			imageProgress.setVisibility(View.VISIBLE);
			// Scan type 1 restores TABLE and any other value restores TEXT. addHistoryRecord
			// writes 0 for everything but TABLE, so VERTICAL_TEXT and RANDOM_AREA results come
			// back as TEXT.
			if (item.getScan_type() == 1) {
				recognizeType = OCR.TYPE.TABLE;

				OCR.getInstance(this).setType(recognizeType);
				resultTitleText.setText(R.string.recognize_control_scan_result_form);
			} else {
				recognizeType = OCR.TYPE.TEXT;

				OCR.getInstance(this).setType(recognizeType);
				resultTitleText.setText(R.string.recognize_control_scan_result_text);
			}
			scanIconView.setBackgroundResource(R.drawable.ic_recognize_totext);

			// bitmap was just set by loadImage; null means the file could not be decoded, and the
			// screen closes.
			if (null == bitmap) {
				showToastRes(R.string.recognize_read_image_error);
				finish();
				return;
			}

			// When the view is not ready yet, isIdCardMode is set so that onImageLoaded draws the
			// result later.
			if (freehandView.isReady()) {
				isIdCardMode = false;

				// A resizeScale of zero or less falls back to 1.
				freehandView.setOcrResult(recognizeResult, pageImageItem.resizeScale > 0 ? pageImageItem.resizeScale : 1.0f);
				if (fromMulti) {
					// In multi-image mode, the word selection saved for this page is applied
					// again.
					freehandView.setWordsResultsSelected(gson.fromJson(imageItem.generalResult, com.melvivo.baimiao.domain.GeneralResult.class));
				}
				freehandView.postDelayed(new Runnable() {
					@Override
					public void run() {
						getFreehandView(ImageCropperAndRecognizeActivity.this).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
					}
				}, 100);
			} else {
				isIdCardMode = true;
			}
		} else {

			freehandView.setOcrResult(null, 0.0f);
			recognizeType = OCR.TYPE.TEXT;
			OCR.getInstance(this).setType(recognizeType);

			freehandView.setRandomMode(false);

			updateHeaderLabels();

			resultTitleText.setText(R.string.recognize_control_scan_text);
			// addHistoryRecord writes status 1 when a recognition starts; if the OCR singleton is
			// still recognizing, the busy state is shown instead of the controls.
			if (status == 1 && OCR.getInstance(this).isRecognizing()) {
				loadImage(imageItem);
				layoutSave.setEnabled(false);
				isRecognized = false;
				cropControlLayout.setVisibility(View.INVISIBLE);
				originalImageButton.setVisibility(View.INVISIBLE);
				actionLayout.setVisibility(View.GONE);
				imageProgress.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.VISIBLE);
			} else {

				loadImage(imageItem);
			}
		}
	}
	//点击识别
	private void startScan() {
		// Starts recognition of imageItem. The user's quota is checked first. The
		// split-recognition state is then reset, the item is pointed back at its original file,
		// and the cropped file is preferred when it exists. Finally one of three paths runs: drawn
		// random regions are posted as a RecognizeStartEvent, a long non-table image goes to
		// DetectCornersTask, and anything else is posted as a one-item ImageListEvent.
		Logger.debug(TAG, "scan...");
		boolean hasExtraRecognize = PrefsHelper.getBoolean("tool_share_to_add_recognize_add_one", false);

		// Blocked when there is no user, or when the remaining count is 0 or less and no one-off
		// extra is stored. A remaining count of -100 is never blocked by the count check. A
		// blocked scan broadcasts the VIP prompt and returns.
		if (app.getUserInfo() == null || (app.getUserInfo().getRecognize().getRemainNormal() != -100 && app.getUserInfo().getRecognize().getRemainNormal() <= 0 && !hasExtraRecognize)) {
			Intent shortcutIntent = new Intent();
			shortcutIntent.setAction("com.melvivo.baimiao.logindialog.vip");
			shortcutIntent.putExtra("type", 110001);
			sendBroadcast(shortcutIntent);
			return;


        }
        // The one-off extra flag is consumed here, whether or not it was set.
        PrefsHelper.put("tool_share_to_add_recognize_add_one", Boolean.valueOf(false));
        layoutSave.setEnabled(false);
        isRecognized = false;
		isResultHandled = false;
		finishedCount = 0;
		allSubmitted = false;
		generalResult = null;
		// Cleared so that blocks from an earlier split recognition cannot be merged into this one.
		wordsByBlock.clear();
		scaleByArea.clear();
		hasSuccessResult = false;
		cropControlLayout.setVisibility(View.INVISIBLE);
		originalImageButton.setVisibility(View.INVISIBLE);

		actionLayout.setVisibility(View.GONE);

		loadingLayout.setVisibility(View.VISIBLE);
		// When an origin exists, the item's path, name, size and dimensions are set back to the
		// original file.
		if (!AppUtils.isEmpty(imageItem.originPath)) {
			imageItem.size = imageItem.originSize;
			imageItem.width = imageItem.originWidth;
			imageItem.height = imageItem.originHeight;
			imageItem.name = imageItem.originName;
			imageItem.path = imageItem.originPath;
		}
		Logger.debug(TAG, "imageItemIntent 2 : " + imageItem.toString());
		String recognizePath = imageItem.path;
		boolean rc = false;

		// A cropped file that still exists is recognized instead of the original.
		if (!AppUtils.isEmpty(imageItem.croppedPath)) {
			File croppedFile = new File(imageItem.croppedPath);
			if (croppedFile.exists()) {
				recognizePath = imageItem.croppedPath;
				rc = true;
			}
		}
		if (!rc) {
			recognizePath = imageItem.path;
		}
		int shortSide = 0;
		if (rc) {
			// Missing cropped dimensions are read from the file header without decoding pixels.
			if (imageItem.croppedWidth == 0 || imageItem.croppedHeight == 0) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imageItem.croppedPath, options);
				imageItem.croppedWidth = options.outWidth;
				imageItem.croppedHeight = options.outHeight;
			}
			// For a long non-table image the short side is kept; DetectCornersTask divides it by
			// the decoded short side to scale the detected points.
			if (imageItem.recognizeType != ImageItem.TYPE.TABLE && ImageUtils.isLongImage(imageItem.croppedWidth, imageItem.croppedHeight)) {
				Logger.debug("长图... ...");
				isDetectDone = true;
				shortSide = Math.min(imageItem.croppedWidth, imageItem.croppedHeight);
			}
		} else {
			if (imageItem.width == 0 || imageItem.height == 0) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imageItem.path, options);
				imageItem.width = options.outWidth;
				imageItem.height = options.outHeight;
			}
			if (imageItem.recognizeType != ImageItem.TYPE.TABLE && ImageUtils.isLongImage(imageItem.width, imageItem.height)) {
				Logger.debug("长图... ...");
				isDetectDone = true;
				shortSide = Math.min(imageItem.width, imageItem.height);
			}
		}
		// Random mode with no drawn region falls back to recognizing the whole image.
		if (freehandView.isRandomMode()) {
			Point[][] touchPoints = freehandView.getRandomTouchPoints();
			if (touchPoints == null) {
				Logger.debug(TAG, "没有选择任何区域，按照普通文字识别进行。。。");
				ArrayList<ImageItem> imageItemsIntent = new ArrayList<>();
				imageItemsIntent.add(imageItem);
				EventBus.getDefault().post(new ImageListEvent(imageItemsIntent, false));
			} else {
				int i = 0;
				// Each entry is replaced by a new Point with the same coordinates, so the posted
				// arrays hold fresh Point objects.
				for (Point[] points : touchPoints) {
					int j = -1;
					for (Point point : points) {
						points[++j] = new Point(point.x, point.y);
						Logger.debug(TAG, "point[" + i + "] [" + j + "] = " + points[j].toString());
					}
					++i;
				}
				// The history row is saved before blockPoints is set and the event is posted, so
				// mergeAreaResults has historyItem when the results come back.
				addHistoryRecord();
				blockPoints = touchPoints;
				// The last argument is true here, while DetectCornersTask posts the same event
				// with false.
				EventBus.getDefault().post(new RecognizeStartEvent(touchPoints, recognizePath, imageItem.recognizeLanguage, true));
			}
		} else if (isDetectDone) {
			//try to start recognize animation
			showRecognizeProgress(true, 0.0);
			addHistoryRecord();
			// DetectCornersTask receives the path to recognize and the short side; it finds the
			// areas and sets blockPoints before posting.
			startRecognizeTask(recognizePath, shortSide);
		} else {
			ArrayList<ImageItem> imageItemsIntent = new ArrayList<>();
			imageItemsIntent.add(imageItem);
			EventBus.getDefault().post(new ImageListEvent(imageItemsIntent, false));
		}
	}

	//裁剪有关
	private void loadCurrentImageFile() {
		// In ID-card mode, loads the side chosen by isCropPending for cropping: true loads
		// imageItems[0] and false loads imageItems[1]. It records filePath and the original size,
		// drops the rotated-copy path, and switches to crop mode.
		ImageItem tmpImageItem =
				imageItems.get(!isCropPending ? 1 : 0);
		File imageFile = new File(ImageKeyUtils.getImageKey(tmpImageItem));
		filePath = imageFile.getAbsolutePath();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		loadImage(imageFile, options.outWidth, options.outHeight);
		// Clearing the rotated-copy path makes crop and detection read this side's file at
		// filePath.
		cachedPath = null;
		// currentPageIndex and imageHeight hold the original width and height read from the
		// header.
		currentPageIndex = options.outWidth;
		imageHeight = options.outHeight;
		showFreehandView(false);
	}
	/**
	 * Called once on first window focus and through accessUpdateLayout.
	 */
	private void adjustHeaderForNotch() {
		NotchHelper.NotchInfo statusBarInfo = NotchHelper.getNotchInfo(this);
		// The header layout is pushed down by the notch height only on notched screens. Its layout
		// params must be RelativeLayout.LayoutParams.
		if (statusBarInfo.hasNotch()) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerLayout.getLayoutParams();
			layoutParams.topMargin = statusBarInfo.getNotchHeight();
			headerLayout.setLayoutParams(layoutParams);
		}
	}

    /**
     * Normal bottom controls shown outside crop mode; getTipLayout returns them and
     * showFreehandView animates them in and out.
     */
    public RelativeLayout bottomBar;
    /**
     * DetectCornersTask reads this through isLoading: when true, the found areas go to the columns
     * screen instead of being posted for recognition.
     */
    public boolean loading = false;
    // 1 = edit form, 2 = share form
    public int exportType = 0;

    /**
     * Returns a new four-element array holding the same Point objects as cropPoints, so cropPoints
     * must hold at least four points.
     */
    private Point[] getDefaultCropPoints() {
        return copyPoints(cropPoints);
    }

    public static boolean isCropping(ImageCropperAndRecognizeActivity activity) {
        return activity.cropping;
    }

    public static LinearLayout getResultLayout(ImageCropperAndRecognizeActivity activity) {
        return activity.bottomPanel;
    }

    /**
     * 首次随心识别时显示提示
     */
    private void showRandomTip() {
        // The preference defaults to true, so the tip shows on the first call; the preference is
        // set to false before the layout is shown.
        if (!PrefsHelper.getBoolean("tool_tip_recognized_random_first", true)) {
            return;
        }
        PrefsHelper.putBoolean("tool_tip_recognized_random_first", false);
        randomTipLayout.setVisibility(View.VISIBLE);
    }

    public static RelativeLayout getTipLayout(ImageCropperAndRecognizeActivity activity) {
        return activity.bottomBar;
    }

    /**
     * Shows the long-image tip only while its preference is unset or true, then writes false. The
     * icon bounces while the tip is visible, and ActivityHandler hides the layout 3000 ms later.
     */
    private void showLongImageTip() {
        if (!PrefsHelper.getBoolean("tool_tip_recognized_long_image_first", true)) {
            return;
        }
        PrefsHelper.putBoolean("tool_tip_recognized_long_image_first", false);
        longImageTipLayout.setVisibility(View.VISIBLE);
        // 属性动画上下弹跳
        float top = longImageTipIcon.getTranslationY();
        // translationY is in pixels: the icon moves from its current offset up 20 px and back,
        // reversing every 1000 ms with no repeat limit.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(
            longImageTipIcon, "translationY", top, -20, top);
        objectAnimator.setDuration(1000);
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
        objectAnimator.start();
        activityHandler.sendEmptyMessageDelayed(MSG_HIDE_LONG_IMAGE_TIP, 3000);
    }

    public static boolean isWatermarked(ImageCropperAndRecognizeActivity activity) {
        return activity.fromIdCard;
    }

    /**
     * Asks for the ID-card watermark text. Accepting with text draws it over the current bitmap
     * and shows the result. Accepting with empty text rebuilds the merged page when an earlier
     * watermark was set. The entered text is stored in cropPath either way.
     */
    private void showWatermarkDialog() {
        View view = View.inflate(ImageCropperAndRecognizeActivity.this, R.layout.ui_id_card_watermark, null);
        EditText item_watermark = view.findViewById(R.id.item_watermark);
        // Pre-fills the field with the last watermark text.
        if (!AppUtils.isBlank(cropPath)) {
            item_watermark.setText(cropPath);
        }

        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        // The dialog can close only through its two buttons, so one of the handlers below always
        // sends MSG_HIDE_SOFT_INPUT.
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setTitle(getString(R.string.id_card_watermark));
        confirmDialog.setView(view);
        confirmDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String wm = item_watermark.getText().toString();
                if (!AppUtils.isBlank(wm)) { // 添加水印
                    WatermarkText watermark = new WatermarkText(wm)
                        .setHorizontalRatio(0.5)
                        .setVerticalRatio(0.5)
                        .setTextColor(getResources().getColor(R.color.color_gray_main_a9))
                        .setAlpha(150)
                        .setRotation(30.0)
                        .setTextSize(14.0);
                    Bitmap bitmap = WatermarkImage.create(ImageCropperAndRecognizeActivity.this, getBitmap2(ImageCropperAndRecognizeActivity.this))
                        .setStretch(true)
                        .addText(watermark)
                        .build()
                        .getBitmap();
                    // Only the displayed image changes here; saveMarkedImage writes the text into
                    // the file when the page is shared or exported.
                    getFreehandView(ImageCropperAndRecognizeActivity.this).setImage(ImageSource.bitmap(bitmap));
                } else { // 不加水印
                    // Empty text with an earlier watermark rebuilds the page from the side images
                    // instead of reusing the displayed one.
                    if (!AppUtils.isBlank(getCropPath(ImageCropperAndRecognizeActivity.this))) {
                        accessMergeIdCardImages(ImageCropperAndRecognizeActivity.this);
                    }
                }
                // Stored even when empty; an empty value makes saveMarkedImage leave the file
                // unchanged.
                setCropPath(ImageCropperAndRecognizeActivity.this, wm);
                dialog.dismiss();

                hideSoftInput();
                accessHandler(ImageCropperAndRecognizeActivity.this).sendEmptyMessageDelayed(MSG_HIDE_SOFT_INPUT, 100L);
            }
        });
        confirmDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                hideSoftInput();
                accessHandler(ImageCropperAndRecognizeActivity.this).sendEmptyMessageDelayed(MSG_HIDE_SOFT_INPUT, 100L);
            }
        });
        confirmDialog.show();
        // Clearing FLAG_ALT_FOCUSABLE_IM after the dialog is shown lets its EditText bring up the
        // soft keyboard.
        confirmDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    public static LinearLayout getToolsLayout(ImageCropperAndRecognizeActivity activity) {
        return activity.actionLayout;
    }

    public static boolean isRecognized(ImageCropperAndRecognizeActivity activity) {
        return activity.isRecognized;
    }

    /**
     * Chooses the edge button icon: one drawable when detection has not succeeded, and another
     * after onDetectionSuccess.
     */
    private void updateRecognizeButton() {
        if (!isLongImage) {
            cropEdgeView.setBackgroundResource(R.drawable.ic_recognize_cilibian);
        } else {
            cropEdgeView.setBackgroundResource(R.drawable.ic_recognize_kuosan);
        }
    }

    public static ImageView getImageView(ImageCropperAndRecognizeActivity activity) {
        return activity.imageProgress;
    }

    public static RelativeLayout getHeaderLayout(ImageCropperAndRecognizeActivity activity) {
        return activity.headerLayout;
    }

    public static CropImageView getCropImageView(ImageCropperAndRecognizeActivity activity) {
        return activity.cropImageView;
    }

    /**
     * Recomputes the crop corners so they fit the displayed bitmap. It does nothing until
     * cropImageView holds a bitmap, and it expects cropPoints to hold four points.
     */
    private void restoreCropPoints() {
        if (cropImageView == null || cropImageView.getBitmap() == null) {
            return;
        }
        // 按图片与显示位图的宽度比例换算裁剪点
        int tempWidth;
        // A rotated copy is already upright, so its width is used as is. Otherwise the original's
        // width is used, or its height on odd quarter turns.
        boolean rotate = !AppUtils.isBlank(cachedPath) && new File(cachedPath).exists();
        // Example: rotateDegree 270 gives 270 % 360 / 90 = 3, which is odd, so the original's
        // height is compared. -90 gives -1, and -1 % 2 is -1, not 0, so it also takes the height.
        int degrees = rotateDegree % 360 / 90;
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(rotate ? cachedPath : filePath, bmOptions);
        if (rotate) {
            tempWidth = bmOptions.outWidth;
        } else if (degrees % 2 == 0) {
            tempWidth = bmOptions.outWidth;
        } else {
            tempWidth = bmOptions.outHeight;
        }
        int targetWidth = cropImageView.getBitmap().getWidth();
        Logger.log(TAG, "bmOptions : " + bmOptions.outWidth + " , " + bmOptions.outHeight + " , " + cropImageView.getBitmap().getWidth() + " , " + cropImageView.getBitmap().getHeight());
        Logger.log(TAG, "tempWidthInt : " + tempWidth + " , " + targetWidth);
        // Points are in file pixels. When the file is wider than the displayed bitmap they are
        // divided by the ratio: for example, a 4000 px file shown at 1000 px gives rate 4, so
        // (800, 1200) becomes (200, 300).
        if (tempWidth > targetWidth) {
            float rate = tempWidth * 1.0f / targetWidth;
            Point[] newPoints = new Point[]{
                new Point(Math.round(cropPoints[0].x / rate), Math.round(cropPoints[0].y / rate)),
                new Point(Math.round(cropPoints[1].x / rate), Math.round(cropPoints[1].y / rate)),
                new Point(Math.round(cropPoints[2].x / rate), Math.round(cropPoints[2].y / rate)),
                new Point(Math.round(cropPoints[3].x / rate), Math.round(cropPoints[3].y / rate))
            };
            cropImageView.setCropPoints(copyPoints(newPoints));
        } else {
            // When the file is not wider than the displayed bitmap, the points are used unchanged.
            cropImageView.setCropPoints(getDefaultCropPoints());
        }
    }

    /**
     * A touch down while the popup is open only closes the popup; the event is not passed on, so
     * the view under the popup does not receive it.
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

    public static String getCroppedPath(ImageCropperAndRecognizeActivity activity) {
        return activity.cachedPath;
    }

    public static String getOriginalPath(ImageCropperAndRecognizeActivity activity) {
        return activity.filePath;
    }

    /**
     * Back goes through closeTipOrFinish, so an open error tip closes first and multi-image mode
     * returns its result.
     */
    @Override
    public void onBackPressed() {
        closeTipOrFinish();
    }

    /**
     * Returns errorMessage, which exportPdf fills with the key of the exported images.
     */
    public static String getRecognizeTitle(ImageCropperAndRecognizeActivity activity) {
        return activity.errorMessage;
    }

    /**
     * Returns exportType: 0, 1 or 2 as set by the more-menu form actions.
     */
    public static int getMode(ImageCropperAndRecognizeActivity activity) {
        return activity.exportType;
    }

    public static RelativeLayout getLoadingLayout(ImageCropperAndRecognizeActivity activity) {
        return activity.loadingLayout;
    }

    public static boolean isLoading(ImageCropperAndRecognizeActivity activity) {
        return activity.loading;
    }

    /**
     * Opens the columns screen with the current blockPoints.
     */
    public static void triggerRecognition(ImageCropperAndRecognizeActivity activity) {
        activity.openColumnsRecognize();
    }

    /**
     * The control_sr_ll button. Its click runs RecognizeTask, and its visibility follows
     * isBorderVisible.
     */
    public LinearLayout originalImageButton;

    /**
     * Handles every click on the screen and in its popups. An open popup is closed first, rapid
     * repeat clicks are then dropped, and the view id picks the action.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        // The popup is dismissed before this check, so even a dropped fast click still closes it.
        if (ClickUtils.isFastClick()) {
            return;
        }

        switch (id) {
            case R.id.recognize_header_text_tv:
                recognizeType = OCR.TYPE.TEXT;
                applyRecognizeType();
                break;
            case R.id.recognize_header_v_text_tv:
                recognizeType = OCR.TYPE.VERTICAL_TEXT;
                applyRecognizeType();
                break;
            case R.id.recognize_header_table_tv:
                // Table and random-area types are refused with a toast in multi-image mode.
                if (fromMulti) {
                    showToastRes(R.string.recognize_type_form_from_multi);
                    return;
                }
                recognizeType = OCR.TYPE.TABLE;
                applyRecognizeType();
                break;
            case R.id.recognize_header_random_area_tv:
                if (fromMulti) {
                    showToastRes(R.string.recognize_type_random_from_multi);
                    return;
                }
                recognizeType = OCR.TYPE.RANDOM_AREA;
                applyRecognizeType();
                break;
            // In random mode this clears the drawn regions. Otherwise it clears the word selection
            // and, for RANDOM_AREA, turns random mode back on.
            case R.id.control_select_reset_ll:
                if (freehandView.isRandomMode()) {
                    freehandView.clearRandomRegions();
                } else {
                    freehandView.clearSelection();
                    if (recognizeType == OCR.TYPE.RANDOM_AREA) {
                        freehandView.setRandomMode(true);
                    }
                }
                break;
            case R.id.control_watermark_ll:
                showWatermarkDialog();
                break;
            case R.id.header_recognize_back:
                closeTipOrFinish();
                break;
            case R.id.recognize_more_text_copy_tv:
                // Copies the selected words when any are selected, otherwise the whole result.
                copyText(AppUtils.joinOcrResultText(freehandView.getWordsResults().getWords_result().size() > 0 ? freehandView.getWordsResults() : recognizeResult, imageItem));
                showToastRes(R.string.action_recognize_result_copy);
                break;
            case R.id.recognize_more_text_copy_share_tv:
                String text = AppUtils.joinOcrResultText(freehandView.getWordsResults().getWords_result().size() > 0 ? freehandView.getWordsResults() : recognizeResult, imageItem);
                copyText(text);
                shareText(getResources().getString(R.string.action_share_to), getResources().getString(R.string.action_share), text);
                break;
            case R.id.recognize_more_image_multi_tv:
                recognizeImages(imageItems);
                break;
            case R.id.recognize_more_pdf_multi_tv:
                exportPdf(imageItems);
                break;
            case R.id.recognize_more_image_share_tv:
                // In ID-card mode the watermark is first written into the file, so the shared
                // image carries it.
                if (fromIdCard) {
                    saveMarkedImage();
                }
                shareFileChooser(getResources().getString(R.string.action_share_to), getResources().getString(R.string.action_share),
                        currentImagePath);
                break;
            case R.id.recognize_more_pdf_single_tv:
                if (fromIdCard) {
                    saveMarkedImage();
                }
                ArrayList<ImageItem> single2 = new ArrayList<>();
                single2.add(imageItem);
                exportPdf(single2);
                break;
            case R.id.recognize_more_image_single_tv:
                if (fromIdCard) {
                    saveMarkedImage();
                }
                ArrayList<ImageItem> single1 = new ArrayList<>();
                single1.add(imageItem);
                recognizeImages(single1);
                break;
            // The two engine choices set imageItem.ocrEngine and scan at once; the main scan
            // button resets the engine to its own value before scanning.
            case R.id.recognize_ocr_more_hw_local_tv:
                imageItem.ocrEngine = ImageItem.OCR_ENGINE.HW_LOCAL;
                startScan();
                break;
            case R.id.recognize_ocr_more_hw_remote_tv:
                imageItem.ocrEngine = ImageItem.OCR_ENGINE.HW_REMOTE;
                startScan();
                break;
            case R.id.control_scan_ll:
                // Before a result this button scans. After one it opens the result: tables go to
                // the form service or the Excel viewer, and other types open the text result
                // screen.
                if (!isRecognized) {
                    imageItem.ocrEngine = ImageItem.OCR_ENGINE.BAIDU;
                    startScan();
                } else {
                    if (recognizeType == OCR.TYPE.TABLE) {
                        if (recognizeResult.getResult() != null && recognizeResult.getResult().size() > 0) {
                            loadingLayout.setVisibility(View.VISIBLE);
                            OCR.getInstance(this).setFormListener(formRecognizeListener);
                            OCR.getInstance(this).recognizeForm(recognizeResult);
                        } else {
                            Intent intent = new Intent(ImageCropperAndRecognizeActivity.this, FileExcelDisplayActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("recognizeResult", gson.toJson(recognizeResult));
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(ImageCropperAndRecognizeActivity.this, RecognizeResult.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("recognizeImageItem", pageImageItem);
                        bundle.putString("recognizeResultSelected", AppUtils.joinOcrResultText(freehandView.getWordsResults(), pageImageItem));
                        bundle.putString("recognizeResult", gson.toJson(recognizeResult));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.header_recognize_type:
                // The third argument picks the popup in showPopupMenu: 3 is the type menu and 9
                // the more menu. 11 has no case of its own, so it falls to the default language
                // layout.
                showPopupMenu(v, AppUtils.dpToPx(this, 120.0F), 3, false);
                break;
            case R.id.header_recognize_language:
                showPopupMenu(v, AppUtils.dpToPx(this, 160.0F), 11, false);
                break;
            case R.id.header_recognize_more:
                showPopupMenu(v, AppUtils.dpToPx(this, 160.0F), 9, false);
                break;
            case R.id.control_crop_ll:
                // In ID-card mode the crop button asks which side to crop (popup 22). Otherwise it
                // records the original size and enters crop mode for the current image.
                if (fromIdCard) {
                    showPopupMenu(v, AppUtils.dpToPx(this, 160.0F), 22, true);
                } else {
                    // read only the image bounds, without decoding the pixels
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, options);
                    currentPageIndex = options.outWidth;
                    imageHeight = options.outHeight;
                    showFreehandView(false);
                }
                break;
            case R.id.control_color_ll:
                // Popup 33 offers the ID-card filters; popup 7 offers the document filters.
                if (fromIdCard) {
                    showPopupMenu(v, AppUtils.dpToPx(this, 160.0F), 33, true);
                } else {
                    showPopupMenu(v, AppUtils.dpToPx(this, 160.0F), 7, true);
                }
                break;
            // Each language entry only changes the current item and the header; startScan passes
            // the language with the next recognition.
            case R.id.recognize_header_language_cn_en_tv:
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.CN_EN;
                updateHeaderLabels();
                break;
            case R.id.recognize_header_language_auto_tv:
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.AUTO;
                updateHeaderLabels();
                break;
            case R.id.recognize_header_language_en_tv:
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.EN;
                updateHeaderLabels();
                break;
            case R.id.recognize_header_language_jp_tv:
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.JP;
                updateHeaderLabels();
                break;
            case R.id.recognize_header_language_ko_tv:
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.KO;
                updateHeaderLabels();
                break;
            case R.id.recognize_header_language_rus_tv:
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.RUS;
                updateHeaderLabels();
                break;
            case R.id.recognize_header_language_spa_tv:
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.SPA;
                updateHeaderLabels();
                break;
            case R.id.recognize_header_language_fr_tv:
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.FR;
                updateHeaderLabels();
                break;
            case R.id.recognize_header_language_ge_tv:
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.GE;
                updateHeaderLabels();
                break;
            case R.id.recognize_header_language_other_tv:
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.OTHER;
                updateHeaderLabels();
                break;
            case R.id.recognize_header_language_handwriting_tv:
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.HAND_WRITING;
                updateHeaderLabels();
                break;
            case R.id.recognize_more_form_edit_tv:
                // exportType is set before either branch runs, so it is already stored whether
                // form recognition or exportExcel follows.
                exportType = 1;
                loadingLayout.setVisibility(View.VISIBLE);
                if (recognizeResult.getResult() != null && recognizeResult.getResult().size() > 0) {
                    OCR.getInstance(this).setFormListener(formRecognizeListener);
                    OCR.getInstance(this).recognizeForm(recognizeResult);
                } else {
                    exportExcel();
                }
                break;
            case R.id.recognize_more_form_share_tv:
                exportType = 2;
                loadingLayout.setVisibility(View.VISIBLE);
                if (recognizeResult.getResult() != null && recognizeResult.getResult().size() > 0) {
                    OCR.getInstance(this).setFormListener(formRecognizeListener);
                    OCR.getInstance(this).recognizeForm(recognizeResult);
                } else {
                    exportExcel();
                }
                break;
            // Paging saves the current page, clears its result state and lets showCurrentPage load
            // the next one. The arrows are disabled at the ends of the list, which keeps the index
            // in range.
            case R.id.control_page_pre:
                if (imageItems.size() > 0 && imageItems.size() > currentIndex) {
                    saveCurrentResult();
                }
                currentIndex--;
                pageImageItem = null;
                recognizeResult = null;
                isRecognized = false;
                showCurrentPage();
                break;
            case R.id.control_page_next:
                if (imageItems.size() > 0 && imageItems.size() > currentIndex) {
                    saveCurrentResult();
                }
                currentIndex++;
                pageImageItem = null;
                recognizeResult = null;
                isRecognized = false;
                showCurrentPage();
                break;
            case R.id.control_crop_edge:
                // This button toggles. When the crop is expanded it falls back to a full-image
                // crop and returns, skipping detectCorners.
                if (isLongImage) {
                    isLongImage = false;
                    cropImageView.setFullImgCrop();
                    updateRecognizeButton();
                    return;
                }
                // Otherwise corner detection runs, and its callbacks set isLongImage and the icon.
                detectCorners();
                break;
            case R.id.control_crop_cancel:
                showFreehandView(true);
                break;
            // CropTask reads the corners from cropImageView and, in ID-card mode, the side from
            // isCropPending.
            case R.id.control_crop_confirm:
                cropTask = new CropTask(this, cropImageView);
                cropTask.execute();
                break;
            case R.id.control_crop_rotate:
                // false rotates clockwise and true counter-clockwise; both change rotateDegree by
                // 90.
                firstTask = new RotateAndLoadTask(this, cropImageView, false);
                firstTask.execute();
                break;
            case R.id.control_crop_rotate_left:
                firstTask = new RotateAndLoadTask(this, cropImageView, true);
                firstTask.execute();
                break;
            case R.id.control_sr_ll:
                // RecognizeTask writes a copy of the original file as the cropped file and shows
                // it, dropping any earlier crop.
                new RecognizeTask(this).execute();
                break;
            // These two entries come from popup 22 and choose the ID-card side to crop.
            case R.id.recognize_control_crop_front_tv:
                isCropPending = true;
                loadCurrentImageFile();
                break;
            case R.id.recognize_control_crop_back_tv:
                isCropPending = false;
                loadCurrentImageFile();
                break;
            case R.id.recognize_control_color_doc_origin_tv:
                // The number is the filter id passed to SmartCropper.docOptimization and stored in
                // imageItem.colorFilter on success; showPopupMenu highlights the entry whose id
                // matches.
                colorFilterTask = new DocOptimizeTask(this, 0);
                colorFilterTask.execute();
                break;
            case R.id.recognize_control_color_doc_origin_strong_tv:
                colorFilterTask = new DocOptimizeTask(this, 4);
                colorFilterTask.execute();
                break;
            case R.id.recognize_control_color_doc_color1_tv:
                colorFilterTask = new DocOptimizeTask(this, 1);
                colorFilterTask.execute();
                break;
            case R.id.recognize_control_color_doc_color2_tv:
                colorFilterTask = new DocOptimizeTask(this, 6);
                colorFilterTask.execute();
                break;
            case R.id.recognize_control_color_doc_gray_tv:
                colorFilterTask = new DocOptimizeTask(this, 3);
                colorFilterTask.execute();
                break;
            case R.id.recognize_control_color_doc_black_tv:
                colorFilterTask = new DocOptimizeTask(this, 2);
                colorFilterTask.execute();
                break;
            case R.id.recognize_control_color_doc_origin_gray_tv:
                colorFilterTask = new DocOptimizeTask(this, 5);
                colorFilterTask.execute();
                break;
            case R.id.recognize_control_color_id_black_tv:
                // ID-card filters run on both sides as two separate tasks. Each writes its side
                // back into imageItems, and the task for position 1 hides the overlay and rebuilds
                // the merged page.
                new DocOptimizeTask(this, imageItems.get(0), 0, 8, false).execute();
                new DocOptimizeTask(this, imageItems.get(1), 1, 8, false).execute();
                break;
            case R.id.recognize_control_color_id_color_tv:
                new DocOptimizeTask(this, imageItems.get(0), 0, 7, false).execute();
                new DocOptimizeTask(this, imageItems.get(1), 1, 7, false).execute();
                break;
            case R.id.recognize_control_color_id_origin_tv:
                new DocOptimizeTask(this, imageItems.get(0), 0, 0, false).execute();
                new DocOptimizeTask(this, imageItems.get(1), 1, 0, false).execute();
                break;
            case R.id.recognize_fail_tv:
                errorTipLayout.setVisibility(View.GONE);
                break;
            case R.id.recognized_long_image_tip:
                longImageTipLayout.setVisibility(View.GONE);
                break;
            // The header rescan icon opens the reset confirmation layout.
            case R.id.header_recognize_rescan:
                layoutMenu.setVisibility(View.VISIBLE);
                break;
            case R.id.recognize_reset_cancel_tv:
                layoutMenu.setVisibility(View.GONE);
                break;
            // A confirmed reset deletes this image's history row and local files, points the item
            // back at its original file, clears the crop and filter fields, and reloads it in the
            // pre-scan UI.
            case R.id.recognize_reset_accept_tv:
                layoutMenu.setVisibility(View.GONE);
                finishedCount = 0;
                generalResult = null;
                wordsByBlock.clear();
                scaleByArea.clear();
                loadingLayout.setVisibility(View.VISIBLE);
                isRecognized = false;
                freehandView.setOcrResult(null, 0f);
                String key = ClickUtils.getImageKey(imageItem);
                RecognizeHistoryItem recognizeHistoryItem = RecognizeHistoryDao.getInstance(ImageCropperAndRecognizeActivity.this).getByFullImageKey(key);
                ClickUtils.deleteLocalFiles(recognizeHistoryItem);
                RecognizeHistoryDao.getInstance(ImageCropperAndRecognizeActivity.this).deleteByFullImageKey(key);
                // When no result page is shown, the stored history JSON supplies the original
                // fields.
                if (pageImageItem == null && recognizeHistoryItem != null && !AppUtils.isBlank(recognizeHistoryItem.getJson_image_string())) {
                    pageImageItem = gson.fromJson(recognizeHistoryItem.getJson_image_string(), ImageItem.class);
                }
                // restore the original image and drop crop and color filter state
                if (pageImageItem != null) {
                    // The original file becomes the current one, and the origin fields are then
                    // cleared.
                    imageItem.size = pageImageItem.originSize;
                    imageItem.width = pageImageItem.originWidth;
                    imageItem.height = pageImageItem.originHeight;
                    imageItem.name = pageImageItem.originName;
                    imageItem.path = pageImageItem.originPath;

                    imageItem.originPath = null;
                    imageItem.originName = null;
                    imageItem.ocrEngine = ImageItem.OCR_ENGINE.BAIDU;
                    imageItem.originSize = 0;
                    imageItem.originWidth = 0;
                    imageItem.originHeight = 0;

                    imageItem.croppedPath = null;
                    imageItem.croppedName = null;
                    imageItem.croppedWidth = 0;
                    imageItem.croppedHeight = 0;
                    imageItem.croppedSize = 0;

                    imageItem.colorFilter = 0;
                    imageItem.colorFilterBasePath = pageImageItem.originPath;
                    // bitmap is dropped here; loadImage decodes it again from the restored path.
                    bitmap = null;
                }
                loadImage(imageItem);
                if (recognizeType == OCR.TYPE.TABLE) {
                    resultTitleText.setText(R.string.recognize_control_scan_form);
                } else {
                    resultTitleText.setText(R.string.recognize_control_scan_text);
                }
                scanIconView.setBackgroundResource(R.drawable.ic_recognize_ocraction);
                cropControlLayout.setVisibility(View.VISIBLE);
                originalImageButton.setVisibility(isBorderVisible() ? View.VISIBLE : View.INVISIBLE);
                actionLayout.setVisibility(View.VISIBLE);
                imageProgress.setVisibility(View.GONE);
                break;
            case R.id.recognized_random_tip_ok:
                randomTipLayout.setVisibility(View.GONE);
                break;
            case R.id.recognized_random_tip_more:
                // Opens the help page in the in-app WebView with the setting_help title.
                Intent intent = new Intent(ImageCropperAndRecognizeActivity.this, WebViewActivity.class);
                intent.putExtra("links", "http://docs.example/help/");
                intent.putExtra("title", getResources().getString(R.string.setting_help));
                startActivity(intent);
                break;
            default:
                break;
        }
    }


    /**
     * Request code for the storage permission requests; onRequestPermissionsResult handles the
     * intent again only for this code.
     */
    private static final int REQUEST_CODE = 0x1;
    public TextView failTextView;

    /**
     * Finds the views, wires the click and image listeners, and sets the OCR type to TEXT. The
     * intent itself is handled later, on first window focus or after the permission result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        immersiveMode = true;
        super.onCreate(savedInstanceState);
        BaseService.register(this, TAG);
        // The detector singleton reports corners back through onDetectionSuccess and
        // onDetectionError; detectCorners sets the listener again before each run.
        DocumentDetector.getInstance(this).setListener(this);
        // 加载布局文件
        setContentView(R.layout.activity_cropper_recognize);

        containerView = findViewById(R.id.container);
        gson = new Gson();

        bottomBar = findViewById(R.id.control_rl);
        pageControlLayout = findViewById(R.id.control_page_rl);
        bottomPanel = findViewById(R.id.control_crop_rl);

        freehandView = findViewById(R.id.iv_photo_view);
        cropImageView = findViewById(R.id.iv_crop);

        cropControlLayout = findViewById(R.id.control_crop_ll);

        originalImageButton = findViewById(R.id.control_sr_ll);
        colorControlLayout = findViewById(R.id.control_color_ll);
        layoutSave = findViewById(R.id.control_scan_ll);
        watermarkButton = findViewById(R.id.control_watermark_ll);

        resultTitleText = findViewById(R.id.control_scan);
        scanIconView = findViewById(R.id.control_scan_iv);

        cropCancelView = findViewById(R.id.control_crop_cancel);
        cropRotateView = findViewById(R.id.control_crop_rotate);
        cropRotateLeftView = findViewById(R.id.control_crop_rotate_left);
        cropEdgeView = findViewById(R.id.control_crop_edge);
        cropConfirmView = findViewById(R.id.control_crop_confirm);

        prevPageButton = findViewById(R.id.control_page_pre);
        nextPageButton = findViewById(R.id.control_page_next);

        pageText = findViewById(R.id.control_page_text);
        reselectBar = findViewById(R.id.control_select_reset);
        reselectButton = findViewById(R.id.control_select_reset_ll);

        errorTipLayout = findViewById(R.id.recognize_fail_view);
        errorTipText = findViewById(R.id.recognize_fail_tip);
        failTextView = findViewById(R.id.recognize_fail_tv);

        loadingLayout = findViewById(R.id.loading_view);
        loadingText = findViewById(R.id.loading_view_tv);

        longImageTipLayout = findViewById(R.id.recognized_long_image_tip);
        longImageTipIcon = findViewById(R.id.recognized_long_image_tip_iv);
        randomTipLayout = findViewById(R.id.recognized_random_tip);
        randomTipMoreText = findViewById(R.id.recognized_random_tip_more);
        randomTipOkText = findViewById(R.id.recognized_random_tip_ok);

        headerTitleText = findViewById(R.id.header_title_id_card);
        layoutMenu = findViewById(R.id.recognize_reset_view);

        findViewById(R.id.recognize_reset_accept_tv).setOnClickListener(this);
        findViewById(R.id.recognize_reset_cancel_tv).setOnClickListener(this);

        cropControlLayout.setOnClickListener(this);
        originalImageButton.setOnClickListener(this);
        colorControlLayout.setOnClickListener(this);
        layoutSave.setOnClickListener(this);
        watermarkButton.setOnClickListener(this);
        cropCancelView.setOnClickListener(this);
        cropRotateView.setOnClickListener(this);
        cropRotateLeftView.setOnClickListener(this);
        cropEdgeView.setOnClickListener(this);
        cropConfirmView.setOnClickListener(this);
        reselectButton.setOnClickListener(this);
        loadingLayout.setOnClickListener(this);
        longImageTipLayout.setOnClickListener(this);
        failTextView.setOnClickListener(this);
        randomTipMoreText.setOnClickListener(this);
        randomTipOkText.setOnClickListener(this);
        prevPageButton.setOnClickListener(this);
        nextPageButton.setOnClickListener(this);

        headerLayout = findViewById(R.id.header_ll);
        actionLayout = findViewById(R.id.header_type_language_ll);
        btnHeaderType = findViewById(R.id.header_recognize_type);
        btnHeaderLanguage = findViewById(R.id.header_recognize_language);
        backImageView = findViewById(R.id.header_recognize_back);
        moreButton = findViewById(R.id.header_recognize_more);
        imageProgress = findViewById(R.id.header_recognize_rescan);

        btnHeaderType.setOnClickListener(this);

        btnHeaderLanguage.setOnClickListener(this);

        backImageView.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        imageProgress.setOnClickListener(this);

        layoutMenu.setOnClickListener(this);

        // After a result, the reselect bar follows the word selection.
        freehandView.setOnWordSelectedListener(new FreehandView.OnWordSelectedListener() {
            @Override
            public void onWordSelectionChanged(boolean hasSelected) {
                // 有选中区域就显示底部工具条
                if (hasSelected && getHasResult(ImageCropperAndRecognizeActivity.this)) {
                    if (getReselectBar(ImageCropperAndRecognizeActivity.this).getVisibility() != View.VISIBLE) {
                        getReselectBar(ImageCropperAndRecognizeActivity.this).setVisibility(View.VISIBLE);
                    }
                } else {
                    getReselectBar(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                }
            }
        });

        // Before a result, the reselect bar follows the drawn random regions instead; each
        // listener hides the bar outside its own state.
        freehandView.setOnRandomTouchListener(new FreehandView.OnRandomTouchListener() {
            @Override
            public void onRandomRegionsChanged(boolean hasRandomTouched) {
                Logger.debug(getLogTag(), "hasRegionTouched : " + hasRandomTouched);

                if (hasRandomTouched && !getHasResult(ImageCropperAndRecognizeActivity.this)) {
                    if (getReselectBar(ImageCropperAndRecognizeActivity.this).getVisibility() != View.VISIBLE) {
                        getReselectBar(ImageCropperAndRecognizeActivity.this).setVisibility(View.VISIBLE);
                    }
                } else {
                    getReselectBar(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                }
            }
        });

        freehandView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onReady() {
            }

            @Override
            public void onImageLoaded() {
                // The overlay stays while a filter started by CropTask is running, because
                // isRecognizing is true until that task ends.
                if (!isRecognizing(ImageCropperAndRecognizeActivity.this)) {
                    getLoadingLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                }

                // Draws a restored result that restoreRecognizeState could not draw because the
                // view was not ready yet.
                if (getRecognizeResult(ImageCropperAndRecognizeActivity.this) != null
                        && getHasResult(ImageCropperAndRecognizeActivity.this)
                        && isIdCardMode(ImageCropperAndRecognizeActivity.this)) {
                    getFreehandView(ImageCropperAndRecognizeActivity.this).setOcrResult(
                            getRecognizeResult(ImageCropperAndRecognizeActivity.this),
                            getPageImageItem(ImageCropperAndRecognizeActivity.this).resizeScale > 0.0f
                                    ? getPageImageItem(ImageCropperAndRecognizeActivity.this).resizeScale
                                    : 1.0f);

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

                // A scan flagged as pending starts once the image has loaded.
                if (isPendingRecognition(ImageCropperAndRecognizeActivity.this)) {
                    setPendingRecognition(ImageCropperAndRecognizeActivity.this, false);
                    triggerScan(ImageCropperAndRecognizeActivity.this);
                }

                // 给图片加上水印后重新显示
                if (isHandling(ImageCropperAndRecognizeActivity.this)) {
                    setHandling(ImageCropperAndRecognizeActivity.this, false);
                    int textColor = getResources().getColor(R.color.color_gray_main_a9);
                    WatermarkText backgroundWatermark = new WatermarkText(getCropPath(ImageCropperAndRecognizeActivity.this))
                            .setHorizontalRatio(0.5).setVerticalRatio(0.5).setTextColor(textColor)
                            .setAlpha(150).setRotation(30.0).setTextSize(14.0);
                    ImageCropperAndRecognizeActivity activity = ImageCropperAndRecognizeActivity.this;
                    Bitmap resultBitmap = WatermarkImage.create(activity, getBitmap2(activity))
                            .setStretch(true).addText(backgroundWatermark).build().getBitmap();
                    getFreehandView(ImageCropperAndRecognizeActivity.this).setImage(ImageSource.bitmap(resultBitmap));
                }

                // The item's stored type becomes recognizeType, and applyRecognizeType refreshes
                // the header and drawing mode. An item with an unlisted type keeps the current
                // recognizeType.
                switch (getCurrentItem(ImageCropperAndRecognizeActivity.this).recognizeType) {
                    case TEXT:
                        setRecognizeType(ImageCropperAndRecognizeActivity.this, OCR.TYPE.TEXT);
                        break;

                    case TABLE:
                        setRecognizeType(ImageCropperAndRecognizeActivity.this, OCR.TYPE.TABLE);
                        break;

                    case RANDOM_AREA:
                        setRecognizeType(ImageCropperAndRecognizeActivity.this, OCR.TYPE.RANDOM_AREA);
                        break;

                    case VERTICAL_TEXT:
                        setRecognizeType(ImageCropperAndRecognizeActivity.this, OCR.TYPE.VERTICAL_TEXT);
                        break;

                    default:
                        break;
                }

                refreshOcrType(ImageCropperAndRecognizeActivity.this);
            }

            // Every load error, and a released preview, shows the read error and hides the
            // overlay.
            @Override
            public void onPreviewLoadError(Exception e) {
                passToast(ImageCropperAndRecognizeActivity.this, R.string.recognize_read_image_error);
                getLoadingLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
            }

            @Override
            public void onImageLoadError(Exception e) {
                passToast(ImageCropperAndRecognizeActivity.this, R.string.recognize_read_image_error);
                getLoadingLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
            }

            @Override
            public void onTileLoadError(Exception e) {
                passToast(ImageCropperAndRecognizeActivity.this, R.string.recognize_read_image_error);
                getLoadingLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
            }

            @Override
            public void onPreviewReleased() {
                passToast(ImageCropperAndRecognizeActivity.this, R.string.recognize_read_image_error);
                getLoadingLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
            }
        });

        // A long press on the scan button opens the engine choice popup (2).
        layoutSave.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showPopupMenu(v, AppUtils.dpToPx(ImageCropperAndRecognizeActivity.this, 160.0F), 2, true);
                return true;
            }
        });

        // The overlay stays up until the first image finishes loading or fails.
        loadingLayout.setVisibility(View.VISIBLE);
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
            Logger.logException(e);
        }

        refreshOcrToken(false);
    }

    /**
     * Detaches the export listener, recycles the bitmap and cancels any running tasks. A cancelled
     * AsyncTask does not reach onPostExecute.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // An export that ends while the screen is in the background still reaches it; the
        // listener is cleared once the screen is gone.
        ScanExportManager.getInstance().setListener(null);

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
        // An open popup takes the back key first and the screen stays; otherwise the key goes on to
        // the base class, whose back press runs closeTipOrFinish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A new intent replaces the stored one. It is handled at once when storage access is held;
     * otherwise the permissions for this API level are requested and onRequestPermissionsResult
     * handles it.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (hasPermission(getStoragePermission())) {
            handleIntent(intent);
        } else {

            // Below API 29 only read and write storage are requested. From API 29 the manage
            // permission is added, and from API 33 media image access as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{
                                    Manifest.permission.READ_MEDIA_IMAGES,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.MANAGE_EXTERNAL_STORAGE},
                            REQUEST_CODE);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.MANAGE_EXTERNAL_STORAGE},
                            REQUEST_CODE);
                }
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        },
                        REQUEST_CODE);
            }
        }
    }

    /**
     * The popup takes the selection first. The Up button calls the base back press directly, so
     * closeTipOrFinish is not run on that path.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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

    /**
     * Clears isActive, so result events are ignored until the next onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // handleIntent runs for this request code whatever the grant results are.
        if (requestCode == REQUEST_CODE) {
            // 重新处理intent
            handleIntent(getIntent());
        }
    }

    /**
     * Marks the screen active, keeps it on, and hides the system bars through a new static
     * handler. The visibility listener re-hides the bars at once on the first change and sets
     * cropping; later changes re-hide them after 2000 ms until CropTask clears cropping.
     */
    @Override
    public void onResume() {
        super.onResume();
        isActive = true;

        ActivityTracker.onResume(this);
        setScreenAlwaysOn(true);
        handler = new Handler();
        handler.post(hideSystemUiRunnable);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            if (!isCropping(ImageCropperAndRecognizeActivity.this)) {
                getHandler().post(ImageCropperAndRecognizeActivity.this.hideSystemUiRunnable);
                setCropping(ImageCropperAndRecognizeActivity.this, true);
            } else {
                getHandler().postDelayed(ImageCropperAndRecognizeActivity.this.hideSystemUiRunnable, 2000L);
            }
        });
    }

    /**
     * Set by CropTask while its follow-up filter runs and cleared by DocOptimizeTask; while true,
     * onImageLoaded leaves the overlay up.
     */
    public boolean isRecognizing = false;
    public boolean isEditMode = false;
    public boolean isExpanded = false;
    public int taskCount = 0;
    public boolean isDetected = false;

    /**
     * One-time setup on first focus: reads the device image size limit, applies the notch margin,
     * then either handles the launch intent or requests storage access.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !hasFocusHandled) {
            Logger.d(TAG, "onWindowFocusChanged.......");
            maxImageSize = ImageUtils.getMaxImageSize();
            hasFocusHandled = true;

            adjustHeaderForNotch();

            // 申请／检查存储权限
            if (hasPermission(getStoragePermission())) {
                // The intent is handled here only when the storage permission is already held.
                // Otherwise this method just requests it, with REQUEST_CODE, and the permission
                // result callback has to match that code.
                handleIntent(getIntent());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{
                                    "android.permission.READ_MEDIA_IMAGES",
                                    "android.permission.WRITE_EXTERNAL_STORAGE",
                                    "android.permission.READ_EXTERNAL_STORAGE",
                                    "android.permission.MANAGE_EXTERNAL_STORAGE"
                            },
                            REQUEST_CODE);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{
                                    "android.permission.WRITE_EXTERNAL_STORAGE",
                                    "android.permission.READ_EXTERNAL_STORAGE",
                                    "android.permission.MANAGE_EXTERNAL_STORAGE"
                            },
                            REQUEST_CODE);
                }
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                "android.permission.WRITE_EXTERNAL_STORAGE",
                                "android.permission.READ_EXTERNAL_STORAGE"
                        },
                        REQUEST_CODE);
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
    private void exportExcel() {
        // Exports the table result without the form service. With no forms it shows a toast and
        // closes the screen. When forms_result has entries, ExcelTask builds an .xls file from
        // them; otherwise the first entry of the other forms list is Base64-decoded and written as
        // .xlsx. exportType 1 shares the file, and any other value opens it.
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
                file.mkdir();
            }
            folderPath = file.getAbsolutePath() + File.separator;
        } else {
            folderPath = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
        }
        // The file is named after the result's log id; for example, log id 123 gives 123.xls in
        // the chosen folder.
        final String filePath = folderPath + recognizeResult.getLog_id() + ".xls";
        if (recognizeResult.getForms_result().size() > 0) {
            ExcelTask buildTask = new ExcelTask(this, filePath, recognizeResult, new ExcelTask.Listener() {
                @Override
                public void onMessage(String filePath) {
                    getLoadingLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                    passToast(ImageCropperAndRecognizeActivity.this, R.string.recognize_download_form_error);
                }

                @Override
                public void onFinish(String filePath) {
                    getLoadingLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                    if (getMode(ImageCropperAndRecognizeActivity.this) == 1) {
                        ImageCropperAndRecognizeActivity activity = ImageCropperAndRecognizeActivity.this;
                        relayShareFileChooser(activity,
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
            // Appending "x" turns the .xls name into .xlsx.
            String filePath2 = filePath + "x";
            BufferedOutputStream stream = null;
            boolean written = false;
            try {
                stream = new BufferedOutputStream(new FileOutputStream(filePath2));
                stream.write(Base64.decode(recognizeResult.getForms_result_youdao().get(0), Base64.DEFAULT));
                stream.flush();
                written = true;
            } catch (final FileNotFoundException e) {
                e.printStackTrace();
                dismissLoadingDialog();
                showToastRes(R.string.recognize_file_empty);
            } catch (final IOException e) {
                e.printStackTrace();
                dismissLoadingDialog();
                showToastRes(R.string.recognize_file_empty);
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignore.
                }
            }
            // The overlay is hidden whether or not the write succeeded; a failed write stops here
            // after its toast.
            loadingLayout.setVisibility(View.GONE);
            if (!written) {
                return;
            }
            if (exportType == 1) {
                shareFileChooser(getResources().getString(R.string.action_share_to), getResources().getString(R.string.action_share), filePath2);
            } else {
                openFile(getResources().getString(R.string.action_share_to), getResources().getString(R.string.action_share), filePath2);
            }
        }
    }

    /**
     * Looks for the document's corners in the background.
     */
    private void detectCorners() {
        if (loadingLayout.getVisibility() == View.GONE) {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        // 使用 DocumentDetector 检测文档边角
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread. The rotated copy, when it exists, is detected instead of
                // the original, so the corners match the crop view's image.
                boolean exists = !AppUtils.isEmpty(getCroppedPath(ImageCropperAndRecognizeActivity.this))
                        && new File(getCroppedPath(ImageCropperAndRecognizeActivity.this)).exists();

                // initialize and setListener run before each detection, so the singleton reports
                // back to this activity.
                DocumentDetector.getInstance(ImageCropperAndRecognizeActivity.this).initialize(getApplication());
                DocumentDetector.getInstance(ImageCropperAndRecognizeActivity.this).setListener(ImageCropperAndRecognizeActivity.this);
                // The result arrives through onDetectionSuccess or onDetectionError; both move
                // their UI work onto the UI thread.
                DocumentDetector.getInstance(ImageCropperAndRecognizeActivity.this).detectCornersFromPath(
                        exists ? getCroppedPath(ImageCropperAndRecognizeActivity.this)
                                : getOriginalPath(ImageCropperAndRecognizeActivity.this),
                        ScanConfig.getInstance().isSdkEnabled()
                );
            }
        });
    }

    public static ImageItem setImageItem(ImageCropperAndRecognizeActivity activity, ImageItem imageItem) {
        activity.imageItem = imageItem;
        return imageItem;
    }

    public static boolean setDetected(ImageCropperAndRecognizeActivity activity, boolean isDetected) {
        activity.isDetected = isDetected;
        return isDetected;
    }

    /**
     * This helper and the other toast helpers below all call showToastRes with the given resource.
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
        getActionBarCompat().hide();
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

    public static void accessShowFreehandView(ImageCropperAndRecognizeActivity activity, boolean showFreehand) {
        activity.showFreehandView(showFreehand);
    }

    public static boolean setEditMode(ImageCropperAndRecognizeActivity activity, boolean value) {
        activity.isEditMode = value;
        return value;
    }

    public static String setCroppedPath(ImageCropperAndRecognizeActivity activity, String croppedPath) {
        activity.cachedPath = croppedPath;
        return croppedPath;
    }

    public static String setOriginalPath(ImageCropperAndRecognizeActivity activity, String originalPath) {
        activity.filePath = originalPath;
        return originalPath;
    }

    public static void forwardMessage(ImageCropperAndRecognizeActivity activity, String message) {
        activity.showToast(message);
    }

    public static void deliverMessage(ImageCropperAndRecognizeActivity activity, String message) {
        activity.showToast(message);
    }

    public static boolean setCropping(ImageCropperAndRecognizeActivity activity, boolean value) {
        activity.cropping = value;
        return value;
    }

    /**
     * Switches between the result view and the crop view with animations. true leaves crop mode:
     * the crop view and panel animate out, the normal bar and header return, and after 300 ms the
     * item's file is decoded again. false enters crop mode: the current bitmap goes into the crop
     * view with a full-image frame, corner detection starts, and the normal bar and header animate
     * out.
     */
    private void showFreehandView(boolean showFreehand) {
        Animation topIn = AnimationUtils.loadAnimation(this, R.anim.anim_top_in);
        final Animation topOut = AnimationUtils.loadAnimation(this, R.anim.anim_top_out);
        final Animation bottomIn = AnimationUtils.loadAnimation(this, R.anim.anim_bottom_in);
        final Animation bottomOut = AnimationUtils.loadAnimation(this, R.anim.anim_bottom_out);

        final Animation scaleIn = AnimationUtils.loadAnimation(this, R.anim.scale_animation_in);
        final Animation scaleOut = AnimationUtils.loadAnimation(this, R.anim.scale_animation_out);
        if (showFreehand) {
            cropImageView.startAnimation(scaleOut);
            freehandView.startAnimation(scaleIn);
            bottomPanel.startAnimation(bottomOut);
            bottomOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    getResultLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                    getTipLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.VISIBLE);
                    getTipLayout(ImageCropperAndRecognizeActivity.this).startAnimation(bottomIn);
                    // The type and language bar stays hidden in ID-card mode.
                    if (!isFromIdCard(ImageCropperAndRecognizeActivity.this)) {
                        getToolsLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.VISIBLE);
                    }
                    getImageView(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                    getHeaderLayout(ImageCropperAndRecognizeActivity.this).startAnimation(topIn);
                    // After 300 ms the current item's file is decoded again, so bitmap matches
                    // that file.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            File file = new File(ClickUtils.getImageKey(getCurrentItem(ImageCropperAndRecognizeActivity.this)));
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                            loadImage(file,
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
                    getFreehandView(ImageCropperAndRecognizeActivity.this).setVisibility(View.VISIBLE);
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
                    getCropImageView(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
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
                    getHeaderLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            // Uses the bitmap from the last loadImage(File, int, int); in ID-card mode this is the
            // side loaded by loadCurrentImageFile.
            cropImageView.setImageBitmap(bitmap);
            // The whole image is framed first; a successful detection then replaces the frame
            // through restoreCropPoints.
            cropImageView.setFullImgCrop();
            detectCorners();
            cropImageView.setVisibility(View.VISIBLE);
            cropImageView.startAnimation(scaleIn);
            updateRecognizeButton();
            freehandView.startAnimation(scaleOut);
            bottomBar.startAnimation(bottomOut);
            headerLayout.startAnimation(topOut);
            // 顶部动画
            topOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    getHeaderLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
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
                    getTipLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                    getToolsLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                    getImageView(ImageCropperAndRecognizeActivity.this).setVisibility(View.VISIBLE);
                    getResultLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.VISIBLE);
                    getResultLayout(ImageCropperAndRecognizeActivity.this).startAnimation(bottomIn);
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
                    getFreehandView(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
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

    public boolean fromScreen = false;
    public boolean hasSuccessResult;

    /**
     * Turns the incoming intent into imageItems and shows the first page. ACTION_SEND and
     * ACTION_VIEW with an image type add one item. ACTION_SEND_MULTIPLE adds every readable image
     * file and sets multi-image mode. Any other intent reads an ImageFolder (multi or ID card) or
     * a single item from the extras.
     */
    private void handleIntent(Intent intent) {
        // Starts RecognizeService when it is not already running.
        boolean serviceRunning = ClickUtils.isServiceRunning(this, "com.melvivo.baimiao.service.RecognizeService");
        // Start recognize service
        if (!serviceRunning) {
            Intent startService = new Intent(ImageCropperAndRecognizeActivity.this, RecognizeService.class);
            startService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(startService);
        }
        // With no user info, the app launch broadcast is sent.
        if (app.getUserInfo() == null) {
            Intent intentLaunch = new Intent();
            intentLaunch.setAction("com.melvivo.baimiao.app_launch");
            sendBroadcast(intentLaunch);
        }

        fromScreen = intent.getBooleanExtra("fromScreen", false);

        fromIdCard = intent.getBooleanExtra("fromIdCard", false);
        // ID-card mode shows the title and watermark button and hides the type/language bar and
        // the scan button.
        if (fromIdCard) {
            headerTitleText.setVisibility(View.VISIBLE);
            watermarkButton.setVisibility(View.VISIBLE);
            actionLayout.setVisibility(View.GONE);
            layoutSave.setVisibility(View.GONE);

            // The analytics event is sent only while the privacy preference is true, which is its
            // default.
            if (PrefsHelper.getBoolean("com.melvivo.baimiao.app_privacy_aggree", true)) {
                MobclickAgent.onEvent(MainApplication.getAppContext(), "idcard_made");
            }
        }

        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                fromExternal = true;
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                String imagePath = AppUtils.getPathFromUri(this, imageUri);
                // A URI that resolves to no path closes the screen with an error toast.
                if (AppUtils.isBlank(imagePath)) {
                    showToastRes(R.string.intent_image_error);
                    closeTipOrFinish();
                    return;
                }
                File imageFile = new File(imagePath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // Only the header is read, to fill in the width and height.
                BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                int width = options.outWidth;
                int height = options.outHeight;
                imageItem = new ImageItem();
                imageItem.size = imageFile.length();
                imageItem.width = width;
                imageItem.height = height;
                imageItem.name = AppUtils.getLastPathSegment(imagePath);
                imageItem.path = imagePath;
                imageItem.mimeType = AppUtils.getMimeType(imagePath);
                imageItem.addTime = System.currentTimeMillis() / 1000;
                imageItem.recognizeLanguage = OCR.getInstance(this).getRecognizeLanguage();

                // Origin and crop fields are cleared for the new item.
                imageItem.originPath = null;
                imageItem.originName = null;
                imageItem.originSize = 0;
                imageItem.originWidth = 0;
                imageItem.originHeight = 0;
                imageItem.croppedPath = null;
                imageItem.croppedName = null;
                imageItem.croppedSize = 0;
                imageItem.croppedWidth = 0;
                imageItem.croppedHeight = 0;
                imageItems.add(imageItem);
                showCurrentPage();
            } else {
                showToastRes(R.string.intent_image_error);
                closeTipOrFinish();
                return;
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            fromMulti = true;
            fromExternal = true;
            ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // URIs with no path and files that are not images are skipped; if none remain, the
            // screen closes.
            for (Uri imageUri : imageUris) {
                String imagePath = AppUtils.getPathFromUri(this, imageUri);
                if (AppUtils.isBlank(imagePath)) {
                    continue;
                }
                if (!ImageUtils.isImageFile(imagePath)) continue;
                File imageFile = new File(imagePath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                int width = options.outWidth;
                int height = options.outHeight;
                ImageItem image = new ImageItem();
                image.size = imageFile.length();
                image.width = width;
                image.height = height;
                image.name = AppUtils.getLastPathSegment(imagePath);
                image.path = imagePath;
                image.mimeType = AppUtils.getMimeType(imagePath);
                image.addTime = System.currentTimeMillis() / 1000;
                image.recognizeLanguage = OCR.getInstance(this).getRecognizeLanguage();

                image.originPath = null;
                image.originName = null;
                image.originSize = 0;
                image.originWidth = 0;
                image.originHeight = 0;
                image.croppedPath = null;
                image.croppedName = null;
                image.croppedSize = 0;
                image.croppedWidth = 0;
                image.croppedHeight = 0;
                imageItems.add(image);
            }
            if (imageItems.size() == 0) {
                showToastRes(R.string.intent_image_error);
                closeTipOrFinish();
                return;
            }
            showCurrentPage();
        } else if (Intent.ACTION_VIEW.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                fromExternal = true;
                Uri imageUri = intent.getData();
                String imagePath = AppUtils.getPathFromUri(this, imageUri);
                if (AppUtils.isBlank(imagePath)) {
                    showToastRes(R.string.intent_image_error);
                    closeTipOrFinish();
                    return;
                }
                File imageFile = new File(imagePath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                int width = options.outWidth;
                int height = options.outHeight;
                imageItem = new ImageItem();
                imageItem.size = imageFile.length();
                imageItem.width = width;
                imageItem.height = height;
                imageItem.name = AppUtils.getLastPathSegment(imagePath);
                imageItem.path = imagePath;
                imageItem.mimeType = AppUtils.getMimeType(imagePath);
                imageItem.addTime = System.currentTimeMillis() / 1000;
                imageItem.recognizeLanguage = OCR.getInstance(this).getRecognizeLanguage();

                imageItem.originPath = null;
                imageItem.originName = null;
                imageItem.originSize = 0;
                imageItem.originWidth = 0;
                imageItem.originHeight = 0;
                imageItem.croppedPath = null;
                imageItem.croppedName = null;
                imageItem.croppedSize = 0;
                imageItem.croppedWidth = 0;
                imageItem.croppedHeight = 0;
                imageItems.add(imageItem);
                showCurrentPage();
            } else {
                showToastRes(R.string.intent_image_error);
                closeTipOrFinish();
                return;
            }
        } else {
            fromMulti = intent.getBooleanExtra("fromMulti", false);
            currentIndex = intent.getIntExtra("fromMultiPosition", 0);
            // Multi and ID-card intents both carry the images in an ImageFolder extra, and
            // currentIndex comes from fromMultiPosition.
            if (fromMulti) {
                currentFolder = (ImageFolder) intent
                        .getSerializableExtra("imageFolder");
                imageItems = currentFolder.images;

            } else if (fromIdCard) {
                currentFolder = (ImageFolder) intent
                        .getSerializableExtra("imageFolder");
                imageItems = currentFolder.images;
            } else {
                fromCamera = intent.getBooleanExtra("fromCamera", false);
                imageItem = (ImageItem) intent.getSerializableExtra("imageItem");
                if (imageItem == null) {
                    showToastRes(R.string.intent_image_error);
                    closeTipOrFinish();
                    return;
                }
                // fromScreen clears any items from an earlier intent before this one is added.
                if (fromScreen) {
                    imageItems.clear();
                }
                imageItems.add(imageItem);
            }
            showCurrentPage();
        }
    }

    /**
     * Writes the given items to a PDF in the background and reports through pdfExportListener.
     * From API 29 the file goes to the cache directory; before that it goes to an app folder under
     * public Downloads when storage is mounted, and to the cache otherwise.
     */
    private void exportPdf(final ArrayList<ImageItem> items) {
        loadingLayout.setVisibility(View.VISIBLE);
        String fileTempPath = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fileTempPath = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
        } else {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Baimiao");
                if (!file.exists()) {
                    file.mkdir();
                }
                fileTempPath = file.getAbsolutePath() + File.separator;
            } else {
                fileTempPath = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
            }
        }

        // The images key is kept in errorMessage so onPdfSaved can pass it to the viewer.
        errorMessage = ClickUtils.buildImagesKey(items);
        // The file name comes from the current time, so each export writes a new file.
        String filePath = fileTempPath + AppUtils.formatPdfFileName(System.currentTimeMillis()) + ".pdf";

        final String pdfPath = filePath;
        // The listener and images are set on the shared manager just before the export, in the
        // same background run that reads them.
        ClickUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                ScanExportManager.getInstance()
                        .setListener(pdfExportListener);
                ScanExportManager.getInstance()
                        .setImages(items);
                ScanExportManager.getInstance()
                        .exportImagesToPdf(ImageCropperAndRecognizeActivity.this, pdfPath);
            }
        });
    }

    @Override
    public void handleLongImageDownEvent(RecognizeFinishEvent event) {
        super.handleLongImageDownEvent(event);
        // Events that arrive while the screen is inactive, or when no split recognition is in
        // progress, are dropped.
        if (!isActive) {
            return;
        }
        if (blockPoints == null) {
            return;
        }
        Logger.d(TAG, "onRecognizeLongImageDownEvent ... ..." + event.getInfo());
        // Either event can arrive last. If every block result is already counted, finish now.
        // Otherwise set allSubmitted so the result event for the final block calls
        // mergeAreaResults.
        if (finishedCount == blockPoints.length && !allSubmitted) {
            mergeAreaResults();
        } else {
            // Results are still pending; the last result event finishes the work
            allSubmitted = true;
        }
    }

    /**
     * Handles one recognition result. Whole-image results are matched to imageItem by path and
     * then either show an error state or display the result. Block results of a split image are
     * accumulated and merged once the last one is in.
     */
    @Override
    public void handleRecognizeResultEvent(ImageResultHolder event) {
        super.handleRecognizeResultEvent(event);
        if (!isActive) {
            return;
        }
        Logger.d(TAG, "onRecognizeResultEvent ... ...");
        GeneralResult result = event.getResult();
        ImageItem image = event.getImage();

        // A null image, or one flagged isLongImageItem, takes the block path below.
        if (image != null && !image.isLongImageItem) {
            // Only results whose origin path equals the current item's path are shown; others are
            // logged and dropped.
            if (!imageItem.path.equals(image.originPath)) {
                Logger.i(TAG,
                        "完成任务(" + image.originPath + ")与当前图片(" + imageItem.path
                                + ")路径不匹配");
                return;
            }
            // A null result puts the crop controls back so the user can retry. originalImageButton only
            // reappears while the border is visible.
            if (result == null) {
                showToastRes(R.string.recognize_error);
                isRecognized = false;
                layoutSave.setEnabled(true);
                loadingLayout.setVisibility(View.GONE);
                cropControlLayout.setVisibility(View.VISIBLE);
                if (!isBorderVisible()) {
                    originalImageButton.setVisibility(View.INVISIBLE);
                } else {
                    originalImageButton.setVisibility(View.VISIBLE);
                }
                actionLayout.setVisibility(View.VISIBLE);

                imageProgress.setVisibility(View.GONE);

                return;
            }

            layoutSave.setEnabled(true);
            loadingLayout.setVisibility(View.GONE);

            // Codes 110 and 111 refresh the token. 282000 and 18 show the error tip with their own
            // text. Any other code shows a toast, using the form-specific text for TABLE.
            if (result.getError_code() > 0) {
                isRecognized = false;
                cropControlLayout.setVisibility(View.VISIBLE);
                if (!isBorderVisible()) {
                    originalImageButton.setVisibility(View.INVISIBLE);
                } else {
                    originalImageButton.setVisibility(View.VISIBLE);
                }
                actionLayout.setVisibility(View.VISIBLE);
                imageProgress.setVisibility(View.GONE);
                if (result.getError_code() == 110 || result.getError_code() == 111) {
                    refreshOcrToken(true);
                } else if (result.getError_code() == 282000) {
                    errorTipText.setText(R.string.recognize_error_tip);
                    errorTipLayout.setVisibility(View.VISIBLE);
                } else if (result.getError_code() == 18) {
                    errorTipText.setText(R.string.recognize_to_many_qps);
                    errorTipLayout.setVisibility(View.VISIBLE);
                } else if (recognizeType == OCR.TYPE.TABLE) {
                    showToastRes(R.string.recognize_form_error);
                } else {
                    showToastRes(R.string.recognize_error);
                }
                return;
            }

            Logger.d(TAG, "imageItem : " + image.toString());
            pageImageItem = image;
            recognizeResult = result;
            isRecognized = true;
            imageProgress.setVisibility(View.VISIBLE);

            scanIconView.setBackgroundResource(R.drawable.ic_recognize_totext);

            if (recognizeType == OCR.TYPE.TABLE) {
                resultTitleText.setText(R.string.recognize_control_scan_result_form);
                // A table with no server result entries goes straight to the Excel viewer;
                // otherwise the form service is called.
                if (recognizeResult.getResult() == null || recognizeResult.getResult().size() <= 0) {
                    Intent displayIntent = new Intent(ImageCropperAndRecognizeActivity.this, FileExcelDisplayActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("recognizeResult", gson.toJson(recognizeResult));
                    displayIntent.putExtras(bundle);
                    startActivity(displayIntent);
                } else {
                    loadingLayout.setVisibility(View.VISIBLE);
                    OCR.getInstance(this).setFormListener(formRecognizeListener);
                    OCR.getInstance(this).recognizeForm(recognizeResult);
                }
            } else {
                resultTitleText.setText(R.string.recognize_control_scan_result_text);
                freehandView.setOcrResult(result, image.resizeScale);
                freehandView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        freehandView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                    }
                }, 100);
                // When the image came from the camera and the preference is on, the image is also
                // saved to the gallery.
                boolean replace = PrefsHelper.getBoolean("is_save_picture_from_camera", false);
                if (fromCamera && replace) {
                    ArrayList<ImageItem> items = new ArrayList<>();
                    items.add(image);
                    recognizeImages(items);
                }

                if (recognizeType == OCR.TYPE.RANDOM_AREA) {
                    Intent intent = new Intent(ImageCropperAndRecognizeActivity.this, RecognizeResult.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("recognizeImageItem", pageImageItem);
                    bundle.putString("recognizeResultSelected", AppUtils.joinOcrResultText(freehandView.getWordsResults(), image));
                    bundle.putString("recognizeResult", gson.toJson(recognizeResult));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
            return;
        }

        // Result of one block of a long image
        finishedCount++;
        // The first block event creates the merged result with error code 0 and that block's
        // direction.
        if (generalResult == null) {
            generalResult = new GeneralResult();
            generalResult.setLog_id(System.currentTimeMillis());
            generalResult.setError_code(0);
            if (result != null)
                generalResult.setDirection(result.getDirection());
        }
        // A direction of -1 is replaced by the direction of the next block that reports one.
        if (result != null && generalResult.getDirection() == -1) {
            generalResult.setDirection(result.getDirection());
        }
        // A single block with error code 0 is enough for the merged history row to get status 2.
        if (result != null && result.getError_code() == 0)
            hasSuccessResult = true;

        Logger.i(TAG,
                "完成任务(" + (image != null ? image.originPath : "")
                        + ")");
        if (result != null && image != null) {
            // The area key is the trailing number parsed from the block's origin path; for
            // example, a path whose trailing number is 3 stores words and scale under key 3.
            int splitNumber = AppUtils.parseTrailingNumber(image.originPath);
            wordsByBlock.put(splitNumber, result.getWords_result());
            scaleByArea.put(splitNumber, image.resizeScale);
        }

        // Progress is capped at the block count: for example, 3 of 4 blocks shows 75%, and extra
        // events still show 100%.
        int base = Math.min(finishedCount, blockPoints.length);
        showRecognizeProgress(true, ((double) base / (double) blockPoints.length) * 100);

        // Merges only after the finish event has set allSubmitted and every block has been
        // counted; handleLongImageDownEvent covers the opposite order.
        if (allSubmitted && finishedCount >= blockPoints.length) {
            mergeAreaResults();
        }
    }

    /**
     * Returns a new four-element array holding the same Point objects as the input. The zero
     * points are overwritten, and the input needs at least four entries.
     */
    private Point[] copyPoints(Point[] points) {
        Point[] currentCorner = new Point[]{new Point(0, 0), new Point(0, 0), new Point(0,
                0), new Point(0, 0)};
        currentCorner[0] = points[0];
        currentCorner[1] = points[1];
        currentCorner[2] = points[2];
        currentCorner[3] = points[3];
        return currentCorner;
    }

    /**
     * Order of choice is the cropped file if it exists, then the path from
     * ClickUtils.getImageKey. A blank path shows a toast and closes the activity.
     */
    private void loadImage(ImageItem imageItem) {
        // Each branch decodes the chosen file, shows it in freehandView with the file's rotation,
        // picks the view's minimum scale type, records filePath, and sets colorFilterBasePath when
        // it is unset and no filter is applied.
        if (loadingLayout.getVisibility() != View.VISIBLE) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        int screenHeight = AppUtils.getScreenHeight(this);
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (!AppUtils.isBlank(imageItem.croppedPath)) {
            File imageFile = new File(imageItem.croppedPath);
            if (imageFile.exists()) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                int width = options.outWidth;
                int height = options.outHeight;
                // The cropped file is decoded first, to read its rotation for the view; the
                // original is decoded again below, so bitmap and filePath end up on the original.
                loadImage(imageFile, width, height);
                freehandView.setOrientation(imageRotation);
                currentImagePath = imageFile.getAbsolutePath();
                freehandView.setImage(ImageSource.uri(currentImagePath));
                if (recognizeType == OCR.TYPE.RANDOM_AREA) {
                    freehandView.setRandomMode(true);
                }
                // Long images are not fitted to the screen. One whose long side is under the
                // screen height is centred; otherwise a tall image starts at its top and a wide
                // one is centre-cropped. For example, 1080 x 8000 on a 2400 px screen uses
                // SCALE_TYPE_START.
                if (ImageUtils.isLongImage(width, height)) {
                    fitToScreen = false;
                    // 小图片的长边小于屏幕值，按原始大小显示。
                    if (Math.max(width, height) < screenHeight) {
                        freehandView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
                    } else {
                        if (height > width) {
                            freehandView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START);
                        } else {
                            freehandView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                        }
                    }
                } else {
                    fitToScreen = true;
                    freehandView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
                }
                // The cropped file becomes the filter base only while no filter has been applied.
                if (imageItem.colorFilter == 0 && AppUtils.isBlank(imageItem.colorFilterBasePath)) {
                    imageItem.colorFilterBasePath = imageFile.getAbsolutePath();
                }
                // bitmap and filePath point at the original, not the cropped file, so crop and
                // rotate start from it.
                File originImageFile = new File(ClickUtils.getImageKey(imageItem));
                loadImage(originImageFile, width, height);
                filePath = originImageFile.getAbsolutePath();
                lastOrientation = imageRotation;
                return;
            }
            // A croppedPath whose file is missing falls back to the item's original path.
            File originImageFile = new File(ClickUtils.getImageKey(imageItem));
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(originImageFile.getAbsolutePath(), options);
            int width = options.outWidth;
            int height = options.outHeight;
            loadImage(originImageFile, width, height);
            freehandView.setOrientation(imageRotation);
            currentImagePath = originImageFile.getAbsolutePath();
            freehandView.setImage(ImageSource.uri(currentImagePath));
            if (recognizeType == OCR.TYPE.RANDOM_AREA) {
                freehandView.setRandomMode(true);
            }
            if (ImageUtils.isLongImage(width, height)) {
                fitToScreen = false;
                if (Math.max(width, height) < screenHeight) {
                    freehandView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
                } else {
                    if (height > width) {
                        freehandView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START);
                    } else {
                        freehandView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                    }
                }
            } else {
                fitToScreen = true;
                freehandView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
            }
            filePath = originImageFile.getAbsolutePath();
            lastOrientation = imageRotation;
            if (imageItem.colorFilter == 0 && AppUtils.isBlank(imageItem.colorFilterBasePath)) {
                imageItem.colorFilterBasePath = filePath;
            }
        }

        // A blank key means the item has no usable path, so the screen closes.
        if (AppUtils.isBlank(ClickUtils.getImageKey(imageItem))) {
            Logger.debug(ClickUtils.getImageKey(imageItem));
            Logger.debug(imageItem.toString());
            showToastRes(R.string.recognize_read_image_error);
            finish();
            return;
        }
        File imageFile = new File(ClickUtils.getImageKey(imageItem));

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        int width = options.outWidth;
        int height = options.outHeight;
        loadImage(imageFile, width, height);
        freehandView.setOrientation(imageRotation);
        currentImagePath = imageFile.getAbsolutePath();
        freehandView.setImage(ImageSource.uri(currentImagePath));
        if (recognizeType == OCR.TYPE.RANDOM_AREA) {
            freehandView.setRandomMode(true);
        }
        if (ImageUtils.isLongImage(width, height)) {
            fitToScreen = false;
            if (Math.max(width, height) < screenHeight) {
                freehandView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
            } else {
                if (height > width) {
                    freehandView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START);
                } else {
                    freehandView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                }
            }
        } else {
            fitToScreen = true;
            freehandView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
        }
        filePath = imageFile.getAbsolutePath();
        lastOrientation = imageRotation;
        if (imageItem.colorFilter == 0 && AppUtils.isBlank(imageItem.colorFilterBasePath)) {
            imageItem.colorFilterBasePath = filePath;
        }
    }


    public int cropState, imageHeight2;

    /**
     * Copies four points into cropPoints, creating the array when it is null. CropTask calls it
     * from its background thread.
     */
    private void setCornerPoints(Point[] points) {
        if (cropPoints == null) cropPoints = new Point[4];
        cropPoints[0] = points[0];
        cropPoints[1] = points[1];
        cropPoints[2] = points[2];
        cropPoints[3] = points[3];
    }

    /**
     * Returns false, so each visibility choice based on it makes originalImageButton INVISIBLE.
     */
    private boolean isBorderVisible() {
        return false;
    }

    /**
     * width and height are kept as cropState and imageHeight2 after decoding. The rotation is read
     * from the file itself.
     */
    private void loadImage(File file, int width, int height) {
        // Long images and images whose longer side is above maxImageSize are decoded downsampled
        // toward the screen size; others are decoded whole. For example, with the default 4096, a
        // 5000 x 3000 photo is sampled down and a 4000 x 3000 photo is not.
        if (ImageUtils.isLongImage(width, height)) {
            bitmap = ImageUtils.decodeSampledBitmap(file.getAbsolutePath(), AppUtils.getScreenWidth(this), AppUtils.getScreenHeight(this));

        } else if (Math.max(width, height) > maxImageSize) {
            bitmap = ImageUtils.decodeSampledBitmap(file.getAbsolutePath(), AppUtils.getScreenWidth(this), AppUtils.getScreenHeight(this));

        } else {
            bitmap = ImageUtils.decodeFile(file.getAbsolutePath(), 0);
        }
        cropState = width;
        imageHeight2 = height;
        imageRotation = ImageUtils.getRotationDegree(file.getAbsolutePath()) % 360;
        Logger.debug(TAG, "image.ret : " + imageRotation + " , " + file.getAbsolutePath() + " : " + cropState + "," + imageHeight2);

        // Only changed while the crop controls are visible. INVISIBLE keeps originalImageButton's space
        // in the layout, unlike GONE.
        if (cropControlLayout.getVisibility() == View.VISIBLE) {
            originalImageButton.setVisibility(isBorderVisible() ? View.VISIBLE : View.INVISIBLE);
        }

    }

    /**
     * Shows the percentage under the loading overlay with at most one decimal. For example, 2 of 3
     * blocks gives 66.7% and 4 of 4 gives 100%. false hides the line.
     */
    private void showRecognizeProgress(boolean show, double precent) {
        if (show) {
            DecimalFormat df = new DecimalFormat("##.#");
            String precentStr = df.format(precent) + "%";
            if (loadingText.getVisibility() != View.VISIBLE) loadingText.setVisibility(View.VISIBLE);
            loadingText.setText(String.format(getString(R.string.recognize_loading_tip), precentStr));
        } else {
            loadingText.setVisibility(View.GONE);
        }
    }


    /**
     * The second argument is the short side from startScan; DetectCornersTask divides it by the
     * decoded short side to scale the points.
     */
    private void startRecognizeTask(String type, int ret) {
        recognizeTask = new DetectCornersTask(this, type, ret);
        recognizeTask.execute();
    }


    /**
     * Saves the given images to the gallery through the export manager in a background run.
     * pdfExportListener's onImagesSaved or onError hides the overlay afterwards.
     */
    private void recognizeImages(ArrayList<ImageItem> images) {

        loadingLayout.setVisibility(View.VISIBLE);

        ClickUtils.runInBackground(() -> {
            ScanExportManager.getInstance().setListener(ImageCropperAndRecognizeActivity.this.pdfExportListener);
            ScanExportManager.getInstance().setImages(images);
            ScanExportManager.getInstance().saveImagesToGallery(ImageCropperAndRecognizeActivity.this);
        });
    }


    /**
     * Builds and shows a popup below anchorView. popType first picks the layout and listeners: 22
     * ID crop sides, 2 engines, 33 ID filters, 1 reset, 7 document filters, 9 more menu, 3 type
     * menu, and any other value the language list. It is then reused as the row count for the
     * height.
     */
    private void showPopupMenu(View anchorView, int popWidth, int popType, boolean needMove) {
        View mTopView = null;
        int popHeight;

        switch (popType) {

            case 22:
                popType = 2;
                mTopView = getLayoutInflater().inflate(R.layout.ui_recognize_id_crop_pop, containerView, false);
                TextView mControlCropFrontTv = mTopView.findViewById(R.id.recognize_control_crop_front_tv);
                TextView mControlCropBackTv = mTopView.findViewById(R.id.recognize_control_crop_back_tv);

                mControlCropFrontTv.setOnClickListener(this);
                mControlCropBackTv.setOnClickListener(this);
                break;


            case 2:
                mTopView = getLayoutInflater().inflate(R.layout.ui_recognize_ocr_more_pop, containerView, false);
                TextView mControlMoreHWLocal = mTopView.findViewById(R.id.recognize_ocr_more_hw_local_tv);
                TextView mControlMoreHWRemote = mTopView.findViewById(R.id.recognize_ocr_more_hw_remote_tv);

                mControlMoreHWLocal.setOnClickListener(this);
                mControlMoreHWRemote.setOnClickListener(this);
                popType = 2;
                break;

            case 33:
                mTopView = getLayoutInflater().inflate(R.layout.ui_recognize_id_color_pop, containerView, false);
                TextView mControlColorIdColorTv = mTopView.findViewById(R.id.recognize_control_color_id_color_tv);
                TextView mControlColorIdBlackTv = mTopView.findViewById(R.id.recognize_control_color_id_black_tv);
                TextView mControlColorIdOriginTv = mTopView.findViewById(R.id.recognize_control_color_id_origin_tv);
                mControlColorIdColorTv.setOnClickListener(this);
                mControlColorIdBlackTv.setOnClickListener(this);
                mControlColorIdOriginTv.setOnClickListener(this);
                // The entry matching the current filter is highlighted, and the others are grey.
                switch (imageItem.colorFilter) {
                    case 0:
                        mControlColorIdColorTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorIdBlackTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorIdOriginTv.setTextColor(getResources().getColor(R.color.colorPrimary_light));
                        break;

                    case 7:
                        mControlColorIdColorTv.setTextColor(getResources().getColor(R.color.colorPrimary_light));
                        mControlColorIdBlackTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorIdOriginTv.setTextColor(getResources().getColor(R.color.black_gray));
                        break;

                    case 8:
                        mControlColorIdColorTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorIdBlackTv.setTextColor(getResources().getColor(R.color.colorPrimary_light));
                        mControlColorIdOriginTv.setTextColor(getResources().getColor(R.color.black_gray));
                        break;

                }

                // From here on popType holds the row count of the chosen layout.
                popType = 3;
                break;

            default:
                mTopView = getLayoutInflater().inflate(R.layout.ui_recognize_language_pop, containerView, false);
                mTopView.findViewById(R.id.recognize_header_language_auto_tv).setOnClickListener(this);
                mTopView.findViewById(R.id.recognize_header_language_cn_en_tv).setOnClickListener(this);
                mTopView.findViewById(R.id.recognize_header_language_en_tv).setOnClickListener(this);
                mTopView.findViewById(R.id.recognize_header_language_jp_tv).setOnClickListener(this);
                mTopView.findViewById(R.id.recognize_header_language_ko_tv).setOnClickListener(this);
                mTopView.findViewById(R.id.recognize_header_language_fr_tv).setOnClickListener(this);
                mTopView.findViewById(R.id.recognize_header_language_ge_tv).setOnClickListener(this);
                mTopView.findViewById(R.id.recognize_header_language_spa_tv).setOnClickListener(this);
                mTopView.findViewById(R.id.recognize_header_language_rus_tv).setOnClickListener(this);
                mTopView.findViewById(R.id.recognize_header_language_handwriting_tv).setOnClickListener(this);
                mTopView.findViewById(R.id.recognize_header_language_other_tv).setOnClickListener(this);

                break;

            case 1:
                mTopView = getLayoutInflater().inflate(R.layout.ui_recognize_reset_pop, containerView, false);
                TextView mControlRebackTv = mTopView.findViewById(R.id.recognize_reset);

                mControlRebackTv.setOnClickListener(this);
                break;

            case 7:


                mTopView = getLayoutInflater().inflate(R.layout.ui_recognize_color_pop, containerView, false);
                TextView mControlColorDocColor1Tv = mTopView.findViewById(R.id.recognize_control_color_doc_color1_tv);
                TextView mControlColorDocColor2Tv = mTopView.findViewById(R.id.recognize_control_color_doc_color2_tv);
                TextView mControlColorDocBlackTv = mTopView.findViewById(R.id.recognize_control_color_doc_black_tv);
                TextView mControlColorDocGrayTv = mTopView.findViewById(R.id.recognize_control_color_doc_gray_tv);
                TextView mControlColorDocOriginStrongTv = mTopView.findViewById(R.id.recognize_control_color_doc_origin_strong_tv);
                TextView mControlColorDocOriginGrayTv = mTopView.findViewById(R.id.recognize_control_color_doc_origin_gray_tv);
                TextView mControlColorDocOriginTv = mTopView.findViewById(R.id.recognize_control_color_doc_origin_tv);

                mControlColorDocColor1Tv.setOnClickListener(this);
                mControlColorDocColor2Tv.setOnClickListener(this);
                mControlColorDocBlackTv.setOnClickListener(this);
                mControlColorDocGrayTv.setOnClickListener(this);
                mControlColorDocOriginStrongTv.setOnClickListener(this);
                mControlColorDocOriginGrayTv.setOnClickListener(this);
                mControlColorDocOriginTv.setOnClickListener(this);

                // Highlights the entry whose filter id matches imageItem.colorFilter; an id with
                // no case leaves every entry with its layout colour.
                switch (imageItem.colorFilter) {
                    case 1:
                        mControlColorDocColor1Tv.setTextColor(getResources().getColor(R.color.colorPrimary_light));
                        mControlColorDocColor2Tv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocBlackTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocGrayTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocOriginTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocOriginStrongTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocOriginGrayTv.setTextColor(getResources().getColor(R.color.black_gray));
                        break;

                    case 2:
                        mControlColorDocColor1Tv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocColor2Tv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocBlackTv.setTextColor(getResources().getColor(R.color.colorPrimary_light));
                        mControlColorDocGrayTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocOriginTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocOriginStrongTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocOriginGrayTv.setTextColor(getResources().getColor(R.color.black_gray));
                        break;

                    case 3:
                        mControlColorDocColor1Tv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocColor2Tv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocBlackTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocGrayTv.setTextColor(getResources().getColor(R.color.colorPrimary_light));
                        mControlColorDocOriginTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocOriginStrongTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocOriginGrayTv.setTextColor(getResources().getColor(R.color.black_gray));
                        break;

                    case 6:
                        mControlColorDocColor1Tv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocColor2Tv.setTextColor(getResources().getColor(R.color.colorPrimary_light));
                        mControlColorDocBlackTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocGrayTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocOriginTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocOriginStrongTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocOriginGrayTv.setTextColor(getResources().getColor(R.color.black_gray));
                        break;

                    case 4:
                        mControlColorDocColor1Tv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocColor2Tv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocBlackTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocGrayTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocOriginTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocOriginStrongTv.setTextColor(getResources().getColor(R.color.colorPrimary_light));
                        mControlColorDocOriginGrayTv.setTextColor(getResources().getColor(R.color.black_gray));
                        break;

                    case 5:
                        mControlColorDocColor1Tv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocColor2Tv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocBlackTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocGrayTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocOriginTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocOriginStrongTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocOriginGrayTv.setTextColor(getResources().getColor(R.color.colorPrimary_light));
                        break;

                    case 0:
                        mControlColorDocColor1Tv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocColor2Tv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocBlackTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocGrayTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocOriginTv.setTextColor(getResources().getColor(R.color.colorPrimary_light));
                        mControlColorDocOriginStrongTv.setTextColor(getResources().getColor(R.color.black_gray));
                        mControlColorDocOriginGrayTv.setTextColor(getResources().getColor(R.color.black_gray));
                        break;

                    default:
                        break;
                }

                break;

            case 9:
                mTopView = getLayoutInflater().inflate(R.layout.ui_recognize_more_pop, containerView, false);
                TextView mControlMorePdfMultiTv = mTopView.findViewById(R.id.recognize_more_pdf_multi_tv);
                TextView mControlMoreImageMultiTv = mTopView.findViewById(R.id.recognize_more_image_multi_tv);
                TextView mControlMorePdfSingleTv = mTopView.findViewById(R.id.recognize_more_pdf_single_tv);
                TextView mControlMoreImageSingleTv = mTopView.findViewById(R.id.recognize_more_image_single_tv);
                TextView mControlMoreTextCopyTv = mTopView.findViewById(R.id.recognize_more_text_copy_tv);
                TextView mControlMoreTextCopyShareTv = mTopView.findViewById(R.id.recognize_more_text_copy_share_tv);
                TextView mControlMoreFormEditTv = mTopView.findViewById(R.id.recognize_more_form_edit_tv);
                TextView mControlMoreFormShareTv = mTopView.findViewById(R.id.recognize_more_form_share_tv);
                TextView mControlMoreImageShareTv = mTopView.findViewById(R.id.recognize_more_image_share_tv);

                mControlMorePdfMultiTv.setOnClickListener(this);
                mControlMoreImageMultiTv.setOnClickListener(this);
                mControlMorePdfSingleTv.setOnClickListener(this);
                mControlMoreImageSingleTv.setOnClickListener(this);
                mControlMoreTextCopyTv.setOnClickListener(this);
                mControlMoreTextCopyShareTv.setOnClickListener(this);
                mControlMoreFormEditTv.setOnClickListener(this);
                mControlMoreFormShareTv.setOnClickListener(this);
                mControlMoreImageShareTv.setOnClickListener(this);

                // 单图
                if (imageCount <= 1 || fromIdCard) {
                    mControlMorePdfMultiTv.setVisibility(View.GONE);
                    mControlMoreImageMultiTv.setVisibility(View.GONE);

                    if (isRecognized) {
                        if (recognizeType == OCR.TYPE.TABLE) {
                            mControlMoreTextCopyTv.setVisibility(View.GONE);
                            mControlMoreTextCopyShareTv.setVisibility(View.GONE);

                        } else {
                            mControlMoreFormEditTv.setVisibility(View.GONE);
                            mControlMoreFormShareTv.setVisibility(View.GONE);
                        }
                        popType = 5;

                    } else {
                        mControlMoreTextCopyTv.setVisibility(View.GONE);
                        mControlMoreTextCopyShareTv.setVisibility(View.GONE);
                        mControlMoreFormEditTv.setVisibility(View.GONE);
                        mControlMoreFormShareTv.setVisibility(View.GONE);
                        popType = 3;
                    }
                } else {
                    // 多图
                    if (isRecognized) {
                        if (recognizeType == OCR.TYPE.TABLE) {
                            mControlMoreTextCopyTv.setVisibility(View.GONE);
                            mControlMoreTextCopyShareTv.setVisibility(View.GONE);

                        } else {
                            mControlMoreFormEditTv.setVisibility(View.GONE);
                            mControlMoreFormShareTv.setVisibility(View.GONE);
                        }
                        popType = 7;
                    } else {
                        mControlMoreTextCopyTv.setVisibility(View.GONE);
                        mControlMoreTextCopyShareTv.setVisibility(View.GONE);
                        mControlMoreFormEditTv.setVisibility(View.GONE);
                        mControlMoreFormShareTv.setVisibility(View.GONE);
                        popType = 5;
                    }
                }

                break;

            case 3:
                mTopView = getLayoutInflater().inflate(R.layout.ui_recognize_type_pop, containerView, false);
                mTopView.findViewById(R.id.recognize_header_text_tv).setOnClickListener(this);
                mTopView.findViewById(R.id.recognize_header_v_text_tv).setOnClickListener(this);
                mTopView.findViewById(R.id.recognize_header_table_tv).setOnClickListener(this);
                mTopView.findViewById(R.id.recognize_header_random_area_tv).setOnClickListener(this);
                popType = 4;
                break;
        }

        // one row per item plus one, except the single-row reset menu
        if (popType == 1) {
            popHeight = AppUtils.dpToPx(this, 30.0F);
        } else {
            // For example, popType 5 gives 36 dp x 6 = 216 dp, and with the 20 dp added below the
            // popup is 236 dp tall.
            popHeight = AppUtils.dpToPx(this, 36.0F) * (popType + 1);
        }

        popHeight += AppUtils.dpToPx(this, 20.0F);

        popupWindow = new PopupWindow(mTopView, popWidth, popHeight);


        // Centres the popup on the anchor; the offset is negative when the popup is wider than the
        // anchor.
        int offSetX = (anchorView.getWidth() - popWidth) / 2;
        // The reset popup and popups opened with needMove use different vertical offsets before
        // and after API 24.
        if (popType == 1) {  // reset
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                popupWindow.showAsDropDown(anchorView, offSetX, -AppUtils.dpToPx(this, 4.0F));
            } else {
                popupWindow.showAsDropDown(anchorView, offSetX, AppUtils.dpToPx(this, 4.0F));
            }

        } else if (needMove) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                popupWindow.showAsDropDown(anchorView, offSetX, AppUtils.dpToPx(this, 17.0F));
            } else {
                popupWindow.showAsDropDown(anchorView, offSetX, -AppUtils.dpToPx(this, 20.0F));
            }
        } else {
            popupWindow.showAsDropDown(anchorView, offSetX, 0);
        }

    }


    /**
     * Stores the detected corners, then on the UI thread hides the overlay, marks detection as
     * successful and fits the corners to the crop view.
     */
    @Override
    public void onDetectionSuccess(Point[] points) {
        // Only four-point results are reordered by swapping the last two points; any other count
        // is stored as it is.
        if (points.length == 4) { // reorder
            Point temp = points[2];
            points[2] = points[3];
            points[3] = temp;
        }
        // Written on whatever thread the detector calls back on; the UI-thread work below reads
        // it.
        cropPoints = points;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageCropperAndRecognizeActivity.getLoadingLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                ImageCropperAndRecognizeActivity.setLongImage(ImageCropperAndRecognizeActivity.this, true);
                // updateRecognizeButton runs before restoreCropPoints. The error path runs only updateRecognizeButton,
                // with the flag set to false.
                ImageCropperAndRecognizeActivity.this.updateRecognizeButton();
                ImageCropperAndRecognizeActivity.this.restoreCropPoints();
            }
        });
    }

    /**
     * Hides the overlay and marks detection as failed, which leaves the full-image frame in place.
     */
    @Override
    public void onDetectionError(String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageCropperAndRecognizeActivity.getLoadingLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                ImageCropperAndRecognizeActivity.setLongImage(ImageCropperAndRecognizeActivity.this, false);
                ImageCropperAndRecognizeActivity.this.updateRecognizeButton();
            }
        });
    }


    /**
     * Saves the original image as a JPEG in the "recognize" cache and shows it.
     */
    public static class RecognizeTask extends AsyncTask<Void, Void, Boolean> {
        public ImageItem imageItem;
        public WeakReference<ImageCropperAndRecognizeActivity> activityRef;

        public RecognizeTask(ImageCropperAndRecognizeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            final ImageCropperAndRecognizeActivity activity = activityRef.get();
            // Each step reads the activity again from the weak reference and stops if it is gone.
            if (activity == null) return false;
            if (imageItem == null) {
                imageItem = getCurrentItem(activity);
            }
            String outputPath = BitmapOrientationUtils.createImagePath(activity, "recognize");
            // Loads the file at filePath through OcrEngineSelector; a null bitmap ends the task as
            // a failure.
            Bitmap bitmapOriginal = OcrEngineSelector
                    .getInstance(activity)
                    .loadBitmap(getOriginalPath(activity));
            if (bitmapOriginal == null) {
                return false;
            }
            try {
                // Width and height are kept here and read again from the saved file in
                // onPostExecute.
                imageItem.croppedWidth = bitmapOriginal.getWidth();
                imageItem.croppedHeight = bitmapOriginal.getHeight();
                // Saved at quality 100 to a new path in the recognize folder. The bitmap is
                // recycled after compress has written it.
                FileOutputStream fos = new FileOutputStream(outputPath);
                bitmapOriginal.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                bitmapOriginal.recycle();
                fos.close();
                imageItem.croppedPath = outputPath;
                imageItem.croppedName = AppUtils.getLastPathSegment(outputPath);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void onPreExecute() {
            final ImageCropperAndRecognizeActivity activity = activityRef.get();
            if (activity == null) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLoadingLayout(activity).setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onPostExecute(Boolean success) {
            Logger.debug(getLogTag(), "onPostExecute");
            final ImageCropperAndRecognizeActivity activity = activityRef.get();
            if (activity == null) return;
            // On success the saved file's header fills in the cropped fields, then the item is set
            // and shown.
            if (success) {
                File croppedFile = new File(imageItem.croppedPath);
                if (croppedFile.exists()) {
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(croppedFile.getAbsolutePath(), bmOptions);
                    int tempWidthInt = bmOptions.outWidth;
                    int tempHeightInt = bmOptions.outHeight;
                    long fileSize = croppedFile.length();
                    imageItem.croppedSize = fileSize;
                    imageItem.croppedWidth = tempWidthInt;
                    imageItem.croppedHeight = tempHeightInt;
                    imageItem.croppedName = croppedFile.getName();
                    imageItem.croppedPath = croppedFile.getAbsolutePath();
                    Logger.debug(getLogTag(), "imageItemIntent : " + imageItem.toString());
                }
                getLoadingLayout(activity).setVisibility(View.GONE);
                setImageItem(activity, imageItem);
                activity.loadImage(imageItem);
            } else {
                getLoadingLayout(activity).setVisibility(View.GONE);
                passToast(activity, R.string.detect_color_fail);
            }
        }
    }

    /**
     * Applies a color filter to the cropped (or original) image and saves the result.
     */
    public static class DocOptimizeTask extends AsyncTask<Void, Void, Boolean> {
        public ImageItem imageItem;
        public WeakReference<ImageCropperAndRecognizeActivity> activityRef;
        public WeakReference<Bitmap> croppedBitmapRef;
        private Bitmap croppedBitmap;
        /**
         * Used only to choose skipping: with filter 0 and no corners, nothing is produced.
         */
        public Point[] detectPoints;
        public int colorFilter;
        /**
         * When set, the task clears the item's cropped fields instead of writing a file, so the
         * original is shown again.
         */
        public boolean skipProcessing = false;
        public String outputPath;
        public boolean noCrop = false;
        /**
         * ID-card side index, 0 or 1; the item is written back into imageItems at this index.
         */
        public int position;
        /**
         * When true, the overlay is hidden and the merged page rebuilt even for side 0; CropTask
         * passes true.
         */
        public boolean keepLoading = false;

        /**
         * ID-card form: works on the given side with its stored corners.
         */
        public DocOptimizeTask(ImageCropperAndRecognizeActivity activity, ImageItem imageItem, int position, int colorFilter, boolean keepLoading) {
            activityRef = new WeakReference<>(activity);
            this.imageItem = imageItem;
            this.position = position;
            this.colorFilter = colorFilter;
            this.detectPoints = imageItem.detectPoints;
            this.keepLoading = keepLoading;
        }

        /**
         * Single-image form: the item and corners are taken from the activity when the task runs.
         */
        public DocOptimizeTask(ImageCropperAndRecognizeActivity activity, int colorFilter) {
            activityRef = new WeakReference<>(activity);
            this.colorFilter = colorFilter;
        }

        @Override
        public void onPreExecute() {
            final ImageCropperAndRecognizeActivity activity = activityRef.get();
            if (activity == null) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLoadingLayout(activity).setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public Boolean doInBackground(Void... params) {
            final ImageCropperAndRecognizeActivity activity = activityRef.get();
            if (activity == null) return false;
            if (imageItem == null) {
                imageItem = getCurrentItem(activity);
                detectPoints = getCropPoints(activity);
            }
            // Filter 0 with no known corners skips processing and clears the cropped fields.
            if (colorFilter == 0 && detectPoints == null) {
                skipProcessing = true;
            }
            if (!skipProcessing) {
                outputPath = BitmapOrientationUtils.createImagePath(activity, "camera");
                // With no usable cropped file, the filter reads colorFilterBasePath, which
                // defaults to the original file. Otherwise it reads colorFilterBasePath, which
                // defaults to the cropped file. The base path is not changed by the output, so
                // repeated filters start from the same source.
                if (AppUtils.isBlank(imageItem.croppedPath) || !new File(imageItem.croppedPath).exists()) {
                    if (AppUtils.isBlank(imageItem.colorFilterBasePath)) {
                        imageItem.colorFilterBasePath = getOriginalPath(activity);
                    }
                    // The last argument is 1 only for a non-zero filter while isSaved is true, and
                    // 0 otherwise.
                    croppedBitmap = SmartCropper.docOptimization(imageItem.colorFilterBasePath,
                            colorFilter, true,
                            colorFilter != 0 && isSaved(activity) ? 1 : 0);
                    croppedBitmapRef = new WeakReference<>(croppedBitmap);
                } else {
                    if (AppUtils.isBlank(imageItem.colorFilterBasePath)) {
                        imageItem.colorFilterBasePath = imageItem.croppedPath;
                    }
                    croppedBitmap = SmartCropper.docOptimization(imageItem.colorFilterBasePath,
                            colorFilter, true,
                            colorFilter != 0 && isSaved(activity) ? 1 : 0);
                    croppedBitmapRef = new WeakReference<>(croppedBitmap);
                }
            }
            // Success needs the bitmap still reachable through the weak reference, unless the skip
            // path was taken.
            if ((croppedBitmapRef != null && croppedBitmapRef.get() != null) || skipProcessing) {
                if (skipProcessing) {
                    imageItem.croppedWidth = 0;
                    imageItem.croppedHeight = 0;
                    imageItem.croppedPath = "";
                    imageItem.croppedName = "";
                    return true;
                }
                try {
                    imageItem.croppedWidth = croppedBitmapRef.get().getWidth();
                    imageItem.croppedHeight = croppedBitmapRef.get().getHeight();
                    FileOutputStream fos = new FileOutputStream(outputPath);
                    if (croppedBitmapRef.get() == null) {
                        return false;
                    }
                    // Written as JPEG quality 80 to a new path from the camera folder.
                    croppedBitmapRef.get().compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    croppedBitmapRef.get().recycle();
                    fos.close();
                    imageItem.croppedPath = outputPath;
                    imageItem.croppedName = AppUtils.getLastPathSegment(outputPath);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            Logger.debug(getLogTag(), "onPostExecute");
            final ImageCropperAndRecognizeActivity activity = activityRef.get();
            if (activity == null) return;
            if (success) {
                Logger.debug(getLogTag(), "转换完毕" + " : " + outputPath);
                File croppedFile = new File(imageItem.croppedPath);
                if (croppedFile.exists()) {
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(croppedFile.getAbsolutePath(), bmOptions);
                    int tempWidthInt = bmOptions.outWidth;
                    int tempHeightInt = bmOptions.outHeight;
                    long fileSize = croppedFile.length();
                    imageItem.croppedSize = fileSize;
                    imageItem.croppedWidth = tempWidthInt;
                    imageItem.croppedHeight = tempHeightInt;
                    imageItem.croppedName = croppedFile.getName();
                    imageItem.croppedPath = croppedFile.getAbsolutePath();
                    Logger.debug(getLogTag(), "imageItemIntent : " + imageItem.toString());
                }
                // The filter id is stored only on success, so the popup highlights the filter last
                // applied.
                imageItem.colorFilter = colorFilter;
                // In ID-card mode, side 0 without keepLoading leaves the overlay for side 1 to
                // hide.
                if (!isWatermarked(activity) || position == 1 || keepLoading)
                    getLoadingLayout(activity).setVisibility(View.GONE);
                setRecognizing(activity, false);
                if (!isWatermarked(activity)) {
                    activity.loadImage(imageItem);
                }
            } else {
                setRecognizing(activity, false);
                getLoadingLayout(activity).setVisibility(View.GONE);
                passToast(activity, R.string.detect_color_fail);
            }
            // This also runs after a failure. The item is written back, and in ID-card mode side 1
            // or keepLoading rebuilds the merged page.
            if (!isWatermarked(activity)) {
                setImageItem(activity, imageItem);
            } else {
                getImages(activity).set(position, imageItem);
                if (position == 1 || keepLoading) {
                    accessMergeIdCardImages(activity);
                }
            }
        }
    }

    /**
     * Crops the image with the points chosen in the crop view and saves the result.
     */
    public static class CropTask extends AsyncTask<Void, Void, Boolean> {
        public WeakReference<Bitmap> croppedBitmapRef;
        public ImageItem imageItem;
        public WeakReference<ImageCropperAndRecognizeActivity> activityRef;
        public WeakReference<CropImageView> cropViewRef;

        public CropTask(ImageCropperAndRecognizeActivity activity, CropImageView cropView) {
            activityRef = new WeakReference<>(activity);
            cropViewRef = new WeakReference<>(cropView);
        }

        public static ImageItem getImageItem(CropTask task) {
            return task.imageItem;
        }

        @Override
        public void onPreExecute() {
            // Shows the overlay and disables the cancel and rotate-left buttons while cropping.
            getLoadingLayout(activityRef.get()).setVisibility(View.VISIBLE);
            getCropCancelView(activityRef.get()).setEnabled(false);
            getCropRotateLeftView(activityRef.get()).setEnabled(false);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            final ImageCropperAndRecognizeActivity activity = activityRef.get();
            if (activity == null) return false;
            // In ID-card mode the side is chosen by isCropPending, as in loadCurrentImageFile.
            if (isWatermarked(activity)) {
                if (isCropPending(activity)) {
                    imageItem = (ImageItem) getImages(activity).get(0);
                } else {
                    imageItem = (ImageItem) getImages(activity).get(1);
                }
            } else {
                imageItem = getCurrentItem(activity);
            }
            if (cropViewRef.get().getBitmap() == null) return false;

            String imageFolder;
            // Output goes to the app's external recognize folder, or to the cache when storage is
            // unmounted or that folder is unavailable.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File externalFilesDir = MainApplication.getInstance().getExternalFilesDir("recognize");
                imageFolder = externalFilesDir != null
                        ? externalFilesDir.getAbsolutePath() + File.separator
                        : MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
            } else {
                imageFolder = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
            }
            String imageNameSuffix = AppUtils.formatImageFileName(System.currentTimeMillis());
            String imagePath = imageFolder + imageNameSuffix
                    + ".jpg";
            // A rotated copy, when it exists, is the source; it is already upright, so its size is
            // used as it is.
            boolean isValidPic = !AppUtils.isBlank(getCroppedPath(activity))
                    && new File(getCroppedPath(activity)).exists();
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;

            int tempWidthInt;
            int tempHeightInt;
            BitmapFactory.decodeFile(isValidPic ? getCroppedPath(activity) : getOriginalPath(activity), bmOptions);
            // The original image is rotated by quarter turns; swap width and height for odd turns
            if (isValidPic || (getRetryCount(activity) % 360) / 90 % 2 == 0) {
                tempWidthInt = bmOptions.outWidth;
            } else {
                tempWidthInt = bmOptions.outHeight;
            }
            // The swap uses imageRotation through getRetryCount. For example, 90 gives 90 % 360 /
            // 90 % 2 = 1, so width and height are swapped; 180 gives 0, so they are not.
            if (isValidPic || (getRetryCount(activity) % 360) / 90 % 2 == 0) {
                tempHeightInt = bmOptions.outHeight;
            } else {
                tempHeightInt = bmOptions.outWidth;
            }
            Logger.debug(getLogTag(), "bmOptions : " + bmOptions.outWidth + " , " + bmOptions.outHeight);
            Logger.debug(getLogTag(), "tempWidthInt : " + tempWidthInt + " , " + tempHeightInt);

            int tempWidthInt2 = cropViewRef.get().getBitmap().getWidth();
            Logger.debug(getLogTag(), "tempWidthInt2 : " + tempWidthInt + " , " + tempWidthInt2);
            Bitmap croppedBitmap;
            // When the source is wider than the crop view's bitmap, the view's points are scaled
            // up to source pixels and the file is cropped. For example, a 3000 px source and a
            // 1000 px view give a factor of 3, so (100, 50) becomes (300, 150). Otherwise the view
            // crops its own bitmap.
            if (tempWidthInt > tempWidthInt2) {
                float inSampleSize = tempWidthInt * 1.0f / tempWidthInt2;
                Point[] tempPoints = cropViewRef.get().getCropPoints();

                Logger.debug(getLogTag(), "inSampleSize : " + inSampleSize);
                Point cropPoints[] = new Point[]{
                        new Point(Math.round(tempPoints[0].x * inSampleSize), Math.round(tempPoints[0].y * inSampleSize)),
                        new Point(Math.round(tempPoints[1].x * inSampleSize), Math.round(tempPoints[1].y * inSampleSize)),
                        new Point(Math.round(tempPoints[2].x * inSampleSize), Math.round(tempPoints[2].y * inSampleSize)),
                        new Point(Math.round(tempPoints[3].x * inSampleSize), Math.round(tempPoints[3].y * inSampleSize))
                };

                // The last argument is 800 in ID-card mode and 3000 otherwise; the crop view path
                // passes the same values.
                croppedBitmap = SmartCropper.crop(isValidPic
                        ? getCroppedPath(activity)
                        : getOriginalPath(activity),
                        cropPoints, 0, true, 0,
                        isWatermarked(activity)
                                ? 800
                                : 3000);
                // cropPoints is updated to the points in source pixels.
                activity.setCornerPoints(cropPoints);
            } else {
                croppedBitmap = cropViewRef.get().crop(0, true, isWatermarked(activity)
                        ? 800
                        : 3000);
                activity.setCornerPoints(cropViewRef.get().getCropPoints());
            }
            croppedBitmapRef = new WeakReference<>(croppedBitmap);

            if (croppedBitmap == null) return false;

            imageItem.croppedWidth = croppedBitmap.getWidth();
            imageItem.croppedHeight = croppedBitmap.getHeight();

            try {
                FileOutputStream fos = new FileOutputStream(imagePath);
                // Saved at JPEG quality 100. croppedName gets the name without the extension here,
                // and onPostExecute replaces it with the file name.
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                croppedBitmap.recycle();
                fos.close();
                imageItem.croppedPath = imagePath;
                imageItem.croppedName = imageNameSuffix;
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            final ImageCropperAndRecognizeActivity activity = activityRef.get();
            if (activity == null) return;
            // rotateDegree is reset to the image's file rotation whether or not the crop
            // succeeded.
            setRecognizeCount(activity, getRetryCount(activity));
            if (success) {
                File croppedFile = new File(imageItem.croppedPath);
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(croppedFile.getAbsolutePath(), bmOptions);
                int tempWidthInt = bmOptions.outWidth;
                int tempHeightInt = bmOptions.outHeight;
                long fileSize = croppedFile.length();
                imageItem.croppedSize = fileSize;
                imageItem.croppedWidth = tempWidthInt;
                imageItem.croppedHeight = tempHeightInt;
                imageItem.croppedName = croppedFile.getName();
                imageItem.croppedPath = croppedFile.getAbsolutePath();
                // Clearing the filter base makes the next filter start from the new cropped file.
                imageItem.colorFilterBasePath = "";
                Logger.debug(getLogTag(), "imageItemIntent : " + imageItem.toString());
                getCropCancelView(activity).setEnabled(true);
                getCropRotateLeftView(activity).setEnabled(true);
                // The original path is cleared after an ID-card crop, and below whenever a
                // rotated-copy path is set.
                if (isWatermarked(activity)) {
                    setOriginalPath(activity, null);
                }
                // Leaves crop mode after 300 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        accessShowFreehandView(activity, true);
                    }
                }, 300);
                setCropping(activity, false);
                if (!AppUtils.isBlank(getCroppedPath(activity))) {
                    setOriginalPath(activity, null);
                }
                // A filter already applied to the item is applied again to the new crop. The
                // overlay stays up, and isRecognizing keeps onImageLoaded from hiding it until the
                // filter task ends.
                if (imageItem.colorFilter != 0) {
                    setRecognizing(activity, true);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getLoadingLayout(activity).setVisibility(View.VISIBLE);
                            if (isWatermarked(activity)) {
                                // For ID-card crops, the side index follows isCropPending, and
                                // keepLoading is true so the merged page is rebuilt after
                                // filtering.
                                setDetectTask(activity,
                                        new DocOptimizeTask(activity,
                                                getImageItem(CropTask.this),
                                                !isCropPending(activity)
                                                        ? 1 : 0,
                                                getImageItem(CropTask.this).colorFilter,
                                                true));
                            } else {
                                setDetectTask(activity,
                                        new DocOptimizeTask(activity, getImageItem(CropTask.this).colorFilter));
                            }
                            getTaskDetect(activity).execute();
                        }
                    });
                } else {
                    setRecognizing(activity, false);
                    getLoadingLayout(activity).setVisibility(View.GONE);
                }
                // The crop is shown at once; when a filter follows, its task loads the filtered
                // file afterwards. In ID-card mode the side is written back and the page is merged
                // again.
                if (!isWatermarked(activity)) {
                    setImageItem(activity, imageItem);
                    activity.loadImage(imageItem);
                } else {
                    getImages(activity).set(!isCropPending(activity) ? 1 : 0, imageItem);
                    accessMergeIdCardImages(activity);
                }
            } else {
                getLoadingLayout(activity).setVisibility(View.GONE);
                getCropCancelView(activity).setEnabled(true);
                getCropRotateLeftView(activity).setEnabled(true);
                passToast(activity, R.string.crop_image_fail);
            }
        }
    }


    /**
     * Rotates the image by a quarter turn. rotateDegree changes by 90; the original file is
     * decoded (downsampled when its short side exceeds 3000), rotated by the total rotateDegree
     * and written to the cachedPath copy. The crop view's own bitmap is turned 90 degrees for
     * display, and detection runs again when it had succeeded before.
     */
    public static class RotateAndLoadTask extends AsyncTask<Void, Void, Bitmap> {
        public WeakReference<ImageCropperAndRecognizeActivity> activityRef;   //图片裁减Activity 的弱引用
        public WeakReference<CropImageView> cropViewRef;  //裁减页对象弱引用
        public WeakReference<Bitmap> rotatedBitmap; //旋转后图片
        public WeakReference<Bitmap> resultBitmap; //旋转后图片载入 CropImageView 之后的 bitmap

        public boolean rotateCounterClockwise; //逆时针旋转和顺时针旋转的标志位 ， true 标识逆时针旋转。
        public int imageWidth;  //载入 CropImageView 图片 bitmap 宽度
        public int imageHeight; //载入 CropImageView 图片 bitmap 高度

        /**
         * Rotates the image by 90 degrees in either direction.
         */
        public RotateAndLoadTask(ImageCropperAndRecognizeActivity activity,
                          CropImageView cropView,
                          boolean rotateCounterClockwise) {
            this.activityRef = new WeakReference<>(activity);
            this.cropViewRef = new WeakReference<>(cropView);
            this.rotateCounterClockwise = rotateCounterClockwise;

            // In ID-card mode the first rotation starts from the image's file rotation instead of
            // 0.
            if (ImageCropperAndRecognizeActivity.isWatermarked(activity)
                    && ImageCropperAndRecognizeActivity.getRotateDegree(activity) == 0) {
                ImageCropperAndRecognizeActivity.setRecognizeCount(activity,
                        ImageCropperAndRecognizeActivity.getRetryCount(activity));
            }
        }

        public static WeakReference getCropViewRef(RotateAndLoadTask task) {
            return task.cropViewRef;
        }

        @Override
        public void onPreExecute() {
            ImageCropperAndRecognizeActivity ImageCropperActivity = activityRef.get();
            ImageCropperAndRecognizeActivity.getLoadingLayout(ImageCropperActivity).setVisibility(View.VISIBLE);

            // With no bitmap shown, this returns with the loading layout still visible. doInBackground
            // then returns null on the same check, and onPostExecute hides the layout.
            if (cropViewRef.get().getBitmap() == null) {
                return;
            }
            imageWidth = cropViewRef.get().getBitmap().getWidth();
            imageHeight = cropViewRef.get().getBitmap().getHeight();
            //创建临时文件

            if (AppUtils.isBlank(ImageCropperAndRecognizeActivity.getCroppedPath(ImageCropperActivity))) {
                String filePath;
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File externalFilesDir = MainApplication.getInstance().getExternalFilesDir("recognize");
                    if (externalFilesDir != null) {
                        filePath = externalFilesDir.getAbsolutePath() + File.separator;
                    } else {
                        filePath = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
                    }
                } else {
                    filePath = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
                }
                String image_name = "tmp_" + AppUtils.formatImageFileName(System.currentTimeMillis());
                ImageCropperAndRecognizeActivity.setCroppedPath(ImageCropperActivity, filePath + image_name + ".jpg");
            }

            Logger.debug(getLogTag(), "tmpRotateImagePath : " + ImageCropperAndRecognizeActivity.getCroppedPath(ImageCropperActivity));
        }

        @Override
        public Bitmap doInBackground(Void... params) {
            ImageCropperAndRecognizeActivity imageCropperAndRecognizeActivity = activityRef.get();

            if (imageCropperAndRecognizeActivity == null || ImageCropperAndRecognizeActivity.getBitmap2(imageCropperAndRecognizeActivity) == null)
                return null;

            if (cropViewRef.get().getBitmap() == null) {
                return null;
            }

            // 旋转角度 更新
            if (rotateCounterClockwise) {
                ImageCropperAndRecognizeActivity.decreaseRecognizeCount(imageCropperAndRecognizeActivity, 90);
            } else {
                ImageCropperAndRecognizeActivity.increaseRecognizeCount(imageCropperAndRecognizeActivity, 90);
            }

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            //不生成图片，只返回宽高度等属性
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(ImageCropperAndRecognizeActivity.getOriginalPath(imageCropperAndRecognizeActivity), bmOptions);

            Logger.debug(getLogTag(), "bmOptions.outWidth : " + bmOptions.outWidth + " , " + ImageCropperAndRecognizeActivity.getBitmap2(imageCropperAndRecognizeActivity).getWidth());

             //旋转
            Matrix m = new Matrix();
            // The original file is rotated by the total angle, not the previous copy: for example,
            // two right turns from 0 rotate the original by 180.
            m.postRotate(ImageCropperAndRecognizeActivity.getRotateDegree(imageCropperAndRecognizeActivity) % 360);
            // check memory
            BitmapFactory.Options options = new BitmapFactory.Options();
            int w = bmOptions.outWidth;
            int h = bmOptions.outHeight;
            // Only images whose shorter side exceeds 3000 px get an inSampleSize, computed by
            // calculateInSampleSize for 3000 x 3000.
            int decodeLimit = Math.min(w, h);
            if (decodeLimit > 3000) {
                options.inSampleSize =
                        ImageUtils.calculateInSampleSize(bmOptions, 3000, 3000);
            }

            options.inJustDecodeBounds = false; //生成图片
            // RGB_565 stores two bytes per pixel instead of ARGB_8888's four.
            options.inPreferredConfig = Bitmap.Config.RGB_565; //设置配置项，直接采样出RGB_565的效果
            Bitmap bitmap;
            try {
                FileInputStream fis = new FileInputStream(new File(ImageCropperAndRecognizeActivity.getOriginalPath(imageCropperAndRecognizeActivity)));
                try {
                    // 注意：decode之后就会创建 Bitmap对象，按照配置应该是 RGB_565的。
                    bitmap = BitmapFactory.decodeStream(fis, null,options);
                } finally {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        // ignore.
                    }
                }
            } catch (FileNotFoundException e) {
                bitmap = BitmapFactory.decodeFile(ImageCropperAndRecognizeActivity.getOriginalPath(imageCropperAndRecognizeActivity), options);
            }
            rotatedBitmap = new WeakReference<>(bitmap);

            // A total that is a multiple of 360 (for example, four right turns) writes the decoded
            // image unrotated.
            if (ImageCropperAndRecognizeActivity.getRotateDegree(imageCropperAndRecognizeActivity) % 360 != 0) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), m, false);
                rotatedBitmap = new WeakReference<>(bitmap);
            }

            FileOutputStream fos;
            try {
                fos = new FileOutputStream(ImageCropperAndRecognizeActivity.getCroppedPath(imageCropperAndRecognizeActivity));
                // A failed decode closes the stream and ends the task with null.
                if (bitmap == null) {
                    fos.close();
                    return null;
                }

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                // recycle bitmap
                bitmap.recycle();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }


            // The crop view's bitmap is turned by one quarter turn only, the direction of this
            // button press, instead of being reloaded from the written file.
            int matrixRotateDegree = rotateCounterClockwise ? -90 : 90;
            Matrix myMatrix = new Matrix();
            myMatrix.postRotate(matrixRotateDegree);

            Bitmap result = Bitmap.createBitmap(cropViewRef.get().getBitmap(), 0, 0,
                    cropViewRef.get().getBitmap().getWidth(), cropViewRef.get().getBitmap().getHeight(),
                    myMatrix, true);
            resultBitmap = new WeakReference<>(result);

            return result;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            final ImageCropperAndRecognizeActivity imageCropperAndRecognizeActivity = activityRef.get();
            if (imageCropperAndRecognizeActivity == null) {
                return;
            }
            //set bitmap to crop view
            if (bitmap != null) {
                // 将原始图像显示到 CropImageView 之后，执行下面的回调函数，给图片进行边界拖动UI
                cropViewRef.get().setImageBitmap(bitmap);
                cropViewRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        // The crop frame is reset to cover the whole rotated image.
                        cropViewRef.get().setFullImgCrop();
                        // onPreExecute showed the loading layout. This path hides it, except when the
                        // crop is done, where handling passes to detectCorners.
                        if (ImageCropperAndRecognizeActivity.isLongImage(imageCropperAndRecognizeActivity)) {
                            imageCropperAndRecognizeActivity.detectCorners();
                        } else {
                            ImageCropperAndRecognizeActivity.getLoadingLayout(imageCropperAndRecognizeActivity).setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                ImageCropperAndRecognizeActivity.getLoadingLayout(imageCropperAndRecognizeActivity).setVisibility(View.GONE);
            }

        }
    }

    // detect and get corners of the document.
    public static class DetectCornersTask extends AsyncTask<Void, Void, Void> {
        public WeakReference<ImageCropperAndRecognizeActivity> activityRef;
        public String imagePath; // original image file path.
        /**
         * Short side of the image as measured by startScan; divided by the decoded short side to
         * scale the points.
         */
        public int targetSize; // target image size the detected points are scaled to.

        public Point[][] detectedPoints; //检测的边缘Points的二维数组；

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... v) {
            ImageCropperAndRecognizeActivity activity = activityRef.get();
            //实际检测图片的大小
            Bitmap bitmap = ImageUtils.decodeFile(imagePath, 0);

            Logger.debug(getLogTag(), "width : " + bitmap.getWidth() + " , height : " + bitmap.getHeight());
            //实际压缩大小和检测图片大小的比例
            int loadSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
            // Integer division. For example, a target of 2160 over a decoded 1080 gives 2, 1080
            // over 1080 gives 1, and 1600 over 1080 also gives 1.
            int scaleFactor = targetSize / loadSize;

            Logger.debug(getLogTag(), "缩放系数：" + scaleFactor);
            // One Point[] per area found in the decoded image; each point is replaced by a scaled
            // copy below.
            detectedPoints = SmartCropper.scanBigImage(bitmap);
            for (int i = 0; i < detectedPoints.length; i++) {
                for (int j = 0; j < detectedPoints[i].length; j++) {
                    detectedPoints[i][j] = new Point(detectedPoints[i][j].x * scaleFactor,
                            detectedPoints[i][j].y * scaleFactor);
                    Logger.debug(getLogTag(), "point[" + i + "] [" + j + "] = " + detectedPoints[i][j].toString());
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            ImageCropperAndRecognizeActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // With loading set, the areas go to the columns screen. Otherwise a
            // RecognizeStartEvent is posted with false as its last argument, where startScan's
            // random path passes true.
            if (isLoading(activity)) {
                // blockPoints is set before the event is posted, so result events can count
                // against it.
                setBlockPoints(activity, detectedPoints);
                triggerRecognition(activity);

                setPendingRecognition(activity, false);
            } else {
                setBlockPoints(activity, detectedPoints);

                EventBus.getDefault().post(new RecognizeStartEvent(detectedPoints, imagePath, getCurrentItem(activity).recognizeLanguage, false));
            }
        }

        public DetectCornersTask(ImageCropperAndRecognizeActivity activity, String path, int size) {
            this.activityRef = new WeakReference<>(activity);
            this.imagePath = path;
            this.targetSize = size;
        }
    }

    // Accessors the nested tasks and listeners call that no piece held.

    public static boolean isRecognizing(ImageCropperAndRecognizeActivity activity) {
        return activity.isRecognizing;
    }

    public static boolean setPendingRecognition(ImageCropperAndRecognizeActivity activity, boolean value) {
        activity.pendingRecognition = value;
        return value;
    }

    /**
     * Stores the watermark text entered in the dialog.
     */
    public static String setCropPath(ImageCropperAndRecognizeActivity activity, String cropPath) {
        activity.cropPath = cropPath;
        return cropPath;
    }

    public static boolean isCropPending(ImageCropperAndRecognizeActivity activity) {
        return activity.isCropPending;
    }

    /**
     * True selects the brightened filter output (bright 1) in DocOptimizeTask. It reads isDetected,
     * which setDetected writes; nothing calls that yet, so the filters run with bright 0.
     */
    public static boolean isSaved(ImageCropperAndRecognizeActivity activity) {
        return activity.isDetected;
    }

    /**
     * Stores the task in colorFilterTask, so onDestroy can cancel it.
     */
    public static DocOptimizeTask setDetectTask(ImageCropperAndRecognizeActivity activity, DocOptimizeTask task) {
        activity.colorFilterTask = task;
        return task;
    }

    public static DocOptimizeTask getTaskDetect(ImageCropperAndRecognizeActivity activity) {
        return activity.colorFilterTask;
    }

    /**
     * The rotation applied to the original file when RotateAndLoadTask rebuilds it, in degrees.
     */
    public static int getRotateDegree(ImageCropperAndRecognizeActivity activity) {
        return activity.rotateDegree;
    }

    /**
     * Sets rotateDegree; CropTask and RotateAndLoadTask pass the image's file rotation.
     */
    public static int setRecognizeCount(ImageCropperAndRecognizeActivity activity, int degree) {
        activity.rotateDegree = degree;
        return degree;
    }

    /**
     * Adds to rotateDegree; RotateAndLoadTask passes 90 for a clockwise turn.
     */
    public static int increaseRecognizeCount(ImageCropperAndRecognizeActivity activity, int degree) {
        return activity.rotateDegree += degree;
    }

    /**
     * Subtracts from rotateDegree; RotateAndLoadTask passes 90 for a counter-clockwise turn, so
     * the total can go negative.
     */
    public static int decreaseRecognizeCount(ImageCropperAndRecognizeActivity activity, int degree) {
        return activity.rotateDegree -= degree;
    }

    /**
     * The EXIF rotation of the image last decoded for display (loadImage(File, int, int)): the
     * bitmap in the crop view is turned by it relative to the file on disk.
     */
    public static int getRetryCount(ImageCropperAndRecognizeActivity activity) {
        return activity.imageRotation;
    }
}
