/*
 * Binds each row of the info-choice list as a plain TextView showing the item string. A row is
 * amber when its position equals the stored choice for the panel's mode, where 0 means the header
 * choice and any other mode the footer choice; other rows are white.
 */
package com.ixlara.book.activityComm;

import android.view.View;
import android.widget.TextView;

import com.ixlara.book.adapters.ListItemDelegate;

import java.util.List;

class ReadInfoItemAdapter extends ListItemDelegate {

    private final ReadInfoPanel panel;
    private final ReadInfoSetting setting;

    ReadInfoItemAdapter(ReadInfoPanel panel, ReadInfoSetting setting, List items) {
        this.panel = panel;
        this.setting = setting;
        this.items = items;
    }

    @Override
    public void bind(View row, int position) {
        TextView text = (TextView) row;
        text.setText((String) items.get(position));
        text.setTextColor(setting.isCurrentInfo(panel.mode, position) ? 0xffffb400 : 0xffffffff);
    }
}
