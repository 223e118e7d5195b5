/*
 * STAND-IN, not the real services: one small HTTP server on this machine that plays the ad
 * service (the slide list and its images) and the online account service, in the forms the game
 * reads. Users, sessions and achievements live in memory only.
 *
 *   java stubs/StubServer.java [port]        (default port 8123)
 *
 * Ad service: GET /slideshow lists the PNG files of stubs/slides as slides, GET /slides/NAME
 * serves one. Account service (ByteCodec): GET /session, /auth and /api, reached through the
 * JVM's http.proxyHost/http.proxyPort, since the game names its own host.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StubServer {
    /** Image requests served, for a look at cache reuse. */
    public static volatile int imagesServed = 0;

    private static File slides = new File("stubs/slides");
    private static final Map<String, String[]> users = new HashMap<>(); // login -> password, balance
    private static final List<String> logins = new ArrayList<>();
    private static final Map<String, String> sessions = new HashMap<>();
    private static final Map<String, byte[]> achievements = new HashMap<>();

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8123, new File("stubs/slides"));
        System.out.println("stub server on 127.0.0.1:" + (args.length > 0 ? args[0] : "8123"));
    }

    public static HttpServer start(int port, File slideFolder) throws IOException {
        slides = slideFolder;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        byte[] body;
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex);
            if (path.equals("/slideshow")) {
                body = slideList(ex.getRequestHeaders().getFirst("Host"));
            } else if (path.startsWith("/slides/")) {
                body = Files.readAllBytes(new File(slides, path.substring(8)).toPath());
                imagesServed++;
            } else if (path.equals("/session")) {
                String session = UUID.randomUUID().toString();
                synchronized (users) {
                    sessions.put(q.get("login"), session);
                }
                body = session.getBytes("UTF-8");
            } else {
                synchronized (users) {
                    body = account(path, q);
                }
            }
        } catch (Exception e) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            raw = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
        }
        Map<String, String> q = new HashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            // A parameter given twice keeps its first value.
            if (eq > 0) {
                q.putIfAbsent(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static byte[] slideList(String host) throws IOException {
        StringBuilder xml = new StringBuilder();
        int width = 0;
        int height = 0;
        File[] files = slides.listFiles();
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (!f.getName().endsWith(".png")) {
                continue;
            }
            byte[] png = Files.readAllBytes(f.toPath());
            // The PNG header holds width and height as big-endian ints at bytes 16 and 20.
            width = Math.max(width, java.nio.ByteBuffer.wrap(png, 16, 4).getInt());
            height = Math.max(height, java.nio.ByteBuffer.wrap(png, 20, 4).getInt());
            String name = f.getName().substring(0, f.getName().length() - 4);
            xml.append("<slide game_id=\"").append(name).append("\" link=\"http://").append(host)
                    .append("/game/").append(name).append("\" src=\"http://").append(host).append("/slides/")
                    .append(f.getName()).append("\" timestamp=\"").append(f.lastModified()).append("\"></slide>");
        }
        return ("<?xml version=\"1.0\"?><slideshow width=\"" + width + "\" height=\"" + height + "\">" + xml
                + "</slideshow>").getBytes("UTF-8");
    }

    /**
     * Answers an int code first; with code 0 the call's data and a "key:value;" string follow.
     * Codes: 2 unknown user, 3 wrong password or token, 4 name taken, 12 no session. A
     * registration gets back the e-mail and phone as they arrived.
     */
    private static byte[] account(String path, Map<String, String> q) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String login = q.get("login");
        String action = q.getOrDefault("action", "");
        String[] user = users.get(login);
        int code = 0;
        String reply = "";
        if (action.equals("register")) {
            code = user != null ? 4 : 0;
        } else if (user == null) {
            code = 2;
        } else if (!action.equals("auth_mail")) {
            String session = sessions.get(login);
            code = session == null ? 12 : md5(session + user[0]).equals(q.get("password")) ? 0 : 3;
        }
        out.writeInt(code);
        if (code != 0) {
            return bytes.toByteArray();
        }
        if (action.equals("register")) {
            users.put(login, new String[] {q.get("password"), "0"});
            logins.add(login);
            reply = "cur_email:" + q.getOrDefault("email", "") + ";cur_phone:" + q.getOrDefault("phone", "") + ";";
        } else if (action.equals("auth") || action.equals("achievements")) {
            if (q.containsKey("achievements")) {
                achievements.put(login, Base64.getDecoder().decode(q.get("achievements")));
            }
            byte[] got = achievements.getOrDefault(login, new byte[0]);
            out.writeInt(got.length);
            out.write(got);
        } else if (action.equals("list")) {
            out.writeInt(logins.size());
            for (String name : logins) {
                out.writeUTF(name + "," + users.get(name)[1]);
            }
        } else if (action.equals("download")) {
            String name = logins.get(Integer.parseInt(q.get("id")));
            byte[] record = ("login:" + name + ";account:" + users.get(name)[1]).getBytes("UTF-8");
            out.writeInt(record.length);
            out.write(record);
        }
        String[] known = users.get(login);
        out.writeUTF(action.equals("auth_mail") ? "mail:sent;"
                : "account:" + known[1] + ";user_id:" + (logins.indexOf(login) + 1) + ";" + reply);
        return bytes.toByteArray();
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
