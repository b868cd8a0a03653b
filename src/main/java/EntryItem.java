import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Row of a player or item list: avatar, name and level (ranking rows also rank and amount); in
 * mode 1 also a checkbox that fire toggles (for picking several rows).
 */
public class EntryItem extends MenuItem {
    public Entry entry;
    public Image avatar, checkedIcon, uncheckedIcon;
    public boolean checked;
    public Command altAction, extraAction;
    private byte mode;

    public EntryItem(Entry entry, int x, int y, int w, int h) {
        this.entry = entry;
        setBounds(x, y, w, h);
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    /** In checkbox mode fire toggles the row (and tells altAction); otherwise it runs command. */
    public boolean fire() {
        if (mode != 1) {
            return super.fire();
        }
        checked = !checked;
        if (altAction != null) {
            altAction.fire(new Object[] {altAction, this});
        }
        return true;
    }

    /** Rows without a name (shop menu rows) are labelled by their kind. */
    String label() {
        if (entry.name != null) {
            return entry.name;
        }
        return Strings.get(entry.kind == 3 ? "view" : entry.kind == 1 ? "sell" : "buy");
    }

    /** The second line: the level; ranking rows lead with the rank and add what they rank by. */
    String detail() {
        String s = entry.level > 0 ? Strings.get("level") + " " + entry.level : "";
        if (entry instanceof PlayerEntry && entry.kind > 0) {
            PlayerEntry p = (PlayerEntry) entry;
            s = p.rank + ". " + s + ", " + Strings.get(entry.kind == 1 ? "exp" : "gold") + ": " + p.amount;
        }
        return s;
    }

    public void paintContent() {
        Graphics g = Display.graphics;
        g.setColor(selected ? 0xCFE3FC : Theme.colorWhite);
        g.fillRect(0, 0, width, height);
        g.setColor(Theme.colorGray);
        g.drawLine(0, height - 1, width, height - 1);
        int x = padding;
        if (avatar != null) {
            g.drawImage(avatar, x, height >> 1, Graphics.VCENTER | Graphics.LEFT);
            x += avatar.getWidth() + 4;
        }
        BitmapFont f = textFont();
        f.drawString(g, label(), x, padding, Graphics.TOP | Graphics.LEFT);
        f.drawString(g, detail(), x, padding + f.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
        Image box = checked ? checkedIcon : uncheckedIcon;
        if (mode == 1 && box != null) {
            g.drawImage(box, width - padding, height >> 1, Graphics.VCENTER | Graphics.RIGHT);
        }
    }
}
