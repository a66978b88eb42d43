package com.ixlara.book.activityComm;

import android.view.View;
import android.widget.SeekBar;

class ProgressIncrementListener
	implements View.OnClickListener
{
    final TextReader reader;
    private final SeekBar bar;

    ProgressIncrementListener(TextReader reader, SeekBar bar)
    {
        this.reader = reader;
        this.bar = bar;
    }

    @Override
    public void onClick(View view)
    {
        int i = bar.getProgress();
        // Caps the step at 100, so a click never pushes progress beyond that.
        if(i < 100)
            bar.setProgress(i + 1);
    }
}
