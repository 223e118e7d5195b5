/*
 * Checks that the right soft key in the menu stops the frame loop, releases the music player and
 * destroys the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void theRightSoftKeyInTheMenuEndsTheLoopAndDestroysTheMidlet() throws Exception {
        MainCanvas c = Emu.start();
        // Key -7 maps to action 11, which in the menu calls stopWithMessage(null).
        Emu.tap(-7);
        Emu.waitFor(() -> AppConfig.midlet == null);
        assertFalse(c.isRunning);
        assertNull(Emu.field(MainCanvas.class, c, "musicPlayer"));
        assertTrue((Boolean) Emu.field(aow2.class, c.midlet, "destroyed"));
    }
}
