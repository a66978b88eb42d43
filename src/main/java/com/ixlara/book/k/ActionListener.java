/*
 * Callbacks for thumbnails and errors; PageLoader and LoadingDialogFactory call onNetworkError.
 */
package com.ixlara.book.k;

public interface ActionListener {
    void onThumbLoaded(int type, int code, Object data, Object extra);

    boolean onNetworkError(int type, int code, Object data, Object... extras);
}
