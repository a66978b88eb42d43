/*
 * Handles taps and long presses on the reader's two menu grids. A long press sets the reader's
 * gridEditPending flag. While that flag is set, a tap does not run the item: it removes the item
 * and animates a snapshot of it toward the next free cell of the other grid. When the flag is
 * clear, a tap runs the item's action and then closes the bottom menu if it is visible.
 */
package com.ixlara.book.activityComm;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenberix.wnlljns.R;
import com.ixlara.book.b.MenuAdapter;
import com.ixlara.book.d.MenuItem;
import com.ixlara.book.views.DragGrid;

class MenuGridItemClick implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private final TextReader reader;

    MenuGridItemClick(TextReader reader) {
        // This constructor uses the primary grid for the long-click listener.
        this(reader, reader.primaryMenuGrid);
    }

    MenuGridItemClick(TextReader reader, DragGrid grid) {
        this.reader = reader;
        // Only the long-click listener is attached here.
        grid.setOnItemLongClickListener(this);
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        this.reader.gridEditPending = true;
        Toast.makeText(this.reader, "点击菜单项可在上下菜单间移动", Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        MenuAdapter adapter = (MenuAdapter) parent.getAdapter();
        MenuItem item = (MenuItem) adapter.getItem(position);
        if (!this.reader.gridEditPending) {
            this.reader.onMenuAction(item.action);
            if (this.reader.findViewById(R.id.reader_bottom_menu).getVisibility() == View.VISIBLE) {
                this.reader.toggleMenu();
            }
            return;
        }
        // Any grid that is not the primary one counts as the secondary one, so the item goes to
        // the opposite grid.
        DragGrid target = parent == this.reader.primaryMenuGrid
                ? this.reader.secondaryMenuGrid : this.reader.primaryMenuGrid;
        int[] from = new int[2];
        view.getLocationInWindow(from);
        int[] to = new int[2];
        // The target cell is the slot one past the last item, placed using the first child's size.
        // With 4 columns and 5 items, slot 5 is 1 column right and 1 row down from the first cell.
        int slot = target.getAdapter().getCount();
        View first = target.getChildAt(0);
        if (first != null) {
            int columns = target.getColumnCount();
            first.getLocationInWindow(to);
            to[0] += slot % columns * first.getWidth();
            to[1] += slot / columns * first.getHeight();
        } else {
            // An empty target grid has no child to measure, so the snapshot flies to the grid's
            // own corner.
            target.getLocationInWindow(to);
        }
        // The snapshot is taken before removeItem, while the view still shows the item. The tag
        // carries the item along with the flying image.
        ImageView image = this.reader.captureViewAsImage(view);
        image.setTag(item);
        adapter.removeItem(position);
        this.reader.animateFlyToGrid(image, from, to, target);
    }
}
