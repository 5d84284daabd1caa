/*
 * Shows the stored recognition history as a paged, searchable list filtered by category tabs, and
 * lets the user open, recategorize, merge or delete records, one at a time through swipe menus or
 * in bulk through a select mode. loadHistory is the hub: tab clicks, search edits,
 * pull-to-refresh, load-more and activity results all set pageIndex, searchKeyword or categoryId
 * and then call it. Page 0 replaces historyInfo and later pages append to it. selectedItems and
 * the adapter's checked states hold the bulk selection, and setSelectMode clears them each time it
 * runs. Results from launched screens return through onActivityResult by REQUEST_ code, and some
 * view updates are deferred through HistoryHandler.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.ui.fragment.BaseFragment;
import com.melvivo.baimiao.domain.Advertising;
import com.melvivo.baimiao.domain.AdvertisingInfo;
import com.melvivo.baimiao.domain.GeneralFormRequest;
import com.melvivo.baimiao.domain.GeneralResult;
import com.melvivo.baimiao.domain.RecognizeCategoryInfo;
import com.melvivo.baimiao.domain.RecognizeCategoryItem;
import com.melvivo.baimiao.domain.RecognizeHistoryInfo;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;
import com.melvivo.baimiao.ocr.OCR;
import com.melvivo.baimiao.ui.CategoryManagerActivity;
import com.melvivo.baimiao.ui.FileExcelDisplayActivity;
import com.melvivo.baimiao.ui.ImageCropperAndRecognizeActivity;
import com.melvivo.baimiao.ui.MultiDocumentProcessActivity;
import com.melvivo.baimiao.ui.RecognizeResult;
import com.melvivo.baimiao.ui.WebViewActivity;
import com.melvivo.baimiao.widget.MyImageView;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.CommonPagerTitleView;

/**
 * 识别历史
 */
public class RecognizeHistoryFragment extends BaseFragment implements View.OnClickListener {

    public RelativeLayout categoryLayout;
    public RelativeLayout selectModeLayout;
    public MagicIndicator categoryIndicator;
    public MyImageView categoryManagerView;

    public SwipeRecyclerView recyclerView;
    public EditText searchEdit;
    public Button searchCancelButton;
    public TextView emptyView;
    public TextView selectAllView;
    public TextView mergeView;
    public TextView categoryView;
    public TextView deleteView;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Zero-based page passed to the DAO query; 0 makes loadHistory replace the list, and any
     * higher value appends that page to historyInfo.
     */
    public int pageIndex = 0;
    /**
     * Cleared only when a later page comes back null or empty; it gates loadMoreListener and is
     * passed on to the load-more footer.
     */
    public boolean hasMore = true;
    /**
     * Set before a load starts and cleared at the end of loadHistory, so loadMoreListener cannot
     * start a second page while one is being read.
     */
    public boolean loading = false;

    /**
     * Category list from the DAO, with a synthetic 'all' entry of id 0 inserted at index 0 by
     * setupCategoryTabs, so a tab index equals a list index.
     */
    public RecognizeCategoryInfo categoryInfo;

    /**
     * Rows bound to the adapter; a page 0 load replaces this object, and later pages add to its
     * item list.
     */
    public RecognizeHistoryInfo historyInfo;
    public RecognizeHistoryAdapter adapter;

    public View rootView;
    /**
     * Marks that the first visible load has run; setUserVisibleHint sets it only when an activity
     * is attached, leaving the first load to onResume otherwise.
     */
    public boolean initialized = false;
    /**
     * Category filter for the DAO query; 0 stands for the 'all' tab.
     */
    public int categoryId = 0;

    /**
     * True while bulk selection is shown; onActivityResult sometimes sets it directly and applies
     * it to the views later through MSG_REFRESH_SELECT_MODE.
     */
    public boolean selectMode = false;
    public boolean allSelected = false;
    /**
     * Items chosen in select mode, matched with contains and remove; every setSelectMode call
     * clears it, so callers read it before leaving select mode.
     */
    public ArrayList<RecognizeHistoryItem> selectedItems = new ArrayList<>();

    /**
     * Request codes that onActivityResult uses to tell which launched screen returned.
     */
    public static final int REQUEST_RECOGNIZE_RESULT = 101;
    public static final int REQUEST_CATEGORY_SELECT = 102;
    public static final int REQUEST_MERGE_CATEGORY = 103;
    public static final int REQUEST_CATEGORY_MANAGER = 104;

    /**
     * Message codes dispatched by HistoryHandler.
     */
    public static final int MSG_REFRESH_SELECT_MODE = 105;
    public static final int MSG_HIDE_KEYBOARD = 1001;

    /**
     * Record picked from a swipe menu to move to another category; onActivityResult updates it
     * when REQUEST_CATEGORY_SELECT returns.
     */
    public RecognizeHistoryItem selectedItem;
    /**
     * Index into historyInfo of the record opened in the result viewer, or -1; onActivityResult
     * reloads that row from the DAO.
     */
    public int selectedPosition = -1;
    /**
     * Holds the fragment through a weak reference, so delayed messages do not keep a discarded
     * fragment reachable.
     */
    public final HistoryHandler handler = new HistoryHandler(this);
    /**
     * Keyword passed to the DAO query; null on first load and after a tab click, the current
     * search text after search edits.
     */
    public String searchKeyword = null;

    /**
     * Last value from setUserVisibleHint; onResume and setupCategoryTabs load only while it is
     * true.
     */
    public boolean visibleToUser = false;
    /**
     * Compared before and after loadAdvertising to decide whether the whole adapter needs a
     * redraw.
     */
    public boolean adLoaded = false;
    /**
     * Ads parsed from stored JSON and filtered for this list; openAdvertising looks up clicked ads
     * here.
     */
    public AdvertisingInfo advertisingInfo;

    /**
     * Creates the fragment without arguments, so all state starts from the field defaults.
     */
    public static RecognizeHistoryFragment newInstance() {
        RecognizeHistoryFragment fragment = new RecognizeHistoryFragment();
        return fragment;
    }

    /**
     * Runs deferred view work for the fragment on the looper of the thread that created it. The
     * weak reference lets messages that arrive after the fragment is collected be dropped instead
     * of touching dead views.
     */
    public static class HistoryHandler extends Handler {
        public final WeakReference<RecognizeHistoryFragment> viewRef;

        public HistoryHandler(RecognizeHistoryFragment view) {
            viewRef = new WeakReference<RecognizeHistoryFragment>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            RecognizeHistoryFragment fragment = viewRef.get();
            if (fragment == null) {
                return;
            }
            // Any open loading dialog is closed for every message, including codes the switch does
            // not handle.
            fragment.dismissLoadingDialog();
            switch (msg.what) {
                case MSG_HIDE_KEYBOARD:
                    // Reached 100 ms after the search cancel click, once the search box has
                    // already lost focus.
                    fragment.hideKeyboard();
                    fragment.toggleKeyboard(fragment.searchEdit);
                    break;
                case MSG_REFRESH_SELECT_MODE:
                    // Re-applies whatever selectMode onActivityResult left, rebuilding both bars
                    // and clearing the selection.
                    fragment.setSelectMode(fragment.selectMode);
                    break;
            }
        }
    }

    /**
     * Deletes two cache folders: 'recognize' under the external app files when storage is mounted,
     * else under the internal cache dir, and 'tiny' beside the top files dir. Failures are logged
     * and not rethrown.
     */
    private void prepareCacheDirs() {
        File extFiles = null;
        File extRegonize = null;
        // getExternalFilesDir can still return null, so each directory falls back to internal
        // storage below.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            extFiles = MainApplication.getInstance().getExternalFilesDir(null);
            extRegonize = MainApplication.getInstance().getExternalFilesDir("recognize");
        }
        File topCacheDir = extFiles != null ? extFiles : MainApplication.getInstance().getFilesDir();
        File recognizedCacheDir = extRegonize != null ? extRegonize : new File(MainApplication.getInstance().getCacheDir().getAbsolutePath() +
                File.separator + "recognize");
        // The 'tiny' folder is a sibling of the top files dir, not inside it: with files at
        // .../files it is .../tiny.
        File tinyCacheDir = new File(topCacheDir.getParentFile(), "tiny");
        try {
            FileUtils.deleteFile(tinyCacheDir.toString(), false);
            FileUtils.deleteFile(recognizedCacheDir.toString(), false);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * 处理合并功能相关
     */
    private ImageFolder buildMergeFolder() {
        // Returns null for an empty selection, otherwise a folder of the images of scan type 0
        // items parsed from their stored JSON; it can be empty when no item qualifies, so the
        // caller tests both cases.
        int count = selectedItems.size();
        if (count == 0) {
            return null;
        }
        ImageFolder mergeFolder = new ImageFolder();
        int type = 0;
        for (int i = 0; i < count; i++) {
            // Other scan types are skipped: selecting two type 0 items and one type 2 item gives a
            // folder of two images in selection order.
            type = selectedItems.get(i).getScan_type();
            if (type == 0) {
                String imageJson = selectedItems.get(i).getJson_image_string();
                ImageItem imageItem = new Gson().fromJson(imageJson, ImageItem.class);
                mergeFolder.images.add(imageItem);
            }
        }
        return mergeFolder;
    }

    // 删除，移动已选项
    private int[] collectSelectedIds() {
        // An empty selection gives null rather than an empty array, so callers must test for null;
        // ids follow the order of selectedItems.
        int count = selectedItems.size();
        if (count == 0) {
            return null;
        }
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = selectedItems.get(i).getId();
        }
        Logger.d(TAG, "ids : " + Arrays.toString(ids));
        return ids;
    }

    // 获取已勾选的所有项
    private ArrayList<RecognizeHistoryItem> collectCheckedItems() {
        // Reads the adapter's checked map, which the select-all branch of onClick keys by item id,
        // keeps the keys whose value is true, and loads those records fresh from the DAO.
        int count = adapter.getCheckedStates().size();
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Unchecked entries can stay in the map with value false, so the value is tested and
            // not only the key's presence.
            if (adapter.getCheckedStates().get(adapter.getCheckedStates().keyAt(i), false)) {
                ids.add(adapter.getCheckedStates().keyAt(i));
            }
        }
        Logger.d(TAG, "ids : " + ids.toString());
        RecognizeHistoryInfo historyInfo = RecognizeHistoryDao.getInstance(getActivity())
                .queryByIds(ids);
        return historyInfo.getItems();
    }

    /**
     * Slides the search cancel button in or out; the visibility checks make repeated calls do
     * nothing, so the animation does not restart.
     */
    private void animateSearchCancel(boolean isShow) {
        if (isShow) {
            if (searchCancelButton.getVisibility() == View.VISIBLE) {
                return;
            }
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_in);
            searchCancelButton.setVisibility(View.VISIBLE);
            searchCancelButton.startAnimation(animation);
        } else {
            if (searchCancelButton.getVisibility() == View.GONE) {
                return;
            }
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_out);
            // The button stays visible while it slides out and is set to GONE only when the
            // animation ends; hiding it first would cut the slide off.
            searchCancelButton.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    searchCancelButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    public boolean isSelectModeActive() {
        return selectMode;
    }

    /**
     * Applies a mode to the UI: clears the selection, refreshes the select-all label and action
     * buttons, posts the mode on EventBus and swaps the category bar for the select bar. Views and
     * adapter are null-checked because this also runs from setUserVisibleHint and the handler,
     * possibly before views are bound.
     */
    public void setSelectMode(boolean isOnSelectedMode) {
        // Because clearing comes first, every call, even one that keeps the same mode, drops the
        // current selection and disables merge, category and delete.
        selectedItems.clear();
        refreshSelectAllState();
        selectMode = isOnSelectedMode;
        Logger.d(TAG, "isOnSelectedMode : " + selectMode);
        EventBus.getDefault().post(new MessageEvent(true, selectMode));
        if (refreshLayout != null) {
            // Pull-to-refresh is disabled while selecting, so a swipe cannot reload the list
            // during selection.
            refreshLayout.setEnabled(!selectMode);
        }
        if (isOnSelectedMode) {
            if (categoryLayout != null) {
                categoryLayout.setVisibility(View.GONE);
            }
            if (selectModeLayout != null) {
                selectModeLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (categoryLayout != null) {
                categoryLayout.setVisibility(View.VISIBLE);
            }
            if (selectModeLayout != null) {
                selectModeLayout.setVisibility(View.GONE);
            }
        }
        if (adapter != null) {
            adapter.setSelectMode(selectMode);
        }

    }

    /**
     * Opens a record again by scan type: types 0 and 1 rebuild a single ImageItem from its JSON
     * and open the cropper; types 2 and 3 rebuild an ImageFolder and open the multi-document
     * screen flagged as processed. Other types do nothing.
     */
    public OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Rapid repeated taps are ignored, so one gesture does not start two screens.
            if (ClickUtils.isFastClick()) {
                return;
            }
            // The position indexes historyInfo directly here, while the swipe menu maps its
            // positions through getRealPosition.
            RecognizeHistoryItem item = historyInfo.getItems().get(position);
            if (item == null) {
                return;
            }
            Intent intent;
            switch (item.getScan_type()) {
                case 0:
                case 1:
                    ImageItem imageItem = new Gson().fromJson(item.getJson_image_string(), ImageItem.class);
                    intent = new Intent(getActivity(), ImageCropperAndRecognizeActivity.class);
                    // 传递数据
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("imageItem", imageItem);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                    break;
                case 2:
                case 3:
                    ImageFolder imageFolder = new Gson().fromJson(item.getJson_image_string(), ImageFolder.class);
                    intent = new Intent(getActivity(), MultiDocumentProcessActivity.class);
                    intent.putExtra("imageFolder", (Parcelable) imageFolder);
                    intent.putExtra("isProcessedDocument", true);
                    getActivity().startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Opens the stored result rather than the source image: type 0 goes to the result viewer for a
     * result code, type 1 shows or re-requests a form result, types 2 and 3 behave as in
     * itemClickListener.
     */
    public OnItemClickListener itemDetailListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (ClickUtils.isFastClick()) {
                return;
            }
            RecognizeHistoryItem item = historyInfo.getItems().get(position);
            Intent intent;
            switch (item.getScan_type()) {
                case 0:
                    // Kept so onActivityResult can reload this row once the viewer returns.
                    selectedPosition = position;
                    ImageItem imageItem = new Gson().fromJson(item.getJson_image_string(), ImageItem.class);
                    intent = new Intent(getActivity(), RecognizeResult.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("recognizeImageItem", imageItem);
                    // Both the edited text and the original JSON result are handed over, under
                    // separate keys.
                    bundle.putString("recognizeResultSelected", item.getModified_result_string());
                    bundle.putString("recognizeResult", item.getJson_result_string());
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_RECOGNIZE_RESULT);
                    break;
                case 1:
                    GeneralResult result = new Gson().fromJson(item.getJson_result_string(), GeneralResult.class);
                    if (result == null) {
                        showToast(R.string.recognize_form_error2);
                        return;
                    }
                    // With no result entries the stored result opens directly as a table;
                    // otherwise the form goes to OCR and the answer arrives in ocrCallback, which
                    // closes the loading dialog.
                    if (result.getResult() == null || result.getResult().size() <= 0) {
                        intent = new Intent(getActivity(), FileExcelDisplayActivity.class);
                        // 传递数据
                        bundle = new Bundle();
                        bundle.putString("recognizeResult", new Gson().toJson(result));
                        intent.putExtras(bundle);
                        startActivity(intent);
                        return;
                    }
                    showLoadingDialog();
                    // The callback is set on the shared OCR instance before recognizeForm, so the
                    // answer reaches this fragment.
                    OCR.getInstance(getActivity()).setFormListener(ocrCallback);
                    OCR.getInstance(getActivity()).recognizeForm(result);
                    break;
                case 2:
                case 3:
                    ImageFolder imageFolder = new Gson().fromJson(item.getJson_image_string(), ImageFolder.class);
                    intent = new Intent(getActivity(), MultiDocumentProcessActivity.class);
                    intent.putExtra("imageFolder", (Parcelable) imageFolder);
                    intent.putExtra("isProcessedDocument", true);
                    getActivity().startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Ad rows pass their list position, which openAdvertising matches against each ad's app
     * position.
     */
    public OnItemClickListener adClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (ClickUtils.isFastClick()) {
                return;
            }
            // 广告项
            openAdvertising(position);
        }
    };

    /**
     * Keeps selectedItems in step with the row check boxes and refreshes the select-all label and
     * action buttons after every change; removal relies on the item's equals.
     */
    public RecognizeHistoryAdapter.OnItemCheckListener selectChangeListener = new RecognizeHistoryAdapter.OnItemCheckListener() {
        @Override
        public void onItemCheck(View view, int position, boolean isCheck) {
            if (isCheck) {
                selectedItems.add(historyInfo.getItems().get(position));
            } else {
                selectedItems.remove(historyInfo.getItems().get(position));
            }
            refreshSelectAllState();
        }
    };

    /**
     * Derives two flags: allSelected is true only when the selection is non-empty and every
     * adapter row maps to an item in selectedItems; isSelected is true for any selection. Example:
     * three rows with two selected gives allSelected false, so the label offers select all, while
     * merge, category and delete are enabled.
     */
    private void refreshSelectAllState() {
        if (adapter == null) {
            return;
        }
        allSelected = true;
        boolean isSelected = false;
        if (selectedItems.size() != 0) {
            isSelected = true;
            int allCount = adapter.getItemCount();
            for (int i = 0; i < allCount; i++) {
                // getRealPosition converts each adapter row into its index in historyInfo before
                // the lookup.
                if (!selectedItems.contains(historyInfo.getItems().get(adapter.getRealPosition(i)))) {
                    allSelected = false;
                    break;
                }
            }
        } else {
            allSelected = false;
        }
        Logger.d(TAG, "isOnSelectedModeSelectedAll : " + allSelected);
        if (allSelected) {
            // With everything selected the button offers deselect all, matching the toggle in
            // onClick.
            selectAllView.setText(R.string.recognize_history_select_no);
        } else {
            selectAllView.setText(R.string.recognize_history_select_all);
        }
        if (isSelected) {
            mergeView.setEnabled(true);
            categoryView.setEnabled(true);
            deleteView.setEnabled(true);
        } else {
            mergeView.setEnabled(false);
            categoryView.setEnabled(false);
            deleteView.setEnabled(false);
        }
    }


    /**
     * Pull-to-refresh restarts at page 0 with the current keyword and category and re-enables
     * load-more.
     */
    public SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            loading = true;
            hasMore = true;
            pageIndex = 0;
            loadHistory();
        }
    };

    /**
     * Ignored while a load runs or after a page came back empty; otherwise advances one page,
     * which loadHistory appends.
     */
    public SwipeRecyclerView.LoadMoreListener loadMoreListener = new SwipeRecyclerView.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            if (!loading && hasMore) {
                loading = true;
                pageIndex++;
                loadHistory();
            }
        }
    };

    /**
     * Handles the form recognition answer: below 100 percent the job is unfinished and only a
     * notice appears; at 100 the table screen opens with the result data path and request id.
     */
    public FormResultCallback ocrCallback = new FormResultCallback() {
        @Override
        public void onSuccess(GeneralFormRequest response) {
            dismissLoadingDialog();
            if (response.getResult().getPercent() < 100) {
                // 提示模板识别进行中
                ClickUtils.showDialog(getActivity(), getResources().getString(R.string.dialog_tip_warning), getResources().getString(R.string.recognize_form_recognizing_tip),
                        null, 1, getResources().getString(R.string.knew), null, new Handler() {
                            // The empty handler means closing the notice triggers nothing further.
                            @Override
                            public void dispatchMessage(Message msg) {
                            }
                        });
                return;
            }
            Intent intent = new Intent(getActivity(), FileExcelDisplayActivity.class);
            // 传递数据
            intent.putExtra("path", response.getResult().getResult_data());
            intent.putExtra("requestId", response.getResult().getRequest_id());
            startActivity(intent);
        }

        @Override
        public void onError(int requestCode, String errorMsg) {
            // Closes the dialog opened in itemDetailListener and shows the error text as a toast.
            dismissLoadingDialog();
            showToast(errorMsg);
        }
    };

    /**
     * Handles the two swipe-menu buttons made by swipeMenuCreator: menu index 1 is delete, any
     * other index is move to category. Row positions are mapped to historyInfo through
     * getRealPosition and bounds-checked before use.
     */
    public OnItemMenuClickListener menuClickListener = new OnItemMenuClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge, final int position) {
            // Closing first makes the row slide back even when the action below is skipped.
            menuBridge.closeMenu();
            if (menuBridge.getPosition() != 1) {
                if (adapter.getItemType(position) == 0) return;

                if (historyInfo.getItems().size() > adapter.getRealPosition(position)) {
                    selectedItem = historyInfo.getItems().get(adapter.getRealPosition(position));
                    Intent intent = new Intent(getActivity(), CategoryManagerActivity.class);
                    Bundle bundle = new Bundle();
                    // The current category id goes with the request; the choice returns under
                    // REQUEST_CATEGORY_SELECT, where onActivityResult updates selectedItem.
                    intent.putExtra("isSelectCategory", true);
                    intent.putExtra("categoryId", selectedItem.getCategoryId());
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_CATEGORY_SELECT);
                }
            } else {
                if (historyInfo.getItems().size() > adapter.getRealPosition(position)) {
                    ClickUtils.showDialog(getActivity(), getActivity().getApplicationContext().getResources().getString(R.string.dialog_tip_warning), getActivity().getResources().getString(R.string
                            .recognize_history_delete_item_tip), null, 2, null, null, new Handler() {
                        @Override
                        public void dispatchMessage(Message msg) {
                            // Deletion runs only when the dialog reports what 1; any other message
                            // leaves the record in place.
                            if (msg.what == 1) {
                                // The record is removed from the DAO by full image key, then its
                                // local files, then the adapter row; data lookups use the mapped
                                // index while removeItem takes the raw row position.
                                RecognizeHistoryDao.getInstance(getActivity()).deleteByFullImageKey(historyInfo.getItems().get(adapter.getRealPosition(position)).getFull_image_key());
                                ClickUtils.deleteLocalFiles(historyInfo.getItems().get(adapter.getRealPosition(position)));
                                adapter.removeItem(position);
                                // When the last row goes, the empty view replaces the list and the
                                // mode is posted again on EventBus.
                                if (adapter.getItemCount() == 0) {
                                    EventBus.getDefault().post(new MessageEvent(true, selectMode));
                                    emptyView.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Builds the right swipe menu from two buttons of equal 70 dp width in a fixed order, move at
     * index 0 and delete at index 1, which the index test in menuClickListener depends on. Row 0
     * gets no menu.
     */
    public final SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {
            if (position == 0) return;
            int width = AppUtils.dpToPx(getActivity(), 70.0f);
            SwipeMenuItem addItem = new SwipeMenuItem(getContext())
                    .setBackground(R.color.color_gray_main_f0)
                    .setImage(R.drawable.ic_multiselect_moveto)
                    .setText(R.string.recognize_history_to_category)
                    .setTextColor(getActivity().getResources().getColor(R.color.color_gray_main_a9))
                    .setTextSize(12)
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            rightMenu.addMenuItem(addItem);
            SwipeMenuItem deleteItem = new SwipeMenuItem(getContext())
                    .setBackground(R.color.color_gray_main_f0)
                    .setImage(R.drawable.ic_multiselect_delete)
                    .setText(R.string.recognize_history_to_delete)
                    .setTextColor(getActivity().getResources().getColor(R.color.color_gray_main_a9))
                    .setTextSize(12)
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            rightMenu.addMenuItem(deleteItem);
        }
    };

    /**
     * Inflates the layout and binds every view field; the six clickable views route to onClick,
     * while list and search listeners are attached in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_recognize_history, container, false);
        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        categoryLayout = rootView.findViewById(R.id.recognize_category_ll);
        selectModeLayout = rootView.findViewById(R.id.select_mode_rl);
        categoryIndicator = rootView.findViewById(R.id.magic_indicator);
        categoryManagerView = rootView.findViewById(R.id.iv_category_manager);
        recyclerView = rootView.findViewById(R.id.recycler);
        searchEdit = rootView.findViewById(R.id.search_et);
        searchCancelButton = rootView.findViewById(R.id.search_cancel);
        emptyView = rootView.findViewById(R.id.empty_recognize_tv);
        selectAllView = rootView.findViewById(R.id.select_mode_select_all);
        mergeView = rootView.findViewById(R.id.select_mode_merge);
        categoryView = rootView.findViewById(R.id.select_mode_category);
        deleteView = rootView.findViewById(R.id.select_mode_delete);
        searchCancelButton.setOnClickListener(this);
        categoryManagerView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        mergeView.setOnClickListener(this);
        categoryView.setOnClickListener(this);
        deleteView.setOnClickListener(this);

        return rootView;
    }

    /**
     * Wires the search box, pull-to-refresh, swipe menus and load-more. Every text change reloads
     * through SearchTextWatcher, and the keyboard's search key also reloads and closes the
     * keyboard.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchEdit.addTextChangedListener(new SearchTextWatcher());
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus shows the cancel button; losing focus leaves it, and the
                // cancel click hides it.
                if (hasFocus) {
                    animateSearchCancel(true);
                }
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Resetting to page 0 before loading makes the result replace the list instead
                    // of being appended.
                    pageIndex = 0;
                    searchKeyword = v.getText().toString();
                    searchEdit.clearFocus();
                    loadHistory();
                    hideKeyboard();
                    toggleKeyboard(searchEdit);
                    return true;
                }
                return false;
            }
        });
        refreshLayout.setColorSchemeResources(R.color.colorPrimary_light);
        refreshLayout.setOnRefreshListener(refreshListener);
        recyclerView.setSwipeMenuCreator(swipeMenuCreator);
        recyclerView.setOnItemMenuClickListener(menuClickListener);
        // Installs the library's default load-more footer, which the loadMoreFinish calls in
        // loadHistory update.
        recyclerView.useDefaultLoadMore();
        recyclerView.setLoadMoreListener(loadMoreListener);
    }

    /**
     * On the first visible call it builds the tabs and loads page 0 with no keyword; every other
     * call, including becoming hidden, leaves select mode. Without an attached activity
     * initialized stays false, so onResume performs the first load.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logger.d(TAG, "history isVisibleToUser : " + isVisibleToUser + " ac : " + (getActivity() == null ? "null" : "ok"));
        visibleToUser = isVisibleToUser;
        if (isVisibleToUser && !initialized) {
            setupCategoryTabs();
            loading = true;
            hasMore = true;
            searchKeyword = null;
            pageIndex = 0;
            if (getActivity() != null) {
                initialized = true;
            }
            loadHistory();
            // Re-applies the current mode so the bars and adapter match it after the first load.
            setSelectMode(selectMode);
        } else {
            setSelectMode(false);
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Repeats the first-load steps when the fragment became visible before its activity was
     * attached; TAG is set here for the logs.
     */
    @Override
    public void onResume() {
        super.onResume();
        TAG = RecognizeHistoryFragment.class.getSimpleName();
        if (visibleToUser && !initialized) {
            setupCategoryTabs();
            loading = true;
            hasMore = true;
            searchKeyword = null;
            pageIndex = 0;
            initialized = true;
            loadHistory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Handles the category manager button, search cancel and the four select-mode actions; rapid
     * repeated clicks are ignored.
     */
    @Override
    public void onClick(View v) {
        if (ClickUtils.isFastClick()) {
            return;
        }
        Intent intent;
        switch (v.getId()) {
            case R.id.iv_category_manager:
                startActivityForResult(new Intent(getActivity(), CategoryManagerActivity.class), REQUEST_CATEGORY_MANAGER);
                break;
            case R.id.search_cancel:
                // Clearing the text fires SearchTextWatcher, which reloads page 0 with an empty
                // keyword.
                searchEdit.setText(null);
                searchEdit.clearFocus();
                // The keyboard is hidden 100 ms later through HistoryHandler, after focus has been
                // cleared.
                handler.sendEmptyMessageDelayed(MSG_HIDE_KEYBOARD, 100);
                animateSearchCancel(false);
                break;
            case R.id.select_mode_merge:
                // 合并
                ImageFolder mergeFolder = buildMergeFolder();
                // A null folder, meaning no selection, and an empty folder, meaning no type 0
                // items, get the same notice.
                if (mergeFolder == null || mergeFolder.images.size() == 0) {
                    showToast(R.string.recognize_history_merge_no);
                    return;
                }
                // Leaving select mode clears selectedItems, which does not affect the merge
                // because mergeFolder was already built.
                setSelectMode(false);
                // 合并识别
                intent = new Intent(getActivity(), RecognizeResult.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("imageFolder", mergeFolder);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.select_mode_category:
                // 分类
                intent = new Intent(getActivity(), CategoryManagerActivity.class);
                Bundle mergeBundle = new Bundle();
                intent.putExtra("isSelectCategory", true);
                intent.putExtras(mergeBundle);
                // The ids are not read here; onActivityResult collects them from selectedItems
                // when the picker returns, so the selection must still exist then.
                startActivityForResult(intent, REQUEST_MERGE_CATEGORY);
                break;
            case R.id.select_mode_delete:
                // 删除
                final int[] ids = collectSelectedIds();
                if (ids == null) {
                    return;
                }
                // ids is captured before the dialog opens, so the confirm handler deletes exactly
                // what was selected at the click.
                ClickUtils.showDialog(getActivity(), getActivity().getApplicationContext().getResources().getString(R.string.dialog_tip_warning), getActivity().getResources().getString(R.string
                        .recognize_history_delete_all_tip), null, 2, null, null, new Handler() {
                    @Override
                    public void dispatchMessage(Message msg) {
                        if (msg.what == 1) {
                            RecognizeHistoryDao.getInstance(getActivity()).deleteByIds(ids);
                            // After deletion select mode ends; if no rows remain, page 0 is
                            // reloaded so either the empty view or remaining stored records
                            // appear.
                            adapter.deleteItems(ids);
                            setSelectMode(false);
                            if (adapter.getItemCount() == 0) {
                                pageIndex = 0;
                                loadHistory();
                            }
                        }
                    }
                });
                break;
            case R.id.select_mode_select_all:
                // 全选或者全不选
                if (adapter != null) {
                    // Toggles from allSelected: when everything was selected each item is
                    // unchecked and removed, otherwise each is checked and added once. Example:
                    // four items with one selected gives allSelected false, so all four become
                    // checked and three are added.
                    for (int i = 0; i < historyInfo.getItems().size(); i++) {
                        RecognizeHistoryItem item = historyInfo.getItems().get(i);
                        adapter.getCheckedStates().put(item.getId(), !allSelected);
                        if (allSelected) {
                            selectedItems.remove(item);
                        } else if (!selectedItems.contains(item)) {
                            selectedItems.add(item);
                        }
                    }
                    // The payload 2 reaches the adapter's bind for every row, letting it update
                    // rows without a full rebind.
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 2);
                    refreshSelectAllState();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the stored ad JSON, filters it for the history list by whether a logged-in user has
     * VIP data, hands it to the adapter, and reports the ad ids through startRequest with
     * HistoryHandler. A detached fragment or blank stored value leaves advertisingInfo unchanged.
     */
    private void loadAdvertising() {
        Logger.d(TAG, "loadAdvertising...");
        if (getActivity() == null) {
            return;
        }

        String advertising = ClickUtils.getString(getActivity(), "data_advertising");
        if (AppUtils.isBlank(advertising)) {
            return;
        }
        advertisingInfo = new Gson().fromJson(advertising, AdvertisingInfo.class);
        if (advertisingInfo != null) {
            // isReward is true only for a logged-in user whose VIP value is non-null; filterAdType
            // receives it together with the list key.
            boolean isReward = MainApplication.getInstance().isUserLoggedIn() &&
                    MainApplication.getInstance().getUserInfo().getVip() != null;
            advertisingInfo.setValue(advertisingInfo.filterAdType(advertisingInfo.getValue(),
                    isReward, "AD_HISTORY_LIST"));
            if (adapter != null) {
                adapter.setAdvertisingInfo(advertisingInfo);
            }

            if (advertisingInfo.getValue().size() > 0) {
                // Ids are joined with commas and the trailing comma is cut: ids 3 and 7 give 3,7,
                // then 3,7 without the comma, sent as adIds with the value 3,7.
                StringBuilder adIds = new StringBuilder();
                for (Advertising ad : advertisingInfo.getValue()) {
                    adIds.append(ad.getId()).append(",");
                }

                String ids;
                if (adIds.length() > 0) {
                    ids = adIds.toString().substring(0, adIds.length() - 1);
                } else {
                    ids = "";
                }
                if (ids.length() > 0) {
                    String data = "\"adIds\":" + "\"" + ids + "\"";
                    startRequest(handler, "api/advertising/viewAd", RequestBuilder.build(getActivity(), data));
                }
            }
        }

    }

    /**
     * Finds the first ad whose app position equals the clicked list position and opens its URL in
     * the web view with its id and an empty title; no match does nothing.
     */
    private void openAdvertising(int position) {
        Advertising advert = null;
        for (Advertising advertising : advertisingInfo.getValue()) {
            if (advertising.getAppPosition() == position) {
                advert = advertising;
                break;
            }
        }
        if (advert != null) {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("links", advert.getUrl());
            intent.putExtra("adId", advert.getId());
            intent.putExtra("title", "");
            startActivity(intent);
        }
    }

    /**
     * Rebuilds the category tabs from the DAO on each call, prepending a synthetic 'all' tab. A
     * tab click highlights it and reloads page 0 for that category with no keyword. Afterwards it
     * reselects the stored categoryId, or loads ads when none is set, and reloads the list when
     * visible.
     */
    private void setupCategoryTabs() {
        if (getActivity() == null) {
            return;
        }
        categoryInfo = RecognizeCategoryDao.getInstance(getActivity()).loadCategoryInfo();
        RecognizeCategoryItem allItem = new RecognizeCategoryItem();
        allItem.setId(0);
        allItem.setName(getString(R.string.recognize_category_item_all));
        allItem.setWeight(0);
        allItem.setParentId(0);
        // Inserting at index 0 keeps tab index equal to list index and makes tab 0 the unfiltered
        // view.
        categoryInfo.getItems().add(0, allItem);

        CommonNavigator navigator = new CommonNavigator(getActivity());
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return categoryInfo == null ? 0 : categoryInfo.getItems().size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                // Each title uses a custom layout; onSelected and onDeselected swap its text
                // colour and background.
                CommonPagerTitleView pagerTitleView = new CommonPagerTitleView(getActivity());
                pagerTitleView.setContentView(R.layout.ui_catepory_pager_title_layout);
                final TextView textView = pagerTitleView.findViewById(R.id.iv_item);
                textView.setText(categoryInfo.getItems().get(index).getName());
                pagerTitleView.setOnPagerTitleChangeListener(new CommonPagerTitleView.OnPagerTitleChangeListener() {
                    @Override
                    public void onDeselected(int index, int totalCount) {
                        textView.setTextColor(getActivity().getResources().getColor(R.color.text_gray_70));
                        textView.setBackgroundResource(R.drawable.bg_border_corner_gray_f2);
                    }

                    @Override
                    public void onSelected(int index, int totalCount) {
                        textView.setTextColor(getActivity().getResources().getColor(android.R.color.white));
                        textView.setBackgroundResource(R.drawable.bg_border_corner_primary);
                    }

                    @Override
                    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {

                    }

                    @Override
                    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {

                    }
                });
                pagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The indicator is told the selected page directly; the refresh spinner
                        // shows until loadHistory clears it.
                        categoryIndicator.onPageSelected(index);
                        refreshLayout.setRefreshing(true);
                        categoryId = categoryInfo.getItems().get(index).getId();
                        loading = true;
                        hasMore = true;
                        searchKeyword = null;
                        pageIndex = 0;
                        loadHistory();
                    }
                });

                return pagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                // No indicator is drawn; selection shows only through the title colours.
                return null;
            }
        });
        categoryIndicator.setNavigator(navigator);
        // Example: categoryId 5 stored at index 3 selects tab 3; if category 5 no longer exists,
        // findCategoryPosition returns 0 and the filter falls back to 0, the 'all' tab.
        if (this.categoryId > 0) {
            // 需要选中该分类
            int position = findCategoryPosition(categoryId);
            if (position == 0) {
                // 修正置0
                categoryId = 0;
            }
            categoryIndicator.onPageSelected(position);
        } else if (visibleToUser) {
            boolean old = adLoaded;
            loadAdvertising();
            if (adapter != null && old != adLoaded) {
                adapter.notifyDataSetChanged();
            }
        }

        if (visibleToUser) {
            loadHistory();
        }
    }

    /**
     * Returns the list index of the category with this id, or 0 when categories are not loaded or
     * none matches. Index 0 holds the 'all' entry of id 0, so a positive id that matches yields
     * more than 0.
     */
    private int findCategoryPosition(int categoryId) {
        if (this.categoryInfo == null) {
            return 0;
        }
        for (int i = 0; i < this.categoryInfo.getItems().size(); i++) {
            if (this.categoryInfo.getItems().get(i).getId() == categoryId) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Queries one page for the current keyword, page and category. Page 0 replaces historyInfo,
     * creating and wiring the adapter on first use, scrolls to the top and loads ads; later pages
     * append and clear hasMore on an empty page. Both paths stop the spinner, clear loading and
     * post the mode on EventBus.
     */
    private void loadHistory() {
        if (getActivity() == null){
            return;
        }
        if (pageIndex == 0) {
            historyInfo = RecognizeHistoryDao.getInstance(getActivity()).queryPageByKeyword(searchKeyword, pageIndex, categoryId);
            if (adapter != null) {
                adapter.setHistoryInfo(historyInfo);
            } else {
                // The adapter and layout manager are made once; later loads hand the new data over
                // through setHistoryInfo.
                adapter = new RecognizeHistoryAdapter(getActivity(), historyInfo);
                adapter.setOnItemClickListener(itemClickListener);
                adapter.setOnItemDetailListener(itemDetailListener);
                adapter.setOnAdClickListener(adClickListener);
                adapter.setOnItemCheckListener(selectChangeListener);
                adapter.notifyDataSetChanged();
                // 列表
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                recyclerView.setAdapter(adapter);
            }
            // 滚动到顶
            recyclerView.smoothScrollToPosition(0);
            refreshLayout.setRefreshing(false);
            EventBus.getDefault().post(new MessageEvent(true, selectMode));
            // With a non-blank keyword the list stays shown even without matches, keeping the
            // search box usable; otherwise an empty result shows the empty view and hides the
            // cancel button.
            if (historyInfo != null && (historyInfo.getItems().size() != 0 || !AppUtils.isBlank(searchKeyword))) {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // The second argument tells the load-more footer whether more may follow; a
                // non-empty page 0 always allows one further attempt.
                recyclerView.loadMoreFinish(false, true);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                searchCancelButton.setVisibility(View.GONE);
                recyclerView.loadMoreFinish(false, false);
            }

            loading = false;
            hasMore = true;
            boolean old = adLoaded;
            loadAdvertising();
            if (adapter != null && old != adLoaded) {
                adapter.notifyDataSetChanged();
            }
        } else {
            // Later pages are appended to the same item list: an empty page 2 after pages 0 and 1
            // sets hasMore false, and load-more stops until something resets it.
            RecognizeHistoryInfo info = RecognizeHistoryDao.getInstance(getActivity()).queryPageByKeyword(searchKeyword, pageIndex, categoryId);
            if (info != null && info.getItems().size() > 0) {
                for (RecognizeHistoryItem item : info.getItems()) {
                    historyInfo.getItems().add(item);
                }
                if (adapter != null) {
                    adapter.setHistoryInfo(historyInfo);
                }
            } else {
                // Only a null or empty page clears hasMore; a short page keeps it true, so one
                // extra empty query ends paging.
                hasMore = false;
            }
            loading = false;
            recyclerView.loadMoreFinish(false, hasMore);
            refreshLayout.setRefreshing(false);
            EventBus.getDefault().post(new MessageEvent(true, selectMode));
            if (historyInfo == null || historyInfo.getItems().size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                searchCancelButton.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Applies results of screens started for a result: the result viewer case reloads the opened
     * row; the two category cases update one record or move the selected ids, then rebuild tabs
     * and reload; the manager case rebuilds tabs and reloads.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RECOGNIZE_RESULT) {
            // selectedPosition can be -1 or past the end of a list that changed meanwhile, and
            // both cases are skipped.
            if (historyInfo == null || selectedPosition < 0 || selectedPosition >= historyInfo.getItems().size()) {
                return;
            }
            RecognizeHistoryItem item = historyInfo.getItems().get(selectedPosition);
            // 刷新
            RecognizeHistoryItem newItem = RecognizeHistoryDao.getInstance(getActivity()).getByKeyAndType(item.getFull_image_key(), item.getScan_type());
            // The row is replaced in place by the fresh record found by full image key and scan
            // type, and payload 1 rebinds only that row.
            historyInfo.getItems().set(selectedPosition, newItem);
            adapter.notifyItemChanged(selectedPosition, 1);
        } else if (requestCode == REQUEST_CATEGORY_SELECT ||
                requestCode == REQUEST_MERGE_CATEGORY) {
            if (data != null) {
                // 处理插入分类
                int _categoryId = data.getIntExtra("categoryId", 0);
                // A category id of 0 or less is treated like missing data, as a cancel.
                if (_categoryId > 0) {
                    if (requestCode == REQUEST_CATEGORY_SELECT) {
                        selectedItem.setCategoryId(_categoryId);
                        // 更新分类
                        RecognizeHistoryDao.getInstance(getActivity()).updateRecord(selectedItem);
                        selectMode = false;
                    } else {
                        // 处理多选移动分类
                        int[] ids = collectSelectedIds();
                        // Ids must be collected before setSelectMode(false), which clears
                        // selectedItems.
                        if (ids != null) {
                            RecognizeHistoryDao.getInstance(getActivity()).moveToCategory(ids, _categoryId);
                        }
                        // 退出选择模式
                        setSelectMode(false);
                    }
                    // 分类数量可能有变化可能有影响，刷新tab
                    loading = true;
                    hasMore = true;
                    pageIndex = 0;
                    // setupCategoryTabs also reloads the list when the fragment is visible, so no
                    // separate loadHistory call follows.
                    setupCategoryTabs();
                    selectMode = false;
                    // selectMode is set false here and applied to the views 500 ms later through
                    // HistoryHandler.
                    handler.sendEmptyMessageDelayed(MSG_REFRESH_SELECT_MODE, 500);
                } else {
                    // 取消都是重新进入启动
                    selectMode = true;
                    // On cancel, select mode is turned back on after 500 ms; setSelectMode clears
                    // the earlier selection, so a new one starts.
                    handler.sendEmptyMessageDelayed(MSG_REFRESH_SELECT_MODE, 500);
                }
            } else {
                selectMode = true;
                handler.sendEmptyMessageDelayed(MSG_REFRESH_SELECT_MODE, 500);
            }
        } else if (requestCode == REQUEST_CATEGORY_MANAGER) {
            // After the category manager closes, tabs are rebuilt and page 0 reloaded, so the tabs
            // and the filtered list reflect the manager's changes.
            setupCategoryTabs();
            loading = true;
            hasMore = true;
            pageIndex = 0;
            loadHistory();
        }
    }

    /**
     * Reloads page 0 after every text change with the whole current text as keyword, so each
     * keystroke queries the DAO; clearing the box gives an empty keyword.
     */
    public class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            pageIndex = 0;
            searchKeyword = editable.toString();
            loadHistory();
        }
    }

}
