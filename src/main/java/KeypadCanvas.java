/*
 * Provides a canvas base class that draws only on explicit request. It also turns raw key events
 * into digit key codes before passing them to overridable press and release hooks. Subclasses draw
 * in drawContent and handle input in onKeyDown and onKeyUp.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class KeypadCanvas extends Canvas {
    /**
     * Starts true so the first paint draws; each paint clears it.
     */
    private boolean repaintPending = true;

    public void paint(Graphics g) {
        // A paint not preceded by requestRedraw returns without drawing.
        if (!repaintPending)
            return;
        repaintPending = false;
        drawContent(g);
    }

    public void drawContent(Graphics g) {
    }

    public final void requestRedraw() {
        repaintPending = true;
        repaint();
        // Blocks until the queued paint has run, so drawing has finished when this returns.
        serviceRepaints();
    }

    public void onKeyDown(int button) {
    }

    public void onKeyUp(int button) {
    }

    public void keyPressed(int keyCode) {
        onKeyDown(mapKeyToDigit(keyCode));
    }

    public void keyReleased(int keyCode) {
        onKeyUp(mapKeyToDigit(keyCode));
    }

    /**
     * Maps each of ten pairs of key codes to one digit key constant; any other code is returned
     * unchanged.
     */
    public static int mapKeyToDigit(int keyCode) {
        switch (keyCode) {
        case 77:
        case 109:
            keyCode = KEY_NUM0;
            break;

        case 78:
        case 110:
            keyCode = KEY_NUM9;
            break;

        case 82:
        case 114:
            keyCode = KEY_NUM1;
            break;

        case 84:
        case 116:
            keyCode = KEY_NUM2;
            break;

        case 89:
        case 121:
            keyCode = KEY_NUM3;
            break;

        case 70:
        case 102:
            keyCode = KEY_NUM4;
            break;

        case 71:
        case 103:
            keyCode = KEY_NUM5;
            break;

        case 72:
        case 104:
            keyCode = KEY_NUM6;
            break;

        case 86:
        case 118:
            keyCode = KEY_NUM7;
            break;

        case 66:
        case 98:
            keyCode = KEY_NUM8;
            break;
        }

        return keyCode;
    }
}
