/*
 * Click listener that calls the reader's finishChapterRead with false on any click of its view.
 */
package com.ixlara.book.activityComm;

import android.view.View;

class ToolbarCenterClick implements View.OnClickListener {
    private final TextReader reader;

    ToolbarCenterClick(TextReader reader) {
        this.reader = reader;
    }

    @Override
    public void onClick(View view) {
        this.reader.finishChapterRead(false);
    }
}
