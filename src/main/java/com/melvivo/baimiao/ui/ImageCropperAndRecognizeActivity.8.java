package com.melvivo.baimiao.ui;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.prirelia.camera.document.DocumentDetector;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.ocr.OCR;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import unnamed.AppUtils;
import unnamed.ClickUtils;
import unnamed.ImageUtils;
import unnamed.Logger;
import unnamed.ScanExportManager;

/**
 * 预处理编辑
 */
public class ImageCropperAndRecognizeActivity extends BaseActivity implements View.OnClickListener, DocumentDetector.DetectionCallback {

    public static final String TAG7 = ImageCropperAndRecognizeActivity.class.getSimpleName();

    // 单张图片
    public ImageItem imageItem;
    /**
     * A count of 1 or less makes the more menu drop its multi-image entries.
     */
    public int imageCount = 0;

    public int cropState, imageHeight2;

    public boolean fromIdCard = false;

    public PopupWindow popupWindow;
    public ViewGroup containerView;
    public Bitmap bitmap;
    /**
     * In degrees, reduced modulo 360 in loadImage.
     */
    public int imageRotation = 0;

    public boolean isRecognized = false;
    /**
     * Starts as TEXT. Only TABLE changes which export entries the more menu keeps.
     */
    public OCR.TYPE recognizeType = OCR.TYPE.TEXT;

    public DetectCornersTask recognizeTask;
    public int maxImageSize = 4096;

    public LinearLayout bottomLayout3, cropControlLayout;

    public RelativeLayout loadingLayout;
    public TextView loadingText;
    /**
     * The four corners, filled either by setCornerPoints or by onDetectionSuccess, which stores
     * the detector's array itself.
     */
    public Point[] cropPoints;

    /**
     * Needs at least four points, or an index exception is thrown; a null array throws too, and
     * any extra points are ignored. The array is allocated once and then reused, and the Point
     * objects are shared with the caller, not copied.
     */
    private void setCornerPoints(Point[] points) {
        if (cropPoints == null) cropPoints = new Point[4];
        cropPoints[0] = points[0];
        cropPoints[1] = points[1];
        cropPoints[2] = points[2];
        cropPoints[3] = points[3];
    }

    private boolean isBorderVisible() {
        return false;
    }

    /**
     * ret and ret2 are kept as cropState and imageHeight2 after decoding. The rotation is read
     * from the file itself.
     */
    private void loadImage(File file, int ret, int ret2) {
        if (ImageUtils.isSmallEnough(ret, ret2)) {
            // Both of the first two branches decode scaled to the screen's width and height. Only
            // the last decodes the file unscaled.
            bitmap = ImageUtils.decodeScaled(file.getAbsolutePath(), AppUtils.getScreenWidth(this), AppUtils.getScreenHeight(this));

        } else if ((ret * ret2) > Math.sqrt(maxImageSize)) {
            bitmap = ImageUtils.decodeScaled(file.getAbsolutePath(), AppUtils.getScreenWidth(this), AppUtils.getScreenHeight(this));

        } else {
            bitmap = ImageUtils.decodeFile(file.getAbsolutePath(), 0);
        }
        cropState = ret;
        imageHeight2 = ret2;
        // The modulo keeps the value within one turn, so 450 becomes 90. A negative reading stays
        // negative.
        imageRotation = ImageUtils.readRotation(file.getAbsolutePath()) % 360;
        Logger.debug(TAG7, "image.ret : " + imageRotation + " , " + file.getAbsolutePath() + " : " + cropState + "," + imageHeight2);

        // Only changed while the crop controls are visible. INVISIBLE keeps bottomLayout3's space
        // in the layout, unlike GONE.
        if (cropControlLayout.getVisibility() == View.VISIBLE) {
            bottomLayout3.setVisibility(isBorderVisible() ? View.VISIBLE : View.INVISIBLE);
        }

    }

    /**
     * precent is already in percent, not a 0–1 fraction: 45.67 shows as "45.7%", 100 as "100%" and
     * 0 as "0%". DecimalFormat rounds half-even and uses the default locale's decimal separator,
     * so some locales show "45,7%".
     */
    private void showRecognizeProgress(boolean show, double precent) {
        if (show) {
            DecimalFormat df = new DecimalFormat("##.#");
            String precentStr = df.format(precent) + "%";
            if (loadingText.getVisibility() != View.VISIBLE) loadingText.setVisibility(View.VISIBLE);
            loadingText.setText(String.format(getString(R.string.recognize_loading_tip), precentStr));
        } else {
            // Hides only the text. loadingLayout keeps its current visibility.
            loadingText.setVisibility(View.GONE);
        }
    }


    /**
     * Each call replaces recognizeTask, and an earlier task is not cancelled here.
     */
    private void startRecognizeTask(String type, int ret) {
        recognizeTask = new DetectCornersTask(this, type, ret);
        recognizeTask.execute();
    }


    private void recognizeImages(ArrayList<ImageItem> images) {

        // Shown on the calling thread before the background work starts.
        loadingLayout.setVisibility(View.VISIBLE);

        ClickUtils.runAsync(() -> {
            // The export manager is a shared singleton, so this replaces any listener set earlier.
            // It is set before setImages and the save, so callbacks from the save reach this
            // activity.
            ScanExportManager.getInstance().setListener(ImageCropperAndRecognizeActivity.this.pdfExportListener);
            ScanExportManager.getInstance().setImages(images);
            ScanExportManager.getInstance().saveImagesToGallery(ImageCropperAndRecognizeActivity.this);
        });
    }


    /**
     * Builds and shows one popup menu. On entry popType picks the layout. Each branch then
     * overwrites it with the number of visible entries, which sets the height. popWidth is in
     * pixels, since it goes straight to PopupWindow and the offset.
     */
    private void showPopupMenu(View anchorView, int popWidth, int popType, boolean needMove) {
        View mTopView = null;
        int popHeight;

        // Only case 1 and the default branch keep the incoming popType. A branch that set an entry
        // count of 1 would get the reset menu's height and offset below.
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
                // Highlights the entry for colorFilter: 7 for the first, 8 for the second, 0 for
                // the third. Other values leave all three in the layout's own colours.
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

                // Three entries, so popType 3.
                popType = 3;
                break;

            // The default is only taken when no case matches, even though it sits among the cases.
            // It keeps the caller's popType, so that value sets the height.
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

                // Filters map to views in this order: 1 color1, 6 color2, 2 black, 3 gray, 4
                // origin-strong, 5 origin-gray, 0 origin. Any other value highlights nothing.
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

                // popType stays 7, one for each entry of this menu.
                break;

            case 9:
                // Entries left visible: a single image not yet recognized shows 3 (single PDF,
                // single image, image share). A single recognized image shows 5, and so does a
                // multi-image set not yet recognized. A recognized multi-image set shows 7. Once
                // recognized, TABLE keeps the form pair and any other type keeps the text pair.
                // fromIdCard forces the single-image branch whatever imageCount is.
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
                // Four entries, so popType 4.
                popType = 4;
                break;
        }

        // one row per item plus one, except the single-row reset menu
        if (popType == 1) {
            popHeight = AppUtils.dpToPx(this, 30.0F);
        } else {
            // Worked numbers: popType 5 gives 36dp × 6 = 216dp, plus 20dp = 236dp. The reset menu
            // gives 30dp + 20dp = 50dp. Each dp term is converted to pixels on its own before the
            // terms are combined.
            popHeight = AppUtils.dpToPx(this, 36.0F) * (popType + 1);
        }

        popHeight += AppUtils.dpToPx(this, 20.0F);

        popupWindow = new PopupWindow(mTopView, popWidth, popHeight);


        // Centres the popup under the anchor. A popup wider than the anchor gets a negative
        // offset: a 200px anchor and a 300px popup give -50.
        int offSetX = (anchorView.getWidth() - popWidth) / 2;
        if (popType == 1) {  // reset
            // The vertical offset flips sign at API 24 (N): -4dp from there on, +4dp below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                popupWindow.showAsDropDown(anchorView, offSetX, -AppUtils.dpToPx(this, 4.0F));
            } else {
                popupWindow.showAsDropDown(anchorView, offSetX, AppUtils.dpToPx(this, 4.0F));
            }

        } else if (needMove) {

            // needMove shifts the menu by +17dp on N and later, and by -20dp before N.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                popupWindow.showAsDropDown(anchorView, offSetX, AppUtils.dpToPx(this, 17.0F));
            } else {
                popupWindow.showAsDropDown(anchorView, offSetX, -AppUtils.dpToPx(this, 20.0F));
            }
        } else {
            popupWindow.showAsDropDown(anchorView, offSetX, 0);
        }

    }


    @Override
    public void onDetectionSuccess(Point[] points) {
        // The swap happens in place, so the caller's array changes as well: [a,b,c,d] becomes
        // [a,b,d,c]. Arrays of any other length are kept as given.
        if (points.length == 4) { // reorder
            Point temp = points[2];
            points[2] = points[3];
            points[3] = temp;
        }
        // No copy is made here, so cropPoints and the detector's array are the same object. Unlike
        // setCornerPoints, any length is accepted.
        cropPoints = points;
        // View changes must run on the UI thread. runOnUiThread runs the block at once when
        // already on it, and posts it otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageCropperAndRecognizeActivity.getTopLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                ImageCropperAndRecognizeActivity.setFlagS4(ImageCropperAndRecognizeActivity.this, true);
                // runDetectFlow runs before runSaveFlow. The error path runs only runDetectFlow,
                // with the flag set to false.
                ImageCropperAndRecognizeActivity.runDetectFlow(ImageCropperAndRecognizeActivity.this);
                ImageCropperAndRecognizeActivity.runSaveFlow(ImageCropperAndRecognizeActivity.this);
            }
        });
    }

    @Override
    public void onDetectionError(String errorMessage) {
        // Same UI-thread hop as on success, but the flag is false and no save flow follows.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageCropperAndRecognizeActivity.getTopLayout(ImageCropperAndRecognizeActivity.this).setVisibility(View.GONE);
                ImageCropperAndRecognizeActivity.setFlagS4(ImageCropperAndRecognizeActivity.this, false);
                ImageCropperAndRecognizeActivity.runDetectFlow(ImageCropperAndRecognizeActivity.this);
            }
        });
    }
}
