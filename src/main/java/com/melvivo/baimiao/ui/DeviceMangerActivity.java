/*
 * Shows the devices logged in to an account and lets the user log one of them out. onResume shows
 * the loading dialog and calls requestDeviceList, which posts to MessageHandler. MessageHandler
 * sends each reply by its method string to processDeviceList or to processLogoutResult. Both
 * rebuild the list through one adapter that is created on first use. They share pageIndex,
 * loading, hasMore, deviceList and selectedDevice with the refresh and load-more listeners.
 * selectedDevice is set by logoutDevice before its request is sent, and processLogoutResult reads
 * it when the reply arrives.
 */
package com.melvivo.baimiao.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.DeviceManger;
import com.melvivo.baimiao.domain.DeviceMangerList;
import com.melvivo.baimiao.service.BaseService;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;

import unnamed.AppUtils;
import unnamed.ClickUtils;
import unnamed.DeviceIdHelper;
import unnamed.DeviceMangerAdapter;
import unnamed.OnItemClickListener;
import unnamed.RequestBuilder;

public class DeviceMangerActivity extends BaseActivity {

    public static final String TAG = DeviceMangerActivity.class.getSimpleName();

    public SwipeRefreshLayout refreshLayout;

    public SwipeRecyclerView recyclerView;

    public DeviceMangerAdapter adapter;

    /**
     * 页码
     */
    public int pageIndex = 0;

    /**
     * Holds the last parsed reply, and logoutDevice reads it at click time, so each position maps
     * into this list and not into any earlier one.
     */
    public DeviceMangerList deviceList;

    //目标用户的userId
    public long targetUserId = 0;

    //选中的设备
    public DeviceManger selectedDevice;

    /**
     * 是否还有更多
     */
    public boolean hasMore = true;

    /**
     * 加载中
     */
    public boolean loading = false;

    /**
     * MessageHandler
     */
    public static class MessageHandler extends Handler {

        /**
         * If the activity has been collected, handleMessage drops the message and touches no UI.
         */
        public final WeakReference<DeviceMangerActivity> activityRef;

        public MessageHandler(DeviceMangerActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            DeviceMangerActivity activity = activityRef.get();
            if (activity != null) {
                // This runs for every message, whatever its what, so the loading dialog from
                // onResume closes even when the reply is ignored.
                activity.dismissLoadingDialog();
                switch (msg.what) {
                    case 1:
                        // The method string defaults to empty, so a message without one matches
                        // neither branch and is ignored.
                        String method = msg.getData().getString("method", "");
                        String data = msg.getData().getString("data");

                        if (method.equals("api/v2.user/getLoginClients")) {
                            activity.processDeviceList(data);
                        } else if (method.equals("api/v2.user/setLogoutClient")) {
                            activity.processLogoutResult(data);
                        }
                        break;
                }
            }
        }
    }

    // 静态内部类加弱引用，避免 Handler 持有 Activity 导致内存泄露
    public final DeviceMangerActivity.MessageHandler messageHandler = new DeviceMangerActivity.MessageHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TAG is passed as the registration key, so it must stay unique to this screen.
        BaseService.register(this, TAG);
        setContentView(R.layout.activity_count_history);

        // 获取控件
        refreshLayout = findViewById(R.id.refresh_layout);
        recyclerView = findViewById(R.id.recycler);

        // 刷新颜色
        refreshLayout.setColorSchemeResources(R.color.colorPrimary_light);
        // 刷新监听
        refreshLayout.setOnRefreshListener(refreshListener);

        // useDefaultLoadMore must come before setLoadMoreListener so the library's footer view
        // exists when loading more is reported.
        recyclerView.useDefaultLoadMore();
        // 设置加载更多监听
        recyclerView.setLoadMoreListener(loadMoreListener);
        // 设置布局管理器
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        targetUserId = getIntent().getLongExtra("targetUserId", 0);
    }

    @Override
    public void initActionBar() {
        super.initActionBar();

        // 配置 ActionBar 及标题
        getActionBarCompat().setHomeButtonEnabled(true);

        getActionBarCompat().setDisplayHomeAsUpEnabled(true);

        getActionBarCompat().setDisplayShowCustomEnabled(false);

        getActionBarCompat().setTitle(R.string.user_info_device_tip);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish runs after super.onBackPressed, while the ActionBar home button below calls only
        // super.onBackPressed.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 返回键
        if (item.getItemId() == android.R.id.home) {
            // This calls the superclass directly, so the extra finish in this class's
            // onBackPressed is not reached from the home button.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Every return to the screen reloads the list, so a device logged out elsewhere is not
        // left shown.
        showLoading();
        requestDeviceList();
    }

    // ** ----------------------- 请求数据 ------------------------ **

    /**
     * 获取设备列表
     */
    private void requestDeviceList() {
        // The body is a set of JSON key/value pairs without braces, and RequestBuilder.build
        // receives it as is. Without a login or target user, only the device id is sent.
        String data = "" +
                "\"imei\":\"" + DeviceIdHelper.getInstance().getDeviceId(this) + "\"" +
                "";

        if (app.isUserLoggedIn() || targetUserId > 0) {
            // Example: targetUserId 42 sends userId "42" even when logged in, and targetUserId 0
            // with a logged-in user sends app.getCurrentUserId().
            data = "" +
                    "\"imei\":\"" + DeviceIdHelper.getInstance().getDeviceId(this) + "\"," +
                    "\"userId\":\"" + (targetUserId > 0 ? targetUserId : app.getCurrentUserId()) + "\"" +
                    "";
        }

        startRequest(messageHandler, "api/v2.user/getLoginClients", RequestBuilder.build(this, data));
    }

    // ** ----------------------- 刷新、加载更多 -------------------------
    /**
     * 刷新监听。
     */
    public SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Setting loading first makes the load-more listener ignore scrolls until a reply
            // clears it.
            loading = true;
            // A refresh returns to page 0, the only page that processDeviceList renders.
            pageIndex = 0;

            requestDeviceList();
        }
    };

    /**
     * 加载更多监听。
     */
    public SwipeRecyclerView.LoadMoreListener loadMoreListener = new SwipeRecyclerView.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            // Both guards stop a second request while one is pending and stop paging after an
            // empty page.
            if (!loading && hasMore) {
                loading = true;
                pageIndex++;

                requestDeviceList();
            }
        }
    };

    /**
     * 设备列表返回的数据解析
     *
     * @param data JSON
     */
    private void processDeviceList(String data) {
        // A blank reply returns before the refresh spinner is stopped.
        if (AppUtils.isBlank(data)) return;

        Gson gson = new Gson();
        Type type = new TypeToken<DeviceMangerList>() {
        }.getType();

        //刷新状态改变
        refreshLayout.setRefreshing(false);

        // Only a page-0 reply replaces the list, and a later page only clears loading and the
        // spinner below.
        if (pageIndex == 0) {
            // The reply is parsed into a local first, so a null or error reply leaves the previous
            // deviceList in place for logoutDevice.
            DeviceMangerList result = gson.fromJson(data, type);

            if (result == null) return;

            // Any code above zero is treated as an error. This return leaves deviceList, the
            // adapter and hasMore as they were.
            if (result.getCode() > 0) {
                return;
            }
            deviceList = result;

            // The adapter is built once, and later replies only swap its data, so the click
            // listener is never set twice.
            if (adapter != null) {
                // 数据刷新。
                adapter.setData(deviceList.getValue());
            } else {
                adapter = new DeviceMangerAdapter(
                        this, deviceList.getValue());

                adapter.init();
                // The layout manager is set again here, just before setAdapter, the same as the
                // one set in onCreate.
                recyclerView.setLayoutManager(new LinearLayoutManager(this));

                recyclerView.setAdapter(adapter);

                adapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View itemView, final int position) {
                        // dispatchMessage is overridden, so the dialog's message is handled
                        // directly and handleMessage is bypassed. Only what 1 triggers the logout.
                        android.os.Handler dialogHandler = new android.os.Handler() {
                            @Override
                            public void dispatchMessage(android.os.Message msg) {
                                switch (msg.what) {
                                    case 1:
                                        logoutDevice(position);
                                        break;
                                }
                            }
                        };
                        // Type 2 is the dialog variant whose confirm button posts what 1 to
                        // dialogHandler.
                        ClickUtils.showDialog(
                                DeviceMangerActivity.this,
                                getResources().getString(R.string.dialog_tip_warning),
                                DeviceMangerActivity.this.getResources().getString(R.string.logout_tip_title_text),
                                null,
                                2,
                                null,
                                null,
                                dialogHandler
                        );
                    }
                });
            }

            // 没有数据时不再加载更多。
            if (deviceList.getValue().size() == 0) {
                // An empty page marks the end, so onLoadMore stops sending requests.
                this.hasMore = false;
                // The first argument tells the footer the data is empty, and the second that
                // nothing more is to load.
                recyclerView.loadMoreFinish(true, false);
            } else {
                recyclerView.loadMoreFinish(false, false);
                this.hasMore = true;
            }
            // loading is cleared for page 0 here and again below, so every non-blank reply that
            // reaches this point ends the pending state.
            this.loading = false;
        }

        this.loading = false;
        refreshLayout.setRefreshing(false);
    }

    /**
     * 选中的设备注销
     */
    private void logoutDevice(int position) {
        // position comes from the click and is used against the current deviceList without a
        // bounds check.
        selectedDevice = deviceList.getValue().get(position);

        // The selected entry's token is compared with this device's id. If they match, only an
        // information dialog appears, and no request is sent.
        if (DeviceIdHelper.getInstance().getDeviceId(this).equals(selectedDevice.getToken())) {
            // The empty handler makes the dialog's buttons just close it.
            android.os.Handler dialogHandler = new android.os.Handler() {
                @Override
                public void dispatchMessage(android.os.Message msg) {
                }
            };
            ClickUtils.showDialog(
                    DeviceMangerActivity.this,
                    getResources().getString(R.string.dialog_tip_warning),
                    DeviceMangerActivity.this.getResources().getString(R.string.user_info_device_logout_current),
                    null,
                    1,
                    null,
                    null,
                    dialogHandler
            );

        } else {

            // This is the same body as requestDeviceList with targetToken added, so the server
            // logs out the chosen device for the same user.
            String data = "" +
                    "\"imei\":\"" + DeviceIdHelper.getInstance().getDeviceId(this) + "\"," +
                    "\"targetToken\":\"" + selectedDevice.getToken() + "\"" +
                    "";

            if (app.isUserLoggedIn() || targetUserId > 0) {
                data = "" +
                        "\"imei\":\"" + DeviceIdHelper.getInstance().getDeviceId(this) + "\"," +
                        "\"userId\":\"" + (targetUserId > 0 ? targetUserId : app.getCurrentUserId()) + "\"," +
                        "\"targetToken\":\"" + selectedDevice.getToken() + "\"" +
                        "";
            }
            // The reply comes back through messageHandler under this method name and is sent to
            // processLogoutResult.
            startRequest(messageHandler, "api/v2.user/setLogoutClient", RequestBuilder.build(this, data));
        }
    }

    /**
     * 注销返回的数据解析
     *
     * @param data JSON
     */
    private void processLogoutResult(String data) {
        if (AppUtils.isBlank(data)) return;

        Gson gson = new Gson();
        Type type = new TypeToken<DeviceMangerList>() {
        }.getType();

        //刷新状态改变
        refreshLayout.setRefreshing(false);

        if (pageIndex == 0) {
            // The logout reply is parsed as a full device list and assigned straight to
            // deviceList, so the screen shows the list after the logout without another request.
            deviceList = gson.fromJson(data, type);

            if (deviceList == null) return;

            if (deviceList.getCode() > 0) {
                return;
            }

            // The adapter handling and the hasMore rules below match processDeviceList.
            if (adapter != null) {
                // 数据刷新。
                adapter.setData(deviceList.getValue());
            } else {
                adapter = new DeviceMangerAdapter(
                        this, deviceList.getValue());

                adapter.init();
                recyclerView.setLayoutManager(new LinearLayoutManager(this));

                recyclerView.setAdapter(adapter);

                adapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View itemView, final int position) {
                        android.os.Handler dialogHandler = new android.os.Handler() {
                            @Override
                            public void dispatchMessage(android.os.Message msg) {
                                switch (msg.what) {
                                    case 1:
                                        logoutDevice(position);
                                        break;
                                }
                            }
                        };
                        ClickUtils.showDialog(
                                DeviceMangerActivity.this,
                                getResources().getString(R.string.dialog_tip_warning),
                                DeviceMangerActivity.this.getResources().getString(R.string.logout_tip_title_text),
                                null,
                                2,
                                null,
                                null,
                                dialogHandler
                        );
                    }
                });
            }

            // 没有数据时不再加载更多。
            if (deviceList.getValue().size() == 0) {
                this.hasMore = false;
                recyclerView.loadMoreFinish(true, false);
            } else {
                recyclerView.loadMoreFinish(false, false);
                this.hasMore = true;
            }
            this.loading = false;
        }

        // As in processDeviceList, loading and the spinner are cleared for any page once the reply
        // is not blank.
        this.loading = false;
        refreshLayout.setRefreshing(false);

        // 注销的是本机时退出登录
        if (selectedDevice.getToken().equals(DeviceIdHelper.getInstance().getDeviceId(this))) {
            // The token is checked again against this device's id, and on a match the app's own
            // session is logged out as well.
            requestLogout();
        }
    }

}
