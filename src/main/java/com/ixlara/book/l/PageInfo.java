package com.ixlara.book.l;

/** A laid-out page: its start and length as offsets in the loaded window, and its text. */
public class PageInfo {
    public int start;
    /**
     * start + length is the offset just past the page, e.g. start 120 and length 80 end at 200.
     */
    public int length;
    public String text;
}
