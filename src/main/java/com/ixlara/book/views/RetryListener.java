/*
 * Callback that views use to ask for another load, given a retry type.
 */
package com.ixlara.book.views;

public interface RetryListener {
    void onRetry(int retryType);
}
