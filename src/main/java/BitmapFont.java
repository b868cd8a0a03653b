/*
 * Draws and measures text with a bitmap font. Each character's position in charMap picks its glyph
 * in fontImage and its width in charWidths, and every glyph shares charHeight. When smileys are
 * enabled and smileyImage is set, drawString and stringWidth split the string at a smiley code,
 * handle the text on each side recursively and count the smiley as a square of smileyWidth, so
 * drawn and measured widths agree. wrapText uses stringWidth to break text into lines that fit a
 * pixel width. The smiley fields are static and shared by every font.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Entry i is column i of smileyImage, so this order must match the image. Both drawString and
     * stringWidth take the first entry in this order that occurs anywhere in the string, not the
     * leftmost match.
     */
    public static String SMILEYS[] = {":D", ":P", ":)", ":@", "(c)", "/--", "(w)", "(b)", ":(", "(d)", "(s)", "8|", "(y)", "(n)", ":*", "U-", "(l)", ":S", "(?)", ":zZ", "(B)", "(h)", "(u)", "@^", "@-"};
    /**
     * Side of each square smiley cell in pixels, and also the horizontal advance a smiley adds to
     * a string.
     */
    public static int smileyWidth;
    public static boolean smileysEnabled = true;
    private Image fontImage;
    private String charMap;
    /**
     * Indexed by a character's position in charMap, so it needs at least charMap.length() entries.
     * Entry 0 also serves every character that is missing from charMap.
     */
    private byte[] charWidths;
    private int charHeight;
    private int charSpacing;
    public static Image smileyImage;
    /**
     * When true, glyph n is cut from column x 0 at y = n * charHeight. Nothing in the shown code
     * sets it to false.
     */
    private boolean glyphsInColumn = true;

    public BitmapFont(String charMap, byte charWidths[], int charHeight, Image fontImage, int charSpacing) {
        this.charMap = charMap;
        this.charWidths = charWidths;
        this.charHeight = charHeight;
        this.charSpacing = charSpacing;
        this.fontImage = fontImage;
    }

    /**
     * The new font shares the other font's map, width table and metrics but draws from the image
     * that Shapes.deriveImage returns for the given shifts.
     */
    public BitmapFont(BitmapFont other, int hshift, int vshift) {
        this.charMap = other.charMap;
        this.charWidths = other.charWidths;
        this.charHeight = other.charHeight;
        this.charSpacing = other.charSpacing;
        this.fontImage = Shapes.deriveImage(other.fontImage, hshift, vshift);
    }

    /**
     * Only horizontal bits of anchor are used, and y is always the top of the line. For RIGHT or
     * HCENTER the width is measured on the whole string, smileys included, before any smiley is
     * split off.
     */
    public final void drawString(Graphics g, String str, int x, int y, int anchor) {
        // Apply alignment adjustments
        int startX = x;
        int len = str.length();
        // RIGHT shifts left by the full width, HCENTER by half.
        if ((anchor & Graphics.RIGHT) > 0) {
            startX = x - stringWidth(str);
        } else if ((anchor & Graphics.HCENTER) > 0) {
            startX = x - (stringWidth(str) >> 1);
        }
        
        // Draw smileys
        if (smileysEnabled && smileyImage != null) {
            for (int i = 0; i < SMILEYS.length; i++) {
                String smiley = SMILEYS[i];
                int smileyPos = str.indexOf(smiley);
                if (smileyPos >= 0) {
                    String before = str.substring(0, smileyPos);
                    String after = str.substring(smileyPos + smiley.length(), str.length());
                    // The prefix goes through the same smiley handling with a TOP|LEFT anchor,
                    // because the alignment is already applied to startX.
                    drawString(g, before, startX, y, Graphics.TOP | Graphics.LEFT);
                    startX += stringWidth(before);
                    // Smiley i is the i-th square in one row, e.g. i 3 at width 12 starts at x 36.
                    // LEFT | VCENTER centres it on the text line.
                    g.drawRegion(smileyImage, i * smileyWidth, 0, smileyWidth, smileyWidth, 0, startX, y + (charHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
                    startX += smileyWidth;
                    anchor = Graphics.TOP | Graphics.LEFT;
                    str = after;
                    len = str.length();
                    // Together with the loop's i++, this restarts the scan at SMILEYS[0] on the
                    // rest. For example, "a:)b:D" matches ":D" first, recursively draws "a", the
                    // :) image and "b", then draws the :D image, leaving an empty rest.
                    i = -1; // Reset loop for remaining string
                    continue;
                }
            }
        }
        
        // Draw regular text
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            int charIndex = charMap.indexOf(c);
            // Characters absent from charMap fall back to glyph 0 and its width.
            if (charIndex == -1) {
                charIndex = 0;
            }
            if (charIndex >= 0) {
                if (glyphsInColumn) {
                    g.drawRegion(fontImage, 0, charIndex * charHeight, charWidths[charIndex], charHeight, 0, startX, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    int[] indexMap = null;
                    g.drawRegion(fontImage, indexMap[charIndex], 0, charWidths[charIndex], charHeight, 0, startX, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Spacing goes only between characters and never after the last one, matching
            // stringWidth. For example, widths 5 and 6 with spacing 1 advance 12.
            startX += charWidths[charIndex] + (i < len - 1 ? charSpacing : 0);
        }
    }

    /**
     * Sums the glyph widths plus charSpacing between neighbours, so an empty string gives 0. A
     * smiley adds smileyWidth with no spacing on either side, and the text around it is measured
     * recursively, exactly as drawString advances.
     */
    public final int stringWidth(String str) {
        int totalWidth = 0;
        
        // Handle smileys in string
        if (smileysEnabled && smileyImage != null && SMILEYS != null) {
            for (int i = 0; i < SMILEYS.length; i++) {
                String smiley = SMILEYS[i];
                int smileyPos = str.indexOf(smiley);
                if (smileyPos >= 0) {
                    String before = str.substring(0, smileyPos);
                    String after = str.substring(smileyPos + smiley.length(), str.length());
                    int width = 0 + stringWidth(before);
                    width += smileyWidth;
                    // Only one smiley is split off here, and the recursive calls on both sides
                    // pick up any others.
                    return width + stringWidth(after);
                }
            }
        }
        
        // Calculate regular string width
        int len = str.length();
        for (int i = 0; i < len; i++) {
            int charIndex = charMap.indexOf(str.charAt(i));
            if (charIndex == -1) {
                charIndex = 0;
            }
            totalWidth += charWidths[charIndex] + (i < len - 1 ? charSpacing : 0);
        }
        return totalWidth;
    }

    /**
     * Breaks at the last space seen before the width is exceeded, at every newline, or mid-word
     * when no space is available. The first line of "ab cd" at a width that fits "ab c" but not
     * "ab cd" ends at the space, giving "ab" and then "cd". An empty string gives an empty array,
     * and a trailing newline adds no empty line.
     */
    public final String[] wrapText(String str, int maxWidth) {
        Vector lines = new Vector();
        int start = 0;
        int len = str.length();
        int segmentStart = 0;
        
        while (start < len) {
            int pos = start;
            int breakPos = -1;
            
            // Find break position for current line
            while (pos < len) {
                int lineWidth = stringWidth(str.substring(start, pos + 1));
                // The first character of a line always stays on it, even when wider than maxWidth.
                if (lineWidth > maxWidth && pos > start) {
                    if (breakPos == -1) {
                        breakPos = pos;
                    }
                    break;
                }
                if (str.charAt(pos) == ' ') {
                    breakPos = pos;
                } else if (str.charAt(pos) == '\n') {
                    breakPos = pos;
                    break;
                }
                pos++;
            }
            
            // Adjust break position
            if (pos == len || breakPos <= start) {
                start = pos;
            } else {
                start = breakPos;
            }
            
            // Add line to results
            lines.addElement(str.substring(segmentStart, start).trim());
            
            // Skip newline characters
            if (start >= 0 && start < len && str.charAt(start) == '\n') {
                start++;
            }
            segmentStart = start;
        }
        
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public final int getHeight() {
        return charHeight;
    }

    public final int charWidth(char c) {
        // The width of 'm' is returned for every character
        return charWidths[charMap.indexOf('m')];
    }
}
