/*
 * Builds a rounded panel with a title, the body, and a row of equal-width buttons, in light or
 * dark colours. Each button click passes the dialog type, the button's index and the tag to the
 * callback. The dialog then dismisses itself only if setDismissOnClick(true) was called. The
 * window background is transparent and its width is 85% of the screen.
 */
package com.ixlara.book.e;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlara.book.callback.ActionListener;
import com.ixlara.book.utils.DensityUtil;

public class ThemedDialog extends Dialog {
    /**
     * False by default, so a button click leaves the dialog open unless this is set.
     */
    private boolean dismissOnClick;

    /**
     * Package-private, so dialogs are created through DialogFactory.
     */
    ThemedDialog(Context context, int type, String title, View body, String[] buttons,
                 final ActionListener callback, final Object tag, boolean night) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int textColor = night ? 0xffc4c4c4 : 0xff333333;
        int pad = DensityUtil.dpToPx(context, 12.0F);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(night ? 0xff2b2b2b : 0xfff7f7f7);
        bg.setCornerRadius(DensityUtil.dpToPx(context, 6.0F));
        root.setBackground(bg);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(18.0F);
        titleView.setTextColor(textColor);
        titleView.setPadding(0, 0, 0, pad);
        root.addView(titleView);
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // With null buttons there is no button row at all.
        if (buttons != null) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER);
            row.setPadding(0, pad, 0, 0);
            for (int i = 0; i < buttons.length; i++) {
                // The callback receives this position in the buttons array, so the caller maps
                // index 0, 1, and so on back to its own labels.
                final int index = i;
                Button button = new Button(context);
                button.setText(buttons[i]);
                button.setTextColor(textColor);
                if (night) {
                    // Tints night buttons 0xff4a4a4a when pressed and 0xff1f1f1f otherwise. The
                    // empty state set matches every state, so it must stay after the pressed
                    // entry.
                    button.setBackgroundTintList(new ColorStateList(new int[][] {
                            {android.R.attr.state_pressed}, {}}, new int[] {0xff4a4a4a, 0xff1f1f1f}));
                }
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.onDataResult(type, index, tag);
                        }
                        if (dismissOnClick) {
                            dismiss();
                        }
                    }
                });
                // A width of 0 with weight 1 gives each button an equal share of the row.
                row.addView(button, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
            }
            root.addView(row);
        }

        setContentView(root);
        // The transparent window background lets the GradientDrawable's rounded corners show
        // instead of a square frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // On a screen 1080px wide, the dialog is 918px wide and its height wraps its content.
        getWindow().setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.85F),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setDismissOnClick(boolean dismissOnClick) {
        this.dismissOnClick = dismissOnClick;
    }
}
