/*
 * A ListView that asks its RetryListener for more content in two ways: a downward drag started
 * while the list sits at its top, and scrolling until the last item is visible. Both paths go
 * through requestMore, whose refreshing flag allows one outstanding request until the caller
 * invokes onRefreshComplete. The view registers itself as its own scroll listener, so calling
 * setOnScrollListener with another listener replaces it and drops the end-of-list trigger.
 */
package com.ixlara.book.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {
    private RetryListener retryListener;
    private boolean refreshing;
    /**
     * Total item count at which the end-of-list request last fired; -1 means none yet, so each
     * list size triggers at most once.
     */
    private int endRequestedCount = -1;
    /**
     * Start Y of a pull counted from the top of the list; -1 means no pull is being tracked.
     */
    private float downY = -1;
    private final int pullDistance;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With a scaled touch slop of 8 px, a pull must exceed 32 px.
        pullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
        setOnScrollListener(this);
    }

    public void setRetryListener(RetryListener listener) {
        retryListener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    public ListAdapter getWrappedAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter;
    }

    private void requestMore() {
        if (!refreshing && retryListener != null) {
            refreshing = true;
            // Both triggers pass the same retry type, 1.
            retryListener.onRetry(1);
        }
    }

    private boolean atTop() {
        // An empty list counts as at the top; otherwise the first row must start at or below the
        // top padding.
        return getChildCount() == 0
                || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = atTop() ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag that began mid-list starts tracking from the point where the list reaches
                // its top.
                if (downY < 0 && atTop()) {
                    downY = event.getY();
                } else if (downY >= 0 && event.getY() - downY > pullDistance) {
                    // Clearing the start point here lets one gesture fire at most one request.
                    downY = -1;
                    requestMore();
                }
                break;
            default:
                // Up, cancel and other actions end any pull in progress.
                downY = -1;
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // With 20 items, first visible 15 and 5 visible, 15 + 5 >= 20, so it fires, and won't fire
        // again until the count changes.
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && totalItemCount != endRequestedCount && !refreshing) {
            endRequestedCount = totalItemCount;
            requestMore();
        }
    }
}
