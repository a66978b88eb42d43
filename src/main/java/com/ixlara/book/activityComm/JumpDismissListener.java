/*
 * Clears the reader's jump dialog reference when the dialog closes, so the null check in
 * JumpConfirmClick sees no dialog, and passes -1.0 to setProgressFraction.
 */
package com.ixlara.book.activityComm;

import android.content.DialogInterface;

class JumpDismissListener implements DialogInterface.OnDismissListener {
    private final TextReader reader;

    JumpDismissListener(TextReader reader) {
        this.reader = reader;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.reader.jumpDialog = null;
        this.reader.setProgressFraction(-1.0, false);
    }
}
