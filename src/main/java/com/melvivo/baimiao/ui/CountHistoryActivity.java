/*
 * Shows the user's recognition count totals and a paged list of purchase orders fetched from the
 * recognize_count orders endpoint. Page 0 fills the header and replaces the list; pull-to-refresh
 * and onResume request it, while reaching the end of the list asks for the next cursor, whose
 * orders are appended. cursor, hasMore, loading and refreshPending together decide whether a reply
 * replaces or extends the list. Every reply arrives through CountHistoryHandler, which passes it
 * to processOrders and then runs any deferred refresh.
 */
package com.melvivo.baimiao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.UserCountInfo;
import com.melvivo.baimiao.service.BaseService;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;

import unnamed.AppUtils;
import unnamed.Logger;
import unnamed.OrderAdapter;
import unnamed.RequestBuilder;

public class CountHistoryActivity extends BaseActivity {

    public static final String TAG = CountHistoryActivity.class.getSimpleName();
    public final CountHistoryHandler handler = new CountHistoryHandler(this);

    public UserCountInfo userCountInfo;
    public OrderAdapter adapter;
    public SwipeRefreshLayout refreshLayout;

    public SwipeRecyclerView recyclerView;
    public TextView allCountView;
    public TextView balanceView;

    /**
     * Page index of the request in flight or of the last one made; 0 is the first page.
     */
    public int cursor = 0;
    /**
     * Becomes false once a later page comes back empty or page 0 has no orders, which stops
     * further load-more requests until page 0 reports orders again.
     */
    public boolean hasMore = true;
    public boolean loading = false;
    /**
     * Set when a refresh arrives while a later page is loading; the handler runs that refresh once
     * the load has cleared loading.
     */
    public boolean refreshPending = false;

    @Override
    public void onUserInfoUpdated() {
        super.onUserInfoUpdated();
        Logger.d(TAG, "initUser-------------");
        // When no user info is stored, broadcasts the app launch action.
        if (app.getUserInfo() == null) {
            Intent intent = new Intent();
            intent.setAction("com.melvivo.baimiao.app_launch");
            sendBroadcast(intent);
        }
    }

    public SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Resetting cursor to 0 makes the reply replace the list and header instead of being
            // appended. A later page still in flight is left to finish first, so its reply is not
            // taken as page 0; the refresh runs when it is handled.
            if (loading && cursor > 0) {
                refreshPending = true;
                return;
            }
            loading = true;
            cursor = 0;
            loadOrders();
        }
    };

    public SwipeRecyclerView.LoadMoreListener loadMoreListener = new SwipeRecyclerView.LoadMoreListener() {

        @Override
        public void onLoadMore() {
            // Ignored while any request is marked as loading or after the last page; otherwise the
            // next cursor is requested.
            if (!loading && hasMore) {
                loading = true;
                cursor += 1;
                loadOrders();
            }
        }
    };

    public static class CountHistoryHandler extends Handler {

        public final WeakReference<CountHistoryActivity> activityRef;

        public CountHistoryHandler(CountHistoryActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {

            // Every message dismisses the loading dialog, and only a reply for the orders endpoint
            // is processed. A deferred refresh runs afterwards only if processing cleared loading.
            CountHistoryActivity activity = activityRef.get();
            if (activity != null) {
                activity.dismissLoadingDialog();
                switch (msg.what) {
                    case 1:
                        String method = msg.getData().getString("method", "");
                        String data = msg.getData().getString("data");
                        if (method.equals("api/v2.recognize_count/orders")) {
                            activity.processOrders(data);
                            if (activity.refreshPending && !activity.loading) {
                                activity.refreshPending = false;
                                activity.refreshListener.onRefresh();
                            }
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BaseService.register(this, TAG);

        setContentView(R.layout.activity_count_history);
        refreshLayout = findViewById(R.id.refresh_layout);
        recyclerView = findViewById(R.id.recycler);

        refreshLayout.setColorSchemeResources(R.color.colorPrimary_light);
        refreshLayout.setOnRefreshListener(refreshListener);

        recyclerView.useDefaultLoadMore();
        recyclerView.setLoadMoreListener(loadMoreListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The header sits above the rows and holds the total count and balance views that page 0
        // fills.
        View header = getLayoutInflater().inflate(R.layout.ui_count_history_header, recyclerView, false);
        allCountView = header.findViewById(R.id.count_buy_order_history_all);
        balanceView = header.findViewById(R.id.count_buy_order_balance);

        recyclerView.addHeaderView(header);
    }

    @Override
    public void initActionBar() {
        super.initActionBar();

        getActionBarCompat().setHomeButtonEnabled(true);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setDisplayShowCustomEnabled(false);
        getActionBarCompat().setTitle(R.string.count_buy_history_tip);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume requests page 0 again, unless a later page is still in flight.
        showLoading();
        this.onUserInfoUpdated();
        if (!(loading && cursor > 0)) {
            cursor = 0;
            this.loadOrders();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void loadOrders() {
        String param = "\"userId\":\"" + app.getCurrentUserId() + "\"";
        // userId goes in quoted and cursor as a bare number; RequestBuilder wraps the fragment
        // into the request parameters.
        param += ", \"cursor\":" + cursor;
        String params = RequestBuilder.build(this, param);
        startRequest(handler, "api/v2.recognize_count/orders", params);
    }

    private void processOrders(String resultStr) {
        // A blank reply stops the refresh indicator, steps back from a later page, and clears loading.
        if (AppUtils.isBlank(resultStr)) {
            refreshLayout.setRefreshing(false);
            // Stepping back makes the next load-more ask for the same page again: a failed page 2
            // sets cursor to 1, and onLoadMore raises it back to 2.
            if (cursor > 0) {
                cursor -= 1;
                recyclerView.loadMoreFinish(false, hasMore);
            }
            loading = false;
            return;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<UserCountInfo>() {
        }.getType();

        refreshLayout.setRefreshing(false);
        if (cursor == 0) {
            userCountInfo = gson.fromJson(resultStr, type);
            if (userCountInfo != null) {
                // A positive code is treated as an error and returns at once, leaving the header,
                // the list and every flag as they were.
                if (userCountInfo.getCode() > 0) {
                    return;
                }

                if (userCountInfo.getValue().getUserCount() != null) {
                    // The header shows getAllCount as the total and getBuyCount as the balance.
                    allCountView.setText(userCountInfo.getValue().getUserCount().getAllCount() + "");
                    balanceView.setText(userCountInfo.getValue().getUserCount().getBuyCount() + "");
                }

                if (adapter != null) {
                    adapter.updateData(userCountInfo.getValue().getOrders());
                } else {
                    adapter = new OrderAdapter(this, userCountInfo.getValue().getOrders());
                    adapter.init();

                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    recyclerView.setAdapter(adapter);
                }

                // An empty page 0 tells the list that it is empty with no more pages; any orders
                // keep load-more open.
                if (userCountInfo.getValue().getOrders().size() == 0) {
                    hasMore = false;
                    recyclerView.loadMoreFinish(true, false);
                } else {
                    recyclerView.loadMoreFinish(false, true);
                    hasMore = true;
                }

                loading = false;
            }

        } else {
            // A later page's orders are appended to the list kept from page 0, and the adapter is
            // given the whole list. An empty or unparsed reply sets hasMore to false: with orders
            // on pages 0 and 1 and none on page 2, scrolling stops asking after page 2, and cursor
            // stays at 2.
            UserCountInfo countInfo = gson.fromJson(resultStr, type);
            if (countInfo != null && countInfo.getValue().getOrders().size() > 0) {
                userCountInfo.getValue().getOrders().addAll(countInfo.getValue().getOrders());
                if (adapter != null) {
                    adapter.updateData(userCountInfo.getValue().getOrders());
                }

                hasMore = true;
            } else {
                hasMore = false;
            }
            loading = false;
            recyclerView.loadMoreFinish(false, hasMore);
            refreshLayout.setRefreshing(false);
        }
    }
}
