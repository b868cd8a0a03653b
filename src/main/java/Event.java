import java.util.Enumeration;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fonts and icons made at start-up. An Event object is an animation strip: equal frames side by
 * side in one image.
 */
public final class Event {
    public static BitmapFont defaultFont;
    public static BitmapFont labelFont;
    public static BitmapFont textFont;
    public static BitmapFont bodyFont;
    public static Image checkIcon;
    public static int selectKey = -5;
    public static Event bubble;
    /** Glyphs every font holds: '?' first (drawn for unknown characters), ASCII, the string table. */
    private static String charMap;
    private Image strip;
    private int width;
    public int height;

    private Event(Image strip, int frames) {
        this.strip = strip;
        this.width = strip.getWidth() / frames;
        this.height = strip.getHeight();
    }

    public final void draw(Graphics g, int frame, int x, int y, int transform, int anchor) {
        g.drawRegion(strip, frame * width, 0, width, height, transform, x, y, anchor);
    }

    /**
     * Runs after Strings.load, so the glyphs cover the table's text.
     */
    public static void load() {
        StringBuffer sb = new StringBuffer("?");
        for (char c = ' '; c < 127; c++) {
            addChar(sb, c);
        }
        for (Enumeration e = Strings.table.elements(); e.hasMoreElements();) {
            String s = (String) e.nextElement();
            for (int i = 0; i < s.length(); i++) {
                addChar(sb, s.charAt(i));
            }
        }
        // Vietnamese letters outside the table: server texts, player names and chat use them too.
        String vietnamese = "àáâãèéêìíòóôõùúýăđĩũơư";
        for (int i = 0; i < vietnamese.length(); i++) {
            addChar(sb, vietnamese.charAt(i));
            addChar(sb, Character.toUpperCase(vietnamese.charAt(i)));
        }
        for (char c = '\u1EA0'; c <= '\u1EF9'; c++) {
            addChar(sb, c);
        }
        charMap = sb.toString();
        defaultFont = font(Font.SIZE_SMALL, Font.STYLE_PLAIN);
        bodyFont = defaultFont;
        labelFont = font(Font.SIZE_SMALL, Font.STYLE_BOLD);
        textFont = font(Font.SIZE_MEDIUM, Font.STYLE_PLAIN);
        ImageLoader.open("/common.dat");
        checkIcon = ImageLoader.loadImage(39);
        bubble = new Event(ImageLoader.loadImage(40), 6);
    }

    private static void addChar(StringBuffer sb, char c) {
        if (c >= ' ' && sb.toString().indexOf(c) < 0) {
            sb.append(c);
        }
    }

    /**
     * Draws every glyph of charMap with the system font, black on white, one under another, and
     * makes the white transparent.
     */
    public static BitmapFont font(int size, int style) {
        Font f = Font.getFont(Font.FACE_SYSTEM, style, size);
        int n = charMap.length();
        int h = f.getHeight();
        int w = 1;
        byte[] widths = new byte[n];
        for (int i = 0; i < n; i++) {
            widths[i] = (byte) Math.max(1, f.charWidth(charMap.charAt(i)));
            if (widths[i] > w) {
                w = widths[i];
            }
        }
        Image img = Image.createImage(w, n * h);
        Graphics g = img.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, n * h);
        g.setColor(0);
        g.setFont(f);
        for (int i = 0; i < n; i++) {
            g.drawChar(charMap.charAt(i), 0, i * h, Graphics.TOP | Graphics.LEFT);
        }
        int[] rgb = new int[w * n * h];
        img.getRGB(rgb, 0, w, 0, 0, w, n * h);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = (255 - (rgb[i] & 0xFF)) << 24;
        }
        return new BitmapFont(charMap, widths, h, Image.createRGBImage(rgb, w, n * h, true), 0);
    }
}
