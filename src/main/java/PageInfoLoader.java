import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads charge point descriptions from the resource "/pay": UTF-8 lines of
 * gameId|channel|point|title|mode|count|text|note.
 */
public final class PageInfoLoader {
    public static PageInfo load(String gameId, String channel, String a, String b, String point) {
        String prefix = gameId + "|" + channel + "|" + point + "|";
        try {
            InputStream is = AppConfig.openResource("/pay");
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            try {
                do {
                    c = reader.read();
                    if (c != -1 && c != '\n') {
                        line.append((char) c);
                    } else if (line.toString().startsWith(prefix)) {
                        String[] f = AppConfig.split(line.toString().substring(prefix.length()), '|');
                        PageInfo info = new PageInfo();
                        info.title = f[0];
                        info.mode = Integer.parseInt(f[1]);
                        info.count = Integer.parseInt(f[2]);
                        info.text = f[3];
                        info.note = f[4];
                        return info;
                    } else {
                        line.setLength(0);
                    }
                } while (c != -1);
            } finally {
                reader.close();
            }
        } catch (Exception e) {
        }
        return null;
    }
}
