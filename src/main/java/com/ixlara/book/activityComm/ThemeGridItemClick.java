/*
 * Same grid click handling as its parent, with the long-click listener on the secondary grid.
 */
package com.ixlara.book.activityComm;

class ThemeGridItemClick extends MenuGridItemClick {

    ThemeGridItemClick(TextReader reader) {
        super(reader, reader.secondaryMenuGrid);
    }
}
