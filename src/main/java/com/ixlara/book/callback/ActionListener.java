/*
 * Single callback for store answers; BookStoreManager calls it with type 0.
 */
package com.ixlara.book.callback;

public interface ActionListener {
    boolean onDataResult(int type, int code, Object data, Object... others);
}
