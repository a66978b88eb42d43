/*
 * A TextView that can draw the first prefixLength characters of its content as a badge: a rounded
 * rectangle in prefixBackground with the text over it in prefixTextColor. The plain string is kept
 * so that setPrefixSpan can build the span again with new settings. setAlignedText also turns on
 * justification where the platform offers it.
 */
package com.ixlara.book.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class AlignedTextView extends TextView {
    /**
     * The plain string last given to setContent, kept so that setPrefixSpan can re-wrap it.
     */
    private String content;
    private int prefixLength;
    private int prefixRadius;
    private int prefixTextColor = 0xffffffff;
    private int prefixBackground;

    public AlignedTextView(Context context) {
        super(context);
    }

    public AlignedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContent(String content) {
        this.content = content;
        // With no content or no prefix the text is set plain, and any earlier badge goes away.
        if (content == null || prefixLength <= 0) {
            setText(content);
            return;
        }
        SpannableString text = new SpannableString(content);
        // The span is clamped to the content: a prefixLength of 4 on "ab" covers offsets 0 to 2.
        text.setSpan(new PrefixSpan(), 0, Math.min(prefixLength, content.length()),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(text);
    }

    public void setContentColor(int color) {
        setTextColor(color);
    }

    public void setAlignedText(String text) {
        // API 35 and later justify between characters, API 26 to 34 between words; older versions
        // keep the default layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_CHARACTER);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
        setContent(text);
    }

    public void setPrefixSpan(int length, int radiusPx) {
        prefixLength = length;
        prefixRadius = radiusPx;
        setContent(content);
    }

    public void setPrefixTextColor(int color) {
        // Only a redraw is needed, because the span reads these fields each time it draws.
        prefixTextColor = color;
        invalidate();
    }

    public void setPrefixBackground(int color) {
        prefixBackground = color;
        invalidate();
    }

    private class PrefixSpan extends ReplacementSpan {
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                           Paint.FontMetricsInt fm) {
            // Fills fm with the paint's own metrics, so the badge keeps the line's normal height.
            if (fm != null) {
                paint.getFontMetricsInt(fm);
            }
            return Math.round(paint.measureText(text, start, end));
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                         int top, int y, int bottom, Paint paint) {
            // The paint is shared with the rest of the line, so its colour is saved here and
            // restored at the end.
            int color = paint.getColor();
            paint.setColor(prefixBackground);
            // The rectangle spans the whole line height, from top to bottom, and the prefix's
            // measured width.
            canvas.drawRoundRect(new RectF(x, top, x + paint.measureText(text, start, end), bottom),
                    prefixRadius, prefixRadius, paint);
            paint.setColor(prefixTextColor);
            canvas.drawText(text, start, end, x, y, paint);
            paint.setColor(color);
        }
    }
}
