/*
 * Holds the defaults of every stored reader setting as plain public fields. ReaderSettings.sync
 * copies them by reflection, pairing each field with a ReaderSettings field of the same name and
 * type and skipping the rest; fontFile and the two side margins are mapped by hand.
 */
package com.ixlara.book.d;

/**
 * The stored copy of the reader settings. BookDataStore keeps every public field under one key;
 * the fields that share a name with a ReaderSettings field are copied to and from it.
 */
public class ReaderPrefs {
    public String fontName = "默认字体";
    /**
     * Loaded into ReaderSettings.fontPath, with null read as "". On store it is overwritten by
     * fontPath.
     */
    public String fontFile = "";
    public int fontSize = 20;
    public int fontScale = 100;
    public int fontStyle = 0;
    public int charSpacing = 0;
    public int paragraphSpacing = 15;
    public int paddingHorizontal = 12;
    public int paddingVertical = 12;
    public int pageMargin = 16;
    /**
     * Only marginLeft is read back, as ReaderSettings.sideMargin. On store, both marginLeft and
     * marginRight are set to sideMargin, so differing values are not kept.
     */
    public int marginLeft = 0;
    public int marginRight = 0;
    public int firstLineIndent = 2;
    public int themeIndex = 0;
    public boolean lineBreak = false;
    public boolean doublePage = false;
    public int verticalAlign = 0;
    public int textSizeOption = 0;

    /**
     * Colours are ARGB ints with a 0xFF alpha, so they are fully opaque.
     */
    public int dayBgColor = 0xFFF5F0E1;
    public int dayTextColor = 0xFF1A1A1A;
    public boolean dayUseImage = false;
    public String dayBgImage = "read_bg1";
    public int nightBgColor = 0xFF0B0C10;
    public int nightTextColor = 0xFF7F7F7F;
    public boolean nightUseImage = false;
    public String nightBgImage = "";
    /**
     * sync copies none of these day and night variants, because ReaderSettings names its fields
     * without the day or night prefix.
     */
    public boolean dayHighlightText = false;
    public int dayHighlightStyle = 0;
    public boolean dayTextShadow = false;
    public boolean dayUnderlineText = false;
    public int dayUnderlineStyle = 0;
    public boolean nightHighlightText = false;
    public int nightHighlightStyle = 0;
    public boolean nightTextShadow = false;
    public boolean nightUnderlineText = false;
    public int nightUnderlineStyle = 0;

    public boolean nightMode = false;
    public boolean fullscreen = true;
    public int pageTurnMode = 0;
    public int tapZoneMode = 0;
    public int autoReadTouchMode = 0;
    public int volumeKeyMode = 2;
    public int orientation = 0;
    public int orientationPref = 0;
    public int rotation = 0;
    public boolean autoRotate = true;
    public boolean keepScreenOn = false;
    public boolean buttonLightOff = false;
    public boolean autoBrightness = true;
    public int dayBrightness = 50;
    public int nightBrightness = 50;
    public boolean headerVisible = true;
    public boolean footerVisible = true;
    public int headerInfo = 0;
    public int footerInfo = 2;
    public int restRemindInterval = 60;
    public int idleExitMinutes = 0;
}
