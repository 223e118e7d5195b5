/*
 * Boots the game in the emulator with no licence key and checks the state it reaches. It covers
 * the menu, the settings read from the JAD, the text tables, the failed licence checks and text
 * wrapping.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class BootTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.start();
    }

    @Test
    public void startReachesTheMenuWithSettingsAndTextsLoaded() throws Exception {
        // Waits out a whole frame so that the start-up work has run before any state is read.
        Emu.frame();
        assertEquals(0, Emu.canvas.gameState);
        assertEquals("146", AppConfig.gameId);
        assertEquals("Main menu", TextDisplay.texts[0][0]);
        // Table 3 holds 50 texts; entry 34 is checked in a later test.
        assertEquals(50, TextDisplay.texts[3].length);
        // The version comes from the JAD, with the provider id.
        assertEquals("2.3.4 (001)", AppConfig.displayVersion);
        assertNotNull(MainCanvas.gameLogic.map);
        assertEquals(6, MathUtil.propertyNames.length);
    }

    @Test
    public void licenceChecksFailWithNoKeyAndTheAccountStaysOff() {
        // The JAD has no key, so each of the four checks stores a negative result, the flag string
        // is all zeros and the account client stays unconfigured.
        for (int i = 0; i < 4; i++) {
            assertTrue("check " + i, BitmapFont.seeds[i] < 0);
        }
        assertTrue(GameScreen.isLicenseInvalid());
        assertEquals("0000", AppConfig.buildFlagString());
        assertFalse(ByteCodec.isConfigured());
    }

    @Test
    public void settingsFollowJadAttributesAndTheShippedSimSettingReadsTheSmsSettings() {
        // JADPRP- reads the JAD: SMSUA names the suite's version attribute.
        assertEquals("2.3.4", AppConfig.getProperty("SMSUA"));
        // An attribute the JAD lacks reads as null.
        assertNull(AppConfig.getProperty("SSADURL"));
        assertTrue(AppConfig.simPresent);
        // The unlock SMS text carries the game id "146" and the version "2.3.4".
        assertArrayEquals(new String[] {null, "1234", "UNLOCK 146 2.3.4", "1"}, AppConfig.unlockSms);
        assertEquals("ADD 146 2.3.4", AppConfig.addSms[2]);
        assertEquals("You get 1 credits per SMS.", TextDisplay.texts[3][34]);
        assertEquals("Try this game, it is fun!", AppConfig.tafNumber);
        assertEquals(1, AppConfig.credit);
    }

    @Test
    public void formattedTextExpandsPlaceholdersAndWraps() throws Exception {
        TextDisplay text = Emu.canvas.menuScene;
        text.drawTableText(0, 0, 1000, 100, 1, 1, 0);
        String[] lines = (String[]) Emu.field(TextDisplay.class, null, "queuedLines");
        // The version line carries the licence suffix ".0000" left by the failed checks.
        assertEquals("Recruit  v2.3.4 (001).0000  ID 0", lines[0]);
        // The text at texts[1][0] itself also gets the licence suffix.
        text.drawTableText(0, 0, 1000, 100, 1, 0, 0);
        assertEquals(TextDisplay.texts[1][0] + ".0000", lines[0]);
        // At width 30 each word takes its own line, and '&' also forces a break, which gives three
        // lines.
        text.drawFormatted(0, 0, 30, 100, "aaaa bbbb&cc", 0);
        assertEquals(3, text.lineCount);

        Vector v = AppConfig.wrapText(10000, "one two&three", TextDisplay.fonts[0]);
        assertEquals(2, v.size());
        assertEquals("three", v.elementAt(1));
        // The empty line between two newlines is kept.
        assertArrayEquals(new String[] {"ab", "", "c"}, MainCanvas.wrapText("ab\n\nc", 1000));
    }
}
