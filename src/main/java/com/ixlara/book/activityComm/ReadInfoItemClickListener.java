/*
 * Stores the tapped position as the header choice when the panel's mode is 0, and as the footer
 * choice otherwise. It then commits the store, repaints the list highlight and hides the panel.
 * Finally it refreshes the setting rows and sends command 33 for the header or 34 for the footer
 * to a running reader.
 */
package com.ixlara.book.activityComm;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.ixlara.book.d.BookDataStore;
import com.ixlara.book.d.ReaderSettings;

class ReadInfoItemClickListener implements AdapterView.OnItemClickListener {

    private final ReadInfoPanel panel;

    ReadInfoItemClickListener(ReadInfoPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int mode = panel.mode;
        if (mode == 0) {
            ReaderSettings.headerInfo = position;
        } else {
            ReaderSettings.footerInfo = position;
        }
        BookDataStore.commit();
        ((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
        panel.setPanelVisible(false, mode);
        panel.setting.updateInfoRows();
        ReadInfoSetting.sendToReader(mode == 0 ? 33 : 34);
    }
}
