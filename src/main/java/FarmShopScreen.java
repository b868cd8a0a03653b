/*
 * Runs a farm shop screen in two modes fixed at construction. Mode 0 shows a three-row category
 * menu; a row with a cached list opens it through showList, and a row without one sends a request
 * and shows a waiting dialog. Mode 1 shows a tile grid of owned items to sell, filled by
 * showItems. The three category lists live in static vectors that outlast any one screen until
 * resetLists clears them. handleCommand dispatches on command ids 0–7 for browsing and buying and
 * 50–53 for selling, resolving the chosen entry by its index in currentList, so panel order must
 * match vector order.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FarmShopScreen extends GameCanvas {
	/**
	 * 0 selects the shop menu and buying, 1 the sell grid; it is set once in the constructor.
	 */
	private byte mode = 0;
	/**
	 * Category 0 makes the detail view show a wrapped description, and any other value shows the
	 * seven growth and price lines.
	 */
	private byte category = 0;
	/**
	 * In mode 0 this holds the three category rows; in mode 1 it is the sell grid that showItems
	 * rebuilds.
	 */
	private ItemList listPanel;
	private ItemList cropPanel;
	private ItemList fruitPanel;
	private ItemList seedPanel;
	/**
	 * The category panel last installed by showList; case 4 restores it, and selectedItem reads
	 * its selection.
	 */
	private ItemList currentPanel;
	private Command buyCommand;
	private Command buyQuantityCommand;
	private Command cancelCommand;
	private Command closeCommand;
	private Command viewCommand;
	private Command cancelBuyCommand;
	private Command joinCommand;
	private Command backCommand;
	private Command sellCommand;
	private Command sellOneCommand;
	private Command sellAllCommand;
	private Command confirmSellAllCommand;
	private boolean showingDetail = false;
	/**
	 * Static, so fetched lists survive between screen instances; setList writes these slots and
	 * resetLists empties them.
	 */
	private static Vector sellList = null;
	private static Vector buyList = null;
	private static Vector viewList = null;
	/**
	 * Whatever vector is on screen; selection and widget indices are resolved against its element
	 * order.
	 */
	private Vector currentList;
	/**
	 * Parallel to currentList after showItems, so widget i shows entry i.
	 */
	private CommandMenuItem[] itemWidgets;
	private Friend selectedEntry;
	private BitmapFont smallFont = Game.getSmallFont();
	private BitmapFont titleFont = Game.getLargeFont();
	private BitmapFont bodyFont = Event.bodyFont;
	private BitmapFont labelFont = Event.labelFont;
	private String summaryText = "";
	private boolean showSummary = false;
	private Image coinIcon = Game.coinImage;

	/**
	 * Close is the starting right soft key in both modes; only the commands a mode uses are
	 * created, so the others stay null.
	 */
	public FarmShopScreen(byte type) {
		super(true);
		screenId = "FARMSHOP";
		mode = type;
		rightCommand = closeCommand = new Command(1, Strings.get("close"), this);
		cancelCommand = new Command(5, Strings.get("cancel"), this);
		switch (mode) {
                case 0:
                    title = Strings.get("shop");
                    viewCommand = new Command(0, Strings.get("view"), this);
                    buyCommand = new Command(2, Strings.get("buy"), this);
                    buyQuantityCommand = new Command(3, Strings.get("buy"), this);
                    cancelBuyCommand = new Command(4, Strings.get("cancel"), this);
                    joinCommand = new Command(6, Strings.get("join"), this);
                    backCommand = new Command(7, Strings.get("back"), this);
                    // The list fills the area below the title bar and stops one header height
                    // above the bottom.
                    Rect rect = new Rect(0, Theme.titleBarHeight, Display.width,
                            Display.height - Theme.headerHeight - Theme.titleBarHeight);
                    // Three placeholder entries give rows 0, 1 and 2, which case 6 maps to
                    // viewList, sellList and buyList in that order.
                    Vector items = new Vector();
                    items.addElement(new Friend((byte) 3));
                    items.addElement(new Friend((byte) 1));
                    items.addElement(new Friend((byte) 2));
                    listPanel = FriendListScreen.buildEntryPanel(rect, items, null, joinCommand, null, false);
                    content.add(listPanel);
                    break;
                case 1:
                    sellCommand = new Command(50, Strings.get("sell"), this);
                    sellOneCommand = new Command(53, Strings.get("sell"), this);
                    sellAllCommand = new Command(51, Strings.get("sellAll"), this);
                    confirmSellAllCommand = new Command(52, Strings.get("sell"), this);
                    title = Strings.get("store");
                    // Inside this case mode is 1, so each conditional takes its second branch: top
                    // is headerHeight, width is the full display, height is the display minus two
                    // header heights (e.g. 320 − 2×30 = 260).
                    int top = (mode == 0) ? 0 : Theme.headerHeight;
                    int width = (mode == 0) ? content.width - 2
                            * (content.padding + content.margin) : Display.width;
                    int height = (mode == 0) ? content.height - 2
                            * (content.padding + content.margin) - 35 : Display.height
                            - (Theme.headerHeight << 1);
                        ItemList panel;
                        (panel = new ItemList(0, top, width, height)).scrollable = true;
                        panel.padding = 5;
                        listPanel = panel;
                        content.add(listPanel);
                    break;
                default:
                    break;
		}
	}

	/**
	 * Type 0, 1 and 2 store into viewList, sellList and buyList; any other type is ignored.
	 */
	private static void setList(byte type, Vector list) {
		switch (type) {
		case 0:
			viewList = list;
			break;
		case 1:
			sellList = list;
			break;
		case 2:
			buyList = list;
			break;
		}
	}

	/**
	 * Each category panel is built on the first call only, from the list stored at that time;
	 * later calls reuse that panel while currentList takes the newly passed vector.
	 */
	public final void showList(Vector items, byte listType) {
		// Back (id 7) returns to the category menu.
		rightCommand = backCommand;
		category = listType;
		setList(category, items);
		switch (listType) {
		case 0:
			if (seedPanel == null) {
				seedPanel = FriendListScreen.buildEntryPanel(new Rect(0,
						Theme.titleBarHeight, Display.width, Display.height - Theme.headerHeight - Theme.titleBarHeight), viewList, buyCommand, viewCommand, null, false);
			}
			currentList = viewList;
			currentPanel = seedPanel;
			// Clearing first leaves exactly one panel on screen.
			content.removeAll();
			content.add(seedPanel);
			break;
		case 1:
			if (cropPanel == null) {
				cropPanel = FriendListScreen.buildEntryPanel(new Rect(0,
						Theme.titleBarHeight, Display.width, Display.height
								- Theme.headerHeight - Theme.titleBarHeight), sellList,
						buyCommand, viewCommand, null, false);
			}
			currentList = sellList;
			currentPanel = cropPanel;
			content.removeAll();
			content.add(cropPanel);
			break;
		case 2:
			if (fruitPanel == null) {
				fruitPanel = FriendListScreen.buildEntryPanel(new Rect(0,
						Theme.titleBarHeight, Display.width, Display.height
								- Theme.headerHeight - Theme.titleBarHeight), buyList,
						buyCommand, viewCommand, null, false);
			}
			currentList = buyList;
			currentPanel = fruitPanel;
			content.removeAll();
			content.add(fruitPanel);
			break;
		}
	}

	/**
	 * This fills the shared listPanel. Each widget's index matches its
	 * entry's index in items, which reduceCount, refresh and case 50 rely on.
	 */
	public final void showItems(Vector items, byte filterType) {
		// Any open dialog is closed before the grid is replaced.
		closeDialog();
		listPanel.removeAll();
		currentList = items;
		// Category is forced to 1; filterType is not read.
		category = 1;
		int count = items.size();
		// An empty list shows a centred label and leaves itemWidgets and leftCommand as they were;
		// reduceCount nulls itemWidgets before it calls this.
		if (count == 0) {
			TextLabel emptyLabel;
			(emptyLabel = new TextLabel(Strings.get("empty"),
			labelFont)).alignment = Graphics.TOP | Graphics.HCENTER;
                                // Shift binds after addition, so the width is panel width minus
                                // 2×(margin + padding), e.g. 240 − 2×(2 + 5) = 226.
                                emptyLabel.setBounds(0, 0, listPanel.width - (listPanel.margin + listPanel.padding << 1),
                                25);
			listPanel.add(emptyLabel);
		} else {
			itemWidgets = new CommandMenuItem[count];
			for (int idx = 0; idx < count; idx++) {
				Friend entry = (Friend) items.elementAt(idx);
				// The tile caption is the price when buying and the owned quantity when selling.
				String label = mode == 0 ? "" + entry.price
						: "" + entry.quantity;
				itemWidgets[idx] = new CommandMenuItem(label, smallFont);
				// Each tile is 47×57 and its text starts 32 px down, below the icon area.
				itemWidgets[idx].setBounds(0, 0, 47, 57);
				itemWidgets[idx].textOffset = 32;
				itemWidgets[idx].alignment = Graphics.TOP | Graphics.HCENTER;
				itemWidgets[idx].style = 2;
				itemWidgets[idx].borderWidth = 1;
				// In mode 0 an item above the player's level gets the dimmer colour and no
				// alternate buy action; affordable levels get buyCommand as the alternate.
				itemWidgets[idx].color = mode == 0 ? ((Dialogs.player.level < entry.level ? -9210509
						: -7552257))
						: -7552257;
				itemWidgets[idx].focusColor = -19894;
				itemWidgets[idx].command = mode == 0 ? viewCommand : sellCommand;
				itemWidgets[idx].altAction = mode == 0 ? ((Dialogs.player.level < entry.level ? null
						: buyCommand))
						: null;
				listPanel.add(itemWidgets[idx]);
			}
			listPanel.alignment = 0;
			listPanel.setLayout(2);
			// count is positive here, so in mode 1 the left soft key becomes Sell all.
			if (count > 0 && mode == 1) {
				leftCommand = sellAllCommand;
			}
		}
	}

	/**
	 * Shows the empty label and drops Sell all, but keeps itemWidgets and currentList.
	 */
	public final void clearItems() {
		if (listPanel != null) {
			listPanel.removeAll();
			TextLabel emptyLabel;
			(emptyLabel = new TextLabel(Strings.get("empty"),
			labelFont)).alignment = Graphics.TOP | Graphics.HCENTER;
                                emptyLabel.setBounds(0, 0, listPanel.width - (listPanel.margin + listPanel.padding << 1),
                                25);
			listPanel.add(emptyLabel);
		}
		leftCommand = null;
	}

	/**
	 * Subtracts amount from every entry with a matching id. Only a result of exactly 0 removes the
	 * entry and rebuilds the grid; otherwise only the caption changes, e.g. quantity 5 minus 2
	 * shows "3".
	 */
	public final void reduceCount(int itemId, int amount) {
		if (currentList == null || currentList.isEmpty()) {
			return;
		}
		for (int idx = 0; idx < currentList.size(); idx++) {
			Friend entry = (Friend) currentList.elementAt(idx);
			if (entry.id == itemId) {
				entry.quantity -= amount;
				if (entry.quantity == 0) {
					currentList.removeElementAt(idx);
					itemWidgets = null;
					showItems(currentList, (byte) 1);
				} else {
				// Relies on itemWidgets staying parallel to currentList.
				itemWidgets[idx].text = "" + entry.quantity;
				}
			}
		}
	}

	/**
	 * Walks the tiles from last to first and loads an icon only for tiles still without one, so a
	 * rejected icon is requested again on each refresh.
	 */
	public final void refresh() {
		super.refresh();
		if (itemWidgets != null && itemWidgets.length != 0) {
			int idx = itemWidgets.length;
			while (--idx >= 0) {
				int imageId = ((Friend) currentList.elementAt(idx)).id;
				Image icon;
				// 10 pixel images are not set as item icons
				if (itemWidgets[idx].icon == null
						&& (icon = ImageCache.loadIcon(imageId)).getHeight() != 10
						&& icon.getWidth() != 10) {
					itemWidgets[idx].setIcon(icon);
				}
			}
		}
		// While a sell prompt is open, each refresh rebuilds its estimate as sellPrice × typed
		// quantity, e.g. price 12 with "5" typed gives 60; any exception, such as the current
		// canvas not being a ShopCanvas, is swallowed.
		if (showSummary) {
				try {
					summaryText = selectedEntry.name + " ("
							+ selectedEntry.sellPrice + ").\n"
							+ Strings.get("totalEstimate") + ": "
							+ selectedEntry.sellPrice * enteredQuantity();
					((ShopCanvas) GameCanvas.current).setMessage(summaryText);
				} catch (Exception ex) {
				}
		}
	}

	/**
	 * Sums sellPrice × quantity over the list, e.g. 10×3 + 4×5 = 50; an empty list gives 0.
	 */
	private static int totalValue(Vector items) {
		int total = 0;
		for (int idx = 0; idx < items.size(); idx++) {
			Friend entry = (Friend) items.elementAt(idx);
			total += entry.sellPrice * entry.quantity;
		}
		return total;
	}

	public final void paint() {
		super.paint();
		// The detail view draws only in mode 0 after case 0 has chosen an entry.
		if (showingDetail && selectedEntry != null && mode == 0) {
			Display.graphics.setColor(14518323);
			Display.graphics.fillRect(0, 0, Display.width, Display.height);
			int y = 10 + Theme.titleBarHeight;
			// Anchor 17 is TOP | HCENTER, so the name is centred on the screen.
			titleFont.drawString(Display.graphics, selectedEntry.name,
					Display.width >> 1, y, 17);
			y += titleFont.getHeight() + 5;
			Image itemImg = ImageCache.loadIcon(selectedEntry.id);
			Display.graphics.drawImage(itemImg, 10, y, Graphics.TOP | Graphics.LEFT);
			// Centres the price text against the icon, e.g. a 32 px icon and a 12 px font put it
			// 10 px down.
			int leftY = y + (itemImg.getHeight() - bodyFont.getHeight() >> 1);
			int leftX = 10 + itemImg.getWidth() + 3;
			bodyFont.drawString(Display.graphics, Strings.get("price") + ": "
					+ selectedEntry.price, leftX, leftY, 20);
			leftX += bodyFont.stringWidth(Strings.get("price")
					+ ": " + selectedEntry.price) + 3;
			// Subtraction binds before the shift, so this moves up by (coin height − font height)
			// / 2, e.g. (16 − 12)/2 = 2, centring the coin on the text line.
			leftY -= coinIcon.getHeight()
					- bodyFont.getHeight() >> 1;
			Display.graphics.drawImage(coinIcon, leftX, leftY, 0);
			int dy = y + (itemImg.getHeight() + 5);
			String[] descLines;
			if (category != 0) {
				descLines = new String[7];
				descLines[0] = Strings.get("type") + ": "
						+ Strings.get("harvest")
						+ " " + selectedEntry.harvests
						+ " " + Strings.get("time") + ".";
				descLines[1] = Strings.get("output") + ": "
						+ selectedEntry.output;
				// Only non-zero parts are joined, e.g. 0 days, 2 hours, 30 minutes gives "2 hour
				// 30 minute " in localised words; all zero gives an empty time.
				String timeText = selectedEntry.days > 0 ? selectedEntry.days
						+ " " + Strings.get("day") + " "
						: "";
				timeText += selectedEntry.hours > 0 ? selectedEntry.hours
						+ " " + Strings.get("hour") + " "
						: "";
				timeText += selectedEntry.minutes > 0 ? selectedEntry.minutes
						+ " " + Strings.get("minute") + " "
						: "";
				descLines[2] = Strings.get("grownTime") + ": " + timeText;
				descLines[3] = Strings.get("moreFriendReduceGrownTime");
				// Integer percent change from basePrice, truncated toward zero: 115 against 100
				// gives "(+15%)", 90 against 100 gives "(-10%)".
				int pct = (selectedEntry.sellPrice - selectedEntry.basePrice)
						* 100 / selectedEntry.basePrice;
				descLines[4] = Strings.get("pricePerUnit") + ": "
						+ selectedEntry.sellPrice + (pct >= 0 ? "(+" : "(")
						+ pct + "%)";
				descLines[5] = Strings.get("totalEstimate") + ": "
						+ (selectedEntry.sellPrice * selectedEntry.output);
				descLines[6] = Strings.get("levelRequire") + ": "
						+ selectedEntry.level;
			} else {
				// The wrap width leaves 10 px, matching the left margin the lines are drawn at.
				descLines = bodyFont.wrapText(
						selectedEntry.description, Display.width
								- 10);
			}
			dy = y + (itemImg.getHeight() + 5);
			drawLines(bodyFont, descLines, 10, dy, 5, 20);
		} else {
			super.paint();
			Display.graphics.setColor(Theme.colorWhite);
			Display.graphics.fillRect(0, 0, Display.width, Display.height);
		}
	}

	/**
	 * Each line moves down by font height plus lineSpace; a null array draws nothing.
	 */
	private static void drawLines(BitmapFont font, String[] lines, int dx, int dy, int lineSpace, int anchor) {
		if (lines == null) {
			return;
		}
		for (int idx = 0; idx < lines.length; idx++) {
			font.drawString(Display.graphics, lines[idx], dx, dy, anchor);
			dy += font.getHeight() + lineSpace;
		}
	}

	/**
	 * Maps the panel's selected index into currentList; no selection or any exception, such as a
	 * null panel or an out-of-range index, yields null.
	 */
	private Friend selectedItem() {
		try {
			int idx = currentPanel.getSelectedIndex();
			if (idx < 0) {
				return null;
			}
			return (Friend) currentList.elementAt(idx);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * After this, choosing a category row sends a fresh request instead of reusing a list.
	 */
	public static void resetLists() {
		sellList = null;
		viewList = null;
		buyList = null;
	}

	/**
	 * Reads the current ShopCanvas input; empty text, non-numeric text or a different canvas type
	 * all give 0.
	 */
	private static int enteredQuantity() {
		int quantity = 0;
		try {
			ShopCanvas shop = (ShopCanvas) GameCanvas.current;
			if (!shop.input.getText().equals("")) {
				quantity = Integer.parseInt(shop.input.getText());
			}
		} catch (Exception ex) {
			quantity = 0;
		}
		return quantity;
	}

	public final void handleCommand(Object cmd) {
		// The command argument is an array whose first element is the Command that fired.
		Command menuCmd = (Command) ((Object[]) cmd)[0];
		switch (menuCmd.commandId) {
		case 0:
			// Opens the detail view; the centre key offers Buy only when the player's level meets
			// the item's level.
			selectedEntry = selectedItem();
			if (selectedEntry != null) {
				content.removeAll();
				showingDetail = true;
				rightCommand = cancelBuyCommand;
				centerCommand = Dialogs.player.level >= selectedEntry.level ? buyCommand
						: null;
			}
			break;
		case 1:
			showScreen(null);
			break;
		case 2:
			// The selection is saved before the quantity prompt, because case 3 buys whatever
			// selectedEntry holds when the prompt is confirmed.
			selectedEntry = selectedItem();
			Dialogs.showInput(Strings.get("quantity"),
					buyQuantityCommand, cancelCommand, 1);
			break;
		case 3:
			// After the buy request this case falls through into case 4, which leaves the detail
			// view and restores the category panel.
			if (selectedEntry != null) {
				ActionSender.buy(selectedEntry.id, enteredQuantity());
			}
		case 4:
			showingDetail = false;
			rightCommand = backCommand;
			closeDialog();
			content.removeAll();
			content.add(currentPanel);
			break;
		case 5:
			closeDialog();
			break;
		case 6: {
			// A cached list opens at once; otherwise the row index picks a request code below.
			int choice = listPanel.getSelectedIndex();
			if (choice < 0) {
				return;
			}
			switch (choice) {
			case 0:
				if (viewList != null) {
					showList(viewList, (byte) 0);
					return;
				}
				break;
			case 1:
				if (sellList != null) {
					showList(sellList, (byte) 1);
					return;
				}
				break;
			case 2:
				if (buyList != null) {
					showList(buyList, (byte) 2);
					return;
				}
				break;
			default:
				break;
			}
			int listId;
			switch (choice) {
			case 0:
				listId = 123;
				break;
			case 1:
				listId = 121;
				break;
			case 2:
				listId = 122;
				break;
			default:
				listId = 121;
				break;
			}
			// The request carries the row's code, followed by a waiting dialog.
			Requests.send(99, new byte[] { 0x03, (byte) listId,
					0x00, (byte) 0x64 });
			Dialogs.showWaiting();
			return;
		}
		case 7:
			// Returns to the category menu and makes Close the right key again.
			content.removeAll();
			content.add(listPanel);
			rightCommand = closeCommand;
			break;
		case 50: {
			// Scans tiles from last to first for the selected one and maps its index into
			// currentList.
			Friend clicked = null;
			if (itemWidgets != null
					&& itemWidgets.length != 0) {
				int idx = itemWidgets.length;
				while (--idx >= 0) {
					if (itemWidgets[idx].selected) {
						clicked = (Friend) currentList
								.elementAt(idx);
						break;
					}
				}
			}
			selectedEntry = clicked;
			if (selectedEntry != null) {
				showSummary = true;
				// The prompt starts with an estimate of 0; refresh later rewrites it from the
				// typed quantity.
				Dialogs.showInput(selectedEntry.name + " ("
						+ selectedEntry.sellPrice + ").\n"
						+ Strings.get("totalEstimate") + ": " + 0
						+ ".", sellOneCommand, cancelCommand, 1);
			}
			break;
		}
		case 51: {
			// Asks for confirmation, showing the summed value of the whole current list.
			Dialogs.showChoice(Strings.get("totalEstimate")
					+ ": " + totalValue(currentList) + ".",
					confirmSellAllCommand, cancelCommand);
			break;
		}
		case 52:
			Dialogs.close();
			Requests.send(98,
					new byte[] { 18, 92 });
			break;
		case 53:
			// Sells the entry chosen in case 50, with the typed quantity or 0.
			ActionSender.sell(selectedEntry.id, enteredQuantity());
			Dialogs.close();
			break;
		default:
			// Ids not handled here go to GameCanvas.
			super.handleCommand(cmd);
			break;
		}
	}
}
