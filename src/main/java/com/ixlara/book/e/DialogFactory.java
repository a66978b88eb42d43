package com.ixlara.book.e;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixlara.book.callback.ActionListener;

public class DialogFactory {

    public static ThemedDialog createWithView(Context context, int type, int flags, String title,
                                              View body, String[] buttons, ActionListener callback,
                                              Object tag, boolean night) {
        return new ThemedDialog(context, type, title, body, buttons, callback, tag, night);
    }

    public static ThemedDialog createWithMessage(Context context, int type, int flags, String title,
                                                 String message, String[] buttons,
                                                 ActionListener callback, Object tag, boolean night) {
        TextView body = new TextView(context);
        body.setText(message);
        body.setTextSize(16.0F);
        body.setTextColor(night ? 0xffaaaaaa : 0xff555555);
        return createWithView(context, type, flags, title, body, buttons, callback, tag, night);
    }
}
