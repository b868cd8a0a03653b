import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers for panels, bubbles, frames and gradient lines, and glyph image derivation.
 */
public final class Shapes {
    /** Colour runs of drawGradientLine, by "from,to,length". */
    private static Hashtable gradients = new Hashtable();

    /**
     * Same size and layout as src; every transparent pixel takes the pixel hshift right and
     * vshift down of it, so each glyph is drawn twice, offset (a bolder face).
     */
    public static Image deriveImage(Image src, int hshift, int vshift) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] in = new int[w * h];
        src.getRGB(in, 0, w, 0, 0, w, h);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = in[y * w + x];
                int sx = x - hshift;
                int sy = y - vshift;
                if ((p >>> 24) == 0 && sx >= 0 && sx < w && sy >= 0 && sy < h) {
                    p = in[sy * w + sx];
                }
                out[y * w + x] = p;
            }
        }
        return Image.createRGBImage(out, w, h, true);
    }

    /**
     * A line of the given thickness whose colour runs from colorFrom to colorTo over length
     * pixels, along x when horizontal, else along y.
     */
    public static void drawGradientLine(Graphics g, int colorFrom, int colorTo, int x, int y, int length, int thickness, boolean horizontal) {
        if (length <= 0) {
            return;
        }
        String key = colorFrom + "," + colorTo + "," + length;
        int[] colors = (int[]) gradients.get(key);
        if (colors == null) {
            colors = new int[length];
            for (int i = 0; i < length; i++) {
                int c = 0;
                for (int shift = 0; shift <= 16; shift += 8) {
                    int a = (colorFrom >> shift) & 255;
                    int b = (colorTo >> shift) & 255;
                    c |= (a + (b - a) * i / length) << shift;
                }
                colors[i] = c;
            }
            gradients.put(key, colors);
        }
        for (int i = 0; i < length; i++) {
            g.setColor(colors[i]);
            if (horizontal) {
                g.fillRect(x + i, y, 1, thickness);
            } else {
                g.fillRect(x, y + i, thickness, 1);
            }
        }
    }

    public static void reset() {
        gradients.clear();
    }

    /**
     * Info panel: a light rounded box with a brown border.
     */
    public static void drawPanel(int x, int y, int w, int h, Graphics g) {
        g.setColor(0xFFF8DC);
        g.fillRoundRect(x, y, w, h, 8, 8);
        g.setColor(0x583825);
        g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
    }

    /**
     * A one-pixel border just outside the w x h box at x, y.
     */
    public static void drawFrame(int x, int y, int w, int h, Graphics g) {
        g.setColor(0x583825);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    /**
     * Speech bubble centred on x: the body ends tail pixels above y and a tail points down to y.
     */
    public static void drawBubble(Graphics g, int x, int y, int w, int h, int tail) {
        int left = x - (w >> 1);
        int bottom = y - tail;
        g.setColor(0xFFFFFF);
        g.fillRoundRect(left, bottom - h, w, h, 8, 8);
        g.fillTriangle(x - 4, bottom - 1, x + 4, bottom - 1, x, y);
        g.setColor(0);
        g.drawRoundRect(left, bottom - h, w - 1, h - 1, 8, 8);
        g.drawLine(x - 4, bottom, x, y);
        g.drawLine(x + 4, bottom, x, y);
    }
}
