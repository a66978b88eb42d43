package com.ixlara.book.utils;

import com.ixlara.book.d.BookDataStore;
import com.ixlara.book.d.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's two menu grids. Stored under "menu_config" as the bottom grid's action ids, ';',
 * the top grid's, e.g. "0,1,2,3,4,5,8,9;6,7". The lists handed out are the live ones: save()
 * writes them as they are after editing.
 */
public class MenuConfig {
    private static final String[] TITLES = {"全屏", "书签", "自动翻页", "排版", "跳转", "目录",
            "横竖屏", "自动阅读", "夜间", "亮度"};
    private static MenuConfig instance;
    private final List<MenuItem> bottom;
    private final List<MenuItem> top;

    private MenuConfig() {
        // A stored value without ';' gives an empty top grid.
        String[] parts = BookDataStore.getString("menu_config", "0,1,2,3,4,5,8,9;6,7").split(";", -1);
        this.bottom = parse(parts[0]);
        this.top = parse(parts.length > 1 ? parts[1] : "");
    }

    public static synchronized MenuConfig getInstance() {
        if (instance == null) {
            instance = new MenuConfig();
        }
        return instance;
    }

    private static List<MenuItem> parse(String ids) {
        List<MenuItem> items = new ArrayList<MenuItem>();
        // Empty ids, as in "" or "1,,2", are skipped. Each id must be 0..9, otherwise parseInt or
        // TITLES throws and no instance is made.
        for (String id : ids.split(",")) {
            if (id.length() > 0) {
                int action = Integer.parseInt(id.trim());
                // The title comes from the action id, so reordering TITLES relabels stored menus.
                items.add(new MenuItem(TITLES[action], action));
            }
        }
        return items;
    }

    /** 1 the bottom grid, 0 the top grid. */
    public List getMenuItems(int type) {
        return type == 1 ? this.bottom : this.top;
    }

    private static String join(List<MenuItem> items) {
        StringBuilder ids = new StringBuilder();
        for (MenuItem item : items) {
            // No trailing comma: actions 3 and 1 join to "3,1".
            ids.append(ids.length() > 0 ? "," : "").append(item.action);
        }
        return ids.toString();
    }

    public static void save() {
        MenuConfig config = getInstance();
        // Round-trips with the constructor: an empty top grid is stored as "0,1;" and reads back
        // empty.
        BookDataStore.putString("menu_config", join(config.bottom) + ";" + join(config.top));
    }
}
