/*
 * Bottom panel, built with PageOverlay's helpers, that shows the reading position and a seek bar
 * over the chapters. The bar starts at the reader's current chapter and shows the chosen chapter
 * while the user drags. On release it asks the reader to seek to a fraction of the book. The
 * dragged chapter is passed through the reader's lastSeekIndex.
 */
package com.ixlara.book.activityComm;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlara.book.h.ReaderCommandListener;
import com.ixlara.book.l.ReadPosition;

import java.math.BigDecimal;
import java.math.RoundingMode;

class ScrollOverlay implements SeekBar.OnSeekBarChangeListener {
    private final TextReader reader;
    private final RelativeLayout parent;
    private final LinearLayout panel;
    private final TextView positionText;

    ScrollOverlay(TextReader reader, ReaderCommandListener listener, RelativeLayout parent) {
        this.reader = reader;
        this.parent = parent;
        this.panel = PageOverlay.addPanel(parent);
        this.positionText = new TextView(reader);
        this.positionText.setTextColor(Color.WHITE);
        this.positionText.setPadding(16, 12, 16, 0);
        this.panel.addView(this.positionText);
        SeekBar seekBar = new SeekBar(reader);
        // A book with one chapter still gets a max of 1, which keeps the division in
        // onStopTrackingTouch away from zero.
        seekBar.setMax(Math.max(reader.chapterCount - 1, 1));
        ReadPosition position = reader.buildReadPosition(false);
        if (position != null) {
            seekBar.setProgress(position.chapterIndex);
            // Shows the chapter counted from 1 and the percent rounded half up to two places, so
            // 37.5 becomes 37.50.
            this.positionText.setText(String.format("第%d/%d章  %s%%", position.chapterIndex + 1,
                    reader.chapterCount, new BigDecimal(position.percent).setScale(2, RoundingMode.HALF_UP)));
        }
        seekBar.setOnSeekBarChangeListener(this);
        this.panel.addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    void dismiss() {
        this.parent.removeView(this.panel);
    }

    boolean contains(int rawX, int rawY) {
        return PageOverlay.contains(this.panel, rawX, rawY);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Only drags by the user record the index; progress set in code is ignored.
            this.reader.lastSeekIndex = progress;
            this.positionText.setText(String.format("跳转到: 第%d/%d章", progress + 1,
                    this.reader.chapterCount));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Example: with max 9, progress 3 gives 3.5 / 9, about 0.389. At progress 9 the result
        // would be above 1, so the cap returns 1.0.
        if (this.reader.lastSeekIndex >= 0) {
            // Half a step keeps the reader's truncation on the chosen chapter.
            this.reader.seekPageFraction(
                    Math.min(1.0, (seekBar.getProgress() + 0.5) / seekBar.getMax()));
        }
    }
}
