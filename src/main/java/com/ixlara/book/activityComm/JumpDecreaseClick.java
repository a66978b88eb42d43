/*
 * Moves the jump seek bar back one step per click, never going below 0.
 */
package com.ixlara.book.activityComm;

import android.view.View;
import android.widget.SeekBar;

class JumpDecreaseClick implements View.OnClickListener {
    private final SeekBar seekBar;

    JumpDecreaseClick(TextReader reader, SeekBar seekBar) {
        this.seekBar = seekBar;
    }

    @Override
    public void onClick(View view) {
        int progress = this.seekBar.getProgress();
        if (progress > 0) {
            this.seekBar.setProgress(progress - 1);
        }
    }
}
