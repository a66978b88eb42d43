/*
 * Robolectric tests for opening, paging and leaving the text reader, run against the local store.
 * openFromShelf saves a ReadRecord and a read position, opens Bookshelf, clicks its first row and
 * waits for TextReader to show the asked chapter. position and at turn the reader's state into
 * comparable values, and tap and key feed events straight into the reader's handlers. These
 * helpers are also shared with ReaderMenuTest. Tests cover restoring the saved place, chapter
 * fetching and network errors, the cover, keys, bookmarks and saved progress, back handling, trial
 * reads, replacing the open book, contents and scroll mode.
 */
package com.ixlara.book.activityComm;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;

import com.fenberix.wnlljns.R;
import com.ixlara.book.TestSupport;
import com.ixlara.book.bookstore.BookMeta;
import com.ixlara.book.d.BookDataStore;
import com.ixlara.book.d.ReaderSettings;
import com.ixlara.book.j.ReadRecord;
import com.ixlara.book.l.PageLoader;
import com.ixlara.book.l.ReadPosition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import android.app.Dialog;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import java.util.Map;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.ixlara.book.TestSupport.find;
import static com.ixlara.book.TestSupport.nextStarted;
import static com.ixlara.book.TestSupport.startNext;
import static com.ixlara.book.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    @Before
    public void setUp() {
        TestSupport.startStore();
        ReaderSettings.fullscreen = false;
    }

    @After
    public void tearDown() throws Exception {
        PageLoader.release();
        TestSupport.stopStore();
    }

    /**
     * Builds minimal book metadata; the chapter count decides how many chapters the reader can
     * move between.
     */
    static BookMeta.MBookSimpleInfo book(long bookId, String name, int chapters) {
        BookMeta.MBookSimpleInfo info = new BookMeta.MBookSimpleInfo();
        info.bookId = bookId;
        info.name = name;
        info.author = "林晚舟";
        info.status = "完本";
        info.chapterCount = chapters;
        return info;
    }

    static String chapterPath(long bookId, int index) {
        // For example, book 1003 chapter 2 maps to <filesDir>/books/1003/2.txt; tests check this
        // file to know a chapter was fetched.
        return RuntimeEnvironment.getApplication().getFilesDir() + "/books/" + bookId + "/" + index + ".txt";
    }

    /** Puts book 1001 on the shelf at the given place and opens it from the shelf. */
    static ActivityController<TextReader> openFromShelf(int chapter, int offset) {
        return openFromShelf(1001, chapter, offset);
    }

    static ActivityController<TextReader> openFromShelf(long bookId, int chapter, int offset) {
        // The wait checks both readiness and the chapter index, so get() returns a reader already
        // on the asked chapter.
        ActivityController<TextReader> controller = openFromShelfNoWait(bookId, chapter, offset);
        assertTrue(waitFor(() -> controller.get().pageView.isReady()
                && position(controller.get()).chapterIndex == chapter));
        return controller;
    }

    static ActivityController<TextReader> openFromShelfNoWait(long bookId, int chapter, int offset) {
        ReadRecord record = new ReadRecord();
        record.shelfIndex = -1;
        record.bookType = 4;
        record.filePath = chapterPath(bookId, chapter);
        record.source = "在线阅读";
        record.onlineType = 1;
        // Element 2 of saveBook's result is the unique id that the read position is keyed by. The
        // shelf then opens its first row, so this book must be that row.
        long uniqueId = BookDataStore.saveBook(-1, record, book(bookId, "湖畔四季", 3))[2];
        BookDataStore.saveReadPosition(uniqueId, new ReadPosition("", chapter, offset, 0.0));
        Bookshelf shelf = Robolectric.buildActivity(Bookshelf.class).setup().get();
        ShelfAndBookSetTest.listOf(shelf).performItemClick(null, 0, 0);
        return startNext(shelf, TextReader.class);
    }

    static ReadPosition position(TextReader reader) {
        ReadPosition position = reader.buildReadPosition(false);
        // buildReadPosition can return null before content is loaded; the -1 fields make waitFor
        // conditions fail instead of throwing.
        return position != null ? position : new ReadPosition("", -1, -1, -1);
    }

    @Test
    public void aFetchedChapterOpensAtTheSavedPlaceAndOnlyTheAskedChapterShows() throws Exception {
        ActivityController<TextReader> controller = openFromShelf(1003, 2, 150);
        assertTrue(new File(chapterPath(1003, 2)).exists());
        assertEquals(4, controller.get().getBookType());
        int offset = position(controller.get()).offset;
        // The restored offset may differ from the saved 150 but must lie in (0, 150]; reopening
        // from the shelf must then give exactly the same offset.
        assertTrue(offset > 0 && offset <= 150);
        controller.pause().stop().destroy();
        Bookshelf shelf = Robolectric.buildActivity(Bookshelf.class).setup().get();
        ShelfAndBookSetTest.listOf(shelf).performItemClick(null, 0, 0);
        controller = startNext(shelf, TextReader.class);
        TextReader again = controller.get();
        assertTrue(waitFor(() -> again.pageView.isReady() && position(again).chapterIndex == 2));
        assertEquals(offset, position(again).offset);
        controller.pause().stop().destroy();

        // Only chapter 0 of book 1005 exists locally, so opening chapter 1 must fetch it; its text
        // is expected to carry the 第2章 heading.
        PageLoader.writeFile(new File(chapterPath(1005, 0)), "第1章\n" + "湖水".repeat(200));
        controller = openFromShelf(1005, 1, 0);
        assertTrue(controller.get().pageView.getCurrentText().contains("第2章"));
        controller.pause().stop().destroy();

        PageLoader.writeFile(new File(chapterPath(1004, 1)), "第2章\n" + "湖水".repeat(200));
        TextReader reader = openFromShelf(1004, 1, 0).get();
        // Chapter 1 of book 1004 exists locally and chapter 0 is fetched afterwards. The sleep and
        // idle give late callbacks a chance to move the reader, which must still be on chapter 1.
        assertTrue(waitFor(() -> new File(chapterPath(1004, 0)).exists()));
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals(1, position(reader).chapterIndex);
    }

    @Test
    public void mediaKeysTurnPagesToTheChapterEndHintWhoseTapLoadsTheNextChapter() throws Exception {
        PageLoader.writeFile(new File(chapterPath(1003, 0)), "第1章\n" + "湖水".repeat(150));
        // With the store down the next chapter cannot be prefetched, so paging to the end of the
        // short local chapter shows the hint dialog.
        TestSupport.store.stop();
        TextReader reader = openFromShelf(1003, 0, 0).get();
        View hint = null;
        // Presses media-next up to eight times, stopping as soon as the hint text appears in the
        // latest dialog.
        for (int i = 0; i < 8 && hint == null; i++) {
            reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
            reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
            Dialog dialog = ShadowDialog.getLatestDialog();
            hint = dialog == null ? null : find(dialog.getWindow().getDecorView(), "预读未完成，点击加载下一章");
        }
        assertNotNull(hint);
        assertTrue(position(reader).offset > 0);
        hint.performClick();
        // With the store down, tapping the hint gives the network-error toast.
        assertTrue(waitFor(() -> "网络错误，请稍候重试".equals(ShadowToast.getTextOfLatestToast())));
        TestSupport.startStore();
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        // Once the store is back, the next press shows the loading dialog, which closes once
        // chapter 1 is current.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(waitFor(() -> position(reader).chapterIndex == 1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    static long at(TextReader reader) {
        ReadPosition position = position(reader);
        // Orders positions by chapter first: chapter 1 offset 250 gives 100250. This only holds
        // while offsets stay below 100000.
        return position.chapterIndex * 100000L + position.offset;
    }

    static void tap(TextReader reader, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 30 ms apart, sent straight to onTouch so the reader treats
        // it as a short tap.
        reader.onTouch(reader.pageView, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        reader.onTouch(reader.pageView, MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void key(TextReader reader, int keyCode, int repeat) {
        // The repeat count is set only on the down event; the up event always carries 0.
        reader.onKeyDown(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, repeat));
        reader.onKeyUp(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0));
    }

    static void clickDialogButton(String text) {
        View found = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull("no button " + text, found);
        found.performClick();
    }

    @Test
    public void coverAtTheBookStartAsksTheStoreForTheFrontPage() {
        TextReader reader = openFromShelf(0, 0).get();
        assertTrue(reader.pageView.coverShowing);
        DisplayMetrics metrics = reader.getResources().getDisplayMetrics();
        // Taps at the horizontal centre, 72% of the page height plus 20 dp, where the test expects
        // the cover's front-page request.
        tap(reader, metrics.widthPixels / 2F, reader.pageView.pageHeight * 0.72F + 20 * metrics.density);
        assertNotNull(reader.loadingDialog);
        // loadingDialog is set while the request runs and cleared when it ends; afterwards
        // thumbUrl is a local file and no further request is offered.
        assertTrue(waitFor(() -> reader.loadingDialog == null));
        assertTrue(new File(reader.getBookInfo().thumbUrl).isFile());
        assertFalse(reader.pageView.canRequestFrontPage(reader.getBookInfo()));
    }

    @Test
    public void pagesTurnByKeysAndTheChapterButtonsSwitchChapters() {
        TextReader reader = openFromShelf(1003, 1, 0).get();
        assertTrue(waitFor(() -> new File(chapterPath(1003, 2)).exists()));
        long start = at(reader);
        key(reader, KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        assertTrue(at(reader) > start);
        ReaderSettings.volumeKeyMode = 2;
        key(reader, KeyEvent.KEYCODE_VOLUME_UP, 0);
        // In volume-key mode 2, volume up returns to the page the reader had before the
        // right-arrow key moved it forward.
        assertEquals(start, at(reader));
        reader.handleMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT, false);
        assertTrue(at(reader) > start);

        reader.findViewById(R.id.reader_next_chapter).performClick();
        assertTrue(waitFor(() -> position(reader).chapterIndex == 2));
        reader.findViewById(R.id.reader_prev_chapter).performClick();
        assertTrue(waitFor(() -> position(reader).chapterIndex == 1));
    }

    @Test
    public void leavingSavesTheProgressThatTheShelfShowsAndBookmarksAreStored() {
        ActivityController<TextReader> controller = openFromShelf(1, 0);
        TextReader reader = controller.get();
        // Action 1 adds a bookmark. Offset 0 of chapter 1 in a three-chapter book is expected to
        // give a percent between 30 and 70.
        reader.onMenuAction(1);
        assertEquals("已添加当前页为书签", ShadowToast.getTextOfLatestToast());
        double percent = position(reader).percent;
        assertTrue(percent > 30 && percent < 70);
        // Pausing saves progress; the book row is found by file path and book type 4.
        controller.pause();
        Map saved = BookDataStore.findBook(chapterPath(1001, 1), 4);
        assertEquals(percent, (Double) saved.get("progress"), 0.01);
        ReadPosition stored = new ReadPosition();
        BookDataStore.loadReadPosition((Long) saved.get("uniqueid"), stored);
        assertEquals(1, stored.chapterIndex);
    }

    @Test
    public void backLeavesAndAChangedLineRepairIsAskedAboutFirst() {
        TextReader reader = openFromShelf(1, 0).get();
        // With a line repair active, back shows a dialog instead of finishing; choosing save
        // finishes and stores the flag in the read position.
        reader.lineRepairActive = true;
        key(reader, KeyEvent.KEYCODE_BACK, 0);
        assertFalse(reader.isFinishing());
        clickDialogButton("保存");
        assertTrue(reader.isFinishing());
        assertTrue(reader.lineRepairSaved);
        ReadPosition stored = new ReadPosition();
        BookDataStore.loadReadPosition((Long) BookDataStore.findBook(chapterPath(1001, 1), 4).get("uniqueid"), stored);
        assertTrue(stored.lineRepair);

        TextReader second = openFromShelf(1, 0).get();
        key(second, KeyEvent.KEYCODE_BACK, 0);
        assertTrue(second.isFinishing());

        TextReader third = openFromShelf(1, 0).get();
        // A back press with repeat count 20 is expected to finish the reader once the looper has
        // idled.
        third.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 20));
        ShadowLooper.idleMainLooper();
        assertTrue(third.isFinishing());
    }

    @Test
    public void aTrialReadIsNotSavedUntilAddedToTheShelf() {
        Bundle extras = new Bundle();
        extras.putString("filename", chapterPath(1003, 1));
        extras.putInt("onlinetype", 1);
        // The tryread extra opens the book without a shelf entry; bookmarks are refused, and
        // pausing and resuming stores nothing.
        extras.putBoolean("tryread", true);
        extras.putParcelable("bookinfo", book(1003, "茶园手记", 3));
        ActivityController<TextReader> controller = Robolectric.buildActivity(TextReader.class,
                new Intent().putExtras(extras)).setup();
        TextReader reader = controller.get();
        assertTrue(waitFor(() -> reader.pageView.isReady() && position(reader).chapterIndex == 1));
        reader.onMenuAction(1);
        assertEquals("试读书籍请先加入书架，才能添加书签!", ShadowToast.getTextOfLatestToast());
        controller.pause().resume();
        assertEquals(null, BookDataStore.findBook(chapterPath(1003, 1), 4));

        // The add-to-shelf button is the fourth child of contentContainer. After a click it is
        // removed, and the book is stored with shelf value Integer.MAX_VALUE.
        View addButton = reader.contentContainer.getChildAt(3);
        addButton.performClick();
        assertEquals("成功添加本书到书架", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, reader.contentContainer.indexOfChild(addButton));
        assertEquals(Integer.MAX_VALUE, BookDataStore.findBook(chapterPath(1003, 1), 4).get("shelf"));
        Bookshelf shelf = Robolectric.buildActivity(Bookshelf.class).setup().get();
        assertEquals(1, ShelfAndBookSetTest.listOf(shelf).getAdapter().getCount());
    }

    @Test
    public void launchingAnotherBookReplacesTheOpenReader() {
        ActivityController<TextReader> controller = openFromShelf(1, 0);
        TextReader reader = controller.get();
        Bundle extras = new Bundle();
        extras.putString("filename", chapterPath(1003, 0));
        extras.putInt("onlinetype", 1);
        extras.putParcelable("bookinfo", book(1003, "茶园手记", 3));
        // With a reader already open, launchReader finishes it, and after 30 ms of looper time the
        // new book's intent has started.
        TextReader.launchReader(extras);
        assertTrue(reader.isFinishing());
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(chapterPath(1003, 0), nextStarted(reader).getStringExtra("filename"));

        ActivityController<TextReader> other = openFromShelf(0, 0);
        // A new intent on an open reader switches the book in place: the name updates and the new
        // text loads.
        other.newIntent(new Intent().putExtras(extras));
        assertEquals("茶园手记", other.get().bookName);
        assertTrue(waitFor(() -> other.get().pageView.getCurrentText().contains("茶")));
    }

    @Test
    public void contentsListTheChaptersAndPickingOneJumpsThere() {
        TextReader reader = openFromShelf(0, 0).get();
        // Action 5 starts the contents screen; its list fills with the book's three chapters, and
        // picking row 1 closes it and moves the reader to chapter 1.
        reader.onMenuAction(5);
        GroupBookContent contents = startNext(reader, GroupBookContent.class).get();
        ListView list = ShelfAndBookSetTest.listOf(contents);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 3));
        list.performItemClick(null, 1, 1);
        assertTrue(contents.isFinishing());
        assertTrue(waitFor(() -> position(reader).chapterIndex == 1));
    }

    @Test
    public void aChapterTheStoreCannotGiveShowsANetworkError() {
        TestSupport.store.stop();
        // The no-wait variant is used because the reader never becomes ready without the store.
        openFromShelfNoWait(1001, 1, 0);
        assertTrue(waitFor(() -> "网络错误，请稍候重试".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void scrollModeDragsThroughChaptersLoadedWhenAScrollEnds() {
        TextReader reader = openFromShelf(1003, 0, 0).get();
        // Mode 1 scrolls instead of turning pages; the test waits for chapter 1's file so a drag
        // past the end can reach it.
        reader.setPageTurnMode(1);
        assertTrue(waitFor(() -> new File(chapterPath(1003, 1)).exists()));
        // Up to six slow drags, each moving upward in 20-pixel steps over two seconds, stop once
        // the reader reports chapter 1; idling after each release lets the chapter load when the
        // scroll ends.
        for (int i = 0; i < 6 && position(reader).chapterIndex < 1; i++) {
            long now = SystemClock.uptimeMillis();
            reader.onTouch(reader.pageView, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 400, 0));
            for (int y = 380; y >= 20; y -= 20) {
                reader.onTouch(reader.pageView, MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_MOVE, 100, y, 0));
            }
            reader.onTouch(reader.pageView, MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, 100, 20, 0));
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, position(reader).chapterIndex);
    }
}
