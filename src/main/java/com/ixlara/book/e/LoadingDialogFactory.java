/*
 * Shows a title-less, cancelable dialog with a spinner beside a line of text, and returns it
 * already showing; the caller is responsible for dismissing it.
 */
package com.ixlara.book.e;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlara.book.k.ActionListener;
import com.ixlara.book.utils.DensityUtil;

public class LoadingDialogFactory {

    public static Dialog show(Context context, ActionListener listener) {
        // Wraps the listener in an array because showWithText looks for it at extras[0].
        return showWithText(context, "加载中...", new Object[]{listener});
    }

    public static Dialog showWithText(Context context, String text, Object[] extras) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int pad = DensityUtil.dpToPx(context, 16.0F);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setPadding(pad, 0, 0, 0);
        layout.addView(textView);
        dialog.setContentView(layout);
        dialog.setCancelable(true);
        // Cancelling is reported only when the first extra is an ActionListener; null or empty
        // extras simply leave the dialog cancelable. A cancel calls onNetworkError(0, 0, null),
        // which is how the caller learns that loading was abandoned.
        if (extras != null && extras.length > 0 && extras[0] instanceof ActionListener) {
            final ActionListener listener = (ActionListener) extras[0];
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    listener.onNetworkError(0, 0, null);
                }
            });
        }
        dialog.show();
        return dialog;
    }
}
