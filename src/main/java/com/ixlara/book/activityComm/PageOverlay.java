/*
 * Builds a bottom panel of reader-setting buttons over the page and applies a setting when its
 * button is tapped. LABELS and CODES run in parallel: each CODES row holds a code and a value for
 * each label. The constructor stores that pair as the button's tag. On a tap, the pair is read
 * back and either calls a reader setter, flips a reader flag, or goes to the
 * ReaderCommandListener; most paths then commit the settings store. ScrollOverlay also uses the
 * static helpers to build panels and to hit-test views.
 */
package com.ixlara.book.activityComm;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixlara.book.activityManager.ActivityNavigator;
import com.ixlara.book.d.BookDataStore;
import com.ixlara.book.d.ReaderSettings;
import com.ixlara.book.h.ReaderCommandListener;

class PageOverlay implements View.OnClickListener {
    /**
     * DOWN and UP are sentinel values sent with a code, paired with the labels that end in minus
     * and plus.
     */
    private static final int DOWN = Integer.MIN_VALUE;
    private static final int UP = Integer.MAX_VALUE;
    // Codes below 1000 go to onSettingChanged; the others reach the reader's other setters.
    private static final int TURN = 1001, TAP = 1002, ALIGN = 1003, SIZE = 1004, ORIENT = 1005,
            BG = 1006, BG_IMAGE = 1007, INFO = 1008, SCREEN_ON = 1009, REPAIR = 1010;
    /**
     * Each LABELS row must have half as many entries as the matching CODES row, because button i
     * reads CODES[row][2*i] and CODES[row][2*i+1].
     */
    private static final String[][] LABELS = {
            {"字号-", "字号+", "缩放-", "缩放+"},
            {"行距-", "行距+", "字距-", "字距+"},
            {"页距-", "页距+", "边距-", "边距+"},
            {"左右-", "左右+", "上下-", "上下+"},
            {"缩进-", "缩进+", "换底色", "高亮", "修复断行"},
            {"断行", "双页", "全屏", "按键灯", "常亮", "页眉页脚"},
            {"翻页", "滚屏", "搜索", "下一处", "清除搜索"},
            {"点击默认", "左右点击", "上下点击", "对角点击", "反角点击", "全屏下翻"},
            {"底色1", "底色2", "底色3", "底色4", "底色5", "底色6", "图片"},
            {"转屏", "旋转锁", "横屏", "反竖屏", "反横屏"},
            {"字小", "字中", "字大", "顶端对齐", "两端对齐"}};
    private static final int[][] CODES = {
            {107, DOWN, 107, UP, 5, DOWN, 5, UP},
            {101, DOWN, 101, UP, 1, DOWN, 1, UP},
            {0, DOWN, 0, UP, 2, DOWN, 2, UP},
            {102, DOWN, 102, UP, 103, DOWN, 103, UP},
            {3, DOWN, 3, UP, 4, 0, 6, 0, REPAIR, 0},
            {7, 0, 8, 0, 14, 0, 17, 0, SCREEN_ON, 0, INFO, 0},
            {TURN, 0, TURN, 1, 30, 0, 32, 0, 31, 0},
            {TAP, 0, TAP, 1, TAP, 2, TAP, 3, TAP, 4, TAP, 5},
            {BG, 0, BG, 1, BG, 2, BG, 3, BG, 4, BG, 5, BG_IMAGE, 0},
            {13, 0, 16, 0, ORIENT, 0, ORIENT, 1, ORIENT, 2},
            {SIZE, 0, SIZE, 1, SIZE, 2, ALIGN, 0, ALIGN, 1}};

    private final TextReader reader;
    private final ReaderCommandListener listener;
    private final RelativeLayout parent;
    private final LinearLayout panel;

    PageOverlay(TextReader reader, ReaderCommandListener listener, RelativeLayout parent) {
        this.reader = reader;
        this.listener = listener;
        this.parent = parent;
        this.panel = addPanel(parent);
        for (int row = 0; row < LABELS.length; row++) {
            LinearLayout line = addRow(this.panel);
            for (int i = 0; i < LABELS[row].length; i++) {
                // Example: row 0, button 1 gets the tag {107, UP}, taken from CODES[0][2] and
                // CODES[0][3].
                addButton(line, LABELS[row][i], new int[]{CODES[row][2 * i], CODES[row][2 * i + 1]}, this);
            }
        }
    }

    static LinearLayout addPanel(RelativeLayout parent) {
        LinearLayout panel = new LinearLayout(parent.getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        // A clickable panel consumes touches on its empty space, so they don't fall through to the
        // page below.
        panel.setClickable(true);
        panel.setBackgroundColor(0xE0202020);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The panel spans the parent's full width, is anchored to its bottom, and takes its height
        // from its rows.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        parent.addView(panel, params);
        return panel;
    }

    static LinearLayout addRow(LinearLayout panel) {
        LinearLayout row = new LinearLayout(panel.getContext());
        panel.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    static Button addButton(LinearLayout row, String label, Object tag, View.OnClickListener l) {
        Button button = new Button(row.getContext());
        button.setText(label);
        button.setTextSize(12.0F);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.TRANSPARENT);
        // Both the TextView and the View minimum sizes are cleared, so only the text and the
        // 12-pixel vertical padding decide the button's size.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 12, 0, 12);
        button.setTag(tag);
        button.setOnClickListener(l);
        // A width of zero with weight 1 gives every button in a row an equal share of the row.
        row.addView(button, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        return button;
    }

    /**
     * Hit test in screen coordinates that includes the left and top edges and excludes the right
     * and bottom ones. A view 100 pixels wide at x 50 covers x 50 to 149.
     */
    static boolean contains(View view, int rawX, int rawY) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return rawX >= location[0] && rawX < location[0] + view.getWidth()
                && rawY >= location[1] && rawY < location[1] + view.getHeight();
    }

    void dismiss() {
        this.parent.removeView(this.panel);
    }

    boolean contains(int rawX, int rawY) {
        return contains(this.panel, rawX, rawY);
    }

    @Override
    public void onClick(View view) {
        // The tag is the two-int array set in the constructor: entry[0] selects the action and
        // entry[1] is its value.
        int[] entry = (int[]) view.getTag();
        int value = entry[1];
        // Cases that return instead of break skip the BookDataStore.commit at the end: INFO, 30
        // and 32.
        switch (entry[0]) {
            case TURN:
                this.reader.setPageTurnMode(value);
                break;
            case TAP:
                this.reader.setTapZone(value);
                break;
            case ALIGN:
                this.reader.setVerticalAlign(value);
                break;
            case SIZE:
                this.reader.setTextSizeOption(value);
                break;
            case ORIENT:
                this.reader.setOrientationPref(value);
                this.reader.toggleOrientationLock(false);
                break;
            case BG:
                this.reader.setBackgroundIndex(value);
                break;
            case BG_IMAGE:
                // The image flag is set for the active mode, night or day, in both the prefs
                // object and the static field. This happens before the background is reapplied and
                // the page is redrawn.
                if (ReaderSettings.nightMode) {
                    ReaderSettings.prefs.nightUseImage = ReaderSettings.nightUseImage = true;
                } else {
                    ReaderSettings.prefs.dayUseImage = ReaderSettings.dayUseImage = true;
                }
                this.reader.applyBackground(ReaderSettings.nightMode);
                this.reader.pageView.refresh();
                break;
            case REPAIR:
                // The new line-repair state is pushed to the page view before the redraw.
                this.reader.lineRepairActive = !this.reader.lineRepairActive;
                this.reader.pageView.setLineRepair(this.reader.lineRepairActive);
                this.reader.pageView.refresh();
                break;
            case SCREEN_ON:
                this.reader.setKeepScreenOn(true);
                break;
            case INFO:
                // The overlay is dismissed before the info-settings activity is launched.
                this.reader.dismissPageOverlay();
                ActivityNavigator.getInstance().launch(ReadInfoSetting.class);
                return;
            case 30:
                this.reader.dismissPageOverlay();
                this.listener.onSettingChanged(30, 0);
                return;
            case 32:
                // The next-hit action needs at least one hit and a non-null pendingText; otherwise
                // the tap does nothing.
                if (this.reader.searchHits.isEmpty() || this.reader.pendingText == null) {
                    return;
                }
                // The index advances cyclically: with 3 hits, index 2 wraps to 0.
                this.reader.currentHitIndex = (this.reader.currentHitIndex + 1)
                        % this.reader.searchHits.size();
                this.listener.onSettingChanged(32, this.reader.currentHitIndex);
                return;
            default:
                // All other codes go to onSettingChanged with their value, and this includes the
                // DOWN and UP adjusters.
                this.listener.onSettingChanged(entry[0], value);
                break;
        }
        BookDataStore.commit();
    }
}
