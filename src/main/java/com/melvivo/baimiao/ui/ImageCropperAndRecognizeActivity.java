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

/**
 * 图片裁剪
 */
public class ImageCropperAndRecognizeActivity extends BaseActivity implements View.OnClickListener, DocumentDetector.DetectionListener {

    /**
     * Holds the activity weakly, so queued messages do not keep a finished activity in memory.
     * Messages that arrive after it is collected are dropped.
     */
    public static class ActivityHandler extends Handler {
        public final WeakReference<ImageCropperAndRecognizeActivity> activityRef;

        public ActivityHandler(ImageCropperAndRecognizeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ImageCropperAndRecognizeActivity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                case MSG_PROCESS_RESULT:
                    activity.hideSoftInput();
                    break;
                case MSG_HIDE_PROGRESS:
                    getLongImageTipLayout(activity).setVisibility(View.GONE);
                    break;
            }
        }
    }

    public static final int MODE_SINGLE = 0x01;
    public static final int MSG_HIDE_PROGRESS = 10002;
    /**
     * 0x3E9 is 1001, distinct from MSG_HIDE_PROGRESS.
     */
    public static final int MSG_PROCESS_RESULT = 0x3E9;
    public static Handler handler;
    public static final String TAG7 = ImageCropperAndRecognizeActivity.class.getSimpleName();
    public RelativeLayout headerLayout;
    public String exportFullImagePath;
    public RelativeLayout bottomBarLayout;
    public RelativeLayout pageControlLayout;
    public SquareImageView cropCancelView;
    public SquareImageView cropConfirmView;
    public SquareImageView cropEdgeView;
    public boolean recognizeFailed;
    public SquareImageView cropRotateView;
    /**
     * Each row is one area of the page. Its first point is used as the origin when area results
     * are merged.
     */
    public Point[][] columnsPoints;
    public SquareImageView cropRotateLeftView;
    public Point[][] originalColumnsPoints;
    public SquareImageView imageStep4;
    public RecognizeHistoryItem historyItem;
    public SquareImageView imageStep5;
    public GeneralResult mergedResult;
    public SquareImageView scanIconView;
    public TextView resultTitleText;
    public TextView pageText;
    public RelativeLayout layoutMenu;
    public Button btnHeaderType;
    public Button btnHeaderLanguage;
    public ImageView backImageView;
    public ImageView imageMore2;
    public ImageView imageProgress;
    public PopupWindow popupWindow;
    public ViewGroup containerView;
    public RelativeLayout errorTipLayout;
    public TextView errorTipText;
    public TextView headerTitleText;
    public GeneralResult recognizeResult;
    public ImageItem pageImageItem;
    public Bitmap bitmap;
    public int imageWidth;
    public Gson gson;
    public int imageHeight;
    public TextView tipText;
    public RotateAndLoadTask firstTask;
    public String cropPath;
    public DetectCornersTask recognizeTask;
    public boolean fromIdCard;
    public DocOptimizeTask colorFilterTask;
    public CropTask cropTask;
    public RelativeLayout loadingLayout;
    public TextView loadingText;
    public LinearLayout randomTipLayout;
    public MyImageView cropImageView;
    public LinearLayout longImageTipLayout;
    public ImageItem imageItem;
    public TextView randomTipOkText;
    public CropImageView cropImageView2;
    public TextView randomTipMoreText;
    public FreehandView freehandView;
    public ImageFolder currentFolder;
    public LinearLayout cropControlLayout;
    public LinearLayout colorControlLayout;
    public LinearLayout idCardLayout;
    public LinearLayout layoutToolG;
    public LinearLayout actionLayout;
    public LinearLayout layoutMore;
    public LinearLayout bottomPanel;
    public Point[] cropPoints;
    public LinearLayout bottomNormalLayout;
    public String currentImagePath;
    public LinearLayout bottomMoreLayout;
    public String cachedPath;
    public boolean isRecognized = false;
    public OCR.TYPE recognizeType = OCR.TYPE.TEXT;
    public ArrayList<ImageItem> imageItems = new ArrayList<>();
    public int currentIndex = 0;
    public int finishedCount = 0;
    public boolean fromMulti = false;
    public boolean fromExternal = false;
    public boolean isCropPending = false;
    public boolean hasFocusHandled = false;
    public boolean fitToScreen = true;
    public boolean isDetectDone = false;
    public boolean isCropChanged = false;
    public int currentPageIndex = 0;
    public boolean allSubmitted = false;
    /**
     * Keyed by area index into columnsPoints. An area with no entry contributes no words.
     */
    public HashMap<Integer, ArrayList<GeneralResult.WordsResult>> wordsByBlock = new HashMap<>();
    /**
     * An area with no entry is treated as scale 1.0.
     */
    public HashMap<Integer, Float> scaleByArea = new HashMap<>();
    public boolean isIdCardMode = false;
    public boolean isActive = false;
    public boolean cropping = false;
    public boolean showExportMenu = false;
    public boolean isLongImage = false;
    public boolean isMirror = false;
    public boolean isFullImage = false;
    public boolean needRefresh = false;
    public int offsetX = 0;
    public int offsetY = 0;
    public int rotateDegree = 0;
    public int lastOrientation = 0;
    public int imageRotation = 0;
    public int maxImageSize = 4096;
    public String errorMessage = null;
    public boolean isHandling = false;
    /**
     * Every callback first hides the top layout on the UI thread, so the busy overlay clears on
     * success and on failure alike.
     */
    public ScanExportManager.ExportCallback pdfExportListener = new ScanExportManager.ExportCallback() {
        @Override
        public void onPdfSaved(String pdfPath) {
            Logger.info(getLogTag(), "onPdfExportSuccess : " + pdfPath);
            ClickUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getTopLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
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
            ClickUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getTopLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                    showToast2(ImageCropperAndRecognizeActivity.this, msg);
                }
            });
        }

        @Override
        public void onImagesSaved(String directory) {
            ClickUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getTopLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                    showToast(ImageCropperAndRecognizeActivity.this, String.format(getResources().getString(R.string.tip_image_save), directory));
                }
            });
        }
    };
    public FormResultCallback formRecognizeListener = new FormResultCallback() {
        @Override
        public void onSuccess(GeneralFormRequest response) {
            // The overlay is hidden before the percent check, so it also clears on the
            // incomplete-result path.
            getTopLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
            // A percent below 100 means the form result is incomplete. Only a warning is shown and
            // nothing is opened or downloaded.
            if (response.getResult().getPercent() < 100) {
                AppCompatActivity activity = ImageCropperAndRecognizeActivity.this;
                // This handler's dispatchMessage does nothing, so any message the dialog sends to
                // it is dropped.
                ClickUtils.showDialog(activity, getResources().getString(R.string.dialog_tip_warning), getResources().getString(R.string.recognize_form_recognizing_tip), null, 1, getResources().getString(R.string.knew), null, new Handler() {
                    @Override
                    public void dispatchMessage(Message msg) {
                    }
                });
                return;
            }
            // Mode 0 opens the result for display. Modes 1 and 2 download the file first and share
            // it by different routes. Any other mode does nothing after the overlay is hidden.
            switch (getMode(ImageCropperAndRecognizeActivity.this)) {
                case 0:
                    Intent intent = new Intent(ImageCropperAndRecognizeActivity.this, FileExcelDisplayActivity.class);
                    intent.putExtra("path", response.getResult().getResult_data());
                    intent.putExtra("requestId", response.getResult().getRequest_id());
                    startActivity(intent);
                    break;
                case 1:
                case 2:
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
                                shareFile(ImageCropperAndRecognizeActivity.this, getResources().getString(R.string.action_share_to), getResources().getString(R.string.action_share), file.getAbsolutePath());
                            } else {
                                shareResult2(ImageCropperAndRecognizeActivity.this, getResources().getString(R.string.action_share_to), getResources().getString(R.string.action_share), file.getAbsolutePath());
                            }
                        }

                        @Override
                        public void onError(String error) {
                            showErrorMessage6(ImageCropperAndRecognizeActivity.this, R.string.recognize_download_form_error);
                        }
                    });
                    break;
            }
        }

        @Override
        public void onError(int code, String message) {
            getTopLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
            showToast3(ImageCropperAndRecognizeActivity.this, message);
        }
    };
    // Hides the system bars and lets the layout extend into the display cutout
    public Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            int sdkInt = Build.VERSION.SDK_INT;
            int flags;
            // Below API 19 a smaller flag set is used instead.
            if (sdkInt >= 19) {
                flags = 3334;
                if (sdkInt >= 28) {
                    WindowManager.LayoutParams attributes = getWindow().getAttributes();
                    attributes.layoutInDisplayCutoutMode = 1;
                    getWindow().setAttributes(attributes);
                    // 0xd06 is the same value as 3334. On API 28 and later these bits are added to
                    // the decor view's current visibility instead of replacing it.
                    flags = 0xd06 | getWindow().getDecorView().getSystemUiVisibility();
                }
            } else {
                flags = 262;
            }
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    };
    /**
     * Created with the instance, so it is bound to this activity only.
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

    public static void accessUpdateLayout(ImageCropperAndRecognizeActivity activity) {
        activity.updateLayout();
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
     * Returns the live list, not a copy. Changes made by callers affect this activity.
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

    public static void accessRequestAddCoinUser(ImageCropperAndRecognizeActivity activity) {
        activity.requestAddCoinUser();
    }

    public static Point[] getCropPoints(ImageCropperAndRecognizeActivity activity) {
        return activity.cropPoints;
    }

    public static ImageItem getPageImageItem(ImageCropperAndRecognizeActivity activity) {
        return activity.pageImageItem;
    }

    public static void accessStartRecognizeTask(ImageCropperAndRecognizeActivity activity) {
        activity.startRecognizeTask();
    }

    public static void accessRefreshImageList(ImageCropperAndRecognizeActivity activity) {
        activity.refreshImageList();
    }

    public static String getLogTag() {
        return TAG7;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static FreehandView getFreehandView(ImageCropperAndRecognizeActivity activity) {
        return activity.freehandView;
    }

    /**
     * Reports fromMulti, the same flag that makes initWeiboSdk return a result to the caller.
     */
    public static boolean shouldReturnResult(ImageCropperAndRecognizeActivity activity) {
        return activity.fromMulti;
    }

    /**
     * Back handling. If the error tip is showing, the first call only hides it. Otherwise, in
     * multi mode the current result is saved before the result intent is built, and the activity
     * always finishes.
     */
    private void initWeiboSdk() {
        if (errorTipLayout.getVisibility() == View.VISIBLE) {
            errorTipLayout.setVisibility(View.GONE);
            return;
        }
        if (fromMulti) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            saveCurrentResult();
            // The image folder is attached only when the list is non-empty and currentIndex is
            // within it. imageItem is put into the bundle in every case.
            if (imageItems.size() > 0) {
                if (imageItems.size() > currentIndex) {
                    ImageFolder imageFolder = new ImageFolder();
                    imageFolder.images = imageItems;
                    bundle.putParcelable("imageFolder", imageFolder);
                }
            }
            bundle.putSerializable("imageItem", imageItem);
            intent.putExtras(bundle);
            // -1 is Activity.RESULT_OK.
            setResult(-1, intent);
        }
        finish();
    }

    /**
     * Sets the header labels from recognizeType and imageItem.recognizeLanguage. Values without a
     * case leave the label unchanged. imageItem must be non-null, because switching on a null enum
     * throws.
     */
    private void fetchShareImage() {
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
     * Builds one combined page from two card images, with imageItems[0] as the front and
     * imageItems[1] as the back, and then loads it as the current item. The list must hold at
     * least two items, and both files must decode.
     */
    private void requestAddCoinUser() {
        long startTime = System.currentTimeMillis();
        ImageItem frontItem = this.imageItems.get(0);
        ImageItem backItem = this.imageItems.get(1);
        Logger.info(TAG7, "initIdCardImageItem : " + this.imageItems.get(0).toString());
        String outputPath = BitmapOrientationUtils.getCachePath(this, "recognize");
        Bitmap canvasBitmap = ImageUtils.createBlankBitmap(-1, 2479, 3508);
        // A non-blank croppedPath takes precedence over the original path.
        Bitmap frontBitmap = BitmapFactory.decodeFile(!AppUtils.isBlank(frontItem.croppedPath) ? frontItem.croppedPath : frontItem.path);
        // A portrait image is turned by -90 degrees so the card lies landscape before its width
        // sets the scale.
        if (frontBitmap.getWidth() < frontBitmap.getHeight()) {
            frontBitmap = ImageUtils.rotateBitmap(frontBitmap, -90);
        }

        Bitmap backBitmap = BitmapFactory.decodeFile(!AppUtils.isBlank(backItem.croppedPath) ? backItem.croppedPath : backItem.path);
        if (backBitmap.getWidth() < backBitmap.getHeight()) {
            backBitmap = ImageUtils.rotateBitmap(backBitmap, -90);
        }

        // Each card is scaled to 1011.84 px wide on the canvas, whatever its source size. For
        // example, a 2000 px wide image gets a scale of 0.50592.
        float frontScale = 1011.84F / frontBitmap.getWidth();
        float backScale = 1011.84F / backBitmap.getWidth();
        // Both cards share x = 734. The back sits 1382 px below the front.
        Point frontPosition = new Point(734, 743);
        Point backPosition = new Point(734, 2125);
        canvasBitmap = ImageUtils.overlayBitmap(canvasBitmap, frontBitmap, frontPosition, frontScale, 48.0F);
        canvasBitmap = ImageUtils.overlayBitmap(canvasBitmap, backBitmap, backPosition, backScale, 48.0F);
        ImageUtils.saveBitmap(canvasBitmap, 100, outputPath);
        ImageItem idCardItem = new ImageItem();
        idCardItem.path = outputPath;
        idCardItem.name = AppUtils.getLastPathSegment(outputPath);
        // This is the in-memory byte count of the bitmap, not the size of the saved file.
        idCardItem.size = canvasBitmap.getByteCount();
        idCardItem.width = 2479;
        idCardItem.height = 3508;
        idCardItem.originPath = outputPath;
        idCardItem.originName = idCardItem.name;
        idCardItem.originSize = idCardItem.size;
        idCardItem.originWidth = 2479;
        idCardItem.originHeight = 3508;
        idCardItem.mimeType = AppUtils.getFileExtension(outputPath);
        // addTime is stored in seconds, not milliseconds.
        idCardItem.addTime = System.currentTimeMillis() / 1000L;
        idCardItem.recognizeLanguage = OCR.getInstance(this).getRecognizeLanguage();
        // Only the front image's colour filter carries over to the combined item.
        idCardItem.colorFilter = frontItem.colorFilter;
        this.imageItem = idCardItem;
        Logger.info(TAG7, "id cost : " + (System.currentTimeMillis() - startTime));
        // isHandling is set only when a crop path exists, and it must be set before loadImage
        // runs.
        if (!AppUtils.isBlank(this.cropPath)) {
            this.isHandling = true;
        }

        this.loadImage(this.imageItem);
    }

    /**
     * Merges per-area recognition results into one page result, saves it to history and opens the
     * matching result view. Each word is changed in place and appended to mergedResult, so running
     * this twice for the same areas would shift the coordinates twice and add duplicate words.
     */
    private void mergeAreaResults() {
        imageProgress.setVisibility(View.VISIBLE);
        updateProgress(false, 0.0);
        for (int areaIndex = 0; areaIndex < columnsPoints.length; areaIndex++) {
            // Words of each area are relative to the area's top-left corner and its scale
            Point origin = columnsPoints[areaIndex][0];
            ArrayList<GeneralResult.WordsResult> words;
            if (wordsByBlock.containsKey(areaIndex)) {
                words = wordsByBlock.get(areaIndex);
            } else {
                words = null;
            }
            float scale = 1.0F;
            if (scaleByArea.containsKey(areaIndex)) {
                scale = scaleByArea.get(areaIndex).floatValue();
            }
            if (words != null) {
                for (GeneralResult.WordsResult result : words) {
                    result.setArea(areaIndex);
                    for (GeneralResult.VertexesLocation location : result.getVertexes_location()) {
                        // Converts a word's coordinates from area space back to page space: divide
                        // by the area's scale, then add the area's origin. For example, scale 0.5
                        // and origin (100, 200) move a vertex at (40, 30) to (180, 260).
                        // Math.round turns the float quotient back into an int.
                        location.setX(Math.round(location.getX() / scale) + origin.x);
                        location.setY(Math.round(location.getY() / scale) + origin.y);
                    }
                }
                mergedResult.getWords_result().addAll(words);
            }
        }
        // pageImageItem is rebuilt from the history JSON and not taken from imageItem.
        pageImageItem = gson.fromJson(historyItem.getJson_image_string(), ImageItem.class);
        historyItem.setJson_result_string(gson.toJson(mergedResult));
        // recognizeFailed selects status 2; otherwise the status is 3.
        historyItem.setStatus(recognizeFailed ? 2 : 3);
        historyItem.setModified_result_string(AppUtils.formatResult(mergedResult, pageImageItem));
        RecognizeHistoryDao.getInstance(this).update(historyItem);
        loadingLayout.setVisibility(View.GONE);
        recognizeResult = mergedResult;
        isRecognized = true;
        scanIconView.setBackgroundResource(R.drawable.ic_recognize_totext);
        actionLayout.setEnabled(true);
        // Table results never reach the freehand view. If there are rows, they go on to form
        // recognition, whose listener handles the rest. Otherwise the raw JSON opens directly.
        if (recognizeType == OCR.TYPE.TABLE) {
            resultTitleText.setText(R.string.recognize_control_scan_result_form);
            if (recognizeResult.getResult() != null && recognizeResult.getResult().size() > 0) {
                loadingLayout.setVisibility(View.VISIBLE);
                OCR.getInstance(this).setFormRecognizeListener(formRecognizeListener);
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
        // Scale 1.0 is used because the coordinates are already in page space after the merge
        // above.
        freehandView.setWordsResult(mergedResult, 1.0F);
        freehandView.postDelayed(new Runnable() {
            @Override
            public void run() {
                getFreehandView(ImageCropperAndRecognizeActivity.this).sendAccessibilityEvent(128);
            }
        }, 100L);
        // Random-area results open in a separate screen that receives the selected words and the
        // full result. They skip showRecognizeResult.
        if (recognizeType == OCR.TYPE.RANDOM_AREA) {
            Intent intent = new Intent(this, RecognizeResult.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("recognizeImageItem", pageImageItem);
            bundle.putString("recognizeResultSelected", AppUtils.formatWordsResults(freehandView.getWordsResults(), pageImageItem));
            bundle.putString("recognizeResult", gson.toJson(recognizeResult));
            intent.putExtras(bundle);
            startActivity(intent);
            return;
        }
        // Only text and vertical text results are shown in place.
        showRecognizeResult();
    }
}
