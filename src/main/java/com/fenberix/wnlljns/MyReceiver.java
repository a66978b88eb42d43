/*
 * Broadcast receiver whose onReceive does nothing with any intent it receives.
 */
package com.fenberix.wnlljns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
