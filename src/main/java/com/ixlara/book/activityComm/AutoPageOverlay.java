/*
 * Builds a panel over the reader with a start-auto-reading button and one button per entry of
 * MODES, and handles clicks on them. Each button's tag selects the action: -1 for start, or
 * otherwise the mode index.
 */
package com.ixlara.book.activityComm;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixlara.book.d.BookDataStore;
import com.ixlara.book.h.ReaderCommandListener;

class AutoPageOverlay implements View.OnClickListener {
    private static final String[] MODES = {"触控模式一", "触控模式二", "三分区点击"};
    private final TextReader reader;
    private final RelativeLayout parent;
    private final LinearLayout panel;

    AutoPageOverlay(TextReader reader, ReaderCommandListener listener, RelativeLayout parent) {
        this.reader = reader;
        this.parent = parent;
        this.panel = PageOverlay.addPanel(parent);
        PageOverlay.addButton(PageOverlay.addRow(this.panel), "开始自动阅读", -1, this);
        LinearLayout row = PageOverlay.addRow(this.panel);
        for (int mode = 0; mode < MODES.length; mode++) {
            PageOverlay.addButton(row, MODES[mode], mode, this);
        }
    }

    /**
     * Removes the panel from the layout it was added to in the constructor.
     */
    void dismiss() {
        this.parent.removeView(this.panel);
    }

    /**
     * Hit test in raw screen coordinates, delegated to PageOverlay.contains.
     */
    boolean contains(int rawX, int rawY) {
        return PageOverlay.contains(this.panel, rawX, rawY);
    }

    @Override
    public void onClick(View view) {
        int mode = (Integer) view.getTag();
        // Start closes the overlay first and then asks the reader for menu action 7; a mode choice
        // keeps the panel open and commits the settings store.
        if (mode < 0) {
            this.reader.dismissAutoPageOverlay();
            this.reader.onMenuAction(7);
        } else {
            this.reader.setTouchMode(mode);
            BookDataStore.commit();
        }
    }
}
