/*
 * Keeps one shared instance whose statusBarHeight is filled in by measure(activity) from the
 * window's visible frame; getMetrics reads the display metrics of the context held by AppInfo.
 */
package com.ixlara.book.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;

public class ScreenInfo {
    private static final ScreenInfo instance = new ScreenInfo();
    /** -1 until measure() has run. */
    public int statusBarHeight = -1;

    public static ScreenInfo getInstance() {
        return instance;
    }

    public static DisplayMetrics getMetrics() {
        return AppInfo.getInstance().context.getResources().getDisplayMetrics();
    }

    /** The top of the window's visible frame, else the system's status bar height, else 0. */
    public void measure(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int height = frame.top;
        if (height <= 0) {
            // A zero id means the platform has no such dimension, so the height falls back to 0.
            int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            height = id != 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
        }
        this.statusBarHeight = height;
    }
}
