/*
 * Example: the game's online account client, ByteCodec, against the stand-in account server
 * (stubs/StubServer.java). It registers, signs in and makes a few public calls, listing each
 * result on a form. See README.md for how to run it in the emulator.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The account calls run on their own thread so that startApp returns and the form can show while
 * the network and the credentials dialog are in use.
 */
public class AccountExample extends MIDlet implements Runnable {
    private final Form log = new Form("Account");

    protected void startApp() {
        Display.getDisplay(this).setCurrent(log);
        new Thread(this).start();
    }

    public void run() {
        // The client is configured before any account call.
        ByteCodec.configure(this,
                new String[] {"Network error", "Error 1", "Unknown user", "Wrong password", "Name taken"},
                new String[] {"Sign in", "Register", "OK", "Cancel", "Login", "Password", "Repeat password",
                    "E-mail", "Show password", "Mail authentication", "Phone"},
                "en", "aow2", "146", true, false, 2);
        try {
            // True registers and false signs in. A null result skips the lines that need a user,
            // and a failed call throws.
            ByteCodec user = ByteCodec.authenticate(true);
            if (user != null) {
                show("Registered, balance " + user.getBalance(false));
            }
            user = ByteCodec.authenticate(false);
            if (user != null) {
                show("Signed in as user " + user.getUserIdText());
                show("Achievement 0 unlocked: " + user.unlockAchievement(0));
                show("Records: " + user.listRecords("login,account", "login", 0, 0).length);
                show("Game URL: " + user.getGameUrl());
            }
        } catch (ByteCodec e) {
            show("Error: " + e.getMessage());
        }
    }

    private void show(String text) {
        log.append(text + "\n");
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
