package com.melvivo.baimiao.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import cc.prirelia.camera.document.DocumentDetector;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.MainApplication;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import me.pqpo.smartcropperlib.SmartCropper;
import me.pqpo.smartcropperlib.view.CropImageView;
import unnamed.AppUtils;
import unnamed.EventHub;
import unnamed.ImageUtils;
import unnamed.Logger;
import unnamed.RecognizeStartEvent;

public class ImageCropperAndRecognizeActivity extends BaseActivity implements View.OnClickListener, DocumentDetector.DetectionListener {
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

            // Only when watermarked and the rotate degree is still 0 is the recognize count reset
            // from the retry count, before any rotation is applied.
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
            ImageCropperAndRecognizeActivity.getTopLayout(ImageCropperActivity).setVisibility(View.VISIBLE);

            // With no bitmap shown, this returns with the top layout still visible. doInBackground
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

            // A null result here also goes to the branch in onPostExecute that hides the top
            // layout.
            if (imageCropperAndRecognizeActivity == null || ImageCropperAndRecognizeActivity.getSourceBitmap(imageCropperAndRecognizeActivity) == null)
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
            // Reads only outWidth/outHeight from the original file, without allocating pixels, for
            // the sample-size decision below.
            BitmapFactory.decodeFile(ImageCropperAndRecognizeActivity.getOriginalPath(imageCropperAndRecognizeActivity), bmOptions);

            Logger.debug(getLogTag(), "bmOptions.outWidth : " + bmOptions.outWidth + " , " + ImageCropperAndRecognizeActivity.getSourceBitmap(imageCropperAndRecognizeActivity).getWidth());

             //旋转
            Matrix m = new Matrix();
            // Java's % keeps the sign, so 450 becomes 90 and -90 stays -90, which postRotate
            // treats as counter-clockwise.
            m.postRotate(ImageCropperAndRecognizeActivity.getRotateDegree(imageCropperAndRecognizeActivity) % 360);
            // check memory
            BitmapFactory.Options options = new BitmapFactory.Options();
            int w = bmOptions.outWidth;
            int h = bmOptions.outHeight;
            // Sampling applies only when the shorter side exceeds 3000. A 4000x3000 image has a
            // shorter side of exactly 3000, so it is decoded at full size.
            int decodeLimit = Math.min(w, h);
            if (decodeLimit > 3000) {
                options.inSampleSize =
                        ImageUtils.calculateSampleSize(bmOptions, 3000, 3000);
            }

            options.inJustDecodeBounds = false; //生成图片
            // RGB_565 stores 2 bytes per pixel against 4 for ARGB_8888, halving decode memory at
            // the cost of alpha, which JPEG output does not use.
            options.inPreferredConfig = Bitmap.Config.RGB_565; //设置配置项，直接采样出RGB_565的效果
            try {
                FileInputStream fis = new FileInputStream(new File(ImageCropperAndRecognizeActivity.getOriginalPath(imageCropperAndRecognizeActivity)));
                // 注意：decode之后就会创建 Bitmap对象，按照配置应该是 RGB_565的。
                rotatedBitmap = new WeakReference<>(BitmapFactory.decodeStream(fis, null,options));
            } catch (FileNotFoundException e) {
                rotatedBitmap = new WeakReference<>(BitmapFactory.decodeFile(ImageCropperAndRecognizeActivity.getOriginalPath(imageCropperAndRecognizeActivity), options));
            }

            // A total of 0, 360 or any multiple of 360 skips the extra full-size copy.
            if (ImageCropperAndRecognizeActivity.getRotateDegree(imageCropperAndRecognizeActivity) % 360 != 0) {
                rotatedBitmap = new WeakReference<>(Bitmap.createBitmap(rotatedBitmap.get(), 0, 0,
                        rotatedBitmap.get().getWidth(), rotatedBitmap.get().getHeight(), m, false));
            }

            FileOutputStream fos;
            try {
                fos = new FileOutputStream(ImageCropperAndRecognizeActivity.getCroppedPath(imageCropperAndRecognizeActivity));
                if (rotatedBitmap.get() == null) {
                    return null;
                }

                // The cropped path always receives the rotated image at JPEG quality 100. The
                // bitmap is recycled right after, so nothing below may read rotatedBitmap.
                rotatedBitmap.get().compress(Bitmap.CompressFormat.JPEG, 100, fos);
                // recycle bitmap
                rotatedBitmap.get().recycle();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }


            // The on-screen bitmap already shows every earlier turn, so it is rotated only by this
            // step's 90 degrees. The saved file, by contrast, is rebuilt from the original with
            // the full accumulated angle.
            int matrixRotateDegree = rotateCounterClockwise ? -90 : 90;
            Matrix myMatrix = new Matrix();
            myMatrix.postRotate(matrixRotateDegree);

            resultBitmap =
                    new WeakReference<>(Bitmap.createBitmap(cropViewRef.get().getBitmap(), 0, 0,
                            cropViewRef.get().getBitmap().getWidth(), cropViewRef.get().getBitmap().getHeight(),
                            myMatrix, true));

            return resultBitmap.get();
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
                // Posted so setFullImgCrop runs on a later pass of the view's message queue, after
                // setImageBitmap has been handled.
                cropViewRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        cropViewRef.get().setFullImgCrop();
                        // onPreExecute showed the top layout. This path hides it, except when the
                        // crop is done, where handling passes to resetScanState.
                        if (ImageCropperAndRecognizeActivity.isCropDone(imageCropperAndRecognizeActivity)) {
                            ImageCropperAndRecognizeActivity.resetScanState(imageCropperAndRecognizeActivity);
                        } else {
                            ImageCropperAndRecognizeActivity.getTopLayout(imageCropperAndRecognizeActivity).setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                ImageCropperAndRecognizeActivity.getTopLayout(imageCropperAndRecognizeActivity).setVisibility(View.GONE);
            }

        }
    }

    // detect and get corners of the document.
    public static class DetectCornersTask extends AsyncTask<Void, Void, Void> {
        public WeakReference<ImageCropperAndRecognizeActivity> activityRef;
        public String imagePath; // original image file path.
        public int targetSize; // target image size the detected points are scaled to.

        public Point[][] detectedPoints; //检测的边缘Points的二维数组；

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... v) {
            ImageCropperAndRecognizeActivity activity = activityRef.get();
            //实际检测图片的大小
            Bitmap bitmap = ImageUtils.decodeScaledBitmap(imagePath, 0);

            Logger.debug(getLogTag(), "width : " + bitmap.getWidth() + " , height : " + bitmap.getHeight());
            //实际压缩大小和检测图片大小的比例
            int loadSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
            // Integer division, so the factor is a whole number. A targetSize of 3000 with a
            // shorter side of 1000 gives 3, and every detected point is multiplied by it.
            int scaleFactor = targetSize / loadSize;

            Logger.debug(getLogTag(), "缩放系数：" + scaleFactor);
            // Points come back in the loaded bitmap's coordinates and are scaled in place below
            // into targetSize space.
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
            // While loading, the points are stored and recognition is triggered before the pending
            // flag is cleared. Otherwise they become the crop points and a start event is posted
            // with this image path.
            if (isLoading(activity)) {
                setDetectedPoints(activity, detectedPoints);
                triggerRecognition(activity);

                setPendingDetection(activity, false);
            } else {
                setCropPoints(activity, detectedPoints);

                EventHub.getDefault().post(new RecognizeStartEvent(detectedPoints, imagePath, getCurrentItem(activity).recognizeLanguage, false));
            }
        }

        public DetectCornersTask(ImageCropperAndRecognizeActivity activity, String path, int size) {
            this.activityRef = new WeakReference<>(activity);
            this.imagePath = path;
            this.targetSize = size;
        }
    }

}
