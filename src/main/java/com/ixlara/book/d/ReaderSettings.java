package com.ixlara.book.d;

import java.lang.reflect.Field;

/**
 * Live reader settings. They are loaded from the stored ReaderPrefs the first time the class is
 * used; BookDataStore.commit() copies them back into prefs and stores it.
 */
public class ReaderSettings {
    /**
     * Read by sync(false) and written by sync(true), so it must be non-null whenever sync runs.
     */
    public static ReaderPrefs prefs;

    public static boolean nightMode;
    public static boolean fullscreen;
    public static int fontSize;
    public static int fontScale;
    public static int fontStyle;
    public static String fontPath;
    public static int charSpacing;
    public static int paragraphSpacing;
    public static int paddingHorizontal;
    public static int paddingVertical;
    public static int pageMargin;
    public static int sideMargin;
    public static int firstLineIndent;
    public static int themeIndex;
    public static boolean lineBreak;
    public static boolean doublePage;
    public static int pageTurnMode;
    public static int tapZoneMode;
    public static int autoReadTouchMode;
    public static int volumeKeyMode;
    public static int verticalAlign;
    public static int textSizeOption;
    public static int orientation;
    public static int orientationPref;
    public static int rotation;
    public static boolean autoRotate;
    public static boolean keepScreenOn;
    public static boolean buttonLightOff;
    public static boolean autoBrightness;
    public static int dayBrightness;
    public static int nightBrightness;
    public static int dayBgColor;
    public static int dayTextColor;
    public static boolean dayUseImage;
    public static String dayBgImage;
    public static int nightBgColor;
    public static int nightTextColor;
    public static boolean nightUseImage;
    public static String nightBgImage;
    // The day or night variants of these five are switched in by the reader's theme.
    public static boolean highlightText;
    public static int highlightStyle;
    public static boolean textShadow;
    public static boolean underlineText;
    public static int underlineStyle;
    public static boolean headerVisible;
    public static boolean footerVisible;
    // Header: 0 书名, 1 章节, 2 电量, 3 时间, 4 进度, 5 无. Footer: 0 电量, 1 时间, 2 进度, 3 无.
    public static int headerInfo;
    public static int footerInfo;
    public static int restRemindInterval;
    public static int idleExitMinutes;

    static {
        // prefs has to be loaded before sync(false), which reads every matched value from it.
        prefs = BookDataStore.loadPrefs();
        sync(false);
    }

    /** store=true copies the live settings into prefs, false the other way. */
    static void sync(boolean store) {
        // Matching is by name and type. A prefs field with no public static twin throws
        // NoSuchFieldException and is skipped, and one whose type differs is skipped too.
        for (Field field : ReaderPrefs.class.getFields()) {
            try {
                Field live = ReaderSettings.class.getField(field.getName());
                if (live.getType() == field.getType()) {
                    if (store) {
                        // The live fields are static, so null is the receiver on the
                        // ReaderSettings side.
                        field.set(prefs, live.get(null));
                    } else {
                        live.set(null, field.get(prefs));
                    }
                }
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                // Both sides are public fields, so an access failure ends the copy with an
                // unchecked error rather than carrying on half done.
                throw new IllegalStateException(e);
            }
        }
        if (store) {
            // These names differ between the classes, so they are copied outside the loop. Both
            // stored margins take sideMargin: 8 stores marginLeft = marginRight = 8, while loading
            // reads marginLeft only.
            prefs.fontFile = fontPath;
            prefs.marginLeft = prefs.marginRight = sideMargin;
        } else {
            // A null stored fontFile becomes "", so fontPath is never null after loading.
            fontPath = prefs.fontFile == null ? "" : prefs.fontFile;
            sideMargin = prefs.marginLeft;
        }
    }
}
