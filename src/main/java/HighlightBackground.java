/**
 * Command item background that fills the whole display in a strong blue while selected and a pale
 * grey otherwise.
 */
final class HighlightBackground extends CommandMenuItem {

    HighlightBackground(PagedScreen screen, String title) {
        super(title);
    }

    public final void paintContent() {
        if (this.selected) {
            Display.graphics.setColor(0x317DEF);
        } else {
            Display.graphics.setColor(0xEDEFF4);
        }

        Display.graphics.fillRect(0, 0, Display.width, Display.height);
    }
}
