/*
 * Handles a two-way answer about line repair. Code 0 keeps the active state as saved and saves the
 * read record, and code 1 restores the saved state. Any other code does nothing. After either
 * answer the reader finishes unless shouldSkipExit says otherwise, and it first opens the
 * bookshelf when no instance exists.
 */
package com.ixlara.book.activityComm;

import android.content.Intent;

import com.ixlara.book.callback.ActionListener;

class SaveRepairCallback implements ActionListener {
    private final TextReader reader;

    SaveRepairCallback(TextReader reader) {
        this.reader = reader;
    }

    @Override
    public boolean onDataResult(int type, int code, Object data, Object... others) {
        if (code == 0) {
            this.reader.lineRepairSaved = this.reader.lineRepairActive;
            this.reader.saveReadRecord(null, false);
        } else if (code == 1) {
            this.reader.lineRepairActive = this.reader.lineRepairSaved;
        } else {
            return true;
        }
        if (!this.reader.shouldSkipExit()) {
            if (Bookshelf.getInstance() == null) {
                this.reader.startActivity(new Intent(this.reader, Bookshelf.class));
            }
            this.reader.finish();
        }
        return true;
    }
}
