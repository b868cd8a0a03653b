/*
 * Builds a dialog inset 10 pixels from each side, whose height follows the message text and which
 * is centred vertically.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Yes/no question: the message, left soft key (and fire) = yes, right soft key = no.
 */
public class ConfirmDialog extends Dialog {

    public ConfirmDialog(String message, Object unused, Command yes, Command no, int style) {
        super(10, 0, Display.width - 20, 0);
        confirmCommand = yes;
        cancelCommand = no;
        TextLabel text = new TextLabel(message);
        text.alignment = style == 0 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
        text.setBounds(0, 0, width - (padding << 1), 0);
        text.height = text.textHeight();
        add(text);
        setLayout(1);
        // The height is the laid-out content, capped to leave two title bars of screen; a
        // 160-pixel screen with 20-pixel bars caps it at 120.
        height = Math.min(contentHeight, Display.height - 2 * Theme.titleBarHeight);
        // setBounds also sets targetY to this top, so the dialog appears without sliding.
        setBounds(posX, (Display.height - height) >> 1, width, height);
    }
}
