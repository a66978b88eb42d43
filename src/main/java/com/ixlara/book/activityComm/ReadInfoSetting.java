/*
 * Activity for choosing what the page header and footer show and whether each is visible. It
 * builds a vertical column, 120 dp below the top, holding two text rows and two checkboxes.
 * Tapping a row opens a ReadInfoPanel in that row's mode; the panel is created on first use and
 * shown again afterwards. The panel's list reads isCurrentInfo for its highlight and calls
 * updateInfoRows after a choice. Checkbox changes go to a running TextReader as commands, and the
 * static flags are written here only when no reader is found.
 */
package com.ixlara.book.activityComm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlara.book.activityManager.ActivityNavigator;
import com.ixlara.book.activityManager.BaseActivity;
import com.ixlara.book.d.BookDataStore;
import com.ixlara.book.d.ReaderSettings;
import com.ixlara.book.h.ReaderCommandListener;
import com.ixlara.book.utils.DensityUtil;

public class ReadInfoSetting extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    static final String[] INFO_NAMES = { "书名", "章节", "电量", "时间", "进度", "无" };

    private RelativeLayout root;
    private ReadInfoPanel panel;
    private TextView headerRow;
    private TextView footerRow;
    /**
     * Only the header checkbox is kept, because onCheckedChanged treats any other button as the
     * footer one.
     */
    private CheckBox headerToggle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new RelativeLayout(this);
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = DensityUtil.dpToPx(this, 120.0F);
        root.addView(rows, params);
        headerRow = addRow(rows);
        footerRow = addRow(rows);
        headerToggle = addToggle(rows, "显示页眉", ReaderSettings.headerVisible);
        addToggle(rows, "显示页脚", ReaderSettings.footerVisible);
        // The rows are filled from the current static settings before the content is set.
        updateInfoRows();
        setContentView(root);
    }

    private TextView addRow(LinearLayout rows) {
        TextView row = new TextView(this);
        row.setTextSize(18.0F);
        int padding = DensityUtil.dpToPx(this, 12.0F);
        row.setPadding(padding, padding, padding, padding);
        row.setOnClickListener(this);
        rows.addView(row);
        return row;
    }

    private CheckBox addToggle(LinearLayout rows, String text, boolean checked) {
        CheckBox toggle = new CheckBox(this);
        toggle.setText(text);
        toggle.setChecked(checked);
        toggle.setOnCheckedChangeListener(this);
        rows.addView(toggle);
        return toggle;
    }

    boolean isCurrentInfo(int mode, int position) {
        // Mode 0 compares against headerInfo, and any other mode against footerInfo.
        return position == (mode == 0 ? ReaderSettings.headerInfo : ReaderSettings.footerInfo);
    }

    void updateInfoRows() {
        headerRow.setText("页眉显示：" + INFO_NAMES[ReaderSettings.headerInfo]);
        // The footer index is shifted by two into the same name table, so footerInfo 1 shows
        // INFO_NAMES[3].
        footerRow.setText("页脚显示：" + INFO_NAMES[ReaderSettings.footerInfo + 2]);
    }

    static boolean sendToReader(int command) {
        // Returns false when no TextReader activity is found, which tells the caller to apply the
        // change itself.
        Activity reader = ActivityNavigator.getInstance().findActivity(TextReader.class);
        if (reader == null) {
            return false;
        }
        ((ReaderCommandListener) reader).onCommand(command);
        return true;
    }

    @Override
    public void onClick(View view) {
        // Any view other than the header row opens the panel in footer mode.
        int mode = view == headerRow ? 0 : 1;
        if (panel == null) {
            panel = new ReadInfoPanel(this, root, mode);
        } else {
            panel.setPanelVisible(true, mode);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        boolean header = button == headerToggle;
        // Command 35 or 36 carries no checked value, so the static flag is set here only when no
        // reader took the command. The store is committed in both cases.
        if (!sendToReader(header ? 35 : 36)) {
            if (header) {
                ReaderSettings.headerVisible = checked;
            } else {
                ReaderSettings.footerVisible = checked;
            }
        }
        BookDataStore.commit();
    }
}
