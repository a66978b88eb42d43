/*
 * Talks to the book store over HTTP and posts each result back to the listener on the main looper.
 * Every public request is queued on one single-thread executor, so requests run one at a time in
 * the order given. In ActionListener answers any caught exception becomes code -1 with null data.
 * Plain calls hand back the raw JSON after copying login and rechargeInfo into shared static
 * state, while the book-set, chapter-list and download calls also read or write files through
 * PageLoader. fetchChapter is the only blocking entry, run on the caller's own thread.
 */
package com.ixlara.book.bookstore;

import android.os.Handler;
import android.os.Looper;

import com.ixlara.book.callback.ActionListener;
import com.ixlara.book.d.AppConfig;
import com.ixlara.book.l.PageLoader;
import com.ixlara.book.utils.AppInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The book store's client: requests run on a worker thread, answers come on the main thread. */
public class BookStoreManager {
    /** Mirrors the store's sign-in state after login/logout/order answers. */
    public static boolean loggedIn = true;
    private static BookStoreManager instance;

    /**
     * Answers are posted through this, so listeners may touch views directly.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread means a slow download delays every request queued after it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static synchronized BookStoreManager getInstance() {
        if (instance == null) {
            instance = new BookStoreManager();
        }
        return instance;
    }

    /** The store's answer to url; anything but 200 is an IOException. */
    private static HttpURLConnection open(URL url) throws IOException {
        // Both timeouts are eight seconds; getResponseCode performs the request, so connect and
        // read failures surface here as IOException.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        if (conn.getResponseCode() != 200) {
            conn.disconnect();
            throw new IOException("store answered " + conn.getResponseCode() + " to " + url);
        }
        return conn;
    }

    private static JSONObject get(String path) throws IOException {
        // The URL is plain concatenation onto AppConfig.storeUrl, so path must start with a slash
        // and carry query values already encoded.
        HttpURLConnection conn = open(new URL(AppConfig.storeUrl + path));
        try {
            InputStream in = conn.getInputStream();
            // The whole body is decoded as UTF-8; malformed JSON is rethrown as IOException so
            // callers deal with one exception type.
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            conn.disconnect();
        }
    }

    private void answer(final ActionListener l, final int code, final Object data) {
        // type is 0 in every answer from this class; code 0 means success.
        mainHandler.post(() -> l.onDataResult(0, code, data));
    }

    private void call(final String path, final ActionListener l) {
        // The shared fields are set on the worker before the answer is posted, so the listener
        // already sees the new loggedIn and rechargeInfo.
        worker.execute(() -> {
            try {
                JSONObject json = get(path);
                if (json.has("login")) {
                    loggedIn = json.getBoolean("login");
                }
                if (json.has("rechargeInfo")) {
                    BookStoreData.rechargeInfo = json.getJSONObject("rechargeInfo");
                }
                answer(l, 0, json);
            } catch (Exception e) {
                answer(l, -1, null);
            }
        });
    }

    /** onlyLocal answers the stored pages of the set (page 1 is fetched when none are stored). */
    public void requestBookSet(final int id, final boolean onlyLocal, final ActionListener l) {
        worker.execute(() -> {
            // One cache file per set id in the app's files folder.
            File file = new File(AppInfo.getInstance().context.getFilesDir(), "bookset_" + id + ".json");
            try {
                String stored = PageLoader.readFile(file);
                JSONObject set = stored == null ? null : new JSONObject(stored);
                // With onlyLocal and a stored file the store is not contacted; with no file the
                // request falls through and fetches page 1.
                if (onlyLocal && set != null) {
                    answer(l, 0, toInfo(set));
                    return;
                }
                // The file records the last page fetched: a stored page of 2 makes the request ask
                // for page 3.
                int page = set == null ? 1 : set.getInt("page") + 1;
                JSONObject got = get("/bookset?id=" + id + "&page=" + page);
                JSONArray books = got.getJSONArray("books");
                // An empty page means there are no more; Integer.MIN_VALUE lets the listener tell
                // that from a failure, and the file is left unchanged.
                if (books.length() == 0) {
                    answer(l, Integer.MIN_VALUE, null);
                    return;
                }
                // all is the stored array itself, so appending extends the cached list; the saved
                // file then carries the new answer's other members with every book fetched so far.
                JSONArray all = set == null ? new JSONArray() : set.getJSONArray("books");
                for (int i = 0; i < books.length(); i++) {
                    all.put(books.get(i));
                }
                // Order matters: the file is written while got holds all books, then got's books
                // are swapped back to this page's alone, so the listener receives only the new
                // page.
                PageLoader.writeFile(file, got.put("books", all).put("page", page).toString());
                answer(l, 0, toInfo(got.put("books", books)));
            } catch (Exception e) {
                answer(l, -1, null);
            }
        });
    }

    /**
     * Every member except author is required; a missing one throws JSONException, which the
     * callers answer as -1. source and encryptKey stay null because the set JSON is not read for
     * them.
     */
    private static BookInfo toInfo(JSONObject set) throws JSONException {
        BookInfo info = new BookInfo();
        info.name = set.getString("name");
        info.author = set.optString("author", null);
        info.bookCount = set.getInt("bookCount");
        info.favoriteCount = set.getInt("favoriteCount");
        info.books = new ArrayList<BookMeta.MBookSimpleInfo>();
        JSONArray books = set.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            JSONObject json = books.getJSONObject(i);
            BookMeta.MBookSimpleInfo book = new BookMeta.MBookSimpleInfo();
            book.bookId = json.getLong("bookId");
            book.name = json.getString("name");
            book.author = json.getString("author");
            book.status = json.getString("status");
            book.thumbUrl = json.getString("thumbUrl");
            book.chapterCount = json.getInt("chapterCount");
            info.books.add(book);
        }
        return info;
    }

    /** Answers the path of the front page that the store names, downloaded into the book's folder. */
    public void fetchFrontPage(final long bookId, final String name, final com.ixlara.book.k.ActionListener l) {
        worker.execute(() -> {
            try {
                // thumbUrl is resolved against the store root, so a relative value such as
                // img/a.jpg lands under the store's address and an absolute URL is used as given;
                // the name is encoded for the query.
                URL url = new URL(new URL(AppConfig.storeUrl + "/"),
                        get("/frontpage?name=" + URLEncoder.encode(name, "UTF-8")).getString("thumbUrl"));
                // Saved beside chapter 0's file under the last segment of the URL path, replacing
                // any file with that name.
                File file = new File(PageLoader.chapterFile(bookId, 0).getParentFile(), new File(url.getPath()).getName());
                HttpURLConnection conn = open(url);
                try {
                    file.getParentFile().mkdirs();
                    Files.copy(conn.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    conn.disconnect();
                }
                // Success reports code 200 with the local path; any failure, from the lookup to
                // the copy, reports -1 through onNetworkError.
                mainHandler.post(() -> l.onThumbLoaded(0, 200, file.getPath(), null));
            } catch (Exception e) {
                mainHandler.post(() -> l.onNetworkError(0, -1, null));
            }
        });
    }

    /** Answers the chapter names (kept in books/<id>/chapters.json, which answers when the store cannot). */
    public void requestChapterList(final long bookId, final ActionListener l) {
        worker.execute(() -> {
            File file = new File(PageLoader.chapterFile(bookId, 0).getParentFile(), "chapters.json");
            try {
                JSONArray names = new JSONArray();
                // A fresh list from the store overwrites the cache; an IOException, such as get's
                // network, status or parse failures, falls back to the cached names, while a
                // parsed answer lacking chapters throws JSONException and fails outright.
                try {
                    JSONArray chapters = get("/chapters?bid=" + bookId).getJSONArray("chapters");
                    for (int i = 0; i < chapters.length(); i++) {
                        names.put(chapters.getJSONObject(i).getString("name"));
                    }
                    PageLoader.writeFile(file, names.toString());
                } catch (IOException e) {
                    String stored = PageLoader.readFile(file);
                    // No answer and no cache: rethrown so the outer catch answers -1.
                    if (stored == null) {
                        throw e;
                    }
                    names = new JSONArray(stored);
                }
                // The answer is a List of String names in the order the store gave them.
                List<String> list = new ArrayList<String>();
                for (int i = 0; i < names.length(); i++) {
                    list.add(names.getString(i));
                }
                answer(l, 0, list);
            } catch (Exception e) {
                answer(l, -1, null);
            }
        });
    }

    /**
     * These requests go through call, so the listener receives the store's whole JSON object and
     * shared login state is refreshed first.
     */
    public void requestRecommend(long bookId, ActionListener l) {
        call("/recommend?bid=" + bookId, l);
    }

    public void requestBookSets(ActionListener l) {
        call("/booksets", l);
    }

    public void order(long bookId, int index, ActionListener l) {
        call("/order?bid=" + bookId + "&index=" + index, l);
    }

    public void recharge(ActionListener l) {
        call("/recharge", l);
    }

    public void login(ActionListener l) {
        call("/login", l);
    }

    public void logout(ActionListener l) {
        call("/logout", l);
    }

    /** Stores the free or bought chapters of from..from+count-1; answers the number stored. */
    public void batchDownload(final long bookId, final int from, final int count, final ActionListener l) {
        // Each chapter goes to its own file under the index the store gives it; if a write throws
        // midway, the files already written stay and the answer is -1. The count answered is what
        // the store returned, which can be fewer than count.
        worker.execute(() -> {
            try {
                JSONArray chapters = get("/batch?bid=" + bookId + "&from=" + from + "&count=" + count)
                        .getJSONArray("chapters");
                for (int i = 0; i < chapters.length(); i++) {
                    JSONObject chapter = chapters.getJSONObject(i);
                    PageLoader.writeFile(PageLoader.chapterFile(bookId, chapter.getInt("index")),
                            chapter.getString("text"));
                }
                answer(l, 0, chapters.length());
            } catch (Exception e) {
                answer(l, -1, null);
            }
        });
    }

    /**
     * Blocking, for a worker thread: the chapter's text, or null when it must be bought (the order
     * and recharge info are then in BookStoreData).
     */
    public static String fetchChapter(long bookId, int index) throws IOException {
        // Runs on the caller's thread, not the worker, and never updates loggedIn.
        JSONObject json = get("/chapter?bid=" + bookId + "&index=" + index);
        try {
            // A missing needBuy counts as false. With needBuy set, bookName, orderInfo and
            // rechargeInfo are all required, and a missing one throws IOException after the
            // earlier fields were already stored.
            if (json.optBoolean("needBuy")) {
                BookStoreData.currentBookName = json.getString("bookName");
                BookStoreData.orderInfo = json.getJSONObject("orderInfo");
                BookStoreData.rechargeInfo = json.getJSONObject("rechargeInfo");
                return null;
            }
            return json.getString("text");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
