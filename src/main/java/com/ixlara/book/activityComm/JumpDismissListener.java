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
        TextReader.access$1000(this.reader, -1.0, false);
    }
}
