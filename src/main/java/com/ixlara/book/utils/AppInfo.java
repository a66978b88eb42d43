/*
 * Holds one process-wide context and package name. init must run before getInstance().context is
 * read, for example by DensityUtil.dpToPx(float) or PageLoader.
 */
package com.ixlara.book.utils;

import android.content.Context;

/** The application's context and package name, set by WkFramework.onCreate. */
public class AppInfo {
    private static final AppInfo instance = new AppInfo();
    public String packageName;
    public Context context;

    public static AppInfo getInstance() {
        return instance;
    }

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        // Prefers the application context, falling back to the given context when
        // getApplicationContext returns null.
        instance.context = app != null ? app : context;
        instance.packageName = context.getPackageName();
    }
}
