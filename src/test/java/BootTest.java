import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class BootTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.start();
    }

    @Test
    public void startReachesTheMenuWithSettingsAndTextsLoaded() throws Exception {
        Emu.frame();
        assertEquals(0, Emu.canvas.gameState);
        assertEquals("146", AppConfig.gameId);
        assertEquals("Main menu", TextDisplay.texts[0][0]);
        assertEquals(50, TextDisplay.texts[3].length);
        assertEquals("2.3.4 (001)", AppConfig.displayVersion);
        assertNotNull(MainCanvas.gameLogic.map);
        assertNotNull(MathUtil.propertyNames);
    }
}
