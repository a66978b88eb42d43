/*
 * Robolectric tests for the reader's menus and settings: the bottom menu and its editable grids,
 * the settings panel, auto-reading, the percent-jump and brightness dialogs, the long-press
 * chapter seek bar, search and the orientation lock. Every test starts the local store, turns
 * fullscreen and night mode off, and opens book 1003 at chapter 1 from the shelf through
 * ReaderTest.openFromShelf, which waits until the page is ready. Tests act through the reader's
 * fields and callbacks and check ReaderSettings, BookDataStore strings, toasts and the window.
 * Teardown releases PageLoader and resets static state through TestSupport.
 */
package com.ixlara.book.activityComm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenberix.wnlljns.R;
import com.ixlara.book.TestSupport;
import com.ixlara.book.b.MenuAdapter;
import com.ixlara.book.d.BookDataStore;
import com.ixlara.book.d.MenuItem;
import com.ixlara.book.d.ReaderSettings;
import com.ixlara.book.l.PageLoader;
import com.ixlara.book.utils.ScreenInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static com.ixlara.book.TestSupport.startNext;
import static com.ixlara.book.TestSupport.waitFor;
import static com.ixlara.book.TestSupport.find;
import static com.ixlara.book.TestSupport.first;
import static com.ixlara.book.activityComm.ReaderTest.key;
import static com.ixlara.book.activityComm.ReaderTest.openFromShelf;
import static com.ixlara.book.activityComm.ReaderTest.position;
import static com.ixlara.book.activityComm.ReaderTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReaderMenuTest {
    private TextReader reader;

    @Before
    public void setUp() {
        TestSupport.startStore();
        // These are static fields that survive between tests in the same process, so each test
        // sets them explicitly.
        ReaderSettings.fullscreen = false;
        ReaderSettings.nightMode = false;
        // Book 1003, chapter 1, offset 0; get() returns only after the page is ready and the
        // position reports chapter 1.
        reader = openFromShelf(1003, 1, 0).get();
    }

    @After
    public void tearDown() throws Exception {
        PageLoader.release();
        TestSupport.stopStore();
    }

    private View menu() {
        return reader.findViewById(R.id.reader_bottom_menu);
    }

    private void tapCentre() {
        // Uses pageView.pageHeight rather than the view's own height, so the tap lands in the
        // middle of the page area.
        tap(reader, reader.pageView.getWidth() / 2F, reader.pageView.pageHeight / 2F);
    }

    private void click(String label) {
        View view = find(reader.getWindow().getDecorView(), label);
        assertNotNull("no " + label, view);
        view.performClick();
    }

    private Bitmap page() {
        // Renders the page view into an ARGB_8888 bitmap so pixels can be compared with exact
        // colour values such as 0xFFCCE8CF.
        Bitmap page = Bitmap.createBitmap(reader.pageView.getWidth(), reader.pageView.pageHeight, Bitmap.Config.ARGB_8888);
        reader.pageView.draw(new Canvas(page));
        return page;
    }

    private int action(int index) {
        // Reads the action code of the primary grid item at that position, not its title.
        return ((MenuItem) reader.primaryMenuGrid.getAdapter().getItem(index)).action;
    }

    /**
     * Searches the primary grid first and then the secondary grid, and clicks the first item whose
     * action matches. The view is built fresh from the adapter, so this works even for items that
     * are not laid out. It throws if neither grid holds the action.
     */
    private void clickMenuItem(int action) {
        for (android.widget.GridView grid : new android.widget.GridView[]{reader.primaryMenuGrid, reader.secondaryMenuGrid}) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (((MenuItem) grid.getAdapter().getItem(i)).action == action) {
                    grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + action);
    }

    @Test
    public void theMenuZoneOpensTheMenuWhichBackCloses() {
        // With statusBarHeight set to -1 beforehand, the later check for a value of at least 0
        // shows that opening the menu in fullscreen measured the status bar again.
        ReaderSettings.fullscreen = true;
        ScreenInfo.getInstance().statusBarHeight = -1;
        tapCentre();
        // Lets the main looper run 100 ms of posted or delayed work so the menu and top bar have
        // time to appear.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, menu().getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.reader_topbar).getVisibility());
        assertTrue(ScreenInfo.getInstance().statusBarHeight >= 0);
        // Back is expected to close the open menu and leave the reader running.
        key(reader, KeyEvent.KEYCODE_BACK, 0);
        assertEquals(View.GONE, menu().getVisibility());
        assertFalse(reader.isFinishing());
    }

    @Test
    public void bottomGridItemsRunTheirActions() {
        // The old night-mode value is captured first, because the colour and title checks below
        // depend on it.
        boolean night = ReaderSettings.nightMode;
        reader.toggleMenu();
        ShadowLooper.idleMainLooper();
        // The menu is open at this point, so the grids are filled; the menu is then toggled and
        // idled again before the grid cells are read.
        clickMenuItem(8);
        reader.toggleMenu();
        ShadowLooper.idleMainLooper();
        assertEquals(!night, ReaderSettings.nightMode);
        // The text colour of the first secondary-grid cell and the title of action 8 both follow
        // the mode the reader has just left.
        assertEquals(night ? 0xff333333 : 0xffc4c4c4, ((TextView) reader.secondaryMenuGrid.getChildAt(0)).getCurrentTextColor());
        assertEquals(night ? "夜间" : "白天", ((MenuAdapter) reader.primaryMenuGrid.getAdapter()).findItem(8).title);
        boolean fullscreen = ReaderSettings.fullscreen;
        clickMenuItem(0);
        assertEquals(!fullscreen, ReaderSettings.fullscreen);
        clickMenuItem(6);
        assertFalse(ReaderSettings.autoRotate);
        clickMenuItem(9);
        // The dialog opened by action 9 must show the brightness of whichever mode is now active.
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "当前亮度: " + (ReaderSettings.nightMode
                ? ReaderSettings.nightBrightness : ReaderSettings.dayBrightness) + "%") != null);
        clickMenuItem(3);
        assertNotNull(find(reader.contentContainer, "字号+"));
        // The settings panel opened by action 3 is dismissed before action 2 opens its own overlay
        // in the same container.
        reader.dismissPageOverlay();
        clickMenuItem(2);
        assertNotNull(find(reader.contentContainer, "开始自动阅读"));
    }

    @Test
    public void editedMenusKeepTwoRowsBelowAndAreSaved() {
        // After one open-and-close the test expects the custom_menu_tip flag to be stored; the
        // menu is then opened for editing.
        reader.toggleMenu();
        reader.toggleMenu();
        assertTrue(BookDataStore.getBoolean("custom_menu_tip", false));
        reader.toggleMenu();
        ShadowLooper.idleMainLooper();
        int bottom = reader.primaryMenuGrid.getAdapter().getCount();
        int top = reader.secondaryMenuGrid.getAdapter().getCount();
        // A long click on the first primary item starts editing; the listener must return true to
        // mark the event as handled.
        assertTrue(reader.primaryMenuGrid.getOnItemLongClickListener()
                .onItemLongClick(reader.primaryMenuGrid, reader.primaryMenuGrid.getChildAt(0), 0, 0));
        int moved = action(0);
        // In edit mode, clicking a primary item moves it to the end of the secondary grid: primary
        // shrinks by one, secondary grows by one, and the item's action now sits at index top.
        reader.primaryMenuGrid.performItemClick(reader.primaryMenuGrid.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(bottom - 1, reader.primaryMenuGrid.getAdapter().getCount());
        assertEquals(top + 1, reader.secondaryMenuGrid.getAdapter().getCount());
        assertEquals(moved, ((MenuItem) reader.secondaryMenuGrid.getAdapter().getItem(top)).action);

        // With the bottom bar one item short, closing is refused with a toast about the minimum
        // count and the menu stays visible.
        reader.toggleMenu();
        assertEquals("底部菜单栏至少8项", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, menu().getVisibility());
        // Clicking the moved item in the secondary grid sends it back to the end of the primary
        // grid, which brings the bottom bar back to its full count.
        reader.secondaryMenuGrid.performItemClick(reader.secondaryMenuGrid.getChildAt(top), top, top);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The first toggle after editing only ends edit mode (gridEditPending false); the second
        // hides the menu.
        reader.toggleMenu();
        assertFalse(reader.gridEditPending);
        reader.toggleMenu();
        assertEquals(View.GONE, menu().getVisibility());
        // The stored layout lists primary actions, then a semicolon, then secondary actions. For
        // example, if the moved action is 0, the expected string is "1,2,3,4,5,8,9,0;6,7".
        assertEquals("1,2,3,4,5,8,9," + moved + ";6,7", BookDataStore.getString("menu_config", ""));
    }

    @Test
    public void pageSettingsReachThePageAndAreStored() {
        // Night mode is turned on here and off again before the pixel check, so the chosen
        // background is checked in day mode and stored as dayBgColor.
        clickMenuItem(8);
        clickMenuItem(3);
        int size = ReaderSettings.fontSize;
        click("字号+");
        assertEquals(size + 1, ReaderSettings.fontSize);
        // Settings are saved as a JSON-like string, so the test looks for the "fontSize": key
        // followed by the new value.
        assertTrue(BookDataStore.getString("reader_prefs", "").contains("\"fontSize\":" + (size + 1)));
        click("底色3");
        clickMenuItem(8);
        assertEquals(0xFFCCE8CF, page().getPixel(1, 1));
        assertTrue(BookDataStore.getString("reader_prefs", "").contains("\"dayBgColor\":" + 0xFFCCE8CF));
        // Justified text draws differently from the captured page, and switching back to top
        // alignment must give a pixel-identical page.
        Bitmap top = page();
        click("两端对齐");
        assertFalse(top.sameAs(page()));
        click("顶端对齐");
        assertTrue(top.sameAs(page()));
        click("滚屏");
        assertEquals(1, ReaderSettings.pageTurnMode);
        click("上下点击");
        assertEquals(2, ReaderSettings.tapZoneMode);
        click("页眉页脚");
        // The header and footer entry is expected to start ReadInfoSetting.
        assertNotNull(startNext(reader, ReadInfoSetting.class).get());
    }

    @Test
    public void settingStepsStopOrClampAtTheirLimits() {
        ReaderSettings.fontSize = 90;
        // Extreme deltas check that each step is bounded rather than added raw; for example, 90 +
        // Integer.MAX_VALUE would overflow an int. Some codes refuse with a toast and keep the
        // value, such as font size staying at 90.
        reader.onSettingChanged(107, Integer.MAX_VALUE);
        assertEquals("已到最大字体", ShadowToast.getTextOfLatestToast());
        assertEquals(90, ReaderSettings.fontSize);
        ReaderSettings.paragraphSpacing = 10;
        reader.onSettingChanged(101, Integer.MIN_VALUE);
        assertEquals("已到最小段距", ShadowToast.getTextOfLatestToast());
        ReaderSettings.paddingHorizontal = 100;
        reader.onSettingChanged(102, Integer.MAX_VALUE);
        assertEquals("已到最大页边距", ShadowToast.getTextOfLatestToast());
        ReaderSettings.fontScale = 50;
        reader.onSettingChanged(5, Integer.MIN_VALUE);
        assertEquals("已到最小变形", ShadowToast.getTextOfLatestToast());
        ReaderSettings.pageMargin = 120;
        reader.onSettingChanged(0, Integer.MAX_VALUE);
        // Codes 0, 3 and 1 give no toast here; the value already at its limit (120, -6, 60) stays
        // unchanged.
        assertEquals(120, ReaderSettings.pageMargin);
        ReaderSettings.firstLineIndent = -6;
        reader.onSettingChanged(3, Integer.MIN_VALUE);
        assertEquals(-6, ReaderSettings.firstLineIndent);
        ReaderSettings.charSpacing = 60;
        reader.onSettingChanged(1, Integer.MAX_VALUE);
        assertEquals(60, ReaderSettings.charSpacing);
        ReaderSettings.themeIndex = 5;
        // Code 4 with a delta of 0 is expected to move themeIndex from 5 to 0.
        reader.onSettingChanged(4, 0);
        assertEquals(0, ReaderSettings.themeIndex);
    }

    @Test
    public void autoReadTurnsByItselfWithATipBarAndEndsAtTheBookEnd() {
        // Starting auto-read with action 7 sets bit 128 in the window flags and turns autoRotate
        // off.
        reader.onMenuAction(7);
        assertTrue(reader.pageView.isAutoReading());
        assertTrue((reader.getWindow().getAttributes().flags & 128) != 0);
        assertFalse(ReaderSettings.autoRotate);
        key(reader, KeyEvent.KEYCODE_VOLUME_UP, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("正在加速: 当前速度"));
        // Touch mode 0 makes a centre tap show the auto-read tip bar instead of stopping.
        ReaderSettings.autoReadTouchMode = 0;
        tapCentre();
        View tipBar = reader.contentContainer.findViewById(R.id.autoread_bar);
        assertEquals(View.VISIBLE, ((View) tipBar.getParent()).getVisibility());
        // speedText must mirror getAutoReadSpeed both before and after the faster button is
        // pressed.
        assertEquals("" + reader.pageView.getAutoReadSpeed(), reader.speedText.getText().toString());
        reader.contentContainer.findViewById(R.id.autoread_faster).performClick();
        assertEquals("" + reader.pageView.getAutoReadSpeed(), reader.speedText.getText().toString());
        key(reader, KeyEvent.KEYCODE_BACK, 0);
        // changeSpeed(true) returns false once the speed is at its limit, so this loop leaves the
        // fastest speed. Sixty seconds of looper time is then enough to reach the end of the book,
        // which stops auto-reading with a toast.
        while (reader.pageView.changeSpeed(true)) {
        }
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("本篇阅读结束", ShadowToast.getTextOfLatestToast());
        assertFalse(reader.pageView.isAutoReading());
    }

    @Test
    public void jumpDialogMovesTheReaderToTheChosenPercent() {
        reader.onMenuAction(4);
        Dialog dialog = reader.jumpDialog;
        EditText input = dialog.findViewById(R.id.jump_input);
        SeekBar bar = dialog.findViewById(R.id.seek_bar);
        // The jump input shows the current percent as digits with exactly two decimals.
        assertTrue(input.getText().toString().matches("\\d+\\.\\d\\d"));
        int progress = bar.getProgress();
        // One press of the increase button moves the bar by exactly one progress unit.
        dialog.findViewById(R.id.jump_increase).performClick();
        assertEquals(progress + 1, bar.getProgress());
        dialog.findViewById(R.id.jump_clear).performClick();
        assertEquals("", input.getText().toString());
        input.setText("0");
        // The IME GO action applies the typed percent to the bar: "0" gives progress 0.
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(0, bar.getProgress());
        dialog.findViewById(R.id.jump_confirm).performClick();
        // Confirming moves the reader to chapter 0 and sets jumpDialog back to null.
        assertTrue(waitFor(() -> position(reader).chapterIndex == 0 && reader.jumpDialog == null));
        reader.onMenuAction(4);
        ((SeekBar) reader.jumpDialog.findViewById(R.id.seek_bar)).setProgress(10000);
        reader.jumpDialog.findViewById(R.id.jump_confirm).performClick();
        assertTrue(waitFor(() -> position(reader).chapterIndex == 2));
    }

    @Test
    public void brightnessDialogSetsTheWindowAndAutoDisablesIt() {
        ReaderSettings.autoBrightness = false;
        // Both mode brightness values start at 99, so two presses give 99 to 100 and then stay at
        // 100. The window brightness is 1.0 at that point.
        ReaderSettings.dayBrightness = ReaderSettings.nightBrightness = 99;
        reader.onMenuAction(9);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar bar = dialog.findViewById(R.id.seek_bar);
        View increase = dialog.findViewById(R.id.brightness_increase);
        increase.performClick();
        increase.performClick();
        assertEquals(100, bar.getProgress());
        assertEquals("当前亮度: 100%", ((TextView) dialog.findViewById(R.id.brightness_label)).getText().toString());
        assertEquals(1.0F, reader.getWindow().getAttributes().screenBrightness, 0.001F);
        // Inside the dialog, volume down lowers the level by one, from 100 to 99.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(99, bar.getProgress());
        ((CheckBox) dialog.findViewById(R.id.brightness_auto)).setChecked(true);
        assertFalse(bar.isEnabled() || increase.isEnabled());
        assertEquals(-1.0F, reader.getWindow().getAttributes().screenBrightness, 0.001F);
    }

    @Test
    public void longPressShowsTheScrollOverlayThatSeeksByChapter() {
        long now = SystemClock.uptimeMillis();
        // Only a down event is sent; idling two seconds lets the long-press timeout fire and show
        // the chapter seek bar.
        reader.onTouch(reader.pageView, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        SeekBar bar = first(reader.contentContainer, SeekBar.class);
        assertNotNull(bar);
        bar.setProgress(2);
        // lastSeekIndex is set by hand to the chosen chapter before the stop-tracking callback
        // runs.
        reader.lastSeekIndex = 2;
        // There is no real touch, so the listener registered on the bar is reached through its
        // shadow and called directly.
        shadowSeekStop(bar);
        assertTrue(waitFor(() -> position(reader).chapterIndex == 2));
        // A later down event elsewhere on the page is expected to remove the seek overlay.
        reader.onTouch(reader.pageView, MotionEvent.obtain(now, now + 3000, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertNull(first(reader.contentContainer, SeekBar.class));
    }

    private static void shadowSeekStop(SeekBar bar) {
        org.robolectric.Shadows.shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void searchListsHitsInTheChaptersAndJumpsToOne() {
        // The last hit is expected in chapter 2, so the test first waits for that chapter's file
        // to be written.
        assertTrue(waitFor(() -> new java.io.File(ReaderTest.chapterPath(1003, 2)).exists()));
        // Code 30 asks for a search word; positive confirms the search, which must find more than
        // one hit and keep the word in pendingText.
        reader.onSettingChanged(30, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText word = first(ask.getWindow().getDecorView(), EditText.class);
        word.setText("茶");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(reader.searchHits.size() > 1);
        assertEquals("茶", reader.pendingText);
        AlertDialog hits = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = hits.getListView();
        int last = reader.searchHits.size() - 1;
        // Picks the last hit; the reader must move to that hit's chapter and show text containing
        // the word.
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        ShadowLooper.idleMainLooper();
        com.ixlara.book.l.SearchHit item = (com.ixlara.book.l.SearchHit) reader.searchHits.get(last);
        assertTrue(waitFor(() -> position(reader).chapterIndex == item.chapter));
        assertTrue(reader.pageView.getCurrentText().contains("茶"));
        assertEquals(2, item.chapter);
        // Code 31 is expected to bring the reader back to chapter 1, where the search started.
        reader.onSettingChanged(31, 0);
        assertTrue(waitFor(() -> position(reader).chapterIndex == 1));
    }

    @Test
    public void aStoredReversePortraitIsLockedAsReversePortrait() {
        // With autoRotate off and orientation 1, the stored rotation decides the lock: rotation 2
        // gives requested orientation 9, and rotation 0 gives 1.
        ReaderSettings.autoRotate = false;
        ReaderSettings.orientation = 1;
        ReaderSettings.rotation = 2;
        reader.toggleOrientationLock(false);
        assertEquals(9, reader.getRequestedOrientation());
        ReaderSettings.rotation = 0;
        reader.toggleOrientationLock(false);
        assertEquals(1, reader.getRequestedOrientation());
    }
}
