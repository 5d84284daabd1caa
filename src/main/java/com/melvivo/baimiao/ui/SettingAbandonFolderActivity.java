/*
 * Lets the user mark image folders to exclude and stores that choice as JSON under
 * "data_abandon_folder". Each resume reads the stored choice and starts an ImageFolderLoader with
 * this activity as listener. onImageFoldersLoaded fills the list, minus its first entry, and
 * applies the stored choice. Taps toggle single folders and the menu item selects all. onStop
 * writes the adapter's selection back and posts a FolderReloadEvent.
 */
package com.melvivo.baimiao.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageFolderAbandon;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.service.BaseService;
import com.yanzhenjie.recyclerview.OnItemClickListener;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.List;

import unnamed.AppUtils;
import unnamed.ClickUtils;
import unnamed.FolderReloadEvent;
import unnamed.ImageFolderAdapter;
import unnamed.ImageFolderLoader;
import unnamed.Logger;
import org.greenrobot.eventbus.EventBus;

public class SettingAbandonFolderActivity extends BaseActivity implements ImageFolderLoader.ImageLoadListener, View.OnClickListener {
    public static final String TAG = SettingAbandonFolderActivity.class.getSimpleName();
    public static final int REQUEST_CODE_FOLDER = 1;

    public SwipeRefreshLayout refreshLayout;
    public SwipeRecyclerView recyclerView;
    /**
     * Shared by the load path and onStop: it holds the last stored choice and is overwritten with
     * the adapter's selection when the screen stops.
     */
    public ImageFolderAbandon imageFolderAbandon;
    public ImageFolderAdapter adapter;

    /**
     * Reloads the same way as onResume, though pull-to-refresh is switched off in onCreate.
     */
    public SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadAbandonFolders();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseService.register(this, TAG);
        setContentView(R.layout.activity_setting_abandon_floder);

        refreshLayout = findViewById(R.id.refresh_layout);
        recyclerView = findViewById(R.id.recycler);

        refreshLayout.setColorSchemeResources(R.color.colorPrimary_light);
        refreshLayout.setOnRefreshListener(refreshListener);
        // The swipe gesture is disabled, but the listener stays attached for any code that
        // re-enables it.
        refreshLayout.setEnabled(false);

        recyclerView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // The adapter exists only after the first load finishes; taps before that do
                // nothing.
                if (adapter != null) adapter.toggleFolder(position);
            }
        });

    }

    @Override
    public void initActionBar() {
        super.initActionBar();
        getActionBarCompat().setHomeButtonEnabled(true);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setDisplayShowCustomEnabled(false);
        getActionBarCompat().setTitle(R.string.setting_abandon_folder);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View view) {
        if (ClickUtils.isFastClick()) return;

        switch (view.getId()) {
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_all_white, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        } else if (id == R.id.action_select_all) {
            if (adapter != null) adapter.selectAll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume rebuilds the list from storage and a fresh folder scan.
        loadAbandonFolders();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Nothing is stored when there is no adapter yet or no selection, and blank JSON is never
        // written.
        if (adapter != null && (imageFolderAbandon = adapter.getAbandonFolder()) != null) {
            Gson gson = new Gson();
            String data = gson.toJson(imageFolderAbandon);
            if (!AppUtils.isBlank(data)) {
                ClickUtils.putString(this, "data_abandon_folder", data);
            }
        }

        // Posted on every stop, whether or not a selection was saved.
        EventBus.getDefault().post(new FolderReloadEvent(true));
    }

    @Override
    public void onImageFoldersLoadStart(List<ImageFolder> imageFolders) {
    }

    @Override
    public void onImageFoldersLoaded(List<ImageFolder> imageFolders) {
        Logger.debug(TAG, "onImageFoldersLoaded : " + imageFolders.toString());

        // The first folder from the loader is dropped, so it never appears in this list.
        if (imageFolders.size() > 0) imageFolders.remove(0);

        if (adapter == null) {
            adapter = new ImageFolderAdapter(this, imageFolders);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setData(imageFolders);
        }

        // Applied after every load so refreshed data shows the stored choice; this may be null if
        // nothing was ever saved.
        adapter.setAbandonFolders(this.imageFolderAbandon);

        recyclerView.smoothScrollToPosition(0);
    }

    private void loadAbandonFolders() {
        String data = ClickUtils.getString(this, "data_abandon_folder");
        if (!AppUtils.isBlank(data)) {
            // Only a non-blank stored value replaces the field; otherwise the previous selection
            // is kept.
            imageFolderAbandon = new Gson().fromJson(data, ImageFolderAbandon.class);
            Logger.debug(TAG, "imageFolderAbandon : " + imageFolderAbandon.toString());
        }

        // Creating the loader starts the scan; its results come back through this activity's
        // ImageLoadListener callbacks.
        new ImageFolderLoader(this, true, 0, null, null, this);

        // The spinner is stopped right away, without waiting for the loader's results.
        refreshLayout.setRefreshing(false);
    }
}
