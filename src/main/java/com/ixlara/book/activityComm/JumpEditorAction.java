/*
 * Applies a typed percent when the input's editor action fires. The value is clamped to 0–100, set
 * on the seek bar in hundredths, and passed to the reader, and then the keyboard is hidden.
 */
package com.ixlara.book.activityComm;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

class JumpEditorAction implements TextView.OnEditorActionListener {
    private final TextReader reader;
    private final EditText input;
    private final SeekBar seekBar;

    JumpEditorAction(TextReader reader, EditText input, SeekBar seekBar) {
        this.reader = reader;
        this.input = input;
        this.seekBar = seekBar;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        double percent;
        try {
            percent = Math.max(0.0, Math.min(100.0, Double.parseDouble(this.input.getText().toString().trim())));
        } catch (NumberFormatException e) {
            return true;
        }
        // Bar units are hundredths of a percent, so 12.5 becomes 1250, rounded by Math.round.
        this.seekBar.setProgress((int) Math.round(percent * 100.0));
        this.reader.setProgressFraction(percent, false);
        ((InputMethodManager) this.reader.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(this.input.getWindowToken(), 0);
        return true;
    }
}
