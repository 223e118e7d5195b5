/*
 * Boots one emulator for all tests and runs them in name order, so each test starts where the last
 * left off. The tests cover the stage purchase screen, tell-a-friend, then the pay menu, which
 * quits the game. Connection.deliver decides whether an SMS send succeeds. Counts of sent pages
 * are checked both in fields and in their record stores.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
    /**
     * The shared canvas, set once in boot.
     */
    static MainCanvas c;

    @BeforeClass
    public static void boot() throws Exception {
        c = Emu.start();
    }

    @After
    public void noNetwork() {
        // Resets delivery so a test that enables sending does not let the next one send too.
        Connection.deliver = false;
    }

    private static int saved(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        // The store is opened without creating it, so a missing store throws. Record 1 is read as
        // one big-endian int.
        int value = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1))).readInt();
        store.closeRecordStore();
        return value;
    }

    @Test
    public void a_pageCountsFollowTheChargePointModes() {
        // Point "4" has mode 1 and count 1: one extra page. Point "2" has mode 0 and count 2.
        assertEquals(2, MainCanvas.totalPagesA);
        assertEquals(1, MainCanvas.itemStartA);
        assertEquals(2, MainCanvas.totalPagesB);
        assertEquals(0, MainCanvas.itemStartB);
        assertEquals(0, MainCanvas.currentPageB);
    }

    @Test
    public void b_stageScreenCountsSentPagesUntilAllAreUsed() throws Exception {
        Emu.tap('3');
        Emu.frame();
        assertEquals(3, c.gameState);
        assertEquals(2, MainCanvas.gameLogic.stageIndex);
        assertEquals("Stage 2", MainCanvas.topLines[0]);
        // Unpaid: the device cannot send, nothing is counted.
        Emu.tap(-6);
        Emu.frame();
        assertEquals(0, MainCanvas.currentPageB);
        assertEquals(3, c.gameState);
        Connection.deliver = true;
        Emu.tap(-6);
        Emu.frame();
        assertEquals(1, MainCanvas.currentPageB);
        // Each successful send is saved at once to the nowNum1 store.
        assertEquals(1, saved("nowNum1"));
        assertEquals("1234", Connection.sentTo);
        assertEquals("UNLOCK 146 2.3.4", Connection.sentText);
        Emu.tap(-6);
        Emu.frame();
        assertEquals(2, MainCanvas.currentPageB);
        // After the second page the top line shows text row 2.
        assertEquals(TextDisplay.texts[2][0], MainCanvas.topLines[0]);
        // All used: the left key is the single OK, back to the menu, and a restart reads the count.
        Emu.tap(-6);
        Emu.frame();
        assertEquals(0, c.gameState);
        assertEquals(2, saved("nowNum1"));
        MainCanvas.currentPageB = 0;
        // The field was reset by hand, so getting 2 back proves that the constructor reloads it
        // from nowNum1.
        new MainCanvas(c.midlet);
        assertEquals(2, MainCanvas.currentPageB);
    }

    @Test
    public void c_tellAFriendAsksForANumberAndSendsTheSettingsText() throws Exception {
        Emu.tap('5');
        Emu.waitFor(() -> c.midlet.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) c.midlet.display.getCurrent();
        // The command is private and is read by reflection.
        Command cancel = (Command) Emu.field(MainCanvas.class, c, "cancelCommand");
        c.commandAction(cancel, box);
        Emu.waitFor(() -> c.midlet.display.getCurrent() == c);
        Emu.frame();
        assertEquals(0, c.gameState);
        // Cancel sends nothing: the last message is still the stage's.
        assertEquals("1234", Connection.sentTo);

        Connection.deliver = true;
        Emu.tap('5');
        Emu.waitFor(() -> c.midlet.display.getCurrent() instanceof TextBox);
        box = (TextBox) c.midlet.display.getCurrent();
        Command ok = (Command) Emu.field(MainCanvas.class, c, "okCommand");
        box.setString("  ");
        c.commandAction(ok, box);
        Thread.sleep(200);
        // A blank number keeps the box on screen and sends nothing.
        assertSame(box, c.midlet.display.getCurrent());
        box.setString("555");
        c.commandAction(ok, box);
        // The send is polled for rather than checked at once after commandAction.
        Emu.waitFor(() -> "555".equals(Connection.sentTo));
        assertEquals("Try this game, it is fun!", Connection.sentText);
        Emu.frame();
        assertEquals(0, c.gameState);
    }

    @Test
    public void d_payMenuSendsTheUnlockSmsAndItsRightKeyLeaves() throws Exception {
        Emu.tap('4');
        Emu.frame();
        assertEquals(4, c.gameState);
        assertEquals("Full game", MainCanvas.topLines[0]);
        // The bottom line is the start of pageNoteA.
        assertTrue(MainCanvas.pageNoteA.startsWith(MainCanvas.bottomLines[0]));
        Emu.tap(-6);
        Emu.frame();
        assertEquals(0, MainCanvas.currentPageA);
        Connection.deliver = true;
        Emu.tap(-6);
        Emu.frame();
        assertEquals(1, MainCanvas.currentPageA);
        // Page A keeps its own store, nowNum, apart from nowNum1.
        assertEquals(1, saved("nowNum"));
        assertEquals(4, c.gameState);
        // The right soft key quits, and the midlet becomes null. That ends the shared emulator, so
        // this test must stay last by name.
        Emu.tap(-7);
        Emu.waitFor(() -> AppConfig.midlet == null);
    }
}
