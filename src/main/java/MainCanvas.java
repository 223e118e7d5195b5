/*
 * Runs the game's main screen: a separate thread shows splash panels, loads resources while a
 * progress bar fills, builds and links the GameScreen, MathUtil and TextDisplay objects, then runs
 * a frame loop until isRunning is cleared, after which it shuts the MIDlet down. Painting is split
 * by gameState in drawContent. Frames are composed into off-screen buffer 1 and blitted, except
 * for the few static screens drawn directly. Key events become action codes in pendingKey, which
 * the loop and the game logic consume. Screen size, the orientation lock, page counters and fonts
 * sit in static fields shared between the platform's event thread and the loop thread, so several
 * of them are volatile. Single integers persist across runs through saveInt and loadInt.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MainCanvas extends KeypadCanvas implements Runnable, CommandListener {

    /**
     * Condition of the frame loop in run. Clearing it, as stopWithMessage does, ends the loop
     * after the current frame and leads to shutdown.
     */
    public boolean isRunning;
    public boolean needsRedraw;
    public boolean inputLocked;
    public long frameStartTime;
    public long frameEndTime;
    public long frameDuration;
    public long stepStartTime;
    public static int softKeyLeftCode1 = 0;
    public static int softKeyLeftCode2 = 0;
    public static int softKeyRightCode1 = 0;
    public static int softKeyRightCode2 = 0;
    /**
     * Canvas height read once by initLayout; the layout is built from rows 20 pixels tall.
     */
    public static short layoutHeight;
    public static byte rowCount;
    public short[][] rowBuffer;
    public static short viewHeight;
    /**
     * Height of the two 350-pixel-wide off-screen buffers. It is always 20 more than the layout
     * height, which leaves a 10-pixel margin above and below for the vertical shake offset.
     */
    public static int canvasHeight;
    /**
     * Per-paint shift of buffer 1, applied only while scrollEnabled; drawGameScreen sets both back
     * to zero after every paint, so a shift lasts one paint.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Slots 0 and 1 are 350 × canvasHeight and slot 2 is 51 × 51. Slot 1 is the image
     * drawGameScreen blits, and the logo and progress bar are drawn into it.
     */
    public Image[] offscreenImages;
    public Graphics[] offscreenGraphics;
    /**
     * Read from PRODY and clamped by loadConfig into the range productMin..productMax.
     */
    public byte productY;
    public byte productMax;
    public byte productMin;
    /**
     * Volatile because pauseGame, reached from hideNotify on the event thread, may close and null
     * it while the loop thread starts or uses it.
     */
    private volatile SoundPlayer musicPlayer;
    public boolean scrollEnabled;
    public boolean redrawEnabled;
    public boolean showHud;
    public boolean soundOn;
    public boolean vibrateOn;
    public boolean hintOn;
    public boolean dirty;
    public byte stage;
    public byte[] configBytes;
    public byte[] textData;
    public short[] textOffsets;
    public short[] textIndexes;
    public short[] textCounts;
    public byte[][] tileMap;
    public short[][] tileAttrs;
    public int[][][] spriteData;
    public int[][] spriteIndex;
    public byte[][] mapLayerA;
    public byte[][] mapLayerB;
    public byte[] pathBuffer;
    public byte[][] pathRows;
    public byte selectedCol;
    public byte selectedRow;
    public byte[] imageBytes;
    public byte[][] cardBytes;
    public byte[][] actionRows;
    public byte moveDir;
    public short[][] hitBoxes;
    /**
     * Painting mode: -2 blank fill, -1 splash panels, 3 paging screen, 4 pay screen, 5 sending
     * message, and 0, 1 or 2 blit buffer 1. The loop also chooses its per-frame work and pacing
     * from 0, 1 and 2.
     */
    public byte gameState;
    public byte[][] fxBuffers;
    public byte[][] lookupTables;
    public byte[] fileBuffer;
    public int fileLength;
    /**
     * lastInput starts as dirInput ^ 1, so the two differ from the first frame on.
     */
    public byte dirInput;
    public int lastInput;
    public int inputFrames;
    public static short bottomRowY;
    /**
     * Action code from mapKeyToAction (0–9 for the digits, 10 and 11 for the soft keys), or -1
     * when no action is pending.
     */
    public byte pendingKey;
    public boolean keyReleased;
    /**
     * Reset to zero on every mapped key press; handleKeyUp only clears a non-latched action when
     * this is above zero.
     */
    public int keyHoldFrames;
    public byte menuPhase;
    public Image[][] cardImages;
    public short[][] mlRows;
    public short[][] mlCols;
    public byte[][] dataTable;
    public short[][] dataRows;
    public aow2 midlet;
    /**
     * Five progress-bar rectangles drawn one over another; the five arrays are indexed together,
     * and updateProgress rewrites only the widths in slots 2 to 4.
     */
    private int[] barColors;
    private byte[] barOffsetX;
    private byte[] barOffsetY;
    private byte[] barValues;
    private byte[] barHeights;
    private InputStream resourceStream;
    private DataInputStream dataStream;
    /**
     * Number of images per file; loadImages reads up to twice this many records, because each
     * image may be followed by a mask record.
     */
    private byte[] imageCounts;
    public MathUtil mapScene;
    public TextDisplay menuScene;
    public static GameScreen gameLogic;
    /**
     * 0 accepts any shape, 1 expects portrait and 2 expects landscape, as checked by
     * updateOrientation.
     */
    private static volatile int orientation = 0;
    /**
     * While true, the loop thread waits in waitForSplash and drawContent shows only the rotate
     * screen.
     */
    private static volatile boolean orientationLocked = false;
    private static volatile Image splashImage = null;
    private Image overlayImage;
    private int fillColor;
    /**
     * Opened with AppConfig.openUrl after the loop ends, unless AppConfig.savedToken is set.
     */
    private String pendingMessage;
    public static volatile int screenWidth = 0;
    public static volatile int screenHeightPx = 0;
    public long startTime;
    /**
     * gameState of the previous frame. The 3-second stall check in run applies only when this
     * frame and the previous one were both in state 1.
     */
    private byte prevState;
    public static Command leftCommand = null;
    public static Command rightCommand = null;
    private TextBox inputBox;
    private Command okCommand;
    private Command cancelCommand;
    /**
     * 0 while the text box is waiting, 1 after OK with non-blank text, 2 after cancel. Volatile
     * because commandAction writes it on the event thread while showInputBox polls it on another.
     */
    private volatile int inputResult;
    private String inputText;
    private final String[] musicTracks;
    public static String appTag = null;
    /**
     * The A and B fields describe two PageInfo records. Their current page numbers persist in the
     * record stores "nowNum" and "nowNum1", and drawModeScreen picks one set by
     * GameScreen.stageIndex.
     */
    public static PageInfo pageInfoA;
    public static String pageTitleA;
    public static int pageModeA;
    public static int currentPageA;
    public static int totalPagesA;
    public static int itemStartA;
    public static String promptA;
    public static String[] topLines;
    public static String[] bottomLines;
    public static String pageTextA;
    public static String pageNoteA;
    /**
     * In drawModeScreen, 0 draws the page text; any other value draws only the sending message.
     */
    public static int viewMode = 0;
    public static PageInfo pageInfoB;
    public static String pageTitleB;
    public static int pageModeB;
    public static int currentPageB;
    public static int totalPagesB;
    public static int itemStartB;
    public static String pageTextB;
    public static String pageNoteB;
    /**
     * System face, plain style, small size (Font size constant 8). It is used by wrapText for
     * measuring and by every directly drawn screen.
     */
    public static Font font = Font.getFont(0, 0, 8);
    /**
     * paused is set by pauseGame and cleared by the loop in handleResume; hidden tracks whether
     * the canvas is off screen.
     */
    public static boolean paused = false;
    public static boolean hidden = false;
    /**
     * A third of the screen width, unless a configured property gives a positive value, whose
     * third is used instead.
     */
    public static int bannerHeight = 0;
    /**
     * Multiplied by 125 in startGameThread, so it is 250 after one start.
     */
    public static int sleepScale = 2;
    /**
     * initPageState sets slots 0, 2 and 9 to 0, 11 and 10, run updates them once, and
     * initSessionKey increments slot 10 on every call.
     */
    public static final long[] counters = {
        95, 34, -55, 39, 66, 454, 95,
        -54, 565, 454, 0, -546767
    };
    public static Object sessionKey = null;
    public static Object secretBytes = new byte[]{49, 56, 55};
    public static final byte[][] stringTable = {
        new byte[2],
        new byte[]{
            0,
            -69, 84, 72, 65, 78, 75, 32, 89, 79, 85, 32, 70, 79, 82, 32, 80,
            85, 82, 67, 72, 65, 83, 73, 78, 71, 32, 84, 72, 73, 83, 32, 71,
            65, 77, 69, 44, 32, 89, 79, 85, 32, 87, 73, 76, 76, 32, 70, 73,
            78, 68, 32, 65, 32, 68, 79, 87, 78, 76, 79, 65, 68, 32, 76, 73,
            78, 75, 32, 73, 78, 32, 84, 72, 69, 32, 83, 77, 83, 32, 87, 69,
            39, 82, 69, 32, 83, 69, 78, 68, 73, 78, 71, 32, 89, 79, 85, 32,
            78, 79, 87, 46, 32, 80, 76, 69, 65, 83, 69, 44, 32, 85, 78, 73,
            78, 83, 84, 65, 76, 76, 32, 84, 72, 73, 83, 32, 86, 69, 82, 83,
            73, 79, 78, 32, 79, 70, 32, 84, 72, 69, 32, 71, 65, 77, 69, 32,
            66, 69, 70, 79, 82, 69, 32, 68, 79, 87, 78, 76, 79, 65, 68, 73,
            78, 71, 32, 65, 78, 68, 32, 73, 78, 83, 84, 65, 76, 76, 73, 78,
            71, 32, 65, 32, 78, 69, 87, 32, 79, 78, 69, 46
        },
        new byte[]{
            0,
            127, 73, 39, 77, 32, 65, 32, 80, 73, 82, 65, 84, 69, 68, 32, 67,
            79, 80, 89, 44, 32, 73, 32, 87, 79, 78, 39, 84, 32, 87, 79, 82,
            75, 32, 65, 78, 89, 32, 77, 79, 82, 69, 44, 32, 80, 76, 69, 65,
            83, 69, 32, 85, 78, 73, 78, 83, 84, 65, 76, 76, 32, 84, 72, 73,
            83, 32, 86, 69, 82, 83, 73, 79, 78, 32, 65, 78, 68, 32, 66, 85,
            89, 32, 65, 32, 76, 69, 71, 65, 76, 32, 86, 69, 82, 83, 73, 79,
            78, 32, 79, 70, 32, 77, 69, 32, 70, 82, 79, 77, 32, 84, 72, 69,
            32, 65, 78, 68, 82, 79, 73, 68, 32, 77, 65, 82, 75, 69, 84, 46
        },
        new byte[]{0, 2, 79, 75}
    };

    /**
     * Keeps one int in record 1 of the named record store, creating the store when needed. The
     * first save adds the record, which takes id 1 in a store that has never held records; later
     * saves overwrite it. Every error is printed and swallowed, and the store is closed in the
     * finally block.
     */
    public static void saveInt(int value, String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(value);
            byte[] bytes = byteOut.toByteArray();
            // Choosing add or set by the record count keeps the store to one record, the one
            // loadInt reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            byteOut.close();
            dataOut.close();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            AppConfig.closeStore(store);
        }
    }

    /**
     * Opening with create true makes an empty store on the first call, and then defaultValue is
     * returned; any failure also returns defaultValue. For example, initPageState gets 0 for
     * "nowNum" on a first run.
     */
    private static int loadInt(String name, int defaultValue) {
        int value = defaultValue;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                DataInputStream dataIn = new DataInputStream(byteIn);
                value = dataIn.readInt();
                byteIn.close();
                dataIn.close();
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            AppConfig.closeStore(store);
        }
        return value;
    }

    /**
     * Splits text into lines narrower than width pixels in font, also breaking at '\n', and
     * returns them in order; null text gives an empty array. endIndex counts characters from
     * startIndex, and the do-while always takes at least one, so each pass advances. For "ab\ncd"
     * with a wide width, the first segment is "ab\ncd", is cut at the newline to "ab", and the
     * next pass starts at "cd", giving ["ab", "cd"].
     */
    public static String[] wrapText(String text, int width) {
        Vector vector = new Vector();
        if (text != null) {
            boolean flag = false;
            int index = text.length();
            int startIndex = 0;
            int endIndex = 0;
            while (startIndex < index) {
                // Grows the segment one character at a time while the next longer prefix still
                // fits within width.
                do {
                    endIndex++;
                } while (endIndex + startIndex < index
                        && font.substringWidth(text, startIndex, endIndex + 1) < width);
                // Turns the character count into an absolute end index, clamped to the text
                // length.
                if (index - startIndex > endIndex) {
                    endIndex = startIndex + endIndex;
                } else {
                    endIndex = index;
                }
                String line = text.substring(startIndex, endIndex);
                int newlineIdx = line.indexOf('\n');
                if (newlineIdx == -1) {
                    // flag records that this line ended by width rather than by a newline, so an
                    // empty segment right after it is dropped instead of adding a blank line at
                    // the wrap point.
                    flag = true;
                    vector.addElement(line);
                } else {
                    // Moves the end to just past the newline, that is startIndex + newlineIdx + 1,
                    // so the next line starts after it and the newline itself is never output.
                    endIndex = endIndex - (line.length() - newlineIdx) + 1;
                    line = line.substring(0, newlineIdx);
                    if (flag && line.length() == 0) {
                        flag = false;
                    } else {
                        flag = false;
                        vector.addElement(line);
                    }
                }
                startIndex = endIndex;
                endIndex = 0;
            }
        }
        String[] result = new String[vector.size()];
        vector.copyInto(result);
        return result;
    }

    /**
     * Fills the screen black, then returns unless both topLines and bottomLines are set. Top lines
     * are drawn in white from the top. Bottom lines are centred in black on a white panel near the
     * bottom. Two soft-key labels go in the bottom corners, matching the left and right soft keys.
     */
    private static void drawPayMenu(Graphics g) {
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeightPx);
        int y = 0;
        if (topLines == null) {
            return;
        }
        if (bottomLines == null) {
            return;
        }
        g.setColor(255, 255, 255);
        for (int i = 0; i < topLines.length; i++) {
            // Indents each line by half the width of one full-width character.
            g.drawString(topLines[i], font.stringWidth("零") >> 1, 2 + y, 0);
            y += font.getHeight();
        }
        g.setColor(255, 255, 255);
        // The panel starts 75 pixels above the bottom and is 80 tall, so it reaches past the
        // bottom edge; anchor 17 below is HCENTER | TOP.
        g.fillRect(0, screenHeightPx - 75, screenWidth, 80);
        g.setColor(0);
        y = 0;
        for (int i = 0; i < bottomLines.length; i++) {
            g.drawString(bottomLines[i], screenWidth >> 1, screenHeightPx - 70 + y, 17);
            y += font.getHeight();
        }
        g.drawString("付费", 2, screenHeightPx - font.getHeight(), 0);
        g.drawString("退出", screenWidth - font.stringWidth("退出"), screenHeightPx - font.getHeight(), 0);
    }

    /**
     * With viewMode 0, stage index 1 uses the A page counters and 2 uses the B ones. When the
     * current page has reached the total, the lines are drawn from about mid-screen with one
     * soft-key label. Otherwise they are drawn from the top, clipped above the soft-key row, with
     * two labels. Other stage indexes leave just the black fill. Any non-zero viewMode draws the
     * centred sending message instead.
     */
    private static void drawModeScreen(Graphics g) {
        int y = 0;
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeightPx);
        if (topLines == null) {
            return;
        }
        if (viewMode == 0) {
            switch (gameLogic.stageIndex) {
                case 1:
                    g.setColor(255, 255, 255);
                    if (currentPageA >= totalPagesA) {
                        y = 0;
                        for (int i = 0; i < topLines.length; i++) {
                            // Subtraction binds tighter than the shift, so the first line starts
                            // at (screenHeightPx - font height) / 2.
                            g.drawString(topLines[i], font.stringWidth("零") >> 1, (screenHeightPx - font.getHeight() >> 1) + y, 0);
                            y += font.getHeight();
                        }
                        g.drawString("确定", 2, screenHeightPx - font.getHeight(), 0);
                        break;
                    } else {
                        y = 0;
                        // The clip stops long text from overlapping the soft-key labels; the full
                        // clip is restored before the labels are drawn.
                        g.setClip(0, 0, screenWidth, screenHeightPx - font.getHeight() - 2);
                        for (int i = 0; i < topLines.length; i++) {
                            g.drawString(topLines[i], font.stringWidth("零") >> 1, 2 + y, 0);
                            y += font.getHeight();
                        }
                        g.setClip(0, 0, screenWidth, screenHeightPx);
                        g.drawString("点播", 2, screenHeightPx - font.getHeight(), 0);
                        g.drawString("返回", screenWidth - font.stringWidth("返回"), screenHeightPx - font.getHeight(), 0);
                        break;
                    }
                case 2:
                    g.setColor(255, 255, 255);
                    if (currentPageB >= totalPagesB) {
                        y = 0;
                        for (int i = 0; i < topLines.length; i++) {
                            g.drawString(topLines[i], font.stringWidth("零") >> 1, (screenHeightPx - font.getHeight() >> 1) + y, 0);
                            y += font.getHeight();
                        }
                        g.drawString("确定", 2, screenHeightPx - font.getHeight(), 0);
                        break;
                    } else {
                        y = 0;
                        g.setClip(0, 0, screenWidth, screenHeightPx - font.getHeight() - 2);
                        for (int i = 0; i < topLines.length; i++) {
                            g.drawString(topLines[i], font.stringWidth("零") >> 1, 2 + y, 0);
                            y += font.getHeight();
                        }
                        g.setClip(0, 0, screenWidth, screenHeightPx);
                        g.drawString("点播", 2, screenHeightPx - font.getHeight(), 0);
                        g.drawString("返回", screenWidth - font.stringWidth("返回"), screenHeightPx - font.getHeight(), 0);
                    }
                // Case 2 falls through to here, which only breaks.
                default:
                    break;
            }
            return;
        }
        System.out.println("发送中...");
        g.setColor(255, 255, 255);
        g.drawString("发送中...", screenWidth >> 1, screenHeightPx >> 1, 17);
    }

    /**
     * Loads the two page descriptions, derives each total page count and item start, restores the
     * saved page positions, and resets the per-run fields. For mode 1 with count 3: total 4 and
     * item start 1 × 3 = 3. For mode 2 with count 3: total 3 and item start 2 × 3 = 6.
     */
    private void initPageState() {
        pageInfoA = PageInfoLoader.load("146", "001", null, null, "4");
        pageTitleA = pageInfoA.title;
        pageModeA = pageInfoA.mode;
        if (pageModeA == 1) {
            totalPagesA = pageInfoA.count + 1;
            itemStartA = pageModeA * (totalPagesA - 1);
        } else {
            totalPagesA = pageInfoA.count;
            itemStartA = pageModeA * totalPagesA;
        }
        pageTextA = pageInfoA.text;
        pageNoteA = pageInfoA.note;
        currentPageA = loadInt("nowNum", 0);
        System.out.println(new StringBuffer().append("nowNum====").append(currentPageA).toString());
        pageInfoB = PageInfoLoader.load("146", "001", null, null, "2");
        pageTitleB = pageInfoB.title;
        pageModeB = pageInfoB.mode;
        if (pageModeB == 1) {
            totalPagesB = pageInfoB.count + 1;
            itemStartB = pageModeB * (totalPagesB - 1);
        } else {
            totalPagesB = pageInfoB.count;
            itemStartB = pageModeB * totalPagesB;
        }
        pageTextB = pageInfoB.text;
        pageNoteB = pageInfoB.note;
        currentPageB = loadInt("nowNum1", 0);
        System.out.println(new StringBuffer().append("nowNum1====").append(currentPageB).toString());
        isRunning = false;
        needsRedraw = false;
        inputLocked = false;
        frameStartTime = 0L;
        frameEndTime = 0L;
        offsetX = 0;
        offsetY = 0;
        productY = 2;
        scrollEnabled = true;
        redrawEnabled = true;
        showHud = true;
        soundOn = true;
        vibrateOn = true;
        hintOn = true;
        dirty = true;
        stage = 0;
        selectedCol = 0;
        selectedRow = 0;
        moveDir = 0;
        gameState = -2;
        fileLength = 0;
        dirInput = 0;
        // With dirInput 0 this makes lastInput 1.
        lastInput = dirInput ^ 1;
        inputFrames = 0;
        pendingKey = -1;
        keyReleased = true;
        keyHoldFrames = 0;
        menuPhase = 0;
        // Worked through run's one-time update: counters 0, 2 and 9 become 1, 11 − 10 = 1 and 10 +
        // 1 = 11.
        counters[0] = 0L;
        counters[2] = 11L;
        counters[9] = 10L;
    }

    /**
     * Allocates the fixed-size buffers and sets field defaults, then calls initPageState, which
     * reads the record stores. No thread is started here; startGameThread must be called to run
     * the loop.
     */
    public MainCanvas(aow2 midlet) {
        System.currentTimeMillis();
        offscreenImages = new Image[3];
        offscreenGraphics = new Graphics[3];
        musicPlayer = null;
        configBytes = new byte[2];
        tileMap = new byte[128][128];
        tileAttrs = new short[128][128];
        mapLayerA = new byte[5][51];
        imageBytes = new byte[7272];
        cardBytes = new byte[7][50];
        hitBoxes = new short[2][11];
        fxBuffers = new byte[5][19];
        lookupTables = new byte[3][25];
        fileBuffer = new byte[20000];
        // Each slot in these five arrays describes one progress-bar rectangle: colour, x and y
        // offset from (125, bottomRowY), width and height.
        barColors = new int[]{0, 5251341, 16704820, 16033043, 12010496};
        barOffsetX = new byte[]{0, 1, 1, 1, 1};
        barOffsetY = new byte[]{0, 1, 1, 2, 3};
        barValues = new byte[]{100, 98, 0, 0, 0};
        barHeights = new byte[]{5, 3, 1, 1, 1};
        imageCounts = new byte[]{42, 42, 42};
        overlayImage = null;
        fillColor = 0;
        pendingMessage = null;
        startTime = System.currentTimeMillis();
        prevState = -2;
        inputBox = null;
        okCommand = null;
        cancelCommand = null;
        inputResult = 0;
        inputText = null;
        musicTracks = new String[]{"s0"};
        // Full-screen mode is set before run reads getWidth and getHeight, so the sizes used for
        // layout are the full-screen ones.
        setFullScreenMode(true);
        this.midlet = midlet;
        initPageState();
    }

    /**
     * Each call starts a new thread on this canvas and multiplies sleepScale by 125 again.
     */
    public final void startGameThread() {
        Thread thread = new Thread(this);
        thread.setPriority(Thread.MAX_PRIORITY);
        sleepScale *= 125;
        thread.start();
    }

    /**
     * The loop sees isRunning at the top of its next frame; music is closed here at once rather
     * than waiting for shutdown.
     */
    public final void stopWithMessage(String message) {
        isRunning = false;
        pendingMessage = message;
        if (musicPlayer != null) {
            musicPlayer.close();
            musicPlayer = null;
        }
    }

    /**
     * Worked for a 320-pixel height: rowCount = 319 / 20 + 1 = 16, canvasHeight = 340, rowBuffer
     * gets 18 rows, and bottomRowY is 312. run calls this after waitForSplash, so the height is
     * read once the orientation check has passed.
     */
    private void initLayout() {
        layoutHeight = (short) getHeight();
        rowCount = (byte) ((layoutHeight - 1) / 20 + 1);
        viewHeight = layoutHeight;
        canvasHeight = layoutHeight > viewHeight + 20 ? layoutHeight : viewHeight + 20;
        rowBuffer = new short[rowCount + 2][13];
        bottomRowY = (short) (layoutHeight - 8);
        actionRows = new byte[rowCount + 2][14];
    }

    /**
     * Soft-key codes default to -6 and -7 when the properties are absent. PRODY and PRODMAX keep
     * their low 8 bits as a signed byte. For example, PRODY 5 with PRODMAX 2 clamps productY to 2.
     * The orientation is re-checked at the end because ORIENT may have changed.
     */
    private void loadConfig() {
        softKeyLeftCode1 = AppConfig.getIntProperty("LSK1", -6);
        softKeyLeftCode2 = AppConfig.getIntProperty("LSK2", -6);
        softKeyRightCode1 = AppConfig.getIntProperty("RSK1", -7);
        softKeyRightCode2 = AppConfig.getIntProperty("RSK2", -7);
        productY = (byte) (AppConfig.getIntProperty("PRODY", 2) & 0xFF);
        productMax = (byte) (AppConfig.getIntProperty("PRODMAX", 2) & 0xFF);
        productMin = (byte) AppConfig.getIntProperty("PRODMIN", 0);
        if (productY > productMax) {
            productY = productMax;
        } else if (productY < productMin) {
            productY = productMin;
        }
        orientation = AppConfig.getIntProperty("ORIENT", 0);
        updateOrientation();
    }

    private void showSplash() {
        AppConfig.setProperty(new String(GameScreen.codeTable), "-99857");
        BitmapFont.seeds[4] = -9064;
        // Default banner height of a third of the width; the property below replaces it only when
        // positive.
        bannerHeight = screenWidth / 3;
        String key = new String(new byte[]{87, 87, 51});
        if (AppConfig.getIntProperty(key, 0) > 0) {
            bannerHeight = AppConfig.getIntProperty(key, 0) / 3;
        }
        // Shows each of these images that loads, in order; a missing image is skipped along with
        // its colour.
        String[] paths = {"/prov.png", "/prov2.png", "/gg", "/hc"};
        int[] colors = {
            AppConfig.getIntProperty("ProvColor", 16777215),
            AppConfig.getIntProperty("ProvColor2", 16777215),
            16777215, 0
        };
        // -1 makes drawContent use drawLoadingScreen, which paints fillColor and overlayImage.
        gameState = -1;
        int bgColor = fillColor;
        for (int i = 0; i < paths.length; i++) {
            Image img = null;
            overlayImage = null;
            try {
                img = Image.createImage(paths[i]);
            } catch (IOException e) {
            }
            if (img != null) {
                // A negative previous colour skips the fade and shows the new colour for 280 ms
                // instead.
                if (bgColor > -1) {
                    // Fade the background towards the panel's colour in 15 steps.
                    int targetColor = colors[i];
                    int targetR = (targetColor >> 16) & 0xFF;
                    int targetG = (targetColor >> 8) & 0xFF;
                    int targetB = targetColor & 0xFF;
                    int curR = (bgColor >> 16) & 0xFF;
                    int curG = (bgColor >> 8) & 0xFF;
                    int curB = bgColor & 0xFF;
                    // Per-step change for each channel. Fading 0x000000 to 0xFFFFFF gives 255 / 15
                    // = 17, so the last step paints 238; the exact colour is set afterwards,
                    // before the image is shown.
                    int dR = (targetR - curR) / 15;
                    int dG = (targetG - curG) / 15;
                    int dB = (targetB - curB) / 15;
                    for (int step = 0; step < 15; step++) {
                        fillColor = (curR << 16) | (curG << 8) | curB;
                        requestRedraw();
                        AppConfig.sleep(16L);
                        curR += dR;
                        curG += dG;
                        curB += dB;
                    }
                } else {
                    fillColor = colors[i];
                    requestRedraw();
                    AppConfig.sleep(280L);
                }
                overlayImage = img;
                fillColor = colors[i];
                requestRedraw();
                // Each panel stays up for 1.6 seconds, and its colour becomes the start of the
                // next fade.
                AppConfig.sleep(1600L);
                bgColor = fillColor;
            }
        }
        overlayImage = null;
        fillColor = 0;
        requestRedraw();
        AppConfig.gcAndWait();
        BitmapFont.seeds[0] = GameScreen.verifyLicenseKey(midlet, AppConfig.settingsCache, new String(BitmapFont.signatureF), bannerHeight);
    }

    /**
     * Draws into buffer 1, so offscreenGraphics[1] must exist, as run ensures just before the
     * call. The rectangle is black and 350 wide, with the image centred at x 175 (anchor 3 is
     * HCENTER | VCENTER). It also stores the result of validateLicense in slot 1 of
     * BitmapFont.seeds.
     */
    private void drawLogoScreen() {
        BitmapFont.seeds[1] = validateLicense(midlet, AppConfig.settingsCache, new String(BitmapFont.signatureG), bannerHeight);
        try {
            overlayImage = Image.createImage("/l2");
        } catch (IOException e) {
        }
        offscreenGraphics[1].setColor(0);
        offscreenGraphics[1].fillRect(0, 0, 350, canvasHeight);
        if (overlayImage != null) {
            offscreenGraphics[1].drawImage(overlayImage, 175, canvasHeight / 2, 3);
        }
        AppConfig.getBooleanProperty("KPSPLSH", false);
        overlayImage = null;
    }

    /**
     * Draws the five bar rectangles into buffer 1 at x 125 and y bottomRowY, then requests a
     * paint. Slots 0 and 1 keep widths 100 and 98. Slots 2 to 4 take the percent, capped at 98.
     * For 50, three one-pixel rows 50 wide are drawn at y offsets 1, 2 and 3. Nothing is cleared
     * first, so the bar only ever grows.
     */
    private void updateProgress(int percent) {
        if (percent > 98) {
            percent = 98;
        }
        barValues[4] = barValues[3] = barValues[2] = (byte) percent;
        for (int i = 0; i < 5; i++) {
            offscreenGraphics[1].setColor(barColors[i]);
            int barX = 125 + barOffsetX[i];
            int barY = bottomRowY + barOffsetY[i];
            int barW = barValues[i];
            int barH = barHeights[i];
            offscreenGraphics[1].fillRect(barX, barY, barW, barH);
        }
        requestRedraw();
    }

    /**
     * Fills textData from resource "/a" with 139 packed entries whose starts are in textOffsets,
     * then nine groups of 16-bit indexes into textIndexes. Resource "/d" adds three fixed-length
     * entries, 139 to 141. Any failure stops reading silently, leaving later entries unset, and
     * the stream is closed afterwards if still open.
     */
    private void loadTextResources() {
        AppConfig.gcAndWait();
        textData = new byte[5500];
        textOffsets = new short[142];
        textIndexes = new short[1000];
        textCounts = new short[9];
        dataStream = null;
        try {
            dataStream = AppConfig.toDataStream(AppConfig.openResource("/a"));
            if (dataStream != null) {
                textOffsets[0] = 0;
                for (int i = 0; i < 139; i++) {
                    // Lengths are little-endian: bytes 0x10, 0x01 give 0x110 = 272. Each entry
                    // starts where the previous one ended.
                    int lo = dataStream.read() & 0xFF;
                    int len = (dataStream.read() & 0xFF) << 8;
                    len += lo;
                    textOffsets[i + 1] = (short) (textOffsets[i] + len);
                    if (len > 0) {
                        dataStream.readFully(textData, textOffsets[i], len);
                    }
                }
                textData[textOffsets[82] + 1] = 0;
                // textCounts holds prefix sums of the group sizes, so group i starts at
                // textIndexes[textCounts[i]]. Only the first eight sums are stored, as the ninth
                // group needs just its start.
                for (int i = 0; i < 9; i++) {
                    int lo = dataStream.read() & 0xFF;
                    int count = (dataStream.read() & 0xFF) << 8;
                    count += lo;
                    if (i < 8) {
                        textCounts[i + 1] = (short) (textCounts[i] + count);
                    }
                    for (int k = 0; k < count; k++) {
                        int indexLo = dataStream.read() & 0xFF;
                        int indexHi = (dataStream.read() & 0xFF) << 8;
                        textIndexes[textCounts[i] + k] = (short) (indexHi + indexLo);
                    }
                }
                dataStream.close();
            }
            dataStream = AppConfig.toDataStream(AppConfig.openResource("/d"));
            if (dataStream != null) {
                int i;
                // Skips a 4-byte header before the three entries.
                for (i = 0; i < 4; i++) {
                    dataStream.read();
                }
                for (i = 139; i < 142; i++) {
                    // Entries 139, 140 and 141 take 33, 32 and 95 bytes. Each start is 10 bytes
                    // past the previous end, for example entry 140 starts 43 bytes after 139.
                    int len = 33;
                    switch (i) {
                        case 140:
                            len = 32;
                            break;
                        case 141:
                            len = 95;
                    }
                    if (i < 141) {
                        textOffsets[i + 1] = (short) (textOffsets[i] + len + 10);
                    }
                    if (len > 0) {
                        dataStream.readFully(textData, textOffsets[i], len);
                    }
                }
                dataStream.close();
            }
            dataStream = null;
        } catch (Throwable e) {
        }
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = null;
        }
        AppConfig.gcAndWait();
    }

    /**
     * Copies the whole resource, one byte at a time, into fileBuffer and sets fileLength to the
     * byte count. Reading stops at the 20000-byte buffer end, where the index exception is caught,
     * leaving fileLength at 20000. When openResource returns null, fileLength keeps its previous
     * value.
     */
    public final void loadFile(String path) {
        AppConfig.gcAndWait();
        resourceStream = null;
        try {
            resourceStream = AppConfig.openResource(path);
            if (resourceStream != null) {
                try {
                    fileLength = 0;
                    int read;
                    while ((read = resourceStream.read()) != -1) {
                        fileBuffer[fileLength] = (byte) read;
                        fileLength++;
                    }
                } catch (Exception e) {
                }
                resourceStream.close();
            }
            resourceStream = null;
        } catch (IOException e) {
        }
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
        AppConfig.gcAndWait();
    }

    /**
     * Sets the cross references among the three scene objects; run calls it only after all three
     * are constructed.
     */
    private void linkScenes() {
        gameLogic.map = mapScene;
        gameLogic.assets = menuScene;
        mapScene.screen = gameLogic;
    }

    /**
     * Blocks the calling thread while the orientation is wrong, loading the rotate image on first
     * need and repainting every 50 ms. Keys pressed meanwhile are discarded, so none act once the
     * screen is usable. sizeChanged on the event thread clears the lock.
     */
    private void waitForSplash() {
        while (orientationLocked) {
            if (splashImage == null) {
                try {
                    splashImage = Image.createImage("/wd");
                } catch (IOException e) {
                }
            }
            requestRedraw();
            AppConfig.sleep(50L);
            pendingKey = -1;
        }
    }

    public final void run() {
        Thread.yield();
        // Repaints every 15 ms until the MIDlet has made this canvas current, so later size reads
        // come from the shown canvas.
        do {
            requestRedraw();
            AppConfig.sleep(15L);
        } while (midlet.display.getCurrent() != this);
        try {
            // Without these properties the thread ends with a RuntimeException before any setup.
            AppConfig.loadProperties("/sn8p", true, "SO");
        } catch (IOException e) {
            throw new RuntimeException("stm init er!");
        }
        if (!Display.getDisplay(midlet).equals(AppConfig.settingsCache)) {
            AppConfig.setProperty(new String(GameScreen.charSetBytes), new StringBuffer().append(-GameScreen.randomSeed()).toString());
        }
        // Reads the real size once and sets the orientation lock before the splash panels are
        // shown.
        sizeChanged(getWidth(), getHeight());
        showSplash();
        AppConfig.gcAndWait();
        waitForSplash();
        initLayout();
        counters[0] += 1L;
        counters[2] -= counters[9];
        counters[9] += counters[0];
        pendingKey = -1;
        try {
            // Buffers are 350 wide and blitted at (-15, -10), so their left 15 columns and top 10
            // rows act as margin for the shake offsets.
            offscreenImages[1] = Image.createImage(350, canvasHeight);
            offscreenGraphics[1] = offscreenImages[1].getGraphics();
            drawLogoScreen();
            gameState = 0;
            AppConfig.gcAndWait();
            updateProgress(5);
            offscreenImages[0] = Image.createImage(350, canvasHeight);
            offscreenGraphics[0] = offscreenImages[0].getGraphics();
            offscreenImages[2] = Image.createImage(51, 51);
            offscreenGraphics[2] = offscreenImages[2].getGraphics();
            AppConfig.loadDeviceSettings();
            // The soft keys and orientation are settings, so they are read once those are loaded.
            loadConfig();
            updateProgress(12);
            loadButtonImages();
            updateProgress(15);
            AppConfig.gcAndWait();
            loadAllResources();
            updateProgress(50);
            mapLayerB = new byte[128][128];
            pathBuffer = new byte[90];
            pathRows = new byte[7][90];
            // stage is 0 after initPageState, so this allocation happens on a normal start.
            if (stage < 2) {
                spriteData = new int[2][4][128];
            }
            AppConfig.updateVersion();
            updateProgress(55);
            AppConfig.loadSettings();
            if (AppConfig.reinitRequired) {
                String url = AppConfig.getProperty("SSADURL");
                // The port and product ids are parsed with Integer.parseInt; a bad value throws to
                // the outer catch, which skips straight to shutdown, as does any other exception
                // during setup or in the loop.
                SlideshowController.configure(url, "aow2sad", screenWidth, screenHeightPx,
                    Integer.parseInt(AppConfig.portId),
                    Integer.parseInt(AppConfig.prodId), 0, 0);
                AppConfig.gcAndWait();
                AppConfig.sleep(50L);
            }
            updateProgress(60);
            loadTextResources();
            updateProgress(65);
            gameLogic = new GameScreen(this);
            updateProgress(70);
            mapScene = new MathUtil(this);
            updateProgress(75);
            menuScene = new TextDisplay(this);
            updateProgress(80);
            // With ready false, startMusic creates the player without playing; stopMusic later
            // sets ready and starts playback.
            SoundPlayer.ready = false;
            startMusic();
            updateProgress(85);
            linkScenes();
            updateProgress(90);
            gameLogic.loadSettings();
            updateProgress(100);
            AppConfig.gcAndWait();
            isRunning = true;
            overlayImage = null;
            AppConfig.gcAndWait();
            AppConfig.sleep(100L);
            pendingKey = -1;
            frameStartTime = System.currentTimeMillis();
            // Each frame waits out a wrong orientation, handles a pending resume, copies the map
            // cursor, updates the game logic, draws according to gameState, and then sleeps to
            // hold the frame rate.
            while (isRunning) {
                waitForSplash();
                // Passes half of the frame's start time in milliseconds to the map.
                mapScene.frameTime = frameStartTime >> 1;
                handleResume();
                selectedCol = mapScene.cursorCol;
                selectedRow = mapScene.cursorRow;
                gameLogic.update();
                switch (gameState) {
                    case 0:
                        gameLogic.drawHud();
                        break;
                    case 1:
                        try {
                            mapScene.step();
                            gameLogic.render(true);
                        } catch (Exception e) {
                        }
                        break;
                    case 2:
                        gameLogic.renderMap();
                        break;
                }
                requestRedraw();
                frameEndTime = System.currentTimeMillis();
                frameDuration = frameEndTime - frameStartTime;
                // In state 1 with scrolling on, the frame becomes two 50 ms halves: the map
                // advances and is redrawn between them. Otherwise the frame is padded to 100 ms,
                // so 30 ms of work gives a 70 ms sleep.
                if (scrollEnabled && gameState == 1) {
                    // Split the frame into two half steps with a redraw in between.
                    long sleepTime = 50L - frameDuration;
                    AppConfig.sleep(sleepTime);
                    stepStartTime = System.currentTimeMillis();
                    mapScene.advance(false);
                    mapScene.finishStep();
                    gameLogic.render(true);
                    requestRedraw();
                    sleepTime = 50L - (System.currentTimeMillis() - stepStartTime);
                    AppConfig.sleep(sleepTime);
                } else {
                    long sleepTime = 100L - frameDuration;
                    AppConfig.sleep(sleepTime);
                }
                // A frame that stayed in state 1 but took over 3 seconds from its start, such as
                // one that waited out a pause or rotation, resets the turn.
                if (gameState == 1 && prevState == 1 && System.currentTimeMillis() - frameStartTime > 3000L) {
                    gameLogic.resetTurn();
                }
                frameStartTime = System.currentTimeMillis();
                prevState = gameState;
            }
        } catch (Exception e) {
        }
        // Shutdown: close the music, open the saved token or pending message if any, optionally
        // wait 3 seconds, then release and destroy the MIDlet.
        if (musicPlayer != null) {
            musicPlayer.close();
            musicPlayer = null;
        }
        if (AppConfig.savedToken != null) {
            AppConfig.openUrl(AppConfig.savedToken);
        } else if (pendingMessage != null) {
            AppConfig.openUrl(pendingMessage);
        }
        if (AppConfig.sendOnStart) {
            AppConfig.sleep(3000L);
        }
        AppConfig.releaseMidlet();
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    /**
     * The order matters: state -2, used while the input box is shown, comes before the rotate
     * screen, and the rotate screen comes before every other state. Unlisted states, that is 0, 1
     * and 2, blit buffer 1.
     */
    public final void drawContent(Graphics g) {
        if (gameState == -2) {
            drawBlankScreen(g);
            return;
        }
        if (orientationLocked) {
            drawSplashScreen(g);
            return;
        }
        if (gameState == -1) {
            drawLoadingScreen(g);
            return;
        }
        if (gameState == 3) {
            drawModeScreen(g);
            return;
        }
        if (gameState == 4) {
            drawPayMenu(g);
            return;
        }
        if (gameState == 5) {
            g.setFont(font);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeightPx);
            g.setColor(255, 255, 255);
            g.drawString("发送中...", screenWidth >> 1, screenHeightPx >> 1, 17);
            return;
        }
        drawGameScreen(g);
    }

    /**
     * Any exception is swallowed, so painting this state never fails.
     */
    private final void drawBlankScreen(Graphics g) {
        try {
            int w = getWidth();
            int h = getHeight();
            g.setClip(0, 0, w * 2, h * 2);
            g.setColor(fillColor);
            g.fillRect(0, 0, w * 2, h * 2);
        } catch (Throwable ex) {
        }
    }

    /**
     * Black screen with the rotate image centred once waitForSplash has loaded it.
     */
    private static void drawSplashScreen(Graphics g) {
        try {
            int w = screenWidth;
            int h = screenHeightPx;
            g.setColor(0);
            g.setClip(0, 0, w, h);
            g.fillRect(0, 0, w, h);
            if (splashImage == null) {
                return;
            }
            g.drawImage(splashImage, w >> 1, h >> 1, 3);
        } catch (Throwable ex) {
        }
    }

    private final void drawLoadingScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeightPx);
        // A negative fillColor leaves the surface unpainted except for the image.
        if (fillColor > -1) {
            g.setColor(fillColor);
            g.fillRect(0, 0, screenWidth, screenHeightPx);
        }
        if (overlayImage != null) {
            g.drawImage(overlayImage, screenWidth >> 1, screenHeightPx >> 1, 3);
        }
    }

    private final void drawGameScreen(Graphics g) {
        if (scrollEnabled) {
            g.drawImage(offscreenImages[1], -15 + offsetX, -10 + offsetY, 0);
        } else {
            g.drawImage(offscreenImages[1], -15, -10, 0);
        }
        // The slideshow is painted over the frame only in state 0 and only when
        // AppConfig.reinitRequired is set.
        if (gameState == 0 && AppConfig.reinitRequired) {
            SlideshowController.paint(g);
        }
        offsetX = offsetY = 0;
    }

    public final void onKeyDown(int keyCode) {
        handleKeyDown(keyCode);
    }

    /**
     * In state 1 the game logic sees the new action before anything else, even -1. Actions 1, 3,
     * 5, 7 and 9 in state 1 move menuPhase from 0 to 3, or to 4 from any other phase. An unmapped
     * key restores the previous action, so it cannot cancel one still held.
     */
    private void handleKeyDown(int keyCode) {
        byte prevKey = pendingKey;
        pendingKey = mapKeyToAction(keyCode);
        if (gameState == 1) {
            gameLogic.processKeySequence();
        }
        if (pendingKey == 5 || pendingKey == 1 || pendingKey == 3 || pendingKey == 7 || pendingKey == 9) {
            if (gameState == 1) {
                if (menuPhase == 0) {
                    menuPhase = 3;
                } else {
                    menuPhase = 4;
                }
            }
        }
        if (pendingKey != -1) {
            keyReleased = false;
            keyHoldFrames = 0;
            return;
        }
        pendingKey = prevKey;
    }

    public final void onKeyUp(int keyCode) {
        handleKeyUp(keyCode);
    }

    /**
     * Only a release of the key that produced the pending action has any effect.
     */
    private void handleKeyUp(int keyCode) {
        if (pendingKey != mapKeyToAction(keyCode)) {
            return;
        }
        keyReleased = true;
        // Bit mask of actions that stay latched after release.
        if (keyHoldFrames > 0 && pendingKey != -1 && (0xEAA & (1 << pendingKey)) == 0) {
            // 0xEAA has bits 1, 3, 5, 7, 9, 10 and 11 set, so only actions 0, 2, 4, 6 and 8 are
            // cleared here. For example, releasing 2 after three held frames gives -1, while 5
            // stays pending. A tap released before any frame was counted keeps even a non-latched
            // action, so it still registers.
            pendingKey = -1;
        }
    }

    /**
     * Soft keys are checked first, then the digit keys, then the game actions on the keypad
     * layout: FIRE 5, UP 2, DOWN 8, LEFT 4, RIGHT 6. Anything else, or a code getGameAction
     * rejects, gives -1.
     */
    private byte mapKeyToAction(int keyCode) {
        byte result = -1;
        if (keyCode == softKeyLeftCode1 || keyCode == softKeyLeftCode2) {
            result = 10;
        } else if (keyCode == softKeyRightCode1 || keyCode == softKeyRightCode2) {
            result = 11;
        } else {
            switch (keyCode) {
                case KEY_NUM0:
                    result = 0;
                    break;
                case KEY_NUM1:
                    result = 1;
                    break;
                case KEY_NUM2:
                    result = 2;
                    break;
                case KEY_NUM3:
                    result = 3;
                    break;
                case KEY_NUM4:
                    result = 4;
                    break;
                case KEY_NUM5:
                    result = 5;
                    break;
                case KEY_NUM6:
                    result = 6;
                    break;
                case KEY_NUM7:
                    result = 7;
                    break;
                case KEY_NUM8:
                    result = 8;
                    break;
                case KEY_NUM9:
                    result = 9;
            }
            if (result == -1) {
                try {
                    int gameAction = getGameAction(keyCode);
                    if (gameAction == FIRE) {
                        result = 5;
                    } else if (gameAction == UP) {
                        result = 2;
                    } else if (gameAction == DOWN) {
                        result = 8;
                    } else if (gameAction == LEFT) {
                        result = 4;
                    } else if (gameAction == RIGHT) {
                        result = 6;
                    }
                } catch (Exception e) {
                    result = -1;
                }
            }
        }
        return result;
    }

    /**
     * Loads images, fonts, map tables and sprite tables in that order, with a garbage collection
     * and a progress step after each. The property-name list is built only once.
     */
    private void loadAllResources() {
        loadImages();
        AppConfig.gcAndWait();
        updateProgress(25);
        setupTextColors();
        AppConfig.gcAndWait();
        updateProgress(35);
        if (MathUtil.propertyNames == null) {
            MathUtil.propertyNames = new String[]{
                new String(GameScreen.licenseKeyName),
                new String(GameScreen.propertyKey4),
                new String(GameScreen.propertyKey7),
                new String(GameScreen.propertyKey8),
                new String(GameScreen.codeTable),
                new String(GameScreen.charSetBytes)
            };
        }
        loadMapData();
        AppConfig.gcAndWait();
        updateProgress(40);
        loadSpriteData();
        AppConfig.gcAndWait();
        updateProgress(45);
    }

    /**
     * Loads no images. It stores the result of TextDisplay.checkLicense in slot 2 of
     * BitmapFont.seeds.
     */
    private void loadButtonImages() {
        BitmapFont.seeds[2] = TextDisplay.checkLicense(midlet, AppConfig.settingsCache, new String(BitmapFont.signatureH), bannerHeight);
    }

    /**
     * OK with blank or all-space text leaves inputResult at 0, so the box stays up. Cancel sets 2
     * with null text. The screen's own commands are replayed as presses of the first configured
     * soft keys.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (d == inputBox) {
            if (cmd == okCommand) {
                inputText = inputBox.getString().trim();
                if (inputText.length() > 0) {
                    inputResult = 1;
                }
            } else if (cmd == cancelCommand) {
                inputText = null;
                inputResult = 2;
            }
        } else if (cmd == leftCommand) {
            keyPressed(softKeyLeftCode1);
        } else if (cmd == rightCommand) {
            keyPressed(softKeyRightCode1);
        }
    }

    /**
     * Creates one font per TextDisplay.fonts slot from "/f0", "/f1" and so on. With system fonts,
     * every baseline moves up 7 pixels for line heights over 18, otherwise 5, and slots 0 to 3 get
     * fixed colours, so at least four slots are needed. Otherwise only slots 0 and 1 move up, 1 or
     * 3 pixels.
     */
    private static void setupTextColors() {
        for (int i = 0; i < TextDisplay.fonts.length; i++) {
            TextDisplay.fonts[i] = BitmapFont.createFont("/f" + i, 0, 2);
        }
        int extra;
        if (BitmapFont.useSystemFont) {
            extra = TextDisplay.fonts[0].getLineHeight() > 18 ? 7 : 5;
            for (int i = 0; i < TextDisplay.fonts.length; i++) {
                TextDisplay.fonts[i].baselineOffset = -extra;
            }
            TextDisplay.fonts[0].color = 12845055;
            TextDisplay.fonts[1].color = 16766251;
            TextDisplay.fonts[2].color = 51677;
            TextDisplay.fonts[3].color = 16766251;
        } else {
            extra = TextDisplay.fonts[0].getLineHeight() > 18 ? 1 : 3;
            TextDisplay.fonts[0].baselineOffset = -extra;
            TextDisplay.fonts[1].baselineOffset = -extra;
        }
    }

    /**
     * Reads records from "/i0", each with a 3-byte big-endian length, stopping at a first byte of
     * 255 or after twice the image count. Even records become cardImages[0][index / 2]. Each odd
     * record is a mask merged into that same image. A record that fails to decode is skipped, and
     * loading goes on.
     */
    private void loadImages() {
        int index = 0;
        byte count = imageCounts[0];
        cardImages = new Image[1][count];
        int[] buf32 = new int[17415];
        byte[] buf8 = new byte[17415];
        byte[] buf = new byte[33000];
        for (int fileIndex = 0; fileIndex < 1; fileIndex++) {
            DataInputStream input = null;
            try {
                input = AppConfig.toDataStream(AppConfig.openResource("/i" + fileIndex));
                for (int i = 0; i < count * 2; i++) {
                    if (index == count) {
                        // Reached once, when half the records have been read.
                        updateProgress(20);
                    }
                    int header = input.readByte() & 255;
                    if (header == 255) {
                        break;
                    }
                    // Bytes 0x00, 0x01, 0x20 give a length of 288. Records are limited by the
                    // 33000-byte buffer, and images by the 17415-pixel buffers.
                    int length = header << 16;
                    length |= (input.readByte() & 255) << 8;
                    if ((length |= input.readByte() & 255) > 0) {
                        input.readFully(buf, 0, length);
                    }
                    try {
                        if (length > 0) {
                            if ((index & 1) != 0) {
                                // Odd entries are masks: their low colour byte becomes the alpha of the previous image.
                                Image tempImg = Image.createImage(buf, 0, length);
                                int imgWidth = cardImages[0][index >> 1].getWidth();
                                int imgHeight = cardImages[0][index >> 1].getHeight();
                                tempImg.getRGB(buf32, 0, imgWidth, 0, 0, imgWidth, imgHeight);
                                int k = 0;
                                while (k < imgWidth * imgHeight) {
                                    buf8[k] = (byte) buf32[k];
                                    k++;
                                }
                                cardImages[0][index >> 1].getRGB(buf32, 0, imgWidth, 0, 0, imgWidth, imgHeight);
                                k = 0;
                                while (k < imgWidth * imgHeight) {
                                    // Keeps the image's RGB bits and takes alpha from the mask's
                                    // low colour byte; a mask pixel 0xFF8040 gives alpha 0x40.
                                    buf32[k] = buf8[k] << 24 | buf32[k] & 16777215;
                                    k++;
                                }
                                // The pixels are already copied out, so the old image is dropped
                                // and memory collected before the new RGB image is made.
                                cardImages[0][index >> 1] = null;
                                System.gc();
                                AppConfig.sleep(20L);
                                cardImages[0][index >> 1] = Image.createRGBImage(buf32, imgWidth, imgHeight, true);
                            } else {
                                cardImages[0][index >> 1] = Image.createImage(buf, 0, length);
                            }
                        }
                    } catch (Exception e) {
                    }
                    System.gc();
                    Thread.yield();
                    index++;
                }
                AppConfig.gcAndWait();
            } catch (Exception e) {
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                    }
                }
            }
            System.gc();
        }
    }

    /**
     * "/d0" holds 26 byte arrays and then 18 short arrays, each preceded by a big-endian 16-bit
     * count. A read failure stops there and leaves the remaining slots null.
     */
    private void loadMapData() {
        DataInputStream input = null;
        try {
            input = AppConfig.toDataStream(AppConfig.openResource("/d0"));
            dataTable = new byte[26][];
            dataRows = new short[18][];
            int i = 0;
            while (i < 26) {
                short count = input.readShort();
                dataTable[i] = new byte[count];
                int j = 0;
                while (j < count) {
                    dataTable[i][j] = input.readByte();
                    j++;
                }
                i++;
            }
            i = 0;
            while (i < 18) {
                short count = input.readShort();
                dataRows[i] = new short[count];
                int j = 0;
                while (j < count) {
                    dataRows[i][j] = input.readShort();
                    j++;
                }
                i++;
            }
            Thread.yield();
        } catch (Exception ex) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * "/ml" starts with a one-byte entry count. Each entry is a 16-bit length with that many
     * shorts, followed by exactly 30 shorts stored in mlCols. Errors leave the arrays partly
     * filled.
     */
    private void loadSpriteData() {
        DataInputStream input = null;
        try {
            input = AppConfig.toDataStream(AppConfig.openResource("/ml"));
            byte count = input.readByte();
            mlRows = new short[count][];
            mlCols = new short[count][30];
            for (int i = 0; i < count; i++) {
                short rowLen = input.readShort();
                mlRows[i] = new short[rowLen];
                for (int j = 0; j < rowLen; j++) {
                    mlRows[i][j] = input.readShort();
                }
                for (int k = 0; k < 30; k++) {
                    mlCols[i][k] = input.readShort();
                }
            }
        } catch (Exception e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        AppConfig.gcAndWait();
    }

    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
        resumeGame();
    }

    /**
     * Acts only once until the loop handles it: music is released at once, and paused is left set
     * for handleResume.
     */
    public final void pauseGame() {
        if (paused || hidden) {
            return;
        }
        hidden = true;
        releaseMusic();
        pendingKey = -1;
        paused = true;
    }

    /**
     * Clears only hidden; paused stays set, so the loop still runs its resume steps in
     * handleResume.
     */
    public final void resumeGame() {
        pendingKey = -1;
        hidden = false;
    }

    /**
     * Marks music as ready and starts it, creating the player if needed.
     */
    public final void stopMusic() {
        SoundPlayer.ready = true;
        startMusic();
    }

    public final void pauseMusic() {
        if (musicPlayer != null) {
            musicPlayer.stopPlayback();
        }
    }

    /**
     * Creates the player once, from musicTracks, SMTYPE, SMPRIOR and SMLEVEL; a negative or
     * missing level keeps the player's default volume. Playback starts only when SoundPlayer.ready
     * is set and the player is not finished. Every exception is swallowed.
     */
    public final void startMusic() {
        try {
            if (musicPlayer == null) {
                musicPlayer = new SoundPlayer(musicTracks, AppConfig.getIntProperty("SMTYPE", 0));
                Thread.yield();
                musicPlayer.setThreadPriority(AppConfig.getProperty("SMPRIOR"));
                AppConfig.sleep(20L);
                int vol = AppConfig.getIntProperty("SMLEVEL", -1);
                if (vol > -1) {
                    musicPlayer.setVolume(vol);
                }
            }
            if (SoundPlayer.ready && !musicPlayer.isFinished()) {
                musicPlayer.play(0, -1);
            }
        } catch (Exception e) {
        }
    }

    public final void releaseMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.close();
                musicPlayer = null;
                AppConfig.gcAndWait();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs on the loop thread: resets the turn and drops the music, waits until the canvas is
     * shown again, then waits 300 ms more. Music is restarted only if no new pause came in that
     * time, and keys pressed during the pause are discarded.
     */
    private void handleResume() {
        if (paused) {
            paused = false;
            gameLogic.resetTurn();
            releaseMusic();
            while (hidden) {
                AppConfig.sleep(30L);
            }
            AppConfig.sleep(300L);
            if (!paused) {
                startMusic();
            }
            pendingKey = -1;
        }
    }

    /**
     * Touch input is ignored; these three handlers do nothing.
     */
    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * Called by the platform on resize and once by run. It updates the shared size before
     * re-evaluating the orientation lock.
     */
    public final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeightPx = h;
        updateOrientation();
    }

    private static final void updateOrientation() {
        // Mode 1 expects portrait, mode 2 landscape; otherwise the rotate screen is shown.
        if ((orientation == 1 && screenWidth > screenHeightPx)
                || (orientation == 2 && screenHeightPx > screenWidth)) {
            // For example, mode 1 on a 320 × 240 screen locks, while mode 0 never does.
            orientationLocked = true;
        } else {
            orientationLocked = false;
        }
    }

    /**
     * Shows a 12-character phone-number text box and blocks, polling every 30 ms, until
     * commandAction sets a result. It then restores the canvas and the previous gameState and
     * returns the trimmed text, or null after cancel. State -2 makes the canvas paint blank
     * meanwhile. It must not run on the event thread, which has to deliver the command.
     */
    public final String showInputBox() {
        inputResult = 0;
        inputBox = new TextBox(
                TextDisplay.texts[3][4], "", 12, TextField.PHONENUMBER);
        okCommand = new Command(
                TextDisplay.texts[3][2], Command.OK, 1);
        cancelCommand = new Command(
                TextDisplay.texts[3][3], Command.CANCEL, 2);
        inputBox.addCommand(okCommand);
        inputBox.addCommand(cancelCommand);
        inputBox.setCommandListener(this);
        byte prevState = gameState;
        gameState = -2;
        midlet.display.setCurrent(inputBox);
        while (inputResult == 0) {
            AppConfig.sleep(30L);
        }
        midlet.display.setCurrent(this);
        inputBox = null;
        cancelCommand = null;
        okCommand = null;
        AppConfig.gcAndWait();
        gameState = prevState;
        return inputText;
    }

    /**
     * Starts from a seed from GameScreen.randomSeed. When AppConfig.settingsCache has no entry
     * under key, the seed is negated, stored in hashtable under the name from propertyKey4 and
     * returned; otherwise the seed is returned unchanged.
     */
    private static int validateLicense(MIDlet midlet, Hashtable hashtable, String key, int mode) {
        int seed = GameScreen.randomSeed();
        boolean valid = false;
        try {
            String dynamicImei = System.getProperty(new String(GameScreen.propertyKey4));
            String staticAppId = midlet.getAppProperty(new String(GameScreen.propertyKey5));
            if (dynamicImei == null) {
                dynamicImei = staticAppId;
            }
            String licenseStr = (String) AppConfig.settingsCache.get(key);
            if (licenseStr == null) {
                seed = -seed;
                hashtable.put(new String(GameScreen.propertyKey4), new StringBuffer().append(seed).toString());
                return seed;
            }
            if (licenseStr != null) {
                return seed;
            }
            String validList = new String(ByteCodec.hexDecode(licenseStr, mode, false));
            String[] validImeis = AppConfig.split(validList, '@');
            for (int i = 0; i < validImeis.length - 1; i++) {
                if (dynamicImei.startsWith(validImeis[i])) {
                    valid = true;
                    break;
                }
            }
            if (!valid) {
                for (int i = 0; i < validImeis.length; i++) {
                    if (validImeis[i].equals(dynamicImei)) {
                        valid = true;
                        break;
                    }
                }
            }
            if (valid) {
                seed = valid ? -seed : seed;
                hashtable.put(new String(GameScreen.propertyKey4), new StringBuffer().append(seed).toString());
            }
            if (dynamicImei.equals(midlet.getAppProperty(new String(GameScreen.propertyKey2)))) {
                seed = GameScreen.randomSeed();
            } else {
                hashtable.put(staticAppId, new StringBuffer().append(seed).toString());
            }
        } catch (Exception e) {
        }
        return seed;
    }

    /**
     * The first call takes the first value of responseTable as sessionKey; an empty table throws a
     * RuntimeException instead. It then waits in 40 ms steps until AppConfig.settingsCache is set.
     * Every call stores counters[10], after incrementing it, under sessionKey.
     */
    public static boolean initSessionKey(Object responseTable) {
        if (sessionKey == null) {
            try {
                sessionKey = ((Hashtable) responseTable).elements().nextElement();
            } catch (NoSuchElementException ex) {
                throw new RuntimeException(new StringBuffer().append(ex).append(" ").append(GameScreen.nextCounterString()).toString());
            }
            while (AppConfig.settingsCache == null) {
                AppConfig.sleep(40L);
            }
        }
        ((Hashtable) responseTable).put(sessionKey, new Long(counters[10] += 1L));
        if (responseTable == null && sessionKey == null) {
            return true;
        }
        return false;
    }

    /**
     * With secondPass false this calls itself once with secondPass true. The action is handled
     * only when it is non-zero and the second argument is positive.
     */
    public final void onActionEvent(int action, int isHighlighted, boolean secondPass) {
        if (!secondPass) {
            onActionEvent(action, isHighlighted, true);
        } else if (action != 0 && isHighlighted > 0) {
            // handleAction takes no arguments, so action and isHighlighted only decide whether it
            // runs.
            MathUtil.handleAction();
        }
    }
}
