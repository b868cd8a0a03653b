import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The inbox: three sections (messages, friend requests, invitations), each a header row that
 * opens into the entries of its current page. The server sends every page (showSection) and
 * reports new items by setting alerts, which blink on the map until the section is opened. An
 * entry that asks an answer opens a yes/no dialog whose answer goes back to the server.
 */
public final class InboxScreen extends PagedScreen implements Host, BannerHost {

    /** alerts[i]: section i holds new items; MapCanvas blinks its icon. */
    public static boolean[] alerts = new boolean[3];

    /** Entries on a page; the server pages each section by the same number. */
    public static final int PAGE_SIZE = 5;

    /** The inbox on screen, the one showSection fills; null once it is left. */
    private static InboxScreen shown;

    private final PageState[] sections = new PageState[3];
    private final PlusMinusButton[] toggles = new PlusMinusButton[3];
    private final ClearScreenBackground clear = new ClearScreenBackground(this);
    private final WhiteBackground white = new WhiteBackground(this);
    private final HighlightBackground highlight;
    /** Section whose header gets the focus when the list is built again. */
    private int focusSection;

    public InboxScreen() {
        super();
        this.title = Strings.get("inbox");
        this.screenId = "INBOX";
        this.rightCommand = new Command(1, Strings.get("back"), this);
        this.highlight = new HighlightBackground(this, this.title);
        Image[] icons = {Game.firstAlertIcon, Game.secondAlertIcon, Game.thirdAlertIcon};
        String[] keys = {"inboxMessage", "inboxFriend", "inboxInvite"};
        for (int i = 0; i < 3; i++) {
            PageState s = new PageState();
            s.listId = i;
            s.title = Strings.get(keys[i]);
            s.image = icons[i];
            s.hasNewItems = alerts[i];
            this.sections[i] = s;
            // Section headers fire command 2; its data is the header row on screen.
            this.toggles[i] = new PlusMinusButton(new ControlPanel(new Command(2, "", this)), 0, 0, Display.width, rowHeight(), (byte) 1);
        }
        chosenListIcon = null;
        shown = this;
        rebuild();
    }

    /**
     * Shows the inbox, then asks page 0 of every section.
     */
    public void activate(int mode, boolean push) {
        super.activate(mode, push);
        Dialogs.showWaiting();
        for (int i = 0; i < 3; i++) {
            Requests.sendPageRequest(i, 0);
        }
    }

    /**
     * A page of section listId (0 messages, 1 friend requests, 2 invitations) arrived: total is
     * the number of entries in the whole section, and for each entry of this page its text, its
     * id and whether it asks a yes/no answer. An empty page past the first asks the page before.
     */
    public static void showSection(int listId, int page, int total, String[] entries, int[] ids, boolean[] asks) {
        if (shown == null || listId < 0 || listId >= 3) {
            return;
        }
        if (shown.waitOverlay != null) {
            // The wait box, not a dialog the player opened meanwhile.
            shown.closeDialog();
        }
        PageState s = shown.sections[listId];
        s.page = page;
        s.count = total;
        s.entries = entries;
        s.ids = ids;
        s.asks = asks;
        s.hasNewItems = alerts[listId];
        if (entries.length == 0 && page > 0) {
            s.page = page - 1;
            Dialogs.showWaiting();
            Requests.sendPageRequest(listId, s.page);
        }
        shown.rebuild();
    }

    public void handleCommand(Object args) {
        Command c = (Command) ((Object[]) args)[0];
        if (c.commandId == 1) {
            shown = null;
            showScreen(null);
            return;
        }
        if (c.commandId < 2 || !(c.data instanceof ValueButton)) {
            super.handleCommand(args);
            return;
        }
        ValueButton row = (ValueButton) c.data;
        PageState s = (PageState) row.value;
        Object[] rowArgs = new Object[]{c, row};
        this.focusSection = s.listId;
        switch (c.commandId) {
            case 2:
                // Header: open or close the section; closing asks page 0 again.
                this.toggles[s.listId].handleCommand(rowArgs);
                new GameStateRestorer(this, s).handleCommand(rowArgs);
                if (this.chosenListHasNewItems) {
                    alerts[s.listId] = false;
                    s.hasNewItems = false;
                }
                break;
            case 4:
            case 5:
                s.page += c.commandId == 4 ? -1 : 1;
                Dialogs.showWaiting();
                Requests.sendPageRequest(s.listId, s.page);
                break;
            default:
                // Entry 10 + i of the page.
                s.chosenEntryIndex = c.commandId - 10;
                new SecondaryConfigCopier(this, s).handleCommand(rowArgs);
                openEntry(this.sections[chosenListId], this.chosenEntryIndex);
                return;
        }
        rebuild();
    }

    /**
     * A plain entry shows its whole text; one that asks an answer shows a yes/no dialog whose
     * answer goes to the server as the entry's id.
     */
    private void openEntry(PageState s, int i) {
        if (!s.asks[i]) {
            Dialogs.showMessage(s.entries[i]);
            return;
        }
        Command yes = new Command(Strings.get("yes"), null);
        Command no = new Command(Strings.get("no"), null);
        ConfirmDialog dialog = new ConfirmDialog(s.entries[i], null, yes, no, 0);
        yes.listener = new ClickHandler(this, s.ids[i], dialog);
        no.listener = new PurchaseConfirm(this, s.ids[i], dialog);
        push(dialog);
    }

    /**
     * Builds the list again: a banner with the number of entries, then each section's header
     * and, when open, its page of entries with the page number and arrows to the pages around it.
     */
    private void rebuild() {
        int h = rowHeight();
        ItemList list = new ItemList(0, Theme.headerHeight, Display.width, Display.height - (Theme.headerHeight << 1));
        list.setLayout(1);
        list.scrollable = true;
        int total = 0;
        for (int i = 0; i < 3; i++) {
            total += this.sections[i].count;
        }
        TitleBanner banner = new TitleBanner(this, Strings.get("total") + ": " + total);
        banner.setBounds(0, 0, list.width - (list.padding << 1), Theme.headerHeight + 2);
        list.add(banner);
        MenuItem focus = null;
        for (int i = 0; i < 3; i++) {
            PageState s = this.sections[i];
            Command toggle = this.toggles[i].host.toggleCommand;
            ValueButton header = row(list, (s.expanded ? "- " : "+ ") + s.title + " (" + s.count + ")", toggle, s, this.highlight);
            header.setIcon(s.image);
            if (i == this.focusSection) {
                focus = header;
            }
            if (!s.expanded || s.entries == null) {
                continue;
            }
            if (s.entries.length == 0) {
                TextLabel empty = new TextLabel(Strings.get("empty"));
                empty.setBounds(0, 0, list.width - (list.padding << 1), h);
                list.add(empty);
                continue;
            }
            for (int k = 0; k < s.entries.length; k++) {
                row(list, s.entries[k], new Command(10 + k, Strings.get("select"), this), s, this.white);
            }
            if (s.page > 0) {
                row(list, "<<<", new Command(4, "<<<", this), s, this.white);
            }
            PageNumberLabel number = new PageNumberLabel(this, s.page);
            number.setBounds(0, 0, list.width - (list.padding << 1), h);
            number.focusable = false;
            list.add(number);
            if ((s.page + 1) * PAGE_SIZE < s.count) {
                row(list, ">>>", new Command(5, ">>>", this), s, this.white);
            }
        }
        this.content.removeAll();
        this.content.add(list);
        if (focus != null) {
            focus.focus();
        }
    }

    /**
     * Adds a row firing command c; the command's data is the row, its value the section.
     */
    private ValueButton row(ItemList list, String text, Command c, PageState s, MenuItem background) {
        ValueButton b = new ValueButton(text, c, s, background, this.highlight);
        b.setBounds(0, 0, list.width - (list.padding << 1), rowHeight());
        c.data = b;
        list.add(b);
        return b;
    }

    private static int rowHeight() {
        return Event.defaultFont.getHeight() + 6;
    }

    /**
     * White under everything; the icon of the section chosen last in the top right corner.
     */
    public void paint() {
        this.clear.paintContent();
        if (chosenListIcon != null) {
            Display.graphics.drawImage(chosenListIcon, Display.width - 2, Theme.headerHeight + 2, Graphics.TOP | Graphics.RIGHT);
        }
    }
}
