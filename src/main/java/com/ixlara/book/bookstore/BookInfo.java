package com.ixlara.book.bookstore;

import java.util.List;

/** One page of a book set. */
public class BookInfo {
    public String name;
    public String author;
    public int bookCount;
    public int favoriteCount;
    /**
     * Holds only the newly fetched page's books, or all stored books when answered locally.
     */
    public List<BookMeta.MBookSimpleInfo> books;
}
