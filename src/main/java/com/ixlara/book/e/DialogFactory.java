/*
 * Builds ThemedDialog instances, either around a view the caller supplies or around a message
 * TextView coloured for the day or night look.
 */
package com.ixlara.book.e;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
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
        // The message becomes a 16sp TextView coloured like any other body before it is wrapped.
        TextView body = new TextView(context);
        body.setText(message);
        body.setTextSize(16.0F);
        setBodyTextColor(body, night);
        return createWithView(context, type, flags, title, body, buttons, callback, tag, night);
    }

    /** Every text of a dialog body: dark on the day dialog, light on the night one. */
    public static void setBodyTextColor(View body, boolean night) {
        if (body instanceof TextView) {
            ((TextView) body).setTextColor(night ? 0xffaaaaaa : 0xff555555);
        }
        // A TextView is not a ViewGroup, so this loop runs only for containers. It recurses so
        // that TextViews nested at any depth in a custom body get the colour too.
        for (int i = 0; body instanceof ViewGroup && i < ((ViewGroup) body).getChildCount(); i++) {
            setBodyTextColor(((ViewGroup) body).getChildAt(i), night);
        }
    }
}
