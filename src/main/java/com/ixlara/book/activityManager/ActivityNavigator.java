/*
 * Keeps the app's activities in creation order and starts new screens from the newest one still
 * alive. BaseActivity adds and removes entries, findActivity scans from the end, and both launch
 * methods end in startIntent. When no live activity exists, startIntent falls back to the
 * application context from AppInfo and marks the intent as starting a new task.
 */
package com.ixlara.book.activityManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixlara.book.utils.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class ActivityNavigator {
    private static ActivityNavigator instance;
    private final List<Activity> activities = new ArrayList<Activity>();

    public static synchronized ActivityNavigator getInstance() {
        if (instance == null) {
            instance = new ActivityNavigator();
        }
        return instance;
    }

    void register(Activity activity) {
        activities.add(activity);
    }

    void unregister(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Scanning backwards returns the most recently registered live match, so passing
     * Activity.class yields the top live activity, or null when every entry is finishing or
     * destroyed.
     */
    public Activity findActivity(Class cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (cls.isInstance(activity) && isLive(activity)) {
                return activity;
            }
        }
        return null;
    }

    public void launch(Class cls) {
        launchWithExtras(cls, null);
    }

    public void launchWithExtras(Class cls, Bundle extras) {
        Activity top = findActivity(Activity.class);
        Intent intent = new Intent(top != null ? top : AppInfo.getInstance().context, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startIntent(intent);
    }

    public void startIntent(Intent intent) {
        Context from = findActivity(Activity.class);
        if (from == null) {
            from = AppInfo.getInstance().context;
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
            // that is not an activity; without it startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        from.startActivity(intent);
    }

    private static boolean isLive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
