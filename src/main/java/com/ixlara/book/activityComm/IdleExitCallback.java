/*
 * On a successful reply, sets the idle exit to 30 minutes in both the live settings and the saved
 * preferences, commits them, and restarts idle tracking in the reader.
 */
package com.ixlara.book.activityComm;

import com.ixlara.book.callback.ActionListener;
import com.ixlara.book.d.BookDataStore;
import com.ixlara.book.d.ReaderSettings;

class IdleExitCallback implements ActionListener {
    private final TextReader reader;

    IdleExitCallback(TextReader reader) {
        this.reader = reader;
    }

    @Override
    public boolean onDataResult(int type, int code, Object data, Object... others) {
        if (code == 0) {
            ReaderSettings.prefs.idleExitMinutes = ReaderSettings.idleExitMinutes = 30;
            BookDataStore.commit();
            // The idle count is already at 30 when this tip shows: restart it.
            this.reader.enableIdleTracking();
        }
        // Returns true whether or not the reply succeeded; a failure changes nothing.
        return true;
    }
}
