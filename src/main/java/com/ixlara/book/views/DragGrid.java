/*
 * A GridView that remembers the column count last passed to setNumColumns. getColumnCount falls
 * back to that count when the grid reports none above zero, and never returns less than 1.
 */
package com.ixlara.book.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class DragGrid extends GridView {
    private int requestedColumns;

    public DragGrid(Context context) {
        super(context);
    }

    public DragGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setNumColumns(int numColumns) {
        requestedColumns = numColumns;
        super.setNumColumns(numColumns);
    }

    public int getColumnCount() {
        int columns = getNumColumns();
        if (columns <= 0) {
            columns = requestedColumns;
        }
        return Math.max(columns, 1);
    }
}
