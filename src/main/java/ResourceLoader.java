/*
 * Opens a named resource relative to the given MIDlet's class, returning the stream.
 */
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public final class ResourceLoader {
    public static final InputStream openResource(String path,
            MIDlet midlet) {
        return midlet.getClass().getResourceAsStream(path);
    }
}
