/**
 * Draws the label's text, then a one-pixel gradient line at headerHeight, shifted by scrollY. Its
 * two halves meet at the centre, with colours 4945818 and -1 in swapped order.
 */
final class TitleBanner extends TextLabel {
    TitleBanner(BannerHost host, String title) {
        super(title);
    }

    public final void paintText() {
        super.paintText();
        Shapes.drawGradientLine(Display.graphics, 4945818, -1, padding, -this.scrollY + Theme.headerHeight, (width >> 1) - padding, 1, true);
        Shapes.drawGradientLine(Display.graphics, -1, 4945818, width >> 1, -this.scrollY + Theme.headerHeight, (width >> 1) - padding, 1, true);
    }
}
