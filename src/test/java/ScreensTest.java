/*
 * Boots one emulator and runs the tests in name order: the menu, moving the cursor in play, the
 * map view, then music across a pause. Pixels are read back from offscreenImages[1], shifted by
 * the offset it is drawn at.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
    static MainCanvas c;

    @BeforeClass
    public static void boot() throws Exception {
        c = Emu.start();
    }

    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        // The game buffer is drawn at -15,-10.
        c.offscreenImages[1].getRGB(rgb, 0, 1, x + 15, y + 10, 1, 1);
        // Drops the alpha byte so the value compares with a palette RGB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void a_menuDrawsItsTextsWithTellAFriend() throws Exception {
        Emu.frame();
        Image buffer = c.offscreenImages[1];
        int step = TextDisplay.lineHeight + 4;
        int[] rgb = new int[200 * step];
        // Line 5 of the menu, "5 Tell a friend", is there: TAFSMS is read with the shipped SIM setting.
        buffer.getRGB(rgb, 0, 200, 15, 10 + 8 + 5 * step, 200, step);
        int lit = 0;
        for (int p : rgb) {
            lit += (p & 0xFFFFFF) != 0 ? 1 : 0;
        }
        // More than 20 non-black pixels count as text drawn.
        assertTrue(lit > 20);
    }

    @Test
    public void b_playMovesTheCursorWithinTheMapInHalfSteps() throws Exception {
        Emu.tap('1');
        Emu.frame();
        assertEquals(1, c.gameState);
        MathUtil map = c.mapScene;
        assertEquals(0, map.cursorCol);
        // Out of the map: nothing moves.
        Emu.tap('4');
        Emu.tap('2');
        assertEquals(0, map.cursorCol);
        assertEquals(0, map.cursorRow);
        // A press moves at once, the drawn position takes the first half step.
        Emu.press('6');
        assertEquals(1, map.cursorCol);
        // halfCol counts half tiles: the press gives 1, and the next frame reaches 2, which is
        // column 1.
        assertEquals(1, map.halfCol);
        c.keyReleased('6');
        Emu.frame();
        assertEquals(2, map.halfCol);
        assertEquals(1, c.selectedCol);
        // Held, it repeats.
        Emu.press('8');
        for (int i = 0; i < 8; i++) {
            Emu.frame();
        }
        c.keyReleased('8');
        Emu.frame();
        // Eight frames held move more than three rows, and the release leaves no pending key.
        assertTrue(map.cursorRow > 3);
        assertEquals(-1, c.pendingKey);
        // The tile under the cursor is drawn at the centre of the screen in its palette colour.
        int tile = c.tileMap[map.cursorRow][map.cursorCol];
        assertEquals(ColorPalette.colors[tile], pixel(MainCanvas.screenWidth / 2, MainCanvas.screenHeightPx / 2));
    }

    @Test
    public void c_fireOpensTheMapAndAKeyReturnsToPlay() throws Exception {
        Emu.tap(-5);
        Emu.frame();
        assertEquals(2, c.gameState);
        // A tile is the smaller of width/20 and height/16. At 176x208 that is 8, so tile 1,1
        // starts at 8 and pixel 9,9 lies inside it.
        int size = Math.min(MainCanvas.screenWidth / 20, MainCanvas.screenHeightPx / 16);
        assertEquals(ColorPalette.colors[c.tileMap[1][1]], pixel(size + 1, size + 1));
        Emu.tap('7');
        Emu.frame();
        assertEquals(1, c.gameState);
    }

    @Test
    public void d_musicFollowsTheSettingsAndRestartsAfterAPause() throws Exception {
        assertTrue(SoundPlayer.ready);
        assertEquals(2, SoundPlayer.defaultMode);
        assertNotNull(Emu.field(MainCanvas.class, c, "musicPlayer"));
        c.hideNotify();
        // hideNotify drops the player. The key pressed while hidden must not move the game out of
        // play or stay pending.
        assertNull(Emu.field(MainCanvas.class, c, "musicPlayer"));
        c.keyPressed('6');
        c.keyReleased('6');
        Thread.sleep(300);
        c.showNotify();
        Emu.waitFor(() -> MainCanvas.paused == false);
        // Waits for the pause to end, then gives the music time to restart.
        Thread.sleep(500);
        assertNotNull(Emu.field(MainCanvas.class, c, "musicPlayer"));
        assertEquals(1, c.gameState);
        assertEquals(-1, c.pendingKey);
    }
}
