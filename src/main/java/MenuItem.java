import javax.microedition.lcdui.Graphics;

/**
 * Base widget. posX/posY are relative to the parent list; paint() translates Display.graphics to
 * the item so paintContent and paintBorder draw in local coordinates.
 */
public class MenuItem {
    public int posX, posY, baseX, width, height, padding = 2, margin, scrollY;
    public boolean visible = true, selected, enabled = true, focusable = true;
    public ItemList parent;
    public Command command;
    public BitmapFont font;
    /** Popup menu holding this item; firing the item closes it. */
    public Popup popup;
    /** Set by bind: a key code that fires the item, and a listener told after each fire. */
    public int hotKey;
    public ActionListener handler;

    public void setBounds(int x, int y, int w, int h) {
        posX = baseX = x;
        posY = y;
        width = w;
        height = h;
    }

    /** Absolute x on the screen. */
    public int getX() {
        return parent == null ? posX : parent.getX() + posX;
    }

    public int getY() {
        return parent == null ? posY : parent.getY() + posY - parent.scrollY;
    }

    public boolean contains(int x, int y) {
        int ax = getX(), ay = getY();
        return visible && x >= ax && y >= ay && x < ax + width && y < ay + height;
    }

    BitmapFont textFont() {
        return font != null ? font : Event.defaultFont;
    }

    public void paint() {
        if (!visible) {
            return;
        }
        int dx = posX, dy = posY - (parent == null ? 0 : parent.scrollY);
        Display.graphics.translate(dx, dy);
        paintContent();
        paintBorder();
        Display.graphics.translate(-dx, -dy);
    }

    /** Draws the command label; widgets with their own look override this. */
    public void paintContent() {
        if (command != null && command.label != null) {
            textFont().drawString(Display.graphics, command.label, width >> 1, padding, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Focus frame. */
    protected void paintBorder() {
        if (selected && focusable) {
            Display.graphics.setColor(Theme.colorOrange);
            Display.graphics.drawRect(0, 0, width - 1, height - 1);
        }
    }

    /** Makes this item the focused child of its list, and the list focused in its own parent. */
    public void focus() {
        if (parent != null) {
            parent.select(parent.indexOf(this));
            parent.focus();
        }
    }

    public void reset() {
        selected = false;
        scrollY = 0;
    }

    /** key is an Integer key code (or the listener when the first argument is one). */
    public void bind(Object key, Object listener) {
        if (key instanceof ActionListener) {
            handler = (ActionListener) key;
            return;
        }
        if (key instanceof Integer) {
            hotKey = ((Integer) key).intValue();
        }
        handler = (ActionListener) listener;
    }

    public boolean handleKey(int type, int code) {
        if (type == 0 && hotKey != 0 && code == hotKey) {
            return fire();
        }
        return false;
    }

    /** Fires the item's command as {command, item}; false when there is nothing to fire. */
    public boolean fire() {
        if (command == null || !enabled) {
            return false;
        }
        if (popup != null) {
            popup.close();
        }
        Object[] args = new Object[] {command, this};
        command.fire(args);
        if (handler != null) {
            handler.handleCommand(args);
        }
        return true;
    }
}
