/*
 * Runs the book reading screen. It builds the views, applies the stored display settings to a
 * PageView, and turns touches, keys, menu picks and setting changes into page turns, layout
 * changes and dialogs. For type 4 books it keeps a sliding window of laid-out chapter chunks:
 * pageLengthsFwd and pageLengthsBack hold each chunk's two packed lengths, and pageOffset indexes
 * into the joined text. jumpToPage, loadNextPage and loadPrevPage fill, extend or trim that window
 * and keep the offset in step. buildReadPosition maps the offset back to chapter, in-chapter
 * offset and percent, which feeds bookmarks, saved records, the jump dialog and progress display.
 * Delayed messages on readerHandler and idleHandler carry timed work, and pendingDelay blocks
 * input while some of that work is pending.
 */
package com.ixlara.book.activityComm;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberix.wnlljns.R;
import com.ixlara.book.a.ReadStatsReporter;
import com.ixlara.book.activityManager.ActivityNavigator;
import com.ixlara.book.activityManager.BaseActivity;
import com.ixlara.book.b.MenuAdapter;
import com.ixlara.book.b.PageEventListener;
import com.ixlara.book.bookstore.BookMeta;
import com.ixlara.book.bookstore.BookStoreData;
import com.ixlara.book.bookstore.BookStoreManager;
import com.ixlara.book.d.AppConfig;
import com.ixlara.book.d.BookDataStore;
import com.ixlara.book.d.MenuItem;
import com.ixlara.book.d.ReaderPrefs;
import com.ixlara.book.d.ReaderSettings;
import com.ixlara.book.e.DialogFactory;
import com.ixlara.book.e.LoadingDialogFactory;
import com.ixlara.book.e.ThemedDialog;
import com.ixlara.book.f.BookTypeDetector;
import com.ixlara.book.h.ReaderCommandListener;
import com.ixlara.book.j.ReadRecord;
import com.ixlara.book.k.ActionListener;
import com.ixlara.book.l.PageInfo;
import com.ixlara.book.l.PageLoader;
import com.ixlara.book.l.ReadPosition;
import com.ixlara.book.l.SearchHit;
import com.ixlara.book.utils.AnimationCache;
import com.ixlara.book.utils.AppInfo;
import com.ixlara.book.utils.AppLog;
import com.ixlara.book.utils.DensityUtil;
import com.ixlara.book.utils.FileNameParser;
import com.ixlara.book.utils.MenuConfig;
import com.ixlara.book.utils.PageLengthList;
import com.ixlara.book.utils.ScreenInfo;
import com.ixlara.book.views.AlignedTextView;
import com.ixlara.book.views.DragGrid;
import com.ixlara.book.views.MyEditText;
import com.ixlara.book.views.PageScrollListener;
import com.ixlara.book.views.PageView;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A single Activity that acts as its own click, touch, page, command, action and scroll listener,
 * so PageView, PageLoader, menu adapters and store callbacks all report back here. Most reader
 * settings are static in ReaderSettings. Each change is mirrored into ReaderSettings.prefs so it
 * can be stored, and is then pushed to pageView.
 */
public class TextReader extends BaseActivity implements View.OnClickListener,
        View.OnTouchListener, PageEventListener, ReaderCommandListener,
        ActionListener, PageScrollListener {

    /**
     * Read once per class load. Together with tapTimeout it sets when the delayed message 20 fires
     * after ACTION_DOWN in onTouch: downTime + tapTimeout + longPressTimeout.
     */
    private static final int longPressTimeout = ViewConfiguration
            .getLongPressTimeout();

    private static final int tapTimeout = ViewConfiguration.getTapTimeout();

    /**
     * Reset to 0 by launchReader before each launch. Nothing else in this class reads or changes
     * it.
     */
    static int sSessionCount = 0;

    /**
     * Public static state that onCreate and onNewIntent reset to 0 for each book opened.
     */
    public static int sReadingState = 0;
    /**
     * Static, so it outlives the instance that launchReader finishes. The new launch bundle rides
     * on it as message 0's obj.
     */
    private static Handler sLaunchHandler = new LaunchHandler();
    private TextView pageIndicator;
    int bookType;

    /**
     * Length of the first chunk when loadNextPage last looked at a window of three or more chunks.
     * It is 0 otherwise, and it is set whether or not that chunk was actually dropped.
     */
    private int droppedPageLength;

    private String fileName;
    private String encryptKey;
    /**
     * Position saved before the first jump to a search hit (setting 32). Setting 31 returns there
     * and clears it, so a series of hit jumps still comes back to where the search began.
     */
    private ReadPosition savedPosition;
    private BookMeta.MBookSimpleInfo bookInfo;
    private int smallGapPx;
    /**
     * Despite its name, this counts minutes: onReadTick adds one per tick and startIdleTimer
     * resets it. It drives the rest reminder and the minute count shown in it.
     */
    private int pagesRead;
    /**
     * Minutes since the last key press or touch down. disableIdleTracking and enableIdleTracking
     * both zero it, and onReadTick compares it with the idle-exit limit.
     */
    private int idleTurnCount;

    /**
     * Character offset of the current page inside the joined text of all loaded chunks, not inside
     * one chapter. It must be shifted whenever a chunk is prepended or the first chunk is dropped.
     */
    int pageOffset;
    /**
     * True only while setScreenOnWhileReading has added FLAG_KEEP_SCREEN_ON itself, so it clears
     * the flag only when it set it.
     */
    private boolean keepScreenOn;
    private boolean isPaused;
    private VelocityTracker velocityTracker;
    /**
     * The squared touch slop, doubled (slop² + slop²). With a slop of 16 px this is 512, so a
     * finger must move more than about 22.6 px before a tap turns into a drag.
     */
    private int touchSlopSquared;
    /**
     * Low 32 bits of each loaded chunk's packed length, one entry per chunk in reading order. Its
     * sum is the length that pageOffset indexes, and a size of 0 means no book is laid out yet.
     */
    PageLengthList pageLengthsFwd;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private float downX;
    private float downY;
    /**
     * True from ACTION_DOWN until movement passes the touch slop. If it is still true at
     * ACTION_UP, the gesture is treated as a tap.
     */
    private boolean tapPending;

    /**
     * Cleared on each ACTION_DOWN. When something else sets it during a gesture, later moves
     * return at once and ACTION_UP skips tap and fling handling.
     */
    boolean touchHandled;
    /**
     * 1 if the touch began within edgeWidthPx of the left edge and a left-edge gesture is set, 2
     * for the right edge, 0 otherwise.
     */
    private int edgeZone;
    private int tapAction;
    private int leftEdgeGesture;
    private int rightEdgeGesture;
    private int edgeWidthPx;
    // 覆盖层
    private AutoPageOverlay autoPageOverlay;
    private PageOverlay pageOverlay;
    private ScrollOverlay scrollOverlay;
    /**
     * Line-repair state now shown. handleExit compares it with lineRepairSaved to decide whether
     * to ask about saving.
     */
    boolean lineRepairActive;
    /**
     * Line-repair state as loaded from the stored read position.
     */
    boolean lineRepairSaved;
    // 工具条
    private RelativeLayout tipBar;
    private ImageView tipBarButton;
    TextView speedText;
    /**
     * High 32 bits of each chunk's packed length. It is kept the same size and order as
     * pageLengthsFwd, and hasEnoughPrevText and hasEnoughNextText add these values for chunks
     * other than the current one.
     */
    PageLengthList pageLengthsBack;
    public String bookName;
    /**
     * Current search text. Its length sets how many characters setting 32 highlights, so it must
     * be set before a hit is chosen.
     */
    public String pendingText;
    ThemedDialog jumpDialog;
    Dialog loadingDialog;
    RelativeLayout contentContainer;
    ProgressBar progressBar;
    PageView pageView;
    private LinearLayout bottomMenu;
    DragGrid primaryMenuGrid;
    DragGrid secondaryMenuGrid;
    private ImageView backButton;
    Toast toastMessage;
    private RelativeLayout topBar;
    private ImageView resumeButton;
    boolean mHasPendingLoad = false;
    // 自定义菜单阶段: 0=无, 1=待保存, 10=待提示
    private int customMenuState = 0;
    /**
     * While true, toggleMenu will not close the menu. It only leaves edit mode, and only once the
     * bottom grid has at least two rows of items.
     */
    boolean gridEditPending = false;
    /**
     * -1 means lockOrientationForAutoRead did not lock the orientation. Any other value tells it
     * to unlock on restore.
     */
    private int savedOrientation = -1;
    /**
     * Set when cycleScreenOrientation turned the system auto-rotate setting on, so that onPause
     * can turn it back off when the Activity finishes.
     */
    private boolean autoRotateChanged = false;
    /**
     * Repeat count seen for the back key. onKeyUp runs handleExit only when it is between 1 and
     * 19, so 0 (a layer was closed) and 20 or more (long press) do not exit.
     */
    private int keyRepeatCount = 0;
    /**
     * Shelf record id. A value of 0 or less means the book is not on the shelf. saveReadRecord and
     * addToBookshelf replace it with the id the store returns.
     */
    private long uniqueId = -1L;
    /**
     * Reading without a shelf record. It blocks bookmarks and saving progress, and it is cleared
     * once the book is added or a stored record is found.
     */
    private boolean tryReadMode = false;
    /**
     * Total chapters from the book info, used by seekPageFraction. It stays -1 when no info was
     * given.
     */
    int chapterCount = -1;
    private int onlineType = 0;
    /**
     * Holds SearchHit items. Setting 32 uses its value as an index into this list.
     */
    public List searchHits = new ArrayList<>();
    public int currentHitIndex = -1;
    /**
     * One shared instance that buildReadPosition fills and returns on every call. A caller that
     * must keep a position across another call has to copy it, as showJumpDialog and setting 32
     * do.
     */
    private ReadPosition readPosition = new ReadPosition();
    int lastSeekIndex = -1;
    private boolean ignoreCache = false;
    /**
     * While true, onKeyDown, onKeyUp and onTouch ignore input and onThumbLoaded drops results. A
     * key press or touch that finds message 12 still queued removes it and clears the flag.
     * onPause sets the flag for good when the Activity finishes.
     */
    private boolean pendingDelay = false;
    Dialog hintDialog = null;
    /**
     * 0 means the reflective lookup in handleMediaKey has not run yet. -1 means the constant is
     * missing on this platform, and then it matches no key.
     */
    private int mediaPlayKeyCode = 0;
    private int mediaPauseKeyCode = 0;
    /**
     * When false, the next onReadTick re-arms idle counting from zero instead of adding a minute.
     */
    boolean idleEnabled = true;
    /**
     * True while an overlay or the menu is open with the system bars shown. It stops
     * onWindowFocusChanged and the volume keys from hiding the bars again.
     */
    private boolean overlayActive = false;
    /**
     * Only one instance is ever posted. scheduleOverlayHide removes any pending post before
     * posting again, and the runnable's hide flag is set per call.
     */
    private HideOverlayRunnable hideOverlayRunnable = new HideOverlayRunnable(this);
    /**
     * Carries this screen's delayed messages, including 5, 6, 12, 20 and 2001. PageView and
     * PageLoader also get it as their handler.
     */
    Handler readerHandler = new ReaderMessageHandler(this);
    Handler idleHandler = new IdleHandler(this);
    private BroadcastReceiver batteryReceiver = new BatteryReceiver(this);
    /**
     * Set when the last attempt to add a chunk at that end found nothing. onScrollEnded then stops
     * trying at that end, and jumpToPage and a load at the other end reset it.
     */
    private boolean noNextChunk = false;
    private boolean noPrevChunk = false;
    /**
     * Menu open state as toggleMenu sees it. It can be flipped back inside toggleMenu when opening
     * or closing is refused or deferred.
     */
    private boolean menuVisible = false;

    /**
     * Pushes every stored display setting into pageView without redrawing; the layout-affecting
     * setters get false. Colors and brightness come first, through applyThemeColors. That call
     * needs the views and menu adapters, so onCreate must run setupMenuGrids before this.
     */
    private void applySettings() {
        this.applyThemeColors(false, false);
        // If the stored font file fails to load, the font choice falls back to the default name
        // with an empty path, in both ReaderSettings and prefs, so the next start does not try it
        // again.
        if (ReaderSettings.fontPath.length() > 0
                && !this.pageView.loadFont(ReaderSettings.fontPath, false)) {
            ReaderSettings.prefs.fontName = "默认字体";
            ReaderPrefs prefs = ReaderSettings.prefs;
            ReaderSettings.fontPath = "";
            prefs.fontFile = "";
        }

        // Stored as a percentage: a fontScale of 120 becomes a factor of 1.2.
        this.pageView.setFontScale(ReaderSettings.fontScale / 100.0F, false);
        this.pageView.setFontStyle(ReaderSettings.fontStyle);
        this.pageView.setThemeIndex(ReaderSettings.themeIndex);
        this.pageView.setLineBreak(ReaderSettings.lineBreak);
        this.pageView.setDoublePage(ReaderSettings.doublePage);
        this.pageView.setPageMargin(ReaderSettings.pageMargin);
        this.pageView.setFontSize(ReaderSettings.fontSize, false);
        this.pageView.setPaddingHorizontal(ReaderSettings.paddingHorizontal, false);
        this.pageView.setPaddingVertical(ReaderSettings.paddingVertical, false);
        this.pageView.setParagraphSpacing(ReaderSettings.paragraphSpacing / 10.0F, false);
        // A relative step of 0 keeps a stored spacing inside 4..60 as it is. It only replaces an
        // out-of-range value with the default for the screen density.
        this.setCharSpacing(0, true, false);
    }

    /**
     * Syncs pageOffset with the start of the page now shown before opening the scroll overlay, so
     * the overlay works from the current place.
     */
    final void refreshPagePosition() {
        this.pageOffset = this.pageView.getCurrentPage().start;
        this.showScrollOverlay();
    }

    /**
     * True on KitKat and later when a navigation bar has height. The overlay and menu code hides
     * and shows the system bars only in that case.
     */
    private boolean hasSystemBarInset() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DensityUtil.getNavigationBarHeight(this) > 0;
    }

    /**
     * Applied in onCreate before the first layout when fullscreen is on and a navigation bar
     * exists. The flags are added to whatever visibility the decor view already had.
     */
    private void enterImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            // The bars come back only briefly on a swipe.
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Menu action 7. It keeps the screen on, pins the orientation if auto-rotate is on, then
     * starts auto reading. finishChapterRead undoes the first two steps.
     */
    private void restoreReadingMode() {
        this.setScreenOnWhileReading(true);
        this.lockOrientationForAutoRead(false);
        this.pageView.startAutoRead();
    }

    private boolean isTipBarVisible() {
        return this.tipBar != null && this.tipBar.getVisibility() == View.VISIBLE;
    }

    /**
     * The bar is inflated only once, pinned to the bottom of contentContainer and themed for day
     * or night when first built. On later calls only its speed text is refreshed. Showing the bar
     * also pauses auto reading, and callers resume it when they hide the bar.
     */
    private void showTipBar() {
        if (this.tipBar == null) {
            this.tipBar = (RelativeLayout) this.getLayoutInflater()
                    .inflate(R.layout.autoread_bar, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            this.contentContainer.addView(this.tipBar, params);
            this.speedText = (TextView) this.tipBar.findViewById(R.id.autoread_speed);
            if (ReaderSettings.nightMode) {
                this.speedText.setBackgroundResource(R.drawable.speed_bg_night);
                this.tipBar.findViewById(R.id.autoread_bar).setBackgroundResource(
                        R.drawable.menu_bg_night);
            } else {
                this.speedText.setBackgroundResource(R.drawable.speed_bg_day);
                this.tipBar.findViewById(R.id.autoread_bar).setBackgroundResource(
                        R.drawable.menu_bg_day);
            }

            this.tipBar.findViewById(R.id.autoread_slower)
                    .setOnClickListener(new ToolbarLeftClick(this));
            this.tipBar.findViewById(R.id.autoread_faster)
                    .setOnClickListener(new ToolbarRightClick(this));
            this.tipBarButton = (ImageView) this.tipBar
                    .findViewById(R.id.autoread_exit);
            this.tipBarButton.setOnClickListener(new ToolbarCenterClick(this));
        }
        // The speed is shown as plain text, so the volume keys in onKeyDown update this same view
        // while the bar is visible.
        this.speedText.setText("" + this.pageView.getAutoReadSpeed());
        this.pageView.pauseAutoRead();

        this.tipBar.setVisibility(View.VISIBLE);
        this.tipBar.startAnimation(AnimationCache.getInstance().bottomEnter);
    }

    private void hideTipBar() {
        if (this.tipBar != null) {
            this.tipBar.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike hideTipBar, this detaches the bar and drops the references. The next showTipBar then
     * builds a fresh one in the current day or night colors.
     */
    private void removeTipBar() {
        if (this.tipBar != null) {
            this.contentContainer.removeView(this.tipBar);
            this.tipBar = null;
            this.tipBarButton = null;
        }
    }

    /**
     * Menu action 7? No: menu action 6 and setting 13. It turns off the app's auto-rotate,
     * switches the system accelerometer setting on if it was off, and then forces the next
     * orientation from the current display rotation. Failures to write the system setting are
     * ignored.
     */
    private void cycleScreenOrientation() {
        ReaderSettings.autoRotate = false;

        // autoRotateChanged records that the system value was changed here, so that onPause
        // restores it only in that case.
        try {
            if (Settings.System.getInt(this.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 0) != 1) {
                Settings.System.putInt(this.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 1);
                this.autoRotateChanged = true;
            }
        } catch (Exception e) {
        }

        // getOrientation is the only call before Froyo, and getRotation is used from then on.
        int rotation = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO
                ? this.getWindowManager().getDefaultDisplay().getOrientation()
                : this.getWindowManager().getDefaultDisplay().getRotation();
        // From rotation 0, orientationPref picks the target: 0 goes to landscape, 1 to reverse
        // portrait and anything else to reverse landscape. The reverse orientations need an SDK
        // above Froyo, so older systems fall back to portrait or landscape. The rotation and
        // orientation values written here are the ones toggleOrientationLock reads later.
        if (rotation == 0) {
            if (ReaderSettings.orientationPref == 0) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                ReaderSettings.rotation = 1;
                ReaderSettings.orientation = 2;
            } else if (ReaderSettings.orientationPref == 1) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    ReaderSettings.rotation = 2;
                } else {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    ReaderSettings.rotation = 0;
                }

                ReaderSettings.orientation = 1;
            } else {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    ReaderSettings.rotation = 3;
                } else {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    ReaderSettings.rotation = 1;
                }

                ReaderSettings.orientation = 2;
            }
        } else {
            // From any non-zero rotation the screen always goes back to plain portrait.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ReaderSettings.rotation = 0;
            ReaderSettings.orientation = 1;
        }

    }

    /**
     * A bookmark needs a shelf record. A book without one is saved first through saveReadRecord,
     * which assigns uniqueId, unless it is in try-read mode, which is refused with a toast.
     */
    private void addBookmark() {
        if (this.uniqueId <= 0L) {
            if (this.tryReadMode) {
                Toast.makeText(this, "试读书籍请先加入书架，才能添加书签!", Toast.LENGTH_SHORT).show();
                return;
            }

            this.saveReadRecord(null, false);
        }

        // True asks buildReadPosition for the text and snapshot of the current page as well.
        ReadPosition position = this.buildReadPosition(true);
        if (position != null) {
            position.uniqueId = this.uniqueId;
            BookDataStore.addBookmark(position);
            Toast.makeText(this.getBaseContext(), "已添加当前页为书签", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Opens the chapter list for the current book. It passes the chapter index of the page now
     * shown, plus the identity and key needed to reopen it.
     */
    private void openGroupContent() {
        ReadPosition position = this.buildReadPosition(false);
        Bundle bundle = new Bundle();
        bundle.putLong("uniqueid", this.uniqueId);
        bundle.putString("filename", this.fileName);
        bundle.putString("simplefilename", this.bookName);
        bundle.putString("encrypt_key", this.encryptKey);
        bundle.putInt("onlinetype", this.onlineType);
        bundle.putInt("curindex", position.chapterIndex);
        ActivityNavigator.getInstance().launchWithExtras(GroupBookContent.class, bundle);
    }

    /**
     * Builds the percent jump dialog. The seek bar runs 0..10000, so one step is 0.01 percent:
     * 37.46 percent maps to progress 3746.
     */
    private void showJumpDialog() {
        ReadPosition position = this.buildReadPosition(false);
        if (position != null) {
            // A copy, because the shared readPosition changes on later calls while the dialog is
            // open. The confirm listener can then compare with, or return to, where the dialog was
            // opened.
            ReadPosition startPosition = new ReadPosition(position.excerpt, position.chapterIndex,
                    position.offset, position.percent);
            // For example 37.456 becomes 37.46.
            BigDecimal percent = new BigDecimal(position.percent).setScale(2, RoundingMode.HALF_UP);
            View view = LayoutInflater.from(this).inflate(R.layout.jump_dialog, null);
            ImageView clearButton = (ImageView) view.findViewById(R.id.jump_clear);
            MyEditText input = (MyEditText) view.findViewById(R.id.jump_input);
            input.setText(percent.toString());
            input.setNightMode(ReaderSettings.nightMode);
            SeekBar seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
            seekBar.setMax(10000);
            seekBar.setProgress((int) (percent.doubleValue() * 100.0));
            seekBar.setOnSeekBarChangeListener(new JumpSeekListener(this, input));

            view.findViewById(R.id.jump_confirm)
                    .setOnClickListener(new JumpConfirmClick(this, startPosition, seekBar));
            view.findViewById(R.id.jump_decrease)
                    .setOnClickListener(new JumpDecreaseClick(this, seekBar));
            view.findViewById(R.id.jump_increase)
                    .setOnClickListener(new JumpIncreaseClick(this, seekBar));
            input.setOnTouchListener(new JumpInputTouch(this, input));
            input.setOnEditorActionListener(new JumpEditorAction(this, input,
                    seekBar));
            clearButton.setOnClickListener(new JumpClearClick(this, input, seekBar));
            // The dialog is kept in jumpDialog so setProgressFraction can update its input and
            // seek bar while it is open. onNewIntent dismisses it when another book opens.
            this.jumpDialog = DialogFactory.createWithView(this, 202, 0, "阅读跳转", view,
                    null, null, null, ReaderSettings.nightMode);

            // The keyboard stays hidden until the input is touched, and the window pans rather
            // than resizes so the page underneath does not re-lay out.
            this.jumpDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            // Without dimming, the page stays visible behind the dialog as the seek bar moves the
            // reading position.
            this.jumpDialog.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            this.jumpDialog.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.jumpDialog.setCanceledOnTouchOutside(true);
            this.jumpDialog.show();
            this.jumpDialog.setOnDismissListener(new JumpDismissListener(this));
        }

    }

    /**
     * Day and night keep separate brightness values, and the dialog edits the one for the current
     * mode. When automatic brightness is on, the seek bar and both step buttons start disabled,
     * and the auto checkbox listener changes them from then on.
     */
    private void showBrightnessDialog() {
        StringBuilder label = new StringBuilder("当前亮度: ");
        View view = LayoutInflater.from(this).inflate(R.layout.brightness_dialog, null);
        TextView labelView = (TextView) view.findViewById(R.id.brightness_label);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        seekBar.setMax(100);
        if (ReaderSettings.nightMode) {
            label.append(ReaderSettings.nightBrightness);
            seekBar.setProgress(ReaderSettings.nightBrightness);
        } else {
            label.append(ReaderSettings.dayBrightness);
            seekBar.setProgress(ReaderSettings.dayBrightness);
        }

        label.append('%');
        labelView.setText(label);
        seekBar.setOnSeekBarChangeListener(new BrightnessSeekListener(this, label,
                labelView));
        ImageView decreaseButton = (ImageView) view.findViewById(R.id.brightness_decrease);
        ImageView increaseButton = (ImageView) view.findViewById(R.id.brightness_increase);
        decreaseButton.setOnClickListener(new BrightnessDecreaseClick(this, seekBar));
        increaseButton.setOnClickListener(new ProgressIncrementListener(this, seekBar));
        DialogFactory.setBodyTextColor(view, ReaderSettings.nightMode);
        CheckBox autoBox = (CheckBox) view.findViewById(R.id.brightness_auto);
        autoBox.setChecked(ReaderSettings.autoBrightness);
        autoBox.requestFocus();
        // Brightness is a whole percent from 0 to 100, matching the seek bar range set above.
        seekBar.setEnabled(!ReaderSettings.autoBrightness);
        decreaseButton.setEnabled(!ReaderSettings.autoBrightness);
        increaseButton.setEnabled(!ReaderSettings.autoBrightness);
        autoBox.setOnCheckedChangeListener(new AutoBrightnessListener(this,
                seekBar, decreaseButton, increaseButton));
        ThemedDialog dialog = DialogFactory.createWithView(this, 202, 0, "屏幕亮度调节", view,
                null, null, null, ReaderSettings.nightMode);
        dialog.setOnKeyListener(new BrightnessKeyListener(this, seekBar));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The show*Overlay methods share one pattern. With a navigation bar in fullscreen they first
     * mark overlayActive and post an immediate show of the system bars (hide = false), then they
     * create the overlay over contentContainer. Each matching dismiss method reverses this.
     */
    private void showScrollOverlay() {
        if (this.hasSystemBarInset() && ReaderSettings.fullscreen) {
            this.overlayActive = true;
            this.scheduleOverlayHide(false, 0L);
        }

        this.scrollOverlay = new ScrollOverlay(this, this,
                this.contentContainer);
    }

    private void showPageOverlay() {
        if (this.hasSystemBarInset() && ReaderSettings.fullscreen) {
            this.overlayActive = true;
            this.scheduleOverlayHide(false, 0L);
        }

        this.pageOverlay = new PageOverlay(this, this, this.contentContainer);
    }

    private void showAutoPageOverlay() {
        if (this.hasSystemBarInset() && ReaderSettings.fullscreen) {
            this.overlayActive = true;
            this.scheduleOverlayHide(false, 0L);
        }

        this.autoPageOverlay = new AutoPageOverlay(this, this,
                this.contentContainer);
    }

    /**
     * Sum of pageLengthsFwd, the full length that pageOffset and the PageView offsets index.
     * loadPrevPage uses it to measure the text below the last visible page.
     */
    private int totalPageLength() {
        int total = 0;

        for (int index = 0; index < this.pageLengthsFwd.size(); ++index) {
            total += this.pageLengthsFwd.get(index);
        }

        return total;
    }

    /**
     * Decides whether more than 800 characters lie before pageOffset. Example: with pageLengthsFwd
     * [1000, 1200] and pageOffset 1500, chunk 1 holds the offset and adds 1500 - 1000 = 500, then
     * the earlier chunks add their pageLengthsBack values. If no chunk holds the offset, the count
     * starts at 0 and the back lengths of all chunks are added.
     */
    private boolean hasEnoughPrevText() {
        int index = 0;
        int chunkStart = 0;
        int chunkEnd = 0;
        int remaining;
        // Walks chunk ends until the first one past pageOffset, so index ends at the chunk that
        // holds the page and chunkStart at that chunk's first offset.
        while (true) {
            if (index >= this.pageLengthsFwd.size()) {
                remaining = 0;
                break;
            }
            chunkEnd += this.pageLengthsFwd.get(index);
            if (chunkEnd > this.pageOffset) {
                remaining = this.pageOffset - chunkStart;
                break;
            }
            index++;
            chunkStart = chunkEnd;
        }

        // The back lengths of the earlier chunks are added, not their forward lengths.
        for (index--; index >= 0; index--) {
            remaining += this.pageLengthsBack.get(index);
        }

        // 800 is the margin used across the window code. jumpToPage, loadNextPage and loadPrevPage
        // use the same figure.
        return remaining > 800;
    }

    /**
     * Decides whether more than 800 characters lie after pageOffset. Example: with [1000, 1200]
     * and pageOffset 1500, chunk 1 ends at 2200, leaving 700. No later chunk exists to add, so it
     * returns false and jumpToPage or autoAdvancePages will load another chunk.
     */
    private boolean hasEnoughNextText() {
        int index = 0;
        int chunkEnd = 0;
        int remaining;
        while (true) {
            if (index >= this.pageLengthsFwd.size()) {
                remaining = 0;
                break;
            }
            chunkEnd += this.pageLengthsFwd.get(index);
            if (chunkEnd > this.pageOffset) {
                remaining = chunkEnd - this.pageOffset;
                break;
            }
            index++;
        }

        // Later chunks add their pageLengthsBack values. When no chunk held the offset, index is
        // already size, so the loop starts past the end and the result stays 0.
        for (index++; index < this.pageLengthsBack.size(); index++) {
            remaining += this.pageLengthsBack.get(index);
        }

        return remaining > 800;
    }

    /**
     * Offers batch download of the book's chapters. AppConfig.batchDownloadCount is formatted into
     * the first button's label, and BatchDownloadCallback handles the choice.
     */
    final void showBatchDownloadDialog() {
        ThemedDialog dialog = DialogFactory
                .createWithMessage(this, 0, 0, "批量下载/离线阅读提醒",
                        "您已连续付费阅读多章，若钟爱本书，您可以在本书目录中使用批量下载章节功能，以备后续离线阅读本书精彩内容",
                        new String[]{String.format("为我下载%d章",
                                AppConfig.batchDownloadCount), "知道了"},
                        new BatchDownloadCallback(this), null,
                        ReaderSettings.nightMode);
        dialog.setDismissOnClick(true);
        dialog.show();
    }

    /**
     * Called on every key press and touch down. The count is zeroed, and the false flag makes the
     * next tick restart counting rather than add a minute for the interaction.
     */
    private void disableIdleTracking() {
        this.idleTurnCount = 0;
        this.idleEnabled = false;
    }

    /**
     * Also called on each tick while auto reading runs, so auto reading never counts as idle time.
     */
    final void enableIdleTracking() {
        this.idleTurnCount = 0;
        this.idleEnabled = true;
    }

    // 每分钟调用一次
    final void onReadTick() {
        // A tick that follows an interaction only re-arms the counter, so the first idle minute
        // after user input is not counted.
        if (this.idleEnabled) {
            ++this.idleTurnCount;
        } else {
            this.enableIdleTracking();
        }

        // The rest reminder fires whenever the minute count is an exact multiple of the interval.
        // With an interval of 45 it shows at 45 and 90 minutes, but not while paused or while
        // another reminder is up.
        ++this.pagesRead;
        this.pageView.onMinuteTick();
        if (ReaderSettings.restRemindInterval > 0
                && this.pagesRead % ReaderSettings.restRemindInterval == 0
                && !this.isPaused && !ReminderPopup.isShowing()) {
            ReminderPopup.make(this, "休息提醒",
                    String.format("您已连续阅读超过（%d）分钟，请注意休息。\n您可以使用朗读听书功能，解放您的双手和双眼，体验丰富的语音乐趣。",
                            this.pagesRead), 0).setAutoClose(true).show();
        }

        // Active auto reading resets the idle count, so only paused or manual reading can reach
        // the idle-exit limit.
        if (this.pageView.isAutoReading()
                && !this.pageView.isAutoReadPaused()) {
            this.enableIdleTracking();
        } else {
            // The tip offering to enable idle exit can show only when idle exit is off (a limit of
            // 0 or less) and exactly 30 idle minutes have passed. A limit of 0 or less also
            // becomes Integer.MAX_VALUE, so the exit check below never triggers.
            boolean showIdleTip = this.idleTurnCount == 30;
            int idleLimit = ReaderSettings.idleExitMinutes;
            if (idleLimit <= 0) {
                idleLimit = Integer.MAX_VALUE;
            } else {
                showIdleTip = false;
            }

            // When the limit is reached, a large-text toast is shown and message 12 is posted 3.5
            // s later with pendingDelay set. Any key press or touch before then removes message 12
            // and clears the flag.
            if (this.idleTurnCount >= idleLimit) {
                Toast toast = Toast.makeText(this, "~阅读空闲时间已到，即将退出墨页书城~", Toast.LENGTH_LONG);
                LinearLayout toastLayout = (LinearLayout) toast.getView();
                TextView toastText = (TextView) toastLayout.getChildAt(0);
                toastText.setTextSize(18.0F);
                toast.show();
                this.scheduleDelayedReset(3500);
            }

            if (showIdleTip) {
                int tipCount = BookDataStore.getInt("idleexit_tip_count", 0);
                // The tip is limited to three showings over the app's life, counted in the store.
                if (tipCount < 3) {
                    ++tipCount;
                    BookDataStore.putInt("idleexit_tip_count", tipCount);
                    IdleExitCallback callback = new IdleExitCallback(this);
                    ThemedDialog dialog = DialogFactory.createWithMessage(this, 0, 0,
                            "提醒",
                            this.getResources().getString(
                                    R.string.idle_exit_tip),
                            new String[]{"立即开启", "取消"}, callback, null,
                            ReaderSettings.nightMode);
                    dialog.setDismissOnClick(true);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
        }

    }

    /**
     * Arms the first per-minute message 10 and starts the minute and idle counts from zero.
     * stopIdleTimer removes the pending message in onDestroy.
     */
    private void startIdleTimer() {
        this.idleHandler.sendEmptyMessageDelayed(10, 60000L);
        this.pagesRead = 0;
        this.enableIdleTracking();
    }

    private void stopIdleTimer() {
        this.idleHandler.removeMessages(10);
    }

    /**
     * Adds the view to the group and offsets it by the given window coordinates through
     * LinearLayout margins. The overlay from addOverlayLayout fills the window, so the view lands
     * where the source sat on screen.
     */
    private View placeViewAt(ViewGroup group, View view, int[] location) {
        int left = location[0];
        int top = location[1];
        group.addView(view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = left;
        params.topMargin = top;
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Copies the view's current drawing cache into a new Bitmap before turning the cache off
     * again. The returned ImageView is a detached picture that can be animated while the real view
     * stays in place.
     */
    ImageView captureViewAsImage(View view) {
        // Destroying any old cache first makes getDrawingCache render the view as it looks now.
        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        ImageView image = new ImageView(this);
        image.setImageBitmap(bitmap);
        return image;
    }

    /**
     * Returns null when no chunk is laid out or pageView has no current page. Otherwise it returns
     * the shared readPosition. Two extra args (a start offset and an excerpt) set the position
     * directly. Without them the start is the current page's start, clamped at 0, and the percent
     * is taken at the end of the last visible page unless useCurrentText asks for the current
     * page's start.
     */
    ReadPosition buildReadPosition(boolean useCurrentText, Object... args) {
        ReadPosition position = null;
        if (this.pageLengthsFwd != null && this.pageLengthsFwd.size() > 0) {
            int startOffset;
            int endOffset;
            // Explicit form: the given offset is used as both start and end, and the excerpt comes
            // from args[1]. The note field is left as it was.
            if (args.length > 1) {
                startOffset = (Integer) args[0];
                this.readPosition.excerpt = (String) args[1];
                this.readPosition.snapshot = this.pageView.getPageSnapshot();
                endOffset = startOffset;
            } else {
                PageInfo page = this.pageView.getCurrentPage();
                // Returns null before touching readPosition, so a missing page leaves the previous
                // values in place.
                if (page == null) {
                    return position;
                }

                this.readPosition.note = null;
                this.readPosition.excerpt = page.text;
                endOffset = page.start;
                if (endOffset < 0) {
                    endOffset = 0;
                }

                // useCurrentText also takes the visible text and a snapshot, as bookmarks need.
                // Otherwise snapshot keeps whatever an earlier call stored.
                if (useCurrentText) {
                    this.readPosition.excerpt = this.pageView.getCurrentText();
                    this.readPosition.snapshot = this.pageView.getPageSnapshot();
                    startOffset = endOffset;
                } else {
                    // Measuring at the bottom page's end makes a page that reaches a chapter's end
                    // report that chapter's end percent.
                    PageInfo bottomPage = this.pageView.getBottomPage();
                    int pageEnd = bottomPage.length + bottomPage.start;
                    startOffset = endOffset;
                    endOffset = pageEnd;
                }
            }

            // locateCharOffset gives [offset inside chunk, chunk index] for the page start. The
            // chunk index is what PageLoader maps to a chapter.
            int[] location = this.locateCharOffset(startOffset);
            // Only type 4 books fill in chapter, offset and percent. For other types these fields
            // keep their earlier values.
            if (this.bookType == 4) {
                this.readPosition.chapterIndex = PageLoader.getInstance().chapterIndexAt(location[1]);
                this.readPosition.offset = location[0];
                double startPercent = PageLoader.getInstance().startPercent(location[1]) * 100.0;
                double endPercent = PageLoader.getInstance().endPercent() * 100.0;
                // Interpolates inside the chunk's share of the book. Example: startPercent 20 and
                // endPercent 30, with the end offset halfway through the chunks from this one on,
                // gives 0.5 × (30 − 20) + 20 = 25 percent.
                double percent = this.computePageFraction(endOffset, location[1])
                        * (endPercent - startPercent) + startPercent;
                this.readPosition.percent = percent;
            }

            // Saved with each position, so a stored read position remembers whether line repair
            // was on.
            this.readPosition.lineRepair = this.lineRepairActive;
            position = this.readPosition;
        }
        return position;
    }

    /**
     * A percent of 0 or more is used as given. A negative percent means take it from the current
     * position, or 0 when no position exists. When asked and the jump dialog exists, its text and
     * seek bar are moved to match: 12.345 shows as 12.35 (rounded half up) with the seek bar at
     * 1234.
     */
    void setProgressFraction(double percent, boolean updateDialog) {
        if (percent >= 0.0) {
            this.pageView.setProgress(percent);
        } else {
            ReadPosition position = this.buildReadPosition(false);
            if (position != null) {
                percent = position.percent;
                this.pageView.setProgress(position.percent);
            } else {
                percent = 0.0;
            }
        }

        if (updateDialog && this.jumpDialog != null) {
            EditText input = (EditText) this.jumpDialog
                    .findViewById(R.id.jump_input);
            SeekBar seekBar = (SeekBar) this.jumpDialog
                    .findViewById(R.id.seek_bar);
            input.setText(new BigDecimal(percent).setScale(2, RoundingMode.HALF_UP).toString());
            // The cast truncates: 12.345 × 100 = 1234.5 gives progress 1234.
            seekBar.setProgress((int) (100.0 * percent));
        }

    }

    /**
     * Rebuilds the chunk window around a chapter and offset, then shows that spot. An Integer
     * position is a character offset inside the chapter, and a Double is a fraction of its length.
     * Passing true as the first flag builds the window without redrawing. For types other than 4
     * nothing is loaded, and only the display step runs at the current pageOffset.
     */
    private void jumpToPage(int chapter, Object position, boolean... flags) {
        this.noPrevChunk = false;
        this.noNextChunk = false;
        // Both end flags are cleared first, since a new window may again grow in either direction.
        boolean skipDisplay = flags.length > 0 ? flags[0] : false;

        boolean atChapterStart;
        // Type 4 only: the window is rebuilt from scratch, so both length lists are cleared before
        // any chunk is laid out.
        if (this.bookType == 4) {
            atChapterStart = chapter <= 0;

            this.pageLengthsBack.clear();
            this.pageLengthsFwd.clear();
            int[] status = new int[]{-1};
            // A Double position asks PageLoader for offset 0 of the chapter.
            PageLoader.getInstance().request(chapter, position instanceof Integer ? (Integer) position : 0);
            // Fraction form: only the target chapter is laid out. Example: 0.25 of a
            // 4000-character chapter gives pageOffset 1000.
            if (position instanceof Double) {
                Object content = PageLoader.getInstance().loadChapter(chapter, status);
                if (content == null) {
                    return;
                }

                long lengths = this.pageView.layoutContent(content, this.bookType, "");
                int length = (int) lengths;
                this.pageLengthsFwd.add(length);
                this.pageLengthsBack.add((int) (lengths >> 32));
                // layoutContent returns two lengths packed in a long. The low int goes into
                // pageLengthsFwd and is the length pageOffset counts in, and the high int goes
                // into pageLengthsBack.
                this.pageOffset = (int) (length * (Double) position);
            } else {
                Object content = null;
                this.pageOffset = (Integer) position;
                // An offset under 800 in any chapter after the first lays out the previous chapter
                // first and shifts the offset by its length, so there is text behind the page.
                // Example: offset 300 with a 3500-character previous chapter gives pageOffset
                // 3800. The target chapter is then not laid out here and must come from the loop
                // below.
                if (this.pageOffset < 800 && chapter > 0) {
                    content = PageLoader.getInstance().loadChapter(chapter - 1, status);
                    if (content != null) {
                        long lengths = this.pageView.layoutContent(content, this.bookType, "");
                        int length = (int) lengths;
                        this.pageLengthsFwd.add(length);
                        this.pageLengthsBack.add((int) (lengths >> 32));
                        this.pageOffset += length;
                    }
                }

                // Reached with no previous chapter loaded: the first chapter, an offset of 800 or
                // more, or a previous chapter that failed to load. If the target chapter also
                // fails, the method returns without drawing.
                if (content == null) {
                    Object chapterContent = PageLoader.getInstance().loadChapter(chapter, status);
                    if (chapterContent == null) {
                        return;
                    }

                    long lengths = this.pageView.layoutContent(chapterContent, this.bookType, "");
                    this.pageLengthsFwd.add((int) lengths);
                    this.pageLengthsBack.add((int) (lengths >> 32));
                }
            }

            // Appends following chunks until more than 800 characters lie past pageOffset or
            // loadNextPage fails. A failure leaves the window as it is.
            while (!this.hasEnoughNextText() && this.loadNextPage()) {
            }
        } else {
            atChapterStart = false;
        }

        // A page is treated as the chapter start only in chapter 0 at offset 16 or less. The mark
        // has to be set or cleared before the page is placed, in both branches.
        if (!skipDisplay) {
            if (this.pageView.hasLayout()) {
                this.pageView.relayout();
                // When pageView already has a layout it is redone first and then repositioned at
                // the offset. Otherwise it is shown at the offset directly.
                if (atChapterStart && this.pageOffset <= 16) {
                    this.pageView.markChapterStart();
                } else {
                    this.pageView.clearChapterStart();
                }

                this.pageView.relayoutAt(this.pageOffset);
            } else {
                if (atChapterStart && this.pageOffset <= 16) {
                    this.pageView.markChapterStart();
                } else {
                    this.pageView.clearChapterStart();
                }

                this.pageView.showAt(this.pageOffset);
            }
        }

    }

    /**
     * Relative steps are clamped to 4..60: 58 + 5 stores 60. An absolute value is stored without
     * any check. Either way the result goes to prefs and pageView, and it is redrawn only on
     * request.
     */
    private void setCharSpacing(int value, boolean relative, boolean refresh) {
        if (relative) {
            // Step 0 with an out-of-range stored value applies a density default: 8 at 120 dpi, 10
            // at 160, 12 at 240, and 15 for any other density.
            if (value == 0 && (ReaderSettings.charSpacing < 4
                    || ReaderSettings.charSpacing > 60)) {
                switch (ScreenInfo.getMetrics().densityDpi) {
                    case 120:
                        ReaderSettings.charSpacing = 8;
                        break;
                    case 160:
                        ReaderSettings.charSpacing = 10;
                        break;
                    case 240:
                        ReaderSettings.charSpacing = 12;
                        break;
                    default:
                        ReaderSettings.charSpacing = 15;
                        break;
                }
            } else {
                // An in-range value with step 0 ends up here unchanged.
                int spacing = ReaderSettings.charSpacing + value;
                if (spacing < 4) {
                    spacing = 4;
                } else if (spacing > 60) {
                    spacing = 60;
                }

                ReaderSettings.charSpacing = spacing;
            }
        } else {
            ReaderSettings.charSpacing = value;
        }

        ReaderSettings.prefs.charSpacing = ReaderSettings.charSpacing;
        this.pageView.setCharSpacing(ReaderSettings.charSpacing);
        if (refresh) {
            this.pageView.refresh();
        }

    }

    /**
     * Paragraph spacing is kept in tenths, from 10 to 100, and reaches pageView as 1.0 to 10.0 (15
     * becomes 1.5). A relative step that leaves the range is refused, not clamped: at 100, a step
     * of +1 gives 101, shows the maximum toast if showTip is set, and changes nothing. Absolute
     * values are not checked.
     */
    private void setLineSpacing(int value, boolean relative, boolean refresh,
                                boolean showTip) {
        if (relative) {
            value = ReaderSettings.paragraphSpacing + value;
            if (value < 10) {
                if (showTip) {
                    Toast.makeText(this, "已到最小段距", Toast.LENGTH_SHORT).show();
                }

                return;
            }

            if (value > 100) {
                if (showTip) {
                    Toast.makeText(this, "已到最大段距", Toast.LENGTH_SHORT).show();
                }

                return;
            }

            ReaderSettings.paragraphSpacing = value;
        } else {
            ReaderSettings.paragraphSpacing = value;
        }

        ReaderSettings.prefs.paragraphSpacing = ReaderSettings.paragraphSpacing;
        // Unlike applySettings, this passes true so pageView re-lays out at once. The refresh flag
        // only controls the repaint.
        this.pageView.setParagraphSpacing(ReaderSettings.paragraphSpacing / 10.0F, true);
        if (refresh) {
            this.pageView.refresh();
        }

    }

    /**
     * Opens the reader from anywhere. With no live instance it simply launches one, with or
     * without extras. If an instance exists, that one is finished and the bundle is handed to
     * sLaunchHandler as message 0 after 20 ms instead of launching directly.
     */
    public static void launchReader(Bundle bundle) {
        sSessionCount = 0;
        Activity activity = ActivityNavigator.getInstance().findActivity(TextReader.class);
        if (activity == null) {
            if (bundle != null) {
                ActivityNavigator.getInstance().launchWithExtras(TextReader.class, bundle);
            } else {
                ActivityNavigator.getInstance().launch(TextReader.class);
            }
        } else {
            if (!activity.isFinishing()) {
                activity.finish();
            }

            Message message = sLaunchHandler.obtainMessage(0, bundle);
            sLaunchHandler.sendMessageDelayed(message, 20L);
        }

    }

    /**
     * Lifts the view into a full-window overlay at its current window spot and slides it from
     * `from` to `to` over 300 ms. FlyAnimationListener gets the overlay, the moved view and the
     * target grid to finish the move. Fill-after is off, so the view does not keep the end
     * position once the animation ends.
     */
    void animateFlyToGrid(View view, int[] from, int[] to,
                                  GridView grid) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // The overlay is added to the decor view and is not removed here, so the listener must
        // take it away.
        ViewGroup overlay = this.addOverlayLayout();
        View placed = this.placeViewAt(overlay, view, location);
        TranslateAnimation translate = new TranslateAnimation(from[0],
                to[0], from[1], to[1]);
        translate.setDuration(300L);
        AnimationSet set = new AnimationSet(true);
        set.setFillAfter(false);
        set.addAnimation(translate);
        placed.startAnimation(set);
        set.setAnimationListener(new FlyAnimationListener(this, overlay, placed,
                grid));
    }

    /**
     * Asks the store for the book's full front-page data and shows a loading dialog. onThumbLoaded
     * or onNetworkError dismisses it when the answer arrives.
     */
    private void requestFullBookPages(String name) {
        AppLog.debug("..............点击开始获取完美扉页信息");
        BookStoreManager.getInstance().fetchFrontPage(this.bookInfo.bookId, name, this);
        this.showLoadingDialog(new String[]{"正在获取完美扉页"});
    }

    /**
     * Any pending show or hide is removed first, so only the latest request runs. hide = true
     * hides the system bars and false shows them, after the given delay.
     */
    private void scheduleOverlayHide(boolean hide, long delay) {
        this.getWindow().getDecorView()
                .removeCallbacks(this.hideOverlayRunnable);
        if (hide) {
            this.hideOverlayRunnable.setHide(true);
        } else {
            this.hideOverlayRunnable.setHide(false);
        }

        this.getWindow().getDecorView()
                .postDelayed(this.hideOverlayRunnable, delay);
    }

    /**
     * Saves the read position and a ReadRecord. The returned triple starts as -1 and stays so when
     * there is no position or the book is in try-read mode. Otherwise it holds the store's result,
     * and element 2 becomes the new uniqueId. A result of -10 with a valid second element is
     * rewritten to the shelf group index, which callers pass to Bookshelf.refresh. Element 1 equal
     * to Integer.MIN_VALUE leaves -10 in place.
     */
    long[] saveReadRecord(String text, boolean closing) {
        long[] result = new long[]{-1L, -1L, -1L};
        ReadPosition position = this.buildReadPosition(false);
        // The shared readPosition is changed here, with full page text and snapshot, before it is
        // stored.
        if (position != null && !this.tryReadMode) {
            position.excerpt = this.pageView.getCurrentText();
            position.snapshot = this.pageView.getPageSnapshot();

            ReadRecord record = new ReadRecord();
            record.closing = closing;
            record.updateReadTime = true;
            // -1 when no bookshelf instance exists.
            record.shelfIndex = Bookshelf.getInstance() != null
                    ? Bookshelf.getInstance().getCurrentGroup()
                    : -1;
            record.bookType = this.bookType;
            record.filePath = this.fileName;
            record.progress = position.percent;
            record.ignoreCache = this.ignoreCache;
            // Types 4 and 5 are stored with a 1-based chapter number, so chapter index 0 is saved
            // as chapter 1.
            if (this.bookType == 5 || this.bookType == 4) {
                record.source = "在线阅读";
                record.chapterNo = position.chapterIndex + 1;
            }

            if (this.bookInfo == null) {
                this.getBookInfo();
            }

            // Storing may create the shelf entry, so uniqueId is taken from the result before the
            // position is saved under it.
            result = BookDataStore.saveBook(this.uniqueId, record, this.bookInfo);
            this.uniqueId = result[2];
            BookDataStore.saveReadPosition(this.uniqueId, position);
            BookDataStore.commit();
            if (result[0] == -10L && result[1] != -2147483648L) {
                result[0] = record.shelfIndex;
            }
        }

        return result;
    }

    /**
     * The order dialog reads its title and message from BookStoreData.orderInfo. A service phone
     * line is added only when the configured number is longer than 5 characters, so an empty or
     * short value adds nothing. OrderConfirmCallback handles the two buttons.
     */
    final void showPaidOrderDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.order_dialog, null);
        ((TextView) view.findViewById(R.id.order_title))
                .setText(BookStoreData.orderInfo.optString("showName"));
        AlignedTextView messageView = (AlignedTextView) view
                .findViewById(R.id.order_message);
        String orderMessage = BookStoreData.orderInfo.optString("orderMsg");
        messageView.setAlignedText(
                "您正在阅读【" + BookStoreData.currentBookName
                        + "】" + "\n" + orderMessage);
        TextView noteView = (TextView) view.findViewById(R.id.order_note);
        StringBuilder note = new StringBuilder();
        note.append("※ 移动手机用户默认使用话费支付");
        note.append("\n");
        // At most 5 characters, including an empty string, shows no phone line.
        if (AppConfig.servicePhone.length() > 5) {
            note.append("※ 客服电话: ");
            note.append(AppConfig.servicePhone);
        }

        noteView.setText(note.toString());
        DialogFactory.setBodyTextColor(view, ReaderSettings.nightMode);
        OrderConfirmCallback callback = new OrderConfirmCallback(this);
        ThemedDialog dialog = DialogFactory
                .createWithView(this, 0, 0, "付费订购提醒", view, new String[]{
                                "确认订购", "注销账号"}, callback, null,
                        ReaderSettings.nightMode);
        dialog.setDismissOnClick(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Same layout pattern as the order dialog, filled from BookStoreData.rechargeInfo with a fixed
     * promotional note made visible. RechargeCallback handles the buttons.
     */
    final void showRechargeDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.recharge_dialog, null);
        ((TextView) view.findViewById(R.id.order_title))
                .setText(BookStoreData.rechargeInfo.optString("showName"));
        ((AlignedTextView) view.findViewById(R.id.order_message))
                .setAlignedText(BookStoreData.rechargeInfo.optString("buyMsg"));
        TextView noteView = (TextView) view.findViewById(R.id.order_note);
        noteView.setText("【充值有优惠，好书轻松看】");
        noteView.setVisibility(View.VISIBLE);
        DialogFactory.setBodyTextColor(view, ReaderSettings.nightMode);
        RechargeCallback callback = new RechargeCallback(this);
        ThemedDialog dialog = DialogFactory
                .createWithView(this, 0, 0, "付费订购提醒", view, new String[]{
                                "立即充值", "注销账号"}, callback, null,
                        ReaderSettings.nightMode);
        dialog.setDismissOnClick(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private boolean hasAutoPageOverlay() {
        return this.autoPageOverlay != null;
    }

    /**
     * Safe to call when no overlay exists. The system bars are still re-hidden in fullscreen with
     * a navigation bar, which onNewIntent relies on when it calls all three dismiss methods in a
     * row.
     */
    final void dismissAutoPageOverlay() {
        if (this.autoPageOverlay != null) {
            this.autoPageOverlay.dismiss();
            this.autoPageOverlay = null;
        }

        if (this.hasSystemBarInset() && ReaderSettings.fullscreen) {
            this.overlayActive = false;
            this.scheduleOverlayHide(true, 0L);
        }

    }

    private boolean hasPageOverlay() {
        return this.pageOverlay != null;
    }

    final void dismissPageOverlay() {
        if (this.pageOverlay != null) {
            this.pageOverlay.dismiss();
            this.pageOverlay = null;
        }

        if (this.hasSystemBarInset() && ReaderSettings.fullscreen) {
            this.overlayActive = false;
            this.scheduleOverlayHide(true, 0L);
        }

    }

    private boolean hasScrollOverlay() {
        return this.scrollOverlay != null;
    }

    private void dismissScrollOverlay() {
        if (this.scrollOverlay != null) {
            this.scrollOverlay.dismiss();
            this.scrollOverlay = null;
        }

        if (this.hasSystemBarInset() && ReaderSettings.fullscreen) {
            this.overlayActive = false;
            this.scheduleOverlayHide(true, 0L);
        }

    }

    /**
     * Only type 4 books seek. The fraction selects a chapter by truncation: 200 chapters at 0.5
     * gives (199 × 0.5) = 99.5, so chapter 99. PageLoader then changes chapter. lastSeekIndex is
     * reset to -1 first.
     */
    void seekPageFraction(double fraction) {
        this.lastSeekIndex = -1;
        if (this.bookType == 4) {
            // With chapterCount still at -1 the product is negative, so the chosen chapter is too.
            int chapter = (int) ((this.chapterCount - 1) * fraction);
            PageLoader.getInstance().gotoChapter(chapter, false);
        }

    }

    /** The page header shows the store's chapter names once stored. */
    private void requestChapterNames() {
        long bookId = this.bookInfo.bookId;
        // The list request is skipped when chapters.json already sits in the folder of chapter 0's
        // file. The callback ignores its arguments, asks pageView to update the header and returns
        // true.
        if (!new File(PageLoader.chapterFile(bookId, 0).getParentFile(), "chapters.json").exists()) {
            BookStoreManager.getInstance().requestChapterList(bookId, (type, code, data, others) -> {
                this.pageView.onHeaderCommand();
                return true;
            });
        }
    }

    /**
     * A thin wrapper that always uses the Integer form of jumpToPage and redraws the page.
     */
    void jumpToPosition(int chapter, int offset) {
        this.jumpToPage(chapter, offset);
    }

    /**
     * Range 0..100. A relative step outside it is refused with a toast rather than clamped, an
     * absolute value is stored as given, and pageView re-lays out and repaints every time.
     */
    private void setHorizontalPadding(int value, boolean relative) {
        if (relative) {
            value = ReaderSettings.paddingHorizontal + value;
            if (value < 0) {
                Toast.makeText(this, "已到最小页边距", Toast.LENGTH_SHORT).show();
                return;
            }

            if (value > 100) {
                Toast.makeText(this, "已到最大页边距", Toast.LENGTH_SHORT).show();
                return;
            }

            ReaderSettings.paddingHorizontal = value;
        } else {
            ReaderSettings.paddingHorizontal = value;
        }

        ReaderSettings.prefs.paddingHorizontal = ReaderSettings.paddingHorizontal;
        this.pageView.setPaddingHorizontal(ReaderSettings.paddingHorizontal, true);
        this.pageView.refresh();
    }

    /**
     * Font size range is 8..90. A relative step outside it is refused, with an optional toast, and
     * the size is not clamped.
     */
    private void setFontSize(int value, boolean relative, boolean showTip) {
        if (relative) {
            value = ReaderSettings.fontSize + value;
            if (value < 8) {
                if (showTip) {
                    Toast.makeText(this, "已到最小字体", Toast.LENGTH_SHORT).show();
                }

                return;
            }

            // The check is a float comparison, so 90 is allowed and 91 is refused.
            if (value > 90.0F) {
                if (showTip) {
                    Toast.makeText(this, "已到最大字体", Toast.LENGTH_SHORT).show();
                }

                return;
            }

            ReaderSettings.fontSize = value;
        } else {
            ReaderSettings.fontSize = value;
        }

        ReaderSettings.prefs.fontSize = ReaderSettings.fontSize;
        this.pageView.setFontSize(ReaderSettings.fontSize, true);
        this.pageView.refresh();
    }

    /**
     * Bottom hint shown at a chapter or book boundary. For local books it shows only when moving
     * forward, and tapping it offers the next book. It is kept in hintDialog, so only one can be
     * open.
     */
    private void showChapterEndHint(boolean forward) {
        // Online types 4 and 5 show the hint in both directions. For other types a backward hint
        // returns at once, as does any call while an earlier hint is still showing.
        boolean showInReader = bookType == 4 || bookType == 5;

        if (hintDialog != null && hintDialog.isShowing() || (!showInReader && !forward)) {
            return;
        }

        hintDialog = new Dialog(this, R.style.HintDialog);
        hintDialog.setCanceledOnTouchOutside(true);
        TextView view = new TextView(this);
        view.setClickable(true);
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setBackgroundResource(R.drawable.hint_bg);
        // Night mode uses the light gray given here instead of white on the same background.
        if (ReaderSettings.nightMode) {
            view.setTextColor(0xFFC4C4C4);
        } else {
            view.setTextColor(0xFFFFFFFF);
        }
        view.setTextSize(16.0f);
        view.setGravity(Gravity.CENTER);
        if (forward) {
            if (showInReader) {
                view.setText("预读未完成，点击加载下一章");
            } else {
                view.setText("本书阅读结束，继续阅读下一书籍？");
            }
        } else if (showInReader) {
            view.setText("预读未完成，点击加载上一章");
        }
        hintDialog.setContentView(view);
        Window dialogWindow = hintDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // A full-width 50 dp strip pinned to the window bottom.
        lp.height = DensityUtil.dpToPx(this, 50.0F);
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
        hintDialog.show();
        // The click listener is added after show. It gets the type and direction to choose between
        // loading a chapter and moving on to the next book.
        view.setOnClickListener(new HintDialogClick(this, showInReader,
                forward));
    }

    /**
     * Applies day or night colors everywhere, optionally flipping night mode first. It sets window
     * brightness unless automatic brightness is on, the bar and menu backgrounds, the menu item 8
     * label, the highlight, shadow and underline settings for that mode, and the page background
     * and text colors. It always commits the store at the end.
     */
    private void applyThemeColors(boolean toggleNight, boolean refresh) {
        if (toggleNight) {
            ReaderSettings.nightMode = !ReaderSettings.nightMode;
        }

        // Brightness is stored as a percent: 40 becomes a window brightness of 0.4.
        if (!ReaderSettings.autoBrightness) {
            WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
            if (ReaderSettings.nightMode) {
                attributes.screenBrightness = ReaderSettings.nightBrightness / 100.0F;
            } else {
                attributes.screenBrightness = ReaderSettings.dayBrightness / 100.0F;
            }

            this.getWindow().setAttributes(attributes);
        }

        if (ReaderSettings.nightMode) {
            this.pageIndicator.setTextColor(-3881788);
            this.bottomMenu.setBackgroundResource(R.drawable.menu_bg_night);
            this.topBar.setBackgroundResource(R.drawable.topbar_bg_night);
            int horizontal = DensityUtil.dpToPx(this, 2.0F);
            int vertical = DensityUtil.dpToPx(this, 8.0F);
            this.primaryMenuGrid.setPadding(horizontal, vertical, horizontal, vertical);
        } else {
            this.pageIndicator.setTextColor(Color.WHITE);
            this.bottomMenu.setBackgroundResource(R.drawable.menu_bg_day);
            this.topBar.setBackgroundResource(R.drawable.topbar_bg_day);
            int horizontal = DensityUtil.dpToPx(this, 2.0F);
            int vertical = DensityUtil.dpToPx(this, 8.0F);
            this.primaryMenuGrid.setPadding(horizontal, vertical, horizontal, vertical);
        }

        // Both grids can hold item 8, the day/night switch, so its label is updated in whichever
        // grid holds it. Each adapter is notified even when the item is absent.
        for (DragGrid grid : new DragGrid[] {this.primaryMenuGrid, this.secondaryMenuGrid}) {
            MenuAdapter adapter = (MenuAdapter) grid.getAdapter();
            MenuItem item = adapter.findItem(8);
            if (item != null) {
                item.title = ReaderSettings.nightMode ? "白天" : "夜间";
            }
            adapter.notifyDataSetChanged();
        }

        // The highlight, shadow and underline settings are copied from the day or night prefs, so
        // each mode keeps its own choices.
        if (ReaderSettings.nightMode) {
            ReaderSettings.highlightText = ReaderSettings.prefs.nightHighlightText;
            ReaderSettings.highlightStyle = ReaderSettings.prefs.nightHighlightStyle;
            ReaderSettings.textShadow = ReaderSettings.prefs.nightTextShadow;
            ReaderSettings.underlineText = ReaderSettings.prefs.nightUnderlineText;
            ReaderSettings.underlineStyle = ReaderSettings.prefs.nightUnderlineStyle;
            if (ReaderSettings.nightUseImage) {
                this.applyBackground(true);
            } else {
                this.pageView.setPageBackgroundColor(ReaderSettings.nightBgColor);
            }

            this.pageView.setTextColor(ReaderSettings.nightTextColor);
        } else {
            ReaderSettings.highlightText = ReaderSettings.prefs.dayHighlightText;
            ReaderSettings.highlightStyle = ReaderSettings.prefs.dayHighlightStyle;
            ReaderSettings.textShadow = ReaderSettings.prefs.dayTextShadow;
            ReaderSettings.underlineText = ReaderSettings.prefs.dayUnderlineText;
            ReaderSettings.underlineStyle = ReaderSettings.prefs.dayUnderlineStyle;
            if (ReaderSettings.dayUseImage) {
                this.applyBackground(false);
            } else {
                this.pageView.setPageBackgroundColor(ReaderSettings.dayBgColor);
            }

            this.pageView.setTextColor(ReaderSettings.dayTextColor);
        }

        this.pageView.setHighlight(ReaderSettings.highlightText,
                ReaderSettings.highlightStyle);
        if (refresh) {
            this.pageView.refresh();
        }

        BookDataStore.commit();
    }

    /**
     * Offset as a fraction of the text from chunkIndex to the end of the window. The lengths of
     * earlier chunks are subtracted from the offset first. Example: lengths [1000, 1200] with
     * offset 2100 and chunk 1 gives (2100 − 1000) / 1200 ≈ 0.917.
     */
    private float computePageFraction(int offset, int chunkIndex) {
        int chunkLength = 0;
        int count = this.pageLengthsFwd.size();

        for (int index = 0; index < count; ++index) {
            if (index < chunkIndex) {
                offset -= this.pageLengthsFwd.get(index);
            } else {
                chunkLength += this.pageLengthsFwd.get(index);
            }
        }

        return offset * 1.0F / chunkLength;
    }

    /**
     * Maps menu grid action ids 0 to 9 to reader actions. Other ids do nothing.
     */
    void onMenuAction(int action) {
        switch (action) {
            case 0:
                this.toggleFullscreen(true);
                break;
            case 1:
                this.addBookmark();
                break;
            case 2:
                this.showAutoPageOverlay();
                break;
            case 3:
                this.showPageOverlay();
                break;
            case 4:
                this.showJumpDialog();
                break;
            case 5:
                this.openContentIfOnline();
                break;
            case 6:
                this.cycleScreenOrientation();
                break;
            case 7:
                this.restoreReadingMode();
                break;
            case 8:
                this.applyThemeColors(true, true);
                break;
            case 9:
                this.showBrightnessDialog();
                break;
            default:
                break;
        }

    }

    /**
     * Same rules as setHorizontalPadding: relative steps outside 0..100 are refused with a toast,
     * absolute values are not checked, and the page always re-lays out.
     */
    private void setVerticalPadding(int value, boolean relative) {
        if (relative) {
            value = ReaderSettings.paddingVertical + value;
            if (value < 0) {
                Toast.makeText(this, "已到最小页边距", Toast.LENGTH_SHORT).show();
                return;
            }

            if (value > 100) {
                Toast.makeText(this, "已到最大页边距", Toast.LENGTH_SHORT).show();
                return;
            }

            ReaderSettings.paddingVertical = value;
        } else {
            ReaderSettings.paddingVertical = value;
        }

        ReaderSettings.prefs.paddingVertical = ReaderSettings.paddingVertical;
        this.pageView.setPaddingVertical(ReaderSettings.paddingVertical, true);
        this.pageView.refresh();
    }

    /**
     * A non-closing save stores the record for any book type. On close, only type 4 books are
     * saved, with closing = true, and PageLoader is then released. The bookshelf is refreshed only
     * when the save produced a group index. Types 4 and 5 also report reading stats twice on
     * close.
     */
    private void saveProgress(boolean closing) {
        long[] result = null;
        if (!closing) {
            this.saveReadRecord(null, false);
        } else {
            // Releasing PageLoader only after saving keeps chapter data there for
            // buildReadPosition during the save.
            if (this.bookType == 4) {
                result = this.saveReadRecord(null, true);
                PageLoader.release();
            }

            Bookshelf bookshelf = Bookshelf.getInstance();
            if (bookshelf != null && result != null && result[0] != -1L) {
                bookshelf.refresh((int) result[0]);
            }

            // Reports codes 2 and 3 as separate calls.
            if (this.bookType == 4 || this.bookType == 5) {
                ReadStatsReporter.report(true, 2);
                ReadStatsReporter.report(true, 3);
            }
        }

    }

    /**
     * Posts message 5 at once or after the delay, and sets pendingDelay so input is ignored until
     * a key or touch clears it.
     */
    private void scheduleRedraw(int delay) {
        this.pendingDelay = true;
        if (delay > 0) {
            this.readerHandler.sendEmptyMessageDelayed(5, delay);
        } else {
            this.readerHandler.sendEmptyMessage(5);
        }
    }

    /**
     * Page margin is clamped to 8..120 on relative steps; 118 + 5 stores 120. It re-lays out
     * around pageOffset so the current page stays in view.
     */
    private void setPageMargin(int value, boolean relative) {
        if (relative) {
            value = ReaderSettings.pageMargin + value;
            if (value < 8) {
                value = 8;
            } else if (value > 120) {
                value = 120;
            }

            ReaderSettings.pageMargin = value;
        } else {
            ReaderSettings.pageMargin = value;
        }

        ReaderSettings.prefs.pageMargin = ReaderSettings.pageMargin;
        this.pageView.setPageMargin(ReaderSettings.pageMargin);
        this.pageView.reflow(this.pageOffset);
        this.pageView.refresh();
    }

    /**
     * A background name with a '/' is treated as an image file decoded to the screen size. Any
     * other name is looked up as a drawable in the app package. If either fails, night mode falls
     * back to solid dark colors and image off, and day mode falls back to the read_bg1 drawable
     * with dark text. The fallback is written to prefs so it sticks.
     */
    void applyBackground(boolean night) {
        String background;
        if (night) {
            background = ReaderSettings.nightBgImage;
        } else {
            background = ReaderSettings.dayBgImage;
        }

        // Only the presence of '/' chooses between a file path and a resource name.
        if (background.indexOf('/') != -1) {
            Bitmap bitmap;
            if (night) {
                bitmap = DensityUtil.decodeBitmap(ReaderSettings.nightBgImage,
                        ScreenInfo.getMetrics().widthPixels,
                        ScreenInfo.getMetrics().heightPixels);
            } else {
                bitmap = DensityUtil.decodeBitmap(ReaderSettings.dayBgImage,
                        ScreenInfo.getMetrics().widthPixels,
                        ScreenInfo.getMetrics().heightPixels);
            }

            // The second argument is false for file images and true for resource images.
            if (bitmap != null) {
                this.pageView.setBackgroundBitmap(bitmap, false);
            } else if (night) {
                ReaderSettings.prefs.nightUseImage = ReaderSettings.nightUseImage = false;
                ReaderSettings.prefs.nightBgColor = ReaderSettings.nightBgColor = Color
                        .argb(255, 11, 12, 16);
                ReaderSettings.prefs.nightTextColor = ReaderSettings.nightTextColor = Color
                        .argb(255, 127, 127, 127);
                this.pageView.setPageBackgroundColor(ReaderSettings.nightBgColor);
            } else {
                // The day fallback forces image mode on, even if a color background had been
                // chosen before.
                ReaderSettings.prefs.dayUseImage = ReaderSettings.dayUseImage = true;
                ReaderSettings.prefs.dayBgImage = ReaderSettings.dayBgImage = "read_bg1";
                ReaderSettings.prefs.dayTextColor = ReaderSettings.dayTextColor = Color.argb(255, 26, 26, 26);
                int identifier = this.getResources().getIdentifier(
                        ReaderSettings.dayBgImage, "drawable",
                        AppInfo.getInstance().packageName);
                if (identifier != 0) {
                    BitmapDrawable drawable = (BitmapDrawable) this
                            .getResources().getDrawable(identifier);
                    this.pageView.setBackgroundBitmap(drawable.getBitmap(), true);
                }
            }
        } else {
            // getIdentifier returns 0 when no drawable has that name, which sends the code to the
            // same fallbacks as a failed file decode.
            int identifier = this.getResources().getIdentifier(background, "drawable",
                    AppInfo.getInstance().packageName);
            BitmapDrawable drawable;
            if (identifier != 0) {
                drawable = (BitmapDrawable) this.getResources()
                        .getDrawable(identifier);
                this.pageView.setBackgroundBitmap(drawable.getBitmap(), true);
            } else if (night) {
                ReaderSettings.prefs.nightUseImage = ReaderSettings.nightUseImage = false;
                ReaderSettings.prefs.nightBgColor = ReaderSettings.nightBgColor = Color
                        .argb(255, 11, 12, 16);
                ReaderSettings.prefs.nightTextColor = ReaderSettings.nightTextColor = Color
                        .argb(255, 127, 127, 127);
                this.pageView.setPageBackgroundColor(ReaderSettings.nightBgColor);
            } else {
                ReaderSettings.prefs.dayUseImage = ReaderSettings.dayUseImage = true;
                ReaderSettings.prefs.dayBgImage = ReaderSettings.dayBgImage = "read_bg1";
                ReaderSettings.prefs.dayTextColor = ReaderSettings.dayTextColor = Color.argb(255, 26, 26, 26);
                int defaultIdentifier = this.getResources().getIdentifier(
                        ReaderSettings.dayBgImage, "drawable",
                        AppInfo.getInstance().packageName);
                if (defaultIdentifier != 0) {
                    drawable = (BitmapDrawable) this.getResources()
                            .getDrawable(defaultIdentifier);
                    this.pageView.setBackgroundBitmap(drawable.getBitmap(), true);
                }
            }
        }

    }

    /**
     * Posts message 12 now or after the delay and sets pendingDelay. A key press or touch that
     * finds message 12 still queued removes it and clears the flag, so user input cancels it.
     */
    private void scheduleDelayedReset(int delay) {
        this.pendingDelay = true;
        if (delay > 0) {
            this.readerHandler.sendEmptyMessageDelayed(12, delay);
        } else {
            this.readerHandler.sendEmptyMessage(12);
        }
    }

    /**
     * One value drives both side margins. Relative steps outside 0..100 are refused with a toast.
     * After a change pageView re-lays out, reflows at pageOffset and repaints.
     */
    private void setSideMargin(int value, boolean relative) {
        if (relative) {
            value = ReaderSettings.sideMargin + value;
            if (value < 0) {
                Toast.makeText(this, "已到最小边距", Toast.LENGTH_SHORT).show();
                return;
            }

            if (value > 100) {
                Toast.makeText(this, "已到最大边距", Toast.LENGTH_SHORT).show();
                return;
            }

            ReaderSettings.sideMargin = value;
        } else {
            ReaderSettings.sideMargin = value;
        }

        ReaderSettings.prefs.marginLeft = ReaderSettings.sideMargin;
        ReaderSettings.prefs.marginRight = ReaderSettings.sideMargin;
        this.pageView.relayout();
        this.pageView.reflow(this.pageOffset);
        this.pageView.refresh();
    }

    /**
     * Moves through six themes in a circle: index 5 goes back to 0.
     */
    private void cycleBackgroundColor(boolean refresh) {
        ReaderSettings.themeIndex = (ReaderSettings.themeIndex + 1) % 6;
        this.pageView.setThemeIndex(ReaderSettings.themeIndex);
        this.pageView.applyTheme();
        ReaderSettings.prefs.themeIndex = ReaderSettings.themeIndex;
        if (refresh) {
            this.pageView.refresh();
        }

    }

    /**
     * Stores the value and re-lays out the page, without a repaint call.
     */
    void setVerticalAlign(int align) {
        ReaderSettings.verticalAlign = align;
        this.pageView.relayout();
    }

    /**
     * Indent is clamped to -6..30 on relative steps (29 + 3 stores 30), then text reflows at
     * pageOffset.
     */
    private void setFirstLineIndent(int value, boolean relative) {
        if (relative) {
            value = ReaderSettings.firstLineIndent + value;
            if (value < -6) {
                value = -6;
            } else if (value > 30) {
                value = 30;
            }

            ReaderSettings.firstLineIndent = value;
        } else {
            ReaderSettings.firstLineIndent = value;
        }

        ReaderSettings.prefs.firstLineIndent = ReaderSettings.firstLineIndent;
        this.pageView.reflow(this.pageOffset);
        this.pageView.refresh();
    }

    /**
     * The new state is written to the day or night pref for the current mode only, so each mode
     * keeps its own highlight choice.
     */
    private void toggleHighlight(boolean toggle) {
        if (toggle) {
            ReaderSettings.highlightText = !ReaderSettings.highlightText;
            if (ReaderSettings.nightMode) {
                ReaderSettings.prefs.nightHighlightText = ReaderSettings.highlightText;
            } else {
                ReaderSettings.prefs.dayHighlightText = ReaderSettings.highlightText;
            }
        }

        this.pageView.setHighlight(ReaderSettings.highlightText,
                ReaderSettings.highlightStyle);
        this.pageView.refresh();
    }

    void setTextSizeOption(int option) {
        ReaderSettings.textSizeOption = option;
    }

    /**
     * Font scale is a percent from 50 to 200. Relative steps outside that range are refused with a
     * toast. pageView gets it as a factor, so 150 becomes 1.5, and then text reflows at
     * pageOffset.
     */
    private void setFontScale(int value, boolean relative) {
        if (relative) {
            value = ReaderSettings.fontScale + value;
            if (value < 50) {
                Toast.makeText(this, "已到最小变形", Toast.LENGTH_SHORT).show();
                return;
            }

            if (value > 200) {
                Toast.makeText(this, "已到最大变化", Toast.LENGTH_SHORT).show();
                return;
            }

            ReaderSettings.fontScale = value;
        } else {
            ReaderSettings.fontScale = value;
        }

        ReaderSettings.prefs.fontScale = ReaderSettings.fontScale;
        this.pageView.setFontScale(ReaderSettings.fontScale / 100.0F,
                true);
        this.pageView.reflow(this.pageOffset);
        this.pageView.refresh();
    }

    private void toggleLineBreak(boolean refresh) {
        ReaderSettings.lineBreak = !ReaderSettings.lineBreak;
        this.pageView.setLineBreak(ReaderSettings.lineBreak);
        ReaderSettings.prefs.lineBreak = ReaderSettings.lineBreak;
        if (refresh) {
            this.pageView.refresh();
        }

    }

    void setBackgroundIndex(int index) {
        ReaderSettings.themeIndex = index;
        this.pageView.setThemeIndex(ReaderSettings.themeIndex);
        this.pageView.applyTheme();
        ReaderSettings.prefs.themeIndex = ReaderSettings.themeIndex;
        this.pageView.refresh();
    }

    private void toggleDoublePage(boolean refresh) {
        ReaderSettings.doublePage = !ReaderSettings.doublePage;
        this.pageView.setDoublePage(ReaderSettings.doublePage);
        ReaderSettings.prefs.doublePage = ReaderSettings.doublePage;
        if (refresh) {
            this.pageView.refresh();
        }

    }

    /**
     * Mode 1 is scroll mode. Any other value turns page mode back on, and handleTapEvent and
     * onTouch branch on the same test.
     */
    void setPageTurnMode(int mode) {
        ReaderSettings.pageTurnMode = mode;
        this.pageView.setScrollMode(ReaderSettings.pageTurnMode == 1);
    }

    /**
     * With toggle false, the stored fullscreen state is only applied to the window flags, as
     * onCreate does. With toggle true the setting flips, pageView learns the state as 1 or -1, and
     * the system bars are shown or hidden at once when a navigation bar exists.
     */
    private void toggleFullscreen(boolean toggle) {
        if (toggle) {
            ReaderSettings.fullscreen = !ReaderSettings.fullscreen;
            if (this.pageView != null) {
                this.pageView.setFullscreenState(!ReaderSettings.fullscreen ? -1 : 1);
            }

            if (this.hasSystemBarInset()) {
                this.scheduleOverlayHide(ReaderSettings.fullscreen, 0L);
            }
        }

        WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
        if (ReaderSettings.fullscreen) {
            attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            // Leaving fullscreen may leave the status bar height unknown. scheduleSystemUiRefresh
            // then posts message 6 after 50 ms.
            attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            this.scheduleSystemUiRefresh();
        }

        this.getWindow().setAttributes(attributes);
    }

    void setTouchMode(int mode) {
        ReaderSettings.autoReadTouchMode = mode;
    }

    /**
     * Ends an auto-read session: the screen-on flag and orientation lock are released and the tip
     * bar is removed. With finished true, auto reading is stopped and "end of this piece" is
     * shown. Otherwise a toast appears only when stopAutoRead reports that auto reading was
     * running, so onPause can call this every time without noise.
     */
    void finishChapterRead(boolean finished) {
        this.setScreenOnWhileReading(false);
        this.lockOrientationForAutoRead(true);
        this.removeTipBar();
        if (finished) {
            this.pageView.stopAutoRead();
            Toast.makeText(this, "本篇阅读结束", Toast.LENGTH_SHORT).show();
        } else if (this.pageView.stopAutoRead()) {
            Toast.makeText(this, "退出自动阅读", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Adds the add-to-shelf button shown in try-read mode: 80 × 36 dp, pinned bottom-right. It is
     * inserted at child index 3 of contentContainer, so it stacks relative to the views already
     * there. ResumeClick handles taps, and removeTryReadButton takes it away after a successful
     * add.
     */
    private void showReturnToTopButton() {
        this.resumeButton = new ImageView(this);
        this.resumeButton.setClickable(true);
        this.resumeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.resumeButton.setBackgroundResource(R.drawable.add_shelf_bg);
        this.resumeButton.setImageResource(R.drawable.ic_add_shelf);
        int width = DensityUtil.dpToPx(this, 80.0F);
        int height = DensityUtil.dpToPx(this, 36.0F);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.bottomMargin = 2;
        this.contentContainer.addView(this.resumeButton, 3, params);
        this.resumeButton.setOnClickListener(new ResumeClick(this));
    }

    void setOrientationPref(int orientation) {
        ReaderSettings.orientationPref = orientation;
    }

    /**
     * autoRotate lets the sensor choose. Otherwise the current or
     * stored orientation is fixed. 2 is landscape, where rotation 3 selects reverse landscape.
     */
    void toggleOrientationLock(boolean toggle) {
        // Flipping here is what lockOrientationForAutoRead relies on. Called with true, it turns
        // the sensor off and records the current orientation and rotation.
        if (toggle) {
            ReaderSettings.autoRotate = !ReaderSettings.autoRotate;
        }

        if (ReaderSettings.autoRotate) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            if (toggle) {
                ReaderSettings.orientation = this
                        .getResources().getConfiguration().orientation;
                ReaderSettings.rotation = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? this
                        .getWindowManager().getDefaultDisplay()
                        .getOrientation() : this.getWindowManager()
                        .getDefaultDisplay().getRotation();
            } else if (ReaderSettings.orientation == 0) {
                // When not toggling and no orientation is stored yet (0), the current one is
                // captured so the lock has a value.
                ReaderSettings.orientation = this
                        .getResources().getConfiguration().orientation;
                ReaderSettings.rotation = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? this
                        .getWindowManager().getDefaultDisplay()
                        .getOrientation() : this.getWindowManager()
                        .getDefaultDisplay().getRotation();
            }

            // Any stored orientation other than 2 is locked as portrait, reversed only when
            // rotation is 2.
            if (ReaderSettings.orientation == 2) {
                this.setRequestedOrientation(ReaderSettings.rotation == 3
                        ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                this.setRequestedOrientation(ReaderSettings.rotation == 2
                        ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

    }

    /**
     * Leaves try-read mode only when the book really reached the shelf. If addToBookshelf fails,
     * the mode and the button both stay.
     */
    final void removeTryReadButton() {
        if (this.tryReadMode && this.addToBookshelf()) {
            this.tryReadMode = false;
            this.contentContainer.removeView(this.resumeButton);
        }

    }

    void setTapZone(int mode) {
        ReaderSettings.tapZoneMode = mode;
    }

    // 自动阅读时锁定方向, restore 为 true 时恢复
    private void lockOrientationForAutoRead(boolean restore) {
        // Locks only when auto-rotate is on. Restoring unlocks only when savedOrientation shows
        // that a lock was made, and each unlock flips auto-rotate back through
        // toggleOrientationLock.
        if (restore) {
            if (this.savedOrientation != -1) {
                this.savedOrientation = -1;
                this.toggleOrientationLock(true);
            }
        } else if (ReaderSettings.autoRotate) {
            this.savedOrientation = this.getResources().getConfiguration().orientation;
            this.toggleOrientationLock(true);
        }
    }

    /**
     * A negative statusBarHeight means it has not been measured yet, so message 6 is posted 50 ms
     * later to handle it after the bars settle.
     */
    private void scheduleSystemUiRefresh() {
        if (ScreenInfo.getInstance().statusBarHeight < 0) {
            this.readerHandler.sendEmptyMessageDelayed(6, 50L);
        }
    }

    /**
     * Adds FLAG_KEEP_SCREEN_ON for auto reading unless the user setting already keeps the screen
     * on, and marks that the flag was added. On disable, it clears the flag only if it added it
     * and the user setting is still off.
     */
    private void setScreenOnWhileReading(boolean enable) {
        if (enable) {
            if (ReaderSettings.keepScreenOn) {
                this.keepScreenOn = false;
            } else {
                this.keepScreenOn = true;
                WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
                attributes.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                this.getWindow().setAttributes(attributes);
            }
        } else if (this.keepScreenOn) {
            if (!ReaderSettings.keepScreenOn) {
                WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
                attributes.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                this.getWindow().setAttributes(attributes);
            }
            this.keepScreenOn = false;
        }
    }

    /**
     * Maps an offset in the joined text to [offset inside chunk, chunk index]. Example: lengths
     * [1000, 1200] and offset 1500 give [500, 1]. An offset at or past the total matches no chunk
     * and returns [0, 0].
     */
    private int[] locateCharOffset(int offset) {
        int[] location = new int[2];
        int count = this.pageLengthsFwd.size();
        int index = 0;
        int chunkStart = 0;
        int chunkEnd = 0;

        while (index < count) {
            chunkEnd += this.pageLengthsFwd.get(index);
            if (offset < chunkEnd) {
                location[0] = offset - chunkStart;
                location[1] = index;
                break;
            }

            ++index;
            chunkStart = chunkEnd;
        }

        return location;
    }

    /**
     * Closes the menu before opening recommendations. Book info is filled first if it is missing,
     * because the bundle needs its id and author.
     */
    private void openRecommendations() {
        this.toggleMenu();
        Intent intent = new Intent(this, RecommendForMe.class);
        Bundle bundle = new Bundle();
        bundle.putString("bookname", this.bookName);
        if (this.bookInfo == null) {
            this.getBookInfo();
        }
        bundle.putLong("bid", this.bookInfo.bookId);
        bundle.putInt("bookstore", this.onlineType);
        bundle.putString("author", this.bookInfo.author);
        intent.putExtras(bundle);
        ActivityNavigator.getInstance().startIntent(intent);
    }

    /**
     * With toggle true the stored setting flips. Either way the window flag is set to match it,
     * which is how initReaderView applies it at start.
     */
    final void setKeepScreenOn(boolean toggle) {
        WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
        if (toggle) {
            ReaderSettings.keepScreenOn = !ReaderSettings.keepScreenOn;
        }

        if (ReaderSettings.keepScreenOn) {
            attributes.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        } else {
            attributes.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }

        this.getWindow().setAttributes(attributes);
    }

    /**
     * Menu action 5. Only type 4 books have a chapter list to open, and other types ignore it.
     */
    private void openContentIfOnline() {
        if (this.bookType == 4) {
            this.openGroupContent();
        }

    }

    /**
     * Sets the hardware key backlight to off (0) or back to the system default (-1). It goes
     * through reflection, and any failure is logged. The toast about system support shows only
     * when the user toggled the setting, not during initReaderView.
     */
    private void setButtonBrightness(boolean toggle) {
        if (toggle) {
            ReaderSettings.buttonLightOff = !ReaderSettings.buttonLightOff;
        }

        Window window = this.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        float brightness = ReaderSettings.buttonLightOff ? 0.0F : -1.0F;

        try {
            // Reading the field by name lets the code run on systems where the field is missing.
            // getField then throws and the catch below handles it.
            Field field = attributes.getClass().getField("buttonBrightness");
            field.set(attributes, brightness);
            window.setAttributes(attributes);
        } catch (Exception e) {
            e.printStackTrace();
            if (toggle) {
                Toast.makeText(this, "~需OS2.2及以上系统版本支持~", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Bottom-bar chapter and recommend buttons go to onClick. Item taps in the two grids go to
     * separate listeners.
     */
    private void bindMenuListeners() {
        this.bottomMenu.findViewById(R.id.reader_prev_chapter).setOnClickListener(this);
        this.bottomMenu.findViewById(R.id.reader_next_chapter).setOnClickListener(this);
        this.bottomMenu.findViewById(R.id.reader_recommend).setOnClickListener(this);
        this.primaryMenuGrid
                .setOnItemClickListener(new MenuGridItemClick(this));
        this.secondaryMenuGrid
                .setOnItemClickListener(new ThemeGridItemClick(this));
    }

    /**
     * Asks PageLoader to switch to the chapter next to the one now shown. It needs a laid-out
     * page, since it reads chapterIndex straight from buildReadPosition.
     */
    final void loadChapter(boolean next) {
        int chapterIndex = this.buildReadPosition(false).chapterIndex;
        AppLog.debug("iCurCharpterIndex = " + chapterIndex);
        PageLoader.getInstance().switchChapter(chapterIndex, next);
    }

    /**
     * A full-window LinearLayout added on top of the decor view, used as a free layer for
     * animateFlyToGrid.
     */
    private ViewGroup addOverlayLayout() {
        ViewGroup decorView = (ViewGroup) this.getWindow().getDecorView();
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        decorView.addView(layout);
        return layout;
    }

    /**
     * Grows the window at one end as scrolling nears it. pageOffset is first synced to the current
     * page. Then chunks load until more than 800 characters lie ahead (or behind), or nothing more
     * loads. pageView is re-anchored at the new offset only if at least one chunk was added.
     */
    private void autoAdvancePages(boolean forward) {
        boolean changed = false;
        PageInfo page = this.pageView.getCurrentPage();
        if (page != null) {
            // loadNextPage may drop the first chunk and loadPrevPage may prepend one, and both
            // adjust pageOffset. It must start from the page really shown.
            this.pageOffset = page.start;
            if (forward) {
                while (this.loadNextPage()) {
                    if (this.hasEnoughNextText()) {
                        changed = true;
                        break;
                    }

                    changed = true;
                }
            } else {
                while (this.loadPrevPage()) {
                    if (this.hasEnoughPrevText()) {
                        changed = true;
                        break;
                    }

                    changed = true;
                }
            }

            // restoreOffset is needed because adding or dropping chunks moves every offset in
            // pageView's text.
            if (changed) {
                this.pageView.restoreOffset(this.pageOffset);
            }
        }

    }

    final boolean shouldSkipExit() {
        return false;
    }

    /**
     * If the line-repair state differs from the one loaded, the user is asked to save or discard,
     * and SaveRepairCallback decides. Otherwise the reader finishes, starting Bookshelf first when
     * no bookshelf instance exists, so going back lands on the shelf.
     */
    private void handleExit() {
        if (this.lineRepairActive != this.lineRepairSaved) {
            ThemedDialog dialog = DialogFactory
                    .createWithMessage(this, 0, 0, this.getString(R.string.exit_dialog_title),
                            "您对本书进行了错误断行修复，请确认是否需要保存修复结果？",
                            new String[]{"保存", "放弃"}, new SaveRepairCallback(this), null,
                            ReaderSettings.nightMode);
            dialog.setDismissOnClick(true);
            dialog.show();
        } else if (!this.shouldSkipExit()) {
            if (Bookshelf.getInstance() == null) {
                this.startActivity(new Intent(this, Bookshelf.class));
                this.finish();
            } else {
                this.finish();
            }
        }

    }

    private void closeMenuIfOpen() {
        if (this.menuVisible) {
            this.toggleMenu();
        }

    }

    /**
     * Flips menu visibility, but several cases flip it straight back. A grid in edit mode ends
     * editing (only with at least two rows of items) while the menu stays open. In fullscreen with
     * an unknown status bar height, the open waits for message 2001. On a real close, pending
     * custom-menu work is done: state 1 saves MenuConfig and state 10 marks the customization tip
     * as seen.
     */
    final void toggleMenu() {
        this.menuVisible = !this.menuVisible;
        if (!this.menuVisible) {
            // Closing from edit mode keeps the menu open in both outcomes: it refuses with a
            // toast, or it only ends editing.
            if (this.gridEditPending) {
                MenuAdapter adapter = (MenuAdapter) this.primaryMenuGrid
                        .getAdapter();
                // Two full rows are required. With 4 columns, fewer than 8 items refuses.
                if (adapter.getCount() < this.primaryMenuGrid.getColumnCount() * 2) {
                    this.menuVisible = !this.menuVisible;
                    DensityUtil.showToast(this, "底部菜单栏至少8项", Toast.LENGTH_SHORT, 0, Gravity.TOP);
                    return;
                }
                this.gridEditPending = false;
                this.menuVisible = !this.menuVisible;
                return;
            } else if (this.customMenuState == 1) {
                AppLog.debug("保存自定义配置菜单");
                this.customMenuState = 0;
                MenuConfig.save();
            } else if (this.customMenuState == 10) {
                this.customMenuState = 0;
                BookDataStore.putBoolean("custom_menu_tip", true);
            }
        } else if (!BookDataStore.getBoolean("custom_menu_tip", false)) {
            // Opening the menu before the customization tip has been marked seen sets state 10.
            // markMenuPending only moves state 0 to 1, so state 10 keeps priority until the next
            // close.
            this.customMenuState = 10;
        }

        // In fullscreen with a navigation bar, the system bars follow the menu: they are shown
        // while it is open and hidden again when it closes.
        if (ReaderSettings.fullscreen) {
            if (this.hasSystemBarInset()) {
                this.overlayActive = this.menuVisible;
                this.scheduleOverlayHide(!this.menuVisible, 0L);
            }

            if (this.menuVisible) {
                // FLAG_FORCE_NOT_FULLSCREEN shows the status bar over the menu. If its
                // height is still unknown, the toggle is undone and retried through message 2001
                // after 50 ms.
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                if (ScreenInfo.getInstance().statusBarHeight < 0) {
                    this.menuVisible = !this.menuVisible;
                    this.readerHandler.sendEmptyMessageDelayed(2001, 50L);
                    return;
                }
            } else {
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        }

        this.bottomMenu.setVisibility(this.menuVisible ? View.VISIBLE : View.GONE);
        if (this.menuVisible) {
            this.bottomMenu.startAnimation(AnimationCache.getInstance().bottomEnter);
        }

        // The top bar is pushed down by the status bar height in fullscreen, where the status bar
        // is forced on over the content, and has no margin otherwise. Margins are reset only when
        // they differ, to avoid extra layout passes.
        View topView = this.findViewById(R.id.reader_topbar);
        if (this.menuVisible) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topView.getLayoutParams();
            if (ReaderSettings.fullscreen) {
                if (params.topMargin != ScreenInfo.getInstance().statusBarHeight) {
                    params.setMargins(0, ScreenInfo.getInstance().statusBarHeight, 0, 0);
                }
            } else if (params.topMargin != 0) {
                params.setMargins(0, 0, 0, 0);
            }
        }

        topView.setVisibility(this.menuVisible ? View.VISIBLE : View.GONE);
        if (this.menuVisible) {
            topView.startAnimation(AnimationCache.getInstance().topEnter);
        }

    }

    /**
     * The bottom grid gets menu type 1 items and the top grid type 0 items from MenuConfig. Each
     * adapter reports back to this Activity as its listener.
     */
    private void setupMenuGrids() {
        List items = MenuConfig.getInstance().getMenuItems(1);
        MenuAdapter adapter = new MenuAdapter(this, items);
        adapter.menuType = 1;
        adapter.setListener(this);
        this.primaryMenuGrid.setAdapter(adapter);
        items = MenuConfig.getInstance().getMenuItems(0);
        adapter = new MenuAdapter(this, items);
        adapter.menuType = 0;
        adapter.setListener(this);
        this.secondaryMenuGrid.setAdapter(adapter);
        this.bindMenuListeners();
    }

    /**
     * Adds the book to the shelf with progress 0 and no change to read time. It shows a toast for
     * a new add (result -10, with the shelf refreshed) or for a book already there (result 0 or
     * more). Any other result returns false, which keeps try-read mode on in removeTryReadButton.
     */
    private boolean addToBookshelf() {
        boolean added = true;
        ReadRecord record = new ReadRecord();
        record.closing = false;
        record.updateReadTime = false;
        record.shelfIndex = Integer.MAX_VALUE;
        // The stored type is the book's own type when its status contains the completed marker,
        // and one higher otherwise. A type 4 book still running is saved as 5.
        record.bookType = this.bookType + (this.bookInfo.status.contains("完本") ? 0 : 1);
        record.filePath = this.fileName;
        record.progress = 0.0;
        record.source = "在线阅读";
        record.onlineType = this.onlineType;
        long[] result = BookDataStore.saveBook(this.uniqueId, record, this.bookInfo);
        this.uniqueId = result[2];
        if (result[0] == -10L) {
            Bookshelf bookshelf = Bookshelf.getInstance();
            if (bookshelf != null) {
                bookshelf.refresh(Integer.MAX_VALUE);
            }

            Toast.makeText(this.getApplicationContext(), "成功添加本书到书架", Toast.LENGTH_SHORT).show();
        } else if (result[0] >= 0L) {
            Toast.makeText(this.getApplicationContext(), "本书已存在书架中", Toast.LENGTH_SHORT).show();
        } else {
            added = false;
        }

        return added;
    }

    /**
     * Drops the oldest chunk from both length lists, from PageLoader for type 4, and from
     * pageView, so all four stay aligned. The caller must subtract the dropped length from
     * pageOffset.
     */
    private void removeFirstPage() {
        int length = this.pageLengthsFwd.get(0);
        this.pageLengthsFwd.remove(0);
        this.pageLengthsBack.remove(0);
        if (this.bookType == 4) {
            PageLoader.getInstance().dropFirst();
        }

        this.pageView.onFirstChunkRemoved(length);
    }

    /**
     * Appends the next chunk for type 4 books and returns whether one was added. A null from
     * PageLoader returns false at once and leaves noNextChunk unchanged. Other types always get
     * null text, so noNextChunk is set and nothing loads.
     */
    private boolean loadNextPage() {
        boolean loaded = false;
        String text;
        if (this.bookType == 4) {
            int[] status = new int[]{-1};
            text = PageLoader.getInstance().loadAdjacent(true, status);
            if (text == null) {
                return loaded;
            }
        } else {
            text = null;
        }

        this.noNextChunk = text == null;
        if (!this.noNextChunk) {
            this.noPrevChunk = false;
            this.droppedPageLength = 0;
            // Sliding window: with three or more chunks, the oldest one is dropped once pageOffset
            // lies more than 800 past its end. Example: lengths [3000, 2500, 2800] with pageOffset
            // 4000 is past 3800, so chunk 0 goes and pageOffset becomes 1000.
            if (this.pageLengthsFwd.size() >= 3) {
                this.droppedPageLength = this.pageLengthsFwd.get(0);
                if (this.pageOffset > this.droppedPageLength + 800) {
                    this.removeFirstPage();
                    this.pageOffset -= this.droppedPageLength;
                }
            }

            // Appending does not move pageOffset, because new text goes after it.
            long lengths = this.pageView.appendContent(text, this.bookType, "");
            this.pageLengthsFwd.add((int) lengths);
            this.pageLengthsBack.add((int) (lengths >> 32));
            loaded = true;
        }

        return loaded;
    }

    /**
     * Mirror of loadNextPage for the text before the window. Prepending shifts every offset, so
     * pageOffset grows by the new chunk's length. The newest chunk is dropped first when three or
     * more are loaded and more than its length plus 800 characters lie below the last visible
     * page.
     */
    private boolean loadPrevPage() {
        boolean loaded = false;
        String text;
        if (this.bookType == 4) {
            int[] status = new int[]{-1};
            text = PageLoader.getInstance().loadAdjacent(false, status);
            if (text == null) {
                return loaded;
            }
        } else {
            text = null;
        }

        this.noPrevChunk = text == null;
        if (!this.noPrevChunk) {
            this.noNextChunk = false;
            int total = this.totalPageLength();
            int count = this.pageLengthsFwd.size();
            // Example: a total of 9000, a bottom page ending at 4000 and a last chunk of 2800
            // leaves 5000 below, more than 3600, so the last chunk is removed.
            if (count >= 3) {
                int lastLength = this.pageLengthsFwd.get(count - 1);
                PageInfo bottomPage = this.pageView.getBottomPage();
                if (bottomPage != null) {
                    int remaining = total - bottomPage.start - bottomPage.length;
                    if (remaining > lastLength + 800) {
                        this.removeLastPage();
                    }
                }
            }

            // The new lengths go to the front of both lists so their order matches pageView's
            // text.
            long lengths = this.pageView.prependContent(text, this.bookType, "");
            int length = (int) lengths;
            this.pageOffset += length;
            this.pageLengthsFwd.addFirst(length);
            this.pageLengthsBack.addFirst((int) (lengths >> 32));
            loaded = true;
        }

        return loaded;
    }

    /**
     * Returns the name of the chapter now shown for type 4 books, or null for other types.
     * chapter[0] receives the index as an out parameter.
     */
    public String getCurrentChapterName(int[] chapter) {
        ReadPosition position = this.buildReadPosition(false);
        Map map = null;
        if (this.bookType == 4) {
            chapter[0] = position.chapterIndex;
            map = this.pageView.getChapterInfo(chapter);
        }

        return map != null ? (String) map.get("name") : null;
    }

    /**
     * Same rule as setProgressFraction: a negative percent means use the current position, and
     * nothing changes when no position exists.
     */
    public void updateProgress(double percent) {
        if (percent >= 0.0) {
            this.pageView.setDisplayProgress(percent);
        } else {
            ReadPosition position = this.buildReadPosition(false);
            if (position != null) {
                this.pageView.setDisplayProgress(position.percent);
            }
        }

    }

    @Override
    public void onPageScroll(int left, int top, int oldLeft) {
    }

    @Override
    public void onScrollEnded(int left, int top, int oldLeft, int oldTop) {
        // A rising top means the content moved toward its end, so the window grows forward.
        // Otherwise it grows backward. Each direction stops once its no-more flag is set.
        if (top > oldTop) {
            if (!this.noNextChunk && this.pageView.nearEnd()) {
                this.autoAdvancePages(true);
            }
        } else if (!this.noPrevChunk && this.pageView.nearStart()) {
            this.autoAdvancePages(false);
        }

    }

    @Override
    public void onThumbLoaded(int type, int code, Object data, Object extra) {
        // Results that arrive while input is blocked are dropped without closing the loading
        // dialog. Only type 0 with code 200 stores the new thumbnail URL and repaints.
        if (!this.pendingDelay) {
            this.dismissLoadingDialog();
            if (type == 0 && code == 200) {
                AppLog.debug("2 thumb = " + data);
                this.bookInfo.thumbUrl = (String) data;
                this.pageView.refresh();
            }
        }

    }

    @Override
    public void onRemoteCommand(int command, Bundle bundle) {
        // Commands 100 and 101 jump to a chapter and offset, for type 4 only. Command 104 changes
        // chapter through PageLoader, with the override flag from the bundle. Other commands are
        // ignored.
        if (command != 101 && command != 100) {
            if (command == 104) {
                int nextIndex = bundle.getInt("nextindex");
                boolean override = bundle.getBoolean("override");
                PageLoader.getInstance().gotoChapter(nextIndex, override);
            }
        } else if (this.bookType == 4) {
            this.jumpToPosition(bundle.getInt("pos"), bundle.getInt("offset"));
        }

    }

    /**
     * Looks up the play and pause key codes by reflection once, caching -1 when they are missing
     * so they never match. Play/pause, headset hook, play and pause all turn a page, backward when
     * `previous` is set and forward otherwise. The next and previous media keys turn in their own
     * direction.
     */
    public void handleMediaKey(int keyCode, boolean previous) {
        if (this.mediaPlayKeyCode == 0) {
            try {
                this.mediaPlayKeyCode = KeyEvent.class.getField("KEYCODE_MEDIA_PLAY").getInt(null);
                this.mediaPauseKeyCode = KeyEvent.class.getField("KEYCODE_MEDIA_PAUSE").getInt(null);
            } catch (Exception e) {
                this.mediaPlayKeyCode = -1;
                this.mediaPauseKeyCode = -1;
            }
        }

        if (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && keyCode != KeyEvent.KEYCODE_HEADSETHOOK
                && keyCode != this.mediaPlayKeyCode && keyCode != this.mediaPauseKeyCode) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    this.pageView.nextPage(true);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    this.pageView.prevPage(true);
                    break;
                default:
                    break;
            }
        } else if (previous) {
            this.pageView.prevPage(true);
        } else {
            this.pageView.nextPage(true);
        }

    }

    public void handleMotionEvent(MotionEvent event) {
    }

    /**
     * Online types 4 and 5 with autoLoad switch chapter right away. Every other case shows the
     * bottom hint instead.
     */
    public void onChapterBoundary(boolean forward, boolean autoLoad) {
        boolean online = this.bookType == 4 || this.bookType == 5;
        if (autoLoad && online) {
            this.loadChapter(forward);
        } else {
            this.showChapterEndHint(forward);
        }

    }

    /**
     * Only one loading dialog exists at a time, and none is created while finishing. The first
     * string, if given, becomes its text.
     */
    protected void showLoadingDialog(String... texts) {
        if (this.loadingDialog == null && !this.isFinishing()) {
            if (texts.length <= 0) {
                this.loadingDialog = LoadingDialogFactory.show(this, this);
            } else {
                this.loadingDialog = LoadingDialogFactory.showWithText(
                        this, texts[0], new Object[]{this});
            }
        }
    }

    @Override
    public boolean onNetworkError(int type, int code, Object data,
                                  Object... extras) {
        // Codes 0 and Integer.MIN_VALUE close the dialog without a toast. Returning true reports
        // the error as handled in every case.
        if (!this.isFinishing()) {
            this.dismissLoadingDialog();
            if (code != 0 && code != Integer.MIN_VALUE) {
                Toast.makeText(this, "网络错误，请稍候重试", Toast.LENGTH_SHORT).show();
            }
        }

        return true;
    }

    @Override
    public void onSettingChanged(int setting, int value) {
        // For the stepped settings, Integer.MAX_VALUE means one step up, Integer.MIN_VALUE one
        // step down, and any other value is an absolute setting. Codes that are not listed do
        // nothing.
        switch (setting) {
            case 0:
                if (value == Integer.MAX_VALUE) {
                    this.setPageMargin(1, true);
                    break;
                }
                if (value == Integer.MIN_VALUE) {
                    this.setPageMargin(-1, true);
                    break;
                }
                this.setPageMargin(value, false);
                break;
            case 1:
                if (value == Integer.MAX_VALUE) {
                    this.setCharSpacing(1, true, true);
                    break;
                }
                if (value == Integer.MIN_VALUE) {
                    this.setCharSpacing(-1, true, true);
                    break;
                }
                this.setCharSpacing(value, false, true);
                break;
            case 2:
                if (value == Integer.MAX_VALUE) {
                    this.setSideMargin(1, true);
                    break;
                }
                if (value == Integer.MIN_VALUE) {
                    this.setSideMargin(-1, true);
                    break;
                }
                this.setSideMargin(value, false);
                break;
            case 3:
                if (value == Integer.MAX_VALUE) {
                    this.setFirstLineIndent(1, true);
                    break;
                }
                if (value == Integer.MIN_VALUE) {
                    this.setFirstLineIndent(-1, true);
                    break;
                }
                this.setFirstLineIndent(value, false);
                break;
            case 4:
                this.cycleBackgroundColor(true);
                break;
            case 5:
                if (value == Integer.MAX_VALUE) {
                    this.setFontScale(1, true);
                    break;
                }
                if (value == Integer.MIN_VALUE) {
                    this.setFontScale(-1, true);
                    break;
                }
                this.setFontScale(value, false);
                break;
            case 6:
                this.toggleHighlight(true);
                break;
            case 7:
                this.toggleLineBreak(true);
                break;
            case 8:
                this.toggleDoublePage(true);
                break;
            case 13:
                this.cycleScreenOrientation();
                break;
            case 14:
                this.toggleFullscreen(true);
                break;
            case 16:
                this.toggleOrientationLock(true);
                break;
            case 17:
                this.setButtonBrightness(true);
                break;
            case 30:
                this.pageView.startSearch();
                break;
            case 31:
                this.pageView.clearSearch();
                // Returning from search goes back to where the first hit jump started, and only if
                // a hit was visited.
                if (this.savedPosition != null) {
                    this.jumpToPosition(this.savedPosition.chapterIndex, this.savedPosition.offset);
                    this.savedPosition = null;
                }
                break;
            case 32: {
                ReadPosition position = this.buildReadPosition(false);
                // Only the first hit visit stores a copy. The copy is needed because
                // buildReadPosition returns the shared instance that the jump below will change.
                if (this.savedPosition == null && position != null) {
                    this.savedPosition = new ReadPosition(position.excerpt, position.chapterIndex,
                            position.offset, position.percent);
                }
                this.pageView.clearSearch();
                SearchHit item = (SearchHit) this.searchHits.get(value);
                this.jumpToPosition(item.chapter, item.offset);
                // After jumpToPosition, pageOffset is the offset jumpToPage settled on, so the
                // match offset is counted from it. The highlight spans pendingText's length.
                this.pageView.highlight(item.matchOffset + this.pageOffset, this.pendingText.length());
                break;
            }
            case 101:
                if (value == Integer.MAX_VALUE) {
                    this.setLineSpacing(1, true, true, true);
                    break;
                }
                if (value == Integer.MIN_VALUE) {
                    this.setLineSpacing(-1, true, true, true);
                    break;
                }
                this.setLineSpacing(value, false, true, true);
                break;
            case 102:
                if (value == Integer.MAX_VALUE) {
                    this.setHorizontalPadding(1, true);
                    break;
                }
                if (value == Integer.MIN_VALUE) {
                    this.setHorizontalPadding(-1, true);
                    break;
                }
                this.setHorizontalPadding(value, false);
                break;
            case 103:
                if (value == Integer.MAX_VALUE) {
                    this.setVerticalPadding(1, true);
                    break;
                }
                if (value == Integer.MIN_VALUE) {
                    this.setVerticalPadding(-1, true);
                    break;
                }
                this.setVerticalPadding(value, false);
                break;
            case 107:
                if (value == Integer.MAX_VALUE) {
                    this.setFontSize(1, true, true);
                    break;
                }
                if (value == Integer.MIN_VALUE) {
                    this.setFontSize(-1, true, true);
                    break;
                }
                this.setFontSize(value, false, true);
                break;
            default:
                break;
        }
    }

    /**
     * Creates the info object if needed and always overwrites its name and source. A caller that
     * needs other fields, such as bookId, gets whatever the object already held.
     */
    public BookMeta.MBookSimpleInfo getBookInfo() {
        if (this.bookInfo == null) {
            this.bookInfo = new BookMeta.MBookSimpleInfo();
        }
        this.bookInfo.name = this.bookName;
        this.bookInfo.source = "在线阅读";
        return this.bookInfo;
    }

    /**
     * Tap priority: close an open menu; on the cover, the front-page button or a page turn; a
     * link; the menu zone; then the scroll-mode tap zones or pageView's own page-mode handling. It
     * always returns true.
     */
    public boolean handleTapEvent(MotionEvent event) {
        if (this.menuVisible) {
            this.toggleMenu();
        } else if (this.pageView.coverShowing) {
            if (this.pageView.hitCoverButton((int) event.getX(), (int) event.getY())) {
                if (this.pageView.canRequestFrontPage(this.bookInfo)) {
                    this.requestFullBookPages(this.bookName);
                }
            } else {
                this.pageView.nextPage(true);
            }
        } else if (!this.pageView.handleLinkTap(event)) {
            if (this.pageView.isMenuZone((int) event.getX(), (int) event.getY())) {
                this.toggleMenu();
            } else if (ReaderSettings.pageTurnMode == 1) {
                // Scroll-mode zones compare raw screen coordinates with half the view size. Mode 1
                // splits left and right, and mode 2 splits top and bottom. With a width of 1080, a
                // rawX of 700 is past 540 and turns forward.
                if (ReaderSettings.tapZoneMode == 1) {
                    if (event.getRawX() > this.pageView.getWidth() / 2) {
                        this.pageView.nextPage(true);
                    } else {
                        this.pageView.prevPage(true);
                    }
                } else if (ReaderSettings.tapZoneMode == 2) {
                    if (event.getRawY() > this.pageView.getHeight() / 2) {
                        this.pageView.nextPage(true);
                    } else {
                        this.pageView.prevPage(true);
                    }
                } else if (ReaderSettings.tapZoneMode == 3) {
                    // Mode 3 uses the bottom-right quarter for forward and top-left for back, and
                    // mode 4 uses bottom-left and top-right. Taps in the other two quarters do
                    // nothing.
                    if (event.getRawY() > this.pageView.getHeight() / 2
                            && event.getRawX() > this.pageView.getWidth() / 2) {
                        this.pageView.nextPage(true);
                    } else if (event.getRawY() < this.pageView.getHeight() / 2
                            && event.getRawX() < this.pageView.getWidth() / 2) {
                        this.pageView.prevPage(true);
                    }
                } else if (ReaderSettings.tapZoneMode == 4) {
                    if (event.getRawY() > this.pageView.getHeight() / 2
                            && event.getRawX() < this.pageView.getWidth() / 2) {
                        this.pageView.nextPage(true);
                    } else if (event.getRawY() < this.pageView.getHeight() / 2
                            && event.getRawX() > this.pageView.getWidth() / 2) {
                        this.pageView.prevPage(true);
                    }
                } else if (ReaderSettings.tapZoneMode == 5) {
                    // Mode 5 turns forward wherever the tap lands.
                    this.pageView.nextPage(true);
                }
            } else {
                this.pageView.onTouchPage(event);
            }
        }
        return true;
    }

    @Override
    public void onCommand(int command) {
        // Command 0 finishes the reader at once. Commands 35 and 36 flip header and footer
        // visibility, and 200031 reloads PageLoader after login. Codes that are not listed do
        // nothing.
        switch (command) {
            case 0:
                AppLog.debug("密码失败，强制退出");
                this.finish();
                break;
            case 33:
                this.pageView.onHeaderCommand();
                break;
            case 34:
                this.pageView.onFooterCommand();
                break;
            case 35:
                ReaderSettings.headerVisible = !ReaderSettings.headerVisible;
                this.pageView.updateHeader();
                break;
            case 36:
                ReaderSettings.footerVisible = !ReaderSettings.footerVisible;
                this.pageView.updateFooter();
                break;
            case 200031:
                Toast.makeText(this, "~登录成功~", Toast.LENGTH_SHORT).show();
                PageLoader.getInstance().reload();
                break;
            default:
                break;
        }
    }

    @Override
    public void initReaderView() {
        // A single reused toast, so the repeated speed messages from the volume keys replace each
        // other instead of queueing.
        this.toastMessage = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        // Both lists must exist before any page loads or input arrives. Many callers test
        // pageLengthsFwd.size() to see whether a book is laid out.
        this.pageLengthsFwd = new PageLengthList(3);
        this.pageLengthsBack = new PageLengthList(3);
        // Applies the stored orientation lock without toggling.
        this.toggleOrientationLock(false);
        WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
        if (ReaderSettings.nightMode) {
            // A window brightness of -1 hands brightness back to the system, used whenever
            // automatic brightness is on.
            if (ReaderSettings.autoBrightness) {
                attributes.screenBrightness = -1.0F;
            } else {
                attributes.screenBrightness = ReaderSettings.nightBrightness / 100.0F;
            }
        } else if (ReaderSettings.autoBrightness) {
            attributes.screenBrightness = -1.0F;
        } else {
            attributes.screenBrightness = ReaderSettings.dayBrightness / 100.0F;
        }

        this.getWindow().setAttributes(attributes);
        // Applies the stored keep-screen-on setting without flipping it.
        this.setKeepScreenOn(false);
        // The key backlight setting is applied only while that store flag is true, which it is by
        // default.
        if (BookDataStore.getBoolean("keyboard_light_confirm", true)) {
            this.setButtonBrightness(false);
        }

        this.startIdleTimer();
    }

    public int getBookType() {
        return this.bookType;
    }

    @Override
    public void dismissHintDialog() {
        // Dismisses and forgets the hint, so showChapterEndHint can build a new one.
        if (this.hintDialog != null) {
            this.hintDialog.dismiss();
            this.hintDialog = null;
        }

    }

    @Override
    public void markMenuPending() {
        // Only moves state 0 to 1. A pending tip state (10) keeps priority until the menu closes.
        if (this.customMenuState == 0) {
            this.customMenuState = 1;
        }

    }

    protected boolean dismissLoadingDialog() {
        boolean dismissed = false;
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
            dismissed = true;
        }

        return dismissed;
    }

    /**
     * Drops the newest chunk from both lists, from PageLoader for type 4, and from pageView.
     * pageOffset needs no change because it lies before the removed text.
     */
    public void removeLastPage() {
        int count = this.pageLengthsFwd.size();
        int length = this.pageLengthsFwd.get(count - 1);
        this.pageLengthsFwd.remove(count - 1);
        this.pageLengthsBack.remove(count - 1);
        if (this.bookType == 4) {
            PageLoader.getInstance().dropLast();
        }

        this.pageView.onLastChunkRemoved(length);
    }

    public void finishReadingChapter() {
        this.finishChapterRead(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // The back button runs the same exit path as the back key. The chapter buttons work only
        // for type 4 books.
        if (view == this.backButton) {
            this.handleExit();
        } else {
            int id = view.getId();
            if (id == R.id.reader_prev_chapter) {
                if (this.bookType == 4) {
                    this.loadChapter(false);
                }
            } else if (id == R.id.reader_next_chapter) {
                if (this.bookType == 4) {
                    this.loadChapter(true);
                }
            } else if (id == R.id.reader_recommend) {
                this.openRecommendations();
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.reader);

        // Immersive flags and the fullscreen window flag are set before any views are looked up,
        // so the first layout already has its final size.
        if (this.hasSystemBarInset() && ReaderSettings.fullscreen) {
            this.enterImmersiveMode();
        }

        this.toggleFullscreen(false);

        this.topBar = (RelativeLayout) this.findViewById(R.id.reader_topbar);
        this.secondaryMenuGrid = (DragGrid) this.findViewById(R.id.reader_top_grid);
        this.primaryMenuGrid = (DragGrid) this.findViewById(R.id.reader_bottom_grid);
        this.bottomMenu = (LinearLayout) this.findViewById(R.id.reader_bottom_menu);
        this.backButton = (ImageView) this.findViewById(R.id.reader_back);
        this.backButton.setOnClickListener(this);
        this.backButton.setImageResource(R.drawable.ic_back);
        this.progressBar = (ProgressBar) this.findViewById(R.id.reader_progress);
        this.pageIndicator = (TextView) this.findViewById(R.id.reader_indicator);
        // Must run before applySettings, which reads the grid adapters through applyThemeColors.
        this.setupMenuGrids();
        int widthPixels = this.getResources().getDisplayMetrics().widthPixels;
        int heightPixels = this.getResources().getDisplayMetrics().heightPixels;
        this.pageView = new PageView(this, widthPixels, heightPixels);
        this.pageView.setOnTouchListener(this);
        this.pageView.setPageListener(this);
        ViewConfiguration configuration = ViewConfiguration.get(this);
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        int touchSlop = configuration.getScaledTouchSlop();
        // Doubling the squared slop allows about 1.41 times the platform slop in distance before a
        // tap becomes a drag.
        this.touchSlopSquared = touchSlop * touchSlop + touchSlop * touchSlop;
        this.velocityTracker = VelocityTracker.obtain();
        this.contentContainer = (RelativeLayout) this.findViewById(R.id.reader_content);
        // Added at index 0 so it sits under the bars, menus and overlays added to the same
        // container.
        this.contentContainer.addView(this.pageView, 0);
        this.pageView.requestFocus();
        this.applySettings();

        // Any exception while reading extras or opening the book is only logged. pageView still
        // receives readerHandler below, so the screen opens with whatever state was set.
        try {
            Bundle extras = this.getIntent().getExtras();
            this.uniqueId = extras.getLong("uniqueid");
            this.fileName = extras.getString("filename");
            this.tryReadMode = extras.getBoolean("tryread", false);
            this.onlineType = extras.getInt("onlinetype", 0);
            this.bookInfo = (BookMeta.MBookSimpleInfo) extras.getParcelable("bookinfo");
            if (this.bookInfo != null) {
                this.bookName = this.bookInfo.name;
                this.chapterCount = this.bookInfo.chapterCount;
                this.encryptKey = this.bookInfo.encryptKey;
            }

            sReadingState = 0;
            FileNameParser parser = new FileNameParser(this.fileName);
            this.bookType = BookTypeDetector.detectType(parser.getExtension());
            if (this.bookName == null) {
                this.bookName = parser.getBaseName();
            }

            // Without a record id, the store is searched by file name and type. A match fills book
            // info and gives the id, which also ends try-read mode.
            if (this.uniqueId <= 0L) {
                Map book = BookDataStore.findBook(this.fileName, this.bookType);
                if (book != null) {
                    if (this.bookInfo == null) {
                        this.bookInfo = new BookMeta.MBookSimpleInfo();
                    }

                    DensityUtil.fillBookInfo(this.bookInfo, book);
                    this.uniqueId = (Long) book.get("uniqueid");
                    this.chapterCount = this.bookInfo.chapterCount;
                    this.encryptKey = this.bookInfo.encryptKey;
                }

                if (this.uniqueId > 0L) {
                    this.tryReadMode = false;
                }
            }

            if (this.bookType == 4) {
                if (this.onlineType == 1) {
                    PageLoader.getInstance().open(this.fileName, this.onlineType,
                            (int) this.bookInfo.bookId, this.bookInfo.chapterCount);
                    PageLoader.getInstance().setListener(this);
                    PageLoader.getInstance().setHandler(this.readerHandler);
                    this.requestChapterNames();
                }

                // Try-read reads the chapter index from the numeric base name of the file and
                // starts at offset 0. A non-numeric name throws into the catch above.
                if (this.tryReadMode) {
                    this.jumpToPage(Integer.parseInt(
                            new FileNameParser(this.fileName).getBaseName()), 0);
                    this.showReturnToTopButton();
                } else {
                    // A regular open restores the saved percent, line-repair state and
                    // chapter/offset from the store before laying out the page.
                    ReadPosition position = new ReadPosition();
                    BookDataStore.loadReadPosition(this.uniqueId, position);
                    this.pageView.setDisplayProgress(position.percent);
                    this.lineRepairActive = position.lineRepair;
                    this.lineRepairSaved = this.lineRepairActive;
                    this.pageView.setLineRepair(this.lineRepairActive);
                    this.jumpToPage(position.chapterIndex, position.offset);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.pageView.setHandler(this.readerHandler);
    }

    @Override
    protected void onDestroy() {
        // Releases pageView and the velocity tracker, then removes the pending idle tick so it
        // cannot reach a destroyed Activity.
        this.pageView.release();
        this.velocityTracker.recycle();
        this.velocityTracker = null;
        this.stopIdleTimer();
        super.onDestroy();
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Any key press cancels a pending delayed-exit message 12 and lifts the input block, so
        // the key is then handled normally.
        if (this.readerHandler.hasMessages(12)) {
            this.readerHandler.removeMessages(12);
            this.pendingDelay = false;
        }

        // While blocked, every key is reported as handled and does nothing. A key that gets
        // through also counts as activity for idle tracking.
        if (!this.pendingDelay) {
            this.disableIdleTracking();
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // The first back press closes the topmost open layer: page overlay, scroll
                // overlay, auto-page overlay, tip bar (resuming auto reading), auto reading, then
                // the menu. A count left at 0 keeps onKeyUp from exiting, and only the final else
                // arms an exit on release.
                this.keyRepeatCount = event.getRepeatCount();
                if (this.keyRepeatCount == 0) {
                    if (this.hasPageOverlay()) {
                        this.dismissPageOverlay();
                    } else if (this.hasScrollOverlay()) {
                        this.dismissScrollOverlay();
                    } else if (this.hasAutoPageOverlay()) {
                        this.dismissAutoPageOverlay();
                    } else if (this.isTipBarVisible()) {
                        if (this.pageView.isAutoReadPaused()) {
                            this.pageView.resumeAutoRead();
                        }

                        this.hideTipBar();
                    } else if (this.pageView.isAutoReading()) {
                        this.finishChapterRead(false);
                    } else if (this.menuVisible) {
                        this.toggleMenu();
                        if (this.hasSystemBarInset() && ReaderSettings.fullscreen) {
                            this.keyRepeatCount = 1;
                        }
                    } else {
                        // With nothing open, setting the count to 1 lets onKeyUp call handleExit
                        // on release.
                        this.keyRepeatCount = 1;
                    }
                } else if (this.keyRepeatCount >= 20) {
                    // Holding back for 20 repeats posts message 5 and blocks input when that
                    // gesture is enabled, so the release does not exit. With it disabled the count
                    // drops to 1 and the release exits.
                    if (BookDataStore.getBoolean("gesture_sk_longpress_back", true)) {
                        this.scheduleRedraw(0);
                    } else {
                        this.keyRepeatCount = 1;
                    }
                }
            } else {
                // The menu key works once a book is laid out and closes or opens layers in order.
                // While auto reading it shows the tip bar instead of the menu, and on the cover it
                // falls through to the default handling.
                if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
                    if (this.pageView.isReady() && this.pageLengthsFwd.size() > 0) {
                        if (this.hasPageOverlay()) {
                            this.dismissPageOverlay();
                            return handled;
                        }

                        if (this.hasAutoPageOverlay()) {
                            this.dismissAutoPageOverlay();
                            return handled;
                        }

                        if (this.isTipBarVisible()) {
                            if (this.pageView.isAutoReadPaused()) {
                                this.pageView.resumeAutoRead();
                            }

                            this.hideTipBar();
                            return handled;
                        }

                        if (this.pageView.isAutoReading()) {
                            this.showTipBar();
                            return handled;
                        }

                        if (!this.pageView.coverShowing) {
                            this.toggleMenu();
                            return handled;
                        }
                    }
                } else if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
                    // KEYCODE_DPAD_UP through KEYCODE_DPAD_RIGHT span 19 to 22. Up and left turn
                    // back, and down and right turn forward.
                    if (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
                            this.pageView.prevPage(true);
                            return handled;
                        }
                        this.pageView.nextPage(true);
                        return handled;
                    }

                    // The search key closes the menu and ends auto reading.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0
                            && this.pageView.isReady() && this.pageLengthsFwd.size() > 0) {
                        this.closeMenuIfOpen();
                        this.finishChapterRead(false);
                        return handled;
                    }
                } else if (this.pageView.isReady() && this.pageLengthsFwd.size() > 0) {
                    // During auto reading the volume keys change speed: up is faster, down is
                    // slower. A paused session is resumed first. The new speed goes to the tip bar
                    // when it is visible and to the reused toast otherwise. When the speed cannot
                    // change further, a limit toast is shown.
                    if (this.pageView.isAutoReading()) {
                        if (this.pageView.isAutoReadPaused()) {
                            this.pageView.resumeAutoRead();
                        }

                        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                            if (this.pageView.changeSpeed(true)) {
                                if (this.isTipBarVisible()) {
                                    this.speedText.setText("" + this.pageView.getAutoReadSpeed());
                                    return handled;
                                }
                                this.toastMessage.setDuration(Toast.LENGTH_SHORT);
                                this.toastMessage.setText("正在加速: 当前速度" + this.pageView.getAutoReadSpeed());
                                this.toastMessage.show();
                                return handled;
                            }
                            this.toastMessage.setText("已达到最大速度");
                            this.toastMessage.show();
                            return handled;
                        }

                        if (this.pageView.changeSpeed(false)) {
                            if (this.isTipBarVisible()) {
                                this.speedText.setText("" + this.pageView.getAutoReadSpeed());
                                return handled;
                            }
                            this.toastMessage.setDuration(Toast.LENGTH_SHORT);
                            this.toastMessage.setText("正在减速: 当前速度" + this.pageView.getAutoReadSpeed());
                            this.toastMessage.show();
                            return handled;
                        }
                        this.toastMessage.setText("已达到最小速度");
                        this.toastMessage.show();
                        return handled;
                    }

                    // volumeKeyMode 3 opens brightness and 2 turns pages (down forward, up back).
                    // In any other mode the key is left to the system, which then shows its volume
                    // control.
                    if (ReaderSettings.volumeKeyMode == 3) {
                        this.showBrightnessDialog();
                        return handled;
                    }

                    if (ReaderSettings.volumeKeyMode == 2) {
                        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                            this.pageView.nextPage(true);
                            return handled;
                        }
                        this.pageView.prevPage(true);
                        return handled;
                    }

                    // In fullscreen with a navigation bar and no overlay open, the system bars are
                    // hidden again 3.5 s after the volume key.
                    if (this.hasSystemBarInset() && ReaderSettings.fullscreen && !this.overlayActive) {
                        this.scheduleOverlayHide(true, 3500L);
                    }
                    return false;
                }
                // Keys not handled above go to the default Activity handling.
                handled = super.onKeyDown(keyCode, event);
            }
        }

        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (!this.pendingDelay) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Exits only for a back release whose press armed it, with a count between 1 and
                // 19.
                if (this.keyRepeatCount > 0 && this.keyRepeatCount < 20) {
                    this.handleExit();
                }
            } else if ((keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP)
                    || !this.pageView.isReady() || this.pageLengthsFwd.size() <= 0) {
                // Volume releases are consumed while a book is laid out, to match their press
                // handling. Other keys go to the default handling.
                handled = super.onKeyUp(keyCode, event);
            }
        }

        return handled;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Switches books within the same instance. State changes only when the new bundle has a
        // non-blank file name. A bundle without book info throws at newBookInfo.name before
        // anything changes, and the exception is only logged.
        super.onNewIntent(intent);
        AppLog.debug(">>>>>>>>>>>>>>>onNewIntent");

        try {
            Bundle extras = intent.getExtras();
            long newUniqueId = extras.getLong("uniqueid");
            String newFileName = extras.getString("filename");
            int newOnlineType = extras.getInt("onlinetype", 0);
            BookMeta.MBookSimpleInfo newBookInfo = (BookMeta.MBookSimpleInfo) extras.getParcelable("bookinfo");
            String newBookName = newBookInfo.name;
            int newChapterCount = newBookInfo.chapterCount;
            String newEncryptKey = newBookInfo.encryptKey;
            // Open layers are closed and the old book is saved first. The old bookType and
            // position must be used before the fields are replaced below.
            if (newFileName != null && newFileName.trim().length() > 0) {
                if (this.jumpDialog != null) {
                    this.jumpDialog.dismiss();
                }

                this.dismissAutoPageOverlay();
                this.dismissPageOverlay();
                this.dismissScrollOverlay();
                long[] result = null;
                if (this.bookType == 4) {
                    result = this.saveReadRecord(null, true);
                    PageLoader.release();
                }

                Bookshelf bookshelf = Bookshelf.getInstance();
                if (bookshelf != null && result != null && result[0] != -1L) {
                    bookshelf.refresh((int) result[0]);
                }

                sReadingState = 0;
                this.pendingText = "";
                this.searchHits.clear();
                this.currentHitIndex = -1;
                this.savedPosition = null;
                this.pageView.clearSearch();
                this.tryReadMode = false;
                // Only pageLengthsFwd is cleared here. For type 4, jumpToPage clears both lists
                // again.
                this.pageLengthsFwd.clear();
                this.uniqueId = newUniqueId;
                this.fileName = newFileName;
                this.onlineType = newOnlineType;
                this.encryptKey = newEncryptKey;
                this.chapterCount = newChapterCount;
                this.bookInfo = newBookInfo;
                FileNameParser parser = new FileNameParser(this.fileName);
                this.bookType = BookTypeDetector.detectType(parser.getExtension());
                this.bookName = newBookName;
                if (this.bookName == null) {
                    this.bookName = parser.getBaseName();
                }

                // As in onCreate, a missing record id is looked up by file name and type. Unlike
                // onCreate, a match does not touch tryReadMode, which was already cleared above.
                if (this.uniqueId <= 0L) {
                    Map book = BookDataStore.findBook(this.fileName, this.bookType);
                    if (book != null) {
                        if (this.bookInfo == null) {
                            this.bookInfo = new BookMeta.MBookSimpleInfo();
                        }

                        DensityUtil.fillBookInfo(this.bookInfo, book);
                        this.uniqueId = (Long) book.get("uniqueid");
                        this.chapterCount = this.bookInfo.chapterCount;
                        this.encryptKey = this.bookInfo.encryptKey;
                    }
                }

                if (this.bookType == 4) {
                    this.pageView.reset();
                    if (this.onlineType == 1) {
                        PageLoader.getInstance().open(this.fileName, this.onlineType,
                                (int) this.bookInfo.bookId, this.bookInfo.chapterCount);
                        PageLoader.getInstance().setListener(this);
                        PageLoader.getInstance().setHandler(this.readerHandler);
                        this.requestChapterNames();
                    }

                    ReadPosition position = new ReadPosition();
                    BookDataStore.loadReadPosition(this.uniqueId, position);
                    this.pageView.setDisplayProgress(position.percent);
                    this.lineRepairActive = position.lineRepair;
                    this.lineRepairSaved = this.lineRepairActive;
                    this.pageView.setLineRepair(this.lineRepairActive);
                    // A stored chapter index of 0 is replaced by the file's numeric base name when
                    // it parses. A non-numeric name keeps 0.
                    if (position.chapterIndex == 0) {
                        try {
                            position.chapterIndex = Integer.parseInt(parser.getBaseName());
                        } catch (Exception e) {
                        }
                    }

                    this.jumpToPage(position.chapterIndex, position.offset);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        this.isPaused = true;
        // Paired with the register in onResume.
        this.unregisterReceiver(this.batteryReceiver);
        this.finishChapterRead(false);
        // A pause that does not finish saves without releasing anything. A finishing pause saves
        // as closing, puts back the system auto-rotate setting if cycleScreenOrientation changed
        // it, and blocks further input.
        if (!this.isFinishing()) {
            this.saveProgress(false);
        } else {
            this.saveProgress(true);
            if (this.autoRotateChanged) {
                try {
                    Settings.System.putInt(this.getContentResolver(),
                            Settings.System.ACCELEROMETER_ROTATION, 0);
                } catch (Exception e) {
                }

                this.autoRotateChanged = false;
            }

            this.pendingDelay = true;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        this.isPaused = false;
        // Edge gesture choices are re-read on every resume, with defaults 1 and 3. A value of 0
        // turns that edge off in onTouch.
        this.leftEdgeGesture = Integer.parseInt(BookDataStore.getString(
                "gesture_sk_leftedge_v3", "1"));
        this.rightEdgeGesture = Integer.parseInt(BookDataStore.getString(
                "gesture_sk_rightedge_v3", "3"));
        this.edgeWidthPx = DensityUtil.dpToPx(this, 30.0F);
        this.smallGapPx = DensityUtil.dpToPx(this, 3.0F);
        // Battery updates are received only while the screen is in front, and onPause unregisters
        // the receiver.
        this.registerReceiver(this.batteryReceiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        super.onResume();
        this.pageView.refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean handled = false;
        // As in onKeyDown, a touch cancels pending message 12 and lifts the input block before
        // anything else.
        if (this.readerHandler.hasMessages(12)) {
            this.readerHandler.removeMessages(12);
            this.pendingDelay = false;
        }

        // Touches are ignored, and reported unhandled, until a book is laid out or while input is
        // blocked.
        if (!this.pendingDelay && this.pageView.isReady() && this.pageLengthsFwd.size() > 0) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                this.disableIdleTracking();
            }

            // An open page or scroll overlay takes every touch. A down outside it closes it and is
            // then not consumed. The auto-page overlay closes on any down.
            if (this.hasPageOverlay()) {
                if (action == MotionEvent.ACTION_DOWN
                        && !this.pageOverlay.contains((int) event.getRawX(), (int) event.getRawY())) {
                    this.dismissPageOverlay();
                } else {
                    handled = true;
                }
            } else if (this.hasScrollOverlay()) {
                if (action == MotionEvent.ACTION_DOWN
                        && !this.scrollOverlay.contains((int) event.getRawX(), (int) event.getRawY())) {
                    this.dismissScrollOverlay();
                } else {
                    handled = true;
                }
            } else if (this.hasAutoPageOverlay() && action == MotionEvent.ACTION_DOWN) {
                this.dismissAutoPageOverlay();
            } else if (this.pageView.isAutoReading()) {
                // Auto-read touches move by x − down here, the opposite sign from the manual
                // branch below. A drag past the slop in touch mode 0 or 1 scrolls the text by dy.
                // Every auto-read touch is consumed.
                float x = event.getX();
                float y = event.getY();
                if (action == MotionEvent.ACTION_DOWN) {
                    this.tapPending = true;
                    this.downX = x;
                    this.downY = y;
                    // A touch on the page while the tip bar shows only resumes reading and hides
                    // the bar. It returns without arming anything else.
                    if (view == this.pageView && this.isTipBarVisible()) {
                        if (this.pageView.isAutoReadPaused()) {
                            this.pageView.resumeAutoRead();
                        }

                        this.hideTipBar();
                        return handled;
                    }
                } else if (action == MotionEvent.ACTION_MOVE) {
                    float dx = x - this.downX;
                    float dy = y - this.downY;
                    if (this.tapPending) {
                        if (dx * dx + dy * dy > this.touchSlopSquared) {
                            this.downX = x;
                            this.downY = y;
                            this.tapPending = false;
                            handled = true;
                        }
                    } else if (Math.abs(dx) >= 1.0F || Math.abs(dy) >= 1.0F) {
                        this.downX = x;
                        this.downY = y;
                        handled = true;
                    }

                    if (handled && view == this.pageView && !this.isTipBarVisible()
                            && (ReaderSettings.autoReadTouchMode == 0 || ReaderSettings.autoReadTouchMode == 1)) {
                        this.pageView.autoScrollBy(dy);
                    }
                } else if (action == MotionEvent.ACTION_UP && view == this.pageView
                        && !this.isTipBarVisible() && this.tapPending) {
                    // Touch mode 2 splits the page in thirds: with pageHeight 1800, a tap below
                    // 1200 turns forward and above 600 turns back. The middle third, and every tap
                    // in other modes, pauses and shows the tip bar.
                    if (ReaderSettings.autoReadTouchMode == 2) {
                        if (y > this.pageView.pageHeight * 2 / 3) {
                            this.pageView.autoReadTurn(true);
                        } else if (y < this.pageView.pageHeight / 3) {
                            this.pageView.autoReadTurn(false);
                        } else {
                            this.pageView.pauseAutoRead();
                            this.showTipBar();
                        }
                    } else {
                        this.pageView.pauseAutoRead();
                        this.showTipBar();
                    }
                }
                handled = true;
            } else {
                float x = event.getX();
                float y = event.getY();
                // Manual reading: the down is recorded for velocity and passed to pageView. The
                // tap state and edge zone are reset, and message 20 is posted with a copy of the
                // event for the long-press time. The copy is needed because the system reuses the
                // original event.
                if (action == MotionEvent.ACTION_DOWN) {
                    this.velocityTracker.addMovement(event);
                    this.pageView.onTouchPage(event);
                    this.downX = x;
                    this.downY = y;
                    this.tapPending = true;
                    this.touchHandled = false;
                    this.tapAction = 0;
                    this.edgeZone = 0;
                    // edgeWidthPx is 30 dp from onResume, so a down within 30 dp of either side
                    // marks that edge when its gesture is enabled.
                    if (x <= this.edgeWidthPx && this.leftEdgeGesture != 0) {
                        this.edgeZone = 1;
                    } else if (x >= this.contentContainer.getWidth() - this.edgeWidthPx
                            && this.rightEdgeGesture != 0) {
                        this.edgeZone = 2;
                    }

                    this.readerHandler.removeMessages(20);
                    this.readerHandler.sendMessageAtTime(
                            Message.obtain(this.readerHandler, 20, MotionEvent.obtain(event)),
                            event.getDownTime() + tapTimeout + longPressTimeout);
                } else if (action == MotionEvent.ACTION_MOVE) {
                    this.velocityTracker.addMovement(event);
                    // Once something else has claimed the gesture, moves are consumed without
                    // scrolling or turning.
                    if (this.touchHandled) {
                        return true;
                    }

                    // Here dx and dy are down − current, so a finger moving up gives a positive
                    // dy.
                    int dx = (int) (this.downX - x);
                    int dy = (int) (this.downY - y);
                    // The first move past the slop cancels the long-press message. In scroll mode
                    // it scrolls by dy, and in page mode pageView handles it. After that, any move
                    // of at least one pixel does the same.
                    if (this.tapPending) {
                        if (dx * dx + dy * dy > this.touchSlopSquared) {
                            this.downX = x;
                            this.downY = y;
                            this.tapPending = false;
                            this.readerHandler.removeMessages(20);
                            if (ReaderSettings.pageTurnMode == 1) {
                                this.pageView.dragBy(dy, event);
                            } else {
                                this.pageView.onTouchPage(event);
                            }
                        }
                    } else if (Math.abs(dx) >= 1 || Math.abs(dy) >= 1) {
                        this.downX = x;
                        this.downY = y;
                        if (ReaderSettings.pageTurnMode == 1) {
                            this.pageView.dragBy(dy, event);
                        } else {
                            this.pageView.onTouchPage(event);
                        }
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    // An up that is still a tap cancels the long press and goes through
                    // handleTapEvent. In scroll mode a drag ends as a fling when the vertical
                    // speed, in pixels per second capped at maxFlingVelocity, is above the
                    // minimum, and as a plain scroll end otherwise.
                    if (!this.touchHandled) {
                        if (this.tapPending) {
                            this.readerHandler.removeMessages(20);
                            this.handleTapEvent(event);
                        } else if (ReaderSettings.pageTurnMode == 1) {
                            this.velocityTracker.computeCurrentVelocity(1000, this.maxFlingVelocity);
                            int velocity = (int) this.velocityTracker.getYVelocity();
                            if (Math.abs(velocity) > this.minFlingVelocity) {
                                this.pageView.flingBy(velocity, event);
                            } else {
                                this.pageView.endScroll(event);
                            }
                        } else {
                            this.pageView.onTouchPage(event);
                        }
                    }
                    this.velocityTracker.clear();
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture removes the long-press message and clears the tracker
                    // without turning or scrolling.
                    this.readerHandler.removeMessages(20);
                    this.velocityTracker.clear();
                }
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Refocusing in fullscreen with a navigation bar hides the system bars again at once,
        // unless an overlay or the menu is keeping them visible.
        if (this.hasSystemBarInset() && ReaderSettings.fullscreen && hasFocus
                && !this.overlayActive) {
            this.scheduleOverlayHide(true, 0L);
        }

    }
}
