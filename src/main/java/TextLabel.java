import javax.microedition.lcdui.Graphics;

/**
 * Text label. Long text wraps to the width; alignment is the Graphics anchor of the lines.
 */
public class TextLabel extends MenuItem {
    public String text;
    public int alignment = Graphics.TOP | Graphics.LEFT;

    public TextLabel(String text) {
        this.text = text;
        focusable = false;
        height = Theme.headerHeight;
    }

    public TextLabel(String text, BitmapFont font) {
        this(text);
        this.font = font;
    }

    /** The text wrapped to the width (unwrapped while the label is too narrow to wrap). */
    String[] lines(BitmapFont f) {
        int w = width - (padding << 1);
        return text == null ? new String[0] : w < 24 ? new String[] {text} : f.wrapText(text, w);
    }

    /** Height the wrapped text needs at the current width. */
    int textHeight() {
        BitmapFont f = textFont();
        return lines(f).length * f.getHeight() + (padding << 1);
    }

    public void paintContent() {
        paintText();
    }

    /** Draws the text lines over the label. */
    public void paintText() {
        BitmapFont f = textFont();
        if (text == null || f == null) {
            return;
        }
        String[] lines = lines(f);
        int x = (alignment & Graphics.HCENTER) != 0 ? width >> 1 : (alignment & Graphics.RIGHT) != 0 ? width - padding : padding;
        int anchor = Graphics.TOP | (alignment & (Graphics.HCENTER | Graphics.RIGHT | Graphics.LEFT));
        for (int i = 0; i < lines.length; i++) {
            f.drawString(Display.graphics, lines[i], x, padding + i * f.getHeight(), anchor == Graphics.TOP ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }
}
