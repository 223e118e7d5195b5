/*
 * Starts the emulator with ORIENT 2 on a background thread, then waits until the canvas runs with
 * orientation locked. While it is locked, a key press leaves no pending key and no frame starts. A
 * landscape size restarts frames, and going back to portrait locks again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OrientationTest {
    private static boolean locked() {
        // The flag is static, so it is read by reflection with a null instance.
        return (Boolean) Emu.field(MainCanvas.class, null, "orientationLocked");
    }

    @Test
    public void aLandscapeGameWaitsOnARotateScreenUntilTheShapeFits() throws Exception {
        // ORIENT 2 asks for landscape; the emulator's screen is portrait.
        new Thread(() -> {
            try {
                // Exceptions are swallowed, so only the waits below notice a start that never
                // makes a canvas.
                Emu.start("ORIENT: 2");
            } catch (Exception e) {
            }
        }).start();
        Emu.waitFor(() -> AppConfig.midlet != null && AppConfig.midlet.gameCanvas != null
                && MainCanvas.screenWidth > 0);
        MainCanvas c = AppConfig.midlet.gameCanvas;
        Emu.waitFor(() -> locked() && c.isRunning);
        c.keyPressed('1');
        Thread.sleep(200);
        assertEquals(-1, c.pendingKey);
        long frame = c.frameStartTime;
        Thread.sleep(200);
        // An unchanged frame start over 200 ms shows that no frame ran while locked.
        assertEquals(frame, c.frameStartTime);
        c.sizeChanged(320, 240);
        Emu.waitFor(() -> c.frameStartTime != frame);
        c.sizeChanged(240, 320);
        assertTrue(locked());
        c.keyPressed('1');
        Thread.sleep(300);
        assertEquals(-1, c.pendingKey);
        c.sizeChanged(320, 240);
        // The '1' pressed while locked never reached the game, so it is still on the menu.
        assertEquals(0, c.gameState);
    }
}
