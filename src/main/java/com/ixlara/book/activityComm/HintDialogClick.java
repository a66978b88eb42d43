/*
 * Handles a hint dialog button: for online books it loads a chapter in the direction given by
 * forward, and then it always dismisses the dialog.
 */
package com.ixlara.book.activityComm;

import android.view.View;

class HintDialogClick implements View.OnClickListener {
    private final TextReader reader;
    private final boolean online;
    private final boolean forward;

    HintDialogClick(TextReader reader, boolean online, boolean forward) {
        this.reader = reader;
        this.online = online;
        this.forward = forward;
    }

    @Override
    public void onClick(View view) {
        // Offline books only close the dialog.
        if (this.online) {
            this.reader.loadChapter(this.forward);
        }
        this.reader.dismissHintDialog();
    }
}
