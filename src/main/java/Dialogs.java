/*
 * Gives every screen one static place to open, replace and close dialogs, wait boxes, input
 * screens, shops and the personal page, all stacked on GameCanvas.current. init must run after the
 * constructor, since the shared commands take the single instance as their listener. handleCommand
 * then routes the shared ids to closing, the ATM purchase, help and profile texts, and picks from
 * page rows, and hands every other id to the current screen. pageLists keeps the open page's tabs
 * between openPage and the server's showPage replies.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Static dialog facade plus the shared commands, the player record and the price tables. The one
 * instance is the listener of the shared commands.
 */
public final class Dialogs implements ActionListener {
    public static Dialogs instance;
    public static LevelInfo player;
    public static BitmapFont font;
    /** 1 shows the guide (Storage "guide"). */
    public static int guideMode;
    public static int nextScene;
    public static Command backCommand, cancelCommand, noCommand, profileCommand, friendsCommand,
            inboxCommand, helpCommand, ownInfoCommand, messageCommand, infoMenuCommand;
    /** Listener of the ATM sprites' command 18. */
    public static ActionListener atmListener;
    /** House prices for levels 1 to 3 in mGold, rice and bean. */
    public static int[] mGoldPrices = {100, 200, 300};
    public static int[] ricePrices = {5000, 10000, 20000};
    public static int[] beanPrices = {500, 1000, 2000};
    /** mGold sold by one ATM purchase. */
    static final int ATM_AMOUNT = 10;
    /** Tab lists of the open personal page screen, indexed by Pages ids. */
    private static ItemList[] pageLists;

    public Dialogs() {
        instance = this;
        atmListener = this;
    }

    /** Runs after strings, fonts and images are loaded. */
    public static void init() {
        font = Event.defaultFont;
        Integer guide = Storage.getInt("guide");
        // With no stored value, the guide is shown.
        guideMode = guide == null ? 1 : guide.intValue();
        // Every command takes instance as its listener, so the constructor must have run;
        // noCommand shares id 2 with cancelCommand and so also just closes.
        backCommand = new Command(1, Strings.get("back"), instance);
        cancelCommand = new Command(2, Strings.get("cancel"), instance);
        noCommand = new Command(2, Strings.get("no"), instance);
        inboxCommand = new Command(20, Strings.get("inbox"), instance);
        friendsCommand = new Command(21, Strings.get("myFriends"), instance);
        profileCommand = new Command(22, Strings.get("profile"), instance);
        helpCommand = new Command(23, Strings.get("help"), instance);
        ownInfoCommand = new Command(24, Strings.get("info"), instance);
        messageCommand = new Command(202, Strings.get("message"), instance);
        infoMenuCommand = new Command(200, Strings.get("info"), instance);
    }

    public void handleCommand(Object args) {
        Command cmd = (Command) ((Object[]) args)[0];
        GameCanvas s = GameCanvas.current;
        switch (cmd.commandId) {
            case 1:
                s.showScreen(null);
                return;
            // Cancel, no (both 2) and a message's OK (3) all just close the top dialog.
            case 2:
            case 3:
                close();
                return;
            case 18:
                // This question's OK carries id 19, which buys the ATM amount.
                showChoice(Strings.get("mGoldExchange") + ": " + ATM_AMOUNT + " mGold?", new Command(19, Strings.get("OK"), this), noCommand);
                return;
            case 19:
                // The question closes before the wait box opens, so the wait box takes its place
                // until the server answers.
                close();
                showWaiting();
                Requests.buyGold(ATM_AMOUNT);
                return;
            case 23:
                showMessage(Strings.get("helpText"));
                return;
            case 24:
                showMessage(profileText());
                return;
            case 301:
                // A transport row's data is the vehicle id as text, set in showPage, and it is
                // sent as a one-element vector.
                Vector vehicle = new Vector();
                vehicle.addElement(cmd.data);
                s.showScreen(null);
                showWaiting();
                Requests.sendTransport(vehicle);
                return;
            case 302:
                s.showScreen(null);
                if (ActionHandler.currentScene instanceof RoomEditScreen) {
                    RoomEditScreen room = (RoomEditScreen) ActionHandler.currentScene;
                    // An item not yet in the room is added at 0,0 first, so placeItemByName can
                    // find it.
                    if (room.indexOfObject((String) cmd.data) < 0) {
                        room.addItem(new RoomItem((String) cmd.data, 0, 0, false, 0, null));
                    }
                    room.placeItemByName((String) cmd.data);
                } else {
                    showMessage(Strings.get("warningViewFeatureOfOther"));
                }
                return;
            default:
                // Scene commands (200 info menu, 202 messages) go to the screen shown.
                s.handleCommand(args);
        }
    }

    private static String profileText() {
        // The text reads as the name, a level line, an "exp: 40/100" style line, and then gold,
        // rice and bean on one line.
        return player.name + "\n" + Strings.get("level") + ": " + player.level + "\n" + Strings.get("exp") + ": "
                + player.exp + "/" + player.maxExp + "\n" + player.gold + " " + Strings.get("gold") + ", " + player.rice
                + " " + Strings.get("rice") + ", " + player.bean + " " + Strings.get("bean");
    }

    /** Closes the topmost menu, wait box, dialog or input screen. */
    public static void close() {
        // With no screen this does nothing; otherwise it pops whatever is on top.
        if (GameCanvas.current != null) {
            GameCanvas.current.pop();
        }
    }

    /** Modal "please wait" until close(). */
    public static void showWaiting() {
        showWaiting(Strings.get("pleaseWait"));
    }

    public static void showWaiting(String text) {
        GameCanvas s = GameCanvas.current;
        if (s != null) {
            // The box goes into a fresh overlay set as waitOverlay, which replaces any wait box
            // shown before.
            Dialog box = new ConfirmDialog(text, null, null, null, 0);
            box.owner = s;
            s.waitOverlay = new Overlay();
            s.waitOverlay.push(box);
        }
    }

    /** A message with OK; it replaces the wait box. */
    public static void showMessage(String text) {
        GameCanvas s = GameCanvas.current;
        if (s == null) {
            return;
        }
        // Dropping waitOverlay removes the wait box, so the reply's message takes its place.
        s.waitOverlay = null;
        // OK uses id 3, which handleCommand answers by closing.
        new ConfirmDialog(text, null, new Command(3, Strings.get("OK"), instance), null, 0).show();
    }

    public static void showChoice(String text, Command yes, Command no) {
        new ConfirmDialog(text, null, yes, no, 0).show();
    }

    /** Opens the input screen; mode 0 takes text, any other mode digits only. */
    public static ShopCanvas showInput(String prompt, Command ok, Command cancel, int mode) {
        ShopCanvas s = new ShopCanvas(prompt, ok, cancel);
        s.font = font;
        // Any non-zero mode maps to input mode 2.
        s.input.inputMode = mode == 0 ? 0 : 2;
        s.activate(0, true);
        return s;
    }

    /** A grid dialog (not yet shown) of cells labelled with labels, each firing command. */
    public static Dialog buildGridDialog(Rect bounds, Dimension cell, String[] labels, Command command) {
        Dialog d = new Dialog(bounds.x, bounds.y, bounds.size.width, bounds.size.height);
        d.padding = 3;
        for (int i = 0; i < labels.length; i++) {
            CommandMenuItem c = new CommandMenuItem(labels[i]);
            c.setBounds(0, 0, cell.width, cell.height);
            c.style = 2;
            // The label sits 2 pixels above the cell's bottom; a 40-pixel cell with a 10-pixel
            // font puts it at 28.
            c.textOffset = cell.height - font.getHeight() - 2;
            c.command = command;
            d.add(c);
        }
        d.setLayout(2);
        return d;
    }

    /** The personal page screen: one tab per Pages id, page selected; lists come from the server. */
    public static void openPage(byte page) {
        GameCanvas s = new GameCanvas(true);
        s.title = Strings.get(Pages.names[page]);
        s.rightCommand = backCommand;
        int top = Theme.titleBarHeight;
        TabbedPanel tabs = new TabbedPanel(0, top, Display.width, Display.height - 2 * top);
        // There is one list per Pages name; the profile tab is filled here from the player record,
        // and every other tab is requested and later filled by showPage.
        pageLists = new ItemList[Pages.names.length];
        for (byte i = 0; i < pageLists.length; i++) {
            pageLists[i] = new ItemList();
            pageLists[i].bordered = true;
            tabs.addTab(Strings.get(Pages.names[i]), pageLists[i]);
            if (i != Pages.profile) {
                Requests.requestPage(i);
            }
        }
        TextLabel info = new TextLabel(profileText());
        info.setBounds(0, 0, pageLists[Pages.profile].width - 10, 0);
        info.height = info.textHeight();
        pageLists[Pages.profile].add(info);
        s.content.add(tabs);
        tabs.onLayout();
        tabs.selectTabAt(page);
        s.activate(0, true);
    }

    /** Fills a page tab from the server's list; transport and storage rows can be picked. */
    public static void showPage(byte page, String[] names, int[] ids) {
        // A reply that arrives with no page screen opened is dropped.
        if (pageLists == null) {
            return;
        }
        ItemList list = pageLists[page];
        // Each reply replaces the tab's rows rather than adding to them.
        list.removeAll();
        for (int i = 0; i < names.length; i++) {
            CommandMenuItem row = new CommandMenuItem(names[i]);
            row.setBounds(0, 0, list.width - 10, Theme.headerHeight);
            row.alignment = Graphics.TOP | Graphics.LEFT;
            if (page == Pages.transport || page == Pages.storage) {
                // The id is 300 plus the page, which handleCommand takes as 301 or 302; transport
                // rows carry the server id as text, storage rows their name.
                row.command = new Command(300 + page, Strings.get("select"), instance);
                row.command.data = page == Pages.transport ? (Object) String.valueOf(ids[i]) : names[i];
            }
            list.add(row);
        }
        // An empty reply shows a single "empty" label.
        if (names.length == 0) {
            list.add(new TextLabel(Strings.get("empty")));
        }
        list.setLayout(1);
    }

    public static void openShop(int shop, int kind) {
        ShopScreen s = new ShopScreen(shop);
        s.activate(0, true);
        s.show(kind, (byte) 1);
        // The screen is shown first, then items are requested from index 0, one page's worth.
        Requests.requestItems(shop, (byte) kind, 0, ShopScreen.itemsPerPage);
    }

    public static void openSettings() {
        new SettingsScreen().activate(1, true);
    }

    public static void exit() {
        Game.quit();
    }
}
