/*
 * Callbacks that pass a scroll position as left and top values, together with the previous ones.
 */
package com.ixlara.book.views;

public interface PageScrollListener {
    void onPageScroll(int left, int top, int oldLeft);

    void onScrollEnded(int left, int top, int oldLeft, int oldTop);
}
