/*
 * Holds a static, process-wide configuration store for a MIDlet. Key/value settings are read from
 * a bundled resource into a shared Hashtable, and a lookup may be redirected to a JAD application
 * property when its value carries a fixed prefix. loadDeviceSettings fills the cache and moves
 * indexed text entries into TextDisplay.texts. loadSettings then reads SIM-dependent SMS entries,
 * a credit count and a decoded configuration from that cache and those texts, so it relies on both
 * being filled. Helper routines cover line reading, splitting, replacement, word wrapping for a
 * bitmap font and a checksum built from application properties; all state is static and shared by
 * every caller.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class AppConfig {
    /**
     * Shared MIDlet reference used by getProperty, openResource, openUrl and computeChecksum. Once
     * releaseMidlet clears it, openResource returns null and getProperty indirections resolve to
     * null, because the resulting exception is caught.
     */
    public static aow2 midlet = null;
    /**
     * Subscriber number read from a system property, and only when a SIM is reported. A leading
     * '+' is stripped so that prefix matching in parseConfigEntry and decodeConfig compares digits
     * only.
     */
    public static String msisdn = null;
    public static String version = "1.0.0";
    public static String displayVersion = version;
    public static String token = null;
    public static String savedToken = null;
    public static boolean enabled = false;
    public static boolean simPresent = false;
    public static String pendingReply = null;
    public static String tafNumber = null;
    /**
     * Four-element entries built by parseConfigEntry: index 0 is the matched prefix (left null for
     * a single-entry config), 1 the port, 2 the message text and 3 the ratio field.
     */
    public static String[] unlockSms = null;
    public static String[] addSms = null;

    public static String gameId = null;
    public static String provId = null;
    public static String langId = null;
    public static String prodId = null;
    public static String portId = null;
    /**
     * Defaults to 1 and keeps its previous value whenever the ADDCRD setting fails to decode or
     * parse.
     */
    public static int credit = 1;
    public static boolean sendOnStart = false;
    public static boolean reinitRequired = false;

    /**
     * A cached value that starts with this marker is an indirection: getProperty replaces it with
     * the JAD attribute named by the rest of the value.
     */
    private static String propertyPrefix = "JADPRP-";
    /**
     * On first use it is seeded by loadProperties and shared as GameScreen.levelCache. It
     * therefore holds plain string settings as well as a few entries keyed by non-string objects.
     */
    public static final Hashtable settingsCache = new Hashtable();
    public static final byte[] keyBytes = new byte[] {};

    private static byte[] platformKeyBytes = new byte[] {};

    public static String[] configValues = null;
    public static byte[] payloadBytes = new byte[] {};
    public static String payloadText = null;

    /**
     * Replaces MainCanvas.secretBytes, a byte array, with a String built from it. A second call
     * would fail the byte[] cast, so this must run once only.
     */
    public static void init(aow2 mid) {
        midlet = mid;
        MainCanvas.secretBytes = new String((byte[]) MainCanvas.secretBytes);
        payloadText = new String(payloadBytes);
    }

    public static void loadSettings() {
        // Any integer value above zero counts as a SIM being present; a missing or unparsable
        // value falls back to 0, which means no SIM.
        simPresent = getIntProperty(new String(new byte[] {83, 73, 77}), 0) > 0;
        if (simPresent) {
            msisdn = readSystemProperty();
            if (msisdn != null && msisdn.startsWith("+")) {
                msisdn = msisdn.substring(1);
            }

            tafNumber = getNonEmptyProperty("TAFSMS");

            String placeholder = "[USER_AGENT]";
            String userAgentKey = "SMSUA";

            // The message text of each SMS entry has its user-agent placeholder replaced by the
            // SMSUA setting. When that setting is absent the placeholder is simply removed,
            // because replaceAllOccurrences treats a null replacement as empty.
            unlockSms = parseConfigEntry(getProperty("UNLKS"), msisdn);
            if (unlockSms != null) {
                unlockSms[2] = replaceAllOccurrences(unlockSms[2], placeholder, getProperty(userAgentKey));
            }

            addSms = parseConfigEntry(getProperty("ADDMS"), msisdn);
            if (addSms != null) {
                addSms[2] = replaceAllOccurrences(addSms[2], placeholder, getProperty(userAgentKey));
                // The credit count is stored hex-encoded and decoded with MainCanvas.sleepScale,
                // so it depends on that value at the time of the call. Any decode or parse failure
                // keeps the previous credit.
                try {
                    credit = Integer.parseInt(
                            new String(ByteCodec.hexDecode(getProperty("ADDCRD"), MainCanvas.sleepScale, false)));
                } catch (Exception ex) {
                }
                // The text entry is patched in place, so only the first run finds the placeholder;
                // later runs leave the already-substituted text unchanged.
                TextDisplay.texts[3][34] = replaceAllOccurrences(TextDisplay.texts[3][34], "[CREDITS]", new StringBuffer().append(credit).toString());
            }
        }

        enabled = getBooleanProperty(new String(new byte[] {}), false);
        if (enabled) {
            pendingReply = null;

            String key = "";
            token = null;
            if (token != null && !token.startsWith(new String(GameScreen.urlPrefix2))) {
                setProperty(key, new StringBuffer(String.valueOf(propertyPrefix)).append(token).toString());
                token = getNonEmptyProperty(key);
            }
            savedToken = token;
            reinitRequired = false;

            // The purchase screen is set up only when the license check passes, the HCOC flag is
            // true and an add-credit SMS entry exists. Slots 8, 9, 11 and 12 of the screen-text
            // array stay null.
            if (!GameScreen.isLicenseInvalid() && getBooleanProperty("HCOC", false) && addSms != null) {
                String[] screenTexts = new String[14];
                screenTexts[0] = TextDisplay.texts[1][50];
                screenTexts[1] = TextDisplay.texts[3][23];
                screenTexts[2] = TextDisplay.texts[3][24];
                screenTexts[3] = TextDisplay.texts[3][25];
                screenTexts[4] = TextDisplay.texts[3][26];
                screenTexts[5] = TextDisplay.texts[3][27];
                screenTexts[6] = TextDisplay.texts[3][28];
                screenTexts[7] = TextDisplay.texts[3][29];
                screenTexts[10] = TextDisplay.texts[3][44];
                screenTexts[13] = TextDisplay.texts[3][49];

                ByteCodec.configure(midlet, screenTexts,
                        new String[]{TextDisplay.texts[3][14], TextDisplay.texts[3][15], TextDisplay.texts[3][2],
                                TextDisplay.texts[3][3], TextDisplay.texts[3][16], TextDisplay.texts[3][17],
                                TextDisplay.texts[3][39], TextDisplay.texts[3][40], TextDisplay.texts[3][45],
                                TextDisplay.texts[3][46], TextDisplay.texts[3][48]},
                        langId, new String(keyBytes), gameId, getBooleanProperty("", false),
                        getBooleanProperty("HCOCL", false), 2);

                // Once ByteCodec reports it is configured, pendingReply is cleared again.
                if (ByteCodec.isConfigured()) {
                    pendingReply = null;
                }
            }
        }

        // The current value is passed as the default, so SSAD overrides reinitRequired only when
        // the setting is present.
        reinitRequired = getBooleanProperty("SSAD", reinitRequired);

        // A null result from decodeConfig clears configValues. An exception thrown during
        // decoding, such as one caused by a missing setting, leaves the previous array in place.
        try {
            String configStr = getNonEmptyProperty(new String(new byte[] {}));
            configValues = decodeConfig(configStr);
        } catch (Exception ex) {
        }
    }

    public static void loadDeviceSettings() {
        String key = "";

        try {
            // A read failure is ignored, and the method continues with whatever the cache already
            // holds.
            loadProperties("/sn8p", true, key);
        } catch (IOException e) {
        }
        System.gc();
        sleep(10L);
        // A single buffer is reused for every section and cleared after each one, with a short
        // pause for garbage collection between sections.
        Vector vector = new Vector(200);
        // For each section, the entries T<section>_0, T<section>_1 and so on are moved from the
        // cache into a String array until the first missing index. A gap therefore ends the
        // section: with T2_0, T2_1 and T2_3 cached, texts[2] gets two strings. Moved entries are
        // removed from the cache to free memory.
        for (int section = 0; section < TextDisplay.texts.length; section++) {
            int entry = 0;
            while (true) {
                String entryKey = new StringBuffer("T").append(section).append("_").append(entry).toString();
                Object val = settingsCache.get(entryKey);
                if (val == null) {
                    TextDisplay.texts[section] = AppConfig.toStringArray(vector);
                    vector.removeAllElements();
                    System.gc();
                    sleep(10L);
                    break;
                }
                settingsCache.remove(entryKey);
                vector.addElement(val);
                entry++;
            }
        }

        gameId = getProperty("GAME_ID");
        provId = getProperty("PROV_ID");
        langId = getProperty("LANG_ID");
        prodId = getProperty("PROD_ID");
        portId = getProperty("PORT_ID");
        sendOnStart = getBooleanProperty("", false);
        BitmapFont.useSystemFont = true;
        gcAndWait();
        // Only when gmgPlayerX equals 1 is a flag and value gathered, first from a settings
        // resource and then from application or system properties; later sources override earlier
        // ones. The value is stored only if the flag is on and the value is non-empty; otherwise
        // an empty value is stored.
        if (getIntProperty("gmgPlayerX", 0) == 1) {
            int flag = 0;
            String gmgVal = "";
            try {
                DataInputStream dis = new DataInputStream(openResource("/GMG/GMG_settings.txt"));
                try {
                    String line;
                    // Lines are read byte by byte up to a carriage return. Each value starts two
                    // characters after the colon, which assumes a "key: value" layout.
                    while ((line = readLine(dis, false)) != null) {
                        int colon = line.indexOf(':');
                        if (colon <= -1) continue;
                        String lhs = line.substring(0, colon);
                        if (lhs.equals("")) {
                            String val = line.substring(colon + 2, line.length());
                            if (val.equals("Off")) {
                                flag = 0;
                            } else if (val.equals("")) {
                                flag = 1;
                            }
                        }
                        if (lhs.equals("")) {
                            gmgVal = line.substring(colon + 2, line.length());
                        }
                    }
                } catch (EOFException e) {
                }
                dis.close();
            } catch (Exception e) {
            }

            String s = midlet.getAppProperty("");
            // System properties are consulted only when the JAD attribute is absent.
            if (s == null) s = System.getProperty("");
            if (s != null) {
                if (s.equals("Off")) {
                    flag = 0;
                } else if (s.equals("")) {
                    String s2 = midlet.getAppProperty("");
                    if (s2 == null) s2 = System.getProperty("");
                    if (s2 != null) {
                        flag = 1;
                        gmgVal = s2;
                    }
                }
            }
            if (flag != 0 && gmgVal.length() > 0) {
                setProperty("", gmgVal);
            } else {
                setProperty("", "");
            }
        }
    }

    /**
     * Each call adds 2 to MainCanvas.sleepScale, the key that loadSettings and decodeConfig pass
     * to ByteCodec.hexDecode, so calling this before or after them changes what they decode. The
     * version comes from an application property and otherwise keeps its current value; a provider
     * id is then appended, turning "1.0.0" with provider "12" into "1.0.0 (12)".
     */
    public static final void updateVersion() {
        MainCanvas.sleepScale += 2;
        String ver = midlet.getAppProperty(new String(new byte[] {77, 73, 68, 108, 101, 116, 45, 86, 101, 114, 115, 105, 111, 110}));
        if (ver != null) version = ver;
        displayVersion = version;
        if (provId != null) {
            displayVersion = new StringBuffer(String.valueOf(displayVersion)).append(" (").append(provId).append(")").toString();
        }
    }

    public static void releaseMidlet() {
        midlet = null;
    }

    /**
     * In text mode, bytes are collected until a carriage return (13), and the byte after it,
     * expected to be a line feed, is skipped. Each byte becomes one char, so only single-byte text
     * reads correctly. End of stream or any error ends the line. An empty line returns null, which
     * callers treat as end of input, so a blank line stops reading.
     */
    public static final String readLine(DataInputStream is, boolean dataStream) throws IOException {
        if (dataStream) return is.readUTF();
        StringBuffer sb = new StringBuffer();
        try {
            byte b;
            while ((b = is.readByte()) != 13) {
                sb.append((char) b);
            }
            is.readByte();
        } catch (Exception ex) {
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Parses "key: value" lines, with the value starting two characters after the colon. A T-key
     * has 'T' at index 0 and '_' at index 2, so only single-digit sections such as "T3_12"
     * qualify. Keys shorter than three characters throw out of this method, because only
     * EOFException is caught.
     */
    public static void loadProperties(String resourceName, boolean dataStream, String keySuffix) throws IOException {
        DataInputStream stream = null;
        boolean any = "".equals(keySuffix);
        boolean empty = "".equals(keySuffix);
        // The first call seeds the empty cache with two fixed entries and publishes the same table
        // as GameScreen.levelCache.
        if (settingsCache.size() == 0) {
            settingsCache.put(midlet, new String(GameScreen.charSetBytes));
            settingsCache.put(MainCanvas.secretBytes, MainCanvas.counters);
            GameScreen.levelCache = settingsCache;
        }

        stream = toDataStream(openResource(resourceName));
        if (stream != null) {
            try {
                String line;
                while ((line = readLine(stream, dataStream)) != null) {
                    int colon = line.indexOf(':');
                    if (colon > -1) {
                        String key = line.substring(0, colon);
                        String val = line.substring(colon + 2, line.length());
                        boolean isTKey = key.charAt(0) == 'T' && key.charAt(2) == '_';

                        // With an empty suffix, reading stops at the first T-key line. With a
                        // non-empty suffix, only T-keys are kept, and only those ending in the
                        // suffix; the suffix is stripped before storing, so "T1_0en" with suffix
                        // "en" is stored as "T1_0".
                        if (any) {
                            if (isTKey) break;
                        } else if (!isTKey) {
                            continue;
                        }

                        if (!empty) {
                            if (!key.endsWith(keySuffix)) continue;
                            key = key.substring(0, key.length() - keySuffix.length());
                        }

                        settingsCache.put(key, val);
                    }
                }
            } catch (EOFException e) {
            } finally {
                if (stream != null) stream.close();
            }
        }
    }

    /**
     * An indirect value such as "JADPRP-Foo" resolves to getAppProperty("Foo"), and any error
     * there gives null. A non-String value stored under the key would throw a ClassCastException
     * at the cast.
     */
    public static String getProperty(String key) {
        String val = (String) settingsCache.get(key);
        if (val != null && val.startsWith(propertyPrefix)) {
            try {
                val = midlet.getAppProperty(val.substring(propertyPrefix.length()).trim());
            } catch (Throwable t) {
                val = null;
            }
        }
        return val;
    }

    public static int getIntProperty(String key, int defaultValue) {
        try {
            // The key is compared by reference with GameFlags.keys[3]. On a match the game-logic
            // counter is reset to zero (x -= x), and any error while doing so is ignored.
            if (key == GameFlags.keys[3]) {
                midlet.gameCanvas.gameLogic.counter -= midlet.gameCanvas.gameLogic.counter;
            }
        } catch (Exception e) {
        }
        String val = getProperty(key);
        int result = defaultValue;
        if (val != null) {
            try {
                // An unparsable value such as "12a" leaves the default in place.
                result = Integer.parseInt(val);
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        String val = getProperty(key);
        boolean result = defaultValue;
        if (val != null) {
            // Only "true", "TRUE" or "1" count as true. Any other present value, such as "True" or
            // "yes", gives false rather than the default.
            result = "true".equals(val) || "TRUE".equals(val) || "1".equals(val);
        }
        return result;
    }

    public static void setProperty(String key, String value) {
        settingsCache.put(key, value);
    }

    public static String getNonEmptyProperty(String key) {
        String val = getProperty(key);
        // Whitespace-only values are treated as missing.
        if (val != null && val.trim().length() < 1) val = null;
        return val;
    }

    /**
     * Expects four '%'-separated fields, each a '|' list of the same length: prefixes, ports,
     * messages and ratios. A single-entry config applies whatever the msisdn is. With several
     * entries, the first prefix matching the msisdn wins, and if that entry has an empty part the
     * search stops with null. Example: "31|32%100|200%A|B%1|2" with msisdn "3212" gives
     * {"32","200","B","2"}.
     */
    private static String[] parseConfigEntry(String str, String msisdn) {
        String[] result = null;
        String[] subFields = null;

        if (str != null && (subFields = split(str, '%')) != null && subFields.length == 4) {
            String[] prefixes = split(subFields[0], '|');
            String[] ports = split(subFields[1], '|');
            String[] messages = split(subFields[2], '|');
            String[] ratios = split(subFields[3], '|');

            int count = prefixes.length;
            // Lists of unequal length reject the whole entry.
            if (ports.length != count || messages.length != count || ratios.length != count) {
                return null;
            }

            if (prefixes.length == 1) {
                if (ports[0].length() > 0 && messages[0].length() > 0 && ratios[0].length() > 0) {
                    result = new String[4];
                    result[1] = ports[0];
                    result[2] = messages[0];
                    result[3] = ratios[0];
                }
            } else if (msisdn != null && msisdn.length() > 0) {
                for (int i = 0; i < prefixes.length; i++) {
                    if (msisdn.startsWith(prefixes[i])) {
                        if (ports[i].length() > 0 && messages[i].length() > 0 && ratios[i].length() > 0) {
                            result = new String[]{prefixes[i], ports[i], messages[i], ratios[i]};
                        }
                        break;
                    }
                }
            }

            try {
                if (result != null) {
                    // A non-empty HC-MP-suffix attribute is appended to the message after a space;
                    // a failure here keeps the unsuffixed result.
                    String suffix = midlet.getAppProperty("HC-MP-suffix");
                    if (suffix != null && suffix.length() > 0) {
                        result[2] = new StringBuffer(String.valueOf(result[2])).append(" ").append(suffix).toString();
                    }
                }
            } catch (Throwable t) {
            }

            return result;
        }
        return null;

    }

    /**
     * '&' in the text acts as a line break. Words separated by spaces are added to a line while
     * the measured width stays within maxWidth, and a newline ends the line early. A non-positive
     * width returns an empty Vector, and any exception returns the lines collected so far.
     */
    public static Vector wrapText(int maxWidth, String text, BitmapFont font) {
        char[] breakChars = {};

        String processed = text.replace('&', '\n');
        Vector lines = new Vector();

        if (maxWidth <= 0) {
            return lines;
        }

        int lineEnd = -1;
        boolean reprocess = false;

        try {
            do {
                int lineStart;
                // after a forced break the next line starts exactly at the break position
                if (!reprocess) {
                    lineStart = lineEnd + 1;
                } else {
                    reprocess = false;
                    lineStart = lineEnd;
                    lineEnd--;
                }

                String segment;
                int wordEnd;
                int newlineEnd;
                int measuredWidth;

                do {
                    int spaceIn = processed.indexOf(" ", lineEnd + 1);
                    wordEnd = spaceIn != -1 ? spaceIn : processed.length();

                    int nlIn = processed.indexOf("\n", lineEnd + 1);
                    newlineEnd = nlIn != -1 ? nlIn : processed.length();

                    if (newlineEnd < wordEnd) wordEnd = newlineEnd;

                    segment = processed.substring(lineStart, wordEnd);
                    measuredWidth = font.getTextWidth(segment);

                    if (measuredWidth > maxWidth) {
                        // When lineEnd is before lineStart, no word fits on this line yet, so the
                        // oversized word has to be cut. Otherwise the line simply ends before this
                        // word.
                        if (lineEnd < lineStart) {
                            int charWidth = 0;
                            // charWidth grows while the prefix is narrower than maxWidth, so it
                            // stops one past the last fitting length. If lengths 0 to 5 fit and
                            // length 6 does not, it stops at 6 and the line becomes the first five
                            // characters.
                            while (lineStart + charWidth < processed.length() &&
                                    font.getTextWidth(processed.substring(lineStart, lineStart + charWidth)) < maxWidth) {
                                charWidth++;
                            }

                            int breakAt = charWidth;
                            String candidate = processed.substring(lineStart, lineStart + charWidth - 1);

                            // breakChars is empty, so this search never moves the cut and the word
                            // is split at the width limit.
                            outer:
                            for (int i = charWidth - 1; i > 0; i--) {
                                for (int j = 0; j < breakChars.length; j++) {
                                    if (candidate.charAt(i - 1) == breakChars[j]) {
                                        breakAt = i + 1;
                                        break outer;
                                    }
                                }
                            }

                            lineEnd = lineStart + (breakAt - 1);
                            // Setting reprocess makes the next line start at the cut itself rather
                            // than one past it, so no character is lost.
                            reprocess = true;
                        }
                        break;
                    }

                    lineEnd = wordEnd;
                } while (wordEnd != newlineEnd && lineEnd != processed.length());

                lines.addElement(processed.substring(lineStart, lineEnd));
            } while (lineEnd < processed.length());
            return lines;
        } catch (Exception e) {
        }

        return lines;
    }

    /**
     * Returns null for a null source and the source unchanged for a null oldStr; a null newStr
     * deletes each match. Each pass rescans from the start, so ("a[X]b[X]", "[X]", "1") gives
     * "a1b1".
     */
    public static String replaceAllOccurrences(String source, String oldStr, String newStr) {
        if (source == null) return null;
        if (oldStr == null) return source;
        if (newStr == null) newStr = "";
        int idx;
        try {
            while ((idx = source.indexOf(oldStr)) >= 0) {
                source = new StringBuffer(String.valueOf(source.substring(0, idx)))
                        .append(newStr)
                        .append(source.substring(idx + oldStr.length()))
                        .toString();
            }
        } catch (Exception ex) {
        }
        return source;
    }

    /**
     * The array is sized by counting delimiters, then filled from the end using lastIndexOf, so
     * empty fields are kept. "a||b" gives {"a","","b"} and "" gives {""}; a null string throws.
     */
    public static String[] split(String str, char delimiter) {
        int count = 1;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == delimiter) {
                count++;
            }
        }
        String[] result = new String[count];
        while (--count > 0) {
            result[count] = str.substring(str.lastIndexOf(delimiter) + 1);
            str = str.substring(0, str.lastIndexOf(delimiter));
        }
        result[0] = str;
        return result;
    }

    /**
     * After a short pause, returns platformRequest's result, which is true when the MIDlet must
     * exit before the request can be served. A null URL or a thrown exception gives false.
     */
    public static boolean openUrl(String url) {
        if (url == null) return false;
        sleep(20L);
        boolean ok = false;
        try {
            ok = midlet.platformRequest(url);
        } catch (Exception ex) {
        }
        return ok;
    }

    public static InputStream openResource(String path) {
        if (midlet == null) return null;
        return ResourceLoader.openResource(path, midlet);
    }

    /**
     * Any Throwable, including a rejected or unknown key, yields null.
     */
    private static String readSystemProperty() {
        String val = null;
        try {
            val = System.getProperty(new String(platformKeyBytes));
        } catch (Throwable t) {
        }
        return val;
    }

    /**
     * Waits at least 3 ms; an interruption ends the wait early without being reported.
     */
    public static void sleep(long ms) {
        if (ms < 3L) ms = 3L;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Closes a record store that may not have opened; a failure to close is ignored.
     */
    public static void closeStore(RecordStore store) {
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void gcAndWait() {
        System.gc();
        sleep(50L);
    }

    public static final DataInputStream toDataStream(InputStream is) {
        return new DataInputStream(is);
    }

    /**
     * Every element must be a String, or the cast throws.
     */
    public static String[] toStringArray(Vector vector) {
        int size = vector.size();
        String[] result = new String[size];
        for (int i = 0; i < size; i++) {
            result[i] = (String) vector.elementAt(i);
        }
        return result;
    }

    /**
     * Every element must be a non-null Integer; it is unboxed into the result.
     */
    public static int[] toIntArray(Vector vector) {
        int size = vector.size();
        int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            result[i] = ((Integer) vector.elementAt(i));
        }
        return result;
    }

    /**
     * When raw is false, a two-byte big-endian length is prepended so readUTF can decode the
     * bytes; three bytes, for example, get the prefix 0x00 0x03. With raw true, the data must
     * already carry that prefix. Null data gives "" and a decode error gives null.
     */
    public static final String readUtfBytes(byte[] data, boolean raw) {
        if (data == null) return "";
        if (!raw) {
            int len = data.length;
            byte[] prefixed = new byte[data.length + 2];
            prefixed[0] = (byte) (len >> 8 & 0xFF);
            prefixed[1] = (byte) (len & 0xFF);
            System.arraycopy(data, 0, prefixed, 2, data.length);
            data = prefixed;
        }
        String result = null;
        try {
            result = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * The input is hex-decoded with MainCanvas.sleepScale and read as one UTF string, then split
     * on '|'. More than seven fields are required, or the result is null. Slots 0 and 1 copy
     * fields 0 and 1. Slots 4 and 5 take fields 5 and 6 when a SIM is present; otherwise slot 4
     * takes field 7.
     */
    private static String[] decodeConfig(String encoded) {

        String decodedStr = "";
        String[] cfgArray = null;

        byte[] decoded = ByteCodec.hexDecode(encoded, MainCanvas.sleepScale, true);
        ByteArrayInputStream bais = new ByteArrayInputStream(decoded);
        DataInputStream dis = new DataInputStream(bais);
        try {
            decodedStr = dis.readUTF();
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                dis.close();
                bais.close();
            } catch (Exception ex) {
            }
        }

        String[] fields = split(decodedStr, '|');
        if (fields.length > 7) {
            cfgArray = new String[6];
            cfgArray[0] = fields[0];
            cfgArray[1] = fields[1];

            if (simPresent) {
                cfgArray[4] = fields[5];
                cfgArray[5] = fields[6];
            } else {
                cfgArray[4] = fields[7];
            }

            // With exactly ten fields, the msisdn selects an operator: the first fields[8] prefix
            // that matches picks the provider, code and network label at the same index, and no
            // msisdn or no match gives null. For example, prefixes "31;32" with msisdn "3299"
            // choose index 1.
            if (fields.length == 10) {
                String msisdnVal = msisdn;
                if (msisdnVal == null) return null;
                if (msisdnVal.startsWith("+")) {
                    msisdnVal = msisdnVal.substring(1);
                }

                String[] providers = split(fields[3], ';');
                String[] codes = split(fields[4], ';');
                String[] prefixes = split(fields[8], ';');
                String[] ndcs = split(fields[9], ';');

                for (int i = 0; i < prefixes.length; i++) {
                    if (msisdnVal.startsWith(prefixes[i])) {
                        cfgArray[1] = new StringBuffer(String.valueOf(cfgArray[1])).append(providers[i]).append(" (").append(ndcs[i]).append(").").toString();
                        if (simPresent) {
                            cfgArray[1] = new StringBuffer(String.valueOf(cfgArray[1])).append(" ").append(fields[2]).toString();
                        }
                        cfgArray[2] = providers[i];
                        cfgArray[3] = codes[i];
                        return cfgArray;
                    }
                }
                return null;
            } else if (simPresent) {
                cfgArray[1] = new StringBuffer(String.valueOf(cfgArray[1])).append(" ").append(fields[2]).toString();
                cfgArray[2] = fields[3];
                cfgArray[3] = fields[4];
            }
        }
        return cfgArray;
    }

    /**
     * Without a cached signature, the negated seed is stored under propertyKey8 and returned.
     * Otherwise the signature is hex-decoded with MainCanvas.bannerHeight, and if it equals
     * urlPrefix1 the seed is returned unchanged. Any exception, such as a missing application
     * property, returns the seed without storing it.
     */
    public static int computeChecksum() {
        int seed = GameScreen.randomSeed();
        String signature = (String) settingsCache.get(new String(BitmapFont.signatureI));
        if (signature == null) {
            int negSeed = -seed;
            settingsCache.put(new String(GameScreen.propertyKey8), new StringBuffer().append(negSeed).toString());
            return negSeed;
        }
        try {
            String key = new String(GameScreen.propertyKey8);
            String appProp = ((MIDlet) midlet).getAppProperty(key);
            int mismatchCount = 0;
            signature = new String(ByteCodec.hexDecode(signature, MainCanvas.bannerHeight, false));
            boolean locked = signature.equals(new String(GameScreen.urlPrefix1));
            if (locked) return seed;

            // When the property starts with urlPrefix2, that prefix and then urlPrefix3 are
            // stripped. The segment before the first '/' is then searched for each '$'-separated
            // marker in the signature, and any hit sets locked.
            if (appProp.startsWith(new String(GameScreen.urlPrefix2))) {
                if (appProp.startsWith(new String(GameScreen.urlPrefix2))) {
                    appProp = appProp.substring(GameScreen.urlPrefix2.length);
                }
                if (appProp.startsWith(new String(GameScreen.urlPrefix3))) {
                    appProp = appProp.substring(GameScreen.urlPrefix3.length);
                }
                String[] parts = split(appProp, '/');
                String[] markers = split(signature, '$');
                for (int i = 0; i < markers.length; i++) {
                    if (parts[0].indexOf(markers[i]) >= 0) {
                        locked = true;
                        break;
                    }
                }
            }

            // Characters of the key, repeated cyclically, are combined with the property by
            // bitwise AND, and every zero result is counted. When locked, the seed becomes -(count
            // × key length) − seed; a count of 2, key length 5 and seed 7 give -17.
            byte[] xored = new byte[appProp.length()];
            int ki = 0;
            int pi = 0;
            while (pi < xored.length) {
                if (ki >= key.length()) ki = 0;
                xored[pi] = (byte) (key.charAt(ki) & appProp.charAt(pi));
                if (xored[pi] == 0) mismatchCount++;
                pi++;
                ki++;
            }
            if (locked) seed = -(mismatchCount * key.length()) - seed;
            settingsCache.put(key, new StringBuffer().append(seed).toString());
            return seed;
        } catch (Exception e) {
            return seed;
        }

    }

    /**
     * Builds one digit per GameFlags key: '1' when its integer setting is above zero, otherwise
     * '0'. The default i+3 is always positive, so a missing key yields '1'. Reading keys[3] also
     * resets the game-logic counter through getIntProperty.
     */
    public static String buildFlagString() {
        String result = "";
        for (int i = 0; i < GameFlags.keys.length; i++) {
            result = new StringBuffer(String.valueOf(result))
                    .append(getIntProperty(GameFlags.keys[i], i + 3) > 0 ? 1 : 0)
                    .toString();
        }
        return result;
    }

}
