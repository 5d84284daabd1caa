package com.melvivo.baimiao.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cc.prirelia.camera.document.DocumentDetector;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.widget.MyImageView;
import com.melvivo.baimiao.widget.SquareImageView;
import java.io.File;
import me.pqpo.smartcropperlib.view.CropImageView;
import unnamed.ConfirmDialog;
import unnamed.Logger;
import unnamed.PrefsHelper;
import unnamed.WatermarkHelper;
import unnamed.TextWatermark;
import unnamed.AppUtils;

public class ImageCropperAndRecognizeActivity extends BaseActivity implements View.OnClickListener, DocumentDetector.b {

    public static final String TAG = ImageCropperAndRecognizeActivity.class.getSimpleName();

    public SquareImageView cropPaperView;
    public MyImageView cropImageView;
    public CropImageView cropImageView2;
    public LinearLayout actionLayout;
    public RelativeLayout bottomBar;
    public RelativeLayout loadingLayout;
    public LinearLayout bottomPanel;
    public ImageView imageProgress;
    public RelativeLayout bottomLayout;
    public LinearLayout
            longImageTipLayout,  // 长图识别提示
            randomTipLayout;     // 随心识别提示
    public PopupWindow popupWindow;
    public String cropPath, filePath, cachedPath;
    public Point[] cropPoints;
    public boolean loading = false,
        cropping = false,
        isLongImage = false, // 是否扩散模式识别
        isRecognized = false,
        isWatermarked = false;

    public String errorMessage = null;
    public int exportType = 0;
    public int angle = 0;
    public final ActivityHandler activityHandler = new ActivityHandler(this);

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
        // The tip shows only once. The flag defaults to true and is cleared before the tip is
        // shown.
        if (!PrefsHelper.getBoolean("tool_tip_recognized_random_first", true)) {
            return;
        }
        PrefsHelper.setBoolean("tool_tip_recognized_random_first", Boolean.valueOf(false));
        randomTipLayout.setVisibility(View.VISIBLE);
    }

    public static RelativeLayout getTipLayout(ImageCropperAndRecognizeActivity activity) {
        return activity.bottomBar;
    }

    private void showLongImageTip() {
        // Shown only once, the same way as the random tip.
        if (!PrefsHelper.getBoolean("tool_tip_recognized_long_image_first", true)) {
            return;
        }
        PrefsHelper.setBoolean("tool_tip_recognized_long_image_first", Boolean.valueOf(false));
        longImageTipLayout.setVisibility(View.VISIBLE);
        // 属性动画上下弹跳
        float top = cropImageView.getTranslationY();
        // The animation bounces from the current offset to an absolute -20 px and back. With
        // INFINITE repeats it keeps running until something cancels it.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(
            cropImageView, "translationY", top, -20, top);
        objectAnimator.setDuration(1000);
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
        objectAnimator.start();
        activityHandler.sendEmptyMessageDelayed(10002, 3000);
    }

    public static boolean isWatermarked(ImageCropperAndRecognizeActivity activity) {
        return activity.isWatermarked;
    }

    private void showWatermarkDialog() {
        View view = View.inflate(ImageCropperAndRecognizeActivity.this, R.layout.ui_id_card_watermark, null);
        EditText item_watermark = view.findViewById(R.id.item_watermark);
        // Pre-fills the field with cropPath when it is not blank.
        if (!AppUtils.isBlank(cropPath)) {
            item_watermark.setText(cropPath);
        }

        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        // The dialog can close only through its two buttons, so one of the handlers below always
        // sends message 1001.
        confirmDialog.setOutsideCancelable(false);
        confirmDialog.setTitle(getString(R.string.id_card_watermark));
        confirmDialog.setView(view);
        confirmDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String wm = item_watermark.getText().toString();
                // Blank text means no watermark. In that case the ID-card flow starts instead, but
                // only if an image path is set.
                if (!AppUtils.isBlank(wm)) { // 添加水印
                    TextWatermark watermark = new TextWatermark(wm)
                        .setAlpha(0.5)
                        .setSpacing(0.5)
                        .setColor(getResources().getColor(R.color.color_gray_main_a9))
                        .setGapSize(150)
                        .setAngle(30.0)
                        .setFontSize(14.0);
                    Bitmap bitmap = WatermarkHelper.from(ImageCropperAndRecognizeActivity.this, getBitmap2(ImageCropperAndRecognizeActivity.this))
                        .setTiled(true)
                        .setWatermark(watermark)
                        .prepare()
                        .build();
                    getFreehandView(ImageCropperAndRecognizeActivity.this).setImage(ImageSource.bitmap(bitmap));
                } else { // 不加水印
                    if (!AppUtils.isBlank(getImagePath(ImageCropperAndRecognizeActivity.this))) {
                        runIdCardFlow(ImageCropperAndRecognizeActivity.this);
                    }
                }
                // This runs in both branches, including when the text is blank.
                setFilePath(ImageCropperAndRecognizeActivity.this, wm);
                dialog.dismiss();

                hideSoftInput();
                getActivityHandler(ImageCropperAndRecognizeActivity.this).sendEmptyMessageDelayed(1001, 100L);
            }
        });
        // Cancel leaves the image unchanged but schedules the same follow-up message as accept.
        confirmDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                hideSoftInput();
                getActivityHandler(ImageCropperAndRecognizeActivity.this).sendEmptyMessageDelayed(1001, 100L);
            }
        });
        confirmDialog.show();
        // Dialogs block the soft keyboard by default. Clearing this flag lets the watermark
        // EditText receive input.
        confirmDialog.getDialogWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    public static LinearLayout getToolsLayout(ImageCropperAndRecognizeActivity activity) {
        return activity.actionLayout;
    }

    public static boolean isRecognized(ImageCropperAndRecognizeActivity activity) {
        return activity.isRecognized;
    }

    private void updateRecognizeButton() {
        // The button background follows the current isLongImage mode.
        if (!isLongImage) {
            cropPaperView.setBackgroundResource(R.drawable.ic_recognize_cilibian);
        } else {
            cropPaperView.setBackgroundResource(R.drawable.ic_recognize_kuosan);
        }
    }

    public static ImageView getImageView(ImageCropperAndRecognizeActivity activity) {
        return activity.imageProgress;
    }

    public static RelativeLayout getBottomLayout2(ImageCropperAndRecognizeActivity activity) {
        return activity.bottomLayout;
    }

    public static CropImageView getCropImageView(ImageCropperAndRecognizeActivity activity) {
        return activity.cropImageView2;
    }

    /**
     * Recomputes the crop corners so they fit the displayed bitmap. It does nothing until
     * cropImageView2 holds a bitmap, and it expects cropPoints to hold four points.
     */
    private void restoreCropPoints() {
        CropImageView cropImageView = cropImageView2;
        if (cropImageView == null || cropImageView.getBitmap() == null) {
            return;
        }
        // 按图片与显示位图的宽度比例换算裁剪点
        int tempWidth;
        // Once a cached file exists, its own dimensions are used, so the rotation count below is
        // ignored.
        boolean rotate = !AppUtils.isBlank(cachedPath) && new File(cachedPath).exists();
        // Counts quarter turns. For example, angle 270 gives 3 and angle 450 gives 1. An odd count
        // means the width and height of the source file are swapped on screen.
        int degrees = angle % 360 / 90;
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // Reads only the image size and decodes no pixels. If decoding fails, outWidth and
        // outHeight stay -1, so the default points are used below.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(rotate ? cachedPath : filePath, bmOptions);
        if (rotate) {
            tempWidth = bmOptions.outWidth;
        } else if (degrees % 2 == 0) {
            tempWidth = bmOptions.outWidth;
        } else {
            tempWidth = bmOptions.outHeight;
        }
        int targetWidth = cropImageView2.getBitmap().getWidth();
        Logger.log(TAG, "bmOptions : " + bmOptions.outWidth + " , " + bmOptions.outHeight + " , " + cropImageView2.getBitmap().getWidth() + " , " + cropImageView2.getBitmap().getHeight());
        Logger.log(TAG, "tempWidthInt : " + tempWidth + " , " + targetWidth);
        // Scales down only when the source is wider than the displayed bitmap. For example, 3000 /
        // 1000 gives a rate of 3.0, so the point (1500, 900) becomes (500, 300).
        if (tempWidth > targetWidth) {
            float rate = tempWidth * 1.0f / targetWidth;
            Point[] newPoints = new Point[]{
                new Point(Math.round(cropPoints[0].x / rate), Math.round(cropPoints[0].y / rate)),
                new Point(Math.round(cropPoints[1].x / rate), Math.round(cropPoints[1].y / rate)),
                new Point(Math.round(cropPoints[2].x / rate), Math.round(cropPoints[2].y / rate)),
                new Point(Math.round(cropPoints[3].x / rate), Math.round(cropPoints[3].y / rate))
            };
            cropImageView2.setCropPoints(copyPoints(newPoints));
        } else {
            // The displayed bitmap is not smaller than the source, so the stored points are used
            // unscaled.
            cropImageView2.setCropPoints(getDefaultCropPoints());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the popup is open, the first touch only closes it. Returning false keeps that
        // touch from reaching the views underneath.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        initWeiboSdk();
    }

    public static String getRecognizeTitle(ImageCropperAndRecognizeActivity activity) {
        return activity.errorMessage;
    }

    public static int getMode(ImageCropperAndRecognizeActivity activity) {
        return activity.exportType;
    }

    public static RelativeLayout getTopLayout(ImageCropperAndRecognizeActivity activity) {
        return activity.loadingLayout;
    }

    public static boolean isLoading(ImageCropperAndRecognizeActivity activity) {
        return activity.loading;
    }

    public static void triggerRecognition(ImageCropperAndRecognizeActivity activity) {
        activity.shareImageToWechat();
    }
}
