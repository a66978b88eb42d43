/*
 * Adds or removes the immersive system UI flags on the reader's window, choosing by the hide value
 * set before it runs.
 */
package com.ixlara.book.activityComm;

import android.view.View;

class HideOverlayRunnable implements Runnable {
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    private final TextReader reader;
    private boolean hide;

    HideOverlayRunnable(TextReader reader) {
        this.reader = reader;
    }

    void setHide(boolean hide) {
        this.hide = hide;
    }

    @Override
    public void run() {
        View decor = this.reader.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Other flags already on the decor view are kept; only the three immersive bits are set or
        // cleared.
        decor.setSystemUiVisibility(this.hide ? flags | IMMERSIVE_FLAGS : flags & ~IMMERSIVE_FLAGS);
    }
}
