/*
 * Reacts to the reader's auto-brightness switch. It saves the choice, enables the manual
 * brightness controls only while the switch is off, sets the window brightness to match, then
 * commits the settings store.
 */
package com.ixlara.book.activityComm;

import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.ixlara.book.d.BookDataStore;
import com.ixlara.book.d.ReaderSettings;

class AutoBrightnessListener implements CompoundButton.OnCheckedChangeListener {
    private final TextReader reader;
    private final SeekBar seekBar;
    private final View decreaseButton;
    private final View increaseButton;

    AutoBrightnessListener(TextReader reader, SeekBar seekBar, View decreaseButton, View increaseButton) {
        this.reader = reader;
        this.seekBar = seekBar;
        this.decreaseButton = decreaseButton;
        this.increaseButton = increaseButton;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Sets both the live value and the stored preference copy; the commit at the end persists
        // it.
        ReaderSettings.prefs.autoBrightness = ReaderSettings.autoBrightness = checked;
        this.seekBar.setEnabled(!checked);
        this.decreaseButton.setEnabled(!checked);
        this.increaseButton.setEnabled(!checked);
        WindowManager.LayoutParams attributes = this.reader.getWindow().getAttributes();
        if (checked) {
            // -1 leaves the window to follow the system brightness.
            attributes.screenBrightness = -1.0F;
        } else {
            int value = ReaderSettings.nightMode ? ReaderSettings.nightBrightness : ReaderSettings.dayBrightness;
            // Manual brightness is stored as a percent for day or night. It is clamped to at least
            // 1, so 0 gives 0.01 rather than 0.0, and 60 gives 0.6.
            attributes.screenBrightness = Math.max(value, 1) / 100.0F;
        }
        this.reader.getWindow().setAttributes(attributes);
        BookDataStore.commit();
    }
}
