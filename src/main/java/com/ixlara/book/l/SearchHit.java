package com.ixlara.book.l;

/** A search hit: a chapter and offset to jump to, and the match's offset from there. */
public class SearchHit {
    public int chapter;
    public int offset;
    /**
     * Counted from offset, not from the chapter start: offset 100 and matchOffset 5 put the match
     * at 105.
     */
    public int matchOffset;

    public SearchHit(int chapter, int offset, int matchOffset) {
        this.chapter = chapter;
        this.offset = offset;
        this.matchOffset = matchOffset;
    }
}
