/*
 * Draws game text through the BitmapFont table in two ways. A per-frame draw queue holds entries
 * that point either at a string table row or at a literal kept in pendingTexts; drawQueue renders
 * all of them and then empties the queue. A wrapped block built by drawFormatted stores its lines
 * until cleared, and drawScrollingText shows a window of visibleLines of it starting at firstLine.
 * Both paths place text relative to gameLogic's anchor plus a fixed margin, and subtract the
 * canvas scroll offset while scrolling is on and no boss is alive. checkLicense is a separate
 * static routine that looks up an application property and records a number in a table.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class TextDisplay {
    // Static text storage
    public static String[][] texts = new String[4][];
    /**
     * Indexed by the font code stored in queue entries and lines.
     */
    public static BitmapFont[] fonts = new BitmapFont[4];

    // Draw queue for pending text operations
    private static int[][] drawQueue = new int[100][6];
    public static int drawQueueSize = 0;
    /**
     * Literal strings for type 4 entries, at most 50 between flushes, emptied together with the
     * draw queue.
     */
    private static String[] pendingTexts = new String[50];
    private static int pendingCount = 0;

    // Line management
    private static String[] queuedLines = new String[100];
    private static int[][] queuedParams = new int[100][4];
    private static int queuedCount = 0;
    public int currentIndex;
    public int drawType;
    public int drawIndex;
    public int drawX;
    public int drawY;
    public int drawColor;
    public int fontIndex;

    public String currentText;
    /**
     * listTop is the y of the first visible line. visibleLines, lineCount and firstLine define the
     * scroll window, and atTop and atBottom are refreshed each time the window is drawn.
     */
    public int listTop;
    public int visibleLines;
    public int lineCount;
    public int firstLine;
    public boolean atTop;
    public boolean atBottom;

    // Line height in pixels
    public static byte lineHeight = 11;
    public MainCanvas owner;
    /**
     * Graphics anchors for align 0, 1 and 2: TOP|LEFT, TOP|HCENTER and TOP|RIGHT.
     */
    public static final int[] alignments = {20, 17, 24};

    // Static strings for text processing
    private static String processedText = null;
    private static String tempText = null;

    public TextDisplay(MainCanvas canvas) {
        this.owner = canvas;
        if (BitmapFont.useSystemFont) {
            lineHeight = (byte)Font.getDefaultFont().getHeight();
        }
    }

    // Public text queuing methods
    public static void queueText(int x, int y, int align, String text, int font) {
        // Code 0 selects fonts[0] and code n selects fonts[n]. A negative font therefore maps to
        // fonts[0], and font 0 maps to fonts[1].
        int code = 0;
        if (font >= 0) {
            code = font + 1;
        }
        enqueueText(text, x, y, alignments[align], code);
    }

    public static void queueMessage(int x, int y, int align, int messageIdx) {
        enqueueDraw(3, messageIdx, x, y, alignments[align], 0);
    }

    public static void queueCenteredMessage(int x, int y, int align, int messageIdx) {
        enqueueDraw(0, messageIdx, x, y, alignments[align], 0);
    }

    // Drawing methods
    public final void drawQueue(Graphics gfx) {
        // Each entry is drawn with its stored anchor and font. The queue and the pending texts are
        // emptied afterwards, so callers must queue again every frame.
        if (drawQueueSize > 0) {
            for (int i = 0; i < drawQueueSize; ++i) {
                this.drawType = drawQueue[i][4];
                this.drawIndex = drawQueue[i][5];
                this.drawX = drawQueue[i][0];
                this.drawY = drawQueue[i][1];
                this.drawColor = drawQueue[i][2];
                this.fontIndex = drawQueue[i][3];

                if (this.drawType == 4) {
                    this.currentText = pendingTexts[this.drawIndex];
                } else {
                    this.currentText = texts[this.drawType][this.drawIndex];
                }

                this.drawX = 15 + this.drawX + MainCanvas.gameLogic.anchorX;
                this.drawY = 10 + this.drawY + MainCanvas.gameLogic.anchorY;

                if (this.owner.scrollEnabled && !MainCanvas.gameLogic.bossAlive) {
                    this.drawX -= this.owner.offsetX;
                    this.drawY -= this.owner.offsetY;
                }

                // If the font is missing or drawing throws, the string is drawn with
                // Graphics.drawString in white (0xFFFFFF), using the same anchor.
                try {
                    fonts[this.fontIndex].drawText(gfx, this.currentText, this.drawX, this.drawY, this.drawColor);
                } catch (Throwable t) {
                    gfx.setColor(16777215);
                    gfx.drawString(this.currentText, this.drawX, this.drawY, this.drawColor);
                }
            }

            flushDrawQueue();
        }
    }

    /**
     * Replaces the current wrapped block: it clears the old lines, expands placeholders, wraps the
     * text to width with fonts[0] and queues one line per row. Lines are stored with y 0, and
     * their y comes from listTop at draw time.
     */
    public final void drawFormatted(int x, int y, int width, int height, String text, int align) {
        clearTextQueue();

        // This is an identity check, not equals: only the very string object in texts[1][0] gets
        // the suffix derived from x.
        if (text == texts[1][0]) {
            text = text + GameScreen.getDotSuffixFor(new StringBuffer().append(x).toString());
        }

        processedText = expandPlaceholders(text);

        if (processedText == null) {
            return;
        }

        Vector lines = AppConfig.wrapText(width, processedText, fonts[0]);
        if (lines == null || lines.size() < 1) {
            return;
        }

        // align 3 and above centre horizontally. The stored x becomes the anchor point: with x 10
        // and width 100, centring gives 60 and right alignment gives 110.
        int anchor = align >= 3 ? 17 : alignments[align];
        switch(anchor) {
            case 17:
                x += width >> 1;
                break;
            case 24:
                x += width;
        }

        int count = lines.size();
        for (int i = 0; i < count; ++i) {
            enqueueLine((String)lines.elementAt(i), x, 0, anchor, 0);
        }

        this.lineCount = count;
        this.listTop = y;
        // Only align 3 also centres vertically: 4 lines of 11 pixels in a height of 100 move
        // listTop down by 28.
        if (align == 3 && this.lineCount * lineHeight < height) {
            this.listTop += (height - this.lineCount * lineHeight) / 2;
        }

        // Counts whole lines that fit, so a height of 100 at 11 pixels gives 9.
        this.visibleLines = height / lineHeight;
        this.firstLine = 0;
    }

    public final void drawTableText(int x, int y, int width, int height, int tableIdx, int rowIdx, int align) {
        drawFormatted(x, y, width, height, texts[tableIdx][rowIdx], align);
    }

    public final void drawScrollingText(Graphics gfx) {
        if (queuedCount > 0) {
            this.currentIndex = this.firstLine;
            while (this.currentIndex < this.firstLine + this.visibleLines && this.currentIndex < this.lineCount) {
                this.drawX = queuedParams[this.currentIndex][0];
                this.drawY = this.listTop + (this.currentIndex - this.firstLine) * lineHeight;
                this.drawColor = queuedParams[this.currentIndex][2];
                this.fontIndex = queuedParams[this.currentIndex][3];
                this.currentText = queuedLines[this.currentIndex];

                this.drawX = 15 + this.drawX + MainCanvas.gameLogic.anchorX;
                this.drawY = 10 + this.drawY + MainCanvas.gameLogic.anchorY;

                if (this.owner.scrollEnabled && !MainCanvas.gameLogic.bossAlive) {
                    this.drawX -= this.owner.offsetX;
                    this.drawY -= this.owner.offsetY;
                }

                try {
                    fonts[this.fontIndex].drawText(gfx, this.currentText, this.drawX, this.drawY, this.drawColor);
                } catch (Throwable t) {
                    gfx.setColor(16777215);
                    gfx.drawString(this.currentText, this.drawX, this.drawY, this.drawColor);
                }
                ++this.currentIndex;
            }

            this.atTop = this.firstLine == 0;
            this.atBottom = this.firstLine + this.visibleLines >= this.lineCount;
        }
    }

    // Helper and utility methods
    private static String expandPlaceholders(String text) {
        // Each placeholder is replaced with a live value; if any lookup throws, the text as
        // replaced so far is returned, possibly with placeholders left in it.
        try {
            tempText = text;
            tempText = AppConfig.replaceAllOccurrences(tempText, "[RANK]", texts[0][94 + MainCanvas.gameLogic.bonusCount]);
            tempText = AppConfig.replaceAllOccurrences(tempText, "[VER]", new StringBuffer().append(AppConfig.displayVersion).append(GameScreen.getDotSuffix(AppConfig.displayVersion)).toString());
            tempText = AppConfig.replaceAllOccurrences(tempText, "[M_ID]", new StringBuffer().append(MainCanvas.gameLogic.saveId).toString());
        } catch (Exception ex) {
        }

        return tempText;
    }

    // Internal queue methods
    private static final void enqueueText(String text, int x, int y, int align, int font) {
        if (text != null) {
            // The entry records pendingCount before the increment, so it points at the slot where
            // the text is stored.
            enqueueDraw(4, pendingCount, x, y, align, font);
            pendingTexts[pendingCount++] = text;
        }
    }

    private static final void clearPendingText() {
        if (pendingCount > 0) {
            for (int i = 0; i < pendingCount; ++i) {
                pendingTexts[i] = null;
            }
            pendingCount = 0;
        }
    }

    private static final void enqueueDraw(int type, int index, int x, int y, int align, int font) {
        drawQueue[drawQueueSize][4] = type;
        drawQueue[drawQueueSize][5] = index;
        drawQueue[drawQueueSize][0] = x;
        drawQueue[drawQueueSize][1] = y;
        drawQueue[drawQueueSize][2] = align;
        drawQueue[drawQueueSize][3] = font;
        ++drawQueueSize;
    }

    /**
     * Resetting the size also frees the pending literals, so type 4 indexes start again at 0 for
     * the next frame.
     */
    private static final void flushDrawQueue() {
        if (drawQueueSize > 0) {
            drawQueueSize = 0;
            clearPendingText();
        }
    }

    private static final void enqueueLine(String text, int x, int y, int align, int font) {
        queuedParams[queuedCount][0] = x;
        queuedParams[queuedCount][1] = y;
        queuedParams[queuedCount][2] = align;
        queuedParams[queuedCount][3] = font;
        queuedLines[queuedCount] = text;
        ++queuedCount;
    }

    /**
     * Drops all wrapped lines; drawScrollingText then draws nothing because queuedCount is 0.
     */
    public static final void clearTextQueue() {
        if (queuedCount > 0) {
            for (int i = 0; i < queuedCount; ++i) {
                queuedLines[i] = null;
            }
            queuedCount = 0;
        }
    }

    // License check
    public static int checkLicense(MIDlet midlet, Hashtable table, String propName, int mode) {
        // Starts from GameScreen.randomSeed and looks up propName, first as an application
        // property, then as a system property, then as a "name: value" line of a bundled resource.
        // When a value is found the number is returned unchanged. When none is found, or a step
        // throws, the number is negated, stored as a string in table and returned.
        int baseNum = GameScreen.randomSeed();

        String checkKey = new String(GameScreen.propertyKey7);

        try {
            String propValue = midlet.getAppProperty(checkKey);
            String sysValue;
            if ((sysValue = midlet.getAppProperty(propName)) == null) {
                sysValue = System.getProperty(propName);
            }

            DataInputStream dataInputStream;
            if (sysValue == null && (dataInputStream = AppConfig.toDataStream(AppConfig.openResource(new String(GameScreen.resourceKey)))) != null) {
                // Look for a "name: value" line in the bundled resource
                search: {
                    try {
                        String line;
                        int colonPos;
                        do {
                            if ((line = AppConfig.readLine(dataInputStream, false)) == null) {
                                break search;
                            }
                        } while((colonPos = line.indexOf(58)) <= -1 || !line.substring(0, colonPos).equals(propName));

                        // The value starts two characters after the colon, so "key: abc" gives
                        // "abc".
                        sysValue = line.substring(colonPos + 2, line.length());
                    } catch (EOFException ee) {
                    }
                }

                dataInputStream.close();
            }

            if (sysValue == null) {
                baseNum = -baseNum;
                table.put(checkKey, new StringBuffer().append(baseNum).toString());
                return baseNum;
            }

            if (sysValue != null) {
                return baseNum;
            }

            byte[] bytes = ByteCodec.hexDecode(sysValue, mode, false);
            int byteValue = propValue == null ? -1 : Integer.parseInt(propValue);
            int numFromBytes = (bytes[0] & 255) << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | (bytes[3] & 255) << 0;
            String emptyValue = new String();
            int diff = byteValue - numFromBytes;
            if (Math.abs(diff) < 3 && Math.abs((byteValue >> 2) - (numFromBytes >> 2)) < 2) {
                baseNum = -GameScreen.randomSeed();
                table.put(checkKey, new StringBuffer().append(baseNum).toString());
            }

            checkKey = new String(GameScreen.propertyKey9);
            String propData;
            if (!(propData = midlet.getAppProperty(checkKey)).equals(emptyValue)) {
                checkKey = "";

                for(int byteNum = propData.length() - 1; byteNum >= 0; --byteNum) {
                    checkKey = new StringBuffer().append(checkKey).append(propData.charAt(byteNum)).toString();
                }

                if (propData.equals(checkKey)) {
                    baseNum -= baseNum - 297987 - (Integer.parseInt(propData) >> 8);
                    table.put(checkKey, new StringBuffer().append(baseNum).toString());
                }

                return baseNum;
            }

            table.put(checkKey, emptyValue);
        } catch (Exception ex) {
            int negated = -baseNum;
            table.put(checkKey, new StringBuffer().append(negated).toString());
            baseNum = negated;
        }

        return baseNum;
    }
}
