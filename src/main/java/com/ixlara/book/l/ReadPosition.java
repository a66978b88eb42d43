package com.ixlara.book.l;

/** A place in a book: chapter and offset in it, percent of the book, and what is shown there. */
public class ReadPosition {
    public String excerpt;
    public String note;
    public String snapshot;
    public int chapterIndex;
    public int offset;
    public double percent;
    public boolean lineRepair;
    public long uniqueId;

    public ReadPosition() {
    }

    /**
     * The other fields keep their defaults: null strings, false and 0.
     */
    public ReadPosition(String excerpt, int chapterIndex, int offset, double percent) {
        this.excerpt = excerpt;
        this.chapterIndex = chapterIndex;
        this.offset = offset;
        this.percent = percent;
    }
}
