/*
 * Confirms a jump: if the seek bar differs from the starting position, the reader seeks there, and
 * the jump dialog is closed either way.
 */
package com.ixlara.book.activityComm;

import android.view.View;
import android.widget.SeekBar;

import com.ixlara.book.l.ReadPosition;

import java.math.BigDecimal;
import java.math.RoundingMode;

class JumpConfirmClick implements View.OnClickListener {
    private final TextReader reader;
    private final ReadPosition startPosition;
    private final SeekBar seekBar;

    JumpConfirmClick(TextReader reader, ReadPosition startPosition, SeekBar seekBar) {
        this.reader = reader;
        this.startPosition = startPosition;
        this.seekBar = seekBar;
    }

    @Override
    public void onClick(View view) {
        int progress = this.seekBar.getProgress();
        // The start percent is rounded half-up to two decimals and scaled to bar units, e.g. 25.5
        // gives 2550. Only a different bar value seeks, and progress 2600 seeks to 0.26.
        BigDecimal start = new BigDecimal(this.startPosition.percent).setScale(2, RoundingMode.HALF_UP);
        if (progress != (int) (start.doubleValue() * 100.0)) {
            this.reader.seekPageFraction(progress / 10000.0);
        }
        if (this.reader.jumpDialog != null) {
            this.reader.jumpDialog.dismiss();
        }
    }
}
