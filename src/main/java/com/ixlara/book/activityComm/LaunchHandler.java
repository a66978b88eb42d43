/*
 * Opens TextReader on the main thread when message 0 arrives, passing the message's Bundle as
 * extras when there is one.
 */
package com.ixlara.book.activityComm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixlara.book.activityManager.ActivityNavigator;

class LaunchHandler extends Handler {

    LaunchHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            // A non-null obj must be a Bundle, or the cast throws; other message codes are
            // ignored.
            if (msg.obj != null) {
                ActivityNavigator.getInstance().launchWithExtras(TextReader.class, (Bundle) msg.obj);
            } else {
                ActivityNavigator.getInstance().launch(TextReader.class);
            }
        }
    }
}
