package com.melvivo.baimiao.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.prirelia.camera.document.DocumentDetector;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.gson.Gson;
import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageItem;
import com.umeng.analytics.MobclickAgent;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.GeneralResult;
import com.melvivo.baimiao.ocr.OCR;
import com.melvivo.baimiao.service.RecognizeService;
import com.melvivo.baimiao.widget.FreehandView;
import com.melvivo.baimiao.widget.SquareImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import unnamed.AppUtils;
import unnamed.ClickUtils;
import unnamed.ImageResultHolder;
import unnamed.ImageUtils;
import unnamed.Logger;
import unnamed.PrefsHelper;
import unnamed.RecognizeFinishEvent;
import unnamed.ScanExportManager;

/**
 * Shows one picked, shared or captured image for cropping and recognition. A long image is
 * recognized as blocks, whose results arrive one event at a time and are merged here.
 */
public class ImageCropperAndRecognizeActivity extends BaseActivity implements View.OnClickListener, DocumentDetector.b {
    public static final String TAG = ImageCropperAndRecognizeActivity.class.getSimpleName();

    public FreehandView freehandView;
    public LinearLayout bottomLayout3;
    public LinearLayout cropControlLayout, layoutSave;
    public RelativeLayout loadingLayout, errorTipLayout;
    /**
     * blockPoints length is the number of long-image blocks expected. While it is null, the
     * long-image down event is ignored.
     */
    public Point[][] detectPoints = null;
    public Point[][] blockPoints = null;
    public boolean isRecognized = false;
    public OCR.TYPE recognizeType = OCR.TYPE.TEXT;
    public ImageItem imageItem;
    public String currentImagePath;
    public TextView resultTitleText;
    public Gson gson;
    public int currentIndex = 0;
    public SquareImageView scanIconView;
    public boolean fromMulti = false;
    public boolean fromExternal = false;
    public boolean fromCamera = false;
    public boolean fitToScreen = true;
    public GeneralResult generalResult;

    public DocOptimizeTask colorFilterTask;
    public int finishedCount = 0;
    public boolean allSubmitted = false;
    public LinearLayout actionLayout;
    public TextView headerTitleText;
    public ImageView imageProgress;
    public TextView errorTipText;
    public HashMap<Integer, ArrayList<GeneralResult.WordsResult>> wordsByBlock = new HashMap<>();
    public HashMap<Integer, Float> angleByPage = new HashMap<>();
    public GeneralResult recognizeResult;
    /**
     * While false, recognition events are ignored by this screen.
     */
    public boolean isActive = false;
    public boolean fromScreen = false;
    public ImageItem pageImageItem;
    public String filePath;
    public boolean hasSuccessResult;
    public ArrayList<ImageItem> imageItems = new ArrayList<>();
    public ImageFolder currentFolder;
    public boolean fromIdCard = false;
    public LinearLayout idCardLayout;
    public int lastOrientation = 0;
    public int imageRotation = 0;
    public String errorMessage = null;

    private void handleIntent(Intent intent) {
        // Matched by class name string. Renaming or moving RecognizeService without updating this
        // string makes the check miss, and the service is started again.
        boolean serviceRunning = ClickUtils.isServiceRunning(this, "com.melvivo.baimiao.service.RecognizeService");
        // Start recognize service
        if (!serviceRunning) {
            Intent startService = new Intent(ImageCropperAndRecognizeActivity.this, RecognizeService.class);
            startService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(startService);
        }
        if (application.getLaunchInfo() == null) {
            Intent intentLaunch = new Intent();
            intentLaunch.setAction("com.melvivo.baimiao.app_launch");
            sendBroadcast(intentLaunch);
        }

        fromScreen = intent.getBooleanExtra("fromScreen", false);

        fromIdCard = intent.getBooleanExtra("fromIdCard", false);
        if (fromIdCard) {
            headerTitleText.setVisibility(View.VISIBLE);
            idCardLayout.setVisibility(View.VISIBLE);
            actionLayout.setVisibility(View.GONE);
            layoutSave.setVisibility(View.GONE);

            // Analytics fire only while this preference is true, and it defaults to true when
            // unset.
            if (PrefsHelper.getBoolean("com.melvivo.baimiao.app_privacy_aggree", true)) {
                MobclickAgent.onEvent(MainApplication.getAppContext(), "idcard_made");
            }
        }

        String action = intent.getAction();
        String type = intent.getType();
        // Each share branch needs a non-null MIME type. Without one, the intent falls through to
        // the internal-extras branch.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                fromExternal = true;
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                String imagePath = ImageUtils.getPathFromUri(this, imageUri);
                if (AppUtils.isBlank(imagePath)) {
                    showToastRes(R.string.intent_image_error);
                    initWeiboSdk();
                    return;
                }
                File imageFile = new File(imagePath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the size without decoding pixels. outWidth is -1 for a file that
                // cannot be decoded, and that value is stored as is.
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
                // addTime is in seconds, not milliseconds.
                imageItem.addTime = System.currentTimeMillis() / 1000;
                imageItem.recognizeLanguage = OCR.getInstance(this).getRecognizeLanguage();

                // The origin and cropped fields are cleared so loadImage finds croppedPath blank
                // and loads from the shared path.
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
                shareImageToWeibo();
            } else {
                showToastRes(R.string.intent_image_error);
                initWeiboSdk();
                return;
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            fromMulti = true;
            fromExternal = true;
            ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // Unresolvable or non-image URIs are skipped silently. The error toast appears only if
            // none are left.
            for (Uri imageUri : imageUris) {
                String imagePath = ImageUtils.getPathFromUri(this, imageUri);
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
                initWeiboSdk();
                return;
            }
            shareImageToWeibo();
        } else if (Intent.ACTION_VIEW.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                fromExternal = true;
                Uri imageUri = intent.getData();
                String imagePath = ImageUtils.getPathFromUri(this, imageUri);
                if (AppUtils.isBlank(imagePath)) {
                    showToastRes(R.string.intent_image_error);
                    initWeiboSdk();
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
                shareImageToWeibo();
            } else {
                showToastRes(R.string.intent_image_error);
                initWeiboSdk();
                return;
            }
        } else {
            // Internal launches use the folder's own image list object in place of imageItems, not
            // a copy of it.
            fromMulti = intent.getBooleanExtra("fromMulti", false);
            currentIndex = intent.getIntExtra("fromMultiPosition", 0);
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
                    initWeiboSdk();
                    return;
                }
                // A screen capture replaces any earlier items, so only this image remains.
                if (fromScreen) {
                    imageItems.clear();
                }
                imageItems.add(imageItem);
            }
            shareImageToWeibo();
        }
    }

    private void exportPdf(final ArrayList<ImageItem> items) {
        loadingLayout.setVisibility(View.VISIBLE);
        String fileTempPath = null;
        // From Q on, the PDF goes to the app cache. Earlier releases write to Downloads/Baimiao
        // when external storage is mounted and fall back to the cache otherwise.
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

        errorMessage = ClickUtils.getImagesSummary(items);
        // The file name comes from the current time, so two exports within the same formatted time
        // would share a name.
        String filePath = fileTempPath + AppUtils.formatPdfFileName(System.currentTimeMillis()) + ".pdf";

        // The local filePath hides the field of the same name, so an export never updates the
        // field. This final copy is what the background Runnable captures.
        final String pdfPath = filePath;
        ClickUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // ScanExportManager is a shared instance. Listener and images must be set before
                // exportImagesToPdf, and a second export started meanwhile would replace both.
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
        if (!isActive) {
            return;
        }
        if (blockPoints == null) {
            return;
        }
        Logger.d(TAG, "onRecognizeLongImageDownEvent ... ..." + event.getInfo());
        // Either event can arrive last. If every block result is already counted, finish now.
        // Otherwise set allSubmitted so the result event for the final block calls
        // initShareInformation.
        if (finishedCount == blockPoints.length && !allSubmitted) {
            initShareInformation();
        } else {
            // Results are still pending; the last result event finishes the work
            allSubmitted = true;
        }
    }

    @Override
    public void handleRecognizeResultEvent(ImageResultHolder event) {
        super.handleRecognizeResultEvent(event);
        if (!isActive) {
            return;
        }
        Logger.d(TAG, "onRecognizeResultEvent ... ...");
        GeneralResult result = event.getResult();
        ImageItem image = event.getImageItem();

        if (image != null && !image.isLongImageItem) {
            // Drops results whose originPath is not the image currently shown, such as a late
            // result for an image the user already left.
            if (!imageItem.path.equals(image.originPath)) {
                Logger.i(TAG,
                        "完成任务(" + image.originPath + ")与当前图片(" + imageItem.path
                                + ")路径不匹配");
                return;
            }
            // A null result puts the crop controls back so the user can retry. bottomLayout3 only
            // reappears while the border is visible.
            if (result == null) {
                showToastRes(R.string.recognize_error);
                isRecognized = false;
                layoutSave.setEnabled(true);
                loadingLayout.setVisibility(View.GONE);
                cropControlLayout.setVisibility(View.VISIBLE);
                if (!isBorderVisible()) {
                    bottomLayout3.setVisibility(View.INVISIBLE);
                } else {
                    bottomLayout3.setVisibility(View.VISIBLE);
                }
                actionLayout.setVisibility(View.VISIBLE);

                imageProgress.setVisibility(View.GONE);

                return;
            }

            layoutSave.setEnabled(true);
            loadingLayout.setVisibility(View.GONE);

            // Any positive error code counts as failure and restores the crop controls. Codes 110
            // and 111 refresh the OCR token. Codes 282000 and 18 show a tip panel that stays up
            // instead of a toast.
            if (result.getError_code() > 0) {
                isRecognized = false;
                cropControlLayout.setVisibility(View.VISIBLE);
                if (!isBorderVisible()) {
                    bottomLayout3.setVisibility(View.INVISIBLE);
                } else {
                    bottomLayout3.setVisibility(View.VISIBLE);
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
                // For tables, an empty result list goes straight to FileExcelDisplayActivity as
                // JSON. A non-empty one keeps the loading overlay up until formRecognizeListener
                // reports back.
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
                // Posted 100 ms later so the hover event is sent after this call returns, not
                // while the new OCR result is being applied.
                freehandView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        freehandView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                    }
                }, 100);
                boolean replace = PrefsHelper.getBoolean("is_save_picture_from_camera", false);
                // Runs only for camera captures when the save-picture preference is on. Default is
                // off.
                if (fromCamera && replace) {
                    ArrayList<ImageItem> items = new ArrayList<>();
                    items.add(image);
                    recognizeImages(items);
                }

                // Random-area mode opens the result screen with the selected words joined as text,
                // plus the full result as JSON.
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
        // The merged result is created by the first block result that arrives. Its direction comes
        // from that result if it is not null.
        if (generalResult == null) {
            generalResult = new GeneralResult();
            generalResult.setLog_id(System.currentTimeMillis());
            generalResult.setError_code(0);
            if (result != null)
                generalResult.setDirection(result.getDirection());
        }
        // A direction of -1 counts as unset and is taken from the next non-null result.
        if (result != null && generalResult.getDirection() == -1) {
            generalResult.setDirection(result.getDirection());
        }
        // Set to true if any block succeeds and never cleared here, so one good block is enough.
        if (result != null && result.getError_code() == 0)
            hasSuccessResult = true;

        Logger.i(TAG,
                "完成任务(" + (image != null ? image.originPath : "")
                        + ")");
        if (result != null && image != null) {
            // The block number comes from the trailing number of originPath, so out-of-order
            // results land in the right slot. A repeated number overwrites the earlier entry in
            // both maps.
            int splitNumber = AppUtils.parseTrailingNumber(image.originPath);
            wordsByBlock.put(splitNumber, result.getWords_result());
            angleByPage.put(splitNumber, image.resizeScale);
        }

        // Progress is capped at 100. With 3 blocks and 2 results it shows 66.7; extra results
        // beyond the block count stay at 100.
        int base = Math.min(finishedCount, blockPoints.length);
        showRecognizeProgress(true, ((double) base / (double) blockPoints.length) * 100);

        // Finishes only after the long-image down event has set allSubmitted and a result has been
        // counted for every block. With 3 blocks, the third result triggers it; a fourth result
        // triggers it again, because the test is >= and not ==.
        if (allSubmitted && finishedCount >= blockPoints.length) {
            initShareInformation();
        }
    }

    /**
     * Copies only the first four entries, so points needs at least four. The array is new, but its
     * Point objects are the same ones, so changing a corner changes the source too.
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
     * ClickUtils.getImagePath. A blank path shows a toast and closes the activity.
     */
    private void loadImage(ImageItem imageItem) {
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
                loadImage(imageFile, width, height);
                freehandView.setOrientation(imageRotation);
                currentImagePath = imageFile.getAbsolutePath();
                freehandView.setImage(ImageSource.uri(currentImagePath));
                if (recognizeType == OCR.TYPE.RANDOM_AREA) {
                    freehandView.setRandomMode(true);
                }
                // Long images are not fit to screen. If the long side is under the screen height,
                // the image is shown at original size. Otherwise tall images anchor at the start
                // and wide ones are center-cropped.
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
                // The base path is recorded only when no color filter is applied and none is set
                // yet. An existing base is never overwritten here.
                if (imageItem.colorFilter == 0 && AppUtils.isBlank(imageItem.colorFilterBasePath)) {
                    imageItem.colorFilterBasePath = imageFile.getAbsolutePath();
                }
                // The second call loads the original file with the cropped file's width and
                // height. currentImagePath keeps the cropped file, while filePath points at the
                // original.
                File originImageFile = new File(ClickUtils.getImagePath(imageItem));
                loadImage(originImageFile, width, height);
                filePath = originImageFile.getAbsolutePath();
                // Records the rotation the shown image was loaded with.
                lastOrientation = imageRotation;
                return;
            }
            File originImageFile = new File(ClickUtils.getImagePath(imageItem));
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

        if (AppUtils.isBlank(ClickUtils.getImagePath(imageItem))) {
            Logger.d(ClickUtils.getImagePath(imageItem));
            Logger.d(imageItem.toString());
            showToastRes(R.string.recognize_read_image_error);
            finish();
            return;
        }
        File imageFile = new File(ClickUtils.getImagePath(imageItem));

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
}
