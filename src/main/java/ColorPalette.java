/**
 * Shares a fixed five-entry table of integer color values publicly.
 */
public final class ColorPalette {
    public static final int[] colors = { 0, 3296100, 6591427, 8247156, 16711680  };
}
