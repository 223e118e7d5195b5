import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SlideshowTest {
    @Test
    public void slidesAreFetchedCachedShownAndReusedWhenConfiguredAgain() throws Exception {
        // Port 0: the stand-in takes a free port.
        int port = StubServer.start(0, new File("stubs/slides")).getAddress().getPort();
        String url = "http://localhost:" + port + "/slideshow";
        MainCanvas c = Emu.start("SSAD: 1", "SSADURL: " + url);
        // Slideshow settings in the start arguments mark the config for a reinit.
        assertTrue(AppConfig.reinitRequired);
        // Status 1 comes once the list is read. Two images served means both slides were fetched.
        Emu.waitFor(() -> SlideshowController.getStatus() == 1 && StubServer.imagesServed == 2);
        // Both images sit in record stores, and the list in the index store.
        assertEquals(1, RecordStore.openRecordStore("aow2sadi0", false).getNumRecords());
        assertEquals(1, RecordStore.openRecordStore("aow2sadi1", false).getNumRecords());
        assertEquals(1, RecordStore.openRecordStore("aow2sad", false).getNumRecords());
        // Over the menu the first slide slides in.
        Emu.waitFor(() -> (Integer) Emu.field(SlideshowController.class, null, "state") >= 1);
        assertEquals(0, c.gameState);

        // Configured again while it runs: the list is fetched anew and the cached images come back.
        Vector<?> slides = (Vector<?>) Emu.field(SlideshowController.class, null, "slides");
        // The list taken above is the one that gets refilled by this call.
        SlideshowController.configure(url, "aow2sad", 176, 220, 1, 1, 0, 0);
        Emu.waitFor(() -> SlideshowController.getStatus() == 1 && slides.size() == 2);
        Thread.sleep(500);
        // The image count has not grown, so both slides came from the record stores.
        assertEquals(2, StubServer.imagesServed);
    }
}
