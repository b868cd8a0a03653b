/**
 * A row button that carries a value (its section's PageState). Under its text it paints a
 * background item clipped to the row: focusBackground while focused, background otherwise.
 */
final class ValueButton extends CommandMenuItem {
    Object value;
    private final MenuItem background;
    private final MenuItem focusBackground;

    ValueButton(String text, Command command, Object value, MenuItem background, MenuItem focusBackground) {
        super(text);
        this.command = command;
        this.value = value;
        this.background = background;
        this.focusBackground = focusBackground;
    }

    public void paintContent() {
        javax.microedition.lcdui.Graphics g = Display.graphics;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        MenuItem back = this.selected ? this.focusBackground : this.background;
        g.clipRect(0, 0, this.width, this.height);
        back.selected = this.selected;
        back.paintContent();
        g.setClip(cx, cy, cw, ch);
        super.paintContent();
    }
}
