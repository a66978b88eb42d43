package com.ixlara.book.d;

/**
 * BookStoreManager appends paths beginning with "/" to storeUrl, so storeUrl carries no trailing
 * slash.
 */
public class AppConfig {
    /** The book store's address; WkFramework sets it from app_config.json ("storeUrl"). */
    public static String storeUrl = "http://127.0.0.1:8977";
    /** Paid chapters read in a row before the batch download is offered, and how many it fetches. */
    public static int batchDownloadCount = 5;
    /** Shown in the order dialog when longer than 5 characters. */
    public static String servicePhone = "";
}
