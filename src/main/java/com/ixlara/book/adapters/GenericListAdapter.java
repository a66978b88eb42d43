/*
 * Adapts any list for a ListView by leaving the data and the row filling to a ListItemDelegate.
 * The count comes from the delegate's items list, zero while that list is null, and ids are just
 * positions. A row is inflated from layoutId only when no recycled view is offered, and every row,
 * new or reused, then goes to delegate.bind.
 */
package com.ixlara.book.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class GenericListAdapter extends BaseAdapter {
    public final ListItemDelegate delegate;
    private final int layoutId;

    public GenericListAdapter(ListItemDelegate delegate, int layoutId) {
        this.delegate = delegate;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return delegate.items == null ? 0 : delegate.items.size();
    }

    @Override
    public Object getItem(int position) {
        return delegate.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        }
        delegate.bind(row, position);
        return row;
    }
}
