/*
 * Shows a list of MenuItem objects as centered text rows built in code, without a layout file.
 * Edits made through addItem and removeItem refresh the list and then tell the PageEventListener,
 * if one is set, that the menu is pending. findItem picks an entry by its action code.
 */
package com.ixlara.book.b;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlara.book.d.MenuItem;
import com.ixlara.book.d.ReaderSettings;
import com.ixlara.book.utils.DensityUtil;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
    public List items;
    public int menuType;
    private final Context context;
    private PageEventListener listener;

    public MenuAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(PageEventListener listener) {
        this.listener = listener;
    }

    /**
     * Linear scan that returns the first item with this action, or null; every element must be a
     * MenuItem or the cast throws.
     */
    public MenuItem findItem(int action) {
        for (Object item : items) {
            if (((MenuItem) item).action == action) {
                return (MenuItem) item;
            }
        }
        return null;
    }

    public void addItem(MenuItem item) {
        items.add(item);
        changed();
    }

    public void removeItem(int position) {
        // items is a raw List, so remove(int) removes by index, not the Integer value.
        items.remove(position);
        changed();
    }

    /**
     * Notifying first lets the list redraw before the listener reacts to the pending menu.
     */
    private void changed() {
        notifyDataSetChanged();
        if (listener != null) {
            listener.markMenuPending();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = new TextView(context);
            int padding = DensityUtil.dpToPx(context, 8.0F);
            view.setPadding(0, padding, 0, padding);
            view.setGravity(Gravity.CENTER);
            view.setTextSize(14.0F);
        }
        view.setText(((MenuItem) items.get(position)).title);
        // The color is set on every bind, not only on creation, so recycled rows follow a
        // night-mode change.
        view.setTextColor(ReaderSettings.nightMode ? 0xffc4c4c4 : 0xff333333);
        return view;
    }
}
