/*
 * An EditText whose setNightMode switches text, hint and selection colours between a dark set and
 * a light set; only night mode sets a background colour, so switching back leaves the background
 * as it was.
 */
package com.ixlara.book.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class MyEditText extends EditText {

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNightMode(boolean night) {
        setTextColor(night ? 0xffc4c4c4 : 0xff333333);
        setHintTextColor(night ? 0xff777777 : 0xff999999);
        setHighlightColor(night ? 0xff555555 : 0xffb4d5fe);
        if (night) {
            setBackgroundColor(0xff3c3c3c);
        }
    }
}
