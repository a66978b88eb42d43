package com.ixlara.book.d;

/** One reader menu entry: its label and the action id of TextReader.onMenuAction (0..9). */
public class MenuItem {
    public String title;
    public int action;

    public MenuItem(String title, int action) {
        // action is what MenuConfig saves; the title is rebuilt from it on load and is not stored.
        this.title = title;
        this.action = action;
    }
}
