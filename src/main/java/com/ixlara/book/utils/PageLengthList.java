/*
 * Stores ints in an array whose first size slots are in use, and doubles the array when an
 * insertion finds it full. Values can be appended or put at the front, which moves every stored
 * value one slot right; get and remove check the index against size.
 */
package com.ixlara.book.utils;

import java.util.Arrays;

/** A growing list of ints. */
public class PageLengthList {
    private int[] values;
    private int size;

    public PageLengthList(int capacity) {
        // At least one slot, so doubling always makes room: capacity 0 starts at length 1 and
        // grows to 2.
        this.values = new int[Math.max(capacity, 1)];
    }

    public int size() {
        return this.size;
    }

    public int get(int index) {
        if (index < 0 || index >= this.size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + this.size);
        }
        return this.values[index];
    }

    public void add(int value) {
        this.insert(this.size, value);
    }

    public void addFirst(int value) {
        this.insert(0, value);
    }

    private void insert(int index, int value) {
        if (this.size == this.values.length) {
            this.values = Arrays.copyOf(this.values, this.size * 2);
        }
        System.arraycopy(this.values, index, this.values, index + 1, this.size - index);
        this.values[index] = value;
        ++this.size;
    }

    public void remove(int index) {
        // Called only for its range check, so a bad index throws before anything moves.
        this.get(index);
        System.arraycopy(this.values, index + 1, this.values, index, this.size - index - 1);
        --this.size;
    }

    public void clear() {
        this.size = 0;
    }
}
