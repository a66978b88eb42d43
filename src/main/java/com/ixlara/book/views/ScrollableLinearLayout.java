/*
 * The layout scrolls itself between 0 and the first child's height. onInterceptTouchEvent takes a
 * drag away from the children only while that offset can still move in the drag's direction, and
 * onTouchEvent then applies the drag. Both handlers share lastY, so scrolling continues from the
 * move that was intercepted.
 */
package com.ixlara.book.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Once a scrollable child is set, vertical drags scroll the first child (the header) away before
 * the child scrolls, and bring it back when the child is at its top. The branch holding the
 * scrollable child is measured taller by the header's height, so it fills the freed space.
 */
public class ScrollableLinearLayout extends LinearLayout {
    private View scrollableChild;
    /**
     * Y of the previous handled touch event; written by both touch handlers.
     */
    private float lastY;
    private final int touchSlop;

    public ScrollableLinearLayout(Context context) {
        this(context, null);
    }

    public ScrollableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public View getScrollableChild() {
        return scrollableChild;
    }

    public void setScrollableChild(View child) {
        scrollableChild = child;
        requestLayout();
    }

    private int headerHeight() {
        // With a single child there is no separate header to scroll away.
        return getChildCount() > 1 ? getChildAt(0).getHeight() : 0;
    }

    private View branchOf(View view) {
        // Climbs parents to the direct child of this layout; returns null if the view is null or
        // not inside this layout.
        while (view != null && view.getParent() != this) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After the normal pass, the branch is re-measured with the header's height added: a
        // header of 120 and a branch of 800 give an exact 920. This is skipped when the scrollable
        // child sits in the header or outside this layout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View branch = branchOf(scrollableChild);
        if (branch != null && branch != getChildAt(0)) {
            branch.measure(MeasureSpec.makeMeasureSpec(branch.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(branch.getMeasuredHeight()
                            + getChildAt(0).getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (scrollableChild == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - lastY;
                if (Math.abs(dy) > touchSlop) {
                    // An upward drag is taken while part of the header still shows; a downward
                    // drag only when the header is partly hidden and the child can't scroll
                    // further up.
                    boolean up = dy < 0 && getScrollY() < headerHeight();
                    boolean down = dy > 0 && getScrollY() > 0
                            && !scrollableChild.canScrollVertically(-1);
                    if (up || down) {
                        // Resetting lastY makes onTouchEvent scroll from this point rather than
                        // from the down point.
                        lastY = event.getY();
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scrollableChild == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Claiming the down event makes later moves arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // A finger moving up gives a negative delta and a larger scroll: scrollY 30 and a
                // 10 px upward move give 40, then clamped to 0..header height.
                int target = (int) (getScrollY() - (event.getY() - lastY));
                scrollTo(0, Math.max(0, Math.min(target, headerHeight())));
                lastY = event.getY();
                return true;
        }
        // Every other action is consumed too.
        return true;
    }
}

