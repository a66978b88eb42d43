/*
 * Wraps a message dialog built in the current day or night style; the dialog can close itself 5
 * seconds after it is shown. A static field remembers the popup shown last, so isShowing can ask
 * whether it is still on screen. The dismiss listener clears that field only while it still points
 * to this popup, so closing an older popup leaves a newer one tracked.
 */
package com.ixlara.book.activityComm;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.ixlara.book.d.ReaderSettings;
import com.ixlara.book.e.DialogFactory;

class ReminderPopup implements Runnable, DialogInterface.OnDismissListener {
    private static ReminderPopup current;
    private final Dialog dialog;
    private boolean autoClose;

    private ReminderPopup(Dialog dialog) {
        this.dialog = dialog;
    }

    static ReminderPopup make(Context context, String title, String message, int flags) {
        return new ReminderPopup(DialogFactory.createWithMessage(context, 0, flags, title, message,
                null, null, null, ReaderSettings.nightMode));
    }

    ReminderPopup setAutoClose(boolean autoClose) {
        // Call this before show, which reads the flag once to decide on the delayed close.
        this.autoClose = autoClose;
        return this;
    }

    void show() {
        current = this;
        this.dialog.setOnDismissListener(this);
        this.dialog.show();
        if (this.autoClose) {
            new Handler(Looper.getMainLooper()).postDelayed(this, 5000L);
        }
    }

    static boolean isShowing() {
        return current != null && current.dialog.isShowing();
    }

    @Override
    public void run() {
        // The user may have closed the dialog before the 5-second run fires.
        if (this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (current == this) {
            current = null;
        }
    }
}
