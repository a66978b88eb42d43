/*
 * Focuses the jump input and opens the soft keyboard when a touch on the input begins.
 */
package com.ixlara.book.activityComm;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class JumpInputTouch implements View.OnTouchListener {
    private final TextReader reader;
    private final EditText input;

    JumpInputTouch(TextReader reader, EditText input) {
        this.reader = reader;
        this.input = input;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.input.requestFocus();
            ((InputMethodManager) this.reader.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(this.input, 0);
        }
        // Returns false so the EditText still handles the touch itself, for example to place the
        // cursor.
        return false;
    }
}
