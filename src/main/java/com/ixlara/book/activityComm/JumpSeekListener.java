/*
 * Mirrors the jump seek bar into the text input, and hands the final position to the reader when a
 * drag ends.
 */
package com.ixlara.book.activityComm;

import android.widget.EditText;
import android.widget.SeekBar;

import java.math.BigDecimal;

class JumpSeekListener implements SeekBar.OnSeekBarChangeListener {
    private final TextReader reader;
    private final EditText input;

    JumpSeekListener(TextReader reader, EditText input) {
        this.reader = reader;
        this.input = input;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // valueOf with scale 2 reads progress as hundredths: 1234 becomes "12.34".
        this.input.setText(BigDecimal.valueOf(progress, 2).toString());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Only the end of a drag updates the reader, with the same percent the input shows: 1234
        // gives 12.34.
        this.reader.setProgressFraction(seekBar.getProgress() / 100.0, false);
    }
}
