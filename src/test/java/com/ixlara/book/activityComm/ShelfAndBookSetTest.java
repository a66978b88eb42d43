/*
 * Robolectric tests of the bookshelf, the recommendation screen and the book-set screen, each run
 * against the store that setUp starts and tearDown stops. Screens are built with
 * Robolectric.buildActivity and their lists found as the first ListView in the window. Loads that
 * go to the store are awaited with waitFor. Errors are produced by stopping TestSupport.store
 * partway through a test, and the intents a screen starts are read back through nextStarted to
 * check the target class and extras.
 */
package com.ixlara.book.activityComm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlara.book.TestSupport;
import com.ixlara.book.bookstore.BookMeta;
import com.ixlara.book.d.BookDataStore;
import com.ixlara.book.j.ReadRecord;
import com.ixlara.book.views.NetRequestEmptyView;
import com.ixlara.book.views.PullToRefreshListView;
import com.ixlara.book.views.ScrollableLinearLayout;
import com.fenberix.wnlljns.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static com.ixlara.book.TestSupport.nextStarted;
import static com.ixlara.book.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShelfAndBookSetTest {
    @Before
    public void setUp() {
        TestSupport.startStore();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopStore();
    }

    static ListView listOf(android.app.Activity activity) {
        // Takes the first ListView found in the window's view tree, so a screen with more than one
        // list gives whichever TestSupport.first reaches first.
        return TestSupport.first(activity.getWindow().getDecorView(), ListView.class);
    }

    @Test
    public void shelfListsSavedBooksAndOpensTheReader() {
        Bookshelf shelf = Robolectric.buildActivity(Bookshelf.class).setup().get();
        // With nothing saved, the list is empty and its empty view is what shows.
        assertEquals(0, listOf(shelf).getAdapter().getCount());
        assertEquals(View.VISIBLE, listOf(shelf).getEmptyView().getVisibility());

        BookMeta.MBookSimpleInfo info = new BookMeta.MBookSimpleInfo();
        info.name = "山间小记";
        info.bookId = 1001;
        info.chapterCount = 3;
        ReadRecord record = new ReadRecord();
        record.shelfIndex = -1;
        record.bookType = 4;
        record.filePath = shelf.getFilesDir() + "/books/1001/1.txt";
        record.progress = 42.5;
        record.source = "在线阅读";
        record.onlineType = 1;
        // saveBook gives back an array: element 0 must be -10, and element 2 is the id later sent
        // to the reader as "uniqueid".
        long[] saved = BookDataStore.saveBook(-1, record, info);
        assertEquals(-10L, saved[0]);
        // The shelf was built before the save, so it must be refreshed for the new book to appear.
        shelf.refresh(shelf.getCurrentGroup());

        ListView list = listOf(shelf);
        // Each row is the name, four spaces and the progress with two decimals: 42.5 gives
        // "42.50%".
        assertEquals("山间小记    42.50%", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        Intent intent = nextStarted(shelf);
        assertEquals(TextReader.class.getName(), intent.getComponent().getClassName());
        // The reader intent carries the saved id, the file path, the online type and the book info
        // as a parcelable.
        assertEquals(saved[2], intent.getLongExtra("uniqueid", 0));
        assertEquals(record.filePath, intent.getStringExtra("filename"));
        assertEquals(1, intent.getIntExtra("onlinetype", 0));
        assertEquals("山间小记", ((BookMeta.MBookSimpleInfo) intent.getParcelableExtra("bookinfo")).name);
    }

    private static RecommendForMe openRecommend() {
        Bundle extras = new Bundle();
        extras.putString("bookname", "山间小记");
        extras.putLong("bid", 1001);
        extras.putInt("bookstore", 1);
        extras.putString("author", "林野");
        return Robolectric.buildActivity(RecommendForMe.class, new Intent().putExtras(extras)).setup().get();
    }

    @Test
    public void recommendationsOpenABookSetOrShowAnError() throws Exception {
        RecommendForMe recommend = openRecommend();
        ListView list = listOf(recommend);
        // The list fills only after the store answers, so the test polls before clicking the first
        // row.
        assertTrue(waitFor(() -> list.getAdapter().getCount() > 0));
        list.performItemClick(null, 0, 0);
        Intent intent = nextStarted(recommend);
        assertEquals(Activity_BookSet.class.getName(), intent.getComponent().getClassName());
        // The book set is opened with keys 1, 5 and 0, the same values openSet passes by hand
        // below.
        assertEquals(1, intent.getIntExtra("default_intent_key", 0));
        assertEquals(5, intent.getIntExtra("default_intent_key4", 0));
        assertEquals(0, intent.getIntExtra("default_intent_key5", -1));

        // With the store stopped, a new recommend screen must fail. The error toast and the list's
        // empty view then show the same text.
        TestSupport.store.stop();
        RecommendForMe failed = openRecommend();
        assertTrue(waitFor(() -> "获取推荐失败，请重试".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("获取推荐失败，请重试", ((TextView) listOf(failed).getEmptyView()).getText().toString());
    }

    /**
     * Builds the book-set screen directly with the extras a recommendation click would give: key 4
     * is the book count (5) and key 5 is 0.
     */
    private static Activity_BookSet openSet() {
        Bundle extras = new Bundle();
        extras.putInt("default_intent_key", 1);
        extras.putString("default_intent_key2", "山水书单");
        extras.putString("default_intent_key3", "编辑部");
        extras.putInt("default_intent_key4", 5);
        extras.putInt("default_intent_key5", 0);
        return Robolectric.buildActivity(Activity_BookSet.class, new Intent().putExtras(extras)).setup().get();
    }

    @Test
    public void bookSetPagesThroughTheStoreAndOpensATrialRead() {
        Activity_BookSet set = openSet();
        assertEquals("书单详情", ((TextView) set.findViewById(R.id.TitleText)).getText().toString());
        // The header text begins with the count from key 4 before any data is loaded, so " 共5本 "
        // comes from the intent.
        assertTrue(((TextView) set.findViewById(R.id.Text_author)).getText().toString().startsWith(" 共5本 "));
        PullToRefreshListView list = set.bookList;
        assertTrue(waitFor(() -> list.getWrappedAdapter() != null && list.getWrappedAdapter().getCount() == 5));
        assertTrue(((TextView) set.findViewById(R.id.Text_favor)).getText().toString().startsWith("收藏: "));
        // 600 ms of virtual time let a delayed step run, after which the scrolling layout must use
        // the book list as its scrollable child.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(list, ((ScrollableLinearLayout) set.findViewById(R.id.Layout_root_scrollbal)).getScrollableChild());

        set.onRetry(1);
        // A retry after every book is already loaded must report that there is no more data.
        assertTrue(waitFor(() -> "~没有更多数据~".equals(ShadowToast.getTextOfLatestToast())));

        TestSupport.store.stop();
        // With the store down, the retry must show the failure toast while the rows already loaded
        // stay in the adapter.
        set.onRetry(1);
        assertTrue(waitFor(() -> "获取数据失败，请重试".equals(ShadowToast.getTextOfLatestToast())));

        // A row view is built fresh with getView. Clicking it must open TextReader in trial mode
        // ("tryread" true), even with the store stopped.
        list.getWrappedAdapter().getView(0, null, list).performClick();
        Intent intent = nextStarted(set);
        assertEquals(TextReader.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("tryread", false));
    }

    @Test
    public void failedFirstLoadOffersARetryThatWorksOnceTheStoreIsBack() {
        // The store is stopped before the screen opens, so the first load fails and the empty view
        // shows its retry control, child 1.
        TestSupport.store.stop();
        Activity_BookSet set = openSet();
        NetRequestEmptyView empty = (NetRequestEmptyView) set.findViewById(R.id.Layout_empty);
        View retry = empty.getChildAt(1);
        assertTrue(waitFor(() -> retry.getVisibility() == View.VISIBLE));

        // A new store is started before the retry. The retry must then fill the list with at least
        // 3 rows.
        TestSupport.startStore();
        retry.performClick();
        assertTrue(waitFor(() -> set.bookList.getWrappedAdapter() != null
                && set.bookList.getWrappedAdapter().getCount() >= 3));
    }
}
