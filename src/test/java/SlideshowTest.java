import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SlideshowTest {
    @Test
    public void slidesAreFetchedCachedShownAndReusedOnTheNextStart() throws Exception {
        // Port 0: the stand-in takes a free port.
        int port = StubServer.start(0, new File("stubs/slides")).getAddress().getPort();
        String url = "http://localhost:" + port + "/slideshow";
        MainCanvas c = Emu.start("SSAD: 1", "SSADURL: " + url);
        assertTrue(AppConfig.reinitRequired);
        Emu.waitFor(() -> SlideshowController.getStatus() == 1 && StubServer.imagesServed == 2);
        // Both images sit in record stores, and the list in the index store.
        assertEquals(1, RecordStore.openRecordStore("aow2sadi0", false).getNumRecords());
        assertEquals(1, RecordStore.openRecordStore("aow2sadi1", false).getNumRecords());
        assertEquals(1, RecordStore.openRecordStore("aow2sad", false).getNumRecords());
        // Over the menu the first slide slides in.
        Emu.waitFor(() -> (Integer) Emu.field(SlideshowController.class, null, "state") >= 1);
        assertEquals(0, c.gameState);

        SlideshowController.reset();
        SlideshowController.configure(url, "aow2sad", 176, 220, 1, 1, 0, 0);
        Emu.waitFor(() -> SlideshowController.getStatus() == 1);
        Thread.sleep(500);
        assertEquals(2, StubServer.imagesServed);
    }
}
