/*
 * Lets the volume keys move the brightness seek bar by one step while the dialog is shown and the
 * bar is enabled.
 */
package com.ixlara.book.activityComm;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.SeekBar;

class BrightnessKeyListener implements DialogInterface.OnKeyListener {
    private final SeekBar seekBar;

    BrightnessKeyListener(TextReader reader, SeekBar seekBar) {
        this.seekBar = seekBar;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Other keys, or a disabled bar, fall through to normal handling by returning false.
        if ((keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
                || !this.seekBar.isEnabled()) {
            return false;
        }
        // Both key-down and key-up are consumed, but only key-down moves the bar, clamped to 0
        // through its max.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int step = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1;
            this.seekBar.setProgress(Math.max(0, Math.min(this.seekBar.getMax(),
                    this.seekBar.getProgress() + step)));
        }
        return true;
    }
}
