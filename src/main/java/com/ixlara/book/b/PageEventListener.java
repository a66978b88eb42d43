/*
 * Callbacks the reader page offers; MenuAdapter calls markMenuPending after menu edits.
 */
package com.ixlara.book.b;

public interface PageEventListener {
    void initReaderView();

    void dismissHintDialog();

    void markMenuPending();
}
