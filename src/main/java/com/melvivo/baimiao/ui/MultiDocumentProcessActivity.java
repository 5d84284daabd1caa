/*
 * Shows a grid of document pages and runs recognition, reordering, deletion, cropping and export
 * over one list of pages, which the folder, the adapter and this screen all share. onCreate takes
 * the folder from the intent. Crop results, deletes and sorts each end in refreshRecognizeStatus,
 * which rebuilds each page's status from the history database plus this run's results and sets the
 * button text and enabled state. Recognition starts by posting an ImageListEvent, and results
 * arrive through handleRecognizeResultEvent until every page that is not too long has an outcome.
 * Exports run on a background thread through the shared ScanExportManager, whose callbacks post
 * back to the main thread; onDestroy clears that listener.
 */
package com.melvivo.baimiao.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.RecognizeHistoryInfo;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;
import com.melvivo.baimiao.service.BaseService;
import com.melvivo.baimiao.widget.FullyGridLayoutManager;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import unnamed.AppUtils;
import unnamed.ClickUtils;
import unnamed.DocumentProcessAdapter;
import unnamed.FileNameComparator;
import unnamed.GridSpaceDecoration;
import unnamed.ImageKeyUtils;
import unnamed.ImageListEvent;
import unnamed.ImageResultHolder;
import unnamed.ImageUtils;
import unnamed.Logger;
import unnamed.RecognizeHistoryDao;
import unnamed.ScanExportManager;

/**
 * Batch screen for several pages: the album's multi-selection, a multi-page camera capture, or a
 * PDF / album record reopened from the history. Extra: "imageFolder" (Parcelable ImageFolder).
 * The pages show their recognition state; "recognize all" hands the pages not yet recognised to
 * RecognizeService and follows the ImageResultHolder events; a long press enters edit mode, where pages are dragged to reorder and deleted; the export popup
 * writes a PDF or saves the pages to the album. Leaving returns the current folder as the
 * Serializable extra "imageFolder", which the album reads to restore its selection.
 */
public class MultiDocumentProcessActivity extends BaseActivity implements View.OnClickListener, DocumentProcessAdapter.OnItemActionListener {
    /**
     * Also the key under which BaseService registers this screen in onCreate, and the log tag.
     */
    public static final String TAG = MultiDocumentProcessActivity.class.getSimpleName();

    /**
     * Request code for the cropper; onActivityResult ignores results that carry any other code.
     */
    public static final int REQUEST_CROP_IMAGE = 101;

    public ImageFolder imageFolder;
    /**
     * After onCreate this is the same list object as imageFolder.images and the list handed to the
     * adapter; in-place edits (clear/addAll, remove, sort, swap) keep all three in step.
     */
    public ArrayList<ImageItem> imageItems = new ArrayList<>();

    public ViewGroup rootContainer;
    public SwipeRecyclerView recyclerView;
    public DocumentProcessAdapter recyclerAdapter;
    public TextView emptyView;
    public TextView ocrButton;
    public PopupWindow popupWindow;
    public Menu optionsMenu;

    /**
     * Result of the last history query in refreshRecognizeStatus; collectResultText reads the
     * recognised text from it.
     */
    public RecognizeHistoryInfo historyInfo = new RecognizeHistoryInfo();
    /**
     * Image key to status (2 recognised, 3 failed), from the history and from the results of this
     * screen's run, which win over the history.
     */
    public HashMap<String, Integer> recognizeStatusMap = new HashMap<>();
    /**
     * Outcomes reported during this screen's run, keyed by image key: 2 for success, 3 for
     * failure. A page's entry is removed when that page is sent again.
     */
    public HashMap<String, Integer> resultStatusMap = new HashMap<>();
    /**
     * True from a successful start of recognition until every countable page has an outcome; while
     * set, item clicks, long presses and the bottom buttons are blocked.
     */
    public boolean isRecognizing = false;
    /**
     * Recomputed on each refresh; when true, the OCR button opens the results and the export popup
     * shows the copy rows.
     */
    public boolean isRecognizeDone = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseService.register(this, TAG);
        setContentView(R.layout.activity_multi_document_process);

        Intent intent = getIntent();
        // get() is used instead of a typed getter, so the folder is accepted in whatever form it
        // was put, as long as it is an ImageFolder; no extras or any other object yield an empty
        // folder.
        Object folder = intent.getExtras() == null ? null : intent.getExtras().get("imageFolder");
        imageFolder = folder instanceof ImageFolder ? (ImageFolder) folder : new ImageFolder();
        // A missing list is replaced so that later code can iterate it and call size() without
        // null checks.
        if (imageFolder.images == null) {
            imageFolder.images = new ArrayList<>();
        }
        imageItems = imageFolder.images;

        rootContainer = findViewById(R.id.container);
        emptyView = findViewById(R.id.empty_tip);
        recyclerView = findViewById(R.id.recycler);
        ocrButton = findViewById(R.id.control_ocr);
        findViewById(R.id.control_order).setOnClickListener(this);
        findViewById(R.id.control_export).setOnClickListener(this);
        ocrButton.setOnClickListener(this);

        recyclerView.setLayoutManager(new FullyGridLayoutManager(this, 3));
        recyclerView.addItemDecoration(new GridSpaceDecoration(3, AppUtils.dpToPx(this, 6.0f), true));
        // Dragging starts off; once a drag runs, itemMoveListener applies each move to imageItems.
        recyclerView.setLongPressDragEnabled(false);
        recyclerView.setOnItemMoveListener(itemMoveListener);
        recyclerAdapter = new DocumentProcessAdapter(this, recyclerView, imageItems);
        recyclerAdapter.setListener(this);
        recyclerView.setAdapter(recyclerAdapter);

        // Sets the empty tip, the status badges and the OCR button for the initial pages.
        refreshRecognizeStatus();
    }

    @Override
    public void initActionBar() {
        super.initActionBar();
        if (getActionBarCompat() != null) {
            getActionBarCompat().setDisplayHomeAsUpEnabled(true);
            getActionBarCompat().setTitle(R.string.multi_document_title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.multi_document_edit, menu);
        // The menu may be built after edit mode was entered, so the done item is synced here;
        // before this runs, setEditMenuVisible does nothing.
        setEditMenuVisible(recyclerAdapter != null && recyclerAdapter.isEditMode());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_down:
                setEditMode(false);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The manager is a shared instance, so dropping the listener stops export callbacks from
        // reaching this finished screen.
        ScanExportManager.getInstance().setListener(null);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open popup first, then edit mode, and only after both leaves with the
        // result.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }
        if (recyclerAdapter != null && recyclerAdapter.isEditMode()) {
            setEditMode(false);
            return;
        }
        Intent data = new Intent();
        // Writes the current order and deletions into the folder the caller receives.
        imageFolder.images = imageItems;
        data.putExtra("imageFolder", (Serializable) imageFolder);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CROP_IMAGE && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            // The cropper returns the whole folder, or only the page it changed.
            Object folder = data.getExtras().get("imageFolder");
            // The list is replaced in place rather than reassigned, so imageFolder.images and the
            // adapter's list stay the same object.
            if (folder instanceof ImageFolder && ((ImageFolder) folder).images.size() > 0) {
                imageItems.clear();
                imageItems.addAll(((ImageFolder) folder).images);
            } else if (data.getExtras().get("imageItem") instanceof ImageItem) {
                ImageItem item = (ImageItem) data.getExtras().get("imageItem");
                // The returned page replaces the first page whose path equals either its
                // originPath or its path. For example, a returned item with originPath /a.jpg
                // replaces the page at /a.jpg. No match leaves the list unchanged.
                for (int i = 0; i < imageItems.size(); i++) {
                    String path = imageItems.get(i).path;
                    if (path != null && (path.equals(item.originPath) || path.equals(item.path))) {
                        imageItems.set(i, item);
                        break;
                    }
                }
            }
            // Statuses are keyed by image, not by position, so they are rebuilt after the pages
            // change.
            recyclerAdapter.setItems(imageItems);
            refreshRecognizeStatus();
        }
    }

    @Override
    public void onClick(View v) {
        // Any click, including a row inside a popup, closes the open popup first; the fast-click
        // guard then drops repeats.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (ClickUtils.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.control_order:
                // With no pages, neither popup opens and recognition does not start.
                if (imageItems.size() == 0) {
                    return;
                }
                View orderView = getLayoutInflater().inflate(R.layout.ui_multi_document_process_order_pop, rootContainer, false);
                orderView.findViewById(R.id.mdp_order_asc_tv).setOnClickListener(this);
                orderView.findViewById(R.id.mdp_order_desc_tv).setOnClickListener(this);
                orderView.findViewById(R.id.mdp_order_asc_file_tv).setOnClickListener(this);
                orderView.findViewById(R.id.mdp_order_desc_file_tv).setOnClickListener(this);
                // Four rows make the popup 20 + 36 × 4 = 164dp tall.
                showPopup(v, orderView, 4);
                break;
            case R.id.control_export:
                if (imageItems.size() == 0) {
                    return;
                }
                View exportView = getLayoutInflater().inflate(R.layout.ui_multi_document_process_export_pop, rootContainer, false);
                exportView.findViewById(R.id.mdp_export_pdf_tv).setOnClickListener(this);
                exportView.findViewById(R.id.mdp_export_album_tv).setOnClickListener(this);
                exportView.findViewById(R.id.mdp_share_all_tv).setOnClickListener(this);
                exportView.findViewById(R.id.mdp_export_ocr_copy_tv).setOnClickListener(this);
                exportView.findViewById(R.id.mdp_export_ocr_copy_and_share_tv).setOnClickListener(this);
                // Five rows give 20 + 36 × 5 = 200dp. Until recognition is done, the two copy rows
                // are hidden and the popup shrinks to 3 rows, or 128dp.
                int rows = 5;
                if (!isRecognizeDone) {
                    exportView.findViewById(R.id.mdp_export_ocr_copy_tv).setVisibility(View.GONE);
                    exportView.findViewById(R.id.mdp_export_ocr_copy_and_share_tv).setVisibility(View.GONE);
                    rows = 3;
                }
                showPopup(v, exportView, rows);
                break;
            case R.id.control_ocr:
                if (imageItems.size() == 0) {
                    return;
                }
                // Once every page is recognised, the button opens the result screen with the whole
                // folder instead of recognising again.
                if (isRecognizeDone) {
                    Intent intent = new Intent(this, RecognizeResult.class);
                    Bundle bundle = new Bundle();
                    imageFolder.images = imageItems;
                    bundle.putSerializable("imageFolder", imageFolder);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    return;
                }
                startRecognize();
                break;
            case R.id.mdp_export_pdf_tv:
                exportPdf();
                break;
            case R.id.mdp_export_album_tv:
                exportAlbum();
                break;
            case R.id.mdp_share_all_tv:
                ArrayList<String> paths = new ArrayList<>();
                for (ImageItem item : imageItems) {
                    // Shares the cropped file when there is one, and otherwise the path given by
                    // the page's image key.
                    paths.add(AppUtils.isBlank(item.croppedPath) ? ImageKeyUtils.getImageKey(item) : item.croppedPath);
                }
                shareImages(getString(R.string.action_share_to), getString(R.string.action_share), paths);
                break;
            case R.id.mdp_export_ocr_copy_tv:
                copyText(collectResultText());
                showToastRes(R.string.action_recognize_result_copy);
                break;
            case R.id.mdp_export_ocr_copy_and_share_tv:
                String text = collectResultText();
                copyText(text);
                shareText(getString(R.string.action_share_to), getString(R.string.action_share), text);
                break;
            case R.id.mdp_order_asc_tv:
                // Both orders sort by add time; the descending comparator swaps the operands.
                sortPages((left, right) -> Long.compare(left.addTime, right.addTime));
                break;
            case R.id.mdp_order_desc_tv:
                sortPages((left, right) -> Long.compare(right.addTime, left.addTime));
                break;
            case R.id.mdp_order_asc_file_tv:
                sortPages(new FileNameComparator(true));
                break;
            case R.id.mdp_order_desc_file_tv:
                sortPages(new FileNameComparator(false));
                break;
            default:
                break;
        }
    }

    /**
     * A popup of rows under the anchor: 20dp plus 36dp per row, centred on it.
     */
    private void showPopup(View anchor, View contentView, int rows) {
        int width = AppUtils.dpToPx(this, 160);
        popupWindow = new PopupWindow(contentView, width, AppUtils.dpToPx(this, 20) + AppUtils.dpToPx(this, 36) * rows);
        popupWindow.setOutsideTouchable(true);
        // Centres the popup horizontally on the anchor: a 100px anchor and a 320px popup give (100
        // − 320) / 2 = −110px.
        int xOffset = (anchor.getWidth() - width) / 2;
        // showAsDropDown puts the popup's top at the anchor's bottom. Moving it up by the popup's
        // height plus the anchor's height puts the popup's bottom on the anchor's top.
        popupWindow.showAsDropDown(anchor, xOffset, -(AppUtils.dpToPx(this, 20) + AppUtils.dpToPx(this, 36) * rows + anchor.getHeight()));
    }

    @Override
    public void onItemClick(View view, ImageItem item, int position) {
        // A negative position comes from a holder no longer bound to the adapter. Clicks are also
        // ignored while recognising, and in edit mode just below.
        if (ClickUtils.isFastClick() || isRecognizing || position < 0) {
            return;
        }
        if (recyclerAdapter.isEditMode()) {
            return;
        }
        // The cropper opens on this page of the whole folder and returns the folder it edited.
        imageFolder.images = imageItems;
        Intent intent = new Intent(this, ImageCropperAndRecognizeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("imageFolder", imageFolder);
        bundle.putBoolean("fromMulti", true);
        // The position indexes the same list that was just put in the folder, so the cropper's
        // page and the clicked page agree.
        bundle.putInt("fromMultiPosition", position);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CROP_IMAGE);
    }

    @Override
    public void onDeleteClick(View view, ImageItem item, int position) {
        // Also reached from a swipe dismiss with a null item and an adapter position that may be
        // −1, hence the bounds check; only the position is used.
        if (position < 0 || position >= imageItems.size()) {
            return;
        }
        imageItems.remove(position);
        imageFolder.images = imageItems;
        recyclerAdapter.setItems(imageItems);
        refreshRecognizeStatus();
        // With the last page gone there is nothing left to edit, so edit mode and the done item
        // are turned off.
        if (imageItems.size() == 0) {
            setEditMode(false);
        }
    }

    @Override
    public void onDeleteLongClick(View view, ImageItem item, int position) {
        Logger.d(TAG, "onDeleteLongClick : " + position);
    }

    @Override
    public void onLongPress() {
        // A long press is ignored while recognising, matching the rule for item clicks.
        if (isRecognizing) {
            return;
        }
        setEditMode(true);
    }

    /**
     * Edit mode shows the delete buttons and lets a press start a drag; the menu's done item leaves
     * it.
     */
    private void setEditMode(boolean editMode) {
        recyclerAdapter.setEditMode(editMode);
        // Rebinds every page with payload 1 rather than resetting the whole adapter.
        recyclerAdapter.notifyItemRangeChanged(0, imageItems.size(), 1);
        setEditMenuVisible(editMode);
    }

    private void setEditMenuVisible(boolean visible) {
        if (optionsMenu == null) {
            return;
        }
        // The done item is hidden and disabled together, so it cannot fire while invisible.
        for (int i = 0; i < optionsMenu.size(); i++) {
            if (optionsMenu.getItem(i).getItemId() == R.id.action_down) {
                optionsMenu.getItem(i).setVisible(visible);
                optionsMenu.getItem(i).setEnabled(visible);
            }
        }
    }

    private void sortPages(Comparator<ImageItem> order) {
        // Sorts the shared list in place, then pushes the list and the rebuilt statuses to the
        // adapter.
        Collections.sort(imageItems, order);
        recyclerAdapter.setItems(imageItems);
        refreshRecognizeStatus();
    }

    public OnItemMoveListener itemMoveListener = new OnItemMoveListener() {
        @Override
        public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
            int fromPosition = srcHolder.getAdapterPosition();
            int toPosition = targetHolder.getAdapterPosition();
            // An unbound holder or a target past the end cancels the move.
            if (fromPosition < 0 || toPosition < 0 || toPosition >= imageItems.size()) {
                return false;
            }
            // Adjacent swaps shift the pages in between by one place: moving 0 to 2 in [A, B, C]
            // gives [B, A, C], then [B, C, A].
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(imageItems, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(imageItems, i, i - 1);
                }
            }
            // Only the moved positions are announced to the adapter; the statuses are not rebuilt
            // here.
            recyclerAdapter.notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onItemDismiss(RecyclerView.ViewHolder holder) {
            // A swipe-dismissed page is deleted the same way as one removed with its delete
            // button.
            onDeleteClick(holder.itemView, null, holder.getAdapterPosition());
        }
    };

    /**
     * Width and height are read (bounds only) when unknown; an image whose shape is too long cannot
     * be recognised and is left out.
     */
    private boolean isLongImage(ImageItem item) {
        // Without an origin, the page's own file and size fields are used; with one, the origin
        // file and origin fields. The decoded bounds are stored on the item, so later calls skip
        // the file read once both stored values are non-zero.
        if (AppUtils.isBlank(item.originPath) && (item.width == 0 || item.height == 0)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(item.path, options);
            item.width = options.outWidth;
            item.height = options.outHeight;
        } else if (!AppUtils.isBlank(item.originPath) && (item.originWidth == 0 || item.originHeight == 0)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(item.originPath, options);
            item.originWidth = options.outWidth;
            item.originHeight = options.outHeight;
        }
        boolean noOrigin = AppUtils.isBlank(item.originPath);
        return ImageUtils.isLongImage(noOrigin ? item.width : item.originWidth, noOrigin ? item.height : item.originHeight);
    }

    private int getStatus(ImageItem item) {
        Integer status = recognizeStatusMap.get(ImageKeyUtils.getImageKey(item));
        // A page with no history row and no result from this run counts as 0, never sent.
        return status == null ? 0 : status;
    }

    /**
     * Sends every page that is neither recognised nor too long, as one batch.
     */
    private void startRecognize() {
        ArrayList<ImageItem> items = new ArrayList<>();
        for (ImageItem item : imageItems) {
            // Failed pages (3) and pages at 0 or 1 are sent again; recognised pages and too-long
            // pages are skipped.
            if (getStatus(item) == 2 || isLongImage(item)) {
                continue;
            }
            // Dropping the page's earlier result stops an old failure from counting as finished
            // before the new outcome arrives.
            resultStatusMap.remove(ImageKeyUtils.getImageKey(item));
            items.add(item);
        }
        // With nothing to send, only the statuses and the button are refreshed.
        if (items.size() == 0) {
            refreshRecognizeStatus();
            return;
        }
        // More than one page needs batch quota, one page normal quota; -100 passes like a positive
        // remainder. Without a user, or with the quota used up, the VIP prompt is sent instead.
        int remain = app.getUserInfo() == null ? 0 : items.size() > 1 ? app.getUserInfo().getRecognize().getRemainBatch()
                : app.getUserInfo().getRecognize().getRemainNormal();
        // For example, two pages with a batch remainder of 0 trigger the prompt, while one page
        // with a normal remainder of 3 goes ahead.
        if (remain != -100 && remain <= 0) {
            Intent intent = new Intent();
            intent.setAction("com.melvivo.baimiao.logindialog.vip");
            intent.putExtra("type", 110002);
            sendBroadcast(intent);
            return;
        }
        // The flags are set before the refresh below, so that it shows unsent pages as in progress
        // (1) and disables the buttons.
        isRecognizing = true;
        isRecognizeDone = false;
        recyclerAdapter.setEditMode(false);
        setEditMenuVisible(false);
        recyclerAdapter.setRecognizingAll(true);
        // Posted before the refresh: the send marks the pages' history rows as handed over, so an
        // older failed row no longer counts as finished.
        EventBus.getDefault().post(new ImageListEvent(items, true));
        refreshRecognizeStatus();
    }

    @Override
    public void handleRecognizeResultEvent(ImageResultHolder event) {
        super.handleRecognizeResultEvent(event);
        // Results that arrive when no batch from this screen is running, or that carry no image,
        // are ignored.
        if (!isRecognizing || event == null || event.getImage() == null) {
            return;
        }
        String key = ImageKeyUtils.getImageKey(event.getImage());
        for (ImageItem item : imageItems) {
            // Only a result whose key matches a page still in the list is recorded; a key for any
            // other image is dropped.
            if (key != null && key.equals(ImageKeyUtils.getImageKey(item))) {
                // A missing result counts as a failure; an error_code of 0 or below counts as
                // success.
                resultStatusMap.put(key, event.getResult() != null && event.getResult().getError_code() <= 0 ? 2 : 3);
                break;
            }
        }
        refreshRecognizeStatus();
    }

    /**
     * Reads the pages' history rows, lays this run's results over them, hands the statuses to the
     * adapter and works out whether every page that can be recognised has an outcome.
     */
    private void refreshRecognizeStatus() {
        emptyView.setVisibility(imageItems.size() == 0 ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(imageItems.size() == 0 ? View.GONE : View.VISIBLE);

        // An empty list skips the database and yields no rows.
        historyInfo = imageItems.size() == 0 ? new RecognizeHistoryInfo() : RecognizeHistoryDao.getInstance(this).queryByImages(imageItems);
        recognizeStatusMap.clear();
        // The list is newest first, so the newest row of a page is written last.
        for (int i = historyInfo.getItems().size() - 1; i >= 0; i--) {
            RecognizeHistoryItem item = historyInfo.getItems().get(i);
            recognizeStatusMap.put(item.getFull_image_key(), item.getStatus());
        }
        // This run's results override the history, except that a failure never hides a recognised
        // history row: history 2 with result 3 stays 2, while history 3 with result 2 becomes 2.
        for (String key : resultStatusMap.keySet()) {
            if (recognizeStatusMap.containsKey(key) && recognizeStatusMap.get(key) == 2 && resultStatusMap.get(key) == 3) {
                continue;
            }
            recognizeStatusMap.put(key, resultStatusMap.get(key));
        }
        RecognizeHistoryInfo statusInfo = new RecognizeHistoryInfo();
        int finished = 0;
        int expected = 0;
        for (ImageItem item : imageItems) {
            String key = ImageKeyUtils.getImageKey(item);
            int status = getStatus(item);
            // Too-long pages get no status entry and are not counted.
            if (isLongImage(item)) {
                continue;
            }
            expected++;
            if (status == 2 || status == 3) {
                finished++;
            }
            RecognizeHistoryItem statusItem = new RecognizeHistoryItem();
            statusItem.setFull_image_key(key);
            // While recognising, a page with no status yet shows as 1, in progress.
            statusItem.setStatus(status == 0 && isRecognizing ? 1 : status);
            statusInfo.getItems().add(statusItem);
        }
        // The run ends once every countable page is at 2 or 3. With three pages, one too long,
        // expected is 2; outcomes 2 and 3 make finished 2 and stop the run. allRecognized then
        // fails on the 3, so isRecognizeDone stays false and the button offers recognition again,
        // which resends only the failed page.
        if (isRecognizing && finished >= expected) {
            isRecognizing = false;
        }
        isRecognizeDone = expected > 0 && finished >= expected && allRecognized();
        recyclerAdapter.setRecognizeHistoryInfo(statusInfo);
        // The batch state is set on the adapter again after the new statuses while the run
        // continues.
        if (isRecognizing) {
            recyclerAdapter.setRecognizingAll(true);
        }

        if (isRecognizeDone) {
            ocrButton.setText(R.string.multi_document_recognized_tip);
        } else if (isRecognizing) {
            ocrButton.setText(R.string.multi_document_recognizing_tip);
        } else {
            ocrButton.setText(R.string.multi_document_text_ocr);
        }
        // The three bottom buttons stay disabled for as long as the batch runs.
        ocrButton.setEnabled(!isRecognizing);
        findViewById(R.id.control_order).setEnabled(!isRecognizing);
        findViewById(R.id.control_export).setEnabled(!isRecognizing);
    }

    /**
     * True when at least one page is recognised and none failed.
     */
    private boolean allRecognized() {
        boolean any = false;
        for (ImageItem item : imageItems) {
            // Too-long pages are skipped. Any page at 0, 1 or 3 makes the result false, and a list
            // holding only too-long pages also gives false.
            if (isLongImage(item)) {
                continue;
            }
            int status = getStatus(item);
            if (status != 2) {
                return false;
            }
            any = true;
        }
        return any;
    }

    /**
     * The recognised texts of the pages in page order, each followed by a blank line.
     */
    private String collectResultText() {
        StringBuilder builder = new StringBuilder();
        for (ImageItem item : imageItems) {
            String key = ImageKeyUtils.getImageKey(item);
            // Takes the first row with status 2 for each page, which by the history order is its
            // newest; a page with no recognised row adds nothing.
            for (RecognizeHistoryItem historyItem : historyInfo.getItems()) {
                if (key != null && key.equals(historyItem.getFull_image_key()) && historyItem.getStatus() == 2) {
                    builder.append(historyItem.getModified_result_string());
                    builder.append("\n\n");
                    break;
                }
            }
        }
        return builder.toString();
    }

    public ScanExportManager.ExportCallback exportCallback = new ScanExportManager.ExportCallback() {
        @Override
        public void onPdfSaved(final String path) {
            Logger.d(TAG, "onPdfSaved : " + path);
            // Exports run on a background thread, so dismissing the dialog and any UI work are
            // posted to the main thread.
            ClickUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    Intent intent = new Intent(MultiDocumentProcessActivity.this, FilePdfDisplayActivity.class);
                    intent.putExtra("path", path);
                    // The viewer also receives a key built from the pages as they are when the PDF
                    // is saved.
                    intent.putExtra("exportFullImagePath", ClickUtils.buildImagesKey(imageItems));
                    intent.putExtra("isPDF", true);
                    startActivity(intent);
                }
            });
        }

        @Override
        public void onImagesSaved(final String path) {
            ClickUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    showToast(String.format(getString(R.string.tip_image_save), path));
                }
            });
        }

        @Override
        public void onError(final String msg) {
            ClickUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    showToast(msg);
                }
            });
        }
    };

    /**
     * From Android Q the PDF is written to the cache and copied to Downloads by the export; before
     * that it goes straight to a Downloads subfolder.
     */
    private void exportPdf() {
        String dir;
        // The cache directory is also used on older versions when external storage is not mounted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
        } else {
            File downloads = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getString(R.string.app_name));
            if (!downloads.exists()) {
                downloads.mkdirs();
            }
            dir = downloads.getAbsolutePath() + File.separator;
        }
        // The file is named from the current time in milliseconds, passed through
        // AppUtils.formatPdfFileName.
        final String pdfPath = dir + AppUtils.formatPdfFileName(System.currentTimeMillis()) + ".pdf";
        // A snapshot of the pages, so edits made while the export runs do not reach it.
        final ArrayList<ImageItem> items = new ArrayList<>(imageItems);
        showLoading();
        // The listener is set before the task starts and set again on the worker thread just
        // before the manager is loaded, so it is in place when the manager reports back.
        ScanExportManager.getInstance().setListener(exportCallback);
        ClickUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                ScanExportManager.getInstance().setListener(exportCallback);
                ScanExportManager.getInstance().setImages(items);
                ScanExportManager.getInstance().exportImagesToPdf(MultiDocumentProcessActivity.this, pdfPath);
            }
        });
    }

    private void exportAlbum() {
        // Uses the same snapshot and listener handling as exportPdf, then saves the pages to the
        // gallery on the worker thread.
        final ArrayList<ImageItem> items = new ArrayList<>(imageItems);
        showLoading();
        ScanExportManager.getInstance().setListener(exportCallback);
        ClickUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                ScanExportManager.getInstance().setListener(exportCallback);
                ScanExportManager.getInstance().setImages(items);
                ScanExportManager.getInstance().saveImagesToGallery(MultiDocumentProcessActivity.this);
            }
        });
    }
}
