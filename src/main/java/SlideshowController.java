/*
 * Runs an image slideshow built from a server list. An updater thread fetches an XML slide list,
 * caches the images in numbered record stores plus one list store, and fills the shared slides
 * vector. A player thread waits on signal and loads the next cached image whenever an advance is
 * requested. Drawing is driven by paint calls, each stepping a state machine that slides an image
 * on, holds it, slides it off and then requests the next one. configure must run first to set the
 * URL, store name and screen size; reset stops the player and startPlayback launches a new one.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public final class SlideshowController implements Runnable {
    // Layout and slideshow constants.
    private static int orientation = 1;
    /**
     * configure picks SLIDE_DOWN when the screen is wider than tall and SLIDE_UP otherwise; the
     * four horizontal values choose the side an image enters from and whether it aligns to the top
     * or bottom edge.
     */
    private static final int SLIDE_DOWN = 0;
    private static final int SLIDE_UP = 1;
    private static final int SLIDE_RIGHT_TOP = 2;
    private static final int SLIDE_RIGHT_BOTTOM = 3;
    private static final int SLIDE_LEFT_TOP = 4;
    private static final int SLIDE_LEFT_BOTTOM = 5;
    /**
     * Milliseconds to wait after the last change before the next image starts sliding in.
     */
    private static final int DELAY_MS = 3000;
    /**
     * Milliseconds a fully shown image stays in place before sliding out, when more than one slide
     * exists.
     */
    private static final int SHOW_MS = 10000;
    private static volatile Image currentImage = null;
    private static volatile String currentLink = null;
    /**
     * Set by the player thread once currentImage holds the slide for the latest advance; paint
     * draws nothing while it is false.
     */
    private static volatile boolean imageReady = false;
    /**
     * One of the STATE_ values, stepped by each paint call through wait, slide in, hold and slide
     * out.
     */
    private static int state = 0;
    /**
     * Image x, y, width and height, indexed by the IDX_ constants; also the lock that serializes
     * state-machine steps.
     */
    private static final int[] imagePosition = new int[4];
    /**
     * Offsets added to the image position when drawing, set by configure.
     */
    private static int originX = 0;
    private static int originY = 0;
    /**
     * Time of the last advance or finished animation; DELAY_MS and SHOW_MS are counted from here.
     */
    private static long lastChangeTime = 0L;
    /**
     * Per-step pixel speed, derived from acceleration in moveImage.
     */
    private static long speed = 0L;
    private static long acceleration = 0L;
    /**
     * Coordinate on the moving axis where the current animation stops.
     */
    private static int targetPos = 0;
    /**
     * Coordinate the image slides out to.
     */
    private static int endPos = 0;
    /**
     * Index into imagePosition that animations move: AXIS_X or AXIS_Y.
     */
    private static int axis = 0;
    /**
     * True when the animation increases the coordinate.
     */
    private static boolean movingForward = false;
    private static String slideListUrl = null;
    private static String recordName = null;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    /**
     * Width and height read from the slideshow element of the list; stays -1 when the attributes
     * are absent or not numbers.
     */
    private static final int[] canvasSize = {-1 , -1};
    /**
     * One of the status constants; changed through setStatus, which cannot move it away from
     * NOT_STARTED, and directly by startPlayback.
     */
    private static int status = -1;
    /**
     * Keeps the player loop alive; reset clears it so the loop exits.
     */
    private static volatile boolean running = false;
    /**
     * Advances the player thread has not yet applied; several are folded into one index jump.
     */
    private static volatile int pendingCount = 0;
    /**
     * Wakes the player thread when an advance or reset arrives.
     */
    private static final Object signal = new Object();
    /**
     * Index in slides of the shown image; -1 before the first advance so that advance selects 0.
     */
    private static int currentIndex = -1;
    /**
     * Each element is a String[4]: game_id, link, image store index (a URL until downloaded) and
     * timestamp. It is also the lock for list and store changes.
     */
    private static final Vector slides = new Vector();
    /**
     * Set once the updater thread has been started; only configure clears it, so the list is
     * fetched once per configure.
     */
    private static boolean loaded = false;
    /**
     * Set when the updater is done, letting the player report ERROR for an empty list.
     */
    private static boolean finished = false;
    /**
     * Held by the updater thread for its whole run.
     */
    private static final Object updateLock = new Object();
    /**
     * Held by the player thread for its whole run; startPlayback takes it, so a new player waits
     * for the old one to exit.
     */
    private static final Object loadLock = new Object();
    /**
     * While true, no new image slides in and a held image slides out at once; setIdle and wake
     * toggle it.
     */
    private static boolean idle = true;
    /**
     * Lets the next slide start without waiting DELAY_MS.
     */
    private static boolean restartFlag = false;

    // Slideshow states.
    private static final int STATE_DRAW = 0;
    /**
     * STATE_NEXT holds a fully shown image; STATE_ANIM_FWD slides it in; STATE_ANIM_REV slides it
     * out.
     */
    private static final int STATE_NEXT = 1;
    private static final int STATE_ANIM_FWD = 2;
    private static final int STATE_ANIM_REV = 3;

    // Slideshow statuses.
    private static final int NOT_STARTED = -1;
    private static final int LOADING = 0;
    private static final int RUNNING = 1;
    private static final int ERROR = 2;

    // Layout axes.
    private static final int AXIS_X = 0;
    private static final int AXIS_Y = 1;

    // Layout array indices.
    private static final int IDX_X = 0;
    private static final int IDX_Y = 1;
    private static final int IDX_W = 2;
    private static final int IDX_H = 3;

    // Record store constants.
    private static final int RECORD_COUNT = 15;
    /**
     * Attempts per image download.
     */
    private static final int DOWNLOAD_TRIES = 2;
    /**
     * Bytes of the list URL used when configure gets null, turned into a String with the platform
     * default encoding.
     */
    private static final byte[] defaultUrl = new byte[] { 104, 116, 116, 112,
            58, 47, 47, 119, 97, 112, 46, 104, 101, 114, 111, 99, 114, 97, 102,
            116, 46, 99, 111, 109, 47, 101, 120, 116, 101, 114, 110, 97, 108,
            47, 97, 112, 105, 47, 103, 101, 116, 95, 115, 108, 105, 100, 101,
            115, 104, 111, 119 };
    /**
     * Selects which job run performs: the slide-list update or the player loop.
     */
    private boolean isUpdater = false;

    private SlideshowController(boolean isUpdater) {
        this.isUpdater = isUpdater;
    }

    /**
     * Builds the list URL, clears the in-memory slide list and restarts playback. The query string
     * always ends with width, port and prod; for example, a URL with no "?" and width 240 gets
     * "?width=240&port=...&prod=...".
     */
    public static final void configure(String slideListUrl,
            String recordName, int screenWidth, int screenHeight, int port,
            int prod, int originX, int originY) {
        SlideshowController.screenWidth = screenWidth;
        SlideshowController.screenHeight = screenHeight;
        // Wider-than-tall screens slide images down from above; the others slide them up from
        // below.
        SlideshowController.orientation = (SlideshowController.screenWidth > SlideshowController.screenHeight ? 0
                : 1);
        SlideshowController.slideListUrl = (slideListUrl == null ? new String(
                SlideshowController.defaultUrl) : slideListUrl);
        SlideshowController.slideListUrl = SlideshowController.slideListUrl
                + (SlideshowController.slideListUrl.indexOf("?") != -1 ? "&"
                        : "?");
        SlideshowController.slideListUrl = SlideshowController.slideListUrl
                + "width=" + SlideshowController.screenWidth;
        SlideshowController.slideListUrl = SlideshowController.slideListUrl
                + "&port=" + port;
        SlideshowController.slideListUrl = SlideshowController.slideListUrl
                + "&prod=" + prod;
        SlideshowController.recordName = recordName;
        SlideshowController.originX = originX;
        SlideshowController.originY = originY;
        // Done under the slides lock, which the updater and player also hold when they change the
        // list.
        synchronized (SlideshowController.slides) {
            SlideshowController.slides.removeAllElements();
            SlideshowController.loaded = false;
            SlideshowController.finished = false;
        }
        // Stops a running or failed slideshow first, so startPlayback() starts anew.
        reset();
        startPlayback();
    }

    public static final void startPlayback() {
        // Has no effect unless reset has put the status back to NOT_STARTED, so repeated calls
        // during playback do nothing.
        if (SlideshowController.status != NOT_STARTED) {
            return;
        }
        // Status is then set directly, because setStatus ignores changes away from NOT_STARTED.
        reset();
        SlideshowController.status = LOADING;
        // The updater is started at most once per configure; later restarts reuse the list it
        // built.
        if (!loaded) {
            SlideshowController.loaded = true;
            new Thread(new SlideshowController(true)).start();
            Thread.yield();
        }
        // Blocks until any earlier player thread has left runSlideshow, since that thread holds
        // loadLock throughout.
        synchronized (loadLock) {
            SlideshowController.running = true;
        }
        new Thread(new SlideshowController(false)).start();
        Thread.yield();
    }

    public static final synchronized int getStatus() {
        return SlideshowController.status;
    }

    /**
     * Sets status back to NOT_STARTED, tells the player loop to exit and wakes it, and returns all
     * per-show animation state to its start.
     */
    public static final void reset() {
        setStatus(NOT_STARTED);
        SlideshowController.running = false;
        SlideshowController.pendingCount = 0;
        SlideshowController.currentIndex = -1;
        SlideshowController.imageReady = false;
        SlideshowController.currentImage = null;
        SlideshowController.currentLink = null;
        SlideshowController.state = STATE_DRAW;
        SlideshowController.lastChangeTime = 0L;
        SlideshowController.idle = true;
        SlideshowController.restartFlag = false;
        notifyWorker();
    }

    /**
     * Requests the next slide by hiding the current image, restarting the delay clock and waking
     * the player, which moves currentIndex by the pending count.
     */
    private static void advance() {
        SlideshowController.imageReady = false;
        SlideshowController.lastChangeTime = System.currentTimeMillis();
        SlideshowController.pendingCount++;
        notifyWorker();
    }

    /**
     * Steps the animation once and, if an image is ready, draws it at its position plus the
     * origin; anchor 20 is Graphics.TOP | Graphics.LEFT. The animation only moves as often as this
     * is called.
     */
    public static final void paint(Graphics g) {
        if (isReadyToDraw()) {
            try {
                g.drawImage(SlideshowController.currentImage,
                        SlideshowController.imagePosition[IDX_X]
                                + SlideshowController.originX,
                        SlideshowController.imagePosition[IDX_Y]
                                + SlideshowController.originY, 20);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false unless status is RUNNING; otherwise it runs one step for the current state. It
     * draws only when that step allows and the player has the image ready. An exception in a step
     * is printed and counts as no draw.
     */
    private static boolean isReadyToDraw() {
        boolean canDraw = false;
        if (SlideshowController.status == RUNNING) {
            synchronized (SlideshowController.imagePosition) {
                try {
                    switch (SlideshowController.state) {
                    case STATE_DRAW:
                        canDraw = waitBeforeSlide();
                        break;

                    case STATE_NEXT:
                        canDraw = checkNextSlide();
                        break;

                    case STATE_ANIM_FWD:
                        canDraw = moveImage(true);
                        break;

                    case STATE_ANIM_REV:
                        canDraw = moveImage(false);
                        break;

                    default:
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return canDraw && SlideshowController.imageReady;
    }

    // Wait before starting the slide transition.
    private static final boolean waitBeforeSlide() {
        // Stays hidden until DELAY_MS has passed since the last change (skipped when restartFlag
        // is set), the image is ready and the show is not idle; for example, 1000 ms after a
        // change with no restartFlag it returns false.
        if ((Math.abs(System.currentTimeMillis()
                - SlideshowController.lastChangeTime) < DELAY_MS && !SlideshowController.restartFlag)
                || !SlideshowController.imageReady
                || SlideshowController.idle) {
            return false;
        }
        // Clears the flag so only this one start skips the delay; layoutImage places the image
        // off-screen and the slide-in begins from zero acceleration.
        SlideshowController.restartFlag = false;
        layoutImage();
        SlideshowController.acceleration = 0L;
        SlideshowController.state = STATE_ANIM_FWD;
        return true;
    }

    // Start sliding the current image out once it has been shown long enough.
    private static final boolean checkNextSlide() {
        // Slides out after SHOW_MS when there is more than one slide, or at once when idle. With a
        // single slide and no idle call, the slide stays shown.
        if ((Math.abs(System.currentTimeMillis()
                - SlideshowController.lastChangeTime) >= SHOW_MS && SlideshowController.slides
                .size() > 1)
                || SlideshowController.idle) {
            // Sliding out reuses moveImage with the exit coordinate as target. Vertical modes
            // reverse direction, so the image leaves the way it came; horizontal modes keep it, so
            // the image continues across.
            SlideshowController.targetPos = SlideshowController.endPos;
            SlideshowController.acceleration = 0L;
            SlideshowController.movingForward = (SlideshowController.orientation == SLIDE_DOWN ? false
                    : SlideshowController.orientation == SLIDE_UP
                            || SlideshowController.orientation == SLIDE_RIGHT_TOP
                            || SlideshowController.orientation == SLIDE_RIGHT_BOTTOM);
            SlideshowController.state = STATE_ANIM_REV;
        }
        // Returns true in every case, so the held image keeps being drawn.
        return true;
    }

    // Animate the slide position.
    private static final boolean moveImage(boolean slidingIn) {
        // Speed grows by one pixel every two steps: with acceleration 0, 5, 10, 15 and 20 the
        // moves are 3, 3, 4, 4 and 5 pixels.
        SlideshowController.speed = 3L + SlideshowController.acceleration / 10L;
        SlideshowController.acceleration += 5L;
        SlideshowController.imagePosition[SlideshowController.axis] += (SlideshowController.movingForward ? SlideshowController.speed
                : -SlideshowController.speed);
        // Keeps going while the target has not been reached or passed in the direction of travel;
        // for example, moving forward from -101 toward 0 it continues while the coordinate is
        // below 0.
        if ((!SlideshowController.movingForward || SlideshowController.imagePosition[SlideshowController.axis] < SlideshowController.targetPos)
                && (SlideshowController.movingForward || SlideshowController.imagePosition[SlideshowController.axis] > SlideshowController.targetPos)) {
            return true;
        }
        // On arrival the overshoot is removed by snapping exactly to the target, and the hold or
        // delay timer restarts.
        SlideshowController.lastChangeTime = System.currentTimeMillis();
        SlideshowController.imagePosition[SlideshowController.axis] = SlideshowController.targetPos;
        // After sliding out, it returns to the wait state, requests the next slide and skips
        // drawing this step.
        if (!slidingIn) {
            SlideshowController.state = STATE_DRAW;
            advance();
            return false;
        }
        // After sliding in, the image is held in STATE_NEXT.
        SlideshowController.state = STATE_NEXT;
        return true;
    }

    // Compute the start, target and exit positions of the current image.
    private static final void layoutImage() {
        // Reads the image size, so currentImage must be set; waitBeforeSlide calls this only when
        // imageReady is true.
        SlideshowController.imagePosition[IDX_W] = SlideshowController.currentImage
                .getWidth();
        SlideshowController.imagePosition[IDX_H] = SlideshowController.currentImage
                .getHeight();
        if (SlideshowController.orientation == SLIDE_DOWN
                || SlideshowController.orientation == SLIDE_UP) {
            SlideshowController.axis = AXIS_Y;
            // Vertical modes center the image horizontally; for example, screen width 240 and
            // image width 200 give x = 20.
            SlideshowController.imagePosition[IDX_X] = (SlideshowController.screenWidth - SlideshowController.imagePosition[IDX_W]) >> 1;
            if (SlideshowController.orientation == SLIDE_DOWN) {
                // SLIDE_DOWN starts one pixel above the top edge and stops at y = 0.
                SlideshowController.imagePosition[IDX_Y] = -(SlideshowController.imagePosition[IDX_H] + 1);
                SlideshowController.targetPos = 0;
                SlideshowController.movingForward = true;
            } else {
                // SLIDE_UP starts one pixel below the bottom edge and stops with the image bottom
                // on the screen bottom.
                SlideshowController.imagePosition[IDX_Y] = SlideshowController.screenHeight + 1;
                SlideshowController.targetPos = SlideshowController.screenHeight
                        - SlideshowController.imagePosition[IDX_H];
                SlideshowController.movingForward = false;
            }
            // The exit coordinate equals the start, so the image leaves the way it came.
            SlideshowController.endPos = SlideshowController.imagePosition[IDX_Y];
        } else {
            SlideshowController.axis = AXIS_X;
            switch (SlideshowController.orientation) {
            case SLIDE_RIGHT_TOP:
                // Horizontal modes start one pixel beyond one side and exit one pixel beyond the
                // other side.
                SlideshowController.imagePosition[IDX_X] = -(SlideshowController.imagePosition[IDX_W] + 1);
                SlideshowController.imagePosition[IDX_Y] = 0;
                SlideshowController.endPos = SlideshowController.screenWidth + 1;
                SlideshowController.movingForward = true;
                break;

            case SLIDE_RIGHT_BOTTOM:
                SlideshowController.imagePosition[IDX_X] = -(SlideshowController.imagePosition[IDX_W] + 1);
                SlideshowController.imagePosition[IDX_Y] = SlideshowController.screenHeight
                        - SlideshowController.imagePosition[IDX_H];
                SlideshowController.endPos = SlideshowController.screenWidth + 1;
                SlideshowController.movingForward = true;
                break;

            case SLIDE_LEFT_TOP:
                SlideshowController.imagePosition[IDX_X] = SlideshowController.screenWidth + 1;
                SlideshowController.imagePosition[IDX_Y] = 0;
                SlideshowController.endPos = -(SlideshowController.imagePosition[IDX_W] + 1);
                SlideshowController.movingForward = false;
                break;

            case SLIDE_LEFT_BOTTOM:
                SlideshowController.imagePosition[IDX_X] = SlideshowController.screenWidth + 1;
                SlideshowController.imagePosition[IDX_Y] = SlideshowController.screenHeight
                        - SlideshowController.imagePosition[IDX_H];
                SlideshowController.endPos = -(SlideshowController.imagePosition[IDX_W] + 1);
                SlideshowController.movingForward = false;
                break;

            default:
                break;
            }
            // Centers horizontally: the subtraction binds before the shift, so width 240 and image
            // 200 give 20.
            SlideshowController.targetPos = SlideshowController.screenWidth
                    - SlideshowController.imagePosition[IDX_W] >> 1;
        }
    }

    /**
     * Stops new slides and, through checkNextSlide, sends a held image out at once.
     */
    public static final void setIdle() {
        SlideshowController.idle = true;
    }

    /**
     * Resumes from idle and lets the next slide start without the DELAY_MS wait; has no effect
     * when not idle.
     */
    public static final void wake() {
        if (SlideshowController.idle) {
            SlideshowController.restartFlag = true;
            SlideshowController.idle = false;
        }
    }

    /**
     * Wakes the player thread if it is waiting on signal, then yields so it can run.
     */
    private static void notifyWorker() {
        synchronized (signal) {
            signal.notify();
        }
        Thread.yield();
    }

    /**
     * Fetch the latest slide list and update RecordStores.
     * 
     * @param forceUpdate
     *            force update all slides from new slide list.
     */
    private static void loadSlides(boolean forceUpdate) {
        try {
            Vector remote;
            // A null list (no response, no slides or a parse error) leaves the cache and slides
            // untouched.
            if ((remote = fetchSlideList()) != null) {
                Vector local = readCachedSlides();
                // When there is no usable cache, or when forced, every store and the in-memory
                // list are wiped and all slides are downloaded again.
                if (forceUpdate || local == null) {
                    synchronized (slides) {
                        deleteAllRecords();
                        local = null;
                        slides.removeAllElements();
                    }
                }
                Vector toLoad = new Vector();
                String[] slide;
                for (int i = 0; i < remote.size(); i++) {
                    slide = (String[]) remote.elementAt(i);
                    boolean found = false;
                    for (int j = 0; local != null && j < local.size(); j++) {
                        try {
                            String[] cached;
                            // A remote slide reuses a cached image when game_id and timestamp both
                            // match and the cached index parses as non-negative; a null field or
                            // bad index is caught and treated as no match.
                            if ((cached = (String[]) local.elementAt(j))[0]
                                    .equals(slide[0])
                                    && cached[3].equals(slide[3])
                                    && Integer.parseInt(cached[2]) >= 0) {
                                // The src URL is replaced by the cached store index, the form
                                // loadSlideImage reads.
                                slide[2] = cached[2];
                                found = true;
                                break;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    if (found) {
                        synchronized (slides) {
                            slides.addElement(slide);
                            // The list store is rewritten after each addition, so the cache keeps
                            // pace with slides as it grows.
                            saveSlides(slides);
                            // The first slide available while LOADING switches playback to RUNNING
                            // and requests it at once, without the DELAY_MS wait.
                            if (getStatus() == LOADING) {
                                setStatus(RUNNING);
                                advance();
                                SlideshowController.restartFlag = true;
                            }
                        }
                    } else {
                        toLoad.addElement(slide);
                    }
                }
                // Deletes each numbered image store that no slide in the list refers to, freeing
                // room for downloads; for example, if slides use stores 0 and 3, stores 1, 2 and 4
                // to 14 are removed.
                for (int i = 0; i < RECORD_COUNT; i++) {
                    boolean stale = true;
                    for (int j = 0; j < slides.size(); j++) {
                        if (i == Integer
                                .parseInt(((String[]) slides.elementAt(j))[2])) {
                            stale = false;
                            break;
                        }
                    }
                    if (stale) {
                        synchronized (slides) {
                            deleteRecord(i);
                        }
                    }
                    Thread.yield();
                }

                for (int i = 0; i < toLoad.size(); i++) {
                    slide = (String[]) toLoad.elementAt(i);
                    byte[] imgData = null;
                    // Tries the download up to DOWNLOAD_TRIES times; a null result or an exception
                    // moves on to the next try.
                    for (int j = 0; j < DOWNLOAD_TRIES; j++) {
                        try {
                            if ((imgData = ByteCodec.httpRequest(slide[2], "GET",
                                    null)) == null)
                                continue;
                            break;
                        } catch (Exception ex) {
                            Thread.yield();
                        }
                    }
                    // A slide whose download failed on every try is left out of the list.
                    if (imgData != null) {
                        // The image goes into the first empty store, and the slide's URL field
                        // becomes that store's index as a string.
                        slide[2] = new StringBuffer().append(
                                storeRecord(imgData)).toString();
                        synchronized (SlideshowController.slides) {
                            slides.addElement(slide);
                            saveSlides(slides);
                            if (getStatus() == LOADING) {
                                setStatus(RUNNING);
                                advance();
                                SlideshowController.restartFlag = true;
                            }
                        }
                        Thread.yield();
                    }
                }
                return;
            } else {
                return;
            }
        } catch (Exception ex) {
            // Any other failure wipes all stores and the in-memory list.
            synchronized (SlideshowController.slides) {
                deleteAllRecords();
                slides.removeAllElements();
                ex.printStackTrace();
                return;
            }
        }
    }

    /**
     * Fetches the list XML and returns one String[4] per complete slide element, in document
     * order; returns null on no response, no slides or any error.
     */
    private static Vector fetchSlideList() {
        try {
            byte[] xmlData;
            if ((xmlData = ByteCodec.httpRequest(SlideshowController.slideListUrl, "GET",
                    null)) == null) {
                return null;
            }
            KXmlParser pullParser;
            (pullParser = new KXmlParser())
                    .setInput(new InputStreamReader(
                            new ByteArrayInputStream(xmlData)));
            String[] slide;
            slide = null;
            Vector slides = new Vector();
            int eventType;
            while ((eventType = pullParser.next()) != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // The slideshow element's width and height go into canvasSize; a missing or
                    // non-numeric value leaves the earlier value.
                    if ("slideshow".equals(pullParser.getName())) {
                        try {
                            SlideshowController.canvasSize[AXIS_X] = Integer
                                    .parseInt(pullParser.getAttributeValue(
                                            null, "width"));
                            SlideshowController.canvasSize[AXIS_Y] = Integer
                                    .parseInt(pullParser.getAttributeValue(
                                            null, "height"));
                        } catch (Exception ignored) {
                        }
                    } else if ("slide".equals(pullParser.getName())) {
                        (slide = new String[4])[IDX_X] = pullParser
                                .getAttributeValue(null, "game_id");
                        slide[AXIS_Y] = pullParser.getAttributeValue(
                                null, "link");
                        slide[IDX_W] = pullParser.getAttributeValue(
                                null, "src");
                        slide[IDX_H] = pullParser.getAttributeValue(
                                null, "timestamp");
                    }
                } else if (eventType == XmlPullParser.END_TAG
                        && "slide".equals(pullParser.getName()) && slide != null) {
                    slides.addElement(slide);
                    slide = null;
                }
            }
            if (slides.size() > 0) {
                return slides;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes the image cached for slides[index] and takes its link. It returns false on a bad
     * index, missing store, decode failure or null link, so the player can try the next slide.
     */
    private static boolean loadSlideImage(int index) {
        try {
            if (slides.size() <= index) {
                return false;
            }
            String[] slide;
            byte[] data;
            SlideshowController.currentImage = Image
                    .createImage(
                            data = readRecord(Integer
                                    .parseInt((slide = (String[]) slides
                                            .elementAt(index))[IDX_W])), 0,
                            data.length);
            SlideshowController.currentLink = slide[AXIS_Y];
            if (SlideshowController.currentImage == null
                    || SlideshowController.currentLink == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the list store written by saveSlides: an int count, then four UTF strings per slide. A
     * zero count, missing store or read error gives null.
     */
    private static Vector readCachedSlides() {
        try {
            DataInputStream dis;
            int length;
            if ((length = (dis = new DataInputStream(
                    new ByteArrayInputStream(readRecord(-1)))).readInt()) > 0) {
                Vector slides;
                slides = new Vector(length);
                String[] slide;
                slide = null;
                for (int i = 0; i < length; i++) {
                    slide = new String[4];
                    for (int j = 0; j < slide.length; j++) {
                        slide[j] = dis.readUTF();
                    }
                    slides.addElement(slide);
                }
                dis.close();
                return slides;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static void saveSlides(Vector list) throws Exception {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream baos;
            DataOutputStream dos;
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            Object obj = null;
            int size;
            dos.writeInt(size = list.size());
            for (int i = 0; i < size; i++) {
                obj = list.elementAt(i);
                for (int j = 0; j < ((String[]) obj).length; j++) {
                    // The link field is written as an empty string; the other three are kept.
                    dos.writeUTF(j == AXIS_Y ? "" : ((String[]) obj)[j]);
                }
            }
            baos.flush();
            byte[] record;
            record = baos.toByteArray();
            baos.close();
            // The list store is deleted and recreated, so it holds one record with id 1, which
            // readRecord reads.
            deleteRecord(-1);
            (rs = RecordStore.openRecordStore(recordName, true)).addRecord(
                    record, 0, record.length);
        } finally {
            // Handed to AppConfig.closeStore on success or failure, including when rs is still
            // null.
            AppConfig.closeStore(rs);
        }
    }

    /**
     * Puts the bytes into the first empty store among the RECORD_COUNT numbered stores, creating
     * it if absent, and returns its number. For example, with stores 0 and 1 occupied it returns
     * 2; it throws when all are full.
     */
    private static int storeRecord(byte[] record) throws Exception {
        RecordStore rs = null;
        for (int i = 0; i < RECORD_COUNT; i++) {
            try {
                if ((rs = RecordStore.openRecordStore(new StringBuffer(
                        String.valueOf(recordName)).append("i")
                        .append(i).toString(), true))
                        .getNumRecords() == 0) {
                    rs.addRecord(record, 0, record.length);
                    return i;
                }
            } finally {
                AppConfig.closeStore(rs);
            }
        }
        throw new Exception();
    }

    private static byte[] readRecord(int index) throws Exception {
        RecordStore rs = null;
        try {
            // Index -1 names the list store (recordName alone); 0 and up name image stores with
            // suffix i plus the number. Record 1 is read because each store holds a single record.
            return (rs = RecordStore.openRecordStore(new StringBuffer(String
                    .valueOf(recordName)).append(
                    index >= 0 ? new StringBuffer("i").append(index).toString()
                            : "").toString(), false)).getRecord(1);
        } finally {
            AppConfig.closeStore(rs);
        }
    }

    private static void deleteRecord(int index) {
        try {
            // Removes a whole store, using the same naming as readRecord; errors such as a missing
            // store are ignored.
            RecordStore.deleteRecordStore(new StringBuffer(String
                    .valueOf(recordName)).append(
                    index >= 0 ? new StringBuffer("i").append(index).toString()
                            : "").toString());
        } catch (Exception e) {
        }
    }

    private static final void deleteAllRecords() {
        // Starts at -1 so the list store is removed along with every image store.
        for (int i = -1; i < RECORD_COUNT; i++) {
            deleteRecord(i);
        }
    }

    private static synchronized void setStatus(int status) {
        // Once reset sets NOT_STARTED, late calls from worker threads cannot change the status
        // back.
        if (SlideshowController.status != NOT_STARTED) {
            SlideshowController.status = status;
        }
    }

    private static void performUpdate() {
        loadSlides(false);
        // Reports RUNNING if any slide survived the update and ERROR otherwise, then marks the
        // update finished.
        setStatus(slides.size() > 0 ? RUNNING : ERROR);
        finished = true;
    }

    private static void runSlideshow() {
        synchronized (slides) {
            // An empty list after a finished update is an error; otherwise the first slide is
            // requested as soon as slides exist.
            if (finished && slides.size() < 1) {
                setStatus(ERROR);
            } else {
                if (getStatus() == LOADING && slides.size() > 0) {
                    setStatus(RUNNING);
                }
                if (getStatus() == RUNNING && pendingCount == 0) {
                    advance();
                    SlideshowController.restartFlag = true;
                }
            }
        }
        // Runs until reset clears running or the status leaves LOADING and RUNNING.
        while ((SlideshowController.status == LOADING
                || SlideshowController.status == RUNNING)
                && SlideshowController.running) {
            if (pendingCount <= 0) {
                synchronized (signal) {
                    try {
                        // Checked again under the lock, so an advance or reset that came since
                        // is not missed.
                        if (pendingCount <= 0 && SlideshowController.running) {
                            signal.wait();
                        }
                        // reset wakes the thread with running false, which ends the loop here.
                        if (!SlideshowController.running) {
                            return;
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            synchronized (slides) {
                if (pendingCount > 0) {
                    SlideshowController.imageReady = false;
                    // Folds all pending advances into one index move, wrapping to 0; for example,
                    // with 3 slides, index 1 and 2 pending, the index becomes 0.
                    while (pendingCount > 0) {
                        if (++SlideshowController.currentIndex >= slides.size()) {
                            SlideshowController.currentIndex = 0;
                        }
                        pendingCount--;
                    }
                    // imageReady is set only if no new advance arrived meanwhile; a failed load
                    // adds one pending advance so the next slide is tried.
                    if (loadSlideImage(SlideshowController.currentIndex)) {
                        if (pendingCount <= 0) {
                            SlideshowController.imageReady = true;
                        }
                    } else {
                        pendingCount++;
                    }
                }
            }
            Thread.yield();
        }
    }

    public final void run() {
        // Each job runs under its own lock, so at most one updater and one player run their jobs
        // at a time.
        if (isUpdater) {
            synchronized (updateLock) {
                performUpdate();
            }
        } else {
            synchronized (loadLock) {
                runSlideshow();
            }
        }
    }
}
