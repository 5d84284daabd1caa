/*
 * Tests the history tab over three records that setUp writes straight into RecognizeHistoryDao,
 * each marked recognised, in category 0 and keyed by its image path. Each test launches the main
 * screen, switches to the second page with the bottom navigation and reads rows through their view
 * holders. The first test covers listing, keyword search and opening a row. The second drives
 * select mode through the options menu into CategoryManagerActivity and back, then deletes a row.
 * The third adds a history-list ad on the test server and deletes from a row's swipe menu.
 */
package com.melvivo.baimiao;

import static com.melvivo.baimiao.MainFlowTest.build;
import static com.melvivo.baimiao.MainFlowTest.delivered;
import static com.melvivo.baimiao.MainFlowTest.holder;
import static com.melvivo.baimiao.MainFlowTest.idle;
import static com.melvivo.baimiao.MainFlowTest.launch;
import static com.melvivo.baimiao.MainFlowTest.shownDialog;
import static com.melvivo.baimiao.MainFlowTest.tap;
import static com.melvivo.baimiao.MainFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;
import com.melvivo.baimiao.ui.CategoryManagerActivity;
import com.melvivo.baimiao.ui.ImageCropperAndRecognizeActivity;
import com.melvivo.baimiao.ui.RecognizeResult;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.CommonPagerTitleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import server.AppServer;
import unnamed.AppUtils;
import unnamed.ClickUtils;
import unnamed.HashUtils;
import unnamed.RecognizeHistoryAdapter;
import unnamed.RecognizeHistoryDao;
import unnamed.RecognizeHistoryFragment;

/** The history tab of the main screen over records saved as the recognising screens save them. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private Application app;
    /**
     * The images whose paths key the saved records; assertions find each record by these paths
     * after moves and deletions.
     */
    private File invoice;
    private File minutes;
    private File receipt;

    @Before
    public void setUp() throws Exception {
        MainFlowTest.reset();
        app = RuntimeEnvironment.getApplication();
        // Saved in this order, the rows list the other way round: receipt at row 0, invoice at row
        // 2.
        invoice = saved("invoice.jpg", "发票 金额 120 元");
        minutes = saved("minutes.jpg", "会议纪要 第三季度");
        receipt = saved("receipt.jpg", "Receipt total 45");
    }

    @After
    public void tearDown() {
        MainFlowTest.destroyAll();
    }

    /** A recognised image's record, as ImageCropperAndRecognizeActivity and OCR save it. */
    private File saved(String name, String text) throws Exception {
        // Drawn at 600 by 800 to match the width and height stored in the ImageItem below.
        File file = MainFlowTest.image(new File(app.getFilesDir(), "Pictures"), name, 600, 800);
        ImageItem image = new ImageItem();
        image.path = file.getPath();
        image.name = name;
        image.width = 600;
        image.height = 800;
        image.addTime = System.currentTimeMillis() / 1000;
        RecognizeHistoryItem item = new RecognizeHistoryItem();
        // Both ids come from the hash of the path, so one path always yields the same ids.
        item.setTask_id(HashUtils.hash(image.path));
        item.setAsset_identifier(HashUtils.hash(image.path));
        item.setFull_image_key(image.path);
        item.setCreateTime(image.addTime);
        // Status 2 marks a recognised row, and category 0 puts it in no category, which the move
        // test expects to stay unchanged for the invoice.
        item.setStatus(2);
        item.setCategoryId(0);
        item.setScan_type(0);
        // The picked image travels as Gson JSON; the thumbnail tap's intent carries it back with
        // its path.
        item.setJson_image_string(new Gson().toJson(image));
        // The text is spliced into the JSON unescaped, so it must not contain a double quote or a
        // backslash.
        item.setJson_result_string("{\"log_id\":1,\"words_result_num\":1,\"words_result\":[{\"words\":\"" + text + "\"}]}");
        // This is the text a row shows and the result screen edits; the assertions compare against
        // it.
        item.setModified_result_string(text);
        RecognizeHistoryDao.getInstance(app).saveItem(item);
        return file;
    }

    private static RecognizeHistoryFragment openHistory(MainActivity main) {
        // The notifications item switches the pager to page 1, the history page.
        tap(main.bottomNavigation.findViewById(R.id.navigation_notifications));
        assertEquals(1, main.viewPager.getCurrentItem());
        return main.historyFragment;
    }

    private static RecognizeHistoryAdapter.HistoryViewHolder row(RecognizeHistoryFragment history, int position) {
        // The cast holds only for result rows; where an ad takes a position, callers pick a later
        // one.
        return (RecognizeHistoryAdapter.HistoryViewHolder) holder(history.recyclerView, position);
    }

    private static String text(RecognizeHistoryFragment history, int position) {
        return row(history, position).contentView.getText().toString();
    }

    /**
     * Read from the store, not the list, so the check covers what was saved.
     */
    private static int categoryOf(File image) {
        return RecognizeHistoryDao.getInstance(RuntimeEnvironment.getApplication()).getByFullImageKey(image.getPath()).getCategoryId();
    }

    /** The category tab with this name in the bar above the list. */
    private static View tab(View bar, String name) {
        // Matches the exact text, then climbs to the enclosing CommonPagerTitleView, the view that
        // takes the tab click; the climb assumes such an ancestor exists.
        if (bar instanceof TextView && name.equals(((TextView) bar).getText().toString())) {
            View view = bar;
            while (!(view instanceof CommonPagerTitleView)) {
                view = (View) view.getParent();
            }
            return view;
        }
        // Depth-first: the first match wins, and null means no tab has that name.
        if (bar instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) bar).getChildCount(); i++) {
                View found = tab(((ViewGroup) bar).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void toggleSelectMode(MainActivity main) {
        // Cleared so that the time of an earlier click stored in AppUtils has no effect on this
        // menu click.
        AppUtils.lastClickTime = 0;
        assertTrue(main.optionsMenu.findItem(R.id.action_main_history_menu).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_main_history_menu);
        idle();
    }

    @Test
    public void theHistoryListsSavedResultsSearchesThemAndReopensOne() {
        MainActivity main = launch();
        RecognizeHistoryFragment history = openHistory(main);
        assertEquals(View.VISIBLE, history.recyclerView.getVisibility());
        assertEquals(View.GONE, history.emptyView.getVisibility());
        assertEquals(3, history.adapter.getItemCount());
        assertEquals("Receipt total 45", text(history, 0));
        assertEquals("发票 金额 120 元", text(history, 2));
        // Saved today: the row shows today's date.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.PRC).format(new Date());
        assertTrue(row(history, 0).timeView.getText().toString().startsWith(today));

        history.searchEdit.setText("会议");
        idle();
        assertEquals(1, history.adapter.getItemCount());
        assertEquals("会议纪要 第三季度", text(history, 0));
        // A search without hits keeps the (empty) list instead of the "no history" view.
        history.searchEdit.setText("没有这些字");
        idle();
        assertEquals(0, history.adapter.getItemCount());
        // With no hits the list stays shown, empty, and the "no history" view stays gone.
        assertEquals(View.GONE, history.emptyView.getVisibility());
        // Cancelling clears the keyword, and all three rows come back.
        tap(history.searchCancelButton);
        assertEquals("", history.searchEdit.getText().toString());
        assertEquals(3, history.adapter.getItemCount());

        // A row opens its result; its picture opens the recognize screen.
        tap(row(history, 1).itemView);
        Intent result = shadowOf(main).getNextStartedActivity();
        assertEquals(RecognizeResult.class.getName(), result.getComponent().getClassName());
        RecognizeResult shown = build(Robolectric.buildActivity(RecognizeResult.class, delivered(result)).setup()
                .windowFocusChanged(true)).get();
        assertEquals("会议纪要 第三季度", shown.resultEdit.getText().toString());
        // Row 1 is the minutes record, so its picture opens that image.
        tap(row(history, 1).thumbView);
        Intent recognize = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageCropperAndRecognizeActivity.class.getName(), recognize.getComponent().getClassName());
        assertEquals(minutes.getPath(), ((ImageItem) recognize.getSerializableExtra("imageItem")).path);
    }

    @Test
    public void aSelectedResultMovesToANewCategoryAndAnotherIsDeleted() {
        MainActivity main = launch();
        RecognizeHistoryFragment history = openHistory(main);
        toggleSelectMode(main);
        assertTrue(history.isSelectModeActive());
        assertEquals(View.VISIBLE, history.selectModeLayout.getVisibility());
        // The category action stays disabled until at least one row is checked.
        assertFalse(history.categoryView.isEnabled());
        tap(row(history, 1).itemView);
        assertTrue(row(history, 1).checkBox.isChecked());
        assertTrue(history.categoryView.isEnabled());

        // The category screen in select mode: the user creates a category there and picks it.
        tap(history.categoryView);
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(CategoryManagerActivity.class.getName(), pick.getComponent().getClassName());
        // Built from the delivered intent, so the screen opens in the select mode the history tab
        // asked for.
        CategoryManagerActivity categories = build(Robolectric.buildActivity(CategoryManagerActivity.class, delivered(pick)).setup()).get();
        assertEquals(View.VISIBLE, categories.createButton.getVisibility());
        tap(categories.createButton);
        AlertDialog edit = shownDialog();
        ((EditText) edit.findViewById(R.id.item_category_name)).setText("工作");
        tap(edit.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, categories.adapter.getItemCount());
        // Picking the new category and then the select action finishes the screen with its result.
        tap(holder(categories.recyclerView, 0).itemView);
        shadowOf(categories).clickMenuItem(R.id.action_select);
        assertTrue(categories.isFinishing());
        // The result is delivered by hand from the finished screen to the main screen.
        shadowOf(main).receiveResult(pick, shadowOf(categories).getResultCode(), delivered(shadowOf(categories).getResultIntent()));
        // 600 ms of looper time lets delayed work after the result run before the store is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        // A positive id is a newly created category; 0 is the no-category value the saves use.
        int work = categories.selectedCategoryId;
        assertTrue(work > 0);
        assertEquals(work, categoryOf(minutes));
        assertEquals(0, categoryOf(invoice));
        assertFalse(history.isSelectModeActive());
        // The new category's tab filters the list down to the one moved row.
        View workTab = tab(history.categoryIndicator, "工作");
        assertNotNull("no tab for the new category", workTab);
        tap(workTab);
        assertEquals(1, history.adapter.getItemCount());
        assertEquals("会议纪要 第三季度", text(history, 0));
        tap(tab(history.categoryIndicator, app.getString(R.string.recognize_category_item_all)));
        assertEquals(3, history.adapter.getItemCount());

        // Delete the newest one after confirming.
        toggleSelectMode(main);
        tap(row(history, 0).itemView);
        // Clears the dialogs recorded so far, leaving the delete confirmation as the one shown
        // after the tap.
        ShadowDialog.reset();
        tap(history.deleteView);
        tap(shownDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(history.isSelectModeActive());
        assertEquals(2, history.adapter.getItemCount());
        assertEquals("会议纪要 第三季度", text(history, 0));
        // An empty keyword with zeros for the paging arguments returns the two rows left in the
        // store, beyond the adapter's count.
        assertEquals(2, RecognizeHistoryDao.getInstance(app).queryPageByKeyword(null, 0, 0).getItems().size());
        assertEquals(null, RecognizeHistoryDao.getInstance(app).getByFullImageKey(receipt.getPath()));
    }

    @Test
    public void aRowAfterTheAdIsDeletedFromItsSwipeMenu() {
        AppServer server = TestServer.get();
        // The history-list ad with value 1 takes row 1, pushing the minutes record from row 1 to
        // row 2.
        server.addAd(9002, "AD_HISTORY_LIST", "广告", server.baseUrl() + "ad/thumb.png", "https://www.example/ad.html", 1);
        try {
            // The first start stores the ads; the next start shows them.
            launch();
            waitFor("the ads", () -> ClickUtils.getString(app, "data_advertising") != null);
            RecognizeHistoryFragment history = openHistory(MainFlowTest.openMain(MainFlowTest.startHello().get()));
            waitFor("the ad", () -> history.adapter.getItemCount() == 4);
            assertEquals(RecognizeHistoryAdapter.TYPE_AD, history.adapter.getItemViewType(1));
            assertEquals("会议纪要 第三季度", text(history, 2));

            // The second child of the right swipe menu deletes the row; only the minutes record is
            // removed.
            ViewGroup menu = row(history, 2).itemView.findViewById(R.id.swipe_right);
            tap(menu.getChildAt(1));
            tap(shownDialog().getButton(DialogInterface.BUTTON_POSITIVE));
            RecognizeHistoryDao dao = RecognizeHistoryDao.getInstance(app);
            assertEquals(null, dao.getByFullImageKey(minutes.getPath()));
            assertNotNull(dao.getByFullImageKey(invoice.getPath()));
            assertNotNull(dao.getByFullImageKey(receipt.getPath()));
        } finally {
            // Cleared in finally so later tests see no ads, even when this one fails.
            server.clearAds();
        }
    }
}
