/*
 * Walks the settings screen's tip and VIP purchase flows, and the purchased-count history list,
 * against the test server. Each purchase test registers a user, opens the screen from settings,
 * picks an amount or a level, and taps a payment in the paymentDialog fragment. It then reads that
 * user's order list on the server, where every order is expected to remain created. The list test
 * seeds twelve count orders, drives paging by scrolling and refresh by a synthesized drag, and
 * reads the activity's adapter, cursor, hasMore and loading fields. The server handle is set once
 * before the tests and is used by the order helper.
 */
package com.melvivo.baimiao.ui;

import static com.melvivo.baimiao.ui.Screens.frames;
import static com.melvivo.baimiao.ui.Screens.open;
import static com.melvivo.baimiao.ui.Screens.register;
import static com.melvivo.baimiao.ui.Screens.tap;
import static com.melvivo.baimiao.ui.Screens.toast;
import static com.melvivo.baimiao.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvivo.baimiao.R;
import com.melvivo.baimiao.TestServer;
import com.melvivo.baimiao.domain.UserInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import server.AppServer;

/** Tips and VIP from the settings screen (payments stay unpaid here) and the purchased-count list. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * Used for order queries and seeding; assigned once in server().
     */
    private static AppServer server;

    @BeforeClass
    public static void server() {
        server = TestServer.get();
    }

    @Test
    public void tipWithAPresetAndACustomAmount() throws Exception {
        UserInfo user = register();
        ActivityController<AppreciateActivity> controller = open(R.id.setting_pay_tv, AppreciateActivity.class);
        AppreciateActivity tip = controller.get();

        // The 5 preset paid by Alipay must become order 0, with payment alipay, type coin and
        // amount 5.0, still created.
        tap(tip.findViewById(R.id.appreciate_money_rl_5));
        pay(tip, R.id.pay_alipay);
        // The order is written asynchronously, so the test polls until the first order shows the
        // chosen payment.
        waitFor("alipay asked", () -> "alipay".equals(order(user, 0).get("payment")));
        assertEquals("coin", order(user, 0).get("targetType"));
        // Amounts are compared as Double, the type the server's order map holds them in.
        assertEquals(5.0, order(user, 0).get("amount"));
        assertEquals("created", order(user, 0).get("status"));

        // The screen's own check refuses an amount out of 1..10000 before any order is made.
        customAmount(tip, "20000");
        assertEquals(tip.getString(R.string.appreciate_random), toast());
        // Still one order: the refused 20000 created none.
        assertEquals(1, server.orders(user.getId()).size());
        // 8.8 is within range, so it goes on to WeChat, which the server records as wxpay.
        customAmount(tip, "8.8");
        pay(tip, R.id.pay_wechat);
        waitFor("wechat asked", () -> server.orders(user.getId()).size() == 2 && "wxpay".equals(order(user, 1).get("payment")));
        assertEquals(8.8, order(user, 1).get("amount"));
        assertEquals("created", order(user, 1).get("status"));
        controller.pause().stop();
    }

    @Test
    public void buyVipOrderStaysUnpaidAndTheScreenSaysSo() throws Exception {
        UserInfo user = register();
        ActivityController<AdvancedFeaturesActivity> controller = open(R.id.setting_advanced_features_rl, AdvancedFeaturesActivity.class);
        AdvancedFeaturesActivity vip = controller.get();
        // The buy button needs the level list from the server, so the test waits until
        // recognizeDefaultInfo is loaded.
        waitFor("levels", () -> vip.recognizeDefaultInfo != null);

        // Each pass adds one order, so alipay's is index 0 and wxpay's is index 1. Resetting the
        // toasts first means the unpaid wait only sees this pass's toast.
        for (String payment : new String[]{"alipay", "wxpay"}) {
            ShadowToast.reset();
            tap(vip.findViewById(R.id.vip_buy_bt));
            AlertDialog levels = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(shadowOf(levels).getItems()[0].toString().contains("普通会员"));
            // Item 0 is the first level, and its order must be for 30.0.
            shadowOf(levels).clickOnItem(0);
            pay(vip, payment.equals("alipay") ? R.id.pay_alipay : R.id.pay_wechat);
            waitFor("unpaid", () -> vip.getString(R.string.vip_pay_unpaid).equals(toast()));
            Map<String, Object> order = order(user, payment.equals("alipay") ? 0 : 1);
            assertEquals("vip", order.get("targetType"));
            assertEquals(30.0, order.get("amount"));
            assertEquals(payment, order.get("payment"));
            assertEquals("created", order.get("status"));
        }
        // The back arrow shows and leaves the page.
        assertTrue((vip.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // android.R.id.home is the up arrow's menu id, and clicking it must finish the activity.
        shadowOf(vip).clickMenuItem(android.R.id.home);
        assertTrue(vip.isFinishing());
        controller.pause().stop();
    }

    @Test
    public void purchasedCountListPagesWithLoadMoreAndPullToRefresh() throws Exception {
        UserInfo user = register();
        // Twelve orders are more than one page of ten, so the list must load a second page of two.
        for (int i = 1; i <= 12; i++) {
            server.addCountOrder(user.getId(), "识别次数" + i, i);
        }
        ActivityController<CountHistoryActivity> controller = Robolectric.buildActivity(CountHistoryActivity.class).setup();
        CountHistoryActivity list = controller.get();
        waitFor("first page", () -> list.adapter != null && list.adapter.getItemCount() == 10);
        assertEquals("12", list.balanceView.getText().toString());

        // Reaching the end triggers load-more. The second page brings the count to 12 and puts the
        // last order at position 11.
        scrollToEnd(list.recyclerView);
        waitFor("second page", () -> list.adapter.getItemCount() == 12);
        assertEquals("识别次数12", title(list, 11));
        // A further scroll must find no more pages: hasMore turns false, no load stays in
        // progress, and the count is unchanged.
        scrollToEnd(list.recyclerView);
        waitFor("end of the list", () -> !list.hasMore && !list.loading);
        assertEquals(12, list.adapter.getItemCount());

        // SwipeRefreshLayout only starts a refresh when its child cannot scroll up, so the list is
        // taken back to the top first.
        list.recyclerView.scrollToPosition(0);
        frames();
        pullDown(list.refreshLayout);
        // Refresh resets the cursor to 0 and replaces the twelve rows with the first page of ten,
        // instead of appending to them.
        waitFor("refreshed to the first page", () -> list.cursor == 0 && !list.loading && list.adapter.getItemCount() == 10);
        assertEquals("识别次数1", title(list, 0));
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> order(UserInfo user, int index) {
        List<Map<String, Object>> orders = server.orders(user.getId());
        // A missing index gives an empty map, so waitFor conditions read null instead of throwing
        // while the order is not yet written.
        return orders.size() > index ? orders.get(index) : Map.of();
    }

    /** Waits for the payment dialog of the order just created and picks a payment. */
    private static void pay(FragmentActivity screen, int payment) {
        // The dialog appears only after the order is created, so the test polls for the fragment
        // tagged paymentDialog to be showing before tapping in it.
        waitFor("payment dialog", () -> {
            DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("paymentDialog");
            return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
        });
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("paymentDialog");
        tap(dialog.getDialog().findViewById(payment));
    }

    private static void customAmount(AppreciateActivity tip, String amount) {
        // Opens the custom amount dialog, types the amount and confirms. idle runs the posted
        // work, so the toast or the payment dialog is present when the caller checks.
        tap(tip.findViewById(R.id.appreciate_money_rl_random));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.item_random_money)).setText(amount);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    /** A fling from the top of the list to its end. */
    private static void scrollToEnd(RecyclerView view) {
        // Starting from the top makes the smooth scroll travel the whole list toward its last
        // item, which is the movement load-more responds to.
        view.scrollToPosition(0);
        frames();
        view.smoothScrollToPosition(view.getAdapter().getItemCount() - 1);
        frames();
    }

    private static String title(CountHistoryActivity list, int position) {
        // Adapter positions are shifted by one for the header, so order i sits at position i+1. If
        // that row is not laid out, it is scrolled into view and looked up again.
        RecyclerView.ViewHolder row = list.recyclerView.findViewHolderForAdapterPosition(position + 1); // after the header
        if (row == null) {
            list.recyclerView.scrollToPosition(position + 1);
            frames();
            row = list.recyclerView.findViewHolderForAdapterPosition(position + 1);
        }
        return ((TextView) row.itemView.findViewById(R.id.order_title_tv)).getText().toString();
    }

    /** A finger dragging the list down from its top. */
    private static void pullDown(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        // One down at y=20, ten moves of 60 px each, and an up at y=620 make a 600 px downward
        // drag. All events share the down time t.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, x, 20 + 60 * i, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 620, 0));
        assertTrue(layout.isRefreshing());
        // The spinner's animation ends in the refresh, but no frames are drawn here: end it as its view would.
        Field animationEnd = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        animationEnd.setAccessible(true);
        ((Animation.AnimationListener) animationEnd.get(layout)).onAnimationEnd(null);
        Screens.idle();
    }
}
