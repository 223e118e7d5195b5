/*
 * Runs a MIDlet's account client: it shows LCDUI forms for login, registration and mail
 * authentication, sends the matching HTTP requests, reads binary responses, and keeps the last
 * logged-in credentials in an RMS record store. The static configure call must come first, because
 * it builds the endpoint strings, resets cached session state and loads the stored record. Each
 * instance holds one user's credentials and a props table filled from the key:value text at the
 * end of every response. A successful login or registration copies both into static fields so that
 * getInstance can hand the session back later. Every request method reads a leading int status and
 * passes it to raiseError, which throws the instance itself on any nonzero code. In local mode,
 * balances are kept per login in a static table that is saved with the record instead of being
 * fetched.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * An instance is both the error that request methods throw, carrying errorCode and errorMessage,
 * and the command and item listener for the dialog it shows.
 */
public final class ByteCodec extends Exception implements CommandListener, ItemStateListener {
  /**
   * writeString XORs every byte with this key before hex encoding, and readString XORs it back, so
   * changing the key makes records already stored unreadable.
   */
  private static int xorKey = 0xe2;
  /**
   * props keys; parseResponse stores each server pair under its own key, so getProp finds a server
   * value only when these names equal the keys in the response text.
   */
  private static String accountKey = "account";
  private static String userIdKey = "user_id";
  private static String achievementsKey = "";
  private static String emailKey = "cur_email";
  private static String phoneKey = "cur_phone";
  private static String sessionKey = "sess";
  private static String sessionTimeKey = "sess_t";
  /**
   * When true, balances come from perUserValues and are saved by saveState, and sendRequest
   * appends the current balance to each query.
   */
  public static boolean localMode = false;
  /**
   * Length of every achievement array built here; responses are read as exactly this many bytes.
   */
  public static int achievementCount = 0;

  /**
   * Login at index 0 and password at index 1 for this instance, set by the constructor or by
   * showCredentialsDialog.
   */
  private final String[] credentials = { "", "" };
  private static String apiUrl = null;
  private static String authUrl = null;
  private static String sessionUrl = null;
  private static String gameUrlPrefix = null;
  private static String gameUrlSuffix = null;
  private static String gameUrlTail = null;
  /**
   * configure turns each inner array into a String with the default charset: entry 0 is the base
   * prefixed to entries 1 to 4, while entries 5 and 6 are used alone in getGameUrl.
   */
  private static final byte[][] encodedUrlParts = {
      { 104, 116, 116, 112, 58, 47, 47, 97, 99, 99, 111, 117, 110, 116, 46, 97, 111, 119, 50, 46, 116, 101, 115, 116 },
      { 47, 97, 112, 105 }, { 47, 97, 117, 116, 104 }, { 47, 115, 101, 115, 115, 105, 111, 110 },
      { 47, 103, 97, 109, 101, 47 }, { 63, 116, 111, 107, 101, 110, 61 }, { 38, 108, 111, 103, 105, 110, 61 } };
  /**
   * Indexed by status code in raiseError; a code outside the array falls back to the number's
   * text.
   */
  private static String[] errorMessages = null;
  private static String[] uiLabels = null;
  private static String recordStoreName = null;
  private static String httpMethod = "GET";

  /**
   * Set by raiseError: errorCode 0 means success, and -1 means no status was read, because of a
   * failed request, a non-200 reply or a local exception.
   */
  public String errorMessage = null;
  public int errorCode = 0;
  /**
   * Server values plus session bookkeeping; after storeSession this same table is shared through
   * savedProps with the object getInstance returns.
   */
  private Hashtable props = new Hashtable();
  /**
   * Lets a status-12 reply in sendRequest cause at most one recursive retry.
   */
  private boolean retrying = false;
  /**
   * Local-mode balances keyed by login, each stored as a decimal string.
   */
  private static final Hashtable perUserValues = new Hashtable();
  /**
   * Login and password of the last successful login or registration; saveState persists them and
   * loadState restores them at startup.
   */
  private static final String[] currentCredentials = { "", "" };
  private static MIDlet midlet = null;
  private static String language = null;
  private static String appName = null;
  private static String gameId = null;
  private static boolean initialized = false;
  /**
   * Login whose props are in savedProps; storeSession sets it and configure clears it.
   */
  private static String currentUser = null;
  private static Hashtable savedProps = null;
  private static ByteCodec cachedInstance = null;
  /**
   * Masking with 0x7fffffff keeps the seed non-negative; loadState replaces it with the saved
   * value, so it stays the same across runs once a record exists.
   */
  private static int clientId = (int) (System.currentTimeMillis() & 0x7fffffff);
  /**
   * Static, so the show-password setting carries over to the next dialog; showCredentialsDialog
   * restores it when a dialog is cancelled.
   */
  private static boolean passwordVisible = false;

  /**
   * 0 while the form is open, 1 after OK with valid input, 2 after Cancel; it is volatile because
   * showCredentialsDialog polls it while commandAction sets it from the UI callback.
   */
  private volatile int dialogResult = 0;
  private Form dialogForm = null;
  private ChoiceGroup showPasswordChoice = null;
  private Command okCommand = null;
  private Command cancelCommand = null;
  private String[] dialogValues = null;
  /**
   * 0 is login, 1 is registration and 2 is mail authentication; it decides which fields the form
   * has and how commandAction checks them.
   */
  private volatile int dialogMode = 0;

  private ByteCodec() {
  }

  /**
   * Email and phone are stored only when non-null, so getProp returns null for them otherwise.
   */
  private ByteCodec(String login, String password, String email, String phone) {
    credentials[0] = login;
    credentials[1] = password;
    if (email != null)
      props.put(emailKey, email);
    if (phone != null)
      props.put(phoneKey, phone);
  }

  /**
   * Resetting currentUser, savedProps and cachedInstance drops any session from an earlier
   * configuration before loadState reads the record; get chooses between GET and POST for every
   * request.
   */
  public static final void configure(MIDlet m, String[] errors, String[] labels, String lang,
      String app, String game, boolean get, boolean local, int achievements) {
    ByteCodec.midlet = m;
    ByteCodec.errorMessages = errors;
    ByteCodec.uiLabels = labels;
    ByteCodec.language = lang;
    ByteCodec.appName = app;
    ByteCodec.gameId = game;
    ByteCodec.httpMethod = get ? "GET" : "POST";
    ByteCodec.localMode = local;
    ByteCodec.achievementCount = achievements;
    // Each URL is the base followed by one suffix part, for example apiUrl is part 0 followed by
    // part 1.
    String base = new String(encodedUrlParts[0]);
    ByteCodec.apiUrl = base + new String(encodedUrlParts[1]);
    ByteCodec.authUrl = base + new String(encodedUrlParts[2]);
    ByteCodec.sessionUrl = base + new String(encodedUrlParts[3]);
    ByteCodec.gameUrlPrefix = base + new String(encodedUrlParts[4]);
    ByteCodec.gameUrlSuffix = new String(encodedUrlParts[5]);
    ByteCodec.gameUrlTail = new String(encodedUrlParts[6]);
    ByteCodec.recordStoreName = appName + gameId + ""
        + (localMode ? "" : "");
    ByteCodec.currentUser = null;
    ByteCodec.savedProps = null;
    ByteCodec.cachedInstance = null;
    ByteCodec.initialized = true;
    loadState();
  }

  public static final boolean isConfigured() {
    return initialized;
  }

  /**
   * After a restart currentUser is null, so this stays false until a new login or registration,
   * even when loadState has restored the credentials.
   */
  public static final boolean hasSavedSession() {
    return currentUser != null && currentUser.equals(currentCredentials[0]);
  }

  private boolean isCurrentUser() {
    return currentUser != null && currentUser.equals(credentials[0]);
  }

  /**
   * Repeated calls return the same object, whose props are the shared savedProps table, until
   * clearCachedInstance or configure clears it.
   */
  public static ByteCodec getInstance() {
    if (hasSavedSession()) {
      if (cachedInstance == null) {
        cachedInstance = new ByteCodec(currentCredentials[0], currentCredentials[1], null, null);
        cachedInstance.props = savedProps;
      }
      return cachedInstance;
    }
    return null;
  }

  /**
   * Blocks until the form closes; register and logIn throw this instance on a nonzero status, so a
   * returned instance has succeeded, while null means not configured or cancelled.
   */
  public static ByteCodec authenticate(boolean register) throws ByteCodec {
    if (!isConfigured())
      return null;

    ByteCodec instance = new ByteCodec();
    if (instance.showCredentialsDialog(register ? (byte) 1 : (byte) 0)) {
      if (register)
        instance.register();
      else
        instance.logIn();
      return instance;
    }
    return null;
  }

  /**
   * The mode 2 form asks only for a login, and sendMailAuth sends no password.
   */
  public static boolean requestMailAuth() throws ByteCodec {
    if (!isConfigured())
      return false;

    ByteCodec instance = new ByteCodec();
    if (instance.showCredentialsDialog((byte) 2)) {
      instance.sendMailAuth();
      return true;
    }
    return false;
  }

  public static void clearCachedInstance() {
    cachedInstance = null;
  }

  /**
   * Response layout is an int status, then on 0 an int flag, achievementCount bytes only when the
   * flag is positive, and finally a UTF key:value string.
   */
  private void logIn() throws ByteCodec {
    int code = -1;
    try {
      // authMode 1 sends a session token as the password, and getting that token may itself send a
      // session request first.
      byte[] response = sendRequest(authUrl, "auth", "&get_achievements", 1);
      if (response != null) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(response));
        code = in.readInt();
        if (code == 0) {
          try {
            int achievementBytes = in.readInt();
            if (achievementBytes > 0) {
              byte[] achievements = new byte[achievementCount];
              for (int i = 0; i < achievementCount; i++)
                achievements[i] = (byte) (in.read() & 0xff);
              props.put(achievementsKey, achievements);
            }
            parseResponse(in.readUTF());
          } catch (Exception e) {
            // Any parse failure after a status of 0 becomes this code, so raiseError throws even
            // though the server reported success.
            code = 1000019;
          }
        }
        in.close();
      }
    } catch (Exception e) {
    } finally {
      // raiseError throws on any nonzero code, so storeSession is reached only on success; a
      // network exception leaves code at -1 and still ends in a throw.
      raiseError(code);
      if (errorCode == 0)
        storeSession();
    }
  }

  /**
   * Sends the typed password itself (authMode 0), adding email and phone only when they are
   * non-empty.
   */
  private void register() throws ByteCodec {
    int code = -1;
    try {
      String email = getProp(emailKey);
      String phone = getProp(phoneKey);
      byte[] response = sendRequest(authUrl, "register",
          (email != null && email.length() > 0 ? "&email=" + urlEncode(email) : "") +
              (phone != null && phone.length() > 0 ? "&phone=" + urlEncode(phone) : ""),
          0);
      if (response != null) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(response));
        code = in.readInt();
        if (code == 0) {
          // Clearing props drops the email and phone from the form, and the achievements start as
          // a zeroed array.
          props.clear();
          props.put(achievementsKey, new byte[achievementCount]);
          parseResponse(in.readUTF());
        }
        in.close();
      }
    } catch (Exception e) {
    } finally {
      raiseError(code);
      if (errorCode == 0) {
        // With no account value from the server the balance starts at "0", so a later
        // getBalance(false) does not trigger a login.
        if (getProp(accountKey) == null)
          props.put(accountKey, "0");
        storeSession();
      }
    }
  }

  /**
   * authMode 2 sends no password; only the status and the optional key:value string are read, and
   * no session is stored.
   */
  private void sendMailAuth() throws ByteCodec {
    int code = -1;
    try {
      byte[] response = sendRequest(authUrl, "auth_mail", null, 2);
      if (response != null) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(response));
        code = in.readInt();
        if (code == 0)
          parseResponse(in.readUTF());
        in.close();
      }
    } catch (Exception e) {
    } finally {
      raiseError(code);
    }
  }

  public final String[] listRecords(String fields, String sortField, int offset, int count)
      throws ByteCodec {
    int code = -1;
    String[] result = null;
    try {
      // A count of 0 leaves out paging; fields is URL-encoded but sortField is appended as given,
      // for example fields "a,b" becomes "&fields=a%2Cb".
      String params = "&fields=" + urlEncode(fields) + "&sort=" + sortField +
          (count == 0 ? "" : "&offset=" + offset + "&count=" + count);
      byte[] response = sendRequest(apiUrl, "list", params, 1);
      if (response != null) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(response));
        code = in.readInt();
        if (code == 0) {
          try {
            int size = in.readInt();
            // Each readUTF needs at least its 2-byte length prefix, so a size above available()/2
            // cannot be met and is rejected before the array is allocated.
            if (size < 0 || size > in.available() / 2)
              throw new IOException();
            result = new String[size];
            for (int i = 0; i < result.length; i++)
              result[i] = in.readUTF();
            parseResponse(in.readUTF());
          } catch (Exception e) {
            code = 1000010;
          }
        }
        in.close();
      }
    } catch (Exception e) {
    } finally {
      raiseError(code);
    }
    return result;
  }

  public final byte[] downloadItem(int id) throws ByteCodec {
    int code = -1;
    byte[] result = null;
    try {
      byte[] response = sendRequest(apiUrl, "download", "&id=" + id, 1);
      if (response != null) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(response));
        code = in.readInt();
        if (code == 0) {
          try {
            int size = in.readInt();
            // Checking the size against the bytes left keeps a bad length from allocating a huge
            // array before readFully.
            if (size < 0 || size > in.available())
              throw new IOException();
            result = new byte[size];
            in.readFully(result);
            parseResponse(in.readUTF());
          } catch (Exception e) {
            code = 1000011;
          }
        }
        in.close();
      }
    } catch (Exception e) {
    } finally {
      raiseError(code);
    }
    return result;
  }

  /**
   * In server mode a forced fetch or a missing value calls logIn, which may throw; any value that
   * is null or not numeric yields 0, and the result is written back to props.
   */
  public final int getBalance(boolean fetch) throws ByteCodec {
    int balance = 0;
    Object value = null;
    if (!localMode) {
      if (fetch || getProp(accountKey) == null)
        logIn();
      value = getProp(accountKey);
    } else {
      value = perUserValues.get(credentials[0]);
    }
    try {
      balance = Integer.parseInt(value.toString());
    } catch (Exception e) {
    }
    props.put(accountKey, balance + "");
    return balance;
  }

  private int getUserId(boolean fetch) throws ByteCodec {
    int id = -1;
    if (fetch || getProp(userIdKey) == null)
      logIn();
    try {
      // A missing or non-numeric user id leaves -1.
      id = Integer.parseInt(getProp(userIdKey));
    } catch (Exception e) {
    }
    return id;
  }

  public final String getUserIdText() throws ByteCodec {
    if (localMode)
      return "";
    return getUserId(false) + "";
  }

  /**
   * Only local mode changes anything, and other modes return 0; the result is floored at 0, so a
   * balance of 5 with amount -8 gives -3 and is stored as 0, then saved at once.
   */
  public final int addBalance(int amount) {
    int balance = 0;
    if (localMode) {
      try {
        balance = getBalance(false);
      } catch (ByteCodec e) {
      }
      balance += amount;
      if (balance < 0)
        balance = 0;
      perUserValues.put(credentials[0], balance + "");
      saveState();
    }
    return balance;
  }

  public final byte[] syncAchievements(byte[] achievements) throws ByteCodec {
    int code = -1;
    byte[] result = new byte[achievementCount];
    try {
      // A null or wrong-length array sends no achievements parameter and just reads the server's
      // list; otherwise the bytes are base64 encoded and then URL-encoded, turning + / = into %2B
      // %2F %3D.
      byte[] response = sendRequest(authUrl, "achievements",
          achievements == null || achievements.length != achievementCount ? ""
              : "&achievements="
                  + urlEncode(new String(base64Encode(achievements))),
          1);
      if (response != null) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(response));
        code = in.readInt();
        if (code == 0) {
          try {
            int achievementBytes = in.readInt();
            if (achievementBytes > 0) {
              for (int i = 0; i < achievementCount; i++)
                result[i] = (byte) (in.read() & 0xff);
            }
            // Stored even when the flag is not positive, in which case it is all zeros.
            props.put(achievementsKey, result);
            parseResponse(in.readUTF());
          } catch (Exception e) {
            code = 1000013;
          }
        }
        in.close();
      }
    } catch (Exception e) {
    } finally {
      raiseError(code);
    }
    return result;
  }

  /**
   * Makes two requests, a read and then a write; key must lie in 0 to achievementCount-1, and the
   * method returns false when the entry is already 1.
   */
  public final boolean unlockAchievement(int key) throws ByteCodec {
    byte[] values = syncAchievements(null);
    if (values[key] != 1) {
      values[key] = 1;
      syncAchievements(values);
      return true;
    }
    return false;
  }

  public final byte[] getAchievements(boolean refresh) throws ByteCodec {
    if (refresh || props.get(achievementsKey) == null)
      syncAchievements(null);
    // When the cached array has the right length it is returned itself, so changes by the caller
    // also change the copy held in props.
    byte[] values = (byte[]) props.get(achievementsKey);
    if (values == null || values.length != achievementCount)
      values = new byte[achievementCount];
    return values;
  }

  /**
   * Forces a new session, derives a token from it, then removes the session so later requests
   * fetch another; without a token the URL ends in "/".
   */
  public final String getGameUrl() {
    String token = null;
    try {
      token = getSessionToken(true);
    } catch (Exception e) {
    }
    props.remove(sessionKey);
    return gameUrlPrefix
        + urlEncode(credentials[0])
        + (token == null ? "/" : gameUrlSuffix + token + gameUrlTail
            + urlEncode(credentials[0]));
  }

  private String getProp(String key) {
    return (String) props.get(key);
  }

  public final String getMessage() {
    return errorMessage;
  }

  /**
   * Deleting and recreating the store leaves exactly one record, which loadState reads as record
   * id 1; the layout is encoded login, encoded password, int clientId, then in local mode a count
   * byte and key/value pairs.
   */
  private static void saveState() {
    if (!isConfigured())
      return;
    RecordStore rs = null;
    try {
      try {
        RecordStore.deleteRecordStore(recordStoreName);
      } catch (Exception e) {
      }
      rs = RecordStore.openRecordStore(recordStoreName, true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(baos);
      writeString(out, currentCredentials[0]);
      writeString(out, currentCredentials[1]);
      out.writeInt(clientId);
      if (localMode) {
        out.writeByte(perUserValues.size());
        Enumeration keys = perUserValues.keys();
        while (keys.hasMoreElements()) {
          String key = (String) keys.nextElement();
          writeString(out, key);
          writeString(out, perUserValues.get(key).toString());
        }
      }
      byte[] array = baos.toByteArray();
      out.close();
      rs.addRecord(array, 0, array.length);
    } catch (Exception e) {
    } finally {
      AppConfig.closeStore(rs);
    }
  }

  /**
   * Opening with create set gives an empty store on first run; a truncated record stops parsing
   * partway and keeps the fields already read.
   */
  private static void loadState() {
    if (!isConfigured())
      return;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(recordStoreName, true);
      if (rs.getNumRecords() > 0) {
        byte[] array = rs.getRecord(1);
        ByteArrayInputStream bais = new ByteArrayInputStream(array);
        DataInputStream in = new DataInputStream(bais);
        try {
          currentCredentials[0] = readString(in);
          currentCredentials[1] = readString(in);
          clientId = in.readInt();
          if (localMode) {
            int count = in.readByte();
            // perUserValues is replaced only when the stored count is positive.
            if (count > 0) {
              perUserValues.clear();
              for (int i = 0; i < count; i++) {
                String key = readString(in);
                perUserValues.put(key, readString(in));
              }
            }
          }
        } catch (Exception e) {
        }
        in.close();
      }
    } catch (Exception e) {
    } finally {
      AppConfig.closeStore(rs);
    }
  }

  private String getSessionToken(boolean refresh) throws Exception {
    String sessionId = refreshSession(refresh);
    if (sessionId != null) {
      // The token is Digest.compute over the UTF-8 bytes, without a length header, of the session
      // id followed by the password.
      return Digest.compute(toUtf8Bytes(sessionId + credentials[1], false));
    }
    return null;
  }

  private String refreshSession(boolean force) throws Exception {
    String session = getProp(sessionKey);
    long timestamp = 0;
    try {
      timestamp = Long.parseLong(getProp(sessionTimeKey));
    } catch (Exception e) {
    }
    // A cached session is reused for up to 600000 ms, which is ten minutes; Math.abs also forces a
    // refresh when the clock has moved backwards.
    if (force || session == null
        || Math.abs(System.currentTimeMillis() - timestamp) > 600000) {
      session = null;
      props.remove(sessionKey);
      props.remove(sessionTimeKey);
      // The session request uses authMode 2, and the reference check against sessionUrl in
      // sendRequest cuts the query to the login alone; the whole body is taken as the session id.
      byte[] response = sendRequest(sessionUrl, null, null, 2);
      if (response != null) {
        session = new String(response);
        props.put(sessionKey, session);
        props.put(sessionTimeKey, System.currentTimeMillis() + "");
      }
    }
    return session;
  }

  private byte[] sendRequest(String url, String action, String params, int authMode)
      throws Exception {
    if (!isConfigured())
      return null;
    String password = null;
    // authMode 0 sends the URL-encoded password, 1 sends a session token and throws when none is
    // available, and 2 sends no password.
    if (authMode == 0) {
      password = urlEncode(credentials[1]);
    } else if (authMode == 1) {
      password = getSessionToken(false);
      if (password == null)
        throw new Exception();
    }
    String baseQuery = "login="
        + urlEncode(credentials[0])
        + (url == sessionUrl ? ""
            : "&app=" + urlEncode(ByteCodec.appName) + "&language=" + language + "&uid="
                + clientId + "&game_id=" + ByteCodec.gameId
                + (password == null ? "" : "&password=" + password)
                + (ByteCodec.localMode ? "&" + accountKey + "=" + getBalance(false) : ""));
    String query = baseQuery
        + (action == null ? "" : "&action=" + action) + (params == null ? "" : params);
    byte[] response = null;
    byte[] body = null;
    String target = url;
    // httpMethod only ever holds one of the two literals set in configure, so the reference
    // comparison matches "GET".
    if (ByteCodec.httpMethod == "GET") {
      // GET appends the query with "?" or with "&" when the URL already has a query, while POST
      // sends it as the body in the default charset.
      target = url + (url.indexOf("?") == -1 ? "?" : "&") + query;
    } else {
      body = query.getBytes();
    }
    response = httpRequest(target, httpMethod, body);
    // Status 12 invalidates the session: drop it and retry once.
    if (!retrying && authMode == 1 && response != null && response.length > 3
        && response[3] == 12) {
      // Index 3 is the low byte of the big-endian status int that callers read with readInt;
      // removing the session makes getSessionToken fetch a new one on the retry.
      props.remove(sessionKey);
      try {
        retrying = true;
        return sendRequest(url, action, params, authMode);
      } finally {
        // The finally block clears the flag even when the retry throws, so later calls may retry
        // again.
        retrying = false;
      }
    }
    return response;
  }

  /**
   * Parses text such as "k1:v1;k2:v2", skipping any piece that does not split into exactly two
   * parts.
   */
  private void parseResponse(String data) {
    if (data == null)
      return;
    String[] pairs = AppConfig.split(data, ';');
    for (int i = 0; i < pairs.length; i++) {
      String[] kv = AppConfig.split(pairs[i], ':');
      if (kv == null || kv.length != 2)
        continue;
      kv[0] = kv[0].trim();
      kv[1] = kv[1].trim();
      props.put(kv[0], kv[1]);
      if (sessionKey.equals(kv[0])) {
        // Time-stamping a received session lets refreshSession treat it as fresh for the next ten
        // minutes.
        props.put(sessionTimeKey, System.currentTimeMillis() + "");
      } else if (localMode && isCurrentUser() && accountKey.equals(kv[0])) {
        try {
          int current = getBalance(false);
          perUserValues.put(credentials[0], kv[1]);
          // Saves only when the balance changed, for example a stored "5" and a server "7"
          // triggers saveState, while "5" again does not.
          if (current != getBalance(false))
            saveState();
        } catch (ByteCodec e) {
        }
      }
    }
  }

  /**
   * savedProps becomes a reference to this instance's props, so later updates through either
   * object are seen by both.
   */
  private final void storeSession() {
    currentUser = credentials[0];
    savedProps = props;
    currentCredentials[0] = credentials[0];
    currentCredentials[1] = credentials[1];
    if (localMode)
      perUserValues.put(credentials[0], getProp(accountKey));
    saveState();
  }

  private void raiseError(int index) throws ByteCodec {
    errorMessage = null;
    errorCode = index;
    if (index == 0)
      return;
    // A status of -1 uses message index 0.
    if (index == -1)
      index = 0;
    // Codes 1, 3 and 12 drop the cached session so the next authMode 1 request fetches a new one.
    if (index == 3 || index == 12 || index == 1 || index == -1)
      props.remove(sessionKey);
    try {
      errorMessage = errorMessages[index];
    } catch (Exception e) {
    }
    // An empty or missing message falls back to the code's text, for example "1000019" when the
    // table is shorter.
    if (errorMessage == null || errorMessage.length() < 1)
      errorMessage = index + "";
    throw this;
  }

  private static void writeString(DataOutputStream out, String text) throws IOException {
    // Writes UTF-8 bytes without a length header, each XORed with xorKey and written as two hex
    // digits, for example 0x41 XOR 0xe2 gives "A3".
    out.writeUTF(hexEncode(toUtf8Bytes(text, false), xorKey));
  }

  private static String readString(DataInputStream in) throws IOException {
    // With hasLength set, hexDecode adds the 2-byte length in front, so the bytes are again in
    // readUTF format.
    return new DataInputStream(new ByteArrayInputStream(
        hexDecode(in.readUTF(), xorKey, true))).readUTF();
  }

  /**
   * A non-200 reply returns null without an error, and callers treat that as status -1; an unknown
   * length reads to the end, a zero length returns null, and a known length reads in 1024-byte
   * chunks and throws EOFException if the stream ends early.
   */
  public static byte[] httpRequest(String fullUrl, String method, byte[] body) throws Exception {
    byte[] result = null;
    HttpConnection conn = null;
    DataInputStream is = null;
    try {
      conn = (HttpConnection) Connector.open(fullUrl, Connector.READ_WRITE);
      conn.setRequestMethod(method);
      if (method == "POST")
        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
      conn.setRequestProperty("Connection", "close");
      if (body != null) {
        DataOutputStream os = conn.openDataOutputStream();
        os.write(body);
        os.close();
      }
      int responseCode = conn.getResponseCode();
      if (responseCode == HttpConnection.HTTP_OK) {
        int length = (int) conn.getLength();
        is = conn.openDataInputStream();
        if (length < 0) {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          int b;
          while ((b = is.read()) >= 0)
            baos.write(b);
          result = baos.toByteArray();
        } else if (length > 0) {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          byte[] buffer = new byte[1024];
          int remaining = length;
          while (remaining > 0) {
            int n = is.read(buffer, 0, Math.min(buffer.length, remaining));
            if (n < 0)
              throw new EOFException();
            baos.write(buffer, 0, n);
            remaining -= n;
          }
          result = baos.toByteArray();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      if (is != null)
        is.close();
      if (conn != null)
        conn.close();
    }
    return result;
  }

  /**
   * Letters, digits and -_.!~*'() are kept, a space becomes +, and every other char becomes its
   * UTF-8 bytes in percent form, for example 0xE9 gives 0xC3 and 0xA9, which is "%C3%A9".
   */
  private static String urlEncode(String s) {
    if (s == null)
      return null;
    StringBuffer result = new StringBuffer();
    int length = s.length();
    for (int i = 0; i < length; i++) {
      char c = s.charAt(i);
      if ('A' <= c && c <= 'Z') {
        result.append(c);
      } else if ('a' <= c && c <= 'z') {
        result.append(c);
      } else if ('0' <= c && c <= '9') {
        result.append(c);
      } else if (c == ' ') {
        result.append('+');
      } else if (c == '-' || c == '_' || c == '.' || c == '!' || c == '~' || c == '*'
          || c == '\'' || c == '(' || c == ')') {
        result.append(c);
      } else if (c <= 0x007f) {
        result.append(percentEncoding[c]);
      } else if (c <= 0x07FF) {
        result.append(percentEncoding[0xc0 | (c >> 6)]);
        result.append(percentEncoding[0x80 | (c & 0x3F)]);
      } else {
        result.append(percentEncoding[0xe0 | (c >> 12)]);
        result.append(percentEncoding[0x80 | ((c >> 6) & 0x3F)]);
        result.append(percentEncoding[0x80 | (c & 0x3F)]);
      }
    }
    return result.toString();
  }

  private static String hexDigits = "0123456789ABCDEF";

  /**
   * Static fields initialise in source order, so hexDigits must be declared above this line or
   * buildPercentTable would read null.
   */
  private static String[] percentEncoding = buildPercentTable();

  /**
   * Entry i is "%" followed by two uppercase hex digits, for example 44 becomes "%2C".
   */
  private static String[] buildPercentTable() {
    String[] table = new String[256];
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < table.length; i++) {
      sb.setLength(0);
      sb.append('%');
      sb.append(hexDigits.charAt((i & 0xf0) >> 4));
      sb.append(hexDigits.charAt(i & 0x0f));
      table[i] = sb.toString();
    }
    return table;
  }

  private static char[] base64Alphabet = buildBase64Alphabet();

  private static char[] buildBase64Alphabet() {
    char[] a = new char[64];
    int i = 0;
    for (char c = 'A'; c <= 'Z'; c++)
      a[i++] = c;
    for (char c = 'a'; c <= 'z'; c++)
      a[i++] = c;
    for (char c = '0'; c <= '9'; c++)
      a[i++] = c;
    a[i++] = '+';
    a[i] = '/';
    return a;
  }

  private static char[] base64Encode(byte[] bytes) {
    return base64Encode(bytes, bytes.length);
  }

  private static char[] base64Encode(byte bytes[], int len) {
    // maxLen counts the real symbols, and the output is rounded up to a multiple of 4; for 4 bytes
    // maxLen is 6, so the 8 chars end in "==".
    int maxLen = (len * 4 + 2) / 3;
    char out[] = (new char[((len + 2) / 3) * 4]);
    int iIdx = 0;
    int oIdx = 0;
    while (iIdx < len) {
      int i0 = (bytes[iIdx++] & 0xff);
      int i1 = iIdx < len ? (bytes[iIdx++] & 0xff) : 0;
      int i2 = iIdx < len ? (bytes[iIdx++] & 0xff) : 0;
      int o0 = i0 >>> 2;
      int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
      int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
      int o3 = i2 & 0x3f;
      out[oIdx++] = base64Alphabet[o0];
      out[oIdx++] = base64Alphabet[o1];
      out[oIdx] = oIdx < maxLen ? base64Alphabet[o2] : '=';
      oIdx++;
      out[oIdx] = oIdx < maxLen ? base64Alphabet[o3] : '=';
      oIdx++;
    }
    return out;
  }

  /**
   * Chars that are not a digit or a letter give 0, and letters past F give values that hexDecode's
   * masks cut down.
   */
  private static int hexDigitValue(int c) {
    if (c >= '0' && c <= '9')
      return (c - '0');
    if (c >= 'A' && c <= 'Z')
      return (c - 'A') + 10;
    if (c >= 'a' && c <= 'z')
      return (c - 'a') + 10;
    return 0;
  }

  /**
   * Reads two chars per byte and XORs each byte with key; hasLength puts the byte count in front
   * as two big-endian bytes, and an odd-length string throws when it reads the last pair.
   */
  public static byte[] hexDecode(String str, int key, boolean hasLength) {
    int size = str.length() >> 1;
    int index = hasLength ? 2 : 0;
    byte[] result = new byte[size + index];
    if (hasLength) {
      result[0] = (byte) ((size & 0xff00) >> 8);
      result[1] = (byte) (size & 0xff);
    }
    int i = 0;
    while (i < str.length()) {
      result[index] = (byte) (((hexDigitValue(str.charAt(i)) << 4) & 0xf0)
          | (hexDigitValue(str.charAt(i + 1)) & 0x0f));
      result[index++] ^= key;
      i += 2;
    }
    return result;
  }

  private static String hexEncode(byte[] b, int key) {
    if (b == null)
      return null;
    StringBuffer sb = new StringBuffer(2 * b.length);
    for (int i = 0; i < b.length; i++) {
      byte c = (byte) (b[i] ^ key);
      sb.append(hexDigits.charAt((c & 0xf0) >> 4)).append(hexDigits.charAt(c & 0x0f));
    }
    return sb.toString();
  }

  /**
   * Uses writeUTF's modified UTF-8 and treats null as ""; longHeader keeps the 2-byte length
   * prefix, and false strips it.
   */
  private static byte[] toUtf8Bytes(String value, boolean longHeader) {
    if (value == null)
      value = "";
    byte[] hdrB = null;
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);
      dout.writeUTF(value);
      hdrB = bout.toByteArray();
      dout.close();
      bout.close();
    } catch (IOException e) {
    }
    byte[] utf8B = null;
    if (longHeader) {
      utf8B = hdrB;
    } else {
      utf8B = new byte[hdrB.length - 2];
      System.arraycopy(hdrB, 2, utf8B, 0, utf8B.length);
    }
    return utf8B;
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (displayable == dialogForm) {
      if (command == okCommand) {
        // Mode 2 has only the login field, while modes 0 and 1 leave out the checkbox, which is
        // the last item on the form.
        dialogValues = new String[dialogForm.size() - (dialogMode == 2 ? 0 : 1)];
        for (int i = 0; i < dialogValues.length; i++)
          dialogValues[i] = ((TextField) dialogForm.get(i)).getString().trim();
        // The login must be non-empty, a password is needed except in mode 2, and mode 1 requires
        // the password to match its confirmation; invalid input leaves dialogResult at 0, so the
        // form stays open.
        if (dialogValues[0].length() > 0 && (dialogMode == 2 || dialogValues[1].length() > 0)
            && (dialogMode == 0 || dialogMode == 2 || dialogValues[1].equals(dialogValues[2])))
          dialogResult = 0x01;
        else
          dialogValues = null;
      } else if (command == cancelCommand) {
        dialogValues = null;
        dialogResult = 0x02;
      }
    }
  }

  public final void itemStateChanged(Item item) {
    if (item == showPasswordChoice && dialogForm != null && dialogMode != 2) {
      passwordVisible = showPasswordChoice.isSelected(0);
      // Password fields are index 1 in mode 0 and indices 1 and 2 in mode 1, and each one has its
      // PASSWORD flag set or cleared.
      for (int i = 0x01; i < (dialogMode == 0 ? 2 : 3); i++) {
        try {
          TextField password = (TextField) dialogForm.get(i);
          password.setConstraints(passwordVisible ? (password.getConstraints() & ~TextField.PASSWORD)
              : (password.getConstraints() | TextField.PASSWORD));
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Adds the fields in the order login, password, confirmation, email, phone and then the
   * checkbox, the order commandAction and the copy below rely on; the caller's thread then waits,
   * polling every 30 ms.
   */
  private boolean showCredentialsDialog(byte mode) {
    String password = "";
    this.dialogResult = 0;
    this.dialogMode = mode;
    String label = null;
    String username = null;
    String email = "";
    if (mode == 0) {
      label = uiLabels[0];
      // Login prefills the last saved credentials; mode 2 prefills this instance's login, which is
      // "" in a new instance.
      username = currentCredentials[0];
      password = currentCredentials[1];
    } else if (mode == 1) {
      label = uiLabels[1];
      username = "";
      password = "";
    } else if (mode == 2) {
      label = uiLabels[9];
      username = credentials[0];

    }
    dialogForm = new Form(label);
    // Text fields take at most 25 chars (0x19), and the phone field takes 12.
    TextField field = new TextField(uiLabels[4] + email, username, 0x19,
        TextField.SENSITIVE | TextField.NON_PREDICTIVE);
    field.setLayout(Item.LAYOUT_LEFT
        | Item.LAYOUT_EXPAND);
    dialogForm.append(field);
    if (mode == 0 || mode == 1) {
      field = new TextField(uiLabels[5] + email, password, 0x19,
          TextField.SENSITIVE | TextField.NON_PREDICTIVE | (passwordVisible ? 0 : TextField.PASSWORD));
      field.setLayout(Item.LAYOUT_LEFT
          | Item.LAYOUT_EXPAND);
      dialogForm.append(field);
    }
    if (mode == 1) {
      field = new TextField(uiLabels[6] + email, "", 0x19,
          TextField.SENSITIVE | TextField.NON_PREDICTIVE | (passwordVisible ? 0 : TextField.PASSWORD));
      field.setLayout(Item.LAYOUT_LEFT
          | Item.LAYOUT_EXPAND);
      dialogForm.append(field);
    }
    if (mode == 1) {
      field = new TextField(uiLabels[7], "", 0x19,
          TextField.SENSITIVE | TextField.NON_PREDICTIVE | TextField.EMAILADDR);
      field.setLayout(Item.LAYOUT_LEFT
          | Item.LAYOUT_EXPAND);
      dialogForm.append(field);
    }
    if (mode == 1) {
      field = new TextField(uiLabels[10], "", 12,
          TextField.SENSITIVE | TextField.NON_PREDICTIVE | TextField.PHONENUMBER);
      field.setLayout(Item.LAYOUT_LEFT
          | Item.LAYOUT_EXPAND);
      dialogForm.append(field);
    }
    if (mode == 0 || mode == 1) {
      showPasswordChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE,
          new String[] { uiLabels[8] }, null);
      showPasswordChoice.setLayout(Item.LAYOUT_LEFT
          | Item.LAYOUT_EXPAND);
      showPasswordChoice.setSelectedIndex(0, passwordVisible);
      dialogForm.append(showPasswordChoice);
    }
    // Captured before display so that show-password changes made in a dialog that is not confirmed
    // are undone below.
    boolean savedPasswordVisible = passwordVisible;
    okCommand = new Command(uiLabels[2], Command.OK, 1);
    cancelCommand = new Command(uiLabels[3], Command.CANCEL, 2);
    dialogForm.addCommand(okCommand);
    dialogForm.addCommand(cancelCommand);
    dialogForm.setCommandListener(this);
    dialogForm.setItemStateListener(this);
    Display display = Display.getDisplay(midlet);
    Displayable oldForm = display.getCurrent();
    Thread.yield();
    display.setCurrent(dialogForm);
    while (this.dialogResult == 0)
      AppConfig.sleep(30L);
    // Puts the previous screen back before the form references are cleared.
    display.setCurrent(oldForm);
    dialogForm = null;
    showPasswordChoice = null;
    cancelCommand = null;
    okCommand = null;
    AppConfig.gcAndWait();
    if (this.dialogResult == 0x01 && dialogValues != null) {
      if (mode == 0) {
        credentials[0] = dialogValues[0];
        credentials[1] = dialogValues[1];
      } else if (mode == 1) {
        credentials[0] = dialogValues[0];
        credentials[1] = dialogValues[1];
        // In mode 1 the email is index 3 and the phone index 4, behind the confirmation at index
        // 2.
        props.put(emailKey, dialogValues[3]);
        props.put(phoneKey, dialogValues[4]);
      } else if (mode == 2) {
        credentials[0] = dialogValues[0];
      }
      return true;
    }
    passwordVisible = savedPasswordVisible;
    return false;
  }
}
