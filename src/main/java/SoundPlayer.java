/*
 * Loads short sounds as MMAPI players and plays them by index. At class load it detects MP3 and
 * AMR support, which decides the file format each sound tries first. play records the player to
 * start in nextPlayer and sets stopRequested. In modes below MODE_REALIZE a low-priority thread
 * waiting on lock picks that request up; in the other modes startPlayer runs at once on the
 * caller's thread. Repeats are counted either by playerUpdate through the listener or by the
 * player's own loop count, depending on the mode. currentPlayer, nextPlayer, stopRequested and
 * loopCount are shared between the caller and the thread without locking, apart from the wait and
 * notify on lock.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class SoundPlayer implements Runnable, PlayerListener {
    /**
     * Loading modes, chosen per constructor call and kept in the static defaultMode, so every
     * instance uses the last one set. NONE and PREFETCH_ALL prefetch players when they are
     * created. PREFETCH stops the previous sound and prefetches on each play. PREFETCH_LOOP and
     * REALIZE prefetch when switching to another player.
     */
    public static int MODE_NONE = 0;
    public static int MODE_PREFETCH = 1;
    public static int MODE_PREFETCH_LOOP = 2;
    public static int MODE_REALIZE = 3;
    public static int MODE_PREFETCH_ALL = 4;
    public static int defaultMode;
    /**
     * When true, startPlayer starts a sound even while another one is still playing.
     */
    public static boolean keepLooping;
    private Thread thread;
    /**
     * Set together with nextPlayer to ask for a start; cleared when a start succeeds, and by
     * stopPlayback and close.
     */
    private boolean stopRequested;
    public Player[] players;
    private Player currentPlayer;
    private Player nextPlayer;
    /**
     * Plays left for the current sound; -1 repeats forever.
     */
    private int loopCount;
    private boolean running;
    public static boolean mp3Supported = false;
    public static boolean amrSupported = false;
    /**
     * Must be set to true elsewhere before play does anything.
     */
    public static boolean ready = false;
    private Object lock;

    static {
        defaultMode = MODE_NONE;
        keepLooping = false;
        mp3Supported = false;
        amrSupported = false;

        try {
            String[] supportedTypes;
            // Passing null asks Manager for every content type the device supports; any failure
            // here leaves both flags false.
            if ((supportedTypes = Manager.getSupportedContentTypes(null)) != null) {
                for(int i = 0; i < supportedTypes.length; ++i) {
                    if (supportedTypes[i] != null) {
                        if (supportedTypes[i].equals("audio/mpeg")) {
                            mp3Supported = true;
                        } else if (supportedTypes[i].equals("audio/amr")) {
                            amrSupported = true;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            mp3Supported = false;
            amrSupported = false;
        }
    }

    public SoundPlayer(String[] sounds, int mode) {
        this(null, null, sounds, mode, false);
    }

    /**
     * Out-of-range modes fall back to MODE_NONE. Every sound name is turned into a player up
     * front, and a name with no playable file leaves a null slot that play refuses.
     */
    private SoundPlayer(MIDlet midlet, Canvas canvas, String[] sounds, int mode, boolean keepLoop) {
        this.stopRequested = false;
        this.loopCount = 1;
        this.lock = new Object();
        defaultMode = mode;
        if (defaultMode < MODE_NONE || defaultMode > MODE_PREFETCH_ALL) {
            defaultMode = MODE_NONE;
        }

        keepLooping = keepLoop;
        this.players = new Player[sounds.length];

        for(int i = 0; i < sounds.length; ++i) {
            this.players[i] = createPlayer(sounds[i]);
        }

        // The thread is started only in the modes that hand starts off to it, and runs at minimum
        // priority.
        if (defaultMode < MODE_REALIZE) {
            this.running = true;
            this.thread = new Thread(this);
            this.thread.setPriority(Thread.MIN_PRIORITY);
            this.thread.start();
        }

    }

    private void wakeThread() {
        synchronized(this.lock) {
            this.lock.notify();
        }
    }

    /**
     * Sleeps on the lock until play or playerUpdate sets stopRequested and notifies. While a
     * request is pending it skips waiting and calls startPlayer again every 10 ms. A start refused
     * because another sound is still playing is therefore retried until it succeeds or the request
     * is cleared.
     */
    public final void run() {
        while(this.running) {
            if (!this.stopRequested) {
                synchronized(this.lock) {
                    try {
                        // Checked again under the lock, so a play or close that came since is
                        // not missed.
                        if (this.running && !this.stopRequested) {
                            this.lock.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                }

                // close clears running and then wakes the thread, so the thread exits here.
                if (!this.running) {
                    return;
                }
            }

            if (this.stopRequested && startPlayer(this.nextPlayer)) {
                this.stopRequested = false;
                this.nextPlayer = null;
            }

            try {
                Thread.sleep(10L);
            } catch (InterruptedException ex) {
            }
        }

    }

    /**
     * Counts finished plays for sounds that repeat through the listener. With loops 3, the first
     * end leaves 2 and restarts, the second leaves 1 and restarts, and the third leaves 0 and
     * stops: three plays in all. STOPPED counts like END_OF_MEDIA; stopPlayback removes the
     * listener before stopping, so its own stop is not counted.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        if (event.equals(END_OF_MEDIA) || event.equals(STOPPED)) {
            if (this.loopCount == -1 || --this.loopCount > 0) {
                try {
                    this.nextPlayer = player;
                    this.stopRequested = true;
                    if (defaultMode > MODE_PREFETCH_LOOP) {
                        startPlayer(this.nextPlayer);
                    } else {
                        this.wakeThread();
                    }
                } catch (Exception ex) {
                }

            }
        }
    }

    /**
     * Tries the formats in order until a player is created, with MP3, or else AMR, first when the
     * device supports it. The file name is the sound name plus a one-letter suffix per format:
     * with MP3 support, sound "x" is tried first as "x3" audio/mpeg, then as "xm" audio/midi.
     */
    private static Player createPlayer(String soundName) {
        Player player = null;
        String[] contentTypes = new String[]{"audio/midi", "audio/mmf", "audio/mpeg", "audio/amr", "audio/x-wav"};
        String[] fileExts = new String[]{"m", "f", "3", "a", "w"};
        if (mp3Supported) {
            contentTypes = new String[]{"audio/mpeg", "audio/midi", "audio/amr", "audio/x-wav", "audio/mmf"};
            fileExts = new String[]{"3", "m", "a", "w", "f"};
        } else if (amrSupported) {
            contentTypes = new String[]{"audio/amr", "audio/midi", "audio/x-wav", "audio/mmf", "audio/mpeg"};
            fileExts = new String[]{"a", "m", "w", "f", "3"};
        }

        for(int i = 0; player == null && i < contentTypes.length; ++i) {
            InputStream in = null;
            try {
                in = AppConfig.openResource(soundName + fileExts[i]);
                player = Manager.createPlayer(in, contentTypes[i]);
                // Only NONE and PREFETCH_ALL prefetch at creation; the other modes prefetch when
                // they start the sound.
                if (defaultMode == MODE_NONE || defaultMode == MODE_PREFETCH_ALL) {
                    player.prefetch();
                }

                // If prefetch or realize throws, player is already set, so the loop ends and that
                // player is returned.
                player.realize();
            } catch (Exception ex) {
                // When the device refuses the format, the stream opened for it is closed here.
                if (player == null && in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        return player;
    }

    /**
     * With no current player the result is false. Otherwise it is true when the sound repeats
     * forever (loopCount -1) or the player is not STARTED.
     */
    public final boolean isFinished() {
        if (this.currentPlayer != null) {
            if (this.loopCount == -1) {
                return true;
            }

            if (this.currentPlayer.getState() != Player.STARTED) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns soundIndex when the request is accepted. It returns -1 when ready is false, when the
     * slot is null, or when a direct start fails. In thread modes, acceptance only means the
     * request is queued and the thread starts the sound later.
     */
    public final int play(int soundIndex, int loops) {
        if (ready && this.players[soundIndex] != null) {
            // In PREFETCH mode the previous sound is stopped and deallocated before the new
            // request is set up.
            if (defaultMode == MODE_PREFETCH) {
                this.stopPlayback();
            }

            this.loopCount = loops;
            this.nextPlayer = this.players[soundIndex];
            this.stopRequested = true;
            if (defaultMode > MODE_PREFETCH_LOOP) {
                return startPlayer(this.nextPlayer) ? soundIndex : -1;
            } else {
                this.wakeThread();
                return soundIndex;
            }
        } else {
            return -1;
        }
    }

    /**
     * Returns false without doing anything while the current player is still STARTED, unless
     * keepLooping is set. On any failure the failing player becomes currentPlayer, so stopPlayback
     * stops and releases it.
     */
    private boolean startPlayer(Player player) {
        if (keepLooping || this.currentPlayer == null || this.currentPlayer.getState() != Player.STARTED) {
            if (defaultMode == MODE_PREFETCH) {
                try {
                    player.prefetch();
                } catch (Exception ex) {
                    this.currentPlayer = player;
                    this.stopPlayback();
                    return false;
                }
            } else if (defaultMode == MODE_PREFETCH_LOOP || defaultMode == MODE_REALIZE) {
                // Switching players stops and releases the old one first. Replaying the same
                // player while it still runs rewinds it to 0 instead of prefetching again.
                if (player != this.currentPlayer) {
                    this.stopPlayback();

                    try {
                        player.prefetch();
                    } catch (Exception ex) {
                        this.currentPlayer = player;
                        this.stopPlayback();
                        return false;
                    }
                } else if (player.getState() == Player.STARTED) {
                    try {
                        player.stop();
                        player.setMediaTime(0L);
                    } catch (Exception ex) {
                        this.currentPlayer = player;
                        this.stopPlayback();
                        return false;
                    }
                }
            }

            try {
                // In these two modes repeats come from playerUpdate, so the listener is attached
                // only when more than one play is wanted; removing it first keeps it from being
                // registered twice. Other modes pass the count to the player's own setLoopCount.
                if (defaultMode == MODE_PREFETCH || defaultMode == MODE_PREFETCH_LOOP) {
                    try {
                        if (this.loopCount == -1 || this.loopCount > 1) {
                            player.removePlayerListener(this);
                            player.addPlayerListener(this);
                        }
                    } catch (Exception ex) {
                    }
                } else {
                    player.setLoopCount(this.loopCount);
                }

                player.start();
                this.currentPlayer = player;
                return true;
            } catch (Exception ex) {
                this.currentPlayer = player;
                this.stopPlayback();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Resets loopCount to 1 and clears any pending start. A stopped player is left PREFETCHED; in
     * the three per-play modes it is then deallocated, while in NONE and PREFETCH_ALL it stays
     * prefetched for the next play.
     */
    public final void stopPlayback() {
        this.stopRequested = false;
        if (this.currentPlayer != null) {
            this.loopCount = 1;
            if (defaultMode == MODE_PREFETCH || defaultMode == MODE_PREFETCH_LOOP) {
                this.currentPlayer.removePlayerListener(this);
            }

            if (this.currentPlayer.getState() == Player.STARTED) {
                try {
                    this.currentPlayer.stop();
                } catch (MediaException ex) {
                }
            }

            if ((defaultMode == MODE_PREFETCH || defaultMode == MODE_PREFETCH_LOOP || defaultMode == MODE_REALIZE) && this.currentPlayer.getState() == Player.PREFETCHED) {
                this.currentPlayer.deallocate();
            }

            this.currentPlayer = null;
        }

    }

    /**
     * Stop, deallocate and close run in that order, each checking the state the previous step
     * left, so a started player ends up closed. Every slot is set to null. running is cleared
     * before the thread is woken, so the run loop returns instead of waiting again.
     */
    public final void close() {
        this.stopPlayback();
        this.running = false;

        for(int i = 0; i < this.players.length; ++i) {
            if (this.players[i] != null) {
                try {
                    if (this.players[i].getState() == Player.STARTED) {
                        this.players[i].stop();
                    }

                    if (this.players[i].getState() == Player.PREFETCHED) {
                        this.players[i].deallocate();
                    }

                    if (this.players[i].getState() == Player.REALIZED || this.players[i].getState() == Player.UNREALIZED) {
                        this.players[i].close();
                    }
                } catch (Exception ex) {
                }
            }

            this.players[i] = null;
        }

        this.currentPlayer = null;
        this.nextPlayer = null;
        this.players = null;
        if (this.thread != null) {
            try {
                this.stopRequested = false;
                this.wakeThread();
            } catch (Exception ex) {
            }

            this.thread = null;
        }

    }

    /**
     * Accepts only the three Thread constant names; any other string leaves the priority
     * unchanged.
     */
    public final void setThreadPriority(String priority) {
        int threadPriority;
        if (priority.equals("NORM_PRIORITY")) {
            threadPriority = Thread.NORM_PRIORITY;
        } else if (priority.equals("MIN_PRIORITY")) {
            threadPriority = Thread.MIN_PRIORITY;
        } else {
            if (!priority.equals("MAX_PRIORITY")) {
                return;
            }

            threadPriority = Thread.MAX_PRIORITY;
        }

        if (this.thread != null) {
            this.thread.setPriority(threadPriority);
        }

    }

    /**
     * The volume is multiplied by 10 to give the VolumeControl level on its 0 to 100 scale, so 7
     * becomes 70. A volume of zero stops the current sound instead of muting it. Players without a
     * VolumeControl fail inside the try and are skipped.
     */
    public final void setVolume(int volume) {
        if (volume == 0) {
            this.stopPlayback();
        } else if (this.players != null) {
            for(int i = 0; i < this.players.length; ++i) {
                if (this.players[i] != null) {
                    try {
                        VolumeControl volumeControl = (VolumeControl)this.players[i].getControl("VolumeControl");
                        volumeControl.setLevel(volume * 10);
                    } catch (Throwable t) {
                    }
                }
            }
        }

    }
}
