/*
 * Shows the saved recognition history as a paged, searchable list, filtered by a strip of category
 * tabs, with swipe menus and a multi-select mode for moving, merging and deleting records. Rows
 * come from local DAO singletons: loadHistory replaces the list when page is 0 and appends when
 * page is above 0. The refresh, load-more, search and category-tab listeners each set page,
 * loading and hasMore before calling it. Child screens report back through onActivityResult with
 * request codes 101 to 104, and a WeakHandler runs delayed steps such as hiding the keyboard or
 * re-applying selection mode. The first load waits until visibleToUser is set and initialized is
 * still false, checked from both setUserVisibleHint and onResume.
 */
package com.melvivo.baimiao.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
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

import com.google.gson.Gson;
import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;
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
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.CommonPagerTitleView;

import unnamed.Logger;
import unnamed.ClickUtils;
import org.greenrobot.eventbus.EventBus;
import unnamed.FileUtils;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import unnamed.MessageEvent;
import unnamed.OnItemClickListener;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import unnamed.FormResultCallback;
import unnamed.RecognizeCategoryDao;
import unnamed.RecognizeHistoryAdapter;
import unnamed.RecognizeHistoryDao;
import unnamed.RequestBuilder;
import unnamed.AppUtils;

/**
 * Also serves as the click listener for the search cancel button, the category manager icon and
 * the four select-mode actions; onClick picks the action by view id.
 */
public class RecognizeHistoryFragment extends BaseFragment implements View.OnClickListener {

    public SwipeRefreshLayout refreshLayout;
    public SwipeMenuRecyclerView recyclerView;
    /**
     * Holds the rows currently shown. The swipe menu and select-all code reach it through
     * adapter.getItemIndex, while the item click listeners index it with the position they
     * receive.
     */
    public RecognizeHistoryInfo historyInfo;
    public RecognizeCategoryInfo categoryInfo;
    /**
     * Category filter passed to every history query; 0 is the id of the all tab that
     * refreshCategories inserts first.
     */
    public int categoryId;
    public RelativeLayout categoryLayout;
    public RelativeLayout selectModeLayout;
    public View rootView;
    public RecognizeHistoryAdapter adapter;
    /**
     * page is the zero-based page index handed to the DAO query: 0 means replace the list, higher
     * values mean append. selectedPosition records which row opened the result screen, so
     * onActivityResult can reload that row; it stays -1 until then.
     */
    public int page = 0, selectedPosition = -1;
    /**
     * Keyword passed to the DAO query; set to null on first load and when switching category.
     */
    public String searchKeyword = null;
    /**
     * Together with loading, gates the load-more listener: a new page is fetched only when no load
     * is running and the last appended page was not empty.
     */
    public boolean hasMore = true;
    public boolean loading = false;
    public MyImageView categoryManagerIcon;
    public EditText searchEditText;
    public AdvertisingInfo advertisingInfo;
    public Button searchCancelButton;
    public TextView selectAllTextView, mergeTextView, categoryTextView, deleteTextView;
    public TextView emptyTextView;
    /**
     * Delayed keyboard and selection steps are posted here; see WeakHandler for why the fragment
     * is held weakly.
     */
    public final WeakHandler handler = new WeakHandler(this);
    public static final int MSG_HIDE_SEARCH = 1001;
    public RecognizeHistoryItem selectedItem;
    public MagicIndicator magicIndicator;
    /**
     * visibleToUser mirrors setUserVisibleHint. adLoaded is read before and after loadAdvertising,
     * and a change between the two reads triggers a full adapter redraw.
     */
    public boolean onSelectedMode = false, allSelected = false, visibleToUser = false, adLoaded = false;
    public static final int REQUEST_RECOGNIZE_RESULT = 101;
    public static final int REQUEST_SELECT_CATEGORY = 102;
    public static final int REQUEST_MERGE_CATEGORY = 103;
    public static final int REQUEST_CATEGORY_MANAGER = 104;
    /**
     * Handler message, not a request code, that re-applies the current selection mode after a
     * category picker returns.
     */
    public static final int MSG_REFRESH_SELECTION = 105;
    /**
     * Set once a first load has run with an activity attached, so later resumes and visibility
     * changes do not repeat it.
     */
    public boolean initialized = false;
    /**
     * Records ticked in multi-select mode, in tick order. Merge, move and delete read from it, and
     * every setOnSelectedMode call clears it.
     */
    public ArrayList<RecognizeHistoryItem> selectedItems = new ArrayList<>();
    //点击单个识别项
    public OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Taps that follow each other too quickly are dropped by ClickUtils.isFastClick before
            // anything opens.
            if (ClickUtils.isFastClick()) return;
            // Scan types 0 and 1 store one serialized ImageItem, and types 2 and 3 store a
            // serialized ImageFolder; any other type does nothing.
            RecognizeHistoryItem item = historyInfo.getItems().get(position);
            if (item == null) return;
            switch (item.getScan_type()) {
                case 0:
                case 1:
                    // The stored image JSON is rebuilt with Gson and passed as a Serializable, so
                    // the crop-and-recognize screen gets the single image again.
                    ImageItem imageItem = new Gson().fromJson(item.getJson_image_string(), ImageItem.class);
                    Intent intent = new Intent(getActivity(), ImageCropperAndRecognizeActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("imageItem", imageItem);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                    break;
                case 2:
                case 3:
                    ImageFolder folder = new Gson().fromJson(item.getJson_image_string(), ImageFolder.class);
                    Intent folderIntent = new Intent(getActivity(), MultiDocumentProcessActivity.class);
                    // The folder is passed as a Parcelable with the isProcessedDocument flag set
                    // to true.
                    folderIntent.putExtra("imageFolder", (Parcelable) folder);
                    folderIntent.putExtra("isProcessedDocument", true);
                    getActivity().startActivity(folderIntent);
                    break;
            }
        }
    };
    /**
     * Handles taps on a row's result area. Unlike the image listener it has no null check on the
     * item, and it opens result viewers instead of the crop or process screens.
     */
    public OnItemClickListener resultItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (ClickUtils.isFastClick()) return;
            RecognizeHistoryItem item = historyInfo.getItems().get(position);
            switch (item.getScan_type()) {
                case 0:
                    // Recorded before opening the result screen, so onActivityResult can re-read
                    // this record from the DAO and redraw its row.
                    selectedPosition = position;
                    ImageItem imageItem = new Gson().fromJson(item.getJson_image_string(), ImageItem.class);
                    Intent intent = new Intent(getActivity(), RecognizeResult.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("recognizeImageItem", imageItem);
                    // Both the edited text and the raw recognition JSON are sent; the edited text
                    // goes under recognizeResultSelected.
                    bundle.putString("recognizeResultSelected", item.getModified_result_string());
                    bundle.putString("recognizeResult", item.getJson_result_string());
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_RECOGNIZE_RESULT);
                    break;
                case 1:
                    String json = item.getJson_result_string();
                    // Scan type 1 stores a form result as JSON; if it parses to null, an error
                    // toast is shown and nothing opens.
                    GeneralResult result = new Gson().fromJson(json, GeneralResult.class);
                    if (result == null) {
                        showToast(R.string.recognize_form_error2);
                        break;
                    }
                    // A missing or empty result list opens the spreadsheet screen at once with the
                    // result serialized again. Otherwise the form is sent for recognition, and
                    // recognizeCallback decides what to show later.
                    if (result.getResult() == null || result.getResult().size() <= 0) {
                        Intent intent1 = new Intent(getActivity(), FileExcelDisplayActivity.class);
                        Bundle bundle1 = new Bundle();
                        bundle1.putString("recognizeResult", new Gson().toJson(result));
                        intent1.putExtras(bundle1);
                        startActivity(intent1);
                    } else {
                        showLoadingDialog();
                        // The callback is registered on the OCR instance before recognizeForm is
                        // called, so it is in place when the result arrives.
                        OCR.getInstance(getActivity()).setFormListener(recognizeCallback);
                        OCR.getInstance(getActivity()).recognizeForm(result);
                    }
                    break;
                case 2:
                case 3:
                    ImageFolder folder = new Gson().fromJson(item.getJson_image_string(), ImageFolder.class);
                    Intent folderIntent = new Intent(getActivity(), MultiDocumentProcessActivity.class);
                    folderIntent.putExtra("imageFolder", (Parcelable) folder);
                    folderIntent.putExtra("isProcessedDocument", true);
                    getActivity().startActivity(folderIntent);
                    break;
            }
        }
    };
    /**
     * Ad rows report a position value, which openAdvertisement matches against each ad's app
     * position rather than using it as a list index.
     */
    public OnItemClickListener adClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (ClickUtils.isFastClick()) return;
            openAdvertisement(position);
        }
    };
    /**
     * Copies each checkbox change into selectedItems, indexing historyInfo by position. It then
     * recomputes the select-all label and the enabled state of the action buttons. Removal uses
     * list equality on the record.
     */
    public RecognizeHistoryAdapter.OnSelectionChangeListener selectionChangeListener = new RecognizeHistoryAdapter.OnSelectionChangeListener() {
        @Override
        public void onSelectionChanged(View view, int position, boolean isSelected) {
            if (isSelected) {
                selectedItems.add(historyInfo.getItems().get(position));
            } else {
                selectedItems.remove(historyInfo.getItems().get(position));
            }
            updateSelectAllState();
        }
    };
    /**
     * Pull-to-refresh resets paging to page 0, so loadHistory replaces the list with a fresh query
     * under the current keyword and category.
     */
    public SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loading = true;
            hasMore = true;
            page = 0;
            loadHistory();
        }
    };
    public SwipeMenuRecyclerView.LoadMoreListener loadMoreListener = new SwipeMenuRecyclerView.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            // page is advanced before the query so that loadHistory takes its append branch. For
            // example, after pages 0 and 1 the next call queries page 2; an empty page sets
            // hasMore to false, and no more requests go out until a reset.
            if (!loading && hasMore) {
                loading = true;
                page++;
                loadHistory();
            }
        }
    };
    public FormResultCallback recognizeCallback = new FormResultCallback() {
        @Override
        public void onSuccess(GeneralFormRequest result) {
            dismissLoadingDialog();
            // A percent below 100 means the form job has not finished, so only a warning dialog
            // with a single acknowledge button appears, and its handler ignores the answer. At
            // 100, the result data is passed under path, and the request id under requestId, to
            // the spreadsheet screen.
            if (result.getResult().getPercent() < 100) {
                ClickUtils.showDialog(getActivity(), getResources().getString(R.string.dialog_tip_warning),
                        getResources().getString(R.string.recognize_form_recognizing_tip),
                        null, 1, getResources().getString(R.string.knew),
                        null, new Handler() {
                            @Override
                            public void dispatchMessage(Message msg) {
                            }
                        });
            } else {
                Intent intent = new Intent(getActivity(), FileExcelDisplayActivity.class);
                intent.putExtra("path", result.getResult().getResult_data());
                intent.putExtra("requestId", result.getResult().getRequest_id());
                startActivity(intent);
            }
        }

        @Override
        public void onError(int status, String message) {
            // Closes the loading dialog and shows the message from the service as a toast.
            dismissLoadingDialog();
            showToast(message);
        }
    };
    public SwipeMenuItemClickListener menuItemClickListener = new SwipeMenuItemClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge) {
            // The menu is closed first, so the row slides back whichever action follows.
            menuBridge.closeMenu();
            int adapterPosition = menuBridge.getAdapterPosition();
            // menuPosition follows the order in which menuCreator added the items: 0 is move to
            // category, 1 is delete.
            int menuPosition = menuBridge.getPosition();
            if (menuPosition == 1) {
                // getItemIndex turns the adapter position into an index into historyInfo; the
                // bounds check skips positions with no record behind them.
                if (historyInfo.getItems().size() > adapter.getItemIndex(adapterPosition)) {
                    // The confirmation dialog reports the user's choice to this handler, and only
                    // what equal to 1 goes ahead with the deletion.
                    ClickUtils.showDialog(getActivity(), getActivity().getApplicationContext().getResources().
                            getString(R.string.dialog_tip_warning), getActivity().getResources().getString(R.string.recognize_history_delete_item_tip), null, 2, null, null, new Handler() {
                        @Override
                        public void dispatchMessage(Message msg) {
                            if (msg.what == 1) {
                                // The database row is deleted by its full image key, then the
                                // record's local files, and only then the adapter row. Both
                                // lookups through adapterPosition must still find the item, so
                                // they must run before removeItem shifts the rows.
                                RecognizeHistoryDao.getInstance(getActivity()).deleteByFullImageKey(historyInfo.getItems().get(
                                        adapter.getItemIndex(adapterPosition)).getFull_image_key());
                                ClickUtils.deleteLocalFiles(historyInfo.getItems().get(
                                        adapter.getItemIndex(adapterPosition)));
                                adapter.removeItem(adapterPosition);

                                // When the last row is gone, an event posts the current mode and
                                // the empty placeholder replaces the list.
                                if (adapter.getItemCount() == 0) {
                                    EventBus.getDefault().post(new MessageEvent(true, onSelectedMode));
                                    emptyTextView.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            } else {
                // View type 0 rows are skipped here, matching menuCreator, which builds no menu
                // for them.
                if (adapter.getItemViewType(adapterPosition) == 0) {
                    return;
                }
                if (historyInfo.getItems().size() > adapter.getItemIndex(adapterPosition)) {
                    // The row is kept in selectedItem, so the REQUEST_SELECT_CATEGORY branch of
                    // onActivityResult can change its category. The picker also receives the row's
                    // current category id.
                    selectedItem = historyInfo.getItems().get(adapter.getItemIndex(adapterPosition));
                    Intent intent = new Intent(getActivity(), CategoryManagerActivity.class);
                    Bundle bundle = new Bundle();
                    intent.putExtra("isSelectCategory", true);
                    intent.putExtra("categoryId", selectedItem.getCategoryId());
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_SELECT_CATEGORY);
                }
            }
        }
    };
    public SwipeMenuCreator menuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
            if (viewType == 0) {
                return;
            }
            // Both items share a width of 70dp converted to pixels for this device.
            int width = AppUtils.dpToPx(getActivity(), 70.0F);
            SwipeMenuItem moveItem = new SwipeMenuItem(getContext())
                    .setBackground(R.color.color_gray_main_f0)
                    .setImage(R.drawable.ic_multiselect_moveto)
                    .setText(R.string.recognize_history_to_category)
                    .setTextColor(getActivity().getResources().getColor(R.color.color_gray_main_a9))
                    .setTextSize(12)
                    .setWidth(width)
                    .setHeight(-1);
            // Items are added in this order, so move is menu position 0 and delete is position 1,
            // as menuItemClickListener expects.
            swipeRightMenu.addMenuItem(moveItem);
            SwipeMenuItem delItem = new SwipeMenuItem(getContext())
                    .setBackground(R.color.color_gray_main_f0)
                    .setImage(R.drawable.ic_multiselect_delete)
                    .setText(R.string.recognize_history_to_delete)
                    .setTextColor(getActivity().getResources().getColor(R.color.color_gray_main_a9))
                    .setTextSize(12)
                    .setWidth(width)
                    .setHeight(-1);
            swipeRightMenu.addMenuItem(delItem);
        }
    };

    /**
     * Creates the fragment with no arguments; the lifecycle and visibility callbacks set up all
     * its state later.
     */
    public static RecognizeHistoryFragment newInstance() {
        return new RecognizeHistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates the layout and binds views and click handlers. The search and list
        // listeners are attached in onViewCreated, and no data loads until the fragment is
        // visible.
        rootView = inflater.inflate(R.layout.fragment_recognize_history, container, false);
        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        categoryLayout = rootView.findViewById(R.id.recognize_category_ll);
        selectModeLayout = rootView.findViewById(R.id.select_mode_rl);
        magicIndicator = rootView.findViewById(R.id.magic_indicator);
        categoryManagerIcon = rootView.findViewById(R.id.iv_category_manager);
        recyclerView = rootView.findViewById(R.id.recycler);
        searchEditText = rootView.findViewById(R.id.search_et);
        searchCancelButton = rootView.findViewById(R.id.search_cancel);
        emptyTextView = rootView.findViewById(R.id.empty_recognize_tv);
        selectAllTextView = rootView.findViewById(R.id.select_mode_select_all);
        mergeTextView = rootView.findViewById(R.id.select_mode_merge);
        categoryTextView = rootView.findViewById(R.id.select_mode_category);
        deleteTextView = rootView.findViewById(R.id.select_mode_delete);

        searchCancelButton.setOnClickListener(this);
        categoryManagerIcon.setOnClickListener(this);
        selectAllTextView.setOnClickListener(this);
        mergeTextView.setOnClickListener(this);
        categoryTextView.setOnClickListener(this);
        deleteTextView.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // TAG is assigned here so log lines carry this class name.
        TAG = RecognizeHistoryFragment.class.getSimpleName();
        // Runs the first load only if setUserVisibleHint has already marked the fragment visible
        // but left initialized false because no activity was attached at that time.
        if (visibleToUser && !initialized) {
            refreshCategories();
            loading = true;
            hasMore = true;
            searchKeyword = null;
            page = 0;
            initialized = true;
            loadHistory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every text change reloads page 0 with the new text as keyword, including the clear done
        // by the cancel button.
        searchEditText.addTextChangedListener(new SearchTextWatcher());
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus only shows the cancel button; hiding it again happens on the
                // cancel path.
                if (hasFocus) {
                    toggleSearchCancel(true);
                }
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key runs the same page-0 query, then removes focus and hides the
                // keyboard.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    page = 0;
                    searchKeyword = v.getText().toString();
                    searchEditText.clearFocus();
                    loadHistory();
                    hideKeyboard();
                    toggleKeyboard(searchEditText);
                    return true;
                }
                return false;
            }
        });
        refreshLayout.setColorSchemeResources(R.color.colorPrimary_light);
        refreshLayout.setOnRefreshListener(refreshListener);
        recyclerView.setSwipeMenuCreator(menuCreator);
        recyclerView.setSwipeMenuItemClickListener(menuItemClickListener);
        recyclerView.useDefaultLoadMore();
        // loadHistory reports back to the list through loadMoreFinish, passing the current hasMore
        // for appended pages.
        recyclerView.setLoadMoreListener(loadMoreListener);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logger.d(TAG, "history isVisibleToUser : " + isVisibleToUser + " ac : " + (getActivity() == null ? "null" : "ok"));
        // Stored so that onResume and refreshCategories can tell whether this page is showing.
        this.visibleToUser = isVisibleToUser;
        // The first time the fragment is visible, categories and page 0 are loaded. initialized is
        // set only when an activity is attached, because loadHistory and refreshCategories return
        // early without one; onResume can then retry.
        if (isVisibleToUser && !initialized) {
            refreshCategories();
            loading = true;
            hasMore = true;
            searchKeyword = null;
            page = 0;
            if (getActivity() != null) initialized = true;
            loadHistory();
            // Re-applies the current mode, which also clears any earlier selection.
            setOnSelectedMode(onSelectedMode);
        } else {
            // Becoming hidden, or any visible call after initialization, leaves selection mode and
            // clears the selection.
            setOnSelectedMode(false);
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onClick(View v) {
        if (ClickUtils.isFastClick()) return;
        switch (v.getId()) {
            case R.id.search_cancel:
                // Clearing the text fires the text watcher, which reloads with an empty keyword.
                // The keyboard is hidden 100 ms later through MSG_HIDE_SEARCH.
                searchEditText.setText(null);
                searchEditText.clearFocus();
                handler.sendEmptyMessageDelayed(MSG_HIDE_SEARCH, 100);
                toggleSearchCancel(false);
                break;
            case R.id.iv_category_manager:
                Intent intent1 = new Intent(getActivity(), CategoryManagerActivity.class);
                startActivityForResult(intent1, REQUEST_CATEGORY_MANAGER);
                break;
            case R.id.select_mode_select_all:
                if (adapter != null) {
                    // Select all flips on the current allSelected value. Each loaded record's
                    // checked state, keyed by record id, is set to the opposite, and selectedItems
                    // either gains the missing records or loses all of them.
                    for (int index = 0; index < historyInfo.getItems().size(); index++) {
                        final RecognizeHistoryItem item = historyInfo.getItems().get(index);
                        adapter.getCheckedStates().put(item.getId(), !allSelected);
                        if (allSelected) {
                            selectedItems.remove(item);
                        } else if (!selectedItems.contains(item)) {
                            selectedItems.add(item);
                        }
                    }
                    // Rebinds every row with payload 2 after the checked states change.
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 2);
                    updateSelectAllState();
                }
                break;
            case R.id.select_mode_merge:
                // Merging uses only selected records of scan type 0. A selection without any of
                // them gives an empty folder and the same toast as an empty selection.
                ImageFolder folder = buildImageFolder();
                if (folder == null || folder.images.size() == 0) {
                    showToast(R.string.recognize_history_merge_no);
                    return;
                }
                // Selection mode is left before the result screen opens with the folder of images.
                setOnSelectedMode(false);
                Intent intent2 = new Intent(getActivity(), RecognizeResult.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("imageFolder", folder);
                intent2.putExtras(bundle);
                startActivity(intent2);
                break;
            case R.id.select_mode_category:
                // The chosen category for the whole selection comes back under
                // REQUEST_MERGE_CATEGORY.
                Intent intent3 = new Intent(getActivity(), CategoryManagerActivity.class);
                Bundle bundle3 = new Bundle();
                intent3.putExtra("isSelectCategory", true);
                intent3.putExtras(bundle3);
                startActivityForResult(intent3, REQUEST_MERGE_CATEGORY);
                break;
            case R.id.select_mode_delete:
                // A null array means nothing is selected, so no dialog appears.
                final int[] ids = getSelectedIds();
                if (ids == null) return;
                ClickUtils.showDialog(getActivity(), getActivity().getApplicationContext().getResources().
                        getString(R.string.dialog_tip_warning), getActivity().getResources().getString(R.string.recognize_history_delete_all_tip), null, 2, null, null, new Handler() {
                    @Override
                    public void dispatchMessage(Message msg) {
                        if (msg.what == 1) {
                            // After confirmation the records are removed by id from the database
                            // and the adapter, and selection mode ends. If the list is now empty
                            // it is queried again from page 0, so any records past the loaded
                            // pages appear.
                            RecognizeHistoryDao.getInstance(getActivity()).deleteByIds(ids);
                            adapter.removeItems(ids);
                            setOnSelectedMode(false);

                            if (adapter.getItemCount() == 0) {
                                page = 0;
                                loadHistory();
                            }
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RECOGNIZE_RESULT) {
            // selectedPosition may point past the list if it was reloaded in the meantime, so it
            // is range-checked. The row is then re-read by image key and scan type and redrawn
            // with payload 1.
            if (historyInfo == null || selectedPosition < 0 || selectedPosition >= historyInfo.getItems().size()) {
                return;
            }
            RecognizeHistoryItem item = historyInfo.getItems().get(selectedPosition);
            item = RecognizeHistoryDao.getInstance(getActivity()).getByKeyAndType(item.getFull_image_key(), item.getScan_type());
            historyInfo.getItems().set(selectedPosition, item);
            adapter.notifyItemChanged(selectedPosition, 1);
        } else if (requestCode == REQUEST_SELECT_CATEGORY) {
            // A closed picker returns no data. Selection mode is set on and re-applied 500 ms
            // later through MSG_REFRESH_SELECTION, which also clears selectedItems.
            if (data == null) {
                onSelectedMode = true;
                handler.sendEmptyMessageDelayed(MSG_REFRESH_SELECTION, 500);
                return;
            }
            // Only a positive category id counts as a choice; 0, the default when the extra is
            // missing, goes to the else branch.
            int targetCategoryId = data.getIntExtra("categoryId", 0);
            if (targetCategoryId > 0) {
                // The swiped record gets the new category and is saved. Paging is reset, and
                // refreshCategories rebuilds the tabs and reloads the list when the page is
                // visible.
                selectedItem.setCategoryId(targetCategoryId);
                RecognizeHistoryDao.getInstance(getActivity()).updateRecord(selectedItem);
                onSelectedMode = false;
                loading = true;
                hasMore = true;
                page = 0;
                refreshCategories();
                onSelectedMode = false;
                handler.sendEmptyMessageDelayed(MSG_REFRESH_SELECTION, 500);
            } else {
                onSelectedMode = true;
                handler.sendEmptyMessageDelayed(MSG_REFRESH_SELECTION, 500);
            }
        } else if (requestCode == REQUEST_MERGE_CATEGORY) {
            if (data == null) {
                onSelectedMode = true;
                handler.sendEmptyMessageDelayed(MSG_REFRESH_SELECTION, 500);
                return;
            }
            int targetCategoryId = data.getIntExtra("categoryId", 0);
            if (targetCategoryId > 0) {
                // All selected records move in one DAO call. The ids must be read before
                // setOnSelectedMode clears selectedItems, after which getSelectedIds would return
                // null.
                int[] ids = getSelectedIds();
                if (ids != null) {
                    RecognizeHistoryDao.getInstance(getActivity()).moveToCategory(ids, targetCategoryId);
                }
                setOnSelectedMode(false);
                loading = true;
                hasMore = true;
                page = 0;
                refreshCategories();
                onSelectedMode = false;
                handler.sendEmptyMessageDelayed(MSG_REFRESH_SELECTION, 500);
            } else {
                onSelectedMode = true;
                handler.sendEmptyMessageDelayed(MSG_REFRESH_SELECTION, 500);
            }
        } else if (requestCode == REQUEST_CATEGORY_MANAGER) {
            // Returning from the category manager always rebuilds the tabs and reloads page 0,
            // whatever the result code.
            refreshCategories();
            loading = true;
            hasMore = true;
            page = 0;
            loadHistory();
        }
    }

    /**
     * Returns the tab index of the id. It returns 0, the all tab, for an id not found and when no
     * categories are loaded. With tabs all, 5, 9, id 9 gives 2.
     */
    private int findCategoryPosition(int categoryId) {
        if (categoryInfo == null) return 0;
        for (int i = 0; i < categoryInfo.getItems().size(); i++) {
            if (categoryInfo.getItems().get(i).getId() == categoryId) return i;
        }
        return 0;
    }

    /**
     * Deletes the tiny folder next to the app files directory, and the recognize folder. External
     * storage is used when mounted, with internal files and the cache directory as fallbacks.
     * Failures are logged, not thrown.
     */
    private void clearTempFiles() {
        File dir = null, dirEx = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = MainApplication.getInstance().getExternalFilesDir(null);
            dirEx = MainApplication.getInstance().getExternalFilesDir("recognize");
        }
        if (dir == null)
            dir = MainApplication.getInstance().getFilesDir();
        if (dirEx == null)
            dirEx = new File(MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator + "recognize");
        File dirTiny = new File(dir.getParentFile(), "tiny");
        try {
            FileUtils.deleteFile(dirTiny.toString(), false);
            FileUtils.deleteFile(dirEx.toString(), false);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Returns null for an empty selection. Otherwise it returns a folder with the parsed image of
     * each selected scan-type-0 record, in selection order; the folder may be empty.
     */
    private ImageFolder buildImageFolder() {
        int size = selectedItems.size();
        if (size == 0) return null;
        ImageFolder folder = new ImageFolder();
        for (int i = 0; i < size; i++) {
            if (selectedItems.get(i).getScan_type() == 0) {
                String json = selectedItems.get(i).getJson_image_string();
                ImageItem item = new Gson().fromJson(json, ImageItem.class);
                folder.images.add(item);
            }
        }
        return folder;
    }

    /**
     * Copies the record ids in selection order, or returns null when nothing is selected, which
     * callers treat as nothing to do.
     */
    private int[] getSelectedIds() {
        int size = selectedItems.size();
        if (size == 0) return null;
        int[] ids = new int[size];
        for (int i = 0; i < size; i++) {
            ids[i] = selectedItems.get(i).getId();
        }
        Logger.d(TAG, "ids : " + Arrays.toString(ids));
        return ids;
    }

    /**
     * Collects the keys whose checked value in the adapter's sparse map is true and reloads those
     * records from the DAO. Entries stored as false are skipped.
     */
    private ArrayList<RecognizeHistoryItem> getCheckedItems() {
        int size = adapter.getCheckedStates().size();
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (adapter.getCheckedStates().get(adapter.getCheckedStates().keyAt(i), false)) {
                ids.add(adapter.getCheckedStates().keyAt(i));
            }
        }
        Logger.d(TAG, "ids : " + ids.toString());
        return RecognizeHistoryDao.getInstance(getActivity()).queryByIds(ids).getItems();
    }

    private void loadAdvertising() {
        Logger.d(TAG, "loadAdvertising...");
        if (getActivity() == null) return;
        // Ads come from a cached JSON string; an empty cache leaves advertisingInfo unchanged.
        String info = ClickUtils.readCache(getActivity(), "data_advertising");
        if (AppUtils.isEmpty(info)) {
            return;
        }
        advertisingInfo = new Gson().fromJson(info, AdvertisingInfo.class);
        if (advertisingInfo != null) {
            // Narrows the ads to the AD_HISTORY_LIST slot. The filter also receives whether the
            // user is logged in with VIP info present.
            advertisingInfo.setValue(advertisingInfo.filterAdType(advertisingInfo.getValue(),
                    MainApplication.getInstance().isUserLoggedIn() && MainApplication.getInstance().getUserInfo().getVip() != null, "AD_HISTORY_LIST"));
            if (adapter != null) adapter.setAdvertising(advertisingInfo);
            // A view report is sent only when at least one advertisement remains after filtering.
            if (advertisingInfo.getValue().size() > 0) {
                StringBuilder ids = new StringBuilder();
                for (Advertising advertising : advertisingInfo.getValue()) {
                    ids.append(advertising.getId());
                    ids.append(",");
                }
                String adIds = "";
                // The trailing comma is trimmed, so ids 3, 7 and 12 become 3,7,12.
                if (ids.length() > 0) {
                    adIds = ids.toString().substring(0, ids.length() - 1);
                }
                if (adIds.length() > 0) {
                    // The ids go into a JSON fragment that RequestBuilder turns into the request
                    // data. The reply goes to handler, which closes the loading dialog for every
                    // message.
                    String content = "\"adIds\":\"" + adIds + "\"";
                    String data = RequestBuilder.build(getActivity(), content);
                    startRequest(handler, "api/advertising/viewAd", data);
                }
            }
        }
    }

    private void refreshCategories() {
        if (getActivity() == null) return;
        // The all tab, with id 0, is inserted at index 0 of the freshly loaded list, so tab index
        // and list index match for findCategoryPosition and the click handlers.
        categoryInfo = RecognizeCategoryDao.getInstance(getActivity()).loadCategoryInfo();
        RecognizeCategoryItem top = new RecognizeCategoryItem();
        top.setId(0);
        top.setName(getString(R.string.recognize_category_item_all));
        top.setWeight(0);
        top.setParentId(0);
        categoryInfo.getItems().add(0, top);

        // A new navigator and title adapter are built on each call, so the tabs follow
        // categoryInfo as just loaded.
        CommonNavigator commonNavigator = new CommonNavigator(getActivity());
        CommonNavigatorAdapter titleAdapter = new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return categoryInfo == null ? 0 : categoryInfo.getItems().size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                CommonPagerTitleView simplePagerTitleView = new CommonPagerTitleView(getActivity());
                simplePagerTitleView.setContentView(R.layout.ui_catepory_pager_title_layout);
                final TextView textView = simplePagerTitleView.findViewById(R.id.iv_item);
                // Each title view comes from a layout, and its colours are switched in onSelected
                // and onDeselected; getIndicator returns null.
                textView.setText(categoryInfo.getItems().get(index).getName());
                simplePagerTitleView.setOnPagerTitleChangeListener(new CommonPagerTitleView.OnPagerTitleChangeListener() {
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
                    public void onLeave(int index, int totalCount, float percent, boolean leftToRight) {
                    }

                    @Override
                    public void onEnter(int index, int totalCount, float percent, boolean leftToRight) {
                    }
                });
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tab tap marks itself selected, shows the refresh spinner, and reloads
                        // page 0 for that category with the keyword cleared.
                        magicIndicator.onPageSelected(index);
                        refreshLayout.setRefreshing(true);
                        categoryId = categoryInfo.getItems().get(index).getId();
                        loading = true;
                        hasMore = true;
                        searchKeyword = null;
                        page = 0;
                        loadHistory();
                    }
                });
                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                return null;
            }
        };
        commonNavigator.setAdapter(titleAdapter);
        magicIndicator.setNavigator(commonNavigator);
        // A previously chosen category is selected again by position. If it no longer exists, the
        // lookup gives 0 and the filter falls back to all.
        if (categoryId > 0) {
            int position = findCategoryPosition(categoryId);
            if (position == 0) categoryId = 0;
            magicIndicator.onPageSelected(position);
        } else {
            // On the all tab the ads are reloaded, and the list is redrawn if adLoaded changed
            // during the call.
            if (visibleToUser) {
                boolean lLoaded = adLoaded;
                loadAdvertising();
                if (adapter != null && lLoaded != adLoaded) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        if (visibleToUser) loadHistory();
    }

    private void loadHistory() {
        if (getActivity() == null) return;
        // Page 0 replaces historyInfo with a fresh query and creates the adapter the first time.
        // Higher pages append the query result to the existing list.
        if (page == 0) {
            historyInfo = RecognizeHistoryDao.getInstance(getActivity()).queryPageByKeyword(
                    searchKeyword, page, categoryId);
            if (adapter != null) {
                adapter.setHistoryInfo(historyInfo);
                recyclerView.smoothScrollToPosition(0);
            } else {
                // The adapter is created once, given all four listeners, and attached with a
                // linear layout manager; later page-0 loads only hand it new data.
                adapter = new RecognizeHistoryAdapter(getActivity(), historyInfo);
                adapter.setOnItemClickListener(itemClickListener);
                adapter.setOnResultItemClickListener(resultItemClickListener);
                adapter.setOnAdClickListener(adClickListener);
                adapter.setOnSelectionChangeListener(selectionChangeListener);
                adapter.notifyDataSetChanged();
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                recyclerView.setAdapter(adapter);
                recyclerView.smoothScrollToPosition(0);
            }
            refreshLayout.setRefreshing(false);
            // Each load posts the current selection mode on the EventBus.
            EventBus.getDefault().post(new MessageEvent(true, isOnSelectedMode()));
            // With a keyword set, an empty result still shows the list. Only an empty result with
            // no keyword shows the placeholder and hides the cancel button.
            if (historyInfo != null && (historyInfo.getItems().size() != 0 || !AppUtils.isEmpty(searchKeyword))) {
                emptyTextView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.loadMoreFinish(false, true);
            } else {
                emptyTextView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                searchCancelButton.setVisibility(View.GONE);
                recyclerView.loadMoreFinish(false, false);
            }
            loading = false;
            // hasMore is set back to true after page 0, so the first scroll to the end always
            // tries page 1.
            hasMore = true;
            boolean lLoaded = adLoaded;
            loadAdvertising();
            if (adapter != null && lLoaded != adLoaded) {
                adapter.notifyDataSetChanged();
            }
        } else {
            RecognizeHistoryInfo info = RecognizeHistoryDao.getInstance(getActivity()).queryPageByKeyword(
                    searchKeyword, page, categoryId);
            // A null or empty next page ends paging by setting hasMore to false. Rows are appended
            // in order to the same list object that the adapter is given again.
            if (info != null && info.getItems().size() > 0) {
                for (RecognizeHistoryItem item : info.getItems()) {
                    historyInfo.getItems().add(item);
                }
                if (adapter != null) adapter.setHistoryInfo(historyInfo);
            } else {
                hasMore = false;
            }
            loading = false;
            // The list's load-more state gets the updated hasMore, so an empty page stops further
            // requests.
            recyclerView.loadMoreFinish(false, hasMore);
            refreshLayout.setRefreshing(false);
            EventBus.getDefault().post(new MessageEvent(true, isOnSelectedMode()));
            // Unlike page 0, a keyword does not keep an empty list visible here.
            if (historyInfo != null && historyInfo.getItems().size() != 0) {
                emptyTextView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                emptyTextView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                searchCancelButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the first ad whose app position equals the given value in the web view screen, passing
     * its URL, its id and an empty title; if no ad matches, nothing opens.
     */
    private void openAdvertisement(int type) {
        Advertising advertising = null;
        for (Advertising ad : advertisingInfo.getValue()) {
            if (ad.getAppPosition() == type) {
                advertising = ad;
                break;
            }
        }
        if (advertising != null) {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("links", advertising.getUrl());
            intent.putExtra("adId", advertising.getId());
            intent.putExtra("title", "");
            startActivity(intent);
        }
    }

    /**
     * Slides the cancel button in or out and returns early if it is already in that state. When
     * hiding, the button becomes GONE only when the slide-out animation ends, so the animation
     * stays on screen.
     */
    private void toggleSearchCancel(boolean isShown) {
        if (isShown) {
            if (searchCancelButton.getVisibility() == View.VISIBLE) return;
            Animation slideRightIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_in);
            searchCancelButton.setVisibility(View.VISIBLE);
            searchCancelButton.startAnimation(slideRightIn);
        } else {
            if (searchCancelButton.getVisibility() == View.GONE) return;
            Animation slideRightOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_out);
            searchCancelButton.startAnimation(slideRightOut);
            slideRightOut.setAnimationListener(new Animation.AnimationListener() {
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

    private void updateSelectAllState() {
        if (adapter == null) return;
        allSelected = true;
        boolean hasSelected = false;
        if (selectedItems.size() != 0) {
            // allSelected holds only if every adapter row maps to a record already in
            // selectedItems; an empty selection is never all selected. With 3 rows and 2 selected,
            // the loop stops at the missing row and the label offers select all.
            int size = adapter.getItemCount();
            for (int i = 0; i < size; i++) {
                if (!selectedItems.contains(historyInfo.getItems().get(adapter.getItemIndex(i)))) {
                    allSelected = false;
                    break;
                }
            }
            hasSelected = true;
        } else {
            allSelected = false;
        }
        Logger.d(TAG, "isOnSelectedModeSelectedAll : " + allSelected);
        if (allSelected) {
            selectAllTextView.setText(R.string.recognize_history_select_no);
        } else {
            selectAllTextView.setText(R.string.recognize_history_select_all);
        }

        // Merge, move and delete are enabled exactly when at least one record is selected.
        if (hasSelected) {
            mergeTextView.setEnabled(true);
            categoryTextView.setEnabled(true);
            deleteTextView.setEnabled(true);
        } else {
            mergeTextView.setEnabled(false);
            categoryTextView.setEnabled(false);
            deleteTextView.setEnabled(false);
        }
    }

    /**
     * Each call, even one that keeps the same mode, empties the selection first. It then posts the
     * mode, turns off pull-to-refresh while selecting, swaps the category bar for the selection
     * toolbar and passes the mode to the adapter. Views are null-checked because
     * setUserVisibleHint can run before they exist.
     */
    public void setOnSelectedMode(boolean mode) {
        selectedItems.clear();
        updateSelectAllState();
        onSelectedMode = mode;
        Logger.d(TAG, "isOnSelectedMode : " + onSelectedMode);
        EventBus.getDefault().post(new MessageEvent(true, onSelectedMode));
        if (refreshLayout != null) {
            refreshLayout.setEnabled(!onSelectedMode);
        }
        if (onSelectedMode) {
            if (categoryLayout != null) categoryLayout.setVisibility(View.GONE);
            if (selectModeLayout != null) selectModeLayout.setVisibility(View.VISIBLE);
        } else {
            if (categoryLayout != null) categoryLayout.setVisibility(View.VISIBLE);
            if (selectModeLayout != null) selectModeLayout.setVisibility(View.GONE);
        }
        if (adapter != null) adapter.setSelectedMode(onSelectedMode);
    }

    public boolean isOnSelectedMode() {
        return onSelectedMode;
    }

    /**
     * Holds the fragment through a weak reference so queued delayed messages do not keep it
     * reachable; messages arriving after it is collected are dropped.
     */
    public static class WeakHandler extends Handler {
        public final WeakReference<RecognizeHistoryFragment> fragmentWeakReference;

        public WeakHandler(RecognizeHistoryFragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            RecognizeHistoryFragment fragment = fragmentWeakReference.get();
            if (fragment != null) {
                // Every message first closes any loading dialog; what 1 does nothing more.
                fragment.dismissLoadingDialog();
                switch (msg.what) {
                    case 1:
                        break;
                    case MSG_HIDE_SEARCH:
                        fragment.hideKeyboard();
                        fragment.toggleKeyboard(fragment.searchEditText);
                        break;
                    case MSG_REFRESH_SELECTION:
                        // Re-applies the current mode, which clears the selection and resyncs the
                        // toolbars and adapter after a picker returns.
                        fragment.setOnSelectedMode(fragment.isOnSelectedMode());
                        break;
                }
            }
        }
    }

    /**
     * Reloads page 0 after every edit, so each keystroke runs a fresh keyword query against the
     * current category.
     */
    public class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            page = 0;
            searchKeyword = s.toString();
            loadHistory();
        }
    }
}
