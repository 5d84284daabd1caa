package com.melvivo.baimiao.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.prirelia.camera.document.DocumentDetector;
import com.google.gson.Gson;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.GeneralResult;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;
import com.melvivo.baimiao.ocr.OCR;
import com.melvivo.baimiao.widget.FreehandView;
import com.melvivo.baimiao.widget.SquareImageView;
import java.util.ArrayList;
import java.util.HashMap;
import me.pqpo.smartcropperlib.view.CropImageView;
import unnamed.AppUtils;
import unnamed.ClickUtils;
import unnamed.RecognizeHistoryDao;

/**
 * Screen for cropping, color-filtering and recognizing one image or a set of pages, and for
 * exporting or sharing the result. All taps on its controls are routed through onClick.
 */
public class ImageCropperAndRecognizeActivity extends BaseActivity implements View.OnClickListener, DocumentDetector.b {

    public CropImageView cropImageView2;
    public FreehandView freehandView;
    public SquareImageView scanIconView;
    public TextView resultTitleText;
    public ImageView imageProgress;
    public String filePath;
    public LinearLayout cropControlLayout;
    public LinearLayout bottomLayout3;
    public LinearLayout actionLayout;
    public PopupWindow popupWindow;
    public Gson gson;
    public LinearLayout longImageTipLayout;
    /**
     * Decides what the scan button does: false starts recognition, true opens the result for the
     * current page.
     */
    public boolean isRecognized = false;
    public GeneralResult recognizeResult;
    public OCR.TYPE recognizeType = OCR.TYPE.TEXT;
    public ArrayList<ImageItem> imageItems = new ArrayList<>();
    /**
     * Index into imageItems. The page buttons move it one step at a time.
     */
    public int currentIndex = 0;
    public RelativeLayout loadingLayout;
    public boolean fromMulti = false;
    public ImageItem imageItem;
    public DocOptimizeTask colorFilterTask;
    public CropTask cropTask;
    public RotateAndLoadTask firstTask;
    public boolean isCropPending;
    public ImageItem pageImageItem;
    public Bitmap bitmap;
    public String currentImagePath;
    public GeneralResult generalResult;
    /**
     * Reset to zero, together with generalResult and both maps below, when a rescan is accepted.
     */
    public int finishedCount = 0;
    public HashMap<Integer, ArrayList<GeneralResult.WordsResult>> wordsByBlock = new HashMap<>();
    public HashMap<Integer, Float> angleByPage = new HashMap<>();
    public boolean expanded = false;
    public boolean fromIdCard = false;
    public int exportType = 0; // 1 = edit form, 2 = share form
    public int currentPageIndex = 0;
    public int imageHeight = 0;
    public RelativeLayout errorTipLayout;
    public LinearLayout randomTipLayout;
    public RelativeLayout layoutMenu;
    public RecognizeHistoryItem historyItem;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The popup is dismissed before the fast-click check, so even a tap that is then ignored
        // still closes an open menu.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        // A repeated tap within the ClickUtils interval is dropped here, so none of the actions
        // below run twice.
        if (ClickUtils.isFastClick()) {
            return;
        }

        switch (id) {
            case R.id.recognize_header_text_tv:
                recognizeType = OCR.TYPE.TEXT;
                shareWebpageToWechat();
                break;
            case R.id.recognize_header_v_text_tv:
                recognizeType = OCR.TYPE.VERTICAL_TEXT;
                shareWebpageToWechat();
                break;
            case R.id.recognize_header_table_tv:
                // Table recognition is refused for multi-image input. The early return leaves
                // recognizeType at its previous value.
                if (fromMulti) {
                    showToastRes(R.string.recognize_type_form_from_multi);
                    return;
                }
                recognizeType = OCR.TYPE.TABLE;
                shareWebpageToWechat();
                break;
            case R.id.recognize_header_random_area_tv:
                if (fromMulti) {
                    showToastRes(R.string.recognize_type_random_from_multi);
                    return;
                }
                recognizeType = OCR.TYPE.RANDOM_AREA;
                shareWebpageToWechat();
                break;
            case R.id.control_select_reset_ll:
                // In random mode only the drawn regions are cleared. Otherwise the selection is
                // cleared, and random mode is switched back on if that is the chosen type.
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
                initWeiboSdk();
                break;
            case R.id.recognize_more_text_copy_tv:
                // The freehand selection is used when it holds at least one word; otherwise the
                // whole recognizeResult is used. getWordsResults() is dereferenced directly, so it
                // must not return null.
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
                // For ID cards the marked image is saved before the share starts.
                if (fromIdCard) {
                    saveMarkedImage();
                }
                shareImage(getResources().getString(R.string.action_share_to), getResources().getString(R.string.action_share),
                        currentImagePath);
                break;
            case R.id.recognize_more_pdf_single_tv:
                if (fromIdCard) {
                    saveMarkedImage();
                }
                // The single image is wrapped in a list so it goes through the same export path as
                // a multi-page set.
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
            case R.id.recognize_ocr_more_hw_local_tv:
                imageItem.ocrEngine = ImageItem.OCR_ENGINE.HW_LOCAL;
                startScan();
                break;
            case R.id.recognize_ocr_more_hw_remote_tv:
                imageItem.ocrEngine = ImageItem.OCR_ENGINE.HW_REMOTE;
                startScan();
                break;
            case R.id.control_scan_ll:
                // The first press starts recognition with the BAIDU engine. Once the page is
                // recognized, the same button opens the result instead.
                if (!isRecognized) {
                    imageItem.ocrEngine = ImageItem.OCR_ENGINE.BAIDU;
                    startScan();
                } else {
                    if (recognizeType == OCR.TYPE.TABLE) {
                        // A non-empty getResult() list sends the table through form recognition,
                        // with the loading overlay shown meanwhile. An empty or null list opens
                        // the sheet view directly with the raw JSON.
                        if (recognizeResult.getResult() != null && recognizeResult.getResult().size() > 0) {
                            loadingLayout.setVisibility(View.VISIBLE);
                            // The listener is set on the shared OCR instance before every request,
                            // so the callback reaches this activity's formRecognizeListener.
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
                        // Two extras are passed: only the selected words, joined against
                        // pageImageItem, and the full result as JSON.
                        bundle.putString("recognizeResultSelected", AppUtils.joinOcrResultText(freehandView.getWordsResults(), pageImageItem));
                        bundle.putString("recognizeResult", gson.toJson(recognizeResult));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.header_recognize_type:
                showPopupMenu(v, AppUtils.dpToPx(this, 120.0F), 3, false);
                break;
            case R.id.header_recognize_language:
                showPopupMenu(v, AppUtils.dpToPx(this, 160.0F), 11, false);
                break;
            case R.id.header_recognize_more:
                showPopupMenu(v, AppUtils.dpToPx(this, 160.0F), 9, false);
                break;
            case R.id.control_crop_ll:
                if (fromIdCard) {
                    showPopupMenu(v, AppUtils.dpToPx(this, 160.0F), 22, true);
                } else {
                    // read only the image bounds, without decoding the pixels
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight
                    // and returns no bitmap. An unreadable file leaves both at -1.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, options);
                    // currentPageIndex receives the image width here and imageHeight receives the
                    // height.
                    currentPageIndex = options.outWidth;
                    imageHeight = options.outHeight;
                    setKeepScreenOn(false);
                }
                break;
            case R.id.control_color_ll:
                if (fromIdCard) {
                    showPopupMenu(v, AppUtils.dpToPx(this, 160.0F), 33, true);
                } else {
                    showPopupMenu(v, AppUtils.dpToPx(this, 160.0F), 7, true);
                }
                break;
            case R.id.recognize_header_language_cn_en_tv:
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.CN_EN;
                fetchShareImage();
                break;
            case R.id.recognize_header_language_auto_tv:
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.AUTO;
                fetchShareImage();
                break;
            case R.id.recognize_header_language_en_tv:
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.EN;
                fetchShareImage();
                break;
            case R.id.recognize_header_language_jp_tv:
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.JP;
                fetchShareImage();
                break;
            case R.id.recognize_header_language_ko_tv:
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.KO;
                fetchShareImage();
                break;
            case R.id.recognize_header_language_rus_tv:
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.RUS;
                fetchShareImage();
                break;
            case R.id.recognize_header_language_spa_tv:
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.SPA;
                fetchShareImage();
                break;
            case R.id.recognize_header_language_fr_tv:
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.FR;
                fetchShareImage();
                break;
            case R.id.recognize_header_language_ge_tv:
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.GE;
                fetchShareImage();
                break;
            case R.id.recognize_header_language_other_tv:
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.OTHER;
                fetchShareImage();
                break;
            case R.id.recognize_header_language_handwriting_tv:
                imageItem.recognizeLanguage = ImageItem.LANGUAGE.HAND_WRITING;
                fetchShareImage();
                break;
            case R.id.recognize_more_form_edit_tv:
                // exportType is set before either branch runs, so it is already stored whether
                // form recognition or buildWeiboWebpage follows.
                exportType = 1;
                loadingLayout.setVisibility(View.VISIBLE);
                if (recognizeResult.getResult() != null && recognizeResult.getResult().size() > 0) {
                    OCR.getInstance(this).setFormListener(formRecognizeListener);
                    OCR.getInstance(this).recognizeForm(recognizeResult);
                } else {
                    buildWeiboWebpage();
                }
                break;
            case R.id.recognize_more_form_share_tv:
                exportType = 2;
                loadingLayout.setVisibility(View.VISIBLE);
                if (recognizeResult.getResult() != null && recognizeResult.getResult().size() > 0) {
                    OCR.getInstance(this).setFormListener(formRecognizeListener);
                    OCR.getInstance(this).recognizeForm(recognizeResult);
                } else {
                    buildWeiboWebpage();
                }
                break;
            case R.id.control_page_pre:
                // The current page's result is saved only while currentIndex still points inside
                // imageItems.
                if (imageItems.size() > 0 && imageItems.size() > currentIndex) {
                    saveCurrentResult();
                }
                currentIndex--;
                // Per-page state is cleared so the newly shown page starts out unrecognized.
                pageImageItem = null;
                recognizeResult = null;
                isRecognized = false;
                shareImageToWeibo();
                break;
            case R.id.control_page_next:
                if (imageItems.size() > 0 && imageItems.size() > currentIndex) {
                    saveCurrentResult();
                }
                currentIndex++;
                pageImageItem = null;
                recognizeResult = null;
                isRecognized = false;
                shareImageToWeibo();
                break;
            case R.id.control_crop_edge:
                // This button toggles. When the crop is expanded it falls back to a full-image
                // crop and returns, skipping openAdvancedFeatures.
                if (expanded) {
                    expanded = false;
                    cropImageView2.setFullImgCrop();
                    updateRecognizeButton();
                    return;
                }
                openAdvancedFeatures();
                break;
            case R.id.control_crop_cancel:
                setKeepScreenOn(true);
                break;
            case R.id.control_crop_confirm:
                // A new task is created on every tap. The field always refers to the most recent
                // one.
                cropTask = new CropTask(this, cropImageView2);
                cropTask.execute();
                break;
            case R.id.control_crop_rotate:
                firstTask = new RotateAndLoadTask(this, cropImageView2, false);
                firstTask.execute();
                break;
            case R.id.control_crop_rotate_left:
                // The true flag selects a left rotation; the plain rotate button passes false.
                firstTask = new RotateAndLoadTask(this, cropImageView2, true);
                firstTask.execute();
                break;
            case R.id.control_sr_ll:
                new RecognizeTask(this).execute();
                break;
            case R.id.recognize_control_crop_front_tv:
                isCropPending = true;
                loadCurrentImageFile();
                break;
            case R.id.recognize_control_crop_back_tv:
                isCropPending = false;
                loadCurrentImageFile();
                break;
            case R.id.recognize_control_color_doc_origin_tv:
                // colorFilterTask keeps only the latest filter task; the number passed is the
                // filter code for that button.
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
                // ID-card filters need imageItems to hold at least two entries, because get(0) and
                // get(1) throw otherwise. Each image gets its own task with the same filter code
                // and its own index.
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
            case R.id.header_recognize_rescan:
                layoutMenu.setVisibility(View.VISIBLE);
                break;
            case R.id.recognize_reset_cancel_tv:
                layoutMenu.setVisibility(View.GONE);
                break;
            // Accepting a rescan discards all recognition state, shows the loading overlay, and
            // removes the saved history record for this image.
            case R.id.recognize_reset_accept_tv:
                layoutMenu.setVisibility(View.GONE);
                finishedCount = 0;
                generalResult = null;
                wordsByBlock.clear();
                angleByPage.clear();
                loadingLayout.setVisibility(View.VISIBLE);
                isRecognized = false;
                freehandView.setOcrResult(null, 0f);
                String key = ClickUtils.getHistoryKey(imageItem);
                // The history record is read before deleteByFullImageKey runs, because its JSON
                // image string is checked afterwards.
                RecognizeHistoryItem recognizeHistoryItem = RecognizeHistoryDao.getInstance(ImageCropperAndRecognizeActivity.this).getByFullImageKey(key);
                ClickUtils.clearHistoryItem(recognizeHistoryItem);
                RecognizeHistoryDao.getInstance(ImageCropperAndRecognizeActivity.this).deleteByFullImageKey(key);
                if (pageImageItem == null && !AppUtils.isBlank(recognizeHistoryItem.getJson_image_string())) {
                    if (historyItem != null) {
                        pageImageItem = gson.fromJson(historyItem.getJson_image_string(), ImageItem.class);
                    }
                }
                // restore the original image and drop crop and color filter state
                if (pageImageItem != null) {
                    imageItem.size = pageImageItem.originSize;
                    imageItem.width = pageImageItem.originWidth;
                    imageItem.height = pageImageItem.originHeight;
                    imageItem.name = pageImageItem.originName;
                    imageItem.path = pageImageItem.originPath;

                    imageItem.originPath = null;
                    imageItem.originName = null;
                    // The engine goes back to BAIDU, matching a first press of the scan button.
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
                    // The color-filter base becomes the original file, so the next filter applies
                    // to the uncropped, unfiltered image.
                    imageItem.colorFilterBasePath = pageImageItem.originPath;
                    // The cached bitmap is dropped so loadImage decodes the restored path.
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
                // INVISIBLE rather than GONE keeps the bottom bar's space in the layout.
                bottomLayout3.setVisibility(isBorderVisible() ? View.VISIBLE : View.INVISIBLE);
                actionLayout.setVisibility(View.VISIBLE);
                imageProgress.setVisibility(View.GONE);
                break;
            case R.id.recognized_random_tip_ok:
                randomTipLayout.setVisibility(View.GONE);
                break;
            case R.id.recognized_random_tip_more:
                // Opens the help page in WebViewActivity, passing the page address in "links" and
                // the title in "title".
                Intent intent = new Intent(ImageCropperAndRecognizeActivity.this, WebViewActivity.class);
                intent.putExtra("links", "http://docs.example/help/");
                intent.putExtra("title", getResources().getString(R.string.setting_help));
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
