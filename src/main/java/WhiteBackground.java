final class WhiteBackground extends ItemList {

    WhiteBackground(PagedScreen screen) {
    }

    /**
     * Fills the whole screen white, regardless of the list's own bounds.
     */
    public final void paintContent() {
        Display.graphics.setColor(Theme.colorWhite);
        Display.graphics.fillRect(0, 0, Display.width, Display.height);
    }
}
