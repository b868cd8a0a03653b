/*
 * Shows a friends list either as one plain list or as pages with a previous/next bar and checkable
 * rows. Mode 0 offers view-info, and visit through a menu; mode 1 sends the picked farm item as a
 * gift to every checked friend. For paging, commands 99 and 999 change currentPage and record
 * pageStep before requesting the page and showing a waiting dialog; showPagedFriends then draws
 * the page or, when the page is empty, undoes the step. Selections resolve by row index into
 * friends, so rows must keep the vector's order. buildEntryPanel is also used by the farm shop
 * screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FriendListScreen extends GameCanvas
{
    /**
     * 0 gives browse commands, 1 gives the gift command.
     */
    private int mode;
    /**
     * The last vector shown; row indices from entryPanel are looked up here.
     */
    private Vector friends;
    private ItemList entryPanel;
    private Command closeCommand;
    private Command viewInfoCommand;
    private Command visitCommand;
    private Command sendGiftCommand;
    /**
     * Filled together with selectedNames by collectSelected, index for index, and null when
     * nothing is checked.
     */
    private int[] selectedIds;
    private String[] selectedNames;
    /**
     * Page size for every paged request; static, so it is shared by all instances.
     */
    public static int itemsPerPage = 10;
    private int currentPage = 0;
    /** The page step of the last 99 (-1) or 999 (1) command. */
    private int pageStep;

    /**
     * Case 0 falls through into default's break, so mode 0 skips the gift setup; a mode other than
     * 0 or 1 gets the close command but no soft keys.
     */
    public FriendListScreen(int type)
    {
        super(true);
        this.screenId = "FRIENDLIST";
        this.mode = type;
        this.closeCommand = new Command(0, Strings.get("close"), this);
        switch (mode)
        {
            case 0:
                this.viewInfoCommand = new Command(1, Strings.get("viewInfo"), this);
                this.visitCommand = new Command(2, Strings.get("visit"), this);
                this.leftCommand = new Command(3, Strings.get("menu"), this);
                this.centerCommand = this.viewInfoCommand;
                this.rightCommand = this.closeCommand;
            default:
                break;
            case 1:
                this.sendGiftCommand = new Command(4, Strings.get("sendGift"), this);
                this.rightCommand = this.closeCommand;
                this.leftCommand = this.sendGiftCommand;
                break;
        }
    }

    public final void showFriends(final Vector items, final String title)
    {
        // The panel is added without clearing content first.
        friends = items;
        this.title = title;
        // Starts below the header and leaves a header height at the bottom, e.g. 320 − 2×30 = 260
        // px tall.
        Rect bounds = new Rect(0, Theme.headerHeight, Display.width, Display.height - (Theme.headerHeight << 1));
        entryPanel = buildEntryPanel(bounds, items, null, viewInfoCommand, null, false);
        content.add(entryPanel);
    }

    public final void showPagedFriends(final Vector items, final String title)
    {
        this.title = title;
        closeDialog();

        // An empty page undoes the last step and keeps the old panel: on page index 1, Next moves
        // to 2, then an empty reply returns it to 1.
        if (items == null || items.isEmpty())
        {
            currentPage -= pageStep;
            return;
        }

        friends = items;
        Rect bounds = new Rect(0, Theme.headerHeight, Display.width, Display.height - (Theme.headerHeight << 1));
        entryPanel = buildEntryPanel(bounds, items, null, viewInfoCommand, null, true);
        
        Command nextCmd;
        // Next appears only after a full page, e.g. 10 of 10 rows; 7 rows means the last page. A
        // full final page still offers Next, and its empty reply is undone above.
        if(items.size() < itemsPerPage)
        {
            nextCmd = null;
        }
        else
        {
            nextCmd = new Command(999, Strings.get("OK"), this);
        }

        Command prevCmd;
        // The first page gets no Previous.
        if(currentPage == 0)
        {
            prevCmd = null;
        }
        else
        {
            prevCmd = new Command(99, Strings.get("OK"), this);

        }
        
        Rect barBounds = new Rect(0, 0, Display.width, 20);
        ItemList pagerBar = new ItemList(barBounds.x, barBounds.y, barBounds.size.width, barBounds.size.height);
        // Three equal cells from the inner width, e.g. (240 − 2×4)/3 = 77 px.
        int width = (pagerBar.width - (pagerBar.margin+pagerBar.padding<< 1)) / 3;
        int height = pagerBar.height - (pagerBar.margin +pagerBar.padding << 1);
        CommandMenuItem previousButton = new CommandMenuItem(prevCmd==null?"":"<<<");
        previousButton.setBounds(0, 0, width, height);
        previousButton.alignment = Graphics.TOP | Graphics.LEFT;
        previousButton.command = prevCmd;
        previousButton.enabled = prevCmd!=null;
        pagerBar.add(previousButton);
        // The page label is 1-based while currentPage counts from 0.
        TextLabel pageText = new TextLabel(""+(currentPage+1), Event.labelFont);
        pageText.setBounds(0, 0, width, height);
        pageText.alignment = Graphics.TOP | Graphics.HCENTER;
        pagerBar.add(pageText);
        CommandMenuItem nextButton = new CommandMenuItem(nextCmd==null?"":">>>");
        nextButton.setBounds(0, 0, width, height);
        nextButton.alignment = Graphics.TOP | Graphics.RIGHT;
        nextButton.command = nextCmd;
        nextButton.enabled = nextCmd!=null;
        pagerBar.add(nextButton);
        pagerBar.alignment = 0;
        pagerBar.setLayout(2);

        // The pager bar becomes the last row after the friend rows.
        this.entryPanel.add(pagerBar);
        this.entryPanel.setLayout(1);

        content.removeAll();
        content.add(this.entryPanel);
    }

    /**
     * Returns null when no row is selected; elements are read as Board.
     */
    private Board selectedFriend(Vector items)
    {
        Board member = null;
        int selectedIndex = entryPanel.getSelectedIndex();

        if (selectedIndex >= 0)
        {
            member = (Board)items.elementAt(selectedIndex);
        }

        return member;
    }

    /**
     * Nulls both arrays before scanning, so a send with nothing checked sees null instead of an
     * earlier selection.
     */
    private void collectSelected()
    {
        Vector selected = new Vector();
        Board member = null;
        EntryItem item = null;

        for (int i = 0; i < entryPanel.size(); i++)
        {
            // The pager row is not an EntryItem, so its failed cast lands in the catch and is
            // skipped.
            try
            {
                if ((item = (EntryItem)entryPanel.get(i)).checked)
                {
                    selected.addElement(friends.elementAt(i));
                }
            }
            catch (Exception ex)
            {
            }
        }

        selectedIds = null;
        selectedNames = null;

        if (selected.isEmpty())
        {
            return;
        }

        selectedIds = new int[selected.size()];
        selectedNames = new String[selected.size()];

        for (int i = 0; i < selected.size(); i++)
        {
            member = (Board)selected.elementAt(i);
            this.selectedIds[i] = member.id;
            this.selectedNames[i] = member.name;
        }
    }

    public final void handleCommand(Object command)
    {
        Command menuItem = (Command)((Object[])command)[0];
        String message = null;

        switch (menuItem.commandId)
        {
            case 0:
                showScreen(null);

                return;
            case 1:
                Board member = null;
                // Requests the selected friend's info; nothing happens without a selection.
                if ((member = this.selectedFriend(friends)) != null)
                {
                    Dialogs.showWaiting();
                    Requests.sendIdRequest(98, (byte)5, member.id);
                }
                return;
            case 2:
                Board friend = null;
                if ((friend = this.selectedFriend(friends)) != null)
                {
                    Dialogs.showWaiting();
                    ActionSender.visitFarm(friend.id);
                }
                return;
            case 3:
                // Opens a popup holding Visit and Close.
                Vector cmds = new Vector();
                cmds.addElement(visitCommand);
                cmds.addElement(closeCommand);
                showMenu(cmds, 0);
                return;
            case 4:
                collectSelected();
                // Needs at least one checked friend and a picked item before asking.
                if (selectedIds == null || selectedNames == null || FarmScreen.pickedItem == null)
                {
                    Dialogs.showMessage(Strings.get("emptySendingGiftList"));

                    return;
                }

                // Builds "sentGift <item> name1, name2?", skipping null or empty names after the
                // first.
                message = Strings.get("sentGift") + " " + FarmScreen.pickedItem.name + " " + selectedNames[0];

                for (int i = 1; i < selectedNames.length; i++)
                {
                    if (selectedNames[i] == null || selectedNames[i].equals(""))
                    {
                        continue;
                    }

                    message = message + ", " + selectedNames[i];
                }

                message = message + "?";
                // Confirming fires id 5.
                Dialogs.showChoice(message, new Command(5, Strings.get("OK"), this), Dialogs.cancelCommand);

                return;
            case 5:
                this.closeDialog();
                Dialogs.showWaiting();
                // Uses the ids gathered at case 4; rows checked or unchecked since then are not
                // read again.
                ActionSender.sendGift(FarmScreen.pickedItem.id, selectedIds);

                return;
            case 99:
                // Requests the page before the current one, e.g. from page index 2 with size 10
                // the offset is 10.
                if (currentPage > 0)
                {
                    ActionSender.requestFriends(itemsPerPage * (currentPage - 1), itemsPerPage);
                    currentPage--;
                    pageStep = -1;

                    Dialogs.showWaiting();
                    return;
                }
                return;
            case 999:
                // Increments first, so from page index 0 the request offset is 10; both paging
                // cases leave currentPage moved until showPagedFriends keeps or undoes it.
                currentPage++;
                pageStep = 1;
                ActionSender.requestFriends(itemsPerPage * currentPage, itemsPerPage);

                Dialogs.showWaiting();

                return;
        }

        // Unhandled ids go to GameCanvas.
        super.handleCommand(command);
    }

    /**
     * Returns an empty panel for a null or empty vector. Every element
     * must be an Entry. Rows are 45 px tall and span the panel width minus twice (padding +
     * margin).
     */
    public static ItemList buildEntryPanel(Rect bounds, Vector items, Command toggleCommand, Command rowCommand, Command additionCmd, boolean checkbox)
    {
        // An empty or null list returns this bare panel without layout or focus.
        ItemList panel = new ItemList(bounds.x, bounds.y, bounds.size.width, bounds.size.height);

        if (items == null || items.isEmpty())
        {
            return panel;
        }

        int count = items.size();
        EntryItem item = null;

        for (int i = 0; i < count; i++)
        {
            item = new EntryItem((Entry)items.elementAt(i), 0, 0, panel.width - (panel.padding + panel.margin << 1), 45);
            // Every row shares the game's avatar and check images.
            item.avatar = Game.avatarImage;
            item.checkedIcon = Game.checkedImage;
            item.uncheckedIcon = Game.uncheckedImage;
            item.command = rowCommand;
            // toggleCommand is each row's alternate action, while rowCommand fires on activation.
            item.altAction = toggleCommand;
            item.extraAction = null;
            // Mode 1 gives checkbox rows, which collectSelected reads through checked.
            item.setMode((byte)(checkbox ? 1 : 0));
            panel.add(item);
        }

        panel.spacing = 0;
        panel.scrollable = true;
        panel.focusable = true;
        panel.setLayout(1);

        // count is positive here; the panel and its first row take focus so the list opens on the
        // first entry.
        if (count > 0)
        {
            panel.focus();
            panel.get(0).focus();
        }

        return panel;
    }

    public final void paint()
    {
        Display.graphics.setColor(Theme.colorWhite);
        Display.graphics.fillRect(0, 0, Display.width, Display.height);
    }
}
