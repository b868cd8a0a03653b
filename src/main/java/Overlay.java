import java.util.Vector;

/**
 * A stack of panels drawn over a screen: dialogs, the soft-key menu, the wait box, MapCanvas's
 * button row, FarmScreen's tool panel. The last pushed panel is on top and takes the keys.
 */
public final class Overlay {
    public Vector panels = new Vector();

    public void push(ItemList panel) {
        panels.removeElement(panel);
        panels.addElement(panel);
    }

    /** Makes panel the only one. */
    public void setPanel(ItemList panel) {
        clear();
        if (panel != null) {
            push(panel);
        }
    }

    public void clear() {
        panels.removeAllElements();
    }

    public ItemList top() {
        return panels.isEmpty() ? null : (ItemList) panels.lastElement();
    }

    /** One animation step: dialogs slide toward their target. */
    public void animate() {
        for (int i = 0; i < panels.size(); i++) {
            Object p = panels.elementAt(i);
            if (p instanceof Dialog) {
                ((Dialog) p).slide();
            }
        }
    }

    public void paint() {
        for (int i = 0; i < panels.size(); i++) {
            ((ItemList) panels.elementAt(i)).paint();
        }
    }
}
