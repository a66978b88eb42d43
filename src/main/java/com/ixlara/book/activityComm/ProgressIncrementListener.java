/*
 * Click handler that moves a SeekBar one step forward on each click and stops at 100: a bar at 99
 * goes to 100, and a bar at 100 stays there.
 */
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
        int progress = bar.getProgress();
        if(progress < 100)
            bar.setProgress(progress + 1);
    }
}
