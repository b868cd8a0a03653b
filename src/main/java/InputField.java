import javax.microedition.lcdui.Graphics;

/**
 * Text field of the input screen. Typed characters arrive as key codes: digits always, any other
 * printable character in text mode (inputMode other than 2); '*', backspace and the clear key
 * delete the last character.
 */
public final class InputField extends MenuItem {
    public int maxLength = 64, inputMode;
    private StringBuffer text = new StringBuffer();

    public String getText() {
        return text.toString();
    }

    public void setText(String s) {
        text.setLength(0);
        text.append(s.length() > maxLength ? s.substring(0, maxLength) : s);
    }

    /** Applies one typed key; false when the key is not text. */
    boolean type(int code) {
        if (code == '*' || code == 8 || code == 127 || code == -8) {
            if (text.length() > 0) {
                text.setLength(text.length() - 1);
            }
            return true;
        }
        if (code < 32 || code > 0xFFFF || inputMode == 2 && (code < '0' || code > '9')) {
            return false;
        }
        if (text.length() < maxLength) {
            text.append((char) code);
        }
        return true;
    }

    public void paintContent() {
        Graphics g = Display.graphics;
        g.setColor(Theme.colorWhite);
        g.fillRect(0, 0, width, height);
        g.setColor(Theme.colorSteel);
        g.drawRect(0, 0, width - 1, height - 1);
        BitmapFont f = textFont();
        String s = getText();
        // Long text shows its end, so the caret stays in view.
        while (s.length() > 0 && f.stringWidth(s) > width - 10) {
            s = s.substring(1);
        }
        f.drawString(g, s, 3, (height - f.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        if ((Display.frameCount & 8) == 0) {
            int x = 4 + f.stringWidth(s);
            g.drawLine(x, 3, x, height - 4);
        }
    }
}
