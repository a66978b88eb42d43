/*
 * Click listener that asks the reader to remove its try-read button on any click.
 */
package com.ixlara.book.activityComm;

import android.view.View;

class ResumeClick implements View.OnClickListener {
    private final TextReader reader;

    ResumeClick(TextReader reader) {
        this.reader = reader;
    }

    @Override
    public void onClick(View view) {
        this.reader.removeTryReadButton();
    }
}
