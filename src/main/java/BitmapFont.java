/*
 * Renders strings from bitmap glyph strips, or through the device's default font when the static
 * useSystemFont flag is set. For each character set i, createFont reads a strip image named
 * resourceName_ip and a data stream resourceName_i that lists the set's characters and pixel
 * widths, then turns the widths into running x offsets into the strip. drawText and getTextWidth
 * walk a string the same way: each character is looked up in the first set that holds it, and the
 * position advances by its width plus spacing, so measured widths match drawn widths. On its first
 * call, createFont also fills seeds[3] from AppConfig.computeChecksum.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Widest single glyph across all loaded sets, raised as widths are read; it stays 0 with the
     * system font.
     */
    public int maxCharWidth = 0;
    private int charSpacing;
    private Image[] glyphImages;
    /**
     * Per set, glyphOffsets[j] is the x where glyph j starts in the strip; there is one more entry
     * than glyphs. Widths 5, 7 and 4 give offsets 0, 5, 12 and 16.
     */
    private int[][] glyphOffsets;
    private byte[][] glyphWidths;
    /**
     * Read from the first set's header only, and added after every glyph and every space, both
     * when drawing and when measuring.
     */
    private int extraSpacing = 0;
    /**
     * Added to y by drawText before any anchor adjustment.
     */
    public int baselineOffset = 0;
    public int color = 16777215;

    /**
     * Characters of each set in strip order; a character's position here indexes its width and
     * offset. A set whose data failed to load stays null and is skipped in lookups.
     */
    private String[] charSets;
    public static boolean useSystemFont = false;
    private int savedColor;
    public static int[] seeds = {199474, 155452, 183318, 99657, 150160};
    public static final byte[] signatureF = {90, 76, 80};
    public static final byte[] signatureG = {89, 85, 72};
    public static final byte[] signatureH = {80, 90, 68};
    public static final byte[] signatureI = {65, 83, 83};
    private static boolean initialized;

    private BitmapFont() {
        this.charSpacing = 0;
        this.savedColor = 0;
    }

    /**
     * setCount is the number of sets to load; charSpacing is added after each non-space glyph.
     */
    public static BitmapFont createFont(String resourceName, int charSpacing, int setCount) {
        BitmapFont font = new BitmapFont();
        font.charSpacing = charSpacing;

        if (!useSystemFont) {
            try {
                font.charSets = new String[setCount];
                font.glyphImages = new Image[setCount];
                font.glyphOffsets = new int[setCount][];
                font.glyphWidths = new byte[setCount][];
                DataInputStream in;
                for (int i = 0; i < setCount; ++i) {
                    font.glyphImages[i] = Image.createImage(resourceName + "_" + i + 'p');
                    StringBuffer charsBuffer = new StringBuffer();
                    in = AppConfig.toDataStream(AppConfig.openResource(resourceName + '_' + i));

                    // Errors inside this block are swallowed per set: the set's charSets entry
                    // stays null, so lookups pass over it, and loading moves on to the next set.
                    try {
                        // The header is a glyph count and then a spacing byte, which only set 0
                        // supplies; both are read as signed bytes.
                        int charCount = in.readByte();
                        if (i == 0) {
                            font.extraSpacing = in.readByte();
                        } else {
                            in.readByte();
                        }

                        // Offsets start at 0 because new int arrays are zero-filled; each step
                        // adds the previous glyph's width.
                        font.glyphOffsets[i] = new int[charCount + 1];
                        font.glyphWidths[i] = new byte[charCount + 1];
                        for (int j = 0; j < charCount; ++j) {
                            charsBuffer.append(in.readUTF());
                            font.glyphWidths[i][j] = in.readByte();
                            if (font.maxCharWidth < font.glyphWidths[i][j]) {
                                font.maxCharWidth = font.glyphWidths[i][j];
                            }

                            font.glyphOffsets[i][j + 1] = font.glyphOffsets[i][j] + font.glyphWidths[i][j];
                        }

                        in.close();
                        font.charSets[i] = charsBuffer.toString();
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception ex) {
                // An image failure ends the whole loop. The font is dropped only when the first
                // strip is missing, since line height and space width come from set 0.
                if (font.glyphImages == null || font.glyphImages[0] == null) {
                    font = null;
                }
            }
        }

        if (!initialized) {
            seeds[3] = AppConfig.computeChecksum();
            initialized = true;
        }

        return font;
    }

    /**
     * The anchor takes Graphics bits; LEFT and TOP need no shift.
     */
    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        y += baselineOffset;
        if (useSystemFont) {
            try {
                savedColor = g.getColor();
                g.setColor(color);
                g.drawString(text, x, y, anchor);
                g.setColor(savedColor);
            } catch (Exception ex) {
            }
        } else {
            // The clip is saved because clipRect below only narrows it; restoring it after each
            // glyph keeps one glyph's window from cutting off the next.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // HCENTER moves x left by half the measured width, so a 40-pixel string anchored at
            // 100 starts at 80.
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= getTextWidth(text) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= getTextWidth(text);
            }

            // BASELINE is handled like VCENTER: y is lifted by half the line height.
            if ((anchor & Graphics.BASELINE) != 0 || (anchor & Graphics.VCENTER) != 0) {
                y -= getLineHeight() >> 1;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= getLineHeight();
            }

            int idx = -1;
            for (int glyphX = x, i = 0; i < text.length(); ++i) {
                if (text.charAt(i) != ' ') {
                    for (int j = 0; j < charSets.length; ++j) {
                        if (charSets[j] != null && (idx = charSets[j].indexOf(text.charAt(i))) != -1) {
                            // Only one glyph-wide window of the strip shows through. The strip is
                            // shifted left by the glyph's offset so that glyph lands at glyphX.
                            g.clipRect(glyphX, y, glyphWidths[j][idx], glyphImages[j].getHeight());
                            g.drawImage(glyphImages[j], glyphX - glyphOffsets[j][idx], y, Graphics.LEFT | Graphics.TOP);
                            glyphX += glyphWidths[j][idx] + charSpacing;
                            glyphX += extraSpacing;
                            break;
                        }
                    }

                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    if (idx == -1) {
                        System.out.println("Not_found: " + text.charAt(i));
                    }
                } else {
                    // A space advances by set 0's first glyph width minus 2, plus extraSpacing,
                    // without charSpacing; with a 6-pixel first glyph and extraSpacing 1 that is 5
                    // pixels.
                    glyphX += glyphWidths[0][0] - 2;
                    glyphX += extraSpacing;
                }
            }
        }

    }

    /**
     * With bitmap glyphs the line height is the height of set 0's strip.
     */
    public final int getLineHeight() {
        if (useSystemFont) {
            return Font.getDefaultFont().getHeight();
        } else {
            return glyphImages[0].getHeight();
        }
    }

    /**
     * Follows drawText's advance rules, so the result includes the spacing after the last glyph;
     * characters found in no set add nothing.
     */
    public final int getTextWidth(String text) {
        if (useSystemFont) {
            return Font.getDefaultFont().stringWidth(text);
        } else {
            int width = 0;
            for (int i = 0; i < text.length(); ++i) {
                if (text.charAt(i) != ' ') {
                    for (int j = 0; j < charSets.length; ++j) {
                        int charIdx;
                        if (charSets[j] != null && (charIdx = charSets[j].indexOf(text.charAt(i))) != -1) {
                            width += glyphWidths[j][charIdx] + charSpacing;
                            width += extraSpacing;
                            break;
                        }
                    }
                } else {
                    width += glyphWidths[0][0] - 2;
                    width += extraSpacing;
                }
            }

            return width;
        }
    }
}
