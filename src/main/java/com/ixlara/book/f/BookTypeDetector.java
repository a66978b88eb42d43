package com.ixlara.book.f;

public class BookTypeDetector {
    /** "txt" is an online book's chapter file (type 4); nothing else can be read (0). */
    public static int detectType(String extension) {
        // Case-insensitive, so "TXT" also gives 4; a null extension gives 0.
        return "txt".equalsIgnoreCase(extension) ? 4 : 0;
    }
}
