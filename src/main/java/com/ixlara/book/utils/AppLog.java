/*
 * Writes debug messages to Logcat under the tag "ixlara".
 */
package com.ixlara.book.utils;

import android.util.Log;

public class AppLog {
    public static void debug(String message) {
        Log.d("ixlara", message);
    }
}
