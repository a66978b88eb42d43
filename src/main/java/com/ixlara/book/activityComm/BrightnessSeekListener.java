/*
 * Applies each brightness seek bar change at once. It updates the percent label, stores the value
 * in the day or night slot according to the current mode, and sets the window brightness.
 */
package com.ixlara.book.activityComm;

import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlara.book.d.BookDataStore;
import com.ixlara.book.d.ReaderSettings;

class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
    private final TextReader reader;
    /**
     * A reused buffer for the label text, cleared on each change.
     */
    private final StringBuilder label;
    private final TextView view;

    BrightnessSeekListener(TextReader reader, StringBuilder label, TextView view) {
        this.reader = reader;
        this.label = label;
        this.view = view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.label.setLength(0);
        this.label.append("当前亮度: ").append(progress).append('%');
        this.view.setText(this.label);
        if (ReaderSettings.nightMode) {
            ReaderSettings.prefs.nightBrightness = ReaderSettings.nightBrightness = progress;
        } else {
            ReaderSettings.prefs.dayBrightness = ReaderSettings.dayBrightness = progress;
        }
        WindowManager.LayoutParams attributes = this.reader.getWindow().getAttributes();
        // Clamped to at least 1, so progress 0 gives 0.01 rather than a fully dark 0.0.
        attributes.screenBrightness = Math.max(progress, 1) / 100.0F;
        this.reader.getWindow().setAttributes(attributes);
        // Changes made from code, such as button or key steps, are committed right away. Drags are
        // committed once in onStopTrackingTouch rather than on every move.
        if (!fromUser) {
            BookDataStore.commit();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        BookDataStore.commit();
    }
}
