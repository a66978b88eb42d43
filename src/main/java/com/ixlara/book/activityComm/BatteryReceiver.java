/*
 * Turns battery broadcasts into a percentage for the reader's page view.
 */
package com.ixlara.book.activityComm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

class BatteryReceiver extends BroadcastReceiver {
    private final TextReader reader;

    BatteryReceiver(TextReader reader) {
        this.reader = reader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Level is scaled to 0–100 by integer division, so level 37 of scale 50 gives 74; a zero
        // or negative scale is skipped, which avoids dividing by zero.
        if (scale > 0) {
            this.reader.pageView.setBattery(level * 100 / scale);
        }
    }
}
