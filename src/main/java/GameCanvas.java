import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Logical screen (not an lcdui Canvas): Display's loop calls update() and then paints paint(),
 * the content list, the floating panels, the title and soft-key bars and the open dialogs through
 * Display.graphics. Screens form a stack: activate(mode, true) keeps the one before,
 * showScreen(null) goes back to it.
 */
public class GameCanvas implements ActionListener {
    /** The screen shown now; also the input screen while one is open. */
    public static GameCanvas current;
    /** Screens under the current one. */
    static Vector stack = new Vector();
    public String title, screenId;
    public Command leftCommand, rightCommand, centerCommand;
    public ItemList content;
    public BitmapFont font;
    public boolean fullScreen;
    boolean softKeys = true, blink;
    /** Effects painted over the content, and layers (Effects too) painted under it. */
    public Vector effects = new Vector(), floatingTexts = new Vector(), backgroundEffects = new Vector();
    public ChatBox chatBox;
    public Dialog activeDialog;
    public Popup activeMenu;
    /** Floating panels: MapCanvas's button row, FarmScreen's tool panel. */
    public Overlay overlay = new Overlay(), menuHost = new Overlay();
    /** Open dialogs, the soft-key menu and the wait box; each is null while empty. */
    public Overlay modalOverlay, menuOverlay, waitOverlay;
    private MenuItem pressed;
    private int pressZone = -1, lastY;

    /** layout true keeps the content's children where they are placed; false stacks them. */
    public GameCanvas(boolean layout) {
        content = new ItemList(0, 0, Display.width, Display.height);
        content.padding = 0;
        content.layout = layout ? 0 : 1;
    }

    public void activate(int mode, boolean push) {
        GameCanvas old = current;
        if (!push) {
            stack.removeAllElements();
        } else if (old != null && old != this) {
            stack.addElement(old);
        }
        stack.removeElement(this);
        Display.setScreen(this);
    }

    /** next == null closes this screen and shows the one before it. */
    public void showScreen(GameCanvas next) {
        if (next != null) {
            next.activate(0, true);
        } else if (this != current) {
            stack.removeElement(this);
        } else if (!stack.isEmpty()) {
            GameCanvas prev = (GameCanvas) stack.lastElement();
            stack.removeElement(prev);
            Display.setScreen(prev);
        }
    }

    public void onActivate(Dialog returnTo) {
        sync();
        refresh();
        if (returnTo != null) {
            push(returnTo);
        }
    }

    public void onHide() {
        closeMenu();
    }

    /** Keeps activeDialog/activeMenu in step with the overlays. */
    void sync() {
        activeDialog = modalOverlay == null ? null : (Dialog) modalOverlay.top();
        if (activeDialog == null) {
            modalOverlay = null;
        }
        activeMenu = menuOverlay == null ? null : (Popup) menuOverlay.top();
        if (activeMenu == null) {
            menuOverlay = null;
            if (!Popup.active.isEmpty() && this == current) {
                activeMenu = (Popup) Popup.active.lastElement();
            }
        }
        if (waitOverlay != null && waitOverlay.top() == null) {
            waitOverlay = null;
        }
    }

    /** Shows d over the screen shown now. */
    public void push(Dialog d) {
        GameCanvas s = current != null ? current : this;
        if (s.modalOverlay == null) {
            s.modalOverlay = new Overlay();
        }
        d.owner = s;
        d.visible = true;
        s.modalOverlay.push(d);
        s.sync();
    }

    void removePanel(ItemList p) {
        Overlay[] o = {modalOverlay, menuOverlay, waitOverlay};
        for (int i = 0; i < 3; i++) {
            if (o[i] != null) {
                o[i].panels.removeElement(p);
            }
        }
        sync();
    }

    /** Closes the topmost thing on the screen shown now: menu, wait box, dialog or input screen. */
    public void pop() {
        GameCanvas s = current;
        if (s == null) {
            return;
        }
        if (s.waitOverlay == null && s.activeMenu != null) {
            s.activeMenu.close();
        } else if (s.waitOverlay == null && s.activeDialog == null && s instanceof ShopCanvas) {
            s.showScreen(null);
        } else {
            s.closeDialog();
        }
    }

    /** Closes this screen's wait box, else its top dialog, else an input screen open over it. */
    public void closeDialog() {
        if (waitOverlay != null) {
            waitOverlay = null;
        } else if (activeDialog != null) {
            activeDialog.close();
        } else if (current instanceof ShopCanvas && stack.contains(this)) {
            current.showScreen(null);
        }
        sync();
    }

    /** Opens a menu of the Commands above the left (side 0) or right (1) soft key. */
    public void showMenu(Vector commands, int side) {
        int bottom = Display.height - Theme.titleBarHeight;
        Popup m = new Popup(side == 0 ? 0 : Display.width, bottom, Display.width, bottom, true);
        Vector rows = new Vector();
        for (int i = 0; i < commands.size(); i++) {
            if (commands.elementAt(i) != null) {
                rows.addElement(new CommandMenuItem((Command) commands.elementAt(i)));
            }
        }
        m.items = new MenuItem[rows.size()];
        rows.copyInto(m.items);
        m.font = font;
        m.build(1);
        m.owner = this;
        menuOverlay = new Overlay();
        menuOverlay.push(m);
        sync();
    }

    public void closeMenu() {
        menuOverlay = null;
        sync();
    }

    public void showSoftKeys(boolean show) {
        softKeys = show;
    }

    /** Closes dialogs, menus and floating panels. */
    public void reset() {
        modalOverlay = menuOverlay = waitOverlay = null;
        overlay.clear();
        sync();
    }

    /** Lays the content out again (after a change; also run each frame). */
    public void refresh() {
        content.onLayout();
    }

    /** The list that takes the arrow keys: menu, dialog, floating panel, else the content. */
    public ItemList getFocusedList() {
        if (activeMenu != null) {
            return activeMenu;
        }
        if (activeDialog != null) {
            return activeDialog;
        }
        ItemList l = overlay.top();
        if (l == null || l.size() == 0) {
            l = menuHost.top();
        }
        return l != null && l.size() > 0 ? l : content;
    }

    /** Raw key press, before the focused list; a screen that takes the key returns true. */
    public boolean handleKey(int code) {
        return false;
    }

    /** type 0 press, 1 release. Soft keys and fire are always consumed; the rest go to the focused list. */
    public boolean onKeyEvent(int type, int code) {
        if (waitOverlay != null) {
            return true;
        }
        ItemList l = getFocusedList();
        if (code == -5) {
            if (type == 1) {
                onSelectKey(l);
            }
            return true;
        }
        if (code == -6 || code == -7) {
            if (type == 0 && code == -6) {
                onLeftSoftKey(l);
            } else if (type == 0) {
                onRightSoftKey(l);
            }
            return true;
        }
        boolean used = l != null && l.handleKey(type, code);
        return used || activeDialog != null || activeMenu != null;
    }

    /** Fire: the focused item's command, else the dialog's confirm or the centre command. */
    public void onSelectKey(ItemList l) {
        MenuItem f = l == null ? null : l.getFocused(true);
        if (f != null && f.fire() || activeMenu != null) {
            return;
        }
        fire(activeDialog != null ? activeDialog.confirmCommand : centerCommand);
    }

    public void onLeftSoftKey(ItemList l) {
        if (l != null && l == activeMenu) {
            onSelectKey(l);
        } else {
            fire(activeDialog != null && activeDialog.confirmCommand != null ? activeDialog.confirmCommand : leftCommand);
        }
    }

    public void onRightSoftKey(ItemList l) {
        if (activeMenu != null) {
            activeMenu.close();
        } else if (activeDialog != null && activeDialog.cancelCommand == null) {
            activeDialog.close();
        } else {
            fire(activeDialog != null ? activeDialog.cancelCommand : rightCommand);
        }
    }

    private static void fire(Command c) {
        if (c != null) {
            c.fire(new Object[] {c, null});
        }
    }

    /** A dialog button whose id the screen does not handle closes its dialog. */
    public void handleCommand(Object args) {
        Command c = (Command) ((Object[]) args)[0];
        if (c != null && c.data instanceof Dialog) {
            ((Dialog) c.data).close();
        } else if (activeDialog != null && c != null && (c == activeDialog.confirmCommand || c == activeDialog.cancelCommand)) {
            activeDialog.close();
        }
    }

    /** The item under the point: in the open menu or dialog if any, else in panels and content. */
    private MenuItem itemAt(int x, int y) {
        ItemList m = activeMenu != null ? activeMenu : activeDialog;
        ItemList[] lists = m != null ? new ItemList[] {m} : new ItemList[] {overlay.top(), menuHost.top(), content};
        for (int i = 0; i < lists.length; i++) {
            if (lists[i] != null && lists[i].contains(x, y)) {
                MenuItem hit = lists[i].itemAt(x, y);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    private int zone(int x, int y) {
        return softKeys && y >= Display.height - Theme.titleBarHeight ? x * 3 / Display.width : -1;
    }

    public void pointerPressed(int x, int y) {
        lastY = y;
        pressZone = waitOverlay != null ? -2 : zone(x, y);
        pressed = pressZone == -1 ? itemAt(x, y) : null;
    }

    /** Drags scroll the list under the first touch. */
    public void pointerDragged(int x, int y) {
        if (pressed != null && pressed.parent != null) {
            pressed.parent.scrollBy(lastY - y);
        }
        lastY = y;
    }

    /** A tap (press and release on the same item or soft key) fires it; a tap off an open menu closes it. */
    public void pointerReleased(int x, int y) {
        int z = zone(x, y);
        if (pressZone >= 0 && z == pressZone) {
            ItemList l = getFocusedList();
            if (z == 0) {
                onLeftSoftKey(l);
            } else if (z == 2) {
                onRightSoftKey(l);
            } else if (activeDialog == null && activeMenu == null && centerCommand != null) {
                fire(centerCommand);
            } else {
                onSelectKey(l);
            }
        } else if (pressZone == -1 && z == -1) {
            MenuItem hit = itemAt(x, y);
            if (hit != null && hit == pressed) {
                hit.focus();
                hit.fire();
            } else if (hit == null && activeMenu != null && !activeMenu.contains(x, y)) {
                activeMenu.close();
            }
        }
        pressed = null;
        pressZone = -1;
    }

    /** Per frame: overlay and popup animation, effects, floating texts, blink, refresh. */
    public void update() {
        long now = System.currentTimeMillis();
        if (menuOverlay != null) {
            menuOverlay.animate();
        }
        if (modalOverlay != null) {
            modalOverlay.animate();
        }
        if (waitOverlay != null) {
            waitOverlay.animate();
        }
        for (int i = 0; i < Popup.active.size(); i++) {
            ((Popup) Popup.active.elementAt(i)).slide();
        }
        runEffects(effects, now);
        runEffects(backgroundEffects, now);
        for (int i = floatingTexts.size(); --i >= 0;) {
            if (!((FloatingText) floatingTexts.elementAt(i)).update(now)) {
                floatingTexts.removeElementAt(i);
            }
        }
        updateBlink();
        refresh();
    }

    private static void runEffects(Vector v, long now) {
        for (int i = v.size(); --i >= 0;) {
            Effect e = (Effect) v.elementAt(i);
            if (e.active) {
                e.updateAnimation(now);
            }
            if (!e.active) {
                v.removeElementAt(i);
            }
        }
    }

    /** Blink phase for scroll arrows and the input caret: flips every 4 frames. */
    public void updateBlink() {
        blink = (Display.frameCount & 4) == 0;
    }

    /** The screen's own drawing; the base clears to white. */
    public void paint() {
        Display.graphics.setColor(Theme.colorWhite);
        Display.graphics.fillRect(0, 0, Display.width, Display.height);
    }

    /** Blinking arrows beside the focused list while more of it is above or below. */
    public void paintArrows() {
        ItemList l = getFocusedList();
        while (l != null && l.getFocused(false) instanceof ItemList) {
            l = (ItemList) l.getFocused(false);
        }
        if (l == null || !blink || l.contentHeight <= l.height) {
            return;
        }
        Graphics g = Display.graphics;
        int x = l.getX() + l.width - 6, y = l.getY() + 2, b = l.getY() + l.height - 2;
        g.setColor(Theme.colorOrange);
        if (l.scrollY > 0) {
            g.fillTriangle(x, y, x - 4, y + 4, x + 4, y + 4);
        }
        if (l.scrollY + l.height < l.contentHeight) {
            g.fillTriangle(x, b, x - 4, b - 4, x + 4, b - 4);
        }
    }

    /** One frame of the whole screen, called by Display's loop. */
    void draw() {
        Graphics g = Display.graphics;
        paint();
        paintEffects(backgroundEffects);
        content.paint();
        menuHost.paint();
        overlay.paint();
        paintArrows();
        for (int i = 0; i < floatingTexts.size(); i++) {
            ((FloatingText) floatingTexts.elementAt(i)).paint();
        }
        paintEffects(effects);
        BitmapFont f = font != null ? font : Event.defaultFont;
        if (!fullScreen && title != null) {
            g.setColor(0x6AAAF9);
            g.fillRect(0, 0, Display.width, Theme.titleBarHeight);
            f.drawString(g, title, Display.width >> 1, (Theme.titleBarHeight - f.getHeight()) >> 1, Graphics.TOP | Graphics.HCENTER);
        }
        paintSoftKeys(g, f);
        Overlay[] o = {modalOverlay, menuOverlay, waitOverlay};
        for (int i = 0; i < 3; i++) {
            if (o[i] != null) {
                o[i].paint();
            }
        }
    }

    private static void paintEffects(Vector v) {
        for (int i = 0; i < v.size(); i++) {
            ((Effect) v.elementAt(i)).paint(Display.graphics);
        }
    }

    /** The bar with the labels of what the left, fire and right keys do now. */
    private void paintSoftKeys(Graphics g, BitmapFont f) {
        String[] s = new String[3];
        if (activeMenu != null) {
            s[0] = Strings.get("select");
            s[2] = Strings.get("close");
        } else {
            Command l = activeDialog != null && activeDialog.confirmCommand != null ? activeDialog.confirmCommand : leftCommand;
            Command r = activeDialog != null ? activeDialog.cancelCommand : rightCommand;
            s[0] = l == null ? null : l.label;
            s[1] = activeDialog == null && centerCommand != null ? centerCommand.label : null;
            s[2] = r != null ? r.label : activeDialog != null ? Strings.get("close") : null;
        }
        if (!softKeys || s[0] == null && s[1] == null && s[2] == null || waitOverlay != null) {
            return;
        }
        int h = Theme.titleBarHeight, y = Display.height - h + ((h - f.getHeight()) >> 1);
        g.setColor(0xDDDDDD);
        g.fillRect(0, Display.height - h, Display.width, h);
        int[] anchors = {Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.HCENTER, Graphics.TOP | Graphics.RIGHT};
        int[] xs = {3, Display.width >> 1, Display.width - 3};
        for (int i = 0; i < 3; i++) {
            if (s[i] != null) {
                f.drawString(g, s[i], xs[i], y, anchors[i]);
            }
        }
    }
}
