package com.melvivo.baimiao.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.prirelia.camera.document.DocumentDetector;
import com.google.gson.Gson;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.data.ColumnsPointData;
import com.melvivo.baimiao.domain.GeneralResult;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;
import com.melvivo.baimiao.ocr.OCR;
import com.melvivo.baimiao.widget.FreehandView;
import com.melvivo.baimiao.widget.SquareImageView;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import unnamed.AppLog;
import unnamed.EventDispatcher;
import unnamed.HashUtils;
import unnamed.ImageKeyUtils;
import unnamed.ImageListEvent;
import unnamed.ImageSizes;
import unnamed.NotchHelper;
import unnamed.PrefsHelper;
import unnamed.RecognizeHistoryDao;
import unnamed.RecognizeStartEvent;
import unnamed.TextUtil;
import unnamed.WatermarkImage;
import unnamed.WatermarkText;

/**
 * 图片剪切和识别
 */

public class ImageCropperAndRecognizeActivity extends BaseActivity implements View.OnClickListener, DocumentDetector.DetectionListener {
    /**
	 * 自定义消息
	 */
	public static class ActivityHandler extends Handler {
		/**
		 * A weak reference lets the activity be collected while messages are still queued.
		 * Messages that arrive after that are dropped.
		 */
		public final WeakReference<ImageCropperAndRecognizeActivity> activityRef;

		public ActivityHandler(ImageCropperAndRecognizeActivity activity) {
			super();
			activityRef = new WeakReference<ImageCropperAndRecognizeActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			ImageCropperAndRecognizeActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {

                    case 1001:
                        activity.hideSoftInput();

                        break;
                    case 10002:

                        getLoginProgressLayout(activity).setVisibility(View.GONE);
                        break;
				}
			}
		}
	}
	public static final String TAG7 = ImageCropperAndRecognizeActivity.class.getSimpleName();

	public Gson gson;
	//多图时当前图片序号
	public int currentIndex = 0;
	public int imageCount = 0;
	public boolean fromMulti = false;
	//是否来自摄像头
	public boolean fromCamera = false;
	public boolean isDetectDone = false;
	public boolean isResultHandled = false;
	public boolean isIdCardMode = false;
	public boolean pendingRecognition = false;
	public boolean fromIdCard = false;
	public String currentImagePath;

	public Bitmap bitmap;

	public boolean isRecognized = false;
	public boolean isCropPending;
	public boolean isHandling = false;
    public OCR.TYPE recognizeType = OCR.TYPE.TEXT;

    public String cropPath;
    public String cachedPath;
    public String filePath;

    public int currentPageIndex = 0;
    public int imageHeight = 0;

    public Point[] cropPoints;

	public LinearLayout cropControlLayout;

	public LinearLayout borderControlLayout;

	public LinearLayout actionLayout;

	public LinearLayout layoutSave;

	public RelativeLayout pageControlLayout;
	public TextView pageText;

	public SquareImageView imageStep4;
	public SquareImageView imageStep5;

	public SquareImageView scanIconView;
    public LinearLayout bottomLayout2;

    public RelativeLayout loadingLayout;

    public ImageItem imageItem;

    public ImageItem pageImageItem;

	public ArrayList<ImageItem> imageItems = new ArrayList<>();
    public RecognizeHistoryItem historyItem;

    public GeneralResult recognizeResult;

	public Point[][] blockPoints;
	public Point[][] columnsPoints;

	public FreehandView freehandView;
	public ImageView imageProgress;
	public TextView resultTitleText;
	public RelativeLayout bottomLayout;

	private void saveMarkedImage() {
		if (!TextUtil.isEmpty(cropPath)) {
			// The watermark is applied only when cropPath is set. The marked bitmap then
			// overwrites the file at imageItem.path at quality 100. currentImagePath is updated in
			// both cases.
			WatermarkText beauty = new WatermarkText(cropPath)
					.setHorizontalRatio(0.5)
					.setVerticalRatio(0.5)
					.setTextColor(getResources().getColor(R.color.color_gray_main_a9))
					.setAlpha(150)
					.setRotation(30.0)
					.setTextSize(14.0);
			Bitmap watermarkImage = WatermarkImage.create(this, bitmap)
					.setStretch(true) //尺寸拉伸
					.addText(beauty)
					.build().getBitmap();

			ImageSizes.saveBitmap(watermarkImage, 100, imageItem.path);
		}
		currentImagePath = imageItem.path;
	}

	private void addHistoryRecord() {
		ImageItem tmpImageItem = new ImageItem();
		tmpImageItem.width = imageItem.width;
		tmpImageItem.height = imageItem.height;
		tmpImageItem.name = imageItem.name;
		tmpImageItem.path = imageItem.path;
		tmpImageItem.size = imageItem.size;
		// The origin fields take the current width, name, path and size, so the history copy
		// treats the current image as its origin.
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
		if (!TextUtil.isEmpty(imageItem.croppedPath)) {
			File croppedFile = new File(imageItem.croppedPath);
			if (croppedFile.exists()) {
				tmpImageItem.croppedSize = imageItem.croppedSize;
				tmpImageItem.croppedWidth = imageItem.croppedWidth;
				tmpImageItem.croppedHeight = imageItem.croppedHeight;
				tmpImageItem.croppedName = imageItem.croppedName;
				tmpImageItem.croppedPath = imageItem.croppedPath;
				if (tmpImageItem.colorFilter == 0 && TextUtil.isEmpty(tmpImageItem.colorFilterBasePath)) {
					tmpImageItem.colorFilterBasePath = imageItem.croppedPath;
				}
			}
		}
		AppLog.debug(TAG7, "start add database----------------------");
		historyItem = new RecognizeHistoryItem();
		// Task id and asset identifier are both the hash of the origin path, so the same source
		// image always maps to the same ids.
		historyItem.setTask_id(HashUtils.getHash(tmpImageItem.originPath));
		historyItem.setAsset_identifier(HashUtils.getHash(tmpImageItem.originPath));
		historyItem.setFull_image_key(tmpImageItem.originPath);
		historyItem.setFrom_extension(false);
		historyItem.setLongImageItem(tmpImageItem.isLongImageItem ? 1 : 0);
		// Creation time is stored in seconds, not milliseconds.
		historyItem.setCreateTime(System.currentTimeMillis() / 1000);
		historyItem.setStatus(1);
		historyItem.setCategoryId(0);
		historyItem.setJson_image_string(gson.toJson(tmpImageItem));
		// TABLE is stored as 1 and everything else as 0. showVideoAdLoadFailDialog reads these
		// values back.
		historyItem.setScan_type(recognizeType == OCR.TYPE.TABLE ? 1 : 0);
		RecognizeHistoryDao.getInstance(this).saveItem(historyItem);
		AppLog.debug(TAG7, "end add database----------------------");
	}

	private void saveCurrentResult() {

		// The stored result is replaced only when rows are selected. An empty selection keeps the
		// previous result.
		if (freehandView.getWordsResultsRowNum() > 0) {
			imageItem.generalResult = gson.toJson(freehandView.getWordsResults());
			imageItem.generalResultRowNum = freehandView.getWordsResultsRowNum();
		}

		RecognizeHistoryItem item = null;
		item = RecognizeHistoryDao.getInstance(this).getByFullImageKey(ImageKeyUtils.getImagePath(imageItem));
		if (null != item) {

			// If serialization throws, the exception is logged and the record is updated with its
			// old JSON.
			try {
				item.setJson_image_string(gson.toJson(imageItem));
			} catch (IllegalArgumentException e) {
				AppLog.logException(e);
			}
			RecognizeHistoryDao.getInstance(this).updateItem(item);
		}
		// currentIndex must be a valid index into imageItems.
		imageItems.set(currentIndex, imageItem);
	}

	private void shareImageToWechat() {

		// ColumnsRecognizeActivity gets the column points through this singleton, not the bundle,
		// so they must be set before startActivity.
		ColumnsPointData.getSingletonObject().setColumnsPoints(columnsPoints);
		Intent intent = new Intent(ImageCropperAndRecognizeActivity.this, ColumnsRecognizeActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("imageItem", imageItem);
		bundle.putBoolean("fromCamera", fromCamera);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void shareWebpageToWechat() {
		// The OCR type is set before the type-specific UI so that later recognition uses the
		// selected mode.
		OCR.getInstance(this).setType(recognizeType);

		fetchShareImage();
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
				// A table always shows the form title, with no separate result title.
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
				// Only the random-area type turns on free selection and shows its tip.
				freehandView.setRandomMode(true);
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

    private void shareImageToWeibo() {
        imageCount = imageItems.size();
        // With fewer than two images the page control is hidden. If no item is set yet, the item
        // at currentIndex is used.
        if (imageCount < 2) {
            pageControlLayout.setVisibility(View.GONE);

            if (imageItem == null && imageItems.size() > 0) {
                imageItem = imageItems.get(currentIndex);
            }
        } else if (fromIdCard) {

                pageControlLayout.setVisibility(View.GONE);
                requestAddCoinUser();

            return;
        } else {
            // The page number is one-based. For example, index 1 of 3 shows as 2 of 3.
            pageText.setText(String.format(getString(R.string.recognize_control_page_str), currentIndex + 1, imageCount));
            pageControlLayout.setVisibility(View.VISIBLE);
            imageStep4.setEnabled(true);
            imageStep5.setEnabled(true);
            // The arrows are disabled at each end: previous on the first page, next on the last.
            if (currentIndex == 0) {
                imageStep4.setEnabled(false);
            }
            if (currentIndex == imageCount - 1) {
                imageStep5.setEnabled(false);
            }

            imageItem = imageItems.get(currentIndex);

        }


        if (imageItem == null) {

            showToastRes(R.string.intent_image_error);

            initWeiboSdk();

            return;
        }

        Point[] detectPoints = imageItem.detectPoints;
        // Detected corners are used only when there are exactly four of them.
        if (detectPoints != null && detectPoints.length == 4) {
            cropPoints = detectPoints;
        }

        AppLog.debug(TAG7, "initMultiImageItems imageItem : " + imageItem);
        // This call may replace imageItem with its stored copy, which is why it is logged before
        // and after.
        showVideoAdLoadFailDialog();
        AppLog.debug(TAG7, "imageItem after judge : " + imageItem);

        // A language is picked only when none is set. An empty setting uses the OCR's current
        // language, and any unlisted code maps to AUTO.
        if (imageItem.recognizeLanguage.equals(ImageItem.LANGUAGE.NONE)) {
            String settingLanguage = ImageKeyUtils.getSetting(this, "data_setting_language");
            AppLog.debug(TAG7, "settingLanguage : " + settingLanguage);
            if (TextUtil.isEmpty(settingLanguage)) {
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

		fetchShareImage();
        }

	//是否有识别结果
	public static boolean getHasResult(ImageCropperAndRecognizeActivity imageCropperAndRecognizeActivity) {
		return imageCropperAndRecognizeActivity.isRecognized;
	}

	public static LinearLayout getBottomLayout(final ImageCropperAndRecognizeActivity activity) {

		return activity.bottomLayout2;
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
		imageCropperAndRecognizeActivity.shareWebpageToWechat();
	}

	private void showVideoAdLoadFailDialog() {
		isRecognized = false;

		if (!fromIdCard) {

			cropControlLayout.setVisibility(View.VISIBLE);
			borderControlLayout.setVisibility(isBorderVisible() ? View.VISIBLE : View.INVISIBLE);
		}

		if (!fromIdCard) {
			actionLayout.setVisibility(View.VISIBLE);
		}
		imageProgress.setVisibility(View.GONE);
		freehandView.setOcrResult(null, 0.0f);
		freehandView.setRandomMode(false);
		RecognizeHistoryItem item = RecognizeHistoryDao.getInstance(this).getByKeyAndType(ImageKeyUtils.getImagePath(imageItem), 0);
		int status = 0;
		if (item != null) {
			String jsonImageItem = item.getJson_image_string();
			status = item.getStatus();
			// A stored result is restored only when the record has status 2, non-empty image JSON,
			// and a parsed result whose error code is 0. In that case imageItem is replaced by the
			// stored copy.
			if (!TextUtil.isEmpty(jsonImageItem) && status == 2) {
				ImageItem tmpImageItem = gson.fromJson(jsonImageItem, ImageItem.class);

				if (tmpImageItem != null) {
					String jsonGeneralResult = item.getJson_result_string();
					AppLog.debug(TAG7, "jsonGeneralResult : " + jsonGeneralResult);
					if (!TextUtil.isEmpty(jsonGeneralResult)) {
						GeneralResult generalResult = gson.fromJson(jsonGeneralResult, GeneralResult.class);
						if (generalResult != null && generalResult.getError_code() == 0) {
							isRecognized = true;
							pageImageItem = tmpImageItem;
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
			borderControlLayout.setVisibility(View.INVISIBLE);

			actionLayout.setVisibility(View.GONE);
			imageProgress.setVisibility(View.VISIBLE);
			// item is non-null here, because isRecognized only becomes true inside the item !=
			// null branch. Scan type 1 is what addHistoryRecord writes for TABLE.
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

			if (null == bitmap) {
				showToastRes(R.string.recognize_read_image_error);
				finish();
				return;
			}

			// The result is drawn only when the view is ready. Otherwise only isIdCardMode is set
			// to true.
			if (freehandView.isReady()) {
				isIdCardMode = false;

				// A resize scale of zero or less falls back to 1.0.
				freehandView.setOcrResult(recognizeResult, pageImageItem.resizeScale > 0 ? pageImageItem.resizeScale : 1.0f);
				if (fromMulti) {
					freehandView.setWordsResultsSelected(gson.fromJson(imageItem.generalResult, com.melvivo.baimiao.domain.GeneralResult.class));
				}
				// The hover event is sent 100 ms later, after the result has been set on the view.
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

			fetchShareImage();

			resultTitleText.setText(R.string.recognize_control_scan_text);
			// Record status 1 while OCR is still running means a scan is already in progress. Its
			// loading state is shown again and saving stays disabled.
			if (status == 1 && OCR.getInstance(this).isRecognizing()) {
				loadImage(imageItem);
				layoutSave.setEnabled(false);
				isRecognized = false;
				cropControlLayout.setVisibility(View.INVISIBLE);
				borderControlLayout.setVisibility(View.INVISIBLE);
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
		AppLog.debug(TAG7, "scan...");
		boolean hasExtraRecognize = PrefsHelper.getBoolean("tool_share_to_add_recognize_add_one", false);

		// The scan is refused when there is no VIP info, or when the remaining count is at or
		// below zero and no extra recognition is stored. A remaining count of -100 skips this
		// limit check.
		if (UserSession.getVipInfo() == null || (UserSession.getVipInfo().getRecognize().getRemainNormal() != -100 && UserSession.getVipInfo().getRecognize().getRemainNormal() <= 0 && !hasExtraRecognize)) {
			Intent shortcutIntent = new Intent();
			shortcutIntent.setAction("com.melvivo.baimiao.logindialog.vip");
			shortcutIntent.putExtra("type", 110001);
			sendBroadcast(shortcutIntent);
			return;


        }
        // The extra recognition is single use. It is cleared only once the quota check has passed.
        PrefsHelper.put("tool_share_to_add_recognize_add_one", Boolean.valueOf(false));
        layoutSave.setEnabled(false);
        isRecognized = false;
		isResultHandled = false;
		cropControlLayout.setVisibility(View.INVISIBLE);
		borderControlLayout.setVisibility(View.INVISIBLE);

		actionLayout.setVisibility(View.GONE);

		loadingLayout.setVisibility(View.VISIBLE);
		// The working size, name and path are reset to the origin values before each scan, so a
		// previous run never becomes the base for the next one.
		if (!TextUtil.isEmpty(imageItem.originPath)) {
			imageItem.size = imageItem.originSize;
			imageItem.width = imageItem.originWidth;
			imageItem.height = imageItem.originHeight;
			imageItem.name = imageItem.originName;
			imageItem.path = imageItem.originPath;
		}
		AppLog.debug(TAG7, "imageItemIntent 2 : " + imageItem.toString());
		String recognizePath = imageItem.path;
		boolean rc = false;

		if (!TextUtil.isEmpty(imageItem.croppedPath)) {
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
			// A zero size is read from the file header only, with no pixels decoded. An unreadable
			// file leaves the size fields at whatever BitmapFactory reports on failure.
			if (imageItem.croppedWidth == 0 || imageItem.croppedHeight == 0) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imageItem.croppedPath, options);
				imageItem.croppedWidth = options.outWidth;
				imageItem.croppedHeight = options.outHeight;
			}
			if (imageItem.recognizeType != ImageItem.TYPE.TABLE && ImageSizes.isLongImage(imageItem.croppedWidth, imageItem.croppedHeight)) {
				AppLog.debugMessage("长图... ...");
				isDetectDone = true;
				// For a long image the short side goes to the task. For example, a 1080x6000 image
				// sends 1080. Table scans are never treated as long.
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
			if (imageItem.recognizeType != ImageItem.TYPE.TABLE && ImageSizes.isLongImage(imageItem.width, imageItem.height)) {
				AppLog.debugMessage("长图... ...");
				isDetectDone = true;
				shortSide = Math.min(imageItem.width, imageItem.height);
			}
		}
		if (freehandView.isRandomMode()) {
			Point[][] touchPoints = freehandView.getRandomTouchPoints();
			// If no area is drawn, the image is sent as a normal text recognition request.
			if (touchPoints == null) {
				AppLog.debug(TAG7, "没有选择任何区域，按照普通文字识别进行。。。");
				ArrayList<ImageItem> imageItemsIntent = new ArrayList<>();
				imageItemsIntent.add(imageItem);
				EventDispatcher.getInstance().post(new ImageListEvent(imageItemsIntent, false));
			} else {
				int i = 0;
				for (Point[] points : touchPoints) {
					int j = -1;
					for (Point point : points) {
						// j starts at -1 so the pre-increment writes index 0 first. Each point is
						// replaced in place by a fresh copy, so later changes to the view's own
						// Point objects cannot reach the coordinates sent for recognition.
						points[++j] = new Point(point.x, point.y);
						AppLog.debug(TAG7, "point[" + i + "] [" + j + "] = " + points[j].toString());
					}
					++i;
				}
				addHistoryRecord();
				blockPoints = touchPoints;
				EventDispatcher.getInstance().post(new RecognizeStartEvent(touchPoints, recognizePath, imageItem.recognizeLanguage, true));
			}
		} else if (isDetectDone) {
			//try to start recognize animation
			showRecognizeProgress(true, 0.0);
			addHistoryRecord();
			startRecognizeTask(recognizePath, shortSide);
		} else {
			ArrayList<ImageItem> imageItemsIntent = new ArrayList<>();
			imageItemsIntent.add(imageItem);
			EventDispatcher.getInstance().post(new ImageListEvent(imageItemsIntent, false));
		}
	}

	//裁剪有关
	private void loadCurrentImageFile() {
		// Index 1 is read unless a crop is pending, so imageItems must hold at least two items in
		// that case.
		ImageItem tmpImageItem =
				imageItems.get(!isCropPending ? 1 : 0);
		File imageFile = new File(ImageKeyUtils.getImagePath(tmpImageItem));
		filePath = imageFile.getAbsolutePath();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		loadImageFile(imageFile, options.outWidth, options.outHeight);
		cachedPath = null;
		currentPageIndex = options.outWidth;
		imageHeight = options.outHeight;
		setKeepScreenOn(false);
	}
	private void reportAdClick() {
		NotchHelper.NotchInfo statusBarInfo = NotchHelper.getNotchInfo(this);
		// The bottom layout is pushed down by the notch height only on notched screens. Its layout
		// params must be RelativeLayout.LayoutParams.
		if (statusBarInfo.hasNotch()) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
			layoutParams.topMargin = statusBarInfo.getNotchHeight();
			bottomLayout.setLayoutParams(layoutParams);
		}
	}
}
