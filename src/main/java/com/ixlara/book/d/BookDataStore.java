/*
 * Wraps one SQLite database behind static methods, reopening its helper whenever AppInfo's context
 * changes. The kv table backs the typed getters and setters, each value stored as text, and also
 * the JSON copy of ReaderPrefs written by commit and read by loadPrefs. Books are keyed by the
 * path bookKey derives, and a book's id is the uniqueId that positions and bookmarks store as uid.
 * Stats keep one running total per kind. Every call runs synchronously on the caller's thread;
 * only db() is synchronized.
 */
package com.ixlara.book.d;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixlara.book.bookstore.BookMeta;
import com.ixlara.book.j.ReadRecord;
import com.ixlara.book.l.ReadPosition;
import com.ixlara.book.utils.AppInfo;
import com.ixlara.book.utils.FileNameParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's store in "books.db": key/values, the shelf's books, read positions, bookmarks and
 * reading statistics. An online book (type 4 or 5) is one row per book folder, whichever of its
 * chapter files was opened.
 */
public class BookDataStore {
    /**
     * The kv key under which commit stores the preferences JSON and loadPrefs reads it.
     */
    private static final String PREFS_KEY = "reader_prefs";
    /**
     * Created lazily and swapped in db(), under the class lock.
     */
    private static Helper helper;

    private static class Helper extends SQLiteOpenHelper {
        final Context context;

        Helper(Context context) {
            // Version 1 with an empty onUpgrade: onCreate runs only for a new file, so a schema
            // change needs a higher version and upgrade steps, or existing installs keep the old
            // tables.
            super(context, "books.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE kv (k TEXT PRIMARY KEY, v TEXT)");
            // path is UNIQUE, so there is one row per bookKey; inserting an existing path makes
            // insert return -1.
            db.execSQL("CREATE TABLE books (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT UNIQUE,"
                    + " file TEXT, type INTEGER, onlinetype INTEGER, shelf INTEGER, name TEXT,"
                    + " author TEXT, status TEXT, source TEXT, encryptKey TEXT, thumbUrl TEXT,"
                    + " bookId INTEGER, chapterCount INTEGER, progress REAL, chapterNo INTEGER,"
                    + " readtime INTEGER)");
            // uid is the primary key, so each book has one saved position, replaced on every save.
            db.execSQL("CREATE TABLE positions (uid INTEGER PRIMARY KEY, chapter INTEGER,"
                    + " pos INTEGER, percent REAL, linerepair INTEGER, excerpt TEXT)");
            db.execSQL("CREATE TABLE bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER,"
                    + " chapter INTEGER, pos INTEGER, percent REAL, excerpt TEXT, note TEXT,"
                    + " snapshot TEXT, time INTEGER)");
            // kind is the primary key: one total per kind, grown by addStat.
            db.execSQL("CREATE TABLE stats (kind INTEGER PRIMARY KEY, value INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static synchronized SQLiteDatabase db() {
        Context context = AppInfo.getInstance().context;
        // The contexts are compared by identity: any other context object closes the old helper
        // and builds a new one for books.db.
        if (helper == null || helper.context != context) {
            if (helper != null) {
                helper.close();
            }
            helper = new Helper(context);
        }
        return helper.getWritableDatabase();
    }

    public static String getString(String key, String def) {
        Cursor c = db().rawQuery("SELECT v FROM kv WHERE k = ?", new String[]{key});
        try {
            // An absent key gives def; a key stored with a null value gives null, not def.
            return c.moveToFirst() ? c.getString(0) : def;
        } finally {
            c.close();
        }
    }

    public static void putString(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("k", key);
        values.put("v", value);
        // REPLACE on the primary key k turns the insert into an upsert.
        db().insertWithOnConflict("kv", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static int getInt(String key, int def) {
        try {
            // Stored text that is not an integer, such as 12a, or a stored null yields def instead
            // of throwing.
            return Integer.parseInt(getString(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    public static boolean getBoolean(String key, boolean def) {
        // Only true, ignoring case, reads as true; any other stored text, or a stored null, reads
        // as false, and def matters only when the key is absent.
        return Boolean.parseBoolean(getString(key, String.valueOf(def)));
    }

    public static void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    /** The row key of a book: its file, or for an online book the folder of its chapter files. */
    private static String bookKey(String fileName, int type) {
        if (fileName == null) {
            return "";
        }
        String parent = new File(fileName).getParent();
        // Example: type 4 with /books/12/3.txt gives /books/12, so all chapters of that book share
        // one row; a bare name without a folder stays as given.
        return (type == 4 || type == 5) && parent != null ? parent : fileName;
    }

    /**
     * Returns {-10, group, id} for a new book, {group, group, id} for one already stored (whose
     * group is kept) and {-1, Integer.MIN_VALUE, uniqueId} on failure. A new book goes into
     * record.shelfIndex, or group 0 when that is -1.
     */
    public static long[] saveBook(long uniqueId, ReadRecord record, BookMeta.MBookSimpleInfo info) {
        // Preset to the failure triple, kept when the query throws or the insert fails.
        long[] result = new long[]{-1L, Integer.MIN_VALUE, uniqueId};
        String key = bookKey(record.filePath, record.bookType);
        try {
            SQLiteDatabase db = db();
            String idArg = String.valueOf(uniqueId);
            // Matches by id or by path; ORDER BY id = ? DESC puts the row whose id equals uniqueId
            // first, since a true comparison sorts as 1.
            Cursor c = db.rawQuery("SELECT id, shelf FROM books WHERE id = ? OR path = ?"
                    + " ORDER BY id = ? DESC LIMIT 1", new String[]{idArg, key, idArg});
            long id = -1L;
            // Group for a new book; a found row overwrites it with its stored shelf, so saving
            // never moves a book to another group.
            int group = record.shelfIndex == -1 ? 0 : record.shelfIndex;
            try {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                    group = c.getInt(1);
                }
            } finally {
                c.close();
            }

            ContentValues values = new ContentValues();
            values.put("file", record.filePath);
            values.put("progress", record.progress);
            // chapterNo and source are written only when known, so a save without them keeps the
            // stored values.
            if (record.chapterNo > 0) {
                values.put("chapterNo", record.chapterNo);
            }
            if (record.source != null) {
                values.put("source", record.source);
            }
            // readtime is stamped on the first insert or on request; listBooks sorts on it.
            if (record.updateReadTime || id < 0L) {
                values.put("readtime", System.currentTimeMillis());
            }
            if (info != null) {
                values.put("name", info.name);
                values.put("author", info.author);
                values.put("status", info.status);
                // A source from the record wins over the store's.
                if (record.source == null) {
                    values.put("source", info.source);
                }
                values.put("encryptKey", info.encryptKey);
                values.put("thumbUrl", info.thumbUrl);
                values.put("bookId", info.bookId);
                values.put("chapterCount", info.chapterCount);
            }

            if (id >= 0L) {
                // The update leaves path, type, onlinetype and shelf as first stored.
                db.update("books", values, "id = ?", new String[]{String.valueOf(id)});
                return new long[]{group, group, id};
            }
            values.put("path", key);
            values.put("type", record.bookType);
            values.put("onlinetype", record.onlineType);
            values.put("shelf", group);
            if (info == null) {
                // Without store info the name comes from FileNameParser applied to the key, so an
                // online book is named from its folder.
                values.put("name", new FileNameParser(key).getBaseName());
            }
            id = db.insert("books", null, values);
            // insert returns -1 on a conflict or error, which leaves the failure result.
            if (id != -1L) {
                result = new long[]{-10L, group, id};
            }
        } catch (SQLiteException e) {
            // SQLite errors are only logged; the caller sees the failure triple.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps columns to the keys callers read: id becomes uniqueid and file becomes filename; path
     * is not included.
     */
    private static Map toMap(Cursor c) {
        Map map = new HashMap();
        map.put("uniqueid", c.getLong(c.getColumnIndexOrThrow("id")));
        map.put("filename", c.getString(c.getColumnIndexOrThrow("file")));
        map.put("type", c.getInt(c.getColumnIndexOrThrow("type")));
        map.put("onlinetype", c.getInt(c.getColumnIndexOrThrow("onlinetype")));
        map.put("shelf", c.getInt(c.getColumnIndexOrThrow("shelf")));
        for (String name : new String[]{"name", "author", "status", "source", "encryptKey",
                "thumbUrl"}) {
            map.put(name, c.getString(c.getColumnIndexOrThrow(name)));
        }
        map.put("bookId", c.getLong(c.getColumnIndexOrThrow("bookId")));
        map.put("chapterCount", c.getInt(c.getColumnIndexOrThrow("chapterCount")));
        map.put("chapterNo", c.getInt(c.getColumnIndexOrThrow("chapterNo")));
        map.put("progress", c.getDouble(c.getColumnIndexOrThrow("progress")));
        map.put("readtime", c.getLong(c.getColumnIndexOrThrow("readtime")));
        return map;
    }

    public static Map findBook(String fileName, int type) {
        // Uses the same bookKey as saveBook, so any chapter file of an online book finds the
        // book's row.
        Cursor c = db().rawQuery("SELECT * FROM books WHERE path = ?",
                new String[]{bookKey(fileName, type)});
        try {
            return c.moveToFirst() ? toMap(c) : null;
        } finally {
            c.close();
        }
    }

    /** The books of one shelf group, the latest read first. */
    public static List<Map> listBooks(int group) {
        List<Map> books = new ArrayList<Map>();
        // Books with equal readtime fall back to the newer id first.
        Cursor c = db().rawQuery("SELECT * FROM books WHERE shelf = ? ORDER BY readtime DESC, id DESC",
                new String[]{String.valueOf(group)});
        try {
            while (c.moveToNext()) {
                books.add(toMap(c));
            }
        } finally {
            c.close();
        }
        return books;
    }

    public static List<Integer> listGroups() {
        List<Integer> groups = new ArrayList<Integer>();
        // Only groups holding at least one book appear, in ascending order.
        Cursor c = db().rawQuery("SELECT DISTINCT shelf FROM books ORDER BY shelf", null);
        try {
            while (c.moveToNext()) {
                groups.add(c.getInt(0));
            }
        } finally {
            c.close();
        }
        return groups;
    }

    public static void saveReadPosition(long uniqueId, ReadPosition position) {
        // Ids of zero or below are ignored and nothing is written.
        if (uniqueId <= 0L) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("uid", uniqueId);
        values.put("chapter", position.chapterIndex);
        values.put("pos", position.offset);
        values.put("percent", position.percent);
        values.put("linerepair", position.lineRepair ? 1 : 0);
        values.put("excerpt", position.excerpt);
        db().insertWithOnConflict("positions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Fills position with the stored one of the book, or with zeros when there is none. */
    public static void loadReadPosition(long uniqueId, ReadPosition position) {
        Cursor c = db().rawQuery(
                "SELECT chapter, pos, percent, linerepair, excerpt FROM positions WHERE uid = ?",
                new String[]{String.valueOf(uniqueId)});
        try {
            boolean found = c.moveToFirst();
            // uniqueId is set even when no row exists, so the caller gets a filled position for
            // that book either way.
            position.uniqueId = uniqueId;
            position.chapterIndex = found ? c.getInt(0) : 0;
            position.offset = found ? c.getInt(1) : 0;
            position.percent = found ? c.getDouble(2) : 0.0;
            position.lineRepair = found && c.getInt(3) != 0;
            position.excerpt = found ? c.getString(4) : null;
        } finally {
            c.close();
        }
    }

    public static void addBookmark(ReadPosition position) {
        ContentValues values = new ContentValues();
        values.put("uid", position.uniqueId);
        values.put("chapter", position.chapterIndex);
        values.put("pos", position.offset);
        values.put("percent", position.percent);
        values.put("excerpt", position.excerpt);
        values.put("note", position.note);
        values.put("snapshot", position.snapshot);
        values.put("time", System.currentTimeMillis());
        // Every call adds a new row; the same position saved twice gives two bookmarks.
        db().insert("bookmarks", null, values);
    }

    public static void addStat(int kind, long value) {
        SQLiteDatabase db = db();
        // The ignoring insert ensures the row exists with 0, so the update always finds it:
        // addStat(3, 5) twice leaves 10.
        db.execSQL("INSERT OR IGNORE INTO stats (kind, value) VALUES (?, 0)", new Object[]{kind});
        db.execSQL("UPDATE stats SET value = value + ? WHERE kind = ?", new Object[]{value, kind});
    }

    public static long getStat(int kind) {
        Cursor c = db().rawQuery("SELECT value FROM stats WHERE kind = ?",
                new String[]{String.valueOf(kind)});
        try {
            // A kind never added reads as 0.
            return c.moveToFirst() ? c.getLong(0) : 0L;
        } finally {
            c.close();
        }
    }

    /** Stores ReaderSettings (through ReaderSettings.prefs) as one JSON object. */
    public static void commit() {
        ReaderSettings.sync(true);
        JSONObject json = new JSONObject();
        try {
            // getFields lists the public fields, inherited ones included, and each becomes a JSON
            // member of the same name. org.json drops a member whose value is null, so a null
            // field is left out and keeps its default on load. Any reflection or JSON error is
            // rethrown unchecked.
            for (Field field : ReaderPrefs.class.getFields()) {
                json.put(field.getName(), field.get(ReaderSettings.prefs));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        putString(PREFS_KEY, json.toString());
    }

    static ReaderPrefs loadPrefs() {
        // Starts from a fresh ReaderPrefs, so fields missing from the JSON keep the class
        // defaults.
        ReaderPrefs prefs = new ReaderPrefs();
        String stored = getString(PREFS_KEY, null);
        if (stored == null) {
            return prefs;
        }
        try {
            JSONObject json = new JSONObject(stored);
            for (Field field : ReaderPrefs.class.getFields()) {
                String name = field.getName();
                if (!json.has(name)) {
                    continue;
                }
                // Fields are filled by type: int, then boolean, and anything else is read as a
                // string.
                if (field.getType() == int.class) {
                    field.setInt(prefs, json.getInt(name));
                } else if (field.getType() == boolean.class) {
                    field.setBoolean(prefs, json.getBoolean(name));
                } else {
                    field.set(prefs, json.getString(name));
                }
            }
        } catch (JSONException e) {
            // A JSON error is only logged; the fields filled before it keep their values, the rest
            // stay at defaults.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return prefs;
    }
}
