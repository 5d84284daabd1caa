package com.melvivo.baimiao.ui;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import cc.prirelia.camera.document.DocumentDetector;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import me.pqpo.smartcropperlib.SmartCropper;
import me.pqpo.smartcropperlib.view.CropImageView;
import unnamed.BitmapOrientationUtils;
import unnamed.Logger;
import unnamed.AppUtils;
import unnamed.OcrEngineSelector;

/**
 * 图片裁剪 & 识别界面
 */
public class ImageCropperAndRecognizeActivity extends BaseActivity implements
        View.OnClickListener,
        DocumentDetector.b {

    // Views
    public LinearLayout actionLayout;

    /**
     * Saves the original image as a JPEG in the "recognize" cache and shows it.
     */
    public static class RecognizeTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity is held weakly so a running task does not keep it alive. Each step stops
         * early once it has been collected.
         */
        public ImageItem imageItem;
        public WeakReference<ImageCropperAndRecognizeActivity> activityRef;

        public RecognizeTask(ImageCropperAndRecognizeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            final ImageCropperAndRecognizeActivity activity = activityRef.get();
            if (activity == null) return false;
            // The constructor never sets imageItem, so the current item is used unless the public
            // field was set before execute.
            if (imageItem == null) {
                imageItem = getCurrentItem(activity);
            }
            String outputPath = BitmapOrientationUtils.getCacheFilePath(activity, "recognize");
            Bitmap bitmapOriginal = OcrEngineSelector
                    .getInstance(activity)
                    .loadBitmap(getOriginalPath(activity));
            // A source that cannot be decoded is reported as failure, which shows the error in
            // onPostExecute.
            if (bitmapOriginal == null) {
                return false;
            }
            try {
                // These sizes are provisional. onPostExecute reads them again from the written
                // file.
                imageItem.croppedWidth = bitmapOriginal.getWidth();
                imageItem.croppedHeight = bitmapOriginal.getHeight();
                FileOutputStream fos = new FileOutputStream(outputPath);
                // The original is written at full JPEG quality. Filtered output is written at 80
                // and crops at 100.
                bitmapOriginal.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                bitmapOriginal.recycle();
                fos.close();
                // The path fields change only after the file is fully written and closed. A failed
                // write leaves the item's previous cropped path in place.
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
                    getTopLayout(activity).setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onPostExecute(Boolean success) {
            Logger.debug(getLogTag(), "onPostExecute");
            final ImageCropperAndRecognizeActivity activity = activityRef.get();
            if (activity == null) return;
            if (success) {
                // A bounds-only decode reads the saved file's size without allocating pixels. The
                // width and height read here replace the values taken from the bitmap in
                // doInBackground.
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
                getTopLayout(activity).setVisibility(View.GONE);
                setImageItem(activity, imageItem);
                showItem(activity, imageItem);
            } else {
                // On failure the loading layout is hidden before the error is shown, so the screen
                // is not left blocked.
                getTopLayout(activity).setVisibility(View.GONE);
                showRecognizeError(activity, R.string.detect_color_fail);
            }
        }
    }

    /**
     * The handler holds the activity weakly, so queued messages do not keep a finished activity
     * alive. Messages that arrive after it is gone are dropped.
     */
    public static class ActivityHandler extends Handler {
        public final WeakReference<ImageCropperAndRecognizeActivity> activityRef;

        public ActivityHandler(ImageCropperAndRecognizeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ImageCropperAndRecognizeActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // 1001 starts the delayed recognize step. 10002 hides the loading layout. Any
                    // other code is ignored.
                    case 1001:
                        activity.handleRecognizeDelay();
                        break;
                    case 10002:
                        getLoadingLayout(activity).setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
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
        /**
         * The points are copied from the item at construction. Later changes to
         * imageItem.detectPoints do not affect a task that is already built.
         */
        public Point[] detectPoints;
        public int colorFilter;
        public boolean skipProcessing = false;
        public String outputPath;
        public boolean noCrop = false;
        public int position;
        public boolean keepLoading = false;

        public DocOptimizeTask(ImageCropperAndRecognizeActivity activity, ImageItem imageItem, int position, int colorFilter, boolean keepLoading) {
            activityRef = new WeakReference<>(activity);
            this.imageItem = imageItem;
            this.position = position;
            this.colorFilter = colorFilter;
            this.detectPoints = imageItem.detectPoints;
            this.keepLoading = keepLoading;
        }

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
                    getTopLayout(activity).setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public Boolean doInBackground(Void... params) {
            final ImageCropperAndRecognizeActivity activity = activityRef.get();
            if (activity == null) return false;
            // imageItem is null only for tasks built with the two-argument constructor. Those
            // tasks take the item and its points from the activity.
            if (imageItem == null) {
                imageItem = getCurrentItem(activity);
                detectPoints = getDetectedPoints(activity);
            }
            // With no filter and no detected points, nothing is decoded or written. The cropped
            // fields are cleared and the task still reports success.
            if (colorFilter == 0 && detectPoints == null) {
                skipProcessing = true;
            }
            if (!skipProcessing) {
                // Filtered images are written to the "camera" cache, apart from the "recognize"
                // copies.
                outputPath = BitmapOrientationUtils.getCacheFilePath(activity, "camera");
                if (AppUtils.isBlank(imageItem.croppedPath) || !new File(imageItem.croppedPath).exists()) {
                    // The base path is set only while it is blank. Each new filter then reads from
                    // that same base rather than from the last filtered output, which is written
                    // to croppedPath. CropTask clears the base after a new crop, so the next
                    // filter starts from that crop.
                    if (AppUtils.isBlank(imageItem.colorFilterBasePath)) {
                        imageItem.colorFilterBasePath = getOriginalPath(activity);
                    }
                    // With no usable cropped file, the filter starts from the original image path.
                    croppedBitmapRef = new WeakReference<>(SmartCropper.docOptimization(imageItem.colorFilterBasePath,
                            colorFilter, true,
                            colorFilter != 0 && isSaved(activity) ? 1 : 0));
                } else {
                    // With a cropped file on disk, the filter starts from that crop.
                    if (AppUtils.isBlank(imageItem.colorFilterBasePath)) {
                        imageItem.colorFilterBasePath = imageItem.croppedPath;
                    }
                    croppedBitmapRef = new WeakReference<>(SmartCropper.docOptimization(imageItem.colorFilterBasePath,
                            colorFilter, true,
                            colorFilter != 0 && isSaved(activity) ? 1 : 0));
                }
            }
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
                imageItem.colorFilter = colorFilter;
                // In watermarked mode the loading layout stays visible after the first image,
                // unless keepLoading is set, so it stays up while the flow continues.
                if (!isWatermarked(activity) || position == 1 || keepLoading)
                    getTopLayout(activity).setVisibility(View.GONE);
                setOptimizing(activity, false);
                if (!isWatermarked(activity)) {
                    showItem(activity, imageItem);
                }
            } else {
                setOptimizing(activity, false);
                getTopLayout(activity).setVisibility(View.GONE);
                showOptimizeError(activity, R.string.detect_color_fail);
            }
            // Watermarked results go into the image list at this task's position. Only the second
            // image, or a task with keepLoading, moves the id-card flow on.
            if (!isWatermarked(activity)) {
                setImageItem(activity, imageItem);
            } else {
                getImages(activity).set(position, imageItem);
                if (position == 1 || keepLoading) {
                    runIdCardFlow(activity);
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
            getTopLayout(activityRef.get()).setVisibility(View.VISIBLE);
            getImageOriginal(activityRef.get()).setEnabled(false);
            getImageStep3(activityRef.get()).setEnabled(false);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            final ImageCropperAndRecognizeActivity activity = activityRef.get();
            if (activity == null) return false;
            // In watermarked mode the list holds two images. A pending crop targets index 0,
            // otherwise index 1. The same index rule is used when the result is stored back.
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
            // Files go to the external "recognize" directory when storage is mounted and that
            // directory is available. Otherwise they go to the internal cache directory.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File externalFilesDir = MainApplication.getInstance().getExternalFilesDir("recognize");
                imageFolder = externalFilesDir != null
                        ? externalFilesDir.getAbsolutePath() + File.separator
                        : MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
            } else {
                imageFolder = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
            }
            // The file name comes from the current time, so each crop gets a new file and earlier
            // crops are not overwritten.
            String imageNameSuffix = AppUtils.formatImageFileName(System.currentTimeMillis());
            String imagePath = imageFolder + imageNameSuffix
                    + ".jpg";
            // A crop starts from the existing cropped file when there is one, so repeated crops
            // narrow the last result. Otherwise it starts from the original.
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
            if (isValidPic || (getRetryCount(activity) % 360) / 90 % 2 == 0) {
                tempHeightInt = bmOptions.outHeight;
            } else {
                tempHeightInt = bmOptions.outWidth;
            }
            Logger.debug(getLogTag(), "bmOptions : " + bmOptions.outWidth + " , " + bmOptions.outHeight);
            Logger.debug(getLogTag(), "tempWidthInt : " + tempWidthInt + " , " + tempHeightInt);

            int tempWidthInt2 = cropViewRef.get().getBitmap().getWidth();
            Logger.debug(getLogTag(), "tempWidthInt2 : " + tempWidthInt + " , " + tempWidthInt2);
            // The crop view holds a smaller copy of the image. When the source file is wider, the
            // view's points are scaled up to source pixels before cropping. For example, a 4000 px
            // source with a 1000 px view bitmap gives a factor of 4.0, so the point (250, 100)
            // becomes (1000, 400).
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

                croppedBitmapRef = new WeakReference<>(SmartCropper.crop(isValidPic
                        ? getCroppedPath(activity)
                        : getOriginalPath(activity),
                        cropPoints, 0, true, 0,
                        isWatermarked(activity)
                                ? 800
                                : 3000));
                // The stored points are in source pixels, so a later crop can apply them directly
                // to the full image.
                applyCropPoints(activity, cropPoints);
            } else {
                // The source is no wider than the view bitmap, so the view crops its own bitmap
                // and its points are stored unscaled.
                croppedBitmapRef = new WeakReference<>(cropViewRef.get().crop(0, true, isWatermarked(activity)
                        ? 800
                        : 3000));
                applyCropPoints(activity, cropViewRef.get().getCropPoints());
            }

            if (croppedBitmapRef.get() == null) return false;

            imageItem.croppedWidth = croppedBitmapRef.get().getWidth();
            imageItem.croppedHeight = croppedBitmapRef.get().getHeight();

            try {
                FileOutputStream fos = new FileOutputStream(imagePath);
                if (croppedBitmapRef.get() == null) return false;
                croppedBitmapRef.get().compress(Bitmap.CompressFormat.JPEG, 100, fos);
                croppedBitmapRef.get().recycle();
                fos.close();
                imageItem.croppedPath = imagePath;
                // croppedName lacks the ".jpg" extension here. onPostExecute replaces it with the
                // full file name.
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
            setRecognizeCount(activity, getRetryCount(activity));
            if (success) {
                // Unlike the other tasks, this path does not check that the file exists, because
                // doInBackground reports success only after writing it.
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
                // Clearing the base makes the next DocOptimizeTask use this new crop as its source
                // instead of an older base.
                imageItem.colorFilterBasePath = "";
                Logger.debug(getLogTag(), "imageItemIntent : " + imageItem.toString());
                getImageOriginal(activity).setEnabled(true);
                getImageStep3(activity).setEnabled(true);
                if (isWatermarked(activity)) {
                    setOriginalPath(activity, null);
                }
                // The switch back to crop mode runs 300 ms later on the main thread, after the
                // fields below are updated.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switchCropMode(activity, true);
                    }
                }, 300);
                setCropEditing(activity, false);
                // Once a cropped path exists, the original path is dropped.
                if (!AppUtils.isBlank(getCroppedPath(activity))) {
                    setOriginalPath(activity, null);
                }
                // A filter chosen earlier is applied again to the new crop. In watermarked mode
                // the task is built with keepLoading set, so it hides the loading layout itself
                // and continues the id-card flow after filtering.
                if (imageItem.colorFilter != 0) {
                    setOptimizing(activity, true);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getTopLayout(activity).setVisibility(View.VISIBLE);
                            if (isWatermarked(activity)) {
                                setDetectTask(activity,
                                        new DocOptimizeTask(activity,
                                                getImageItem(CropTask.this),
                                                !isCropPending(activity)
                                                        ? 1 : 0,
                                                getImageItem(CropTask.this).colorFilter,
                                                true));
                            } else {
                                // The two-argument constructor leaves imageItem null, so
                                // doInBackground takes the current item and the detected points
                                // from the activity.
                                setDetectTask(activity,
                                        new DocOptimizeTask(activity, getImageItem(CropTask.this).colorFilter));
                            }
                            getTaskDetect(activity).execute();
                        }
                    });
                } else {
                    setOptimizing(activity, false);
                    getTopLayout(activity).setVisibility(View.GONE);
                }
                if (!isWatermarked(activity)) {
                    setImageItem(activity, imageItem);
                    showItem(activity, imageItem);
                } else {
                    getImages(activity).set(!isCropPending(activity) ? 1 : 0, imageItem);
                    runIdCardFlow(activity);
                }
            } else {
                // Failure enables the buttons again, because onPreExecute disabled them.
                getTopLayout(activity).setVisibility(View.GONE);
                getImageOriginal(activity).setEnabled(true);
                getImageStep3(activity).setEnabled(true);
                showCropError(activity, R.string.crop_image_fail);
            }
        }
    }
}
