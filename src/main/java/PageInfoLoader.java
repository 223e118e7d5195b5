/*
 * Looks up one charge point in the resource "/pay" by game id, channel and point, and returns its
 * fields as a PageInfo. It returns null when no line matches or reading fails. The first matching
 * line wins, and the lines after it are not read.
 */
import java.io.DataInputStream;

/**
 * Reads charge point descriptions from the resource "/pay": lines, ended by CR LF, of
 * gameId|channel|point|title|mode|count|text|note.
 */
public final class PageInfoLoader {
    public static PageInfo load(String gameId, String channel, String a, String b, String point) {
        // The trailing bar keeps point "3" from matching a line for point "31".
        String prefix = gameId + "|" + channel + "|" + point + "|";
        try {
            DataInputStream is = AppConfig.toDataStream(AppConfig.openResource("/pay"));
            try {
                String line;
                while ((line = AppConfig.readLine(is, false)) != null) {
                    if (line.startsWith(prefix)) {
                        String[] f = AppConfig.split(line.substring(prefix.length()), '|');
                        PageInfo info = new PageInfo();
                        info.title = f[0];
                        info.mode = Integer.parseInt(f[1]);
                        info.count = Integer.parseInt(f[2]);
                        info.text = f[3];
                        info.note = f[4];
                        return info;
                    }
                }
            } finally {
                is.close();
            }
        } catch (Exception e) {
        }
        // A non-numeric mode or count also ends here, because the exception is swallowed.
        return null;
    }
}
