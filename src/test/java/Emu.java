import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet aow2 under the emulator's Headless mode in this JVM, from a JAD made for the
 * test, and waits until its frame loop runs.
 */
final class Emu {
    static MainCanvas canvas;

    /**
     * Extra attributes are written after the four fixed ones.
     */
    static MainCanvas start(String... jadLines) throws Exception {
        File jad = File.createTempFile("aow2", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-1: aow2,,aow2\nMIDlet-Name: aow2\nMIDlet-Vendor: aow2\nMIDlet-Version: 2.3.4\n");
            for (String line : jadLines) {
                w.write(line + "\n");
            }
        }
        // With the system class loader, the tests and the MIDlet share one set of classes and
        // their static fields.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "aow2"});
        waitFor(() -> AppConfig.midlet != null && AppConfig.midlet.gameCanvas != null
                && AppConfig.midlet.gameCanvas.isRunning);
        canvas = AppConfig.midlet.gameCanvas;
        return canvas;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // It polls 2000 times at 10 ms, about 20 s, before failing.
        for (int i = 0; i < 2000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Returns once a whole frame has run since the call, so what was pressed before is used. */
    static void frame() throws InterruptedException {
        // The first change may end a frame already under way, and the second is a whole frame
        // begun after the call.
        for (int i = 0; i < 2; i++) {
            long t = canvas.frameStartTime;
            waitFor(() -> canvas.frameStartTime != t);
        }
    }

    /** A private field of the program, for what it keeps to itself. */
    static Object field(Class<?> type, Object owner, String name) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int keyCode) throws InterruptedException {
        // A whole frame first, so that an earlier press has been acted on.
        frame();
        canvas.keyPressed(keyCode);
    }

    static void tap(int keyCode) throws InterruptedException {
        press(keyCode);
        // The release comes before any frame, so the key never counts as held.
        canvas.keyReleased(keyCode);
    }
}
