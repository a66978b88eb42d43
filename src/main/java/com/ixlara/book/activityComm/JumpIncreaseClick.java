/*
 * Moves the jump seek bar forward one step per click, stopping at the bar's maximum.
 */
package com.ixlara.book.activityComm;

import android.view.View;
import android.widget.SeekBar;

class JumpIncreaseClick implements View.OnClickListener {
    private final SeekBar seekBar;

    JumpIncreaseClick(TextReader reader, SeekBar seekBar) {
        this.seekBar = seekBar;
    }

    @Override
    public void onClick(View view) {
        int progress = this.seekBar.getProgress();
        if (progress < this.seekBar.getMax()) {
            this.seekBar.setProgress(progress + 1);
        }
    }
}
