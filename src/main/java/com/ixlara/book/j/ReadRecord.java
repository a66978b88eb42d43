package com.ixlara.book.j;

/** What BookDataStore.saveBook stores about a book being read or added to the shelf. */
public class ReadRecord {
    public boolean closing;
    public boolean updateReadTime;
    public int shelfIndex;
    public int bookType;
    public String filePath;
    public double progress;
    public boolean ignoreCache;
    public String source;
    public int chapterNo;
    public int onlineType;
}
