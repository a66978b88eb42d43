/*
 * Steps the brightness seek bar down by one on each click, stopping at 0 instead of leaving the
 * clamp to the bar.
 */
package com.ixlara.book.activityComm;

import android.view.View;
import android.widget.SeekBar;

class BrightnessDecreaseClick implements View.OnClickListener {
    private final SeekBar bar;

    BrightnessDecreaseClick(TextReader reader, SeekBar bar) {
        this.bar = bar;
    }

    @Override
    public void onClick(View view) {
        int i = this.bar.getProgress();
        if (i > 0) {
            this.bar.setProgress(i - 1);
        }
    }
}
