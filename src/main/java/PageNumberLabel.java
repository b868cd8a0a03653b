/*
 * Draws the localised "page" word and a one-based page number, centred horizontally at the top of
 * the item.
 */
import javax.microedition.lcdui.Graphics;

final class PageNumberLabel extends ItemList {

    private final int pageIndex;

    PageNumberLabel(PagedScreen screen, int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public final void paintContent() {
        // pageIndex is zero-based, so index 0 shows as page 1.
        Event.defaultFont.drawString(Display.graphics, Strings.get("page") + " " + (this.pageIndex + 1), this.width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
    }
}
