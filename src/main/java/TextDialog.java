/*
 * Provides the shared text, menu and loading-screen layer for a phone game, all in static state
 * with no instances. A bitmap font, loaded once by initFont, measures and draws every string.
 * setupPage, setupMenu and setupProgress each fill their own group of fields, then the blocking
 * loops runLoop and runMenu read keys posted by onKey, onInput and onRelease and call
 * gameCanvas.repaintNow, whose painting comes back to paintList, paintMenu or paintProgress. A
 * separate byte buffer serves as a save file: values are appended forwards and read backwards, and
 * loadSave and saveRecord move it to and from a record store. init must run first because almost
 * every method reaches through gameCanvas.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class TextDialog {
    /**
     * Set by updateMenu when the current menu has more items than fit; paintMenu then draws
     * sprites above and below the list.
     */
    static boolean needsScroll;
    static boolean exitRequested;
    static int typedLength;
    /**
     * One row per laid-out text line, filled by setLine: [0] height, [1] first char index, [2]
     * last char index, [3] alignment, [4] pixel width, [5] marker, [6] top y. Row 0 is the header
     * line, and its [0] is overwritten with the total text height at the end of parseText.
     */
    static int[][] lineTable;
    /**
     * Each page row holds the first and last line index of that page; parseText only ever fills
     * page 0.
     */
    static int[][] pageTable;
    static int frameCounter;
    /**
     * scrollStep is a one-frame nudge (plus or minus step) set by menu navigation; paintMenu
     * copies it into scrollOffset to shift one of the scroll sprites, then clears it.
     */
    static int scrollOffset, scrollStep;
    static int borderWidth;
    static int cursorMargin;
    static int spareIndex;
    static int bottomInset;
    public static int layoutReady;
    public static int lineGap;
    static GameCanvas gameCanvas = null;
    static int panelPadTop;
    static int panelMargin;
    static int panelTop;
    static int screenHeight;
    static boolean fullCanvasSupported = false;
    static boolean volumeControlSupported = false;
    /**
     * Last key code posted by onKey or onInput; the loops act on it and reset it to 0 once
     * consumed.
     */
    static int pendingKey;
    /**
     * keyHandled is set once a loop iteration has seen pendingKey; releaseQueued records a release
     * that came in before that, so the key still acts once before being cleared.
     */
    static boolean keyHandled, releaseQueued;
    static long lastInputTime;
    static int dialogX, progressMax;
    static boolean needsRedraw;
    static Image progressBarImage;
    static int progressHeight;
    static int progressHalf;
    static int progressValue;
    static int progressEnd;
    static int progressStart;
    static Image backgroundImage;
    static Image iconLeftImage;
    static Image iconRightImage;
    static String title;
    static int progressWidth;
    static int progressX;
    static int progressY;
    static char[] textChars;
    static boolean autoScrolling;
    /**
     * State of the hidden key sequence in onKey: 0 idle, 1 after '#', 10 to 13 waiting for '5',
     * where the value minus 10 indexes pageFlags.
     */
    static byte keyState;
    /**
     * Four flags set by the key sequence in onKey; setupPage replaces the array with four false
     * values.
     */
    static boolean[] pageFlags;
    static int alignMode;
    static int accentMode;
    /**
     * Divides the per-frame scroll speed of the text list; runLoop sets it to 3 for automatic
     * scrolling and nothing here sets it back.
     */
    static int frameMode, scrollSpeed, speedDivisor = 1;
    static long lastFrameTime;
    static int dialogHeight;
    static int rowHeight;
    static Image[] iconImages;
    /**
     * topLine is the first visible body line, firstLine the header row, pageSpan the number of
     * body lines after it, and lastLine the last line of the current page.
     */
    static int topLine, firstLine, pageSpan, lastLine;
    static boolean atEnd;
    static long lastKeyTime;
    static int maxLines = 100;
    static int maxPages;
    static boolean wrapWithBrace;
    static int currentPageIndex, lastPageIndex;
    static int lineCapacity = 8;
    static boolean animating;
    static int listHeight;
    static int markerWidth;
    static boolean hasMarker;
    static int scrollThumbHeight;
    static Image pageBorderImage;
    /**
     * Pixel offset of the text list from its resting position during a scroll animation; paintList
     * moves it toward 0 by scrollSpeed each paint.
     */
    static int textScrollOffset;
    static int listInnerHeight;
    static int textWidth, textHalfWidth;
    static int textX, textY;
    static int dialogWidth, dialogHalfWidth;
    static int dialogLeft, dialogTop, bottomPad, textYOffset, markerSize, markerOffset, topPad;
    static int maxOffset;
    static int animFrame;
    /**
     * Save-file buffer: appendBytes writes forwards from bufferPos, and the read methods step
     * bufferPos backwards, so the last value written is the first one read.
     */
    static byte[] byteBuffer;
    static int bufferPos;
    static long randomSeed;
    static String displayText;
    static int captionX;
    static long frameStart;
    static long frameEnd;
    static int step;
    /**
     * Menu rows. Row menuIndex is the current menu: [1] frame delay, [2] item count, [3]
     * remembered selection, [4 + n] the row of item n. An item row's [0] is its kind (1 action, 2
     * cycling option, 3 submenu), and the other columns depend on that kind.
     */
    static byte[][] menuData;
    static byte blink;
    static int[] menuCounts;
    static int animX, animY;
    static int[] frames;
    static byte frameIndex;
    static int menuWidth;
    static int menuFlag;
    static boolean hasBackground;
    static int scrollDelta;
    static int menuScrollOffset;
    static int stepCount;
    /**
     * Frames left in the menu slide animation; onInput drops keys while it is nonzero, and
     * paintMenu counts it down.
     */
    static int pauseTimer;
    static byte topIndex;
    static boolean ready;
    static int menuHeight;
    /**
     * menuIndex selects the menu row, selection is the highlighted item, visibleCount and
     * visibleTotal are how many items fit, as computed by updateMenu.
     */
    static byte menuIndex, selection, visibleCount, visibleTotal;
    static int itemSpacing;
    static int itemHeight;
    static boolean menuScrolling, menuNeedsRedraw, hasPendingTick;
    static Image topImage, sideImage, bottomImage;
    static String[] labels;
    static int labelHeight;
    static int labelWidth;
    static int padding;
    static int innerPad;
    static long lastTick;
    static byte frameDelay;
    static int menuViewWidth;
    static int menuHalfWidth;
    static int leftLabelWidth;
    static int rightLabelWidth;
    static int menuX;
    static int menuY;
    static int selectedItemY;
    static int menuBaseY;
    static byte[][] menuRows;
    static int barPad, barWidth;
    static boolean barVisible;
    static int screenWidth, barX;
    static int barY;

    static {
        // Layout defaults in pixels. rowHeight is the height of the header and footer bars,
        // lineGap the space between text lines, and step the size of the arrow nudge when moving
        // through the menu.
        maxPages = 1;
        maxOffset = -1;
        rowHeight = 13;
        borderWidth = 2;
        letterSpacing = 0;
        lineGap = 4;
        layoutReady = 0;
        padding = 5;
        innerPad = 2;
        step = 2;
        cursorMargin = 3;
        bufferPos = 0;
        barPad = 1;
        panelPadTop = 4;
        panelMargin = 1;
    }

    /**
     * Absolute value; Integer.MIN_VALUE comes back unchanged because negating it overflows.
     */
    public static int absValue(int value) {
        if (value >= 0)
            return value;
        else
            return -value;
    }

    /**
     * Copies bytes to the save buffer at bufferPos and advances it. When the space left is too
     * small it writes nothing and returns false, so a record is never half written.
     */
    public static final boolean appendBytes(byte[] bytes) {
        if (byteBuffer.length - bufferPos < bytes.length)
            return false;
        int index = bufferPos;
        for (int i = 0, len = index + bytes.length; index < len; i++) {
            byteBuffer[index] = bytes[i];
            index++;
        }
        bufferPos = index;
        return true;
    }

    /**
     * Adds 65536 to negative inputs, treating them as 16-bit two's-complement values, e.g. -1
     * becomes 65535; non-negative values pass through.
     */
    public static final long toUnsignedLong(int value) {
        if (value >= 0)
            return value;
        else
            return value + 0x00010000;
    }

    /**
     * Masks a signed byte to 0..255, e.g. (byte) -56 becomes 200.
     */
    public static final int toUnsignedInt(byte value) {
        return value & 0x000000FF;
    }

    public static int letterSpacing;
    /**
     * Six rows of per-glyph metrics with 97 columns: [0] and [1] source position in fontImage
     * (used as absolute values), [2] advance width, [3] height, [4] x bearing, [5] y offset.
     * Column 96 is never filled, so glyphs that fall back to it draw with zero width.
     */
    private static byte[][] glyphMetrics;
    public static Image fontImage;
    static int lineHeight;
    static int halfLineHeight;

    /**
     * Advance of one glyph plus the current letterSpacing, which is the step drawChar returns.
     */
    public static int charWidth(char c) {
        return letterSpacing + glyphMetrics[2][glyphIndex(c)];
    }

    /**
     * Loads the glyph table and font image only the first time, so later calls cost nothing;
     * initialisation needs both before any text is measured or drawn.
     */
    public static void initFont() {
        if (glyphMetrics == null) {
            // 576 bytes are 96 glyphs of 6 metrics, read glyph by glyph and transposed into
            // glyphMetrics so each metric has its own row.
            byte[] data = readResourceBytes("cf", 0, 576);
            glyphMetrics = new byte[6][97];
            lineHeight = 0;
            int k = 0;
            for (int j = 0; j < 96; j++) {
                // lineHeight becomes the largest height plus y offset of any glyph, the distance
                // from the top of a line to its baseline used by the draw methods.
                if (data[k + 3] + data[k + 5] > lineHeight)
                    lineHeight = data[k + 3] + data[k + 5];
                for (int i = 0; i < 6; i++) {
                    glyphMetrics[i][j] = data[k];
                    k++;
                }
            }
            halfLineHeight = lineHeight >> 1;
        }
        if (fontImage == null)
            try {
                fontImage = loadImage("fnt");
            } catch (Exception e) {
            }
    }

    /**
     * Decodes an image resource, trying up to three byte layouts in turn. A failure on the third
     * attempt is not caught and reaches the caller.
     */
    static final Image loadImage(String name) {
        byte[] data = readResourceBytes(name, 0, -1);
        Image image = null;
        try {
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            try {
                // xorBytes changes data in place, so the length of the original array still
                // applies.
                image = Image.createImage(xorBytes(data, 100), 0, data.length);
            } catch (Exception e1) {
                // The same rolling XOR applied again restores the original bytes before the third
                // layout is tried: an XOR with a running key taken from data[2] minus 3, after
                // which the first 3 bytes are skipped.
                xorBytes(data, 100);
                image = Image.createImage(xorRange(data, data[2] - 3), 3, data.length - 3);
            }
        }
        return image;
    }

    /**
     * Lays out a scrolling text page inside the given box and parses its text into lineTable. The
     * marker column, when enabled, is reserved on the right for the scrollbar. gameCanvas must be
     * set, and the font loaded, before this is called.
     */
    public static void setupPage(String text, int resId, int x, int y, int width, int height, boolean withMarker, boolean wrapFlag, int alignMode, int frameMode, int accentMode, Image borderImage, Image[] images) {
        letterSpacing = 0;
        pageBorderImage = borderImage;
        iconImages = images;
        markerWidth = 7;
        if (gameCanvas.screenSize == 0)
            markerSize = 3;
        else
            markerSize = measureText("P");
        // Example: width 120 with markerSize 3 and a marker gives markerOffset 7 + 3 + 3 = 13, so
        // textX is x + 3 and textWidth is 120 - 3 - 13 = 104.
        markerOffset = withMarker ? markerWidth + markerSize + 3 : markerSize;
        topPad = rowHeight + 3;
        bottomPad = topPad;
        dialogLeft = x;
        dialogTop = y;
        dialogWidth = width;
        dialogHeight = height;
        dialogHalfWidth = dialogWidth >> 1;
        textX = x + markerSize;
        textY = y + topPad;
        textWidth = width - markerSize - markerOffset;
        listInnerHeight = height - topPad - bottomPad;
        textHalfWidth = textWidth >> 1;
        TextDialog.alignMode = alignMode;
        TextDialog.frameMode = frameMode;
        TextDialog.accentMode = accentMode;
        scrollSpeed = 0;
        textScrollOffset = 0;
        // Shift binds looser than addition, so this is height minus 2 * (rowHeight + 2): the track
        // height between the header and footer bars, 30 pixels less with rowHeight 13.
        listHeight = dialogHeight - (rowHeight + 2 << 1);
        animating = false;
        atEnd = false;
        hasMarker = withMarker;
        wrapWithBrace = wrapFlag;
        // When inlineTexts is set, text is used as the literal page text; otherwise text is the
        // name of a resource and resId the number of bytes to read from it.
        if (gameCanvas.inlineTexts)
            parseText(text, resId, false);
        else
            parseText(text, resId, true);
        // A fresh set for each page, so the hidden key sequence only affects the dialog currently
        // shown.
        pageFlags = new boolean[] { false, false, false, false };
        // Counts the lines that fit, then centres them vertically. Example: listInnerHeight 128,
        // lineHeight 10, lineGap 4 gives 9 lines and leftover 128 - 90 - 32 = 6, so textYOffset is
        // 3.
        int spacing = listInnerHeight / (lineHeight + lineGap);
        int leftover = listInnerHeight - spacing * lineHeight - (spacing - 1) * lineGap;
        if (leftover > lineHeight + 1)
            spacing++;
        textYOffset = leftover >> 1;
    }

    /**
     * Prepares a loading screen whose bar fills from 0 to max, with an optional background image,
     * side icons and title. paintProgress draws the static parts once and then only the newly
     * reached columns.
     */
    public static void setupProgress(int max, int dialogPos, int x, int y, int width, int height, Image background, Image leftIcon, Image rightIcon, String text) {
        progressMax = max;
        progressEnd = 0;
        progressValue = 0;
        title = text;
        dialogX = dialogPos;
        progressX = x;
        progressY = y;
        progressWidth = width;
        progressHeight = height;
        progressHalf = progressHeight >> 1;
        backgroundImage = background;
        iconLeftImage = leftIcon;
        iconRightImage = rightIcon;
        needsRedraw = true;
        progressStart = 0;
        // A one-pixel-wide column with the bar's colour bands; paintProgress repeats it once per
        // filled pixel instead of redrawing the fill.
        progressBarImage = Image.createImage(1, progressHeight);
        Graphics g = progressBarImage.getGraphics();
        g.setColor(0xffff0000);
        g.drawLine(0, 0, 0, progressHeight);
        g.setColor(0xffffa5a5);
        g.drawLine(0, 1, 0, 1);
        g.setColor(0xffc10000);
        g.drawLine(0, 5, 0, 8);
    }

    /**
     * Replaces the save buffer with a zeroed one of the given size and rewinds bufferPos. The old
     * reference is dropped first so it can be collected before the new array is made. Returns
     * false when the allocation throws an Exception.
     */
    public static final boolean allocBuffer(int size) {
        try {
            byteBuffer = null;
            byteBuffer = new byte[size];
            bufferPos = 0;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Prepares the menu system: stores the item table, label strings, images and frame list, picks
     * the starting menu (row 0) and its remembered selection, and sizes the visible window through
     * updateMenu. labels[0] and labels[1] are measured for the soft-key boxes. menuData, labels
     * and frames must stay valid until clearMenu.
     */
    public static void setupMenu(byte[][] menuData, String[] labels, int x, int y, int width, int height, int itemHeight, int itemSpacing, int mode, int frameWidth, Image topImg, Image sideImg, Image bottomImg, int[] frames, boolean hasBg) {
        if (gameCanvas.screenSize == 2)
            innerPad = 4;
        else
            innerPad = 2;
        TextDialog.menuData = menuData;
        TextDialog.labels = labels;
        topImage = topImg;
        sideImage = sideImg;
        bottomImage = bottomImg;
        TextDialog.frames = frames;
        blink = 0;
        frameIndex = 0;
        menuX = x;
        menuY = y;
        menuBaseY = y;
        menuViewWidth = width;
        menuHalfWidth = width >> 1;
        menuHeight = height;
        TextDialog.itemHeight = itemHeight;
        TextDialog.itemSpacing = itemSpacing;
        labelWidth = menuViewWidth - 2 * padding;
        labelHeight = itemHeight;
        menuIndex = 0;
        // Column 3 of a menu row keeps the item that was last selected there, so returning to a
        // menu restores it.
        selection = menuData[menuIndex][3];
        hasBackground = hasBg;
        menuFlag = mode;
        menuWidth = frameWidth;
        ready = true;
        menuNeedsRedraw = true;
        updateMenu();
        leftLabelWidth = measureText(labels[0]) + 6;
        rightLabelWidth = measureText(labels[1]) + 6;
        int spacing = itemHeight + itemSpacing;
        stepCount = 1;
        pauseTimer = 0;
        menuScrollOffset = 0;
        menuScrolling = false;
        // The slide animation moves scrollDelta pixels per frame over stepCount frames. With
        // stepCount 1 the whole item pitch (e.g. 20 + 4 = 24) is covered in one frame; a pitch of
        // 0 falls back to a delta of 1 and a step count of 0.
        scrollDelta = spacing / stepCount;
        if (scrollDelta == 0) {
            scrollDelta = 1;
            stepCount = spacing;
        }
    }

    /**
     * XORs each byte with a key that increases by one per byte and wraps at the byte boundary,
     * working in place on the array it returns.
     */
    private static final byte[] xorRange(byte[] data, int key) {
        int len = data.length;
        byte keyByte = (byte) key;
        for (int i = 0; i < len; i++) {
            data[i] ^= keyByte;
            keyByte++;
        }
        return data;
    }

    /**
     * XORs in place with a key that rises by one per byte and wraps from 255 back to 0. Running it
     * twice with the same starting key restores the input, which is how loadImage undoes a failed
     * attempt.
     */
    public static final byte[] xorBytes(byte[] data, int key) {
        int len = data.length;
        for (int i = 0; i < len; i++) {
            data[i] ^= key;
            key++;
            if (key > 255)
                key = 0;
        }
        return data;
    }

    /**
     * Deletes the main store "CGAME" + slot, then one "MGAME" store for each id in the slot's map,
     * named with id + 1. A store that does not exist throws and is skipped. The slot number is
     * 1-based because it indexes slotMaps[slot - 1].
     */
    public static final void deleteSaves(int slot) {
        try {
            RecordStore.deleteRecordStore("CGAME" + slot);
        } catch (Exception e) {
        }
        // Throws if gameCanvas.slotMaps has no entry for this slot; the record store deletions
        // above this point have already run.
        int[] list = gameCanvas.slotMaps[slot - 1];
        for (int i = 0, count = list.length; i < count; i++) {
            try {
                RecordStore.deleteRecordStore("MGAME" + (list[i] + 1));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Normalises a loaded resource, which must be at least two bytes long. The first check may
     * descramble the array in place; the second drops a two-byte prefix into a new array.
     */
    public static byte[] stripHeader(byte[] src) {
        // The first two bytes are matched against a fixed pair; on a match the whole array is
        // XORed with the rolling key starting at 100, and the second test then checks the decoded
        // bytes.
        if (src[0] == 59 && src[1] == 67)
            src = xorBytes(src, 100);
        if (src[0] == 95 && src[1] == 38) {
            byte[] out = new byte[src.length - 2];
            for (int i = 0; i < out.length; i++)
                out[i] = src[i + 2];
            return out;
        } else {
            return src;
        }
    }

    /**
     * Drops the text page's arrays and images so they can be collected; lastPageIndex -1 leaves no
     * page loaded.
     */
    public static void releaseRefs() {
        textChars = null;
        lineTable = null;
        pageTable = null;
        pageFlags = null;
        pageBorderImage = null;
        iconImages = null;
        lastPageIndex = -1;
    }

    public static void clearProgress() {
        title = null;
        progressBarImage = null;
        iconLeftImage = null;
        backgroundImage = null;
        progressValue = 0;
        progressMax = 0;
        needsRedraw = true;
    }

    public static final void resetBuffer() {
        byteBuffer = null;
        bufferPos = 0;
    }

    public static void clearMenu() {
        menuData = null;
        labels = null;
        topImage = null;
        sideImage = null;
        bottomImage = null;
        frames = null;
        menuCounts = null;
        menuRows = null;
        menuHeight = 0;
        menuViewWidth = 0;
    }

    /**
     * Draws one glyph by clipping to its box and drawing the whole font sheet offset so the
     * glyph's source rectangle lands there, then restores the caller's clip. y is the baseline.
     * Returns the advance, including letterSpacing, so callers can chain x positions.
     */
    public static int drawChar(Graphics g, char ch, int x, int y) {
        int idx = glyphIndex(ch);
        int h = glyphMetrics[3][idx];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The box starts at the x bearing and reaches from the baseline up by the glyph height
        // plus its y offset.
        g.clipRect(x + glyphMetrics[4][idx], y - glyphMetrics[5][idx] - h, glyphMetrics[2][idx], glyphMetrics[3][idx]);
        g.drawImage(fontImage, x - absValue(glyphMetrics[0][idx]) + glyphMetrics[4][idx], y - absValue(glyphMetrics[1][idx]) - glyphMetrics[5][idx] - h, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        return letterSpacing + glyphMetrics[2][idx];
    }

    /**
     * Draws chars[start..end], both ends inclusive. Anchors follow Graphics constants: TOP, the
     * default, puts the baseline lineHeight below y, BOTTOM puts it at y and VCENTER
     * halfLineHeight below it. HCENTER centres on the summed advances, and RIGHT ends the last
     * glyph's advance at x.
     */
    public static void drawChars(Graphics g, char[] chars, int start, int end, int x, int y, int align) {
        int width = 0;
        int baseY = y + lineHeight;
        int px = x;
        if ((align & Graphics.BOTTOM) == Graphics.BOTTOM)
            baseY = y;
        else if ((align & Graphics.VCENTER) == Graphics.VCENTER)
            baseY = y + halfLineHeight;
        if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
            for (int i = start; i <= end; i++)
                width += charWidth(chars[i]);
            px = x - (width >> 1);
        }
        // Right alignment walks backwards, starting one advance left of x and stepping left by the
        // width of the previous char, so no total width has to be computed.
        if ((align & Graphics.RIGHT) == Graphics.RIGHT) {
            px = x - charWidth(chars[end]);
            for (int i = end; i > start; i--) {
                drawChar(g, chars[i], px, baseY);
                px -= charWidth(chars[i - 1]);
            }
            drawChar(g, chars[start], px, baseY);
        } else {
            for (int i = start; i <= end; i++)
                px += drawChar(g, chars[i], px, baseY);
        }
    }

    /**
     * Same anchor rules as drawChars, applied to a whole String.
     */
    public static void drawString(Graphics g, String text, int x, int y, int align) {
        int len = text.length();
        int baseY = y + lineHeight;
        int px = x;
        if ((align & Graphics.BOTTOM) == Graphics.BOTTOM)
            baseY = y;
        else if ((align & Graphics.VCENTER) == Graphics.VCENTER)
            baseY = y + halfLineHeight;
        if ((align & Graphics.HCENTER) == Graphics.HCENTER)
            px = x - (measureText(text) >> 1);
        if ((align & Graphics.RIGHT) == Graphics.RIGHT) {
            // Adding back letterSpacing makes the right edge exclude the trailing gap, which
            // matches measureText.
            px = x - charWidth(text.charAt(len - 1)) + letterSpacing;
            for (int i = len - 1; i > 0; i--) {
                drawChar(g, text.charAt(i), px, baseY);
                px -= charWidth(text.charAt(i - 1));
            }
            drawChar(g, text.charAt(0), px, baseY);
        } else {
            for (int i = 0; i < len; i++) {
                // While a caption is being typed, the last visible character is drawn 5 pixels
                // higher than the rest.
                if (gameCanvas.captionTyping && i == len - 1)
                    baseY -= 5;
                px += drawChar(g, text.charAt(i), px, baseY);
            }
        }
    }

    // Maps a character to its glyph row; lower-case Latin and both Cyrillic cases share the upper-case glyphs.
    private static int glyphIndex(int ch) {
        // Example: 'a' (97) becomes 65, then 33, the same row as 'A'. Anything that ends up
        // outside 0..96 uses row 96.
        if (ch > 848)
            ch = ch - 848;
        if ((ch >= 97) & (ch <= 122))
            ch -= 32;
        else if ((ch >= 192) & (ch <= 223))
            ch -= 96;
        else if ((ch >= 224) & (ch <= 255))
            ch -= 128;
        ch -= 32;
        return ch >= 0 && ch <= 96 ? ch : 96;
    }

    /**
     * Packs each long as 4 little-endian bytes, so only the low 32 bits are kept; readLongs
     * restores the same order.
     */
    public static final byte[] longsToBytes(long[] values) {
        byte[] out = new byte[values.length * 4];
        int index = 0;
        for (int i = 0, len = values.length; i < len; i++) {
            byte[] chunk = longToBytes(values[i]);
            out[index] = chunk[0];
            out[index + 1] = chunk[1];
            out[index + 2] = chunk[2];
            out[index + 3] = chunk[3];
            index += 4;
        }
        return out;
    }

    /**
     * Packs each int as 2 little-endian bytes via shortToBytes; the array is rebuilt in its
     * original order by readInts because that fills from the end.
     */
    public static final byte[] intsToBytes(int[] values) {
        byte[] out = new byte[values.length << 1];
        int index = 0;
        for (int i = 0, len = values.length; i < len; i++) {
            byte[] chunk = shortToBytes(values[i]);
            out[index] = chunk[0];
            out[index + 1] = chunk[1];
            index += 2;
        }
        return out;
    }

    /**
     * Splits by repeated division into 4 little-endian bytes. Example: 300 gives high 0, mid 0,
     * low 1 and a remainder of 44, so {44, 1, 0, 0}.
     */
    public static final byte[] longToBytes(long value) {
        int high = (int) (value / 16777216);
        value = value - high * 16777216L;
        int mid = (int) (value / 65536);
        value = value - mid * 65536L;
        int low = (int) (value / 256);
        value = value - low * 256L;
        return new byte[] { (byte) value, (byte) low, (byte) mid, (byte) high };
    }

    /**
     * Two little-endian bytes, with negatives moved into 0..65535 first. Example: -2 becomes
     * 65534, so hi 255 and the low byte 254.
     */
    public static final byte[] shortToBytes(int value) {
        long v = value >= 0 ? value : 65536 + value;
        int hi = (int) (v / 256);
        return new byte[] { (byte) (v - hi * 256), (byte) hi };
    }

    public static final byte[] boolToBytes(boolean value) {
        return new byte[] { value ? (byte) 1 : (byte) 0 };
    }

    public static final byte[] byteToBytes(byte value) {
        return new byte[] { value };
    }

    public static final int resourceLength(String name) {
        int count = 0;
        int total = -1;
        try {
            InputStream is = gameCanvas.getClass().getResourceAsStream("/" + name + ".png");
            if (is == null)
                return -1;
            while (count != -1) {
                count = is.read();
                total++;
            }
            is.close();
        } catch (Exception e) {
            return -1;
        }
        return total;
    }

    /**
     * Reads count 4-byte values backwards from bufferPos, or returns null without consuming
     * anything if fewer than count * 4 bytes remain. Each element is read with a default of 0.
     */
    public static long[] readLongs(long defaultValue, int count) {
        if (count * 4 > bufferPos)
            return null;
        long[] out = new long[count];
        for (int i = count - 1; i >= 0; i--)
            out[i] = readLong(0);
        return out;
    }

    /**
     * Reads count 2-byte values, filling the array from the last index down, so values appended
     * with intsToBytes come back in their original order. Returns null if the buffer holds too few
     * bytes.
     */
    public static final int[] readInts(int defaultValue, int count) {
        if (count << 1 > bufferPos)
            return null;
        int[] out = new int[count];
        for (int i = count - 1; i >= 0; i--)
            out[i] = readShort(0);
        return out;
    }

    /**
     * Steps bufferPos back 4 bytes and assembles them little-endian as an unsigned 32-bit value;
     * with fewer than 4 bytes left it returns defaultValue and moves nothing.
     */
    public static final long readLong(long defaultValue) {
        if (bufferPos < 4)
            return defaultValue;
        bufferPos -= 4;
        return toUnsignedInt(byteBuffer[bufferPos]) + toUnsignedLong(256 * toUnsignedInt(byteBuffer[bufferPos + 1])) + 65536 * toUnsignedInt(byteBuffer[bufferPos + 2]) + 16777216L * toUnsignedInt(byteBuffer[bufferPos + 3]);
    }

    /**
     * Reads the 2 bytes just below bufferPos as a little-endian 16-bit value, or returns
     * defaultValue when fewer than 2 bytes remain.
     */
    public static final int readShort(int defaultValue) {
        if (bufferPos < 2)
            return defaultValue;
        bufferPos -= 2;
        int value = toUnsignedInt(byteBuffer[bufferPos]) + 256 * toUnsignedInt(byteBuffer[bufferPos + 1]);
        // Sign-extends: 65534 becomes -2, the inverse of shortToBytes.
        if (value > 32767)
            value -= 65536;
        return value;
    }

    /**
     * Returns the byte just below bufferPos, or defaultValue when the buffer is used up.
     */
    public static final byte readByte(byte defaultValue) {
        if (bufferPos == 0)
            return defaultValue;
        bufferPos--;
        return byteBuffer[bufferPos];
    }

    /**
     * Any nonzero byte reads as true; an empty buffer yields defaultValue.
     */
    public static final boolean readBool(boolean defaultValue) {
        return readByte((byte) (defaultValue ? 1 : 0)) == 0 ? false : true;
    }

    public static int getLineHeight() {
        return lineHeight;
    }

    /**
     * Must run before anything else here; it stores the canvas, derives the caption panel geometry
     * from the screen size, loads the font and seeds the random state. Each optional platform
     * class is probed by name and sets its flag only when it is found.
     */
    public static void init(GameCanvas canvas, int width, int height, Font font) {
        gameCanvas = canvas;
        screenWidth = width;
        screenHeight = height;
        // Example with 128x160: barWidth 96, panelTop 60 (80 - 20), barX (128 - 96) / 2 = 16 and
        // barY (160 - 60) / 2 = 50, since subtraction binds tighter than the shift.
        barWidth = screenWidth - (screenWidth >> 2);
        panelTop = (screenHeight >> 1) - (screenHeight >> 3);
        barX = screenWidth - barWidth >> 1;
        barY = screenHeight - panelTop >> 1;
        initFont();
        setSeed(System.currentTimeMillis());
        // Class.forName throws when the class is absent, so the flag stays false on devices
        // without it.
        try {
            Class.forName("com.siemens.mp.media.control.VolumeControl");
            volumeControlSupported = true;
        } catch (Exception e) {
        }
        try {
            Class.forName("com.nokia.mid.ui.FullCanvas");
            fullCanvasSupported = true;
        } catch (Exception e1) {
        }
        try {
            Class.forName("com.samsung.util.AudioClip");
            fullCanvasSupported = true;
        } catch (Exception e2) {
        }
    }

    // '#' followed by 1, 2, 8 or 9 and then '5' sets one of the page flags.
    public static void onKey(int key) {
        // Keys are ignored completely while the text scrolls by itself.
        if (autoScrolling)
            return;
        pendingKey = key;
        keyHandled = false;
        long now = System.currentTimeMillis();
        // More than a second between keys abandons a partial sequence.
        if (now - lastKeyTime > 1000)
            keyState = 0;
        if (keyState == 0 && key == Canvas.KEY_POUND) {
            lastKeyTime = now;
            keyState = 1;
            pendingKey = 0;
        } else if (keyState == 1) {
            lastKeyTime = now;
            switch(key) {
                case Canvas.KEY_NUM1:
                    keyState = 12;
                    pendingKey = 0;
                    break;
                case Canvas.KEY_NUM2:
                    keyState = 11;
                    pendingKey = 0;
                    break;
                case Canvas.KEY_NUM8:
                    keyState = 10;
                    pendingKey = 0;
                    break;
                case Canvas.KEY_NUM9:
                    keyState = 13;
                    pendingKey = 0;
                    break;
                default:
                    keyState = 0;
                    break;
            }
        } else if (keyState >= 10) {
            // State 10 comes from 8, 11 from 2, 12 from 1 and 13 from 9, giving flags 0 to 3.
            // Unlike the earlier keys, the 5 is not cleared from pendingKey, so runLoop also sees
            // it. Any other key leaves the state waiting until the timeout.
            if (key == Canvas.KEY_NUM5) {
                pageFlags[keyState - 10] = true;
                keyState = 0;
            }
        }
    }

    /**
     * Blocking input loop for the text page set up by setupPage. It returns when 5 or a soft key
     * is pressed, or, in auto mode, once the last line has scrolled in. Each scroll step only sets
     * an offset and direction; paintList then animates the offset back to 0 over several repaints.
     */
    public static void runLoop(boolean auto) {
        // A third of the line pitch per frame gives the slower automatic scroll, e.g. (10 + 4) / 3
        // = 4 pixels.
        if (auto)
            speedDivisor = 3;
        boolean loop = true;
        autoScrolling = auto;
        lastLine = pageTable[currentPageIndex][1];
        pendingKey = 0;
        textScrollOffset = 0;
        // In manual mode the speed is the full line pitch, so a step finishes in one repaint; the
        // minimum of 1 keeps the animation moving.
        scrollSpeed = (lineHeight + lineGap) / speedDivisor;
        if (scrollSpeed == 0)
            scrollSpeed = 1;
        long frameTime = 30;
        if (auto) {
            animating = true;
            topLine = firstLine + 2;
            lastLine = pageTable[currentPageIndex][1];
            scrollSpeed = -scrollSpeed;
            // Automatic mode starts with the text pushed below the visible area, so it rises into
            // view; the frame time grows to 500 / speedDivisor ms between steps.
            textScrollOffset = listInnerHeight - textYOffset - scrollSpeed;
            frameTime = 500 / speedDivisor;
        }
        gameCanvas.repaintNow();
        while (loop) {
            markTime();
            if (!auto) {
                // A new key acts once. A key that is still held acts again only after more than
                // 250 ms past lastInputTime.
                if (!keyHandled || System.currentTimeMillis() > lastInputTime + 250) {
                    switch(pendingKey) {
                        case -7:
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            pendingKey = 0;
                            loop = false;
                            break;
                        case -2:
                        case Canvas.KEY_NUM8:
                            // Scrolls down only while body lines remain below and paintList has
                            // not reported the end. The offset of the line height plus gap shifts
                            // the text back by one line, and the negative speed moves it up into
                            // place.
                            if (topLine - firstLine < pageSpan && !atEnd) {
                                topLine++;
                                animating = true;
                                textScrollOffset = lineTable[topLine - 1][0] + lineGap;
                                scrollSpeed = -absValue(scrollSpeed);
                            }
                            break;
                        case -1:
                        case Canvas.KEY_NUM2:
                            // topLine never goes above firstLine + 1, the first body line, since
                            // row 0 is the header.
                            if (topLine > firstLine + 1) {
                                topLine--;
                                animating = true;
                                textScrollOffset = -lineTable[topLine][0] - lineGap;
                                scrollSpeed = absValue(scrollSpeed);
                            }
                            break;
                        default:
                            break;
                    }
                }
                keyHandled = true;
                // A release that came before the key was handled clears it only now, so a short
                // tap still scrolls once.
                if (releaseQueued) {
                    pendingKey = 0;
                    releaseQueued = false;
                }
            }
            if (animating)
                gameCanvas.repaintNow();
            // In auto mode a new line is started only after the previous animation finished, and
            // the loop ends when topLine reaches the page's last line.
            if (auto && !animating) {
                topLine++;
                animating = true;
                textScrollOffset = lineHeight + lineGap;
                if (topLine == lastLine)
                    loop = false;
            }
            sleepFrame(frameTime);
        }
    }

    /**
     * Writes one line's layout into lineTable, creating its row on first use with lineCapacity
     * slots. Slot 7, which paintList reads as the draw colour, is not written here. maxOffset
     * keeps the widest line seen.
     */
    private static void setLine(int line, int height, int left, int right, int align, int width, int marker, int top) {
        if (lineTable[line] == null)
            lineTable[line] = new int[lineCapacity];
        lineTable[line][0] = height;
        lineTable[line][1] = left;
        lineTable[line][2] = right;
        lineTable[line][3] = align;
        lineTable[line][4] = width;
        lineTable[line][5] = marker;
        lineTable[line][6] = top;
        if (width > maxOffset)
            maxOffset = width;
    }

    public static void parseText(String text, int resId, boolean fromResource) {
        int align = 0;
        int currentLeft = -1;
        int currentRight = -1;
        int lineMarker = -1;
        int currentMax = 0;
        int currentHeight = 0;
        int lineIndex = 0;
        int pageStart = 0;
        int pageIndex = 0;
        int pageTop = 0;
        int pageEnd = -1;
        int lastWordBoundary = -1;
        int lastMaxAtBoundary = -1;
        layoutReady = 1;
        if (fromResource) {
            // resId is the byte count to read; only the bytes before the first '}' are kept,
            // converted one by one to chars.
            byte[] data = stripHeader(readResourceBytes(text, 0, resId));
            int end;
            for (end = 0; end < data.length; end++) {
                if (toUnsignedInt(data[end]) == '}')
                    break;
            }
            textChars = new char[end + 1];
            for (int i = 0; i < end; i++) {
                int c = toUnsignedInt(data[i]);
                // Bytes 192..255 are moved up by 848, the range that glyphIndex folds back down.
                if (c >= 192 && c <= 255)
                    c += 848;
                textChars[i] = (char) c;
            }
        } else if (wrapWithBrace)
            textChars = new StringBuffer().append("{").append(text).toString().toCharArray();
        else
            textChars = text.toCharArray();
        lineTable = new int[maxLines][];
        pageTable = new int[maxPages][];
        pageTable[0] = new int[2];
        setLine(0, currentHeight, currentLeft, currentRight, align, currentMax, lineMarker, pageTop);
        lastWordBoundary = 0;
        // Throws ArrayIndexOutOfBoundsException when the text needs more than maxLines rows.
        for (int i = 0; i < textChars.length; i++) {
            switch(textChars[i]) {
                // A line break on the header row adds no height, unless the text was wrapped with
                // '{', so the header does not count toward the body height.
                case '\r':
                    setLine(lineIndex, currentHeight, currentLeft, currentRight, align, currentMax, lineMarker, pageTop);
                    if (lineIndex != 0 || wrapWithBrace)
                        pageTop += currentHeight + lineGap;
                    lineIndex++;
                    currentHeight = getLineHeight();
                    currentLeft = -1;
                    currentRight = -1;
                    currentMax = 0;
                    lineMarker = -1;
                    lastWordBoundary = -1;
                    setLine(lineIndex, currentHeight, currentLeft, currentRight, align, currentMax, lineMarker, pageTop);
                    // Skips the character after '\r', assumed to be the '\n' of a CRLF pair.
                    i++;
                    break;
                // These characters record a possible wrap point and then fall through to default,
                // so they are measured and kept like any other character.
                case '.':
                case ',':
                case ' ':
                    lastWordBoundary = i;
                    lastMaxAtBoundary = currentMax;
                default:
                    // Example with 6-pixel letters, a 3-pixel space and textWidth 50: after "abc
                    // defg" the width is 48, and 'h' would make it 54. The space at index 3 lies
                    // past the line start, so the line ends at index 3 with width 18, the space
                    // excluded, and the next line starts at 'd' (index 4).
                    if (currentMax + charWidth(textChars[i]) > textWidth) {
                        // The strict comparison means a wrap point from an earlier line is never
                        // reused; a word longer than the line is cut at the overflowing character.
                        if (lastWordBoundary > currentLeft) {
                            i = lastWordBoundary + 1;
                            currentMax = lastMaxAtBoundary;
                            currentRight = i - 1;
                        }
                        setLine(lineIndex, currentHeight, currentLeft, currentRight, align, currentMax, lineMarker, pageTop);
                        pageTop += currentHeight + lineGap;
                        lineIndex++;
                        currentHeight = getLineHeight();
                        currentLeft = i;
                        currentRight = i;
                        currentMax = charWidth(textChars[i]);
                        lineMarker = -1;
                        setLine(lineIndex, currentHeight, currentLeft, currentRight, align, currentMax, lineMarker, pageTop);
                    } else {
                        currentMax += charWidth(textChars[i]);
                        if (currentLeft < 0) {
                            currentLeft = i;
                            currentRight = i;
                            lastWordBoundary = i;
                            lastMaxAtBoundary = 0;
                        } else {
                            currentRight++;
                        }
                    }
                    break;
                // Ends parsing at once; anything after '}' is ignored.
                case '}':
                    if (currentMax > 0)
                        setLine(lineIndex, currentHeight, currentLeft, currentRight, align, currentMax, lineMarker, pageTop);
                    i = textChars.length;
                    break;
                // Alignment markers take no width and change only the alignment value stored for
                // lines finished afterwards.
                case '|':
                    align = 1;
                    break;
                // Forces a new line, storing the current one only if it has content; pageTop still
                // advances even for an empty line.
                case '{':
                    if (currentMax > 0)
                        setLine(lineIndex, currentHeight, currentLeft, currentRight, align, currentMax, lineMarker, pageTop);
                    pageTop += currentHeight + lineGap;
                    lineIndex++;
                    currentHeight = getLineHeight();
                    currentLeft = -1;
                    currentRight = -1;
                    currentMax = 0;
                    lineMarker = -1;
                    lastWordBoundary = -1;
                    setLine(lineIndex, currentHeight, currentLeft, currentRight, align, currentMax, lineMarker, pageTop);
                    break;
                case '[':
                    align = 0;
                    break;
                case ']':
                    align = 2;
                    break;
            }
        }
        // Stores the final line, which may be empty, so pageTable can always point at it.
        setLine(lineIndex, currentHeight, currentLeft, currentRight, align, currentMax, lineMarker, pageTop);
        pageTable[pageIndex][0] = pageStart;
        pageTable[pageIndex][1] = lineIndex;
        // Reuses row 0's height slot for the total body height, which paintList's scrollbar
        // divides by.
        lineTable[pageStart][0] = pageTop;
        lastPageIndex = pageIndex;
        currentPageIndex = 0;
        firstLine = 0;
        topLine = 1;
        pageSpan = pageTable[0][1] - pageTable[0][0];
        // Thumb length scales with the visible share of the text. Example: listHeight 130 and a
        // total of 400 give 130 * 130 / 400 = 42. The result is clamped to at least 4 pixels.
        if (hasMarker) {
            scrollThumbHeight = listHeight * listHeight / Math.max(1, lineTable[firstLine][0]);
            if (scrollThumbHeight < 4)
                scrollThumbHeight = 4;
            else if (scrollThumbHeight > listHeight)
                scrollThumbHeight = listHeight - (borderWidth << 1);
        }
    }

    /**
     * Loads a single-record store into a fresh buffer of bufferSize bytes and puts bufferPos at
     * its end, ready for the backward reads. Returns true only when exactly one record was read.
     */
    public static final boolean loadSave(String name, int bufferSize) {
        byteBuffer = null;
        boolean ok = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 1) {
                allocBuffer(bufferSize);
                store.getRecord(1, byteBuffer, 0);
                // Rewinding to the end matters because every read method moves backwards from
                // bufferPos.
                bufferPos = byteBuffer == null ? 0 : byteBuffer.length;
                ok = true;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            allocBuffer(bufferSize);
            saveRecord(name);
            resetBuffer();
        }
        store = null;
        return ok;
    }

    /**
     * Splits a table resource into rows at each '\r', skipping the char after it, and into columns
     * at '='. Empty columns stay null, and only lines ending in '\r' are kept. Example:
     * "a=b\r\nc\r\n" gives {{"a","b"},{"c"}}, and "=x\r\n" gives {{null,"x"}}.
     */
    public static final String[][] parseMenuText(String text, int resId) {
        byte[] data = stripHeader(readResourceBytes(text, 0, resId));
        char[] chars = new char[data.length];
        for (int i = 0; i < chars.length; i++) {
            int c = toUnsignedInt(data[i]);
            if (c >= 192 && c <= 255)
                c += 848;
            chars[i] = (char) c;
        }
        String[][] result = null;
        if (chars != null) {
            int len = chars.length;
            int lines = 0;
            for (int i = 0; i < len; i++) {
                if (chars[i] == '\r')
                    lines++;
            }
            result = new String[lines][];
            int index = 0;
            int lineIdx = 0;
            // The step of 2 moves past the '\r' and the char that follows it.
            for (; index < len && lineIdx < lines; index += 2) {
                int cols = 1;
                for (int j = index; j < len && chars[j] != '\r'; j++) {
                    if (chars[j] == '=')
                        cols++;
                }
                String[] row = new String[cols];
                int start = index;
                int colIdx = 0;
                while (index < len && chars[index] != '\r') {
                    if (chars[index] == '=') {
                        // Two '=' in a row leave that column null rather than an empty string.
                        if (start != index)
                            row[colIdx] = new String(chars, start, index - start);
                        start = index + 1;
                        colIdx++;
                    }
                    index++;
                }
                if (start != index)
                    row[colIdx] = new String(chars, start, index - start);
                result[lineIdx++] = row;
            }
        }
        return result;
    }

    /**
     * Reads length bytes after skipping offset bytes from the resource "/name.png" on the class
     * path. A length of 0 or less means the whole resource, measured first by resourceLength.
     * Returns null if the resource is missing; a stream that ends early leaves the rest of the
     * array zero.
     */
    public static final byte[] readResourceBytes(String name, int offset, int length) {
        byte[] data = null;
        InputStream stream = null;
        try {
            stream = gameCanvas.getClass().getResourceAsStream("/" + name + ".png");
            if (stream == null)
                return null;
            // Wrapping happens only when the probed platform class exists; without it,
            // Class.forName throws and the plain stream is used.
            try {
                Class.forName("com.nokia.mid.ui.FullCanvas");
                stream = new DataInputStream(stream);
            } catch (Exception e) {
            }
            // resourceLength opens and reads the resource a second time just to count its bytes.
            if (length <= 0)
                length = resourceLength(name);
            if (length > 0) {
                data = new byte[length];
                for (int i = 0; i < offset; i++)
                    stream.read();
                for (int i = 0; i < length; i++) {
                    int r = stream.read();
                    // End of stream returns what has been filled so far, with the rest of the
                    // array left at zero.
                    if (r < 0)
                        return data;
                    data[i] = (byte) r;
                }
            }
        } catch (Exception e) {
            return data;
        }
        return data;
    }

    /**
     * Adds delta to the progress, capped at progressMax, and converts it to a pixel end on the
     * bar. Does nothing before setupProgress or after clearProgress, when progressMax is 0.
     */
    public static void advanceProgress(int delta) {
        if (progressMax == 0)
            return;
        progressValue += delta;
        if (progressValue > progressMax)
            progressValue = progressMax;
        progressEnd = progressValue * progressWidth / progressMax;
        // A repaint is requested only after more than 10 new pixels, or while the end is still at
        // 0. progressStart then moves past the current end, so the next paint starts after the
        // columns already covered. Example: max 200, width 100, value 50 gives end 25, so a
        // repaint is requested and start becomes 26.
        if (progressEnd - progressStart > 10 || progressEnd < 1) {
            gameCanvas.repaintNow();
            progressStart = progressEnd + 1;
        }
    }

    /**
     * Draws the title screen: the splash image or a black fill, a centred box sized to the first
     * text plus twice the width of "A", the two title texts, and soft-key boxes with texts[0][2]
     * at the left and texts[0][3] at the right.
     */
    public static void paintTitle(Graphics g) {
        int boxWidth = measureText(gameCanvas.texts[0][0]) + (measureText("A") << 1);
        int boxHeight = lineHeight + lineGap << 1;
        if (boxWidth >= screenWidth)
            boxWidth = screenWidth;
        if (gameCanvas.splashImage != null)
            g.drawImage(gameCanvas.splashImage, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        else {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xff000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (gameCanvas.splashFooter != null)
            g.drawImage(gameCanvas.splashFooter, screenWidth >> 1, screenHeight - lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(0xff73c1f4);
        g.fillRect(screenWidth - boxWidth >> 1, screenHeight - boxHeight >> 1, boxWidth, boxHeight);
        g.setColor(0xff3173ff);
        g.drawRect(screenWidth - boxWidth >> 1, screenHeight - boxHeight >> 1, boxWidth - 1, boxHeight - 1);
        drawString(g, gameCanvas.texts[0][0], screenWidth >> 1, (screenHeight >> 1) - 2, Graphics.BOTTOM | Graphics.HCENTER);
        drawString(g, gameCanvas.texts[0][1], screenWidth >> 1, (screenHeight >> 1) + lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(0xff73c1f4);
        g.fillRect(0, screenHeight - lineHeight - 2, measureText(gameCanvas.texts[0][2]) + 4, lineHeight + 2);
        g.fillRect(screenWidth - measureText(gameCanvas.texts[0][3]) - 4, screenHeight - lineHeight - 2, measureText(gameCanvas.texts[0][3]) + 4, lineHeight + 2);
        g.setColor(0xff3173ff);
        g.drawRect(-1, screenHeight - lineHeight - 2, measureText(gameCanvas.texts[0][2]) + 5, lineHeight + 2);
        g.drawRect(screenWidth - measureText(gameCanvas.texts[0][3]) - 5, screenHeight - lineHeight - 2, measureText(gameCanvas.texts[0][3]) + 5, lineHeight + 2);
        drawString(g, gameCanvas.texts[0][2], 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        drawString(g, gameCanvas.texts[0][3], screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws two three-pixel chevrons at the top and bottom of the marker column. paintList draws
     * them only in manual mode.
     */
    public static void paintMarker(Graphics g) {
        int x = dialogLeft + dialogWidth - markerWidth + 2;
        g.setColor(0xffffffff);
        g.drawLine(x, 1, x, 1);
        g.drawLine(x - 1, 2, x - 1, 2);
        g.drawLine(x + 1, 2, x + 1, 2);
        g.drawLine(x, 3, x, 3);
        g.drawLine(x - 2, 3, x - 2, 3);
        g.drawLine(x + 2, 3, x + 2, 3);
        g.drawLine(x, 10, x, 10);
        g.drawLine(x - 1, 9, x - 1, 9);
        g.drawLine(x + 1, 9, x + 1, 9);
        g.drawLine(x, 8, x, 8);
        g.drawLine(x - 2, 8, x - 2, 8);
        g.drawLine(x + 2, 8, x + 2, 8);
    }

    /**
     * Paints one frame of the text page. It first advances the scroll animation, then draws the
     * frame, the header row, the footer text and the visible body lines starting at topLine, and
     * finally the scrollbar. It also sets atEnd, which runLoop checks before scrolling further
     * down.
     */
    public static void paintList(Graphics g) {
        // The animation finishes when the offset is within one speed step of 0. Example: offset 14
        // and speed -4 go through 10, 6 and 2, then snap to 0.
        if (textScrollOffset == 0) {
            animating = false;
        } else {
            textScrollOffset += scrollSpeed;
            if (absValue(textScrollOffset) <= absValue(scrollSpeed)) {
                textScrollOffset = 0;
                animating = false;
            }
        }
        paintFrame(g);
        drawChars(g, textChars, lineTable[firstLine][1], lineTable[firstLine][2], 2, rowHeight >> 1, Graphics.LEFT | Graphics.VCENTER);
        drawString(g, gameCanvas.texts[1][1], screenWidth - 3, screenHeight - (rowHeight >> 1) - 1, Graphics.RIGHT | Graphics.VCENTER);
        int dy = textY + textScrollOffset + textYOffset;
        int start = topLine;
        int end = lastLine;
        int clipBottom = textY + listInnerHeight - textYOffset;
        // A marker on the last line adds one more line to draw.
        if (lineTable[end][5] >= 0)
            end++;
        // While moving down into place, the line above topLine is also visible, so drawing starts
        // one line earlier and that line's height plus gap higher up.
        if (textScrollOffset > 0) {
            start--;
            if (lastLine < pageTable[currentPageIndex][1])
                end++;
            dy -= lineTable[start][0] + lineGap;
            clipBottom += textScrollOffset;
        } else if (textScrollOffset < 0 && autoScrolling) {
            clipBottom += lineTable[end][0];
        }
        if (autoScrolling)
            g.setClip(textX, textY, textWidth, listInnerHeight);
        int line;
        for (line = start; line <= end; line++) {
            // Stops at the first line whose bottom would pass the clip bottom. A line with a
            // marker is kept as long as its first text line still fits.
            if (dy + lineTable[line][0] > clipBottom && (lineTable[line][5] < 0 || dy + lineHeight > clipBottom))
                break;
            int left = lineTable[line][1];
            int right = lineTable[line][2];
            int align = lineTable[line][3];
            int x = textX;
            int mode = Graphics.LEFT;
            g.setColor(lineTable[line][7]);
            switch(align) {
                case 1:
                    x += textHalfWidth;
                    mode = Graphics.HCENTER;
                    break;
                case 2:
                    x += textWidth - 1;
                    mode = Graphics.RIGHT;
                    break;
            }
            if (left >= 0 && right >= 0)
                drawChars(g, textChars, left, right, x, dy, mode | Graphics.TOP);
            dy += lineTable[line][0] + lineGap;
        }
        // The end is reached when every line of the page was drawn, which blocks further
        // down-scrolling in runLoop.
        if (line > pageTable[currentPageIndex][1])
            atEnd = true;
        else
            atEnd = false;
        if (hasMarker) {
            int bx = dialogLeft + dialogWidth - markerWidth;
            int by = dialogTop + rowHeight + 2;
            g.setClip(dialogLeft, dialogTop, dialogWidth, dialogHeight);
            paintBar(g, bx, by, markerWidth, listHeight);
            // The thumb position is proportional to the top y of the first visible line over the
            // scrollable height. Example: a track of 130 - 42 - 4 = 84 pixels, a total of 400,
            // listInnerHeight 128 and lineHeight 10 give a divisor of 282, so y 141 puts the thumb
            // 42 pixels down.
            int cursorOffset = (listHeight - scrollThumbHeight - (borderWidth << 1)) * lineTable[topLine][6] / Math.max(1, lineTable[firstLine][0] - listInnerHeight + lineHeight);
            if (cursorOffset + scrollThumbHeight + (borderWidth << 1) > listHeight)
                cursorOffset = listHeight - scrollThumbHeight - (borderWidth << 1);
            paintCursor(g, bx, by + borderWidth + cursorOffset);
        }
        if (!animating)
            lastFrameTime = System.currentTimeMillis();
        if (!autoScrolling)
            paintMarker(g);
    }

    /**
     * Paints the loading screen. With no maximum, it shows only the title on black. Otherwise it
     * draws the static background, texts, frame and icons once, then the bar columns from
     * progressStart to progressEnd and the end cap. Each call sleeps 50 ms.
     */
    public static void paintProgress(Graphics g) {
        // A screen with progressMax 0 and a title is a plain message screen.
        if (progressMax == 0 && title != null) {
            g.setColor(0xff000000);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawString(g, title, screenWidth >> 1, screenHeight - lineHeight - halfLineHeight, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // The static layer is painted once and then its images and title are released, so later
        // paints only add bar columns over what is already drawn.
        if (needsRedraw) {
            g.setColor(0xffffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (backgroundImage != null)
                g.drawImage(backgroundImage, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
            drawString(g, title, screenWidth >> 1, progressY - lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
            drawString(g, gameCanvas.texts[0][4] + " " + gameCanvas.versionName, screenWidth >> 1, progressY - (lineHeight << 1), Graphics.BOTTOM | Graphics.HCENTER);
            g.setColor(0xff000000);
            g.drawRect(progressX - 1, progressY - 1, progressWidth + 1, progressHeight + 1);
            g.drawRect(progressX - 1, progressY + progressHalf - 2, progressWidth + 1, 3);
            if (iconLeftImage != null)
                g.drawImage(iconLeftImage, progressX, progressY - (iconLeftImage.getHeight() >> 1) + progressHalf, Graphics.TOP | Graphics.RIGHT);
            if (iconRightImage != null)
                g.drawImage(iconRightImage, progressX + progressWidth, progressY - (iconRightImage.getHeight() >> 1) + progressHalf, Graphics.LEFT | Graphics.TOP);
            iconRightImage = null;
            iconLeftImage = null;
            backgroundImage = null;
            title = null;
            needsRedraw = false;
        }
        // Draws one copy of the column image per pixel from progressStart up to and including
        // progressEnd.
        int x = progressStart + progressX;
        for (int i = progressStart; i <= progressEnd; i++) {
            g.drawImage(progressBarImage, x, progressY, Graphics.LEFT | Graphics.TOP);
            x++;
        }
        g.setColor(0xff000000);
        // The two-pixel end cap is drawn at every paint, just past the filled area.
        g.drawRect(progressX + progressEnd + 1, progressY - 1, 2, progressHeight + 1);
        g.setColor(0xffc8dce2);
        g.drawLine(progressX + progressEnd + 2, progressY, progressX + progressEnd + 2, progressY + progressHeight - 1);
        try {
            Thread.sleep(50);
        } catch (Exception e) {
        }
    }

    /**
     * Draws the scrollbar thumb as nested rectangles in four colours, 7 pixels wide at most and
     * scrollThumbHeight tall, with its corners trimmed by one pixel.
     */
    public static void paintCursor(Graphics g, int x, int y) {
        g.setColor(0xff003ef1);
        g.fillRect(x, y, 5, scrollThumbHeight);
        g.fillRect(x - 1, y + 1, 7, scrollThumbHeight - 2);
        g.setColor(0xffffffff);
        g.fillRect(x + 1, y, 3, scrollThumbHeight);
        g.fillRect(x, y + 1, 5, scrollThumbHeight - 2);
        g.setColor(0xffff8c8c);
        g.fillRect(x + 2, y, 1, scrollThumbHeight);
        g.fillRect(x + 1, y + 1, 3, scrollThumbHeight - 2);
        g.setColor(0xffff0000);
        g.fillRect(x + 2, y + 2, 1, scrollThumbHeight - 4);
    }

    /**
     * Draws the scrollbar track as a 3-pixel column with a white centre line; width is not used.
     */
    public static void paintBar(Graphics g, int x, int y, int width, int height) {
        g.setColor(0xff003ef1);
        g.fillRect(x + 1, y, 3, height);
        g.setColor(0xffffffff);
        g.drawLine(x + 2, y, x + 2, y + height);
    }

    /**
     * Paints the menu: the optional background, the slide animation step, the visible items and
     * the sprites above and below the list when more items exist than fit. Does nothing after
     * clearMenu.
     */
    public static void paintMenu(Graphics g) {
        if (menuData == null)
            return;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (!hasBackground) {
            g.setColor(0xffffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (topImage != null)
            g.drawImage(topImage, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        // Each paint moves the slide offset by scrollDelta. When the countdown hits 0 the offset
        // snaps back to 0, leaving the items at their final positions.
        if (pauseTimer > 0) {
            pauseTimer--;
            menuScrollOffset += scrollDelta;
            if (pauseTimer == 0) {
                menuScrollOffset = 0;
                menuNeedsRedraw = false;
            }
        }
        int spacing = itemHeight + itemSpacing;
        int y = menuY;
        int count = visibleCount;
        int first = topIndex;
        // While sliding, one extra item is drawn so the row entering the view is visible. When
        // moving down, drawing starts one row above topIndex.
        if (pauseTimer != 0 && menuScrolling) {
            count++;
            y -= menuScrollOffset;
            if (scrollDelta > 0) {
                first--;
                y -= spacing;
            }
        }
        if (hasBackground)
            scrollStep = 0;
        // The scroll sprites are drawn only when the list overflows. scrollStep moves one of them
        // for a single frame in the direction of the last move, and is then cleared.
        if (needsScroll) {
            scrollOffset = scrollStep < 0 ? scrollStep : 0;
            gameCanvas.drawSprite(g, 81, menuX + menuHalfWidth - (gameCanvas.spriteInfo[2][81] >> 1), y - gameCanvas.arrowGap + scrollOffset, true, -1);
            scrollStep = scrollStep < 0 ? 0 : scrollStep;
        }
        // The clip keeps the items inside the menu window during the slide.
        g.setClip(menuX, menuY, menuViewWidth, menuHeight + (menuBaseY - menuY));
        for (int i = 0; i < count; i++) {
            boolean selected = first == selection;
            paintOption(g, menuX, y, menuViewWidth, (byte) first, selected);
            first++;
            y += spacing;
        }
        if (needsScroll) {
            g.setClip(0, 0, screenWidth, screenHeight);
            scrollOffset = scrollStep > 0 ? scrollStep : 0;
            gameCanvas.drawSprite(g, 82, menuX + menuHalfWidth - (gameCanvas.spriteInfo[2][82] >> 1), y + gameCanvas.spriteInfo[3][82] + scrollOffset - 1, true, -1);
            scrollStep = scrollStep > 0 ? 0 : scrollStep;
        }
    }

    /**
     * Draws texts[0][8] centred on the screen, or two lines above the bottom; any other flag draws
     * nothing.
     */
    public static void paintTitleBar(Graphics g, int flag) {
        switch(flag) {
            case Graphics.HCENTER | Graphics.VCENTER:
                drawString(g, gameCanvas.texts[0][8], screenWidth >> 1, screenHeight >> 1, flag);
                break;
            case Graphics.HCENTER | Graphics.BOTTOM:
                drawString(g, gameCanvas.texts[0][8], screenWidth >> 1, screenHeight - (lineHeight << 1), flag);
                break;
        }
    }

    /**
     * Draws the caption panel with the typing effect. Nothing is shown until typedLength reaches
     * 6, and after that its first typedLength - 6 characters. Example: typedLength 9 shows 3
     * characters. Once typedLength - 6 exceeds width, the whole caption is shown and captionTyping
     * is cleared.
     */
    public static void paintCaption(Graphics g, String caption, int width) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffb23b00);
        // bottomInset shortens every layer of the panel from the bottom by the same amount.
        g.fillRect(barX - barPad, barY - panelPadTop, barWidth + (barPad << 1), panelTop + panelPadTop + barPad - bottomInset);
        g.setColor(0xffd96203);
        g.fillRect(barX - barPad, barY - panelPadTop, barWidth + (barPad << 1), barPad - bottomInset);
        g.setColor(0xffffc3c3);
        g.fillRect(barX, barY, barWidth, panelTop - bottomInset);
        g.setColor(0xff000000);
        g.drawRect(barX, barY, barWidth - 1, panelTop - 1 - bottomInset);
        g.drawRect(barX - barPad - 1, barY - panelPadTop - 1, barWidth + (barPad << 1) + 1, panelTop + panelPadTop + barPad + 1 - bottomInset);
        if (gameCanvas.spriteImages[gameCanvas.spriteInfo[6][181]] != null)
            gameCanvas.drawSprite(g, 181, screenWidth - gameCanvas.spriteInfo[2][181] >> 1, barY, true, -1);
        // Each draw uses captionX as the left edge and a baseline half a line below the screen
        // centre.
        if (typedLength >= 6) {
            if (typedLength - 6 > width) {
                displayText = caption;
                gameCanvas.captionTyping = false;
            } else {
                displayText = caption.substring(0, typedLength - 6);
            }
            drawString(g, displayText, captionX, (screenHeight >> 1) + halfLineHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Clears the screen to the page background and draws the header and footer bars, rowHeight + 3
     * and rowHeight + 2 pixels tall, each with a white dividing line.
     */
    public static void paintFrame(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xff270096);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xff003ef1);
        g.fillRect(0, 0, screenWidth, rowHeight + 3);
        g.fillRect(0, screenHeight - rowHeight - 2, screenWidth, rowHeight + 2);
        g.setColor(0xffffffff);
        g.drawLine(0, rowHeight + 1, screenWidth, rowHeight + 1);
        g.drawLine(0, screenHeight - rowHeight - 1, screenWidth, screenHeight - rowHeight - 1);
    }

    /**
     * Scrambles the seed the way java.util.Random does: XOR with its multiplier and keep the low
     * 48 bits.
     */
    public static final synchronized void setSeed(long seed) {
        randomSeed = (seed ^ 25214903917L) & 281474976710655L;
    }

    /**
     * Writes the whole save buffer, not just up to bufferPos, as the store's record. A store that
     * already holds one record is deleted and recreated first, so it keeps a single record.
     * Returns false when there is no buffer or when a store call throws.
     */
    public static final boolean saveRecord(String name) {
        if (byteBuffer == null)
            return false;
        RecordStore store = null;
        boolean ok = false;
        try {
            store = RecordStore.openRecordStore(name, true);
            // Record stores offer no simple way to resize a record, so the store is deleted and
            // opened again empty.
            if (store.getNumRecords() == 1) {
                store.closeRecordStore();
                if (RecordStore.listRecordStores() != null)
                    RecordStore.deleteRecordStore(name);
                store = RecordStore.openRecordStore(name, true);
            }
            // addRecord on an empty store creates record 1, the id loadSave reads.
            store.addRecord(byteBuffer, 0, byteBuffer.length);
            store.closeRecordStore();
            ok = true;
        } catch (Exception e) {
        }
        store = null;
        return ok;
    }

    /**
     * Sums the advances and removes the letterSpacing after the last character, so the width ends
     * at the last glyph; null measures 0.
     */
    public static int measureText(String text) {
        if (text == null)
            return 0;
        int width = 0;
        for (int i = 0, len = text.length(); i < len; i++)
            width += charWidth(text.charAt(i));
        // Example: letterSpacing 1 and glyph widths 5 and 6 give 6 + 7 - 1 = 12.
        return width - letterSpacing;
    }

    public static void markTime() {
        frameStart = System.currentTimeMillis();
    }

    /**
     * Pads the frame to at least targetTime ms since markTime, then always adds 7 ms. Example: a
     * 12 ms frame with target 30 sleeps 18 + 7 ms.
     */
    public static void sleepFrame(long targetTime) {
        frameEnd = System.currentTimeMillis();
        if (frameEnd - frameStart < targetTime) {
            try {
                Thread.sleep(targetTime - frameEnd + frameStart);
            } catch (Exception e) {
            }
        }
        // The extra sleep gives other threads time even when the frame overran its budget.
        try {
            Thread.sleep(7);
        } catch (Exception e) {
        }
        // The next frame's start is the time measured before sleeping; markTime resets it at the
        // top of each loop anyway.
        frameStart = frameEnd;
    }

    /**
     * Sets hasPendingTick when the selected item has a label to show; nothing here clears it.
     */
    public static void markPending() {
        if (resolveTarget(selection) >= 0)
            hasPendingTick = true;
    }

    /**
     * Sizes the visible window for the current menu. Example: menuHeight 100, itemHeight 20 and
     * itemSpacing 4 give totals of 20, 44, 68 and 92, so 4 items fit and menuY moves down by (100
     * - 92) / 2 = 4.
     */
    public static void updateMenu() {
        frameDelay = menuData[menuIndex][1];
        visibleTotal = 0;
        topIndex = 0;
        // Starting at -itemSpacing leaves no gap after the last item.
        int total = -itemSpacing;
        int spacing = itemHeight + itemSpacing;
        byte count = menuData[menuIndex][2];
        int visible = menuHeight;
        int index = 0;
        for (; total + spacing <= visible && index < count; visibleTotal++) {
            index++;
            total += spacing;
        }
        visibleCount = visibleTotal;
        menuY = menuBaseY + (visible - total >> 1);
        // A remembered selection below the window scrolls it so the selection sits on the last
        // visible row.
        if (selection >= visibleCount)
            topIndex = (byte) (selection - visibleCount + 1);
        needsScroll = count > visibleCount ? true : false;
    }

    /**
     * Keys are dropped while the menu slide is running, so a move cannot start in the middle of an
     * animation.
     */
    public static void onInput(int key) {
        if (pauseTimer != 0)
            return;
        pendingKey = key;
        keyHandled = false;
    }

    /**
     * If the key was already acted on it is cleared now; otherwise clearing waits until the loop
     * has handled it once.
     */
    public static void onRelease(int key) {
        if (keyHandled)
            pendingKey = 0;
        else
            releaseQueued = true;
    }

    /**
     * Draws one item with its background sprite and its centred label. Items whose resolveTarget
     * is negative draw nothing, but still use their row. The selected item records its y, draws
     * sprite 76 and an animated overlay when frames exist, and spaces its label by one extra
     * pixel.
     */
    public static void paintOption(Graphics g, int x, int y, int width, byte index, boolean selected) {
        // Requires menuData to be set; resolveTarget reads the current menu and item rows.
        byte target = resolveTarget(index);
        if (target >= 0) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int labelLeft = x + padding;
            int labelTop = y + innerPad;
            if (selected) {
                selectedItemY = y;
                if (frames != null) {
                    gameCanvas.drawSprite(g, 76, x, y + itemHeight, true, -1);
                    if (animFrame >= 1)
                        gameCanvas.drawSprite(g, animFrame + 77, x, y + itemHeight, true, -1);
                }
            } else {
                gameCanvas.drawSprite(g, 77, x, y + itemHeight, true, -1);
            }
            g.setClip(labelLeft, labelTop, labelWidth, labelHeight);
            // letterSpacing is global and stays at the value for the last item drawn until
            // something else changes it.
            if (selected)
                letterSpacing = 1;
            else
                letterSpacing = 0;
            drawString(g, labels[target], menuX + menuHalfWidth, labelTop, Graphics.TOP | Graphics.HCENTER);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Blocking menu loop. It returns the row of a chosen action, or -1 when the back keys are
     * pressed on a menu with a background. Every iteration handles one key, advances the animation
     * counters and repaints. frames must be set, since its length is read at each tick.
     */
    public static byte runMenu() {
        selectedItemY = 0;
        pauseTimer = 1;
        menuNeedsRedraw = true;
        markPending();
        while (true) {
            frameCounter++;
            // animFrame steps through 0..3, one step every two iterations.
            if (frameCounter == 2) {
                if (animFrame == 3)
                    animFrame = 0;
                else
                    animFrame++;
                frameCounter = 0;
            }
            markTime();
            // Soft key, '#' and '0' either switch between menu 0 and menu 24, keeping each one's
            // selection, or leave the loop when a background is shown.
            switch(pendingKey) {
                case -7:
                case Canvas.KEY_POUND:
                case Canvas.KEY_NUM0:
                    pendingKey = 0;
                    // On switching, the remembered selection is saved and restored, and pauseTimer
                    // 1 redraws without sliding.
                    if (!hasBackground) {
                        menuData[menuIndex][3] = selection;
                        if (menuIndex == 0)
                            menuIndex = 24;
                        else
                            menuIndex = 0;
                        selection = menuData[menuIndex][3];
                        updateMenu();
                        markPending();
                        pauseTimer = 1;
                        menuNeedsRedraw = true;
                    } else {
                        return -1;
                    }
                    break;
                default:
                    break;
                case -6:
                case -5:
                case Canvas.KEY_STAR:
                case Canvas.KEY_NUM5:
                    // Selecting depends on the item's kind. An action returns its row if column 2
                    // is nonzero. An option cycles column 2 through 0 to column 1 minus 1 if
                    // column 3 is nonzero. A submenu jumps to the menu row in column 2 if column 3
                    // is nonzero.
                    pendingKey = 0;
                    menuData[menuIndex][3] = selection;
                    byte target = menuData[menuIndex][selection + 4];
                    // Only kind 1 leaves the loop; the other kinds change state and keep looping.
                    switch (menuData[target][0]) {
                        case 1:
                            if (menuData[target][2] == 0)
                                break;
                            return target;
                        case 2:
                            if (menuData[target][3] == 0)
                                break;
                            // Example: with 2 options, index 0 goes to 1 and index 1 wraps to 0.
                            if (menuData[target][2] < menuData[target][1] - 1) {
                                menuData[target][2]++;
                            } else {
                                menuData[target][2] = 0;
                            }
                            // For rows 8 and 6, when music or sound is available, option 0
                            // switches sound on and restarts the current track, and any other
                            // option stops it. Row 9 toggles vibration the same way and applies
                            // the options.
                            if (target == 8 && gameCanvas.musicAvailable || target == 6 && gameCanvas.soundAvailable) {
                                if (menuData[target][2] == 0) {
                                    GameCanvas.soundOn = true;
                                    GameCanvas.playTrack(GameCanvas.currentTrack, true);
                                } else {
                                    GameCanvas.soundOn = false;
                                    gameCanvas.stopSound();
                                }
                            }
                            // Option 0 turns vibration on and gives an immediate vibration as
                            // feedback.
                            if (target == 9) {
                                if (menuData[target][2] == 0) {
                                    gameCanvas.vibrationOn = true;
                                    MusicPlayer.vibrateAlert();
                                } else {
                                    gameCanvas.vibrationOn = false;
                                }
                                gameCanvas.applyOptions((byte)0);
                            }
                            break;
                        case 3:
                            if (menuData[target][3] == 0)
                                break;
                            // Leaving a submenu clears its remembered selection; the root menu
                            // keeps its own. A submenu without a remembered selection starts at
                            // item 0.
                            if (menuIndex > 0)
                                menuData[menuIndex][3] = 0;
                            menuIndex = menuData[target][2];
                            if (menuIndex != 0 && menuData[menuIndex][3] <= 0) {
                                menuData[menuIndex][3] = 0;
                                selection = 0;
                            } else {
                                selection = menuData[menuIndex][3];
                            }
                            updateMenu();
                            break;
                    }
                    // With a background, any choice except row 6 sets exitRequested and does one
                    // repaint on paint layer 1 before the layer is reset to 0.
                    if (hasBackground && target != 6) {
                        exitRequested = true;
                        GameCanvas.paintLayer = 1;
                        gameCanvas.repaintNow();
                        GameCanvas.paintLayer = 0;
                    }
                    markPending();
                    pauseTimer = 1;
                    menuNeedsRedraw = true;
                    break;
                case -4:
                case -2:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM8:
                    // Moving down past the last item wraps to item 0 with no slide. Otherwise a
                    // slide of stepCount frames starts one item pitch below, and the window
                    // scrolls only when the selection leaves it.
                    scrollStep = step;
                    selection++;
                    // selection is a byte, so the item count in column 2 is assumed to fit a byte.
                    if (selection >= menuData[menuIndex][2]) {
                        selection = 0;
                        topIndex = 0;
                        pauseTimer = 1;
                    } else {
                        // Moving down sets a positive scrollDelta and starts the offset at minus
                        // one pitch, which paintMenu counts back up to 0.
                        pauseTimer = stepCount;
                        scrollDelta = Math.abs(scrollDelta);
                        menuScrollOffset = -(itemHeight + itemSpacing);
                        if (selection - topIndex >= visibleCount) {
                            menuScrolling = true;
                            topIndex++;
                        } else {
                            menuScrolling = false;
                        }
                    }
                    markPending();
                    menuNeedsRedraw = true;
                    pendingKey = 0;
                    break;
                case -3:
                case -1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM4:
                    scrollStep = -step;
                    selection--;
                    // Moving up past the first item wraps to the last one and scrolls the window
                    // so it shows the last visible rows, with topIndex never below 0.
                    if (selection < 0) {
                        selection = (byte) (menuData[menuIndex][2] - 1);
                        topIndex = (byte) (selection - visibleCount + 1);
                        if (topIndex < 0)
                            topIndex = 0;
                        pauseTimer = 1;
                    } else {
                        pauseTimer = stepCount;
                        scrollDelta = -Math.abs(scrollDelta);
                        menuScrollOffset = itemHeight + itemSpacing;
                        if (selection < topIndex) {
                            menuScrolling = true;
                            topIndex--;
                        } else {
                            menuScrolling = false;
                        }
                    }
                    markPending();
                    menuNeedsRedraw = true;
                    pendingKey = 0;
                    break;
            }
            // Every 50 ms the frame index steps through frames and blink toggles between 0 and 1.
            if (lastTick <= System.currentTimeMillis()) {
                frameIndex++;
                if (frameIndex >= frames.length)
                    frameIndex = 0;
                lastTick = System.currentTimeMillis() + 50;
                blink = (byte) (1 - blink);
            }
            // The side image's scroll offsets each advance one pixel per loop and wrap at the
            // image size.
            if (sideImage != null) {
                animX++;
                if (animX >= sideImage.getWidth())
                    animX = 0;
                animY++;
                if (animY >= sideImage.getHeight())
                    animY = 0;
            }
            gameCanvas.repaintNow();
            sleepFrame(30);
        }
    }

    /**
     * Gives the label index shown for item index of the current menu. Actions and submenus use
     * column 1, and cycling options use the label of their current choice, in column 4 plus column
     * 2. Any other kind gives -1, which hides the item.
     */
    public static byte resolveTarget(byte index) {
        byte target = menuData[menuIndex][index + 4];
        switch (menuData[target][0]) {
            case 1:
                return menuData[target][1];
            case 2:
                return menuData[target][menuData[target][2] + 4];
            case 3:
                return menuData[target][1];
            default:
                return -1;
        }
    }
}
