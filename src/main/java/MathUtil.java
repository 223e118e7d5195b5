/**
 * The map scene in play: a cursor on MainCanvas.tileMap and its drawn position, which follows a
 * move in two half steps, one a redraw.
 */
public final class MathUtil {
    public static String[] propertyNames = null;
    public GameScreen screen;
    public long frameTime;
    public byte cursorCol;
    public byte cursorRow;
    /**
     * The cursor's drawn position, in half tiles.
     */
    public int halfCol;
    public int halfRow;
    private boolean stepping;
    private final MainCanvas canvas;

    public MathUtil(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * A direction tapped was already acted on at its press and is dropped; one held repeats
     * from its second frame on.
     */
    public void step() {
        int key = canvas.pendingKey;
        if (key == 2 || key == 4 || key == 6 || key == 8) {
            // A released direction is dropped, since processKeySequence already moved on its
            // press.
            if (canvas.keyReleased) {
                canvas.pendingKey = -1;
            } else if (canvas.keyHoldFrames > 1) {
                move(key);
            }
        }
    }

    /**
     * Moves the cursor one tile on 2/4/6/8 within the map, taking the first half step. A step
     * under way takes no new move.
     */
    public void move(int key) {
        int dc = key == 4 ? -1 : key == 6 ? 1 : 0;
        int dr = key == 2 ? -1 : key == 8 ? 1 : 0;
        int col = cursorCol + dc;
        int row = cursorRow + dr;
        // dc == dr is true only when neither is set, so other keys are refused. The bounds keep
        // the cursor on the map.
        if (stepping || dc == dr || col < 0 || row < 0 || col >= screen.mapCols || row >= screen.mapRows) {
            return;
        }
        // The cursor is a byte, so positions above 127 wrap.
        cursorCol = (byte) col;
        cursorRow = (byte) row;
        stepping = true;
        advance(false);
    }

    /**
     * Moves the drawn position half a tile toward the cursor, or onto it when whole.
     */
    public void advance(boolean whole) {
        // sign moves one half tile at a time. Moving from column 2 to 3 takes halfCol 4 to 5 on
        // the move and to 6 on the next advance.
        halfCol = whole ? cursorCol * 2 : halfCol + sign(cursorCol * 2 - halfCol);
        halfRow = whole ? cursorRow * 2 : halfRow + sign(cursorRow * 2 - halfRow);
    }

    /**
     * Ends the step, so that a held key may move again.
     */
    public void finishStep() {
        stepping = false;
    }

    private static int sign(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    /**
     * The fire action in play opens the map view; an action in the map view returns to play.
     */
    public static void handleAction() {
        MainCanvas canvas = MainCanvas.gameLogic.canvas;
        // Any state other than 1 goes to 1.
        canvas.gameState = (byte) (canvas.gameState == 1 ? 2 : 1);
    }
}
