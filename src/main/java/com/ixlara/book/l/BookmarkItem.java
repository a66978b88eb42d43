package com.ixlara.book.l;

/** A search hit: a chapter and offset to jump to, and the match's offset from there. */
public class BookmarkItem {
    public int chapter;
    public int offset;
    public int matchOffset;

    public BookmarkItem(int chapter, int offset, int matchOffset) {
        this.chapter = chapter;
        this.offset = offset;
        this.matchOffset = matchOffset;
    }
}
