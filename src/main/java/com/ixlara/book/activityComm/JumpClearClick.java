/*
 * Resets the jump dialog: the seek bar goes to 0, and the percent input is emptied and focused for
 * typing.
 */
package com.ixlara.book.activityComm;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

class JumpClearClick implements View.OnClickListener {
    private final EditText input;
    private final SeekBar seekBar;

    JumpClearClick(TextReader reader, EditText input, SeekBar seekBar) {
        this.input = input;
        this.seekBar = seekBar;
    }

    @Override
    public void onClick(View view) {
        this.seekBar.setProgress(0);
        this.input.setText("");
        this.input.requestFocus();
    }
}
