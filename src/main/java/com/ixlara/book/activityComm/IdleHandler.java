/*
 * Ticks the reader once a minute on the main thread, for as long as message 10 keeps reposting
 * itself.
 */
package com.ixlara.book.activityComm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

class IdleHandler extends Handler {
    /**
     * A weak reference keeps queued ticks from holding a closed reader. Once the reader is gone or
     * finishing, the chain stops because nothing is reposted.
     */
    private final WeakReference<TextReader> readerRef;

    IdleHandler(TextReader reader) {
        super(Looper.getMainLooper());
        this.readerRef = new WeakReference<>(reader);
    }

    @Override
    public void handleMessage(Message msg) {
        TextReader reader = this.readerRef.get();
        if (msg.what == 10 && reader != null && !reader.isFinishing()) {
            reader.onReadTick();
            sendEmptyMessageDelayed(10, 60000L);
        }
    }
}
