/*
 * Drives the game through the MIDlet lifecycle. The first start sets up AppConfig and a
 * MainCanvas, shows the canvas and starts its thread; later starts resume it, pause pauses it, and
 * destroy stops it once.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class aow2 extends MIDlet {
    // Fields
    public MainCanvas gameCanvas;
    public Display display;
    private boolean destroyed;

    // Constructor
    public aow2() {
        this.destroyed = false;
        this.gameCanvas = null;
        this.display = null;
    }

    // Lifecycle methods
    public void startApp() {
        // Later starts only resume. If setup throws, gameCanvas stays null and the next startApp
        // runs the whole setup again.
        if (this.gameCanvas != null) {
            this.gameCanvas.resumeGame();
            return;
        }

        AppConfig.init(this);

        try {
            this.display = Display.getDisplay(this);
            this.gameCanvas = new MainCanvas(this);
            this.display.setCurrent(this.gameCanvas);
            this.gameCanvas.startGameThread();
        } catch (Exception e) {
            this.gameCanvas = null;
        }
    }

    public void pauseApp() {
        if (this.gameCanvas != null) {
            this.gameCanvas.pauseGame();
        }
    }

    public void destroyApp(boolean cleanup) {
        // The flag makes every destroy call after the first do nothing.
        if (this.destroyed) return;
        this.destroyed = true;

        if (this.gameCanvas != null) {
            this.gameCanvas.stopWithMessage(null);
            AppConfig.sleep(cleanup ? 5 : 10);
        }
    }

    // Object methods
    public boolean equals(Object obj) {
        // The result comes from MainCanvas.initSessionKey; if that throws, plain identity equality
        // is used.
        try {
            if (obj == null) {
                return false;
            } else {
                return MainCanvas.initSessionKey(obj);
            }
        } catch (Exception e) {
            return super.equals(obj);
        }
    }
}
