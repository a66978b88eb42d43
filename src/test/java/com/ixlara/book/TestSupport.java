/*
 * Shared helpers for the Robolectric reader tests. startStore runs a local StoreServer and points
 * AppConfig.storeUrl at it. stopStore shuts the server down and resets the static state the app
 * keeps between tests: the paid flag, the reader preferences and the navigator's activity list.
 * waitFor lets work from background threads reach the main looper before a condition is checked,
 * while nextStarted and startNext turn a recorded start intent into a running activity. first and
 * find search a view tree depth-first.
 */
package com.ixlara.book;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlara.book.activityManager.ActivityNavigator;
import com.ixlara.book.d.AppConfig;
import com.ixlara.book.d.ReaderPrefs;
import com.ixlara.book.d.ReaderSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StoreServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the store stand-in, resets the live reader settings, waits for answers from worker threads and follows started screens. */
public final class TestSupport {
    /**
     * Null until startStore runs, which is why stopStore checks it before stopping.
     */
    public static StoreServer store;

    public static void startStore() {
        // Port 0 lets the server choose a free port, and port() reads back the one it bound, so
        // the URL always matches.
        store = StoreServer.start(0);
        AppConfig.storeUrl = "http://127.0.0.1:" + store.port();
    }

    public static void stopStore() throws Exception {
        if (store != null) {
            store.stop();
        }
        // Clears the static flags, settings and activity list that tests change, so one test
        // cannot leak state into the next.
        StoreServer.setPaid(false);
        ReaderSettings.prefs = new ReaderPrefs();
        // sync is a private static method taking a boolean, so it is reached by reflection and
        // invoked with a null receiver.
        Method sync = ReaderSettings.class.getDeclaredMethod("sync", boolean.class);
        sync.setAccessible(true);
        sync.invoke(null, false);
        // The navigator keeps its started activities in a private list; clearing it stops finished
        // activities from earlier tests being seen as still open.
        Field field = ActivityNavigator.class.getDeclaredField("activities");
        field.setAccessible(true);
        ((List) field.get(ActivityNavigator.getInstance())).clear();
    }

    public static boolean waitFor(BooleanSupplier condition) {
        // Polls at most 500 times with a 10 ms sleep, so a condition that never holds fails after
        // roughly five seconds of wall time.
        for (int i = 0; i < 500; i++) {
            // Idling first runs any callbacks that worker threads posted to the main looper, so
            // the condition sees their effects.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure instead of polling on.
                return false;
            }
        }
        return false;
    }

    public static Intent nextStarted(Activity from) {
        // Intents started through the application context are recorded on the application, not the
        // activity, so that queue is checked second.
        Intent next = from != null ? shadowOf(from).getNextStartedActivity() : null;
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Builds and shows the activity that the last started intent names. */
    public static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> expected) {
        Intent next = nextStarted(from);
        // Fails both when nothing was started and when the started component is a different class.
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** The first view of that type in the tree, or null. */
    public static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof check sits in the loop condition, so a leaf view runs no iterations and
        // the method returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first text view in the tree that shows exactly this text, or null. */
    public static View find(View view, String text) {
        // Only an exact, whole-text match counts; a TextView that merely contains the text is
        // passed over.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
