/*
 * Shows the stored recognize categories in a swipe list and lets the user add, rename, delete and
 * reorder them. When started with the "isSelectCategory" extra, it instead lets the user pick one
 * category and returns its id. Each add, rename or delete goes through RecognizeCategoryDao and is
 * followed by loadCategories, which rereads the whole category info and either builds the
 * CategoryAdapter once or hands it the new data. The item listeners address rows by position in
 * the loaded categoryInfo list, so that list and the adapter must keep the same order. A delayed
 * MSG_REFRESH on the handler hides the soft keyboard after the edit dialog closes.
 */
package com.melvivo.baimiao.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.RecognizeCategoryInfo;
import com.melvivo.baimiao.domain.RecognizeCategoryItem;
import com.melvivo.baimiao.service.BaseService;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.lang.ref.WeakReference;
import java.util.Collections;

import unnamed.ApiRequest;
import unnamed.CategoryAdapter;
import unnamed.ClickUtils;
import unnamed.ConfirmDialog;
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener;
import unnamed.Logger;
import unnamed.OnItemClickListener;
import unnamed.RecognizeCategoryDao;
import unnamed.RecognizeHistoryDao;

public class CategoryManagerActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = CategoryManagerActivity.class.getSimpleName();

    /**
     * Posted 100 ms after the edit dialog is saved or cancelled; the handler's only response is to
     * hide the soft keyboard.
     */
    public static final int MSG_REFRESH = 1001;

    public final CategoryManagerHandler handler = new CategoryManagerHandler(this);

    public SwipeRecyclerView recyclerView;
    public TextView emptyTipView;
    public TextView createButton;
    public Menu optionsMenu;
    /**
     * True when the caller asked to pick a category; it is read from the intent in initActionBar
     * and passed to the adapter when the adapter is built.
     */
    public boolean selectMode = false;
    public boolean dataChanged = false;
    /**
     * Id of the chosen category; 0 means nothing is chosen, which keeps the select action hidden
     * in the menu until a row is tapped.
     */
    public int selectedCategoryId = 0;

    /**
     * Theme mode seen at the last create or resume, compared in onResume to detect a change made
     * while the screen was away.
     */
    public int lastMode;

    public RecognizeCategoryInfo categoryInfo;
    public CategoryAdapter adapter;

    public static String getTag() {
        return TAG;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Taps that ClickUtils reports as too quick are dropped before any dialog opens.
        if (ClickUtils.isFastClick()) {
            return;
        }
        switch (id) {
            case R.id.empty_category_create:
                this.showEditDialog(-1);
                break;
        }
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep it alive, and
     * ignores every message once it is gone.
     */
    public static class CategoryManagerHandler extends Handler {

        public final WeakReference<CategoryManagerActivity> activityRef;

        public CategoryManagerHandler(CategoryManagerActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {

            CategoryManagerActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case ApiRequest.MSG_REQUEST_FAILED:
                        activity.dismissLoadingDialog();
                        break;
                    case CategoryManagerActivity.MSG_REFRESH:
                        activity.hideSoftInput();
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BaseService.register(this, CategoryManagerActivity.getTag());

        setContentView(R.layout.activity_category_manager);

        lastMode = getThemeMode();

        emptyTipView = findViewById(R.id.empty_tip);
        createButton = findViewById(R.id.empty_category_create);
        createButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.useDefaultLoadMore();

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setLongPressDragEnabled(false);
        if (!selectMode) {
            recyclerView.setOnItemMoveListener(moveCallback);
        }
    }

    @Override
    public void initActionBar() {
        super.initActionBar();

        getActionBarCompat().setHomeButtonEnabled(true);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setDisplayShowCustomEnabled(false);

        selectMode = getIntent().getBooleanExtra("isSelectCategory", false);
        // Both values come from the starting intent; a missing categoryId leaves 0, meaning no
        // category is preselected.
        selectedCategoryId = getIntent().getIntExtra("categoryId", 0);
        if (selectMode) {
            getActionBarCompat().setTitle(R.string.recognize_category_select);
        } else {
            getActionBarCompat().setTitle(R.string.recognize_category);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        int mode = this.getThemeMode();
        // If the theme mode changed since the last resume, the activity is recreated so the new
        // theme applies; the list is still reloaded below.
        if (mode != lastMode) {
            lastMode = mode;
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            recreate();
        }

        loadCategories();
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_OK with an empty intent, so the caller gets no categoryId on this
        // path; only the select action returns one.
        setResult(Activity.RESULT_OK, new Intent());
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        if (selectMode) {
            getMenuInflater().inflate(R.menu.category_select, menu);
        } else {
            getMenuInflater().inflate(R.menu.category_add, menu);
        }

        // With no preselected category the select action starts hidden and disabled, and
        // selectListener shows it after the first pick. The loop only touches an item whose id is
        // action_select, so a menu without one is left as it is.
        if (this.optionsMenu != null && this.selectedCategoryId == 0) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                if (optionsMenu.getItem(i).getItemId() == R.id.action_select) {
                    optionsMenu.getItem(i).setVisible(false);
                    optionsMenu.getItem(i).setEnabled(false);

                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case android.R.id.home:
                // Calls the superclass back handling directly, which skips this class's
                // onBackPressed and its setResult.
                super.onBackPressed();
                return true;
            case R.id.action_add:
                this.showEditDialog(-1);
                return true;
            case R.id.action_select:
                Intent intent = new Intent();
                intent.putExtra("categoryId", selectedCategoryId);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void loadCategories() {
        // Every category is reread from the DAO on each call, so the list matches stored state
        // after an add, rename or delete.
        categoryInfo = RecognizeCategoryDao.getInstance(this).loadCategoryInfo();
        // With no categories, the list is hidden and the empty tip is shown; the create button
        // appears only in select mode.
        if (categoryInfo.getItems().size() == 0) {
            emptyTipView.setVisibility(View.VISIBLE);
            if (selectMode) {
                createButton.setVisibility(View.VISIBLE);
            } else {
                createButton.setVisibility(View.GONE);
            }
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyTipView.setVisibility(View.GONE);
            createButton.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        // The adapter and its three listeners are set up only on the first load; later loads pass
        // the fresh categoryInfo to updateData.
        if (adapter != null) {
            adapter.updateData(categoryInfo);
        } else {
            adapter = new CategoryAdapter(this, recyclerView, categoryInfo, selectMode, selectedCategoryId);
            adapter.setDeleteListener(deleteListener);
            adapter.setSelectListener(selectListener);
            adapter.setEditListener(editListener);
            adapter.init();

            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        }
    }

    public OnItemClickListener deleteListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (ClickUtils.isFastClick()) {
                return;
            }
            Logger.d(getTag(), "delete : " + position);
            // The dialog reports the user's choice through this handler, and only a message whose
            // what is 1 goes on to delete.
            ClickUtils.showDialog(CategoryManagerActivity.this, getResources().getString(R.string.dialog_tip_warning), getResources().getString(R.string.recognize_category_delete_tip), null, 2, getResources().getString(R.string.recognize_category_delete_text), null, new Handler() {
                @Override
                public void dispatchMessage(Message msg) {
                    if (msg.what == 1) {
                        performDelete(position);
                    }
                }
            });
        }
    };

    /**
     * Clears the category from recognize history entries before deleting the category row itself,
     * then reloads. The position indexes categoryInfo as it was last loaded.
     */
    private void performDelete(int position) {
        dataChanged = true;
        RecognizeCategoryItem item = categoryInfo.getItems().get(position);
        RecognizeHistoryDao.getInstance(this).removeCategory(item.getId());
        RecognizeCategoryDao.getInstance(this).deleteItem(item.getId());

        loadCategories();
    }

    public OnItemClickListener editListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (ClickUtils.isFastClick()) {
                return;
            }
            showEditDialog(position);
        }
    };

    private void showEditDialog(final int position) {

        View view = View.inflate(this, R.layout.ui_category_edit_and_add, null);
        final EditText nameInput = view.findViewById(R.id.item_category_name);

        // A position of -1 means add and a row position means rename; only a rename gets the
        // different hint.
        if (position >= 0) {
            nameInput.setHint(R.string.recognize_category_edit_2_hint);
        }

        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getString(R.string.recognize_category_edit_title));
        dialog.setView(view);
        dialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String categoryName = nameInput.getText().toString();
                // An empty name saves nothing.
                if (categoryName.isEmpty()) {
                    return;
                }
                saveCategory(categoryName, position);
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                hideSoftInput();
                // Hides the keyboard now and again 100 ms later through MSG_REFRESH.
                handler.sendEmptyMessageDelayed(MSG_REFRESH, 100);
            }
        });
        dialog.show();

        Window window = dialog.getWindow();
        // The flag is cleared after show so that the dialog's EditText can bring up the soft
        // keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    private void saveCategory(String categoryName, int position) {
        RecognizeCategoryItem item = null;
        if (position >= 0) {
            item = categoryInfo.getItems().get(position);
        }

        RecognizeCategoryDao dao = RecognizeCategoryDao.getInstance(this);
        // A name that is already taken is rejected, except when an item is renamed to the name it
        // already has, which findByName returns with the same id.
        RecognizeCategoryItem temp = dao.findByName(categoryName);
        if (temp != null) {
            if (item != null) {
                if (item.getId() != temp.getId()) {
                    showToastRes(R.string.recognize_category_edit_exist_hint);
                    return;
                }
            } else {
                showToastRes(R.string.recognize_category_edit_exist_hint);
                return;
            }
        }

        // A new item goes after the last loaded item: its weight is that item's weight plus 1, so
        // a last weight of 4 gives 5 and an empty list gives 1. createTime is stored in seconds.
        if (position < 0) {
            int weight = 0;
            if (categoryInfo != null) {
                if (categoryInfo.getItems().size() > 0) {
                    weight = categoryInfo.getItems().get(categoryInfo.getItems().size() - 1).getWeight();
                }
            }
            item = new RecognizeCategoryItem();
            item.setName(categoryName);
            item.setWeight(weight + 1);
            item.setParentId(0);
            item.setCreateTime(System.currentTimeMillis() / 1000);
            dao.insertItem(item);
        } else {
            if (item != null) {
                item.setName(categoryName);
                dao.updateItem(item);
            }
        }

        dataChanged = true;
        hideSoftInput();
        handler.sendEmptyMessageDelayed(MSG_REFRESH, 100);

        this.loadCategories();
    }

    public OnItemClickListener selectListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (ClickUtils.isFastClick()) {
                return;
            }
            Logger.d(getTag(), "select : " + position);
            // Stores the tapped row's id and reveals the select action so the choice can be
            // confirmed.
            selectedCategoryId = categoryInfo.getItems().get(position).getId();

            if (optionsMenu != null) {
                for (int i = 0; i < optionsMenu.size(); i++) {
                    if (optionsMenu.getItem(i).getItemId() == R.id.action_select) {
                        optionsMenu.getItem(i).setVisible(true);
                        optionsMenu.getItem(i).setEnabled(true);
                    }
                }
            }
        }
    };

    public OnItemMoveListener moveCallback = new OnItemMoveListener() {
        @Override
        public boolean onItemMove(RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1) {
            // Moves the item from fromPosition to toPosition by adjacent swaps, shifting the items
            // in between by one. Moving from 1 to 3 on [A,B,C,D] swaps (1,2) and then (2,3), which
            // gives [A,C,D,B].
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = viewHolder1.getAdapterPosition();

            // A target at or past the item count is refused, so the swaps never index beyond
            // categoryInfo's items.
            if (toPosition >= categoryInfo.getItems().size()) {
                return false;
            }

            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(categoryInfo.getItems(), i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(categoryInfo.getItems(), i, i - 1);
                }
            }

            adapter.moveItem(fromPosition, toPosition);

            // The whole reordered info is written back after every single move step.
            RecognizeCategoryDao.getInstance(CategoryManagerActivity.this).saveCategoryInfo(categoryInfo);
            return true;
        }

        @Override
        public void onItemDismiss(RecyclerView.ViewHolder viewHolder) {
            // Changes only the in-memory list and the adapter; the DAO is not called here.
            int position = viewHolder.getAdapterPosition();
            categoryInfo.getItems().remove(position);
            adapter.removeItem(position);
        }
    };

    public SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadCategories();
        }
    };
}
