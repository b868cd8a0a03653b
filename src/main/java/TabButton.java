import javax.microedition.lcdui.Graphics;

/**
 * A tab of a TabbedPanel: its title on a dark cell, or in selectedFont on a blue cell while its
 * tab is the one shown.
 */
final class TabButton extends CommandMenuItem {
    String title;
    BitmapFont selectedFont = Event.labelFont;

    TabButton(String title) {
        super(title);
        this.title = title;
        this.font = Event.defaultFont;
        this.padding = 4;
    }

    public void paintContent() {
        BitmapFont f = this.selected ? this.selectedFont : this.font;
        Graphics g = Display.graphics;
        g.setColor(this.selected ? Theme.colorSlate : Theme.colorDarkPanel);
        g.fillRect(0, 0, this.width, this.height);
        f.drawString(g, this.title, this.width >> 1, (this.height - f.getHeight()) >> 1, Graphics.TOP | Graphics.HCENTER);
    }
}
