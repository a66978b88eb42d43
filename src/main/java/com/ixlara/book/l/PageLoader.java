package com.ixlara.book.l;

import android.os.Handler;

import com.ixlara.book.bookstore.BookStoreManager;
import com.ixlara.book.d.AppConfig;
import com.ixlara.book.k.ActionListener;
import com.ixlara.book.utils.AppInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * The online book's chapter loader. It keeps the window first..last of the chapters the reader has
 * laid out as chunks, reads chapters from books/<bookId>/<index>.txt and fetches missing ones from
 * the store, telling the reader's handler: 100 stored (arg1 = index, arg2 = offset), 101 must be bought,
 * 102 offer batch download, 103 network error.
 * status[0]: 0 text read from disk, 1 chapter not stored yet (being fetched), 2 no such chapter.
 */
public class PageLoader {
    /**
     * One loader is shared; release() drops it so the next getInstance() starts fresh.
     */
    private static PageLoader instance;

    private long bookId;
    private int chapterCount;
    private int first;
    private int last = -1;
    /**
     * -1 means no chapter is waiting to be shown.
     */
    private int requested = -1;
    private int requestedOffset;
    /**
     * The last chapter the store would not give (101). loadAdjacent does not fetch it again, and
     * its later arrival counts as bought.
     */
    private int refused = -1;
    private int boughtInRow;
    /**
     * Volatile because fetch threads read it to post their results.
     */
    private volatile Handler handler;
    private ActionListener listener;
    /**
     * Indexes with a fetch running. This keeps a second thread from starting for the same chapter
     * until fetched() removes the index.
     */
    private final Set<Integer> fetching = new HashSet<Integer>();

    public static synchronized PageLoader getInstance() {
        if (instance == null) {
            instance = new PageLoader();
        }
        return instance;
    }

    public static synchronized void release() {
        if (instance != null) {
            // With the handler cleared, fetches still running write their file but post nothing.
            instance.handler = null;
            instance = null;
        }
    }

    public static File chapterFile(long bookId, int index) {
        // Resolved under the app files directory, so AppInfo.init must have run.
        return new File(AppInfo.getInstance().context.getFilesDir(), "books/" + bookId + "/" + index + ".txt");
    }

    public static String readFile(File file) throws IOException {
        // A missing file gives null; an existing one is read whole as UTF-8.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    public static void writeFile(File file, String text) throws IOException {
        // Creates books/<bookId>/ as needed; the write replaces any earlier content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public void open(String fileName, int onlineType, Integer bookId, int chapterCount) {
        // bookId must not be null, because it is unboxed here.
        this.bookId = bookId;
        this.chapterCount = chapterCount;
        first = 0;
        // last < first marks an empty window until a chapter is loaded.
        last = -1;
        requested = -1;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private String read(int index) {
        try {
            return readFile(chapterFile(bookId, index));
        } catch (IOException e) {
            return null;
        }
    }

    public String loadChapter(int index, int[] status) {
        // Out of range gives status 2 and leaves the window as it was.
        if (index < 0 || index >= chapterCount) {
            status[0] = 2;
            return null;
        }
        // The window becomes this one chapter even when it is not stored yet, so adjacent loads
        // grow from here.
        first = index;
        last = index;
        String text = read(index);
        status[0] = text == null ? 1 : 0;
        if (text == null) {
            // Returns null at once; the fetched text is announced only if this is the requested
            // chapter.
            fetch(index);
        }
        return text;
    }

    /** The chapter, and the offset in it, that message 100 shows once that chapter is stored. */
    public void request(int index, int offset) {
        requested = index;
        requestedOffset = offset;
    }

    /** Grows the window by the chapter after (next) or before it when stored, else fetches it for later. */
    public String loadAdjacent(boolean next, int[] status) {
        // With window 3..5, next tries 6 and previous tries 2.
        int index = next ? last + 1 : first - 1;
        // last < first means no chapter has been loaded yet.
        if (last < first || index < 0 || index >= chapterCount) {
            status[0] = 2;
            return null;
        }
        String text = read(index);
        status[0] = text == null ? 1 : 0;
        // A refused chapter is not fetched again from here; gotoChapter and reload can still ask
        // for it.
        if (text == null && index != refused) {
            fetch(index);
        } else if (text != null) {
            // Only stored text widens the window.
            if (next) {
                last = index;
            } else {
                first = index;
            }
        }
        return text;
    }

    public void dropFirst() {
        // Leaves at least one chapter in a non-empty window.
        if (first < last) {
            first++;
        }
    }

    public void dropLast() {
        if (last > first) {
            last--;
        }
    }

    public int chapterIndexAt(int chunk) {
        // chunk counts from the window start: with first 3, chunk 2 is chapter 5.
        return first + chunk;
    }

    public double startPercent(int chunk) {
        // Chapter 5 of 20 starts at 0.25; Math.max keeps a zero chapter count from dividing by
        // zero.
        return (double) chapterIndexAt(chunk) / Math.max(1, chapterCount);
    }

    public double endPercent() {
        // The fraction read after the window's last chapter: last 4 of 20 gives 0.25.
        return (double) (last + 1) / Math.max(1, chapterCount);
    }

    /** Shows the chapter through message 100: at once when stored, else once fetched; override fetches it again. */
    public void gotoChapter(int index, boolean override) {
        if (index < 0 || index >= chapterCount) {
            if (listener != null) {
                // Out of range is reported with code Integer.MIN_VALUE, and nothing is requested.
                listener.onNetworkError(0, Integer.MIN_VALUE, null);
            }
            return;
        }
        // Recorded before the check so that a fetch finishing later is shown; the offset resets to
        // 0.
        request(index, 0);
        if (!override && chapterFile(bookId, index).exists()) {
            send(100, index);
        } else {
            fetch(index);
        }
    }

    public void switchChapter(int current, boolean next) {
        // No bounds check here; gotoChapter reports an index past either end.
        gotoChapter(next ? current + 1 : current - 1, false);
    }

    public void reload() {
        // Does nothing until a chapter has been requested.
        if (requested >= 0) {
            fetch(requested);
        }
    }

    private void send(int what, int index) {
        Handler h = handler;
        if (h != null) {
            // Every message carries requestedOffset as arg2, not only 100.
            h.obtainMessage(what, index, requestedOffset).sendToTarget();
        }
    }

    private void fetch(final int index) {
        // A fetch is already running for this index and will report itself.
        if (!fetching.add(index)) {
            return;
        }
        // The book is captured now, so a later open() of another book cannot change where this
        // chapter is written.
        final long book = bookId;
        new Thread(() -> {
            int what;
            try {
                // Runs off the main thread. null text means the chapter must be bought (101); an
                // IOException, including one from writing the file, gives 103.
                String text = BookStoreManager.fetchChapter(book, index);
                if (text != null) {
                    // Written before 100 is posted, so the chapter can be read from disk when the
                    // message arrives.
                    writeFile(chapterFile(book, index), text);
                }
                what = text == null ? 101 : 100;
            } catch (IOException e) {
                what = 103;
            }
            final int result = what;
            // Read once, since release() may clear the field meanwhile.
            Handler h = handler;
            if (h != null) {
                h.post(() -> fetched(index, result));
            }
        }).start();
    }

    /**
     * On the main thread. Only the chapter last asked for is shown (a fetch for the window stays
     * quiet); a refused chapter that then arrives counts as bought, in a row until a free one.
     */
    private void fetched(int index, int what) {
        // Freed first, so a refused or failed chapter can be fetched again.
        fetching.remove(index);
        // If chapter 7 was refused (101) and then arrives, it counts as bought and refused is
        // cleared.
        boolean bought = what == 100 && index == refused;
        if (what == 101) {
            refused = index;
        } else if (bought) {
            refused = -1;
        }
        // Results for other chapters only update refused; a stored one is already on disk.
        if (index != requested) {
            return;
        }
        send(what, index);
        if (what == 100) {
            // A free chapter resets the run. With batchDownloadCount 3, the third bought chapter
            // in a row sends 102 and the count starts over.
            boughtInRow = bought ? boughtInRow + 1 : 0;
            if (boughtInRow >= AppConfig.batchDownloadCount) {
                boughtInRow = 0;
                send(102, index);
            }
        }
    }
}
