/*
 * Holds GenericListAdapter's items and fills each row it hands over.
 */
package com.ixlara.book.adapters;

import android.view.View;

import java.util.List;

public abstract class ListItemDelegate {
    public List items;

    public abstract void bind(View row, int position);
}
