import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyInputTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.start();
    }

    /**
     * This returns the action latched by the press, before the release can clear it.
     */
    private static int pressed(int keyCode) throws Exception {
        Emu.press(keyCode);
        int action = Emu.canvas.pendingKey;
        Emu.canvas.keyReleased(keyCode);
        return action;
    }

    @Test
    public void keysMapToActionsAndReleaseClearsOnlyHeldDirections() throws Exception {
        MainCanvas c = Emu.canvas;
        // Letters map to digits, digits to themselves; actions the menu does not use stay.
        assertEquals(0, pressed('m'));
        assertEquals(9, pressed('N'));
        assertEquals(6, pressed('h'));
        assertEquals(9, pressed('9'));
        assertEquals(7, pressed('V'));
        Emu.frame();
        // The menu leaves action 7 latched through the frame.
        assertEquals(7, c.pendingKey);
        // A direction released before a frame has held it stays latched; after one, it clears.
        assertEquals(8, pressed('b'));
        Emu.frame();
        assertEquals(8, c.pendingKey);
        Emu.press('B');
        Emu.frame();
        Emu.frame();
        c.keyReleased('B');
        assertEquals(-1, c.pendingKey);
        // Only the release of the key that set the action counts.
        Emu.press('V');
        Emu.frame();
        Emu.frame();
        // The release of another key is ignored.
        c.keyReleased('B');
        c.keyReleased('V');
        assertEquals(7, c.pendingKey);
        // An unmapped key keeps the pending action.
        assertEquals(7, pressed('#'));

        // Soft keys: the left one opens play, the right one returns to the menu.
        assertEquals(10, pressed(-6));
        Emu.frame();
        assertEquals(1, c.gameState);
        // Arrows and fire map to 2/8/4/6/5.
        assertEquals(2, pressed(-1));
        assertEquals(8, pressed(-2));
        assertEquals(4, pressed(-3));
        assertEquals(6, pressed(-4));
        // In play, 11 returns to the menu.
        assertEquals(11, pressed(-7));
        Emu.frame();
        assertEquals(0, c.gameState);
    }
}
