/*
 * Raises the reader's auto-read speed on each click: when the page view accepts the change the
 * speed label shows the new value, otherwise the shared toast shows its limit message.
 */
package com.ixlara.book.activityComm;

import android.view.View;

class ToolbarRightClick implements View.OnClickListener {
    private final TextReader reader;

    ToolbarRightClick(TextReader reader) {
        this.reader = reader;
    }

    @Override
    public void onClick(View view) {
        if (this.reader.pageView.changeSpeed(true)) {
            this.reader.speedText.setText("" + this.reader.pageView.getAutoReadSpeed());
        } else {
            this.reader.toastMessage.setText("已达到最大速度");
            this.reader.toastMessage.show();
        }
    }
}
