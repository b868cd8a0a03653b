import javax.microedition.lcdui.Graphics;

/**
 * Input screen opened by Dialogs.showInput over the current screen: a prompt, one text field
 * (input) typed with the keys, OK on the left soft key and cancel on the right. The screen below
 * keeps refreshing, so it can follow what is typed.
 */
public class ShopCanvas extends GameCanvas {
    public InputField input = new InputField();
    private String message;

    public ShopCanvas(String prompt, Command ok, Command cancel) {
        super(true);
        message = prompt;
        leftCommand = ok;
        rightCommand = cancel != null ? cancel : Dialogs.cancelCommand;
        input.setBounds(8, 0, Display.width - 16, Theme.headerHeight + 4);
        content.add(input);
    }

    public void setMessage(String text) {
        message = text;
    }

    public boolean handleKey(int code) {
        return input.type(code) || super.handleKey(code);
    }

    public void update() {
        super.update();
        if (!stack.isEmpty()) {
            ((GameCanvas) stack.lastElement()).refresh();
        }
    }

    public void paint() {
        super.paint();
        BitmapFont f = font != null ? font : Event.defaultFont;
        String[] lines = message == null ? new String[0] : f.wrapText(message, Display.width - 16);
        int y = 10;
        for (int i = 0; i < lines.length; i++, y += f.getHeight()) {
            f.drawString(Display.graphics, lines[i], 8, y, Graphics.TOP | Graphics.LEFT);
        }
        input.posY = y + 6;
    }
}
