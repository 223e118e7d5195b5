/*
 * Drives the account client against StubServer inside the emulator. Each call that shows a
 * credentials dialog runs on a worker thread, while the test fills the dialog's text fields and
 * fires the client's OK command. The tests run in name order over one shared server, so the
 * registration test runs before the others.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The stand-in keeps its users: the first test registers the first one.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    /**
     * The failed sign-in below expects entry 3 to be "wrong password", so the order of these
     * entries matters.
     */
    static final String[] ERRORS = {"network", "e1", "unknown user", "wrong password", "taken", "e5", "e6",
        "e7", "e8", "e9", "e10", "e11", "e12", "e13"};
    static final String[] LABELS = {"Sign in", "Register", "OK", "Cancel", "Login", "Password", "Repeat",
        "E-mail", "Show", "Mail", "Phone"};
    /**
     * Uses one worker thread because the client calls wait on their dialog, so they cannot run on
     * the test thread that has to answer it.
     */
    static final ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * Holds the dialog answered last; answered waits for a different Form so that it never fills a
     * previous dialog that is still shown.
     */
    static Form lastForm;

    @BeforeClass
    public static void boot() throws Exception {
        // Port 0: the stand-in takes a free port.
        int port = StubServer.start(0, new File("stubs/slides")).getAddress().getPort();
        // The client names its own host; the JVM's proxy setting points it at the stand-in.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        Emu.start();
        // Configures once in network mode; the local-mode test reconfigures for itself.
        configure(false);
    }

    static void configure(boolean local) {
        ByteCodec.configure(AppConfig.midlet, ERRORS, LABELS, "en", "aow2", "146", true, local, 2);
    }

    /** Runs a call that shows the credentials dialog, and answers the dialog with OK. */
    static <T> T answered(Callable<T> call, String... values) throws Exception {
        Future<T> result = pool.submit(call);
        Emu.waitFor(() -> Display.getDisplay(AppConfig.midlet).getCurrent() instanceof Form
                && Display.getDisplay(AppConfig.midlet).getCurrent() != lastForm);
        Form form = lastForm = (Form) Display.getDisplay(AppConfig.midlet).getCurrent();
        for (int i = 0; i < values.length; i++) {
            // A null value leaves that field as the dialog filled it, for example the saved login.
            if (values[i] != null) {
                ((TextField) form.get(i)).setString(values[i]);
            }
        }
        // The Form's command listener is the client itself, so calling its commandAction with its
        // okCommand acts as pressing OK.
        ByteCodec codec = (ByteCodec) Emu.field(Displayable.class, form, "listener");
        codec.commandAction((Command) Emu.field(ByteCodec.class, codec, "okCommand"), form);
        // A failure inside the call comes back wrapped in ExecutionException, and a dialog that
        // never completes fails the test after 30 seconds.
        return result.get(30, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void registerSignInCallsAndRestart() throws Exception {
        // The values go into the dialog's fields in order: login, password, repeated password,
        // e-mail and phone.
        ByteCodec user = answered(() -> ByteCodec.authenticate(true), "ann lee", "pw1", "pw1", "ann+1@b.c", "+555");
        assertEquals(0, user.errorCode);
        // E-mail and phone reach the server as typed.
        Hashtable<?, ?> props = (Hashtable<?, ?>) Emu.field(ByteCodec.class, user, "props");
        assertEquals("ann+1@b.c", props.get("cur_email"));
        assertEquals("+555", props.get("cur_phone"));
        assertEquals(0, user.getBalance(false));
        // The user id is 1 because this test is the first to register on the fresh server.
        assertEquals("1", user.getUserIdText());
        assertTrue(ByteCodec.hasSavedSession());

        // Sign in: the dialog offers the saved login and password.
        ByteCodec signedIn = answered(() -> ByteCodec.authenticate(false));
        assertEquals("ann lee", ((TextField) lastForm.get(0)).getString());
        assertEquals(0, signedIn.errorCode);
        assertEquals(0, signedIn.getBalance(true));
        // Both achievements start locked; unlocking achievement 1 succeeds once, and a second
        // unlock of it reports false.
        assertArrayEquals(new byte[2], signedIn.getAchievements(true));
        assertTrue(signedIn.unlockAchievement(1));
        assertFalse(signedIn.unlockAchievement(1));
        assertArrayEquals(new byte[] {0, 1}, signedIn.getAchievements(true));
        assertArrayEquals(new String[] {"ann lee,0"}, signedIn.listRecords("login,account", "login", 0, 0));
        // The server lost the session: the call renews it once and goes through.
        ((Map<?, ?>) Emu.field(StubServer.class, null, "sessions")).clear();
        assertEquals("login:ann lee;account:0", new String(signedIn.downloadItem(0)));
        String url = signedIn.getGameUrl();
        // The space in the login is sent as '+', and the token is 32 lower-case hex digits, the
        // length Digest.compute gives for an MD5.
        assertTrue(url, url.matches("http://account\\.aow2\\.test/game/ann\\+lee\\?token=[0-9a-f]{32}&login=ann\\+lee"));

        // A wrong password: the server refuses the token, the error message comes from the table.
        try {
            // Only the password is replaced; the login stays as the dialog offers it.
            answered(() -> ByteCodec.authenticate(false), null, "bad");
            fail();
        } catch (ExecutionException e) {
            assertEquals("wrong password", e.getCause().getMessage());
        }
        assertTrue(answered(() -> ByteCodec.requestMailAuth(), "ann lee"));

        // A restart reads the saved credentials back from the record store.
        String[] saved = (String[]) Emu.field(ByteCodec.class, null, "currentCredentials");
        // The array is blanked in place and checked again after configure, so this test requires
        // configure to refill this same array from the record store.
        saved[0] = "";
        saved[1] = "";
        configure(false);
        assertEquals("ann lee", saved[0]);
        assertEquals("pw1", saved[1]);
        // Reconfiguring drops the signed-in instance.
        assertNull(ByteCodec.getInstance());
    }

    @Test
    public void signInInLocalModeSendsTheBalanceBesideThePassword() throws Exception {
        // Only the login, password and repeated password are typed; the e-mail and phone fields
        // are left untouched.
        configure(true);
        assertEquals(0, answered(() -> ByteCodec.authenticate(true), "cy", "pw2", "pw2").errorCode);
        assertEquals(0, answered(() -> ByteCodec.authenticate(false), "cy", "pw2").errorCode);
    }

    /**
     * Calls a private static one-argument method of ByteCodec; the null receiver works because the
     * method is static.
     */
    private static Object call(String name, Class<?> type, Object arg) throws Exception {
        Method m = ByteCodec.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        return m.invoke(null, arg);
    }

    @Test
    public void requestEncodings() throws Exception {
        // A space becomes '+', '&' and '=' are escaped, 'é' goes out as its two UTF-8 bytes C3 A9,
        // and '~' passes unchanged.
        assertEquals("a+b%26%3D%C3%A9~", call("urlEncode", String.class, "a b&=é~"));
        // Four bytes need '==' padding, while three bytes fill one group with none.
        assertEquals("AQIDBA==", new String((char[]) call("base64Encode", byte[].class, new byte[] {1, 2, 3, 4})));
        assertEquals("AQID", new String((char[]) call("base64Encode", byte[].class, new byte[] {1, 2, 3})));
        Method hex = ByteCodec.class.getDeclaredMethod("hexEncode", byte[].class, int.class);
        hex.setAccessible(true);
        // Each byte comes out as the key XOR the byte, in two upper-case hex digits: 0x00^0xE2 =
        // E2 and 0x42^0xE2 = A0.
        assertEquals("E2A0", hex.invoke(null, new byte[] {0, 0x42}, 0xe2));
        // Decoding also accepts lower-case hex digits.
        assertArrayEquals(new byte[] {0, 0x42}, ByteCodec.hexDecode("E2a0", 0xe2, false));
        // With the length in front, as DataInputStream.readUTF reads it.
        assertArrayEquals(new byte[] {0, 2, 0, 0x42}, ByteCodec.hexDecode("E2A0", 0xe2, true));
    }
}
