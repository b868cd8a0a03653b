/*
 * A menu row that steps through its option strings with the left and right keys, wrapping at both
 * ends, and tells its listener after each step. After options or selectedIndex are set from
 * outside, refresh must run so the shown text matches.
 */
import javax.microedition.lcdui.Graphics;

/**
 * "< option >" chooser: left/right step through the options and tell the listener.
 */
public class OptionSelector extends MenuItem {
    public int selectedIndex;
    public ActionListener listener;
    public String[] options = {Strings.get("off"), Strings.get("on")};
    private String text;

    public OptionSelector(int x, int y, int width) {
        setBounds(x, y, width, Theme.headerHeight);
        command = new Command(2, "", null);
    }

    /** Keeps selectedIndex in range and takes its option text. */
    public void refresh() {
        if (selectedIndex < 0 || selectedIndex >= options.length) {
            selectedIndex = 0;
        }
        text = options[selectedIndex];
    }

    public boolean handleKey(int type, int code) {
        // Other key types and other keys fall through to MenuItem's hot-key check.
        if (type != 0 || code != -3 && code != -4) {
            return super.handleKey(type, code);
        }
        // Adding length-1 and then taking the remainder steps back with wrap-around: with two
        // options, index 0 becomes (0+1)%2 = 1.
        selectedIndex += code == -3 ? options.length - 1 : 1;
        selectedIndex %= options.length;
        refresh();
        if (listener != null) {
            listener.handleCommand(new Object[] {command, this});
        }
        return true;
    }

    public void paintContent() {
        BitmapFont f = textFont();
        f.drawString(Display.graphics, "<", padding, padding, Graphics.TOP | Graphics.LEFT);
        f.drawString(Display.graphics, ">", width - padding, padding, Graphics.TOP | Graphics.RIGHT);
        if (text != null) {
            f.drawString(Display.graphics, text, width >> 1, padding, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
