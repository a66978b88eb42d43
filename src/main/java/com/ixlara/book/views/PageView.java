/*
 * Content arrives as chunks through layoutContent, appendContent and prependContent, and leaves
 * through the two chunk-removed callbacks; each change bumps version and marks the layout dirty.
 * Before any read or draw, ensureLayout builds the drawn copy, breaks each chunk into Line
 * records, has paginate give them pages or strip positions, and then has place return the view to
 * anchor. Turning, scrolling, showAt and highlight all work by setting anchor. Motion runs as
 * runnables on handler; when a move runs out of text, extend asks the reader for more, and failing
 * that boundary reports the edge.
 */
package com.ixlara.book.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.OverScroller;
import android.widget.Toast;

import com.ixlara.book.activityComm.TextReader;
import com.ixlara.book.b.PageEventListener;
import com.ixlara.book.bookstore.BookMeta;
import com.ixlara.book.d.ReaderSettings;
import com.ixlara.book.l.PageInfo;
import com.ixlara.book.l.PageLoader;
import com.ixlara.book.l.SearchHit;

import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The reader's page. It holds the window text (the loaded chunks joined), breaks it into lines
 * and pages, and shows one page at a time (page mode, with a cover page before the book's start)
 * or a continuous strip (scroll mode). Every offset it takes or hands out is a window offset.
 */
public class PageView extends View {
    /**
     * adjustBreak pulls up to two of these onto the end of a line, so none starts the next one.
     */
    private static final String CLOSERS = "，。、；：？！）》」』”’,.;:?!)]";
    /**
     * With line repair, a newline that follows one of these stays a paragraph break.
     */
    private static final String ENDERS = "。！？…”」』.!?\"";
    /**
     * Characters beyond the page, before or after it: fewer than this counts as near the window's
     * edge.
     */
    private static final int NEAR = 1000;
    /**
     * Rows of {background, text} colours, chosen by setThemeIndex and stored by applyTheme.
     */
    private static final int[][] THEMES = {{0xFFF3E9D2, 0xFF1A1A1A}, {0xFFFFFFFF, 0xFF111111},
            {0xFFCCE8CF, 0xFF1F3A22}, {0xFFE6D3B3, 0xFF3B2A14}, {0xFFD6E4F0, 0xFF1B2A3A},
            {0xFFF6E3E3, 0xFF402020}};

    /**
     * One laid-out line: [start, end) in shown, its page and column (page mode), its top in px
     * below the body top (within its column, or along the whole strip in scroll mode), and the
     * indent of a paragraph's first line. paraEnd marks the last line of a paragraph; chunkStart
     * marks the first line of a chunk.
     */
    private static final class Line {
        int start, end, page, col;
        float top, indent;
        boolean paraEnd, chunkStart;
    }

    /**
     * True while the cover (page -1) is drawn instead of pageIndex.
     */
    public boolean coverShowing;
    public int pageHeight;

    private final TextReader reader;
    private PageEventListener listener;
    /**
     * Every runnable here is posted on this handler; setHandler moves them to a new one.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint();
    private final float density;
    private final int touchSlop;
    private final OverScroller scroller;

    /**
     * The window text; each add puts one entry with the chunk's length into chunks at the same
     * end.
     */
    private final StringBuilder text = new StringBuilder();
    private final List<Integer> chunks = new ArrayList<>();
    /**
     * pages holds the index in lines of each page's first line, in page mode only.
     */
    private final List<Line> lines = new ArrayList<>();
    private final List<Integer> pages = new ArrayList<>();
    /**
     * The drawn copy of text, the same length as text so that every offset lines up with it.
     */
    private String shown = "";
    /**
     * laidOut turns true at the first layout that yields lines and stays so until reset.
     */
    private boolean dirty = true, laidOut;
    /**
     * Bumped on each content change; extend compares it before and after asking for text.
     */
    private int version;

    private int viewWidth;
    private Typeface typeface = Typeface.DEFAULT;
    /**
     * paddingH and paddingV are scaled by density, while lineGap and pageMargin are used as pixels
     * as they stand.
     */
    private int fontStyle, lineGap = 10, paddingH = 16, paddingV = 12, pageMargin = 16;
    private float paraFactor = 1.5F;
    private boolean lineBreak = true, lineRepair, doublePage, scrollMode;
    private int themeIndex, bgColor = THEMES[0][0];
    private Bitmap bgBitmap, thumb;
    private String thumbPath;

    /**
     * Filled by ensureLayout. ascent is negative, so top - ascent gives a line's baseline.
     */
    private float bodyL, bodyT, bodyH, colW, colGap, lineH, ascent, indentPx, infoH;
    private int cols = 1;
    private final RectF coverButton = new RectF();

    /**
     * anchor is the window offset of the line at the top of the view; hlStart of -1 means no
     * highlight; scrollStart is the scrollY a drag or fling started from.
     */
    private int anchor, pageIndex, scrollStart, hlStart = -1, hlLength;
    /**
     * slide is the page's horizontal shift during a swipe or turn: above zero the previous page
     * shows on the left, below zero the next page shows on the right.
     */
    private float anchorDelta, scrollY, slide, downX, downY;
    /**
     * bookStart says the window begins at the book's start, which allows the cover page;
     * boundaryPending stops auto-read from reporting the same edge twice.
     */
    private boolean bookStart, boundaryPending;

    private boolean autoReading, autoPaused;
    private int speed = 5, ticks;
    /**
     * In page mode, how many pixels of the next page auto-read has uncovered from the top.
     */
    private float autoPos;

    /**
     * A level of -1 leaves the battery text empty.
     */
    private int battery = -1;
    private double progress;
    /**
     * namesKey is bookId:lastModified of the file that chapterNames was read from.
     */
    private String chapterName = "", namesKey;
    private List<String> chapterNames;

    private final Runnable slideTick = new Runnable() {
        @Override
        public void run() {
            // Each 16 ms frame keeps 60% of the shift until it is under 4 dp, then snaps to 0: for
            // example 400 px becomes 240, then 144, then 86.
            slide = Math.abs(slide) < 4 * density ? 0 : slide * 0.6F;
            invalidate();
            if (slide != 0) {
                handler.postDelayed(this, 16);
            }
        }
    };

    private final Runnable flingTick = new Runnable() {
        @Override
        public void run() {
            // When the scroller finishes, endMotion reports the whole move once.
            if (scroller.computeScrollOffset()) {
                setScroll(scroller.getCurrY());
                handler.postDelayed(this, 16);
            } else {
                endMotion();
            }
        }
    };

    /**
     * Page mode uncovers the next page from the top down, a page taking 30 s at speed 1 and 3 s at
     * speed 10; scroll mode moves the strip a little each tick.
     */
    private final Runnable autoTick = new Runnable() {
        @Override
        public void run() {
            if (!autoReading || autoPaused) {
                return;
            }
            ensureLayout();
            // Scroll mode moves speed × 0.3 dp each 50 ms tick; at speed 5 and density 2 that is 3
            // px, or 60 px a second. At the strip's end it first tries extend, and only if no text
            // arrives reports the boundary.
            if (!boundaryPending && scrollMode) {
                if (scrollY < maxScroll() - 1) {
                    setScroll(scrollY + speed * density * 0.3F);
                } else if (!extend(true)) {
                    boundary(true);
                }
                // Every 40th tick, about every 2 s, refreshes progress and the chapter name.
                if (++ticks % 40 == 0) {
                    updateInfo();
                }
            } else if (!boundaryPending) {
                // A page takes (33 - 3 × speed) seconds at 20 ticks a second, so each tick adds
                // that share of pageHeight: at speed 5, 18 s, or pageHeight / 360 per tick.
                autoPos += pageHeight / ((33 - 3 * speed) * 20F);
                if (autoPos >= pageHeight) {
                    // A fully uncovered page turns without animation; if it cannot turn, autoPos
                    // stays at pageHeight until new text arrives.
                    autoPos = turn(true, false) ? 0 : pageHeight;
                }
                invalidate();
            }
            // Checked again because turning or reaching a boundary may stop or pause auto-read
            // through the reader.
            if (autoReading && !autoPaused) {
                handler.postDelayed(this, 50);
            }
        }
    };

    /**
     * width and height serve until onSizeChanged reports real ones.
     */
    public PageView(TextReader reader, int width, int height) {
        super(reader);
        this.reader = reader;
        this.viewWidth = width;
        this.pageHeight = height;
        this.density = reader.getResources().getDisplayMetrics().density;
        this.touchSlop = ViewConfiguration.get(reader).getScaledTouchSlop();
        this.scroller = new OverScroller(reader);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setFocusable(true);
        setFocusableInTouchMode(true);
        paint.setTextSize(18 * density);
        infoPaint.setTextSize(12 * density);
        markPaint.setStrokeWidth(density);
        // Colours the text, mark and info paints from the first theme.
        setTextColor(THEMES[0][1]);
    }

    public void setPageListener(PageEventListener l) {
        this.listener = l;
        // Calls initReaderView at once, so the listener must be ready before it is passed in.
        l.initReaderView();
    }

    public void setHandler(Handler h) {
        // Motion and the auto-read tick are cancelled on the old handler before it is replaced;
        // only auto-read is restarted on the new one.
        stopMotion();
        handler.removeCallbacks(autoTick);
        handler = h;
        if (autoReading && !autoPaused) {
            handler.post(autoTick);
        }
    }

    /**
     * Starts a new window with this one chunk, going back to the first page with no cover and no
     * highlight.
     */
    public long layoutContent(Object content, int bookType, String extra) {
        text.setLength(0);
        chunks.clear();
        anchor = pageIndex = 0;
        anchorDelta = scrollY = autoPos = 0;
        bookStart = coverShowing = false;
        hlStart = -1;
        return addChunk(content, false);
    }

    public long appendContent(Object content, int bookType, String extra) {
        return addChunk(content, false);
    }

    public long prependContent(Object content, int bookType, String extra) {
        return addChunk(content, true);
    }

    /**
     * The chunk is stored as String.valueOf(content). Prepending shifts anchor and the highlight
     * by its length, so the same text stays in view.
     */
    private long addChunk(Object content, boolean front) {
        String s = String.valueOf(content);
        int len = s.length();
        if (front) {
            text.insert(0, s);
            chunks.add(0, len);
            anchor += len;
            hlStart = hlStart >= 0 ? hlStart + len : -1;
            // Text now sits before the old start, so the window may no longer begin at the book's
            // start.
            bookStart = false;
        } else {
            text.append(s);
            chunks.add(len);
        }
        contentChanged();
        // The length sits in both 32-bit halves: a length of 5 gives 0x0000000500000005.
        return ((long) len << 32) | len;
    }

    /**
     * Drops length characters from the front and shifts anchor back, stopping at 0: anchor 1200
     * with length 1000 becomes 200. A highlight inside the removed part is cleared.
     */
    public void onFirstChunkRemoved(int length) {
        length = Math.min(length, text.length());
        text.delete(0, length);
        if (!chunks.isEmpty()) {
            chunks.remove(0);
        }
        anchor = Math.max(0, anchor - length);
        hlStart = hlStart >= length ? hlStart - length : -1;
        bookStart = false;
        contentChanged();
    }

    public void onLastChunkRemoved(int length) {
        // Cuts length characters off the end and pulls anchor back if it now lies past the text.
        text.setLength(Math.max(0, text.length() - length));
        if (!chunks.isEmpty()) {
            chunks.remove(chunks.size() - 1);
        }
        anchor = Math.min(anchor, text.length());
        contentChanged();
    }

    /**
     * Resetting boundaryPending lets auto-read report an edge again once new text is in.
     */
    private void contentChanged() {
        version++;
        boundaryPending = false;
        dirty = true;
        invalidate();
    }

    public void reset() {
        layoutContent("", 0, "");
        // layoutContent("") adds an empty chunk, so chunks is cleared after it.
        chunks.clear();
        slide = 0;
        chapterName = "";
        laidOut = false;
        stopMotion();
    }

    public void release() {
        stopAutoRead();
        stopMotion();
        bgBitmap = thumb = null;
        bgPaint.setShader(null);
    }

    public boolean isReady() {
        ensureLayout();
        return !lines.isEmpty();
    }

    public boolean hasLayout() {
        return laidOut;
    }

    public void markChapterStart() {
        bookStart = true;
    }

    public void clearChapterStart() {
        bookStart = coverShowing = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero width or height is ignored, so the last real size stays in use.
        if (w > 0 && h > 0) {
            viewWidth = w;
            pageHeight = h;
            dirty = true;
        }
    }

    /**
     * The steps run in order: metrics, drawn copy, line breaking, pagination, then place. Each
     * later step reads what the one before it set.
     */
    private void ensureLayout() {
        if (!dirty) {
            return;
        }
        dirty = false;
        Paint.FontMetrics fm = paint.getFontMetrics();
        ascent = fm.ascent;
        lineH = fm.descent - fm.ascent;
        infoH = infoPaint.getFontMetrics().descent - infoPaint.getFontMetrics().ascent;
        bodyL = (paddingH + ReaderSettings.sideMargin) * density;
        // A visible header takes a line of info text plus pageMargin off the body's top; the
        // footer does the same at the foot in bodyH.
        bodyT = paddingV * density + (ReaderSettings.headerVisible ? infoH + pageMargin : 0);
        // At least one line tall, so each page holds at least one line.
        bodyH = Math.max(lineH, pageHeight - paddingV * density - bodyT
                - (ReaderSettings.footerVisible ? infoH + pageMargin : 0));
        // Two columns only in page mode with doublePage on; colGap is then twice pageMargin.
        cols = doublePage && !scrollMode ? 2 : 1;
        colGap = cols > 1 ? pageMargin * 2 : 0;
        // A column is at least one text size wide, so breakText can always fit a character.
        colW = Math.max(paint.getTextSize(), (viewWidth - 2 * bodyL - colGap) / cols);
        // firstLineIndent counts quarters of the text size: 8 at a 36 px text size gives 72 px.
        indentPx = Math.max(0, ReaderSettings.firstLineIndent) * paint.getTextSize() / 4F;
        coverButton.set(viewWidth * 0.25F, pageHeight * 0.72F, viewWidth * 0.75F,
                pageHeight * 0.72F + 44 * density);
        // The drawn copy keeps every offset: carriage returns, and with line repair the line
        // ends inside a sentence, become zero-width spaces.
        char[] chars = new char[text.length()];
        text.getChars(0, chars.length, chars, 0);
        // Tabs become spaces. A '\r' always becomes a zero-width space. A '\n' becomes one only
        // with line repair on, when it is neither the first nor the last character, follows no
        // ender and no other newline, and comes before a non-space: in "他说\n话" it goes, in "完。\n下"
        // it stays.
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\t') {
                chars[i] = ' ';
            } else if (chars[i] == '\r' || chars[i] == '\n' && lineRepair && i > 0
                    && i + 1 < chars.length && ENDERS.indexOf(chars[i - 1]) < 0
                    && chars[i - 1] != '\n' && !isSpace(chars[i + 1])) {
                chars[i] = '\u200B';
            }
        }
        shown = new String(chars);
        lines.clear();
        pages.clear();
        // cs is each chunk's start offset; the end is clamped so a chunk never reaches past shown.
        int cs = 0;
        for (int len : chunks) {
            breakChunk(cs, Math.min(cs + len, shown.length()));
            cs += len;
        }
        paginate();
        laidOut |= !lines.isEmpty();
        place();
    }

    private static boolean isSpace(char c) {
        return Character.isWhitespace(c) || c == '\u3000';
    }

    /**
     * Breaks each '\n'-separated paragraph of one chunk into lines. The newline itself is in no
     * line, and an empty paragraph gives no line at all.
     */
    private void breakChunk(int cs, int ce) {
        boolean chunkFirst = true;
        for (int p = cs; p < ce; ) {
            int pe = shown.indexOf('\n', p);
            // A paragraph ends at the next newline or at the chunk's end, whichever comes first.
            pe = pe < 0 || pe > ce ? ce : pe;
            int s = p;
            // Leading spaces are dropped only while an indent is set, since the indent then stands
            // in for them.
            while (indentPx > 0 && s < pe && isSpace(shown.charAt(s))) {
                s++;
            }
            for (boolean first = true; s < pe; first = false) {
                // At least one character per line, so the loop always moves on even when nothing
                // fits.
                int e = s + Math.max(1, paint.breakText(shown, s, pe, true,
                        colW - (first ? indentPx : 0), null));
                Line l = new Line();
                l.start = s;
                // Break rules apply only where the paragraph goes on past this line.
                l.end = lineBreak && e < pe ? adjustBreak(s, e, pe) : e;
                l.indent = first ? indentPx : 0;
                l.chunkStart = chunkFirst;
                l.paraEnd = l.end >= pe;
                lines.add(l);
                chunkFirst = false;
                s = l.end;
            }
            // Skips the newline that ended the paragraph.
            p = pe + 1;
        }
    }

    /**
     * Keeps closing punctuation off a line's start and does not split a latin word.
     */
    private int adjustBreak(int s, int e, int pe) {
        int k = e;
        // A break that lands before "，" pulls it up, so the line may run up to two characters past
        // colW.
        while (k < pe && k - e < 2 && CLOSERS.indexOf(shown.charAt(k)) >= 0) {
            k++;
        }
        if (k > e) {
            return k;
        }
        // When the break falls inside an ASCII word, the line ends after the last space instead:
        // "hello wor|ld" becomes "hello " and "world". A word with no space before it on the line
        // stays split.
        if (isWordChar(shown.charAt(e - 1)) && isWordChar(shown.charAt(e))) {
            int b = e - 1;
            while (b > s && shown.charAt(b - 1) != ' ') {
                b--;
            }
            return b > s ? b : e;
        }
        return e;
    }

    /**
     * Only ASCII letters and digits count, so Chinese text can break anywhere.
     */
    private static boolean isWordChar(char c) {
        return c < 128 && Character.isLetterOrDigit(c);
    }

    /**
     * Page mode: a chunk (chapter) always starts a page; with vertical align 1 the lines of a full
     * column are spread over the page's height, else the spare height stays at its foot. Scroll
     * mode: lines follow one another, with a gap before each chunk.
     */
    private void paginate() {
        // The distance between line tops; a paragraph's last line adds lineGap × (paraFactor - 1)
        // more, so 10 px at 1.5 gives an extra 5.
        float step = lineH + lineGap;
        float y = 0;
        int col = 0;
        int colStart = 0;
        for (int i = 0; i < lines.size(); i++) {
            Line l = lines.get(i);
            if (scrollMode) {
                // Scroll mode leaves two line steps of space before each chunk after the first.
                y += l.chunkStart && i > 0 ? step * 2 : 0;
            } else if (i == 0) {
                pages.add(0);
            } else if (l.chunkStart || y + lineH > bodyH) {
                if (!l.chunkStart && ReaderSettings.verticalAlign == 1 && i - colStart > 1) {
                    float spare = bodyH - lines.get(i - 1).top - lineH;
                    for (int k = colStart + 1; k < i; k++) {
                        lines.get(k).top += spare * (k - colStart) / (i - 1 - colStart);
                    }
                }
                colStart = i;
                y = 0;
                // A chunk start always begins a new page, even from the first column; otherwise a
                // new page begins after cols columns.
                if (l.chunkStart || ++col >= cols) {
                    col = 0;
                    pages.add(i);
                }
            }
            l.top = y;
            l.col = col;
            l.page = Math.max(0, pages.size() - 1);
            y += step + (l.paraEnd ? lineGap * (paraFactor - 1F) : 0);
        }
    }

    /**
     * Scroll mode puts anchor's line at the top, offset by anchorDelta and clamped to the strip;
     * page mode shows the page holding anchor's line.
     */
    private void place() {
        if (lines.isEmpty()) {
            pageIndex = 0;
            scrollY = 0;
        } else if (scrollMode) {
            scrollY = Math.max(0, Math.min(lines.get(lineOf(anchor, false)).top + anchorDelta,
                    maxScroll()));
        } else {
            pageIndex = lines.get(lineOf(anchor, false)).page;
        }
    }

    /**
     * The last line whose start offset (or, byY, whose top) is at most value.
     */
    private int lineOf(float value, boolean byY) {
        // Searches with an upper middle so lo always advances. A value before the first line gives
        // 0, and so does an empty list. Searching by y is used only in scroll mode, where tops
        // rise down the list.
        int lo = 0;
        int hi = lines.size() - 1;
        while (lo < hi) {
            int m = (lo + hi + 1) >>> 1;
            Line l = lines.get(m);
            if ((byY ? l.top : l.start) <= value) {
                lo = m;
            } else {
                hi = m - 1;
            }
        }
        return lo;
    }

    /**
     * The scrollY that puts the last line's foot at the body's foot: top 5000, lineH 40 and bodyH
     * 1000 give 4040.
     */
    private float maxScroll() {
        return lines.isEmpty() ? 0 : Math.max(0, lines.get(lines.size() - 1).top + lineH - bodyH);
    }

    private int pageStart(int page) {
        // A page past the last one is read as the last page.
        return pages.isEmpty() ? 0 : lines.get(pages.get(Math.min(page, pages.size() - 1))).start;
    }

    private int lineStart(int index) {
        // Past the last line it gives the window's end, so a line range converts to offsets up to
        // the end of the text.
        return index < lines.size() ? lines.get(index).start : text.length();
    }

    /**
     * Gives a range of line indices [first, end).
     */
    private int[] visibleLines() {
        ensureLayout();
        if (lines.isEmpty()) {
            return new int[]{0, 0};
        }
        if (!scrollMode) {
            int p = Math.min(pageIndex, pages.size() - 1);
            return new int[]{pages.get(p), p + 1 < pages.size() ? pages.get(p + 1) : lines.size()};
        }
        int a = lineOf(scrollY, true);
        // A line that has scrolled off by all but 1 px or less does not count as visible.
        if (lines.get(a).top + lineH <= scrollY + 1 && a + 1 < lines.size()) {
            a++;
        }
        int b = a + 1;
        // Takes every line whose top is above the body's foot, including one that is only partly
        // shown.
        while (b < lines.size() && lines.get(b).top < scrollY + bodyH) {
            b++;
        }
        return new int[]{a, b};
    }

    public PageInfo getCurrentPage() {
        int[] v = visibleLines();
        PageInfo info = new PageInfo();
        // The page runs from its first line's start to the next line's start, so it includes the
        // newlines in between. With no lines it is empty, at anchor.
        info.start = lines.isEmpty() ? Math.min(anchor, text.length()) : lineStart(v[0]);
        info.length = lineStart(v[1]) - info.start;
        info.text = text.substring(info.start, info.start + info.length);
        return info;
    }

    public PageInfo getBottomPage() {
        return getCurrentPage();
    }

    public String getCurrentText() {
        return getCurrentPage().text.trim();
    }

    public String getPageSnapshot() {
        int[] v = visibleLines();
        StringBuilder sb = new StringBuilder();
        for (int i = v[0]; i < v[1]; i++) {
            // Copies from text rather than shown, so replaced characters appear as they were.
            sb.append(text, lines.get(i).start, lines.get(i).end).append('\n');
        }
        return sb.toString();
    }

    public boolean nearEnd() {
        PageInfo p = getCurrentPage();
        // For example, a 20000-character window with a page at 18500 and 600 long leaves 900,
        // which is near.
        return text.length() - p.start - p.length < NEAR;
    }

    public boolean nearStart() {
        return getCurrentPage().start < NEAR;
    }

    public void showAt(int offset) {
        anchor = Math.max(0, Math.min(offset, text.length()));
        anchorDelta = slide = 0;
        // The cover shows only in page mode, when the window starts at the book and the offset
        // lies within its first 16 characters.
        coverShowing = bookStart && offset <= 16 && !scrollMode;
        restoreOffset(anchor);
        updateInfo();
    }

    public void relayoutAt(int offset) {
        dirty = true;
        showAt(offset);
    }

    public void relayout() {
        dirty = true;
        ensureLayout();
        invalidate();
    }

    /**
     * Lays the text out again after a layout setting changed and keeps the page shown; the
     * reader's offset counts only when nothing was laid out yet.
     */
    public void reflow(int offset) {
        if (!laidOut) {
            anchor = Math.max(0, Math.min(offset, text.length()));
            anchorDelta = 0;
        }
        relayout();
    }

    public void restoreOffset(int offset) {
        // Re-clamping only for a new offset keeps the current scroll offset within the line.
        if (offset != anchor) {
            anchor = Math.max(0, Math.min(offset, text.length()));
            anchorDelta = 0;
        }
        // ensureLayout ends in place, so place runs either way.
        if (dirty) {
            ensureLayout();
        } else {
            place();
        }
        invalidate();
    }

    public void refresh() {
        ensureLayout();
        updateInfo();
        invalidate();
    }

    public void setScrollMode(boolean on) {
        if (on != scrollMode) {
            scrollMode = on;
            // A scroll offset means nothing in the other mode, so it is dropped; relayout keeps
            // anchor.
            anchorDelta = slide = autoPos = 0;
            coverShowing = false;
            stopMotion();
            relayout();
        }
    }

    /**
     * anchor follows the line at the strip's top, so a later relayout returns to the same text.
     */
    private void setScroll(float y) {
        int old = (int) scrollY;
        scrollY = Math.max(0, Math.min(y, maxScroll()));
        if (!lines.isEmpty()) {
            Line l = lines.get(lineOf(scrollY, true));
            anchor = l.start;
            anchorDelta = scrollY - l.top;
        }
        // The reader hears only of whole-pixel changes.
        if (old != (int) scrollY) {
            reader.onPageScroll(0, (int) scrollY, 0);
        }
        invalidate();
    }

    /**
     * Page -1 is the cover, valid only at the book's start.
     */
    private boolean valid(int page) {
        return page >= 0 ? page < pages.size() : page == -1 && atBookStart();
    }

    /**
     * Any book type but 4 counts as being at its start. Type 4 counts only when bookStart is set
     * or the first chunk is chapter index 0.
     */
    private boolean atBookStart() {
        return bookStart || reader.getBookType() != 4
                || !chunks.isEmpty() && PageLoader.getInstance().chapterIndexAt(0) == 0;
    }

    /**
     * For type 4 the chapter count must be known and the last chunk must hold the last chapter.
     */
    private boolean atBookEnd() {
        int count = reader.getBookInfo().chapterCount;
        return reader.getBookType() != 4 || count > 0 && !chunks.isEmpty()
                && PageLoader.getInstance().chapterIndexAt(chunks.size() - 1) >= count - 1;
    }

    /**
     * Text counts as added only if version changed before onScrollEnded returned, meaning a chunk
     * came in during the call; the layout is then brought up to date.
     */
    private boolean extend(boolean forward) {
        int before = version;
        reader.onScrollEnded(0, forward ? 1 : 0, 0, forward ? 0 : 1);
        ensureLayout();
        return before != version;
    }

    /**
     * The window has no more text that way: the end of the book ends reading, anything else goes
     * to the reader (an online book loads the chapter once stored, a local one offers the next book).
     * Auto-read asks only once until new text arrives.
     */
    private void boundary(boolean forward) {
        // Going back at the book's start does nothing.
        if (!forward && atBookStart()) {
            return;
        }
        // Reaching the end of the book going forward finishes reading only under auto-read or for
        // type 4; the other cases go to onChapterBoundary.
        if (forward && atBookEnd() && (autoReading || reader.getBookType() == 4)) {
            reader.finishReadingChapter();
        } else if (!autoReading || !boundaryPending) {
            boundaryPending = true;
            // The flag is true only for type 4, when the file exists for the chapter at position
            // chunks.size() (forward) or -1 (back).
            reader.onChapterBoundary(forward, reader.getBookType() == 4 && PageLoader.chapterFile(reader.getBookInfo().bookId,
                    PageLoader.getInstance().chapterIndexAt(forward ? chunks.size() : -1)).exists());
        }
    }

    /**
     * oldTop and newTop are page start offsets in page mode and scroll pixels in scroll mode.
     */
    private void moved(boolean forward, int oldTop, int newTop) {
        boundaryPending = false;
        if (listener != null) {
            listener.dismissHintDialog();
        }
        if (newTop != oldTop) {
            reader.onScrollEnded(0, newTop, 0, oldTop);
        }
        // Going back with more than three chunks, if the text after the page is longer than the
        // last chunk plus 800, the reader is asked to drop a chunk: with a last chunk of 3000 and
        // 4000 characters after the page, 4000 > 3800.
        if (!forward && chunks.size() > 3) {
            PageInfo p = getCurrentPage();
            if (text.length() - p.start - p.length > chunks.get(chunks.size() - 1) + 800) {
                reader.removeLastPage();
            }
        }
        updateInfo();
    }

    private void updateInfo() {
        if (!lines.isEmpty() && !chunks.isEmpty()) {
            // Passes -1.0 as the progress value.
            reader.updateProgress(-1.0);
            String name = reader.getBookType() == 4 ? reader.getCurrentChapterName(new int[1]) : null;
            chapterName = name != null ? name : "";
        }
    }

    private boolean turn(boolean forward, boolean animate) {
        ensureLayout();
        if (lines.isEmpty()) {
            return false;
        }
        if (scrollMode) {
            return scrollPage(forward, animate);
        }
        int step = forward ? 1 : -1;
        // Page -1 stands for the cover.
        int cur = coverShowing ? -1 : pageIndex;
        if (!valid(cur + step)) {
            // More text is tried only from a real page, not from the cover. The page is then read
            // again, because the new layout can move pageIndex.
            boolean more = cur >= 0 && extend(forward);
            cur = coverShowing ? -1 : pageIndex;
            if (!more || !valid(cur + step)) {
                boundary(forward);
                return false;
            }
        }
        int oldStart = pageStart(pageIndex);
        // The cover comes back only by stepping back from page 0 onto page -1.
        coverShowing = cur + step < 0;
        pageIndex = Math.max(0, cur + step);
        anchor = pageStart(pageIndex);
        anchorDelta = 0;
        // The new page starts one width to the side and eases in; a drag's shift carries on, so a
        // forward swipe released at -200 px starts at viewWidth - 200.
        slide = animate ? slide + step * viewWidth : 0;
        startSlide();
        moved(forward, oldStart, anchor);
        return true;
    }

    private boolean scrollPage(boolean forward, boolean animate) {
        // At either end (within 1 px) it first tries for more text; it reports the boundary when
        // none comes or when the position is still at the end.
        if ((forward ? scrollY >= maxScroll() - 1 : scrollY <= 1)
                && (!extend(forward) || (forward ? scrollY >= maxScroll() - 1 : scrollY <= 1))) {
            boundary(forward);
            return false;
        }
        int old = (int) scrollY;
        // Moves a body height less one line and its gap, so one line of the last screen stays in
        // view.
        float dist = (bodyH - lineH - lineGap) * (forward ? 1 : -1);
        // An animated move runs on the scroller for 300 ms, and endMotion reports it when the
        // scroller finishes.
        if (animate) {
            scrollStart = old;
            scroller.startScroll(0, old, 0,
                    (int) Math.max(0, Math.min(scrollY + dist, maxScroll())) - old, 300);
            handler.removeCallbacks(flingTick);
            handler.post(flingTick);
        } else {
            setScroll(scrollY + dist);
            moved(forward, old, (int) scrollY);
        }
        return true;
    }

    private void stopMotion() {
        scroller.forceFinished(true);
        handler.removeCallbacks(flingTick);
        handler.removeCallbacks(slideTick);
    }

    private void startSlide() {
        handler.removeCallbacks(slideTick);
        if (slide != 0) {
            handler.postDelayed(slideTick, 16);
        }
        invalidate();
    }

    private void endMotion() {
        handler.removeCallbacks(flingTick);
        // The direction comes from where the motion began.
        moved(scrollY > scrollStart, scrollStart, (int) scrollY);
        scrollStart = (int) scrollY;
    }

    public void nextPage(boolean animate) {
        turn(true, animate);
    }

    public void prevPage(boolean animate) {
        turn(false, animate);
    }

    public void dragBy(int dy, MotionEvent event) {
        ensureLayout();
        setScroll(scrollY + dy);
    }

    public void flingBy(int velocity, MotionEvent event) {
        ensureLayout();
        scroller.forceFinished(true);
        // The velocity is negated for the scroller, and the fling stays between 0 and maxScroll.
        scroller.fling(0, (int) scrollY, 0, -velocity, 0, 0, 0, (int) maxScroll());
        handler.removeCallbacks(flingTick);
        handler.post(flingTick);
    }

    public void endScroll(MotionEvent event) {
        scroller.forceFinished(true);
        endMotion();
    }

    /**
     * Page mode gestures: a swipe turns the way it went (left or up: forward), a tap turns by
     * the half of the page it hit.
     */
    public void onTouchPage(MotionEvent event) {
        ensureLayout();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            stopMotion();
            scrollStart = (int) scrollY;
            slide = 0;
            invalidate();
        } else if (action == MotionEvent.ACTION_MOVE && !scrollMode) {
            slide = event.getX() - downX;
            // A drag shifts the page only when a page (or the cover) lies that way; dragging right
            // shows the previous one.
            slide = valid((coverShowing ? -1 : pageIndex) + (slide > 0 ? -1 : 1)) ? slide : 0;
            invalidate();
        } else if (action == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            boolean forward;
            // A touch that stays within the slop is a tap: the right half goes forward.
            if (Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop) {
                forward = event.getX() > viewWidth / 2F;
            } else {
                // The axis that moved more decides: left or up is forward.
                forward = Math.abs(dx) >= Math.abs(dy) ? dx < 0 : dy < 0;
            }
            // If no turn happens, the page eases back from wherever the drag left it.
            if (!turn(forward, true)) {
                startSlide();
            }
        }
    }

    /**
     * Reached only when the reader leaves a touch alone, which it does while no text is shown:
     * a tap still goes to it, so its menu can be opened.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isReady()) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.abs(event.getX() - downX) <= touchSlop
                && Math.abs(event.getY() - downY) <= touchSlop) {
            reader.handleTapEvent(event);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            // A held key arrives with the repeat flag set.
            reader.handleMediaKey(keyCode, event.getRepeatCount() > 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean isMenuZone(int x, int y) {
        // The middle third of each axis, the ninth of the view at its centre.
        return x > viewWidth / 3 && x < viewWidth * 2 / 3
                && y > pageHeight / 3 && y < pageHeight * 2 / 3;
    }

    public boolean handleLinkTap(MotionEvent event) {
        return false;
    }

    public boolean hitCoverButton(int x, int y) {
        return coverShowing && canRequestFrontPage(reader.getBookInfo()) && coverButton.contains(x, y);
    }

    public boolean canRequestFrontPage(BookMeta.MBookSimpleInfo info) {
        // True when there is no stored front page image: an empty path or one that is not a file.
        return info != null && (TextUtils.isEmpty(info.thumbUrl) || !new File(info.thumbUrl).isFile());
    }

    public void startAutoRead() {
        coverShowing = autoPaused = boundaryPending = false;
        autoReading = true;
        autoPos = 0;
        handler.removeCallbacks(autoTick);
        handler.postDelayed(autoTick, 50);
        invalidate();
    }

    public void pauseAutoRead() {
        // Marks a pause only while auto-read is on.
        autoPaused = autoReading;
        handler.removeCallbacks(autoTick);
    }

    public void resumeAutoRead() {
        if (autoReading) {
            autoPaused = false;
            handler.removeCallbacks(autoTick);
            handler.postDelayed(autoTick, 50);
        }
    }

    /**
     * Returns whether auto-read was running, so the caller knows whether anything stopped.
     */
    public boolean stopAutoRead() {
        boolean was = autoReading;
        autoReading = autoPaused = false;
        autoPos = 0;
        handler.removeCallbacks(autoTick);
        invalidate();
        return was;
    }

    public boolean changeSpeed(boolean faster) {
        // Steps by one within 1 to 10; a step past either end changes nothing and returns false.
        int next = speed + (faster ? 1 : -1);
        if (next < 1 || next > 10) {
            return false;
        }
        speed = next;
        return true;
    }

    public int getAutoReadSpeed() {
        return speed;
    }

    public boolean isAutoReading() {
        return autoReading;
    }

    public boolean isAutoReadPaused() {
        return autoPaused;
    }

    public void autoReadTurn(boolean forward) {
        // The reveal restarts only when the page really turned.
        if (turn(forward, false)) {
            autoPos = 0;
        }
        invalidate();
    }

    /**
     * Scroll mode moves the strip by -dy; page mode moves the reveal edge, kept within 0 and
     * pageHeight.
     */
    public void autoScrollBy(float dy) {
        ensureLayout();
        if (scrollMode) {
            setScroll(scrollY - dy);
        } else {
            autoPos = Math.max(0, Math.min(autoPos + dy, pageHeight));
            invalidate();
        }
    }

    private void changed(boolean now) {
        dirty = true;
        if (now) {
            ensureLayout();
        }
        invalidate();
    }

    public void setFontSize(int size, boolean now) {
        paint.setTextSize(size * density);
        changed(now);
    }

    public void setFontScale(float scale, boolean now) {
        paint.setTextScaleX(scale);
        changed(now);
    }

    public void setFontStyle(int style) {
        fontStyle = style;
        // The style is applied to the current typeface, which is why loadFont calls this again
        // after loading a new face.
        paint.setTypeface(Typeface.create(typeface, style));
        changed(false);
    }

    public boolean loadFont(String path, boolean now) {
        try {
            if (!new File(path).isFile()) {
                return false;
            }
            typeface = Typeface.createFromFile(path);
        } catch (RuntimeException e) {
            return false;
        }
        setFontStyle(fontStyle);
        changed(now);
        return true;
    }

    public void setCharSpacing(int spacing) {
        // Sets the gap between lines used by paginate.
        lineGap = spacing;
        changed(false);
    }

    public void setParagraphSpacing(float factor, boolean now) {
        paraFactor = factor;
        changed(now);
    }

    public void setPaddingHorizontal(int padding, boolean now) {
        paddingH = padding;
        changed(now);
    }

    public void setPaddingVertical(int padding, boolean now) {
        paddingV = padding;
        changed(now);
    }

    public void setPageMargin(int margin) {
        pageMargin = margin;
        changed(false);
    }

    public void setLineBreak(boolean on) {
        lineBreak = on;
        changed(false);
    }

    public void setLineRepair(boolean on) {
        lineRepair = on;
        changed(false);
    }

    public void setDoublePage(boolean on) {
        doublePage = on;
        changed(false);
    }

    public void setFullscreenState(int state) {
        // Asks for a new measure; the new size then arrives through onSizeChanged.
        requestLayout();
        changed(false);
    }

    public void setThemeIndex(int index) {
        // Wraps any value into the table: -1 gives 5 and 7 gives 1. Nothing changes on screen
        // until applyTheme.
        themeIndex = (index % THEMES.length + THEMES.length) % THEMES.length;
    }

    /**
     * The themes are day colour sets, stored as the day colours: night mode keeps its own colours.
     */
    public void applyTheme() {
        // Writes both the saved prefs and the live settings.
        ReaderSettings.prefs.dayUseImage = ReaderSettings.dayUseImage = false;
        ReaderSettings.prefs.dayBgColor = ReaderSettings.dayBgColor = THEMES[themeIndex][0];
        ReaderSettings.prefs.dayTextColor = ReaderSettings.dayTextColor = THEMES[themeIndex][1];
        if (!ReaderSettings.nightMode) {
            setPageBackgroundColor(ReaderSettings.dayBgColor);
            setTextColor(ReaderSettings.dayTextColor);
        }
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        markPaint.setColor(color);
        infoPaint.setColor(color);
        // Info text uses the same colour at alpha 0xB0.
        infoPaint.setAlpha(0xB0);
        invalidate();
    }

    public void setPageBackgroundColor(int color) {
        bgColor = color;
        setBackgroundBitmap(null, false);
    }

    public void setBackgroundBitmap(Bitmap bitmap, boolean tiled) {
        bgBitmap = bitmap;
        // A tiled bitmap becomes a repeating shader; one that is not tiled is stretched over the
        // view in drawBackground.
        bgPaint.setShader(bitmap != null && tiled
                ? new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT) : null);
        invalidate();
    }

    public void setHighlight(boolean on, int style) {
        // Style 0 gives fake bold; any other style gives a soft shadow. Turning it off clears
        // both.
        paint.setFakeBoldText(on && style == 0);
        if (on && style != 0) {
            paint.setShadowLayer(2 * density, density, density, 0x66000000);
        } else {
            paint.clearShadowLayer();
        }
        changed(false);
    }

    public void onMinuteTick() {
        invalidate();
    }

    public void setBattery(int level) {
        battery = level;
        invalidate();
    }

    public void setDisplayProgress(double percent) {
        progress = percent;
        invalidate();
    }

    public void setProgress(double percent) {
        setDisplayProgress(percent);
    }

    public void onHeaderCommand() {
        updateInfo();
        invalidate();
    }

    public void onFooterCommand() {
        invalidate();
    }

    public void updateHeader() {
        // Header and footer visibility changes the body's height, so a full relayout is needed.
        relayout();
    }

    public void updateFooter() {
        relayout();
    }

    private String infoText(int item) {
        // Items: 0 book name, 1 chapter name (or the book name), 2 battery, 3 time, 4 progress.
        // The footer's setting is shifted by 2, so footer 0 means battery.
        switch (item) {
            case 0:
                return reader.bookName != null ? reader.bookName : "";
            case 1:
                return chapterName.length() > 0 ? chapterName : infoText(0);
            case 2:
                return battery >= 0 ? "电量 " + battery + "%" : "";
            case 3:
                return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
            case 4:
                // Two decimals; Locale.US keeps '.' as the decimal point.
                return String.format(Locale.US, "%.2f%%", progress);
            default:
                return "";
        }
    }

    /**
     * Names come from the book's stored chapters.json (a list of names).
     */
    public Map<String, Object> getChapterInfo(int[] chapter) {
        long bookId = reader.getBookInfo().bookId;
        File file = new File(getContext().getFilesDir(), "books/" + bookId + "/chapters.json");
        // The key changes when the file is rewritten, which makes the names be read again.
        String key = bookId + ":" + file.lastModified();
        if (!key.equals(namesKey)) {
            namesKey = key;
            chapterNames = new ArrayList<>();
            try {
                JSONArray list = new JSONArray(read(file));
                for (int i = 0; i < list.length(); i++) {
                    chapterNames.add(list.optString(i));
                }
            } catch (Exception e) {
                // A missing or unreadable file leaves no names, so every chapter gets the numbered
                // label.
                chapterNames.clear();
            }
        }
        int index = chapter[0];
        Map<String, Object> map = new HashMap<>();
        map.put("index", index);
        // Index 0 with no stored name becomes "第1章".
        map.put("name", index >= 0 && index < chapterNames.size()
                ? chapterNames.get(index) : "第" + (index + 1) + "章");
        return map;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public void startSearch() {
        final EditText input = new EditText(getContext());
        input.setSingleLine();
        input.setHint("输入要查找的文字");
        // Prefilled with the last word searched.
        input.setText(reader.pendingText);
        new AlertDialog.Builder(getContext()).setTitle("全文搜索").setView(input)
                .setPositiveButton("搜索", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        search(input.getText().toString().trim());
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Looks the word up in every stored chapter of the book. A hit keeps the start of its
     * paragraph as offset and its distance from there as matchOffset.
     */
    private void search(String word) {
        if (word.length() == 0) {
            return;
        }
        reader.pendingText = word;
        reader.searchHits.clear();
        reader.currentHitIndex = -1;
        // Keyed by chapter number, so "10.txt" sorts after "9.txt".
        TreeMap<Integer, File> files = new TreeMap<>();
        File[] list = new File(getContext().getFilesDir(),
                "books/" + reader.getBookInfo().bookId).listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            String name = list[i].getName();
            // Only files named by digits and ".txt" are searched.
            if (name.matches("\\d+\\.txt")) {
                files.put(Integer.valueOf(name.substring(0, name.length() - 4)), list[i]);
            }
        }
        List<String> labels = new ArrayList<>();
        for (Map.Entry<Integer, File> entry : files.entrySet()) {
            String content;
            try {
                content = read(entry.getValue());
            } catch (IOException e) {
                continue;
            }
            Object name = getChapterInfo(new int[]{entry.getKey()}).get("name");
            // Hits do not overlap. The search stops at 200 hits in all, but later files are still
            // read.
            for (int i = content.indexOf(word); i >= 0 && labels.size() < 200;
                 i = content.indexOf(word, i + word.length())) {
                // The paragraph starts after the previous newline, or at 0: a hit at 57 with a
                // newline at 40 gives offset 41 and matchOffset 16.
                int para = content.lastIndexOf('\n', i) + 1;
                reader.searchHits.add(new SearchHit(entry.getKey(), para, i - para));
                // The label shows up to 10 characters before the hit (no earlier than the
                // paragraph's start) and 16 after it.
                labels.add(name + ": " + content.substring(Math.max(para, i - 10), Math.min(
                        content.length(), i + word.length() + 16)).replace('\n', ' ').trim());
            }
        }
        if (labels.isEmpty()) {
            Toast.makeText(getContext(), "未找到“" + word + "”", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(getContext()).setTitle("搜索结果 (" + labels.size() + ")")
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reader.currentHitIndex = which;
                        // Passes the chosen hit's index to the reader as setting 32.
                        reader.onSettingChanged(32, which);
                    }
                }).show();
    }

    public void highlight(int start, int length) {
        hlStart = start;
        hlLength = length;
        PageInfo page = getCurrentPage();
        // The view moves only when the hit's start lies outside the current page.
        if (!lines.isEmpty() && (start < page.start || start >= page.start + page.length)) {
            Line l = lines.get(lineOf(start, false));
            // Scroll mode goes to the hit's line; page mode goes to the start of that line's page.
            anchor = scrollMode ? l.start : pageStart(l.page);
            anchorDelta = 0;
            coverShowing = false;
            place();
            updateInfo();
        }
        invalidate();
    }

    public void clearSearch() {
        hlStart = -1;
        hlLength = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ensureLayout();
        int w = viewWidth;
        int cur = coverShowing ? -1 : pageIndex;
        if (scrollMode) {
            drawBackground(canvas);
            canvas.save();
            canvas.clipRect(0, bodyT, w, bodyT + bodyH);
            // Draws from the line at scrollY to the first line below the body, clipped to the
            // body's area.
            for (int i = lines.isEmpty() ? 0 : lineOf(scrollY, true); i < lines.size()
                    && lines.get(i).top < scrollY + bodyH; i++) {
                drawLine(canvas, lines.get(i), bodyL, bodyT + lines.get(i).top - scrollY);
            }
            canvas.restore();
            drawInfo(canvas);
        } else if (autoReading && autoPos > 0 && valid(cur + 1)) {
            canvas.save();
            canvas.clipRect(0, 0, w, autoPos);
            drawPage(canvas, cur + 1);
            canvas.restore();
            canvas.save();
            canvas.clipRect(0, autoPos, w, pageHeight);
            drawPage(canvas, cur);
            canvas.restore();
            canvas.drawLine(0, autoPos, w, autoPos, markPaint);
        } else if (slide != 0) {
            int other = slide > 0 ? cur - 1 : cur + 1;
            if (valid(other)) {
                canvas.save();
                canvas.translate(slide > 0 ? slide - w : slide + w, 0);
                drawPage(canvas, other);
                canvas.restore();
            }
            canvas.save();
            canvas.translate(slide, 0);
            drawPage(canvas, cur);
            // The line marks the current page's leading edge: its left edge when it moves right,
            // its right edge when it moves left.
            canvas.drawLine(slide > 0 ? 0 : w, 0, slide > 0 ? 0 : w, pageHeight, markPaint);
            canvas.restore();
        } else {
            drawPage(canvas, cur);
        }
    }

    private void drawBackground(Canvas canvas) {
        // A shader tiles the bitmap, a bitmap alone is stretched, and otherwise the colour fills
        // the view.
        if (bgPaint.getShader() != null) {
            canvas.drawRect(0, 0, viewWidth, pageHeight, bgPaint);
        } else if (bgBitmap != null) {
            canvas.drawBitmap(bgBitmap, null, new Rect(0, 0, viewWidth, pageHeight), null);
        } else {
            canvas.drawColor(bgColor);
        }
    }

    private void drawPage(Canvas canvas, int page) {
        drawBackground(canvas);
        if (page < 0) {
            drawCover(canvas);
            return;
        }
        int end = page + 1 < pages.size() ? pages.get(page + 1) : lines.size();
        // A page past the list gives start = end, so only the background and info are drawn.
        for (int i = page < pages.size() ? pages.get(page) : end; i < end; i++) {
            Line l = lines.get(i);
            drawLine(canvas, l, bodyL + l.col * (colW + colGap), bodyT + l.top);
        }
        drawInfo(canvas);
    }

    private void drawLine(Canvas canvas, Line l, float x, float top) {
        x += l.indent;
        // The overlap of this line with the highlight; when they do not overlap, a is not below b.
        int a = Math.max(hlStart, l.start);
        int b = Math.min(hlStart + hlLength, l.end);
        if (hlStart >= 0 && a < b) {
            // The highlight starts after the width of the line's text before it, measured on the
            // drawn copy.
            float left = x + paint.measureText(shown, l.start, a);
            int color = markPaint.getColor();
            markPaint.setColor(0x66FFC107);
            canvas.drawRect(left, top, left + paint.measureText(shown, a, b), top + lineH, markPaint);
            markPaint.setColor(color);
        }
        // Draws the drawn copy, so replaced line ends take no width.
        canvas.drawText(shown, l.start, l.end, x, top - ascent, paint);
    }

    private void drawInfo(Canvas canvas) {
        float top = paddingV * density;
        if (ReaderSettings.headerVisible) {
            drawInfoText(canvas, infoText(ReaderSettings.headerInfo), top);
        }
        if (ReaderSettings.footerVisible) {
            // The footer sits the top padding above the view's foot.
            drawInfoText(canvas, infoText(ReaderSettings.footerInfo + 2), pageHeight - top - infoH);
        }
    }

    private void drawInfoText(Canvas canvas, String s, float top) {
        // The text is cut to fit between the side margins.
        int n = infoPaint.breakText(s, true, Math.max(0, viewWidth - 2 * bodyL), null);
        canvas.drawText(s, 0, n, bodyL, top - infoPaint.getFontMetrics().ascent, infoPaint);
    }

    /**
     * Book name and author; the front page once its image is stored (its path when the image
     * cannot be read), else the button that asks the store for it.
     */
    private void drawCover(Canvas canvas) {
        float cx = viewWidth / 2F;
        float y = pageHeight * 0.25F;
        BookMeta.MBookSimpleInfo info = reader.getBookInfo();
        // A copy of the body paint, so the cover's sizes and alignment never reach the body text.
        Paint p = new Paint(paint);
        p.clearShadowLayer();
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(paint.getTextSize() * 1.6F);
        canvas.drawText(info.name != null ? info.name : "", cx, y, p);
        p.setTextSize(paint.getTextSize());
        if (!TextUtils.isEmpty(info.author)) {
            canvas.drawText(info.author + " 著", cx, y + p.getTextSize() * 2, p);
        }
        if (canRequestFrontPage(info)) {
            p.setTextSize(16 * density);
            canvas.drawText("获取完美扉页", cx, coverButton.centerY() - (p.ascent() + p.descent()) / 2, p);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(coverButton, 8 * density, 8 * density, p);
            return;
        }
        // The image is decoded again only when its path changes.
        if (!info.thumbUrl.equals(thumbPath)) {
            thumbPath = info.thumbUrl;
            thumb = new File(thumbPath).isFile() ? BitmapFactory.decodeFile(thumbPath) : null;
        }
        if (thumb != null) {
            // Scaled to fit 60% of the width and 30% of the height, keeping its proportions.
            float scale = Math.min(viewWidth * 0.6F / thumb.getWidth(),
                    pageHeight * 0.3F / thumb.getHeight());
            float half = thumb.getWidth() * scale / 2;
            canvas.drawBitmap(thumb, null, new RectF(cx - half, pageHeight * 0.38F, cx + half,
                    pageHeight * 0.38F + thumb.getHeight() * scale), null);
        } else {
            p.setTextSize(infoPaint.getTextSize());
            // An image that cannot be decoded is shown as its path, cut to the body width.
            int n = p.breakText(thumbPath, true, viewWidth - 2 * bodyL, null);
            canvas.drawText(thumbPath, 0, n, cx, pageHeight * 0.5F, p);
        }
    }
}
