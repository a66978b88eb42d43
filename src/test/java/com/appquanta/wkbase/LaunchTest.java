/*
 * Robolectric tests of the launch path. The launcher is checked with a valid and a missing config
 * file. The first test also starts MainActivity through a running store, follows its list items to
 * the bookshelf and book-set screens, and then checks the failure message shown once the store is
 * stopped. The last test checks when the launcher finishes itself.
 */
package com.appquanta.wkbase;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.appquanta.wk.MainActivity;
import com.fenberix.wnlljns.MyActivity;
import com.ixlara.book.TestSupport;
import com.ixlara.book.activityComm.Activity_BookSet;
import com.ixlara.book.activityComm.Bookshelf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.ixlara.book.TestSupport.find;
import static com.ixlara.book.TestSupport.first;
import static com.ixlara.book.TestSupport.nextStarted;
import static com.ixlara.book.TestSupport.startNext;
import static com.ixlara.book.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @After
    public void restoreConfig() {
        // One test points WkFramework.confFile at another file; restoring it after every test
        // keeps later tests on the default config.
        WkFramework.confFile = "app_config.json";
    }

    @Test
    public void launcherOpensMainWhichLeadsToShelfAndBookSets() throws Exception {
        // setup drives the activity through create, start and resume.
        MyActivity launcher = Robolectric.buildActivity(MyActivity.class).setup().get();
        // View 1001 stays visible when the config loads.
        assertEquals(View.VISIBLE, launcher.findViewById(1001).getVisibility());
        // The store is stopped in the finally block, so a failing assertion won't leave it
        // running.
        TestSupport.startStore();
        try {
            MainActivity main = startNext(launcher, MainActivity.class).get();
            ListView list = first(main.getWindow().getDecorView(), ListView.class);
            // waitFor polls until the adapter reports three items; if it never does, the assertion
            // fails.
            assertTrue(waitFor(() -> list.getAdapter().getCount() == 3));
            assertEquals("我的书架", list.getAdapter().getItem(0));
            list.performItemClick(null, 0, 0);
            assertTrue(startNext(main, Bookshelf.class) != null);
            // Clicking position 2 must start Activity_BookSet with that position passed as the
            // default_intent_key extra.
            list.performItemClick(null, 2, 2);
            Activity_BookSet set = startNext(main, Activity_BookSet.class).get();
            assertEquals(2, set.getIntent().getIntExtra("default_intent_key", 0));
        } finally {
            TestSupport.stopStore();
        }
        // With the store stopped, a fresh MainActivity's fetch fails, and the message must appear
        // both in the view tree and as a toast.
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitFor(() -> find(offline.getWindow().getDecorView(), "获取推荐失败，请重试") != null));
        assertEquals("获取推荐失败，请重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingConfigShowsInternalErrorAndStartsNothing() {
        // A config file that doesn't exist.
        WkFramework.confFile = "missing.json";
        MyActivity launcher = Robolectric.buildActivity(MyActivity.class).setup().get();
        assertEquals(View.GONE, launcher.findViewById(1001).getVisibility());
        // The error text is the second child of the parent of view 1001.
        TextView message = (TextView) ((ViewGroup) launcher.findViewById(1001).getParent()).getChildAt(1);
        assertEquals("应用程序内部错误！", message.getText().toString());
        // With a bad config the launcher starts no activity.
        assertNull(nextStarted(launcher));
    }

    @Test
    public void launcherLeftBehindFinishesOnReturnAndWhenRestored() {
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
        // Going to the background alone doesn't finish the launcher; coming back through restart
        // does.
        controller.pause().stop();
        assertFalse(controller.get().isFinishing());
        controller.restart();
        assertTrue(controller.get().isFinishing());

        // Creating with a saved-state bundle makes the launcher finish right away.
        MyActivity restored = Robolectric.buildActivity(MyActivity.class).create(new Bundle()).get();
        assertTrue(restored.isFinishing());
    }
}
