/*
 * Tells the scrollable root which child scrolls, passing Activity_BookSet's bookList to
 * setScrollableChild when run.
 */
package com.ixlara.book.activityComm;

import com.ixlara.book.views.ScrollableLinearLayout;

class LayoutReadyRunnable implements Runnable {

    private final Activity_BookSet activity;
    private final ScrollableLinearLayout root;

    LayoutReadyRunnable(Activity_BookSet activity, ScrollableLinearLayout root) {
        this.activity = activity;
        this.root = root;
    }

    @Override
    public void run() {
        root.setScrollableChild(activity.bookList);
    }
}
