/*
 * Main-thread handler that turns numbered messages into reader actions. It holds the reader
 * through a weak reference, so queued messages don't keep the activity from being collected. Every
 * message is dropped once the reader is gone or finishing.
 */
package com.ixlara.book.activityComm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import com.ixlara.book.utils.ScreenInfo;

import java.lang.ref.WeakReference;

class ReaderMessageHandler extends Handler {
    private final WeakReference<TextReader> readerRef;

    ReaderMessageHandler(TextReader reader) {
        super(Looper.getMainLooper());
        this.readerRef = new WeakReference<>(reader);
    }

    @Override
    public void handleMessage(Message msg) {
        TextReader reader = this.readerRef.get();
        if (reader == null || reader.isFinishing()) {
            return;
        }
        switch (msg.what) {
            case 5:
            case 12:
                reader.finish();
                break;
            case 6:
                ScreenInfo.getInstance().measure(reader);
                break;
            case 2001:
                ScreenInfo.getInstance().measure(reader);
                // toggleMenu re-sends 2001 while the height is unknown: only call it once known.
                if (ScreenInfo.getInstance().statusBarHeight >= 0) {
                    reader.toggleMenu();
                }
                break;
            case 20:
                // This message carries a MotionEvent in obj, which is recycled here after the
                // touch is marked as handled.
                reader.touchHandled = true;
                ((MotionEvent) msg.obj).recycle();
                reader.refreshPagePosition();
                break;
            case 100:
                reader.dismissHintDialog();
                // arg1 and arg2 give the position to jump to.
                reader.jumpToPosition(msg.arg1, msg.arg2);
                break;
            case 101:
                // The chapter from arg1 is stored where OrderConfirmCallback reads it when it
                // sends the order, before the dialog is shown.
                OrderConfirmCallback.chapterIndex = msg.arg1;
                reader.showPaidOrderDialog();
                break;
            case 102:
                reader.showBatchDownloadDialog();
                break;
            case 103:
                reader.onNetworkError(0, -1, null);
                break;
            // Unknown message codes are ignored.
            default:
                break;
        }
    }
}
