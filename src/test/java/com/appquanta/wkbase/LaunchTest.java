package com.appquanta.wkbase;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appquanta.wk.MainActivity;
import com.fenberix.wnlljns.MyActivity;
import com.ixlara.book.activityComm.Bookshelf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.ixlara.book.TestSupport.nextStarted;
import static com.ixlara.book.TestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @After
    public void restoreConfig() {
        WkFramework.confFile = "app_config.json";
    }

    @Test
    public void launcherShowsLoadingAndOpensTheShelfThroughMain() throws Exception {
        MyActivity launcher = Robolectric.buildActivity(MyActivity.class).setup().get();
        assertEquals(View.VISIBLE, launcher.findViewById(1001).getVisibility());
        MainActivity main = startNext(launcher, MainActivity.class).get();
        assertTrue(main.isFinishing());
        assertTrue(startNext(main, Bookshelf.class) != null);
    }

    @Test
    public void missingConfigShowsInternalErrorAndStartsNothing() {
        WkFramework.confFile = "missing.json";
        MyActivity launcher = Robolectric.buildActivity(MyActivity.class).setup().get();
        assertEquals(View.GONE, launcher.findViewById(1001).getVisibility());
        TextView message = (TextView) ((ViewGroup) launcher.findViewById(1001).getParent()).getChildAt(1);
        assertEquals("应用程序内部错误！", message.getText().toString());
        assertNull(nextStarted(launcher));
    }

    @Test
    public void launcherLeftBehindFinishesOnReturnAndWhenRestored() {
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
        controller.pause().stop();
        assertFalse(controller.get().isFinishing());
        controller.restart();
        assertTrue(controller.get().isFinishing());

        MyActivity restored = Robolectric.buildActivity(MyActivity.class).create(new Bundle()).get();
        assertTrue(restored.isFinishing());
    }
}
