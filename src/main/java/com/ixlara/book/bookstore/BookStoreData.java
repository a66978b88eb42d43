package com.ixlara.book.bookstore;

import org.json.JSONObject;

/** What the store said about the chapter that must be bought. */
public class BookStoreData {
    /**
     * Each is replaced whole by fetchChapter. rechargeInfo is also replaced by any store answer
     * that carries it.
     */
    public static JSONObject orderInfo = new JSONObject();
    public static JSONObject rechargeInfo = new JSONObject();
    public static String currentBookName = "";
}
