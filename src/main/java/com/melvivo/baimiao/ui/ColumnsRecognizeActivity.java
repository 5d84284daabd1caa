/*
 * Crops one image into its marked column regions, lists the crops in a grid that can be reordered,
 * and, once the crops are recognized, merges their results into one record for the whole image. On
 * the first window focus it reads the column corner points and the source item, shows the image,
 * and starts a chain in which the handler launches one background task per column. Each task
 * advances the shared currentIndex until it passes the last column. Batch recognition is started
 * by posting an event, and each result event recounts the statuses that set the bottom button's
 * label and decide whether merging is allowed. Merging shifts each column's word positions by that
 * column's first corner, saves the combined record to the history store and opens the result
 * screen.
 */
package com.melvivo.baimiao.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.gson.Gson;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.data.ColumnsPointData;
import com.melvivo.baimiao.domain.GeneralResult;
import com.melvivo.baimiao.domain.RecognizeHistoryInfo;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;
import com.melvivo.baimiao.service.BaseService;
import com.melvivo.baimiao.widget.ColumnsView;
import com.melvivo.baimiao.widget.FullyGridLayoutManager;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import me.pqpo.smartcropperlib.SmartCropper;

import unnamed.AppUtils;
import unnamed.ClickUtils;
import unnamed.DensityUtils;
import org.greenrobot.eventbus.EventBus;
import unnamed.GridSpaceDecoration;
import unnamed.HashUtils;
import unnamed.ImageListEvent;
import unnamed.ImageResultHolder;
import unnamed.ImageUtils;
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener;
import unnamed.Logger;
import unnamed.RecognizeHistoryDao;
import unnamed.RecognizeImageAdapter;

/**
 * Serves as the click listener for the bottom button and as the grid's item listener. Its fields
 * are public and are changed by the nested handler and task through weak references.
 */
public class ColumnsRecognizeActivity extends BaseActivity implements View.OnClickListener, RecognizeImageAdapter.OnItemActionListener {

    public static final String TAG = ColumnsRecognizeActivity.class.getSimpleName();

    /**
     * Number of crops expected to reach a final status, rebuilt in updateRecognizeStatus as the
     * item count minus the long images that have no success status yet.
     */
    public int pendingCount;
    /**
     * Theme mode seen at creation; onResume compares the current mode with it and recreates the
     * screen when they differ.
     */
    public int orientation;

    public SwipeRecyclerView recyclerView;
    public ColumnsView photoView;
    public FrameLayout multiSelectLayout;
    public TextView multiSelectText;

    /**
     * Makes the setup in onWindowFocusChanged run only once per instance.
     */
    public boolean started = false;
    public boolean fromCamera = false;
    /**
     * True from the first crop task's onPreExecute until showCroppedColumns; while true, a
     * finished image load does not dismiss the loading dialog.
     */
    public boolean cropping = false;
    /**
     * True between startBatchRecognize and the moment the status counts add up; result events are
     * ignored while it is false.
     */
    public boolean batchRunning = false;
    /**
     * When true, the bottom button merges results instead of starting a batch.
     */
    public boolean readyToSubmit = false;

    /**
     * Source item from the launching intent; its language goes to each crop and its paths and
     * sizes go to the merged record.
     */
    public ImageItem imageItem;

    /**
     * File that is displayed and cropped: the cropped copy if it exists, otherwise the origin
     * path, or the plain path when origin is blank. loadImage sets it before any crop task reads
     * it.
     */
    public String currentImagePath;

    public GeneralResult generalResult;

    /**
     * One corner array per column from the shared ColumnsPointData holder. A crop needs exactly
     * four points, and the merge uses element 0 as the column's offset in the full image.
     */
    public Point[][] columnsPoints;

    public RecognizeHistoryItem historyItem;
    public RecognizeHistoryInfo historyInfo;
    /**
     * Maps each history record's full image key to its status; cleared and refilled on every
     * recount.
     */
    public HashMap<String, Integer> statusMap = new HashMap<>();

    public RecognizeImageAdapter adapter;
    /**
     * Crops in grid order; dragging, deleting and returns from the cropper change it in place.
     */
    public ArrayList<ImageItem> imageItems = new ArrayList<>();

    /**
     * Column that the next crop task works on; reset to 0 when the chain starts and advanced by
     * onPostExecute.
     */
    public int currentIndex = 0;
    public static final int REQUEST_CROP = 101;
    public static final int MSG_RECOGNIZE_NEXT = 1002;
    /**
     * Built together with the activity, so its messages run on the looper of the thread that built
     * it.
     */
    public final RecognizeHandler handler = new RecognizeHandler(this);

    /**
     * Starts a RecognizeTask for each MSG_RECOGNIZE_NEXT, but only while the activity is still
     * reachable through the weak reference.
     */
    public static class RecognizeHandler extends Handler {
        public final WeakReference<ColumnsRecognizeActivity> activityRef;

        public RecognizeHandler(ColumnsRecognizeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ColumnsRecognizeActivity activity = activityRef.get();
            if (activity != null) {
                if (msg.what == MSG_RECOGNIZE_NEXT) {
                    // A new task is built each time because an AsyncTask instance can be executed
                    // only once.
                    new RecognizeTask(activity).execute();
                }
            }
        }
    }

    /**
     * Crops a single column. onPreExecute picks the output path, doInBackground crops and writes
     * the JPEG, and onPostExecute records the crop and queues the next column, so the columns run
     * strictly one after another.
     */
    public static class RecognizeTask extends AsyncTask<Void, Void, Integer> {

        public Point[] columnPoints;
        public long startTime = 0;
        /**
         * Built in onPreExecute from the start time and column index, for example
         * "<dir><millis>_2.jpg" for column 2.
         */
        public String savePath;
        public String saveDir;

        public WeakReference<ColumnsRecognizeActivity> activityRef;
        /**
         * Held weakly, so the task itself does not keep the cropped bitmap alive.
         */
        public WeakReference<Bitmap> croppedRef;

        public RecognizeTask(ColumnsRecognizeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public Integer doInBackground(Void... params) {
            ColumnsRecognizeActivity activity = activityRef.get();
            if (activity == null) {
                return 0;
            }
            // Running past the last column returns 0, and onPostExecute reads that as the end of
            // the chain.
            if (activity.currentIndex >= activity.columnsPoints.length) {
                return 0;
            }
            columnPoints = activity.columnsPoints[activity.currentIndex];
            // A column with any number of corners other than four is handled as a failed crop and
            // skipped.
            if (columnPoints.length != 4) {
                return 0;
            }
            // Crops from the file at currentImagePath, not from the displayed view.
            Bitmap cropped = SmartCropper.crop(activity.currentImagePath, columnPoints, 0, false);
            croppedRef = new WeakReference<>(cropped);
            if (cropped == null) {
                return 0;
            }
            OutputStream fos = null;
            try {
                File savedFile = new File(savePath);
                if (!savedFile.exists()) {
                    savedFile.createNewFile();
                }
                fos = new FileOutputStream(savedFile);
                // Quality 100 is the highest JPEG quality Bitmap.compress accepts.
                cropped.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (FileNotFoundException e) {
                // Any write failure returns 0, so the column is skipped like a failed crop; the
                // finally block still closes the stream.
                return 0;
            } catch (IOException e) {
                return 0;
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Throwable e) {
                    //ignored
                }
            }
            return 1;
        }

        @Override
        public void onPreExecute() {
            ColumnsRecognizeActivity activity = activityRef.get();
            activity.showLoading();
            activity.cropping = true;
            startTime = System.currentTimeMillis();
            // Uses the app's external "recognize" folder when storage is mounted and that folder
            // is available, otherwise the internal cache folder.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File cropDir = MainApplication.getInstance().getExternalFilesDir("recognize");
                if (cropDir != null) {
                    saveDir = cropDir.getAbsolutePath() + File.separator;
                } else {
                    saveDir = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
                }
            } else {
                saveDir = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
            }
            // The column index is the last number in the file name, which lets the merge match the
            // crop back to its column.
            savePath = saveDir + startTime + "_" + activity.currentIndex + ".jpg";
        }

        @Override
        public void onPostExecute(Integer result) {
            ColumnsRecognizeActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (result == 0) {
                // Result 0 means either a failed column or the end of the chain, and currentIndex
                // tells them apart. With three columns, indexes 0, 1 and 2 each move on, then
                // index 3 returns 0 and, since 3 is not below 3, the grid is shown.
                if (activity.currentIndex < activity.columnsPoints.length) {
                    Logger.info(TAG, "发生错误，继续处理。。。");
                    // A failed column posts an empty result holder and moves on without adding a
                    // crop.
                    EventBus.getDefault().post(new ImageResultHolder(null, null));
                    activity.currentIndex += 1;
                    activity.handler.sendEmptyMessage(MSG_RECOGNIZE_NEXT);
                } else {
                    Logger.info(TAG, "处理完毕。。。");
                    activity.showCroppedColumns();
                }
            } else {
                File savedFile = new File(savePath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the bounds are decoded, so the size is read without loading pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(savedFile.getAbsolutePath(), options);
                int width = options.outWidth;
                int height = options.outHeight;
                ImageItem image = new ImageItem();
                image.size = savedFile.length();
                image.width = width;
                image.height = height;
                image.name = AppUtils.getLastPathSegment(savePath);
                image.path = savePath;
                image.mimeType = AppUtils.getFileExtension(image.path);
                image.addTime = System.currentTimeMillis() / 1000;
                // A crop from a CN_EN source is set to AUTO; any other language is copied
                // unchanged.
                if (activity.imageItem.recognizeLanguage == ImageItem.LANGUAGE.CN_EN) {
                    image.recognizeLanguage = ImageItem.LANGUAGE.AUTO;
                } else {
                    image.recognizeLanguage = activity.imageItem.recognizeLanguage;
                }
                // The crop is flagged as a long image item and carries no origin or cropped data,
                // so its path is the only file for it.
                image.isLongImageItem = true;
                image.originName = null;
                image.originPath = null;
                image.originSize = 0;
                image.originWidth = 0;
                image.originHeight = 0;
                image.originSize = 0;
                image.croppedName = null;
                image.croppedPath = null;
                image.croppedSize = 0;
                image.croppedWidth = 0;
                image.croppedHeight = 0;
                activity.imageItems.add(image);
                // After a success this test always holds, because doInBackground returns 1 only
                // for an index below the length; the chain therefore always ends through the
                // result-0 branch.
                if (activity.currentIndex < activity.columnsPoints.length) {
                    activity.currentIndex += 1;
                    activity.handler.sendEmptyMessage(MSG_RECOGNIZE_NEXT);
                } else {
                    activity.showCroppedColumns();
                }
            }
        }
    }

    /**
     * Clearing the list and resetting the index makes the chain start from column 0 with no
     * earlier crops.
     */
    private void startCroppingColumns() {
        imageItems.clear();
        currentIndex = 0;
        handler.sendEmptyMessage(MSG_RECOGNIZE_NEXT);
    }

    /**
     * Ends the crop chain. It builds a fresh adapter over the crops in a three-column grid with 6
     * dp spacing, hides the photo, then loads the history status for the crops.
     */
    private void showCroppedColumns() {
        cropping = false;
        dismissLoadingDialog();
        adapter = new RecognizeImageAdapter(this, imageItems);
        adapter.setListener(this);
        recyclerView.setLayoutManager(new FullyGridLayoutManager(this, 3));
        recyclerView.addItemDecoration(new GridSpaceDecoration(3, AppUtils.dpToPx(this, 6.0f), true));
        recyclerView.setAdapter(adapter);
        // Tells the list that the data is not empty and that there is nothing more to load.
        recyclerView.loadMoreFinish(false, false);
        setPhotoVisible(false);
        refreshRecognizeHistory();
    }

    /**
     * updateRecognizeStatus reads historyInfo, so the query must run first.
     */
    private void refreshRecognizeHistory() {
        historyInfo = RecognizeHistoryDao.getInstance(this).queryByImages(imageItems);
        if (adapter != null) {
            adapter.applyRecognizeHistory(historyInfo);
        }
        updateRecognizeStatus();
    }

    /**
     * Runs on the main thread between showLoading and dismissLoadingDialog. It first saves a
     * status-1 record for the full image, then adds the words of every crop that has a status-2
     * history with no error code, and finally updates that record and opens the result screen.
     */
    private void mergeColumnResults() {
        showLoading();
        int imagePosition;
        RecognizeHistoryItem historyDb;
        Gson gson = new Gson();
        boolean copyPosition = false;
        // Describes the full source image at scale 1, with its own path also used as the origin.
        ImageItem fullImage = new ImageItem();
        fullImage.width = imageItem.width;
        fullImage.height = imageItem.height;
        fullImage.name = imageItem.name;
        fullImage.path = imageItem.path;
        fullImage.size = imageItem.size;
        fullImage.originWidth = imageItem.width;
        fullImage.originHeight = imageItem.height;
        fullImage.originName = imageItem.name;
        fullImage.originPath = imageItem.path;
        fullImage.originSize = imageItem.size;
        fullImage.addTime = imageItem.addTime;
        fullImage.recognizeLanguage = imageItem.recognizeLanguage;
        fullImage.isLongImageItem = false;
        fullImage.mimeType = "jpeg";
        fullImage.resizeScale = 1.0f;
        // Cropped fields are copied only when the cropped file still exists.
        if (!AppUtils.isBlank(imageItem.croppedPath) && new File(imageItem.croppedPath).exists()) {
            fullImage.croppedSize = imageItem.croppedSize;
            fullImage.croppedWidth = imageItem.croppedWidth;
            fullImage.croppedHeight = imageItem.croppedHeight;
            fullImage.croppedName = imageItem.croppedName;
            fullImage.croppedPath = imageItem.croppedPath;
        }
        Logger.info(TAG, "start add database----------------------");
        // Task id and asset identifier both hash the origin path, and the full image key is that
        // path itself.
        historyItem = new RecognizeHistoryItem();
        historyItem.setTask_id(HashUtils.hash(fullImage.originPath));
        historyItem.setAsset_identifier(HashUtils.hash(fullImage.originPath));
        historyItem.setFull_image_key(fullImage.originPath);
        historyItem.setFrom_extension(false);
        historyItem.setLongImageItem(fullImage.isLongImageItem ? 1 : 0);
        historyItem.setCreateTime(System.currentTimeMillis() / 1000);
        historyItem.setStatus(1);
        historyItem.setCategoryId(0);
        historyItem.setJson_image_string(new Gson().toJson(fullImage));
        historyItem.setScan_type(0);
        RecognizeHistoryDao.getInstance(this).saveItem(historyItem);
        Logger.info(TAG, "end add database----------------------");
        generalResult = null;
        if (generalResult == null) {
            generalResult = new GeneralResult();
            generalResult.setLog_id(System.currentTimeMillis());
            generalResult.setError_code(0);
            generalResult.setDirection(0);
        }
        // Each crop is looked up under its origin path, or under its path when origin is blank,
        // with type 0. A crop is skipped when it has no record, its status is not 2, or its error
        // code is above zero.
        for (int i = 0, iCount = imageItems.size(); i < iCount; i++) {
            String originPath = AppUtils.isBlank(imageItems.get(i).originPath) ? imageItems.get(i).path : imageItems.get(i).originPath;
            // Reads the column index back from the file name's trailing number, which onPreExecute
            // put there.
            imagePosition = AppUtils.parseTrailingNumber(originPath);
            Logger.info(TAG, "imagePosition : " + imagePosition);
            historyDb = RecognizeHistoryDao.getInstance(this).getByKeyAndType(originPath, 0);
            if (historyDb == null || historyDb.getStatus() != 2) {
                continue;
            }
            GeneralResult itemResult = gson.fromJson(historyDb.getJson_result_string(), GeneralResult.class);
            if (itemResult.getError_code() > 0) {
                continue;
            }
            // shift the column's word positions back into full-image coordinates
            Point startPoint = columnsPoints[imagePosition][0];
            // resizeScale from the stored crop item is used to turn result coordinates back into
            // crop pixels.
            ImageItem thumbImage = gson.fromJson(historyDb.getJson_image_string(), ImageItem.class);
            for (GeneralResult.WordsResult wordsResult : itemResult.getWords_result()) {
                for (GeneralResult.VertexesLocation vertexesLocation : wordsResult.getVertexes_location()) {
                    // Example: with resizeScale 0.5, a word at x 40 becomes 80 in crop pixels, and
                    // a column whose first corner is at x 200 puts it at 280.
                    vertexesLocation.setX(startPoint.x + Math.round(vertexesLocation.getX() / thumbImage.resizeScale));
                    vertexesLocation.setY(startPoint.y + Math.round(vertexesLocation.getY() / thumbImage.resizeScale));
                }
            }
            generalResult.getWords_result().addAll(itemResult.getWords_result());
            copyPosition = true;
        }
        historyItem.setJson_result_string(new Gson().toJson(generalResult));
        // Status 2 when at least one column added words, otherwise 3.
        historyItem.setStatus(copyPosition ? 2 : 3);
        historyItem.setModified_result_string(AppUtils.joinOcrResultText(generalResult, fullImage));
        RecognizeHistoryDao.getInstance(this).updateItem(historyItem);
        // Read back from the stored JSON, so the result screen gets the same item that was saved.
        ImageItem imageItem = gson.fromJson(historyItem.getJson_image_string(), ImageItem.class);
        dismissLoadingDialog();
        Intent intent = new Intent(this, RecognizeResult.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("recognizeImageItem", imageItem);
        bundle.putString("recognizeResultSelected", historyItem.getModified_result_string());
        bundle.putString("recognizeResult", historyItem.getJson_result_string());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The corner points come from a process-wide singleton, not from the intent; the loops only
     * log them.
     */
    private void readIntentData() {
        fromCamera = getIntent().getBooleanExtra("fromCamera", false);
        imageItem = (ImageItem) getIntent().getSerializableExtra("imageItem");
        columnsPoints = ColumnsPointData.getSingletonObject().getColumnsPoints();

        Logger.info(TAG, "imageItemIntent : " + imageItem.toString());
        for (int i = 0, iCount = columnsPoints.length; i < iCount; i++) {
            Point[] columnPoint = columnsPoints[i];
            for (int j = 0, jCount = columnPoint.length; j < jCount; j++) {
                Logger.info(TAG, "point[" + i + "] [" + j + "] = " + columnPoint[j].toString());
            }
        }
    }

    /**
     * Turns off dragging and shows status in the adapter while recognition runs. It then posts the
     * crops in an ImageListEvent, and progress comes back through handleRecognizeResultEvent.
     */
    private void startBatchRecognize() {
        recyclerView.setLongPressDragEnabled(false);
        readyToSubmit = false;
        batchRunning = true;
        if (adapter != null) {
            adapter.updateVisibility(true);
        }
        updateRecognizeStatus();
        EventBus.getDefault().post(new ImageListEvent(imageItems, true));
    }

    /**
     * Counts status 2 as success and status 3 as failure across the history records, then sets
     * pendingCount and compares the two. Example: four crops, one of them long and not yet
     * successful, give a pendingCount of 3; two successes and one failure make 3, so merging is
     * enabled.
     */
    private void updateRecognizeStatus() {
        statusMap.clear();
        int successCount = 0;
        int failCount = 0;
        for (RecognizeHistoryItem history : historyInfo.getItems()) {
            statusMap.put(history.getFull_image_key(), history.getStatus());
            if (history.getStatus() == 2) {
                successCount++;
            } else if (history.getStatus() == 3) {
                failCount++;
            }
        }
        pendingCount = imageItems.size();
        for (ImageItem item : imageItems) {
            // && binds tighter than ||, so either the path or the origin path having status 2
            // skips the item.
            if (statusMap.containsKey(item.path) && statusMap.get(item.path) == 2
                    || statusMap.containsKey(item.originPath) && statusMap.get(item.originPath) == 2) {
                continue;
            }
            // Missing sizes are filled in from decoded bounds, using path when origin is blank and
            // the origin file otherwise.
            if (AppUtils.isBlank(item.originPath) && (item.width == 0 || item.height == 0)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(item.path, options);
                item.width = options.outWidth;
                item.height = options.outHeight;
            } else {
                if (item.originWidth == 0 || item.originHeight == 0) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(item.originPath, options);
                    item.originWidth = options.outWidth;
                    item.originHeight = options.outHeight;
                }
            }
            // Long images are taken out of the expected count.
            if (ImageUtils.isLongImage(AppUtils.isBlank(item.originPath) ? item.width : item.originWidth, AppUtils.isBlank(item.originPath) ? item.height : item.originHeight)) {
                pendingCount--;
            }
        }
        if (failCount + successCount == pendingCount) {
            batchRunning = false;
            readyToSubmit = true;
            recyclerView.setLongPressDragEnabled(true);
            multiSelectLayout.setEnabled(true);
            multiSelectText.setText(R.string.multi_recognized_tip);
            multiSelectText.setTextColor(getResources().getColor(R.color.colorPrimary_light));
            multiSelectText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_rec_piliang_totext_icon, 0, 0, 0);
        } else {
            readyToSubmit = false;
            if (batchRunning) {
                multiSelectLayout.setEnabled(false);
                // Shows progress as successes out of pendingCount, for example 2 of 3.
                multiSelectText.setText(String.format(getString(R.string.multi_recognizing_tip), successCount, pendingCount));
                multiSelectText.setTextColor(getResources().getColor(R.color.text_gray_70));
                multiSelectText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                multiSelectLayout.setEnabled(true);
                multiSelectText.setText(R.string.multi_recognize_start);
                multiSelectText.setTextColor(getResources().getColor(R.color.colorPrimary_light));
                multiSelectText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_rec_piliang_beginrec_icon, 0, 0, 0);
            }
        }
    }

    @Override
    public void initActionBar() {
        super.initActionBar();
        getActionBarCompat().setHomeButtonEnabled(true);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setDisplayShowCustomEnabled(false);
        getActionBarCompat().setTitle(R.string.columns_recognize_title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the return from the cropper opened in onItemClick.
        if (requestCode == REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            ImageItem imageItemIntent = (ImageItem) data.getSerializableExtra("imageItem");
            Logger.info(TAG, "imageItemIntent : " + imageItemIntent);
            for (int i = 0, iCount = imageItems.size(); i < iCount; i++) {
                ImageItem item = imageItems.get(i);
                // The returned item replaces the first crop whose path matches its origin path or
                // its path.
                if (item.path.equals(imageItemIntent.originPath) || item.path.equals(imageItemIntent.path)) {
                    imageItems.set(i, imageItemIntent);
                    break;
                }
            }
            adapter.setItems(imageItems);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Taps that come too quickly after the last one are dropped.
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (id == R.id.multi_select_fl) {
            if (readyToSubmit) {
                mergeColumnResults();
            } else {
                // && binds tighter than ||. The purchase broadcast is sent when there is no user
                // info, or when the remaining batch count is at most 0 and is not -100; a value of
                // -100 skips the count check.
                if (app.getUserInfo() == null || app.getUserInfo().getRecognize().getRemainBatch() != -100
                        && app.getUserInfo().getRecognize().getRemainBatch() <= 0) {
                    Intent intent = new Intent();
                    intent.setAction("com.melvivo.baimiao.logindialog.vip");
                    intent.putExtra("type", 110002);
                    sendBroadcast(intent);
                } else {
                    startBatchRecognize();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        pendingRefresh = true;
        super.onCreate(savedInstanceState);
        // Registers this screen with BaseService under its class name.
        BaseService.register(this, TAG);
        setContentView(R.layout.activity_columns_recognize);
        orientation = getThemeMode();
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLongPressDragEnabled(true);
        recyclerView.setOnItemMoveListener(itemMoveListener);
        photoView = findViewById(R.id.iv_photo_view);
        multiSelectLayout = findViewById(R.id.multi_select_fl);
        multiSelectText = findViewById(R.id.multi_select_text);
        multiSelectLayout.setOnClickListener(this);
        photoView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onReady() {

            }

            @Override
            public void onImageLoaded() {
                // While the crop chain runs, the loading dialog stays up until showCroppedColumns
                // dismisses it.
                if (!cropping) {
                    dismissLoadingDialog();
                }
            }

            @Override
            public void onPreviewLoadError(Exception e) {
                dismissLoadingDialog();
            }

            @Override
            public void onImageLoadError(Exception e) {
                dismissLoadingDialog();
            }

            @Override
            public void onTileLoadError(Exception e) {
                dismissLoadingDialog();
            }

            @Override
            public void onPreviewReleased() {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        int mode = getThemeMode();
        if (mode != orientation) {
            orientation = mode;
            // Night mode is set to follow the system before the screen is rebuilt.
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            recreate();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The started flag makes this run once per activity instance, even though focus can come
        // and go many times. The order matters: readIntentData sets imageItem and columnsPoints,
        // loadImage sets currentImagePath, and only then can the crop chain read them.
        if (hasFocus && !started) {
            showLoading();
            started = true;
            readIntentData();
            loadImage(imageItem);
            startCroppingColumns();
        }
    }

    /**
     * true fades the grid out, shows the photo and redraws the column outlines once the animation
     * ends; false fades the photo out and brings the grid back.
     */
    private void setPhotoVisible(boolean on) {
        Animation animationIn = AnimationUtils.loadAnimation(this, R.anim.scale_animation_in);
        Animation animationOut = AnimationUtils.loadAnimation(this, R.anim.scale_animation_out);
        if (on) {
            recyclerView.startAnimation(animationOut);
            animationOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    recyclerView.setVisibility(View.GONE);
                    // Outlines are drawn at scale 1.0 over the shown image.
                    photoView.setColumnsPoints(columnsPoints, 1.0f);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            photoView.setVisibility(View.VISIBLE);
            photoView.startAnimation(animationIn);
        } else {
            photoView.startAnimation(animationOut);
            animationOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    photoView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.startAnimation(animationIn);
        }
    }

    /**
     * Positions outside the list are ignored; after removing, a new adapter is attached rather
     * than notifying the old one.
     */
    @Override
    public void onItemDelete(View view, ImageItem obj, int order) {
        if (imageItems.size() <= order) {
            return;
        }
        imageItems.remove(order);
        adapter = new RecognizeImageAdapter(this, imageItems);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void handleRecognizeResultEvent(ImageResultHolder holder) {
        super.handleRecognizeResultEvent(holder);
        Logger.info(TAG, "onMessageEvent RecognizeResultEvent... ...");
        if (!batchRunning) {
            Logger.info(TAG, "onMessageEvent scan not start or has finished... ...");
            return;
        }
        refreshRecognizeHistory();
    }

    /**
     * Uses the cropped copy when it exists, otherwise the origin path, or the plain path when
     * origin is blank. Each of the three branches reads the bounds and rotation, sets the image
     * and picks a scale type.
     */
    private void loadImage(ImageItem socialImageItem) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (!AppUtils.isBlank(socialImageItem.croppedPath)) {
            File socialCroppedImage = new File(socialImageItem.croppedPath);
            if (socialCroppedImage.exists()) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(socialCroppedImage.getAbsolutePath(), options);
                currentImagePath = socialCroppedImage.getAbsolutePath();

                int width = options.outWidth;
                int height = options.outHeight;
                // The rotation read from the file is kept within 0 to 359 before it is applied to
                // the view.
                int cropperRotate = ImageUtils.getRotationDegree(socialCroppedImage.getAbsolutePath());
                // Tall long images start at the top, wide long images fill by cropping, and other
                // images fit whole.
                photoView.setOrientation(cropperRotate % 360);
                photoView.setImage(ImageSource.uri(socialCroppedImage.getAbsolutePath()));
                if (ImageUtils.isLongImage(width, height)) {
                    if (height > width) {
                        photoView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START);
                    } else {
                        photoView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                    }
                } else {
                    photoView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
                }
            } else {
                File socialImage = new File(AppUtils.isBlank(socialImageItem.originPath) ? socialImageItem.path : socialImageItem.originPath);
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(socialImage.getAbsolutePath(), options);
                currentImagePath = socialImage.getAbsolutePath();

                int width = options.outWidth;
                int height = options.outHeight;
                int cropperRotate = ImageUtils.getRotationDegree(socialImage.getAbsolutePath());
                photoView.setOrientation(cropperRotate % 360);
                photoView.setImage(ImageSource.uri(socialImage.getAbsolutePath()));
                if (ImageUtils.isLongImage(width, height)) {
                    if (height > width) {
                        photoView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START);
                    } else {
                        photoView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                    }
                } else {
                    photoView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
                }
            }
        } else {
            File socialImage = new File(AppUtils.isBlank(socialImageItem.originPath) ? socialImageItem.path : socialImageItem.originPath);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(socialImage.getAbsolutePath(), options);
            currentImagePath = socialImage.getAbsolutePath();

            int width = options.outWidth;
            int height = options.outHeight;
            int cropperRotate = ImageUtils.getRotationDegree(socialImage.getAbsolutePath());
            photoView.setOrientation(cropperRotate % 360);
            photoView.setImage(ImageSource.uri(socialImage.getAbsolutePath()));
            if (ImageUtils.isLongImage(width, height)) {
                if (height > width) {
                    photoView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START);
                } else {
                    photoView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                }
            } else {
                photoView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
            }
        }
    }

    @Override
    public void onItemClick(View view, ImageItem obj, int order) {
        if (ClickUtils.isFastClick()) {
            return;
        }
        Intent intent = new Intent(this, ImageCropperAndRecognizeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("imageItem", imageItems.get(order));
        bundle.putBoolean("fromMulti", true);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * Keeps imageItems in the same order as the grid during drag and swipe.
     */
    public OnItemMoveListener itemMoveListener = new OnItemMoveListener() {
        /**
         * 当Item被长按的时候拖拽的回调。
         *
         * @param srcHolder  要移动的viewHolder。
         * @param destHolder 目标ViewHolder。
         *
         * @return 如果处理给了RecyclerView，return true。
         */
        @Override
        public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder destHolder) {
            // 真正交换数据。
            int fromPosition = srcHolder.getAdapterPosition();
            int toPosition = destHolder.getAdapterPosition();
            // Swapping neighbours one step at a time shifts the items in between. Moving 0 to 2
            // swaps 0 with 1, then 1 with 2, so A,B,C becomes B,C,A.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(imageItems, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(imageItems, i, i - 1);
                }
            }
            adapter.notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        /**
         * 删除items。
         */
        @Override
        public void onItemDismiss(RecyclerView.ViewHolder srcHolder) {
            // The item is removed at its adapter position, which matches imageItems because the
            // adapter is built from that list.
            int adapterPosition = srcHolder.getAdapterPosition();
            imageItems.remove(adapterPosition);
            adapter.notifyItemRemoved(adapterPosition);
        }
    };
}
