/*
 * Robolectric tests of the text reader's timed behaviour and of screens reached from it: the rest
 * reminder, idle exit and its tip, the battery text, ordering a paid chapter, the header and
 * footer settings, and the statistics written when a book closes. Each test sets static
 * ReaderSettings or AppConfig fields first, then opens a book through ReaderTest's shelf helpers,
 * so the reader starts with those values. Timers are driven by ShadowLooper.idleMainLooper, which
 * moves the main looper's virtual clock and runs every task due by then, so minutes pass without
 * real waiting. Network steps instead poll with waitFor, since their answers arrive off the main
 * thread.
 */
package com.ixlara.book.activityComm;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.GridView;

import com.fenberix.wnlljns.R;
import com.ixlara.book.TestSupport;
import com.ixlara.book.bookstore.BookStoreData;
import com.ixlara.book.bookstore.BookStoreManager;
import com.ixlara.book.d.AppConfig;
import com.ixlara.book.d.BookDataStore;
import com.ixlara.book.d.ReaderSettings;
import com.ixlara.book.l.PageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import stubs.StoreServer;

import static com.ixlara.book.TestSupport.startNext;
import static com.ixlara.book.TestSupport.waitFor;
import static com.ixlara.book.activityComm.ReaderTest.chapterPath;
import static com.ixlara.book.activityComm.ReaderTest.clickDialogButton;
import static com.ixlara.book.TestSupport.find;
import static com.ixlara.book.TestSupport.first;
import static com.ixlara.book.activityComm.ReaderTest.key;
import static com.ixlara.book.activityComm.ReaderTest.openFromShelf;
import static com.ixlara.book.activityComm.ReaderTest.openFromShelfNoWait;
import static com.ixlara.book.activityComm.ReaderTest.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReaderTimersTest {
    @Before
    public void setUp() {
        TestSupport.startStore();
        ReaderSettings.fullscreen = false;
    }

    @After
    public void tearDown() throws Exception {
        // The shared PageLoader is released before the store is stopped, so no reader work is left
        // running when the store goes away.
        PageLoader.release();
        TestSupport.stopStore();
    }

    /**
     * Only the most recent dialog is checked, so an older dialog still on screen does not count; a
     * null dialog gives false rather than throwing.
     */
    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
    }

    @Test
    public void restReminderShowsEachIntervalAndClosesByItself() {
        // With an interval of 1, the reminder is expected to be showing once 60 seconds of virtual
        // time have passed.
        ReaderSettings.restRemindInterval = 1;
        openFromShelf(1003, 0, 0);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(ReminderPopup.isShowing());
        assertTrue(dialogShows("休息提醒"));
        // Six more virtual seconds, with no user action, must be enough for the popup to close
        // without a click.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertFalse(ReminderPopup.isShowing());
    }

    @Test
    public void idleExitLeavesUnlessAKeyCancelsIt() {
        // An idle limit of 1 makes the exit warning toast appear after 60 idle seconds, before the
        // reader actually finishes.
        ReaderSettings.idleExitMinutes = 1;
        TextReader reader = openFromShelf(1003, 0, 0).get();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("~阅读空闲时间已到，即将退出墨页书城~", ShadowToast.getTextOfLatestToast());
        // This key press counts as activity. Four seconds later the reader must still be open, so
        // the pending exit was called off. Another 120 seconds, twice the limit, then lets a fresh
        // idle period run out, so a key only postpones the exit.
        key(reader, KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(reader.isFinishing());
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        assertTrue(reader.isFinishing());
    }

    @Test
    public void idleTipAtThirtyMinutesTurnsIdleExitOnAtMostThreeTimes() {
        // The rest reminder is set to 0 so that, in this test, the latest dialog after 30 minutes
        // is the idle-exit tip and not a reminder.
        ReaderSettings.restRemindInterval = 0;
        TextReader reader = openFromShelf(1003, 0, 0).get();
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
        assertTrue(dialogShows(reader.getString(R.string.idle_exit_tip)));
        // Accepting the tip switches idle exit on and counts one showing under
        // "idleexit_tip_count".
        clickDialogButton("立即开启");
        assertTrue(ReaderSettings.idleExitMinutes > 0);
        assertEquals(1, BookDataStore.getInt("idleexit_tip_count", 0));
        // Setting the count to 3 with idle exit off again tests the cap. After a key press
        // restarts the idle time, 32 minutes (more than the 30 that brought up the tip) must not
        // bring up a new dialog, so the latest dialog must still be the very same object.
        BookDataStore.putInt("idleexit_tip_count", 3);
        ReaderSettings.idleExitMinutes = 0;
        Dialog last = ShadowDialog.getLatestDialog();
        key(reader, KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        ShadowLooper.idleMainLooper(32, TimeUnit.MINUTES);
        assertTrue(last == ShadowDialog.getLatestDialog());
    }

    @Test
    public void batteryLevelReachesThePage() throws Exception {
        TextReader reader = openFromShelf(1003, 0, 0).get();
        // Level 21 on a scale of 50 is 21 * 100 / 50 = 42, so the page must show 42%.
        reader.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 21).putExtra("scale", 50));
        ShadowLooper.idleMainLooper();
        // infoText is reached by reflection because it is not public; getDeclaredMethod only looks
        // at methods declared on pageView's own runtime class.
        Method info = reader.pageView.getClass().getDeclaredMethod("infoText", int.class);
        info.setAccessible(true);
        assertEquals("电量 42%", info.invoke(reader.pageView, 2));
    }

    @Test
    public void aPaidChapterIsOrderedThroughTheBillingStandInWhichStaysUnpaid() {
        // The NoWait variant is used because chapter 2 of book 1001 is not opened at once: an
        // order dialog comes up first.
        TextReader reader = openFromShelfNoWait(1001, 2, 0).get();
        assertTrue(waitFor(() -> dialogShows("确认订购")));
        // The message must join the current book name and the store's orderMsg, separated by a
        // newline.
        assertTrue(dialogShows("您正在阅读【" + BookStoreData.currentBookName + "】\n" + BookStoreData.orderInfo.optString("orderMsg")));
        clickDialogButton("确认订购");
        assertTrue(waitFor(() -> dialogShows("立即充值")));
        // While the billing answers unpaid, confirming the order leads to the recharge dialog
        // carrying the store's buyMsg.
        assertTrue(dialogShows(BookStoreData.rechargeInfo.optString("buyMsg")));
        clickDialogButton("立即充值");
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        // The recharge ends in a toast, but the chapter file must not be written.
        assertFalse(new File(chapterPath(1001, 2)).exists());

        // A reload goes through the order flow again. Here the test expects a dialog with the
        // logout button, and pressing it must clear BookStoreManager.loggedIn.
        PageLoader.getInstance().reload();
        assertTrue(waitFor(() -> dialogShows("注销账号")));
        clickDialogButton("注销账号");
        assertTrue(waitFor(() -> !BookStoreManager.loggedIn));
        PageLoader.getInstance().reload();
        assertTrue(waitFor(() -> dialogShows("确认订购")));
        // Ordering while logged out must sign in first (login toast, loggedIn true) and then offer
        // the order again, still without saving the chapter.
        clickDialogButton("确认订购");
        assertTrue(waitFor(() -> "~登录成功~".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(BookStoreManager.loggedIn);
        assertTrue(waitFor(() -> dialogShows("确认订购")));
        assertFalse(new File(chapterPath(1001, 2)).exists());
    }

    @Test
    public void aPaidOrderOpensTheChapterAndOffersTheBatchDownload() {
        // A count of 1 makes the batch offer button read "1章". setPaid is static, so it changes
        // the billing answer for every StoreServer instance.
        AppConfig.batchDownloadCount = 1;
        StoreServer.setPaid(true);
        TextReader reader = openFromShelfNoWait(1002, 1, 0).get();
        assertTrue(waitFor(() -> dialogShows("确认订购")));
        clickDialogButton("确认订购");
        assertTrue(waitFor(() -> dialogShows("为我下载1章")));
        // Once paid, the reader moves to chapter index 1. The batch download of one chapter from
        // there must then write chapter index 2 to disk.
        assertTrue(waitFor(() -> position(reader).chapterIndex == 1));
        clickDialogButton("为我下载1章");
        assertTrue(waitFor(() -> new File(chapterPath(1002, 2)).exists()));
    }

    @Test
    public void readInfoPageChoosesWhatTheHeaderAndFooterShow() {
        TextReader reader = openFromShelf(1003, 0, 0).get();
        reader.startActivity(new Intent(reader, ReadInfoSetting.class));
        // The settings screen is started from the reader and then built through startNext, so it
        // runs with the reader as its caller.
        ReadInfoSetting setting = startNext(reader, ReadInfoSetting.class).get();
        find(setting.getWindow().getDecorView(), "页眉显示：书名").performClick();
        GridView grid = first(setting.getWindow().getDecorView(), GridView.class);
        // The header picker offers 6 choices. Clicking position 1 (null view, id 1) must store 1,
        // hide the grid, relabel the row and save "headerInfo":1 in the JSON string under
        // "reader_prefs".
        assertEquals(6, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        assertEquals(1, ReaderSettings.headerInfo);
        assertFalse(grid.isShown());
        assertNotNull(find(setting.getWindow().getDecorView(), "页眉显示：章节"));
        assertTrue(BookDataStore.getString("reader_prefs", "").contains("\"headerInfo\":1"));

        find(setting.getWindow().getDecorView(), "页脚显示：进度").performClick();
        // The same grid is reused for the footer, now holding 4 choices.
        assertEquals(4, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        assertEquals(0, ReaderSettings.footerInfo);
        boolean header = ReaderSettings.headerVisible;
        find(setting.getWindow().getDecorView(), "显示页眉").performClick();
        assertEquals(!header, ReaderSettings.headerVisible);
    }

    @Test
    public void closingAnOnlineBookRecordsItsReadingStatistics() {
        ActivityController<TextReader> controller = openFromShelf(1003, 0, 0);
        long before = BookDataStore.getStat(2);
        // finish() comes before the lifecycle calls, so the activity is already finishing during
        // pause, stop and destroy.
        controller.get().finish();
        controller.pause().stop().destroy();
        // Closing once must raise stat 2 by exactly one, and stat 3 must read 1 afterwards.
        assertEquals(before + 1, BookDataStore.getStat(2));
        assertEquals(1, BookDataStore.getStat(3));
    }
}
