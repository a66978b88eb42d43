package com.ixlara.book.utils;

/** Splits a path's file name into base name and extension ("" when there is none). */
public class FileNameParser {
    private final String baseName;
    private final String extension;

    public FileNameParser(String path) {
        // Only '/' separates directories; a null path gives an empty base name and extension.
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the name: ".txt" has base ".txt" and no extension, and
        // "a.b.TXT" gives "a.b" and "txt".
        this.baseName = dot > 0 ? name.substring(0, dot) : name;
        this.extension = dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
    }

    public String getExtension() {
        return this.extension;
    }

    public String getBaseName() {
        return this.baseName;
    }
}
