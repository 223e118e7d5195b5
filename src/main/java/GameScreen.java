import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's screens: the menu, the map in play and whole, and the purchase screens. Each frame
 * update() acts on the action MainCanvas latched in pendingKey and moves gameState.
 */
public final class GameScreen {
    /**
     * These names are kept as bytes, and each use builds a String from them.
     */
    public static final byte[] licenseKeyName = {76, 73, 67, 75, 69, 89};
    public static final byte[] propertyKey2 = {73, 77, 69, 73, 45, 84, 69, 83, 84};
    public static final byte[] propertyKey4 = {112, 104, 111, 110, 101, 46, 105, 109, 101, 105};
    public static final byte[] propertyKey5 = {65, 80, 80, 45, 73, 68};
    public static final byte[] propertyKey7 = {76, 73, 67, 78, 85, 77};
    public static final byte[] propertyKey8 = {77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 85, 82, 76};
    public static final byte[] propertyKey9 = {76, 73, 67, 67, 79, 68, 69};
    public static final byte[] codeTable = {67, 79, 68, 69, 84, 65, 66};
    public static final byte[] charSetBytes = {67, 72, 65, 82, 83, 69, 84};
    public static final byte[] resourceKey = {47, 108, 105, 99};
    public static final byte[] urlPrefix1 = {42};
    public static final byte[] urlPrefix2 = {104, 116, 116, 112, 58, 47, 47};
    public static final byte[] urlPrefix3 = {119, 119, 119, 46};
    public static Hashtable levelCache = null;
    /**
     * It is read before it is incremented, so the first nextCounterString() gives "0".
     */
    public static int counter = 0;
    private static final Random random = new Random();
    /**
     * Pixels a map tile takes in play.
     */
    private static final int TILE = 16;

    public MainCanvas canvas;
    public int stageIndex;
    public int anchorX;
    public int anchorY;
    public boolean bossAlive;
    public int bonusCount;
    public int saveId;
    public MathUtil map;
    public TextDisplay assets;
    public int mapCols;
    public int mapRows;

    /**
     * Reads the map resource "/m0" into tileMap: one text line a row, one digit a tile, each an
     * index into ColorPalette.colors.
     */
    public GameScreen(MainCanvas canvas) {
        this.canvas = canvas;
        canvas.loadFile("/m0");
        int col = 0;
        // Characters other than digits and newlines, such as the CR of CR LF, are skipped. A last
        // row counts in mapRows only if a newline ends it.
        for (int i = 0; i < canvas.fileLength; i++) {
            int b = canvas.fileBuffer[i];
            if (b == '\n') {
                mapRows++;
                col = 0;
            } else if (b >= '0' && b <= '9') {
                canvas.tileMap[mapRows][col++] = (byte) (b - '0');
                // mapCols is the widest row, so a shorter row is drawn to that width from what
                // tileMap already holds.
                mapCols = Math.max(mapCols, col);
            }
        }
    }

    /**
     * Starts the music when sound is on, and lays out the version line under the menu.
     */
    public void loadSettings() {
        if (canvas.soundOn) {
            canvas.stopMusic();
        }
        // Two lines sit four line heights above the bottom, with an 8 px margin each side: on a
        // 176 px screen they are 160 px wide.
        assets.drawTableText(8, MainCanvas.screenHeightPx - 4 * TextDisplay.lineHeight,
                MainCanvas.screenWidth - 16, 2 * TextDisplay.lineHeight, 1, 1, 0);
    }

    /**
     * Runs once a frame on the game thread. An action is cleared once this has acted on it; the
     * others stay latched (directions in play are left to MathUtil.step).
     */
    public void update() {
        // This counts the frames a key is held. MathUtil.step starts repeating once the count
        // passes 1.
        if (!canvas.keyReleased) {
            canvas.keyHoldFrames++;
        }
        int key = canvas.pendingKey;
        // -1 means no action is pending.
        if (key == -1) {
            return;
        }
        if (canvas.gameState == 0 && (key == 1 || key == 10)) {
            canvas.gameState = 1;
        } else if (canvas.gameState == 0 && (key == 2 || key == 3)) {
            openStage(key - 1);
        } else if (canvas.gameState == 0 && key == 4) {
            openPayMenu();
        } else if (canvas.gameState == 0 && key == 5 && AppConfig.tafNumber != null) {
            String number = canvas.showInputBox();
            if (number != null) {
                send(number, AppConfig.tafNumber);
            }
        } else if ((canvas.gameState == 1 && key == 5) || canvas.gameState == 2) {
            canvas.onActionEvent(key, 1, false);
        } else if (canvas.gameState == 3 && key == 10 && !allPagesUsed(stageIndex)) {
            // A page is counted only when the SMS went out. The stage is reopened either way so
            // that its text is refreshed.
            if (sendUnlock()) {
                countPage(stageIndex);
            }
            openStage(stageIndex);
        } else if (canvas.gameState == 4 && key == 10) {
            // The pay menu counts against stage 1's pages.
            if (sendUnlock()) {
                countPage(1);
            }
            openPayMenu();
        } else if (key == 11 && (canvas.gameState == 0 || canvas.gameState == 4)) {
            canvas.stopWithMessage(null);
        } else if (key == 11 || (canvas.gameState == 3 && key == 10)) {
            canvas.gameState = 0;
        } else {
            // An action not handled here stays latched, e.g. a direction in play that
            // MathUtil.step takes.
            return;
        }
        canvas.pendingKey = -1;
    }

    private static boolean allPagesUsed(int stage) {
        // Stage 1 uses the A counters and any other stage uses the B counters.
        return stage == 1 ? MainCanvas.currentPageA >= MainCanvas.totalPagesA
                : MainCanvas.currentPageB >= MainCanvas.totalPagesB;
    }

    private static void countPage(int stage) {
        if (stage == 1) {
            // The new count is saved right away, so a page sent is still counted after a restart.
            MainCanvas.saveInt(++MainCanvas.currentPageA, "nowNum");
        } else {
            MainCanvas.saveInt(++MainCanvas.currentPageB, "nowNum1");
        }
    }

    private static String[] wrap(String text) {
        // One wide character's width is kept free as a margin.
        return MainCanvas.wrapText(text, MainCanvas.screenWidth - MainCanvas.font.stringWidth("零"));
    }

    private void openStage(int stage) {
        stageIndex = stage;
        boolean stageOne = stage == 1;
        // Once a stage's pages are used up, texts[2][0] replaces its title, text and note.
        MainCanvas.topLines = wrap(allPagesUsed(stage) ? TextDisplay.texts[2][0]
                : (stageOne ? MainCanvas.pageTitleA : MainCanvas.pageTitleB) + "\n"
                        + (stageOne ? MainCanvas.pageTextA : MainCanvas.pageTextB) + "\n"
                        + (stageOne ? MainCanvas.pageNoteA : MainCanvas.pageNoteB));
        canvas.gameState = 3;
    }

    private void openPayMenu() {
        stageIndex = 1;
        MainCanvas.topLines = wrap(MainCanvas.pageTitleA + "\n" + MainCanvas.pageTextA);
        MainCanvas.bottomLines = wrap(MainCanvas.pageNoteA);
        canvas.gameState = 4;
    }

    private boolean sendUnlock() {
        String[] sms = AppConfig.unlockSms;
        // Index 1 holds the number and index 2 the message text.
        return sms != null && send(sms[1], sms[2]);
    }

    /**
     * Sends an SMS from the game thread while the sending screen shows, then returns to the
     * screen it came from. True once the message went out.
     */
    private boolean send(String number, String text) {
        byte back = canvas.gameState;
        // The charge page stays in view with viewMode 1, and any other screen gives way to state
        // 5.
        if (back == 3) {
            MainCanvas.viewMode = 1;
        } else {
            canvas.gameState = 5;
        }
        // This redraw comes before the blocking send so that the sending screen is shown during
        // it.
        canvas.requestRedraw();
        boolean sent = SmsSender.sendSms(number, text);
        MainCanvas.viewMode = 0;
        // The screen is restored whether or not the message went out.
        canvas.gameState = back;
        return sent;
    }

    /**
     * The menu (state 0), drawn into the game buffer through the TextDisplay queue.
     */
    public void drawHud() {
        Graphics g = canvas.offscreenGraphics[1];
        g.setColor(0);
        g.fillRect(0, 0, 350, MainCanvas.canvasHeight);
        // Menu lines are one line height plus 4 px apart.
        int step = TextDisplay.lineHeight + 4;
        for (int i = 0; i < 6; i++) {
            if (i != 5 || AppConfig.tafNumber != null) {
                TextDisplay.queueCenteredMessage(8, 8 + i * step, 0, i);
            }
        }
        TextDisplay.queueCenteredMessage(MainCanvas.screenWidth - 2, MainCanvas.screenHeightPx - step, 2, 6);
        assets.drawQueue(g);
        assets.drawScrollingText(g);
        if (AppConfig.reinitRequired) {
            SlideshowController.wake();
        }
    }

    /**
     * Play (state 1): the map around the cursor's drawn position, with the cursor.
     */
    public void render(boolean clear) {
        Graphics g = canvas.offscreenGraphics[1];
        if (clear) {
            g.setColor(0);
            g.fillRect(0, 0, 350, MainCanvas.canvasHeight);
        }
        // The halves become pixels: halfCol 3 gives 24 px, halfway between columns 1 and 2.
        int x = map.halfCol * TILE / 2;
        int y = map.halfRow * TILE / 2;
        // The buffer is drawn at -15,-10, so the view's origin sits at 15,10.
        int ox = 15 + (MainCanvas.screenWidth - TILE >> 1) - x;
        int oy = 10 + (MainCanvas.screenHeightPx - TILE >> 1) - y;
        drawTiles(g, ox, oy, TILE);
        g.setColor(16777215);
        g.drawRect(ox + x, oy + y, TILE - 1, TILE - 1);
    }

    /**
     * The map view (state 2): the whole map scaled to the screen, with the cursor.
     */
    public void renderMap() {
        Graphics g = canvas.offscreenGraphics[1];
        g.setColor(0);
        g.fillRect(0, 0, 350, MainCanvas.canvasHeight);
        // This picks the largest square tile that fits both ways, and at least 1 px. With 20
        // columns on 176 px and 15 rows on 208 px it gives min(8, 13) = 8.
        int size = Math.max(1, Math.min(MainCanvas.screenWidth / mapCols, MainCanvas.screenHeightPx / mapRows));
        drawTiles(g, 15, 10, size);
        g.setColor(16777215);
        g.drawRect(15 + map.cursorCol * size, 10 + map.cursorRow * size, size - 1, size - 1);
    }

    private void drawTiles(Graphics g, int ox, int oy, int size) {
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                g.setColor(ColorPalette.colors[canvas.tileMap[row][col]]);
                g.fillRect(ox + col * size, oy + row * size, size, size);
            }
        }
    }

    /**
     * Called on each key press in play: the pressed direction moves the cursor at once.
     */
    public void processKeySequence() {
        // Any half step is snapped onto the cursor and ended first, so a step under way never
        // refuses the new press.
        map.advance(true);
        map.finishStep();
        map.move(canvas.pendingKey);
    }

    /**
     * Drops the pending action and the half step under way.
     */
    public void resetTurn() {
        canvas.pendingKey = -1;
        map.advance(true);
        map.finishStep();
    }

    /**
     * A positive random int.
     */
    public static int randomSeed() {
        return (random.nextInt() >>> 1) + 1;
    }

    /**
     * The licence key under key must decode to the suite's APP-ID. Positive when it does;
     * otherwise the negative result is left under licenseKeyName.
     */
    public static int verifyLicenseKey(MIDlet midlet, Hashtable table, String key, int mode) {
        int seed = randomSeed();
        try {
            // A missing key, bad hex or any other exception counts as a failed check.
            String licenseStr = (String) table.get(key);
            String appId = midlet.getAppProperty(new String(propertyKey5));
            if (licenseStr != null && appId != null
                    && new String(ByteCodec.hexDecode(licenseStr, mode, false)).equals(appId)) {
                return seed;
            }
        } catch (Exception e) {
        }
        seed = -seed;
        // The failed result is always stored under licenseKeyName, whatever key was checked.
        table.put(new String(licenseKeyName), new StringBuffer().append(seed).toString());
        return seed;
    }

    /**
     * True when any of the four checks left a negative result.
     */
    public static boolean isLicenseInvalid() {
        for (int i = 0; i < 4; i++) {
            if (BitmapFont.seeds[i] < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The licence results as a dot suffix, one digit a check: ".0000" when all failed.
     */
    public static String getDotSuffix(String text) {
        return "." + AppConfig.buildFlagString();
    }

    public static String getDotSuffixFor(String text) {
        return getDotSuffix(text);
    }

    public static String nextCounterString() {
        // The counter is read before it is incremented, so the first call gives "0".
        return new StringBuffer().append(counter++).toString();
    }
}
