/*
 * A centred vertical placeholder, built in code, with a grey message above a retry button.
 * setStatus picks the message: an explicit first message wins, else status 0 shows the no-data
 * text, 2 the failure text, and any other value the loading text. The button shows only for status
 * 2. A click on it goes back to the loading state and then calls the listener's onRetry with 2.
 */
package com.ixlara.book.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NetRequestEmptyView extends LinearLayout implements View.OnClickListener {
    private final TextView messageView;
    private final Button retryButton;
    private RetryListener retryListener;

    public NetRequestEmptyView(Context context) {
        // Delegates with null attributes, so both constructors build the same children.
        this(context, null);
    }

    public NetRequestEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        messageView = new TextView(context);
        messageView.setTextSize(16.0F);
        messageView.setTextColor(0xff888888);
        messageView.setGravity(Gravity.CENTER);
        addView(messageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        retryButton = new Button(context);
        retryButton.setText("重试");
        retryButton.setOnClickListener(this);
        addView(retryButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // A new view starts in the loading state, with the button hidden.
        setStatus(1);
    }

    public void setStatus(int status, String... msgs) {
        String message;
        if (msgs.length > 0) {
            message = msgs[0];
        } else if (status == 0) {
            message = "暂无数据";
        } else if (status == 2) {
            message = "获取数据失败，请重试";
        } else {
            message = "加载中...";
        }
        messageView.setText(message);
        retryButton.setVisibility(status == 2 ? View.VISIBLE : View.GONE);
    }

    public void setRetryListener(RetryListener listener) {
        retryListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Loading is shown before the listener runs, so any status the listener sets afterwards
        // wins.
        setStatus(1);
        if (retryListener != null) {
            retryListener.onRetry(2);
        }
    }
}
