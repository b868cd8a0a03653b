import java.util.Vector;

/**
 * Pop-up menu next to a point (a sprite, or a soft key for GameCanvas.showMenu). Menus opened at
 * a sprite are kept in active, which MapCanvas paints. Firing one of its items closes the menu.
 */
public class Popup extends Dialog {
    public static Vector active = new Vector();
    public MenuItem[] items;
    private int anchorX, anchorY, areaWidth, areaHeight;

    /** Menu at (x, y) kept inside a w by h area. */
    public Popup(int x, int y, int w, int h, boolean bordered) {
        super(x, y, 0, 0);
        anchorX = x;
        anchorY = y;
        areaWidth = w;
        areaHeight = h;
        this.bordered = bordered;
        spacing = 0;
        padding = 2;
        layout = 1;
    }

    public void setPosition(int x, int y) {
        anchorX = x;
        anchorY = y;
    }

    public void setSelected(int i) {
        selectedIndex = i;
    }

    /** Shows the menu at its position with item index selected (-1 keeps setSelected's). */
    public void open(boolean show, int index, int above) {
        if (index >= 0) {
            selectedIndex = index;
        }
        build(above);
        visible = show;
        active.removeElement(this);
        active.addElement(this);
        owner = GameCanvas.current;
        if (owner != null) {
            owner.sync();
        }
    }

    /** Without animation the menu stands at its place at once; with it, it rises from below. */
    public void setAnimated(boolean animated) {
        posY = animated ? areaHeight : targetY;
    }

    public void close() {
        active.removeElement(this);
        super.close();
    }

    /** Takes items as rows, sizes the menu to the widest one and places it above (1) or below the anchor. */
    void build(int above) {
        int sel = selectedIndex, w = 40;
        BitmapFont f = textFont();
        removeAll();
        for (int i = 0; i < items.length; i++) {
            MenuItem m = items[i];
            String t = m instanceof CommandMenuItem ? ((CommandMenuItem) m).text : m instanceof TextLabel ? ((TextLabel) m).text : null;
            if (t != null) {
                w = Math.max(w, f.stringWidth(t) + 4 * m.padding);
            }
        }
        width = Math.min(w + (padding << 1), areaWidth);
        for (int i = 0; i < items.length; i++) {
            items[i].popup = this;
            items[i].font = font;
            items[i].setBounds(0, 0, width - (padding << 1), f.getHeight() + (items[i].padding << 1));
            add(items[i]);
        }
        height = Math.min(contentHeight, areaHeight);
        posX = Math.max(0, Math.min(anchorX - (width >> 1), areaWidth - width));
        posY = targetY = Math.max(0, Math.min(above == 1 ? anchorY - height : anchorY, areaHeight - height));
        scrollY = 0;
        select(sel >= 0 && sel < items.length && items[sel].focusable ? sel : selectedIndex);
    }
}
