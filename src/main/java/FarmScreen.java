/*
 * Shows a paged grid of farm plots, lets the player pick a tool from a five-button panel, moves a
 * cursor over a 4x4 grid by keys or pointer, and turns actions on the selected plot into queued
 * server requests. Tool commands arrive in handleCommand, which calls setState; a second press or
 * tap then runs actOnTile, which checks the plot against the current state and either shows a text
 * bubble or calls queueAction, marking the tile. update sends the queued batch two seconds after
 * its first entry, clears marks after five seconds, ticks plot timers and fills in inventory
 * icons. paint draws the background, tiles, plants, marks, info panels, bubbles, cursor and
 * butterflies from the same state. The text-bubble arrays are static, so every instance shares
 * them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FarmScreen extends GameCanvas implements ActionListener {
	/**
	 * Five-button tool panel built by refreshPanel; it is kept and only refocused unless
	 * refreshPanel is asked to rebuild it.
	 */
	private ItemList farmPanel = null;

	/**
	 * Grid dialog built by showInventory; its item positions match the inventory vector, and both
	 * consumeItem and update depend on that. resetState sets it back to null.
	 */
	private Dialog inventoryList;

	/**
	 * Entries handed to showInventory; each is cast to Friend, and its id and count are used.
	 */
	private Vector inventory;

	/**
	 * Inventory entry chosen with command 211. In STATE_USE_ITEM, status 1 or 2 plants into an
	 * empty plot (action 85), and status 3 applies to a growing plant with no overlay (action 84).
	 */
	private Friend selectedItem;

	private Command exitCommand, menuCommand;

	private Command clearCommand, scissorsCommand, fertilizeCommand,
			inventoryCommand;

	private Command digCommand, insecticideCommand, stealCommand, spadeCommand;

	private Command useCommand, cancelCommand;

	/**
	 * One of the STATE_ constants, or 100. It decides what actOnTile does, which cursor paint
	 * draws and whether key presses move the cursor.
	 */
	private int state = 0;

	private Vector butterflies = new Vector();

	/**
	 * Six slots, but loadFarmImages fills only 0 to 4; releaseImages clears all six.
	 */
	private Image[] toolImages = new Image[6];

	private Image[] altToolImages = new Image[5];

	/**
	 * Set by layout so the background is centred; they are added to boardX and boardY to get the
	 * on-screen grid origin in paint and pointerPressed.
	 */
	private int offsetX, offsetY;

	/**
	 * Cursor position within the current page, 0 to 15: column is selectedSlot % 4 and row is
	 * selectedSlot / 4. The plot index is pageIndex * pageSize + selectedSlot.
	 */
	private int selectedSlot = 0;

	/**
	 * Frames left during which paint uses altToolCursors instead of toolCursors; actOnTile sets it
	 * to 3 and update counts it down.
	 */
	private int flashTimer;

	private static final int STATE_VIEW = 0;

	private static final int STATE_CLEAR = 1;

	private static final int STATE_FERTILIZER = 2;

	private static final int STATE_SCISSORS = 4;

	private static final int STATE_DIG = 5;

	private static final int STATE_INSECTICIDE = 6;

	private static final int STATE_SPADE = 7;

	private static final int selectedCommand[] = { 1, 0, 2, 4, 5 };

	private static final int unselectedCommand[] = { 6, 7, 2, 4, 8 };

	/**
	 * Lowest usable y for the grid, computed in layout as the screen height minus the header and a
	 * 5 px margin.
	 */
	private int bottomY;

	private static final int STATE_STEAL = 8;

	private static final int STATE_USE_ITEM = 9;

	private static final int STATE_INVENTORY = 10;

	/**
	 * Current page. hasNextPage stops at page 2, so keys can reach pages 0 to 2.
	 */
	private byte pageIndex;

	/**
	 * Time the first action entered an empty pendingActions; update sends the whole batch 2000 ms
	 * after it.
	 */
	private long batchStartTime;

	/**
	 * Per-tile flags for tiles with a queued action, indexed by absolute tile index. actOnTile
	 * ignores marked tiles, paint draws an animated bubble on them, and update clears each flag
	 * 5000 ms after markedTimes.
	 */
	public boolean[] marked = new boolean[64];

	/**
	 * Time each tile was marked by queueAction, read by update to expire the mark.
	 */
	private long[] markedTimes = new long[64];

	private long lastFrameTime;

	/**
	 * Frame of the animated mark bubble; update advances it by one, modulo 6, each time more than
	 * 100 ms have passed.
	 */
	private int animFrame = 0;

	private long now;

	/**
	 * PendingAction objects waiting to be sent together by update or on leaving a visited farm.
	 */
	private Vector pendingActions = new Vector();

	/**
	 * Indexed by state: slot 0 stays null and 8 shares the image of 5. Slot 9 is never loaded, so
	 * the item state gets no tool cursor.
	 */
	private Image[] toolCursors = new Image[10];

	private Image[] altToolCursors = new Image[10];

	private Image background;

	private Image growingTile;

	private Image readyTile;

	private Image blankTile;

	private Image overlayImage;

	private Image cropTile;

	private Image weedIcon, wormIcon;

	private Image landOfferImage;

	/**
	 * Grid origin inside the background image, set by loadFarmImages for the portrait or landscape
	 * background. These fields are static, so every instance sees the last value loaded.
	 */
	private static int boardX = 40, boardY = 118;

	/**
	 * True when the screen is wider than it is tall; selects the landscape background and board
	 * origin.
	 */
	private boolean wide;

	private Contacts session;

	public StatusBar statusBar;

	private boolean giftMode = false;

	/**
	 * Item picked for a gift by command 10; it stays null when the selected index is outside the
	 * inventory.
	 */
	public static Friend pickedItem = null;

	/**
	 * Board whose status is drawn at the top; paint picks it again each frame from the home or
	 * visited board.
	 */
	private Board owner;

	/**
	 * Per page slot (16 entries), the time a text bubble was shown, or -1 for no bubble;
	 * drawBubbles resets a slot to -1 after 4000 ms.
	 */
	private static long bubbleTimes[] = new long[16];

	/**
	 * Lines of text for each page slot's bubble, set together with bubbleTimes by showBubble.
	 */
	private static String bubbleTexts[][] = new String[16][];
	static {
		// Every slot starts at -1. Without this, every slot would count as having a bubble, and
		// drawBubbles would read a null text array.
		for (int i = 0; i < bubbleTimes.length; i++)
			bubbleTimes[i] = -1;
	}

	/**
	 * Builds the commands that do not depend on the farm type, loads the images and starts three
	 * butterflies; the farm-specific tool commands are made in refreshPanel.
	 */
	public FarmScreen(Contacts session) {
		super(true);
		screenId = "FARMSCREEN";

		this.session = session;
		// Soft-key commands carry ids that handleCommand switches on: 1 asks to exit and 2 opens
		// the menu.
		leftCommand = exitCommand = new Command(1, Strings
				.get("exit"), this);
		rightCommand = menuCommand = new Command(2, Strings
				.get("menu"), this);

		// Fertilize (206) and scissors (207) are shared by home and visited farms; cancel (0)
		// resets the state and use (210) runs actOnTile.
		fertilizeCommand = new Command(206, Strings
				.get("use"), this);
		scissorsCommand = new Command(207, Strings
				.get("use"), this);
		cancelCommand = new Command(0, Strings
				.get("cancel"), this);
		useCommand = new Command(210, Strings.get("use"), this);

		wide = Display.width > Display.height;
		statusBar = new StatusBar();
		loadFarmImages();
		ImageCache.loadImages();
		ImageCache.loadSmallIcons();

		addButterfly();
		addButterfly();
		addButterfly();
	}

	/**
	 * The existing panel is kept unless removeButtons is set, and only its selection is restored.
	 * Otherwise five buttons are built, each one fifth of toolBarImage's width. Home and visited farms
	 * get different commands in slots 0, 1 and 4.
	 */
	public final void refreshPanel(boolean removeButtons) {
		// Removes the current panel from the host before it is restored or replaced; setPanel at
		// the end puts it back.
		menuHost.clear();
		if (farmPanel != null && !removeButtons) {

			if (farmPanel.size() > 0) {
				int index;

				// A negative index means no button is selected, so every button is reset and the
				// first one gets focus.
				index = farmPanel.getSelectedIndex();
				if (index < 0) {
					clearFarmPanel(farmPanel);
					index = 0;
				}

				farmPanel.get(index).focus();
			}

		} else {
			farmPanel = null;

			// The panel is no wider than the screen and is centred horizontally.
			int width = ImageCache.toolBarImage.getWidth();
			if (width > Display.width)
				width = Display.width;
			int height = ImageCache.toolBarImage.getHeight();

			// Places the panel above the header strip with a 5 px gap: for a 320 px screen, a 20
			// px header and a 40 px toolbar, y = 320 - (20 + 45) = 255.
			final int Y_OFF = Theme.headerHeight + (height + 5);
			final int x = (Display.width - width) >> 1;
			final int y = (Display.height - Y_OFF);

			// Width of each of the five buttons; a 200 px toolbar image gives 40 px per button.
			final int unit = ImageCache.toolBarImage.getWidth() / 5;

			farmPanel = new ItemList(x, y, width, height);

			SlideAnimator slider = new SlideAnimator(0, 0, Display.graphics);
			slider.images = new Image[] { ImageCache.toolBarImage };

			farmPanel.animator = slider;

			// Only the commands for the current farm type are created here; the other three keep
			// whatever values they had before.
			if (isHomeFarm()) {
				this.clearCommand = new Command(204, Strings
						.get("use"), this);
				this.inventoryCommand = new Command(208, Strings
						.get("use"), this);
				this.digCommand = new Command(203,
						Strings.get("use"), this);
			} else {
				this.insecticideCommand = new Command(202, Strings
						.get("use"), this);
				this.spadeCommand = new Command(201, Strings
						.get("use"), this);
				this.stealCommand = new Command(205, Strings
						.get("use"), this);
			}
			for (int i = 0; i < 5; i++) {
				CommandMenuItem item;

				item = new CommandMenuItem(3);
				// Button i starts at i * unit + 1 and is 34 px tall, so the buttons sit side by
				// side over the toolbar image.
				item.setBounds((i * unit + 1), 0, unit, 34);
				item.layout = 1;
				item.lines = 4;

				item.setOffset(1, 0);

				item.setIcon(isHomeFarm() ? ImageCache.homeToolIcons[i]
						: ImageCache.visitorToolIcons[i], new Dimension(36, 32), true);

				// Slots 2 and 3 are fertilize and scissors on both farm types; slots 0, 1 and 4
				// differ between home and visited farms.
				switch (i) {
				case 0:
					item.command = isHomeFarm() ? clearCommand : insecticideCommand;
					break;
				case 1:
					item.command = isHomeFarm() ? inventoryCommand : spadeCommand;
					break;
				case 2:
					item.command = fertilizeCommand;
					break;
				case 3:
					item.command = scissorsCommand;
					break;
				case 4:
					item.command = isHomeFarm() ? digCommand : stealCommand;
					break;
				}
				farmPanel.add(item);
			}
			farmPanel.columns = 5;
			farmPanel.setRows(2);

			// Lets focus wrap from the last button to the first.
			farmPanel.looping = true;
			farmPanel.centered = true;

			if (farmPanel.size() > 0) {
				farmPanel.get(0).focus();
			}
		}
		menuHost.setPanel(farmPanel);
	}

	private void actOnTile() {
		Plot plot;
		// Absolute index of the first tile on the page; adding selectedSlot gives the plot under
		// the cursor.
		int base = pageIndex * session.farm.pageSize;

		if (session.farm.homeFarm) {
			// On the home farm, the slot just past the last plot is the land offer that paint
			// draws with landOfferImage, so acting on it sends request 99 instead of a plot
			// action.
			if (selectedSlot + base == session.farm.tileCount) {
				Dialogs.close();
				Requests.send(99, new byte[] { 1, 94 });
				return;
			}
		}

		// A tile with a queued action is locked until update sends the batch or the mark expires
		// after five seconds.
		if (marked[selectedSlot + base])
			return;

		// The alternate cursor image is shown for three frames; update counts this down.
		flashTimer = 3;

		// Indices from tileCount on have no plot and are rejected.
		if (!isTileInRange(selectedSlot + base))
			return;
		plot = session.farm.plotAt(selectedSlot + base);
		switch (state) {

		// Stealing is only handled on visited farms; on the home farm this case does nothing.
		case STATE_STEAL:
			if (!isHomeFarm()) {
				// Phase 5 is the harvest phase, the same phase that paint shows with
				// drawHarvestInfo. A plot can be stolen from only in that phase, and only while
				// stolenFromCount is zero.
				if (plot.phase != 5) {
					showBubbleText((byte) (selectedSlot + base),
							Strings.get("notHarvestPhase"));
					return;

				} else {
					if (plot.stolenFromCount > 0) {
						showBubbleText((byte) (selectedSlot + base),
								Strings.get("limit2TimeDropOnTree"));
						return;
					}

					// Queues action 87, which marks the tile, so a second press is ignored until
					// the mark clears.
					queueAction(selectedSlot + base, (byte) 87,
							plot.plotId, -1);

					return;
				}
			}
			break;
		// Clearing works only on the home farm and only on a plot with a plant, whether living or
		// withered.
		case STATE_CLEAR:
			if (isTileInRange(selectedSlot + base) && isHomeFarm()
					&& plot.plantId != 0) {

				// A positive plantId needs confirmation before the tree is destroyed. A negative
				// plantId, drawn with witheredPlantImage, is queued at once with action 93.
				if (plot.plantId > 0) {
					// The Yes command runs a DestroyTreeHandler given this screen, the tile index
					// and the plot; nothing is queued here for a living tree.
					Dialogs.showChoice(Strings.get("confirmDestroyTree"),
							new Command(Strings.get("yes"),
									new DestroyTreeHandler(this, selectedSlot
											+ base, plot)), Dialogs.noCommand);
				} else {
					queueAction(selectedSlot + base, (byte) 93,
							plot.plotId, -1);
					return;
				}
			}
			break;

		// On the home farm one press treats one problem: weeds (action 91) are checked before
		// worms (action 89).
		case STATE_SCISSORS:
			if (isHomeFarm()) {
				if (plot.plantId > 0) {
					if (plot.weedCount > 0) {
						queueAction(selectedSlot + base, (byte) 91,
								plot.plotId, -1);
						break;
					} else if (plot.wormCount > 0) {
						queueAction(selectedSlot + base, (byte) 89,
								plot.plotId, -1);
						break;
					}

				}
			} else {
				// On a visited farm, weeds already treated show bubble t2 but leave treated false,
				// so the same press can still queue worm treatment (89) if wormsTreated is not
				// positive.
				if (plot.plantId > 0) {
					boolean treated = false;

					if (plot.weedCount > 0) {
						if (plot.weedsTreated == 0) {
							queueAction(selectedSlot + base, (byte) 91,
									plot.plotId, -1);
							treated = true;
						} else {
							showBubbleText((byte) (selectedSlot + base),
									Strings.get("t2"));
						}
					}
					if (!treated && plot.wormCount > 0) {
						if (plot.wormsTreated <= 0)
							queueAction(selectedSlot + base, (byte) 89,
									plot.plotId, -1);
						else
							showBubbleText((byte) (selectedSlot + base),
									Strings.get("t2"));
					}

				}
			}
			break;
		// Visited farms only, and only in phases 3 and 4. Once weedsTreated reaches 3 a limit
		// bubble is shown. When weedCount is 3 or more, nothing is queued and no bubble is shown.
		case STATE_INSECTICIDE:
			if (!isHomeFarm() && plot.plantId > 0) {
				if (plot.phase < 3 || plot.phase > 4) {
					showBubbleText((byte) (selectedSlot + base),
							Strings.get("t4"));
					return;
				} else if (plot.weedsTreated >= 3) {
					showBubbleText((byte) (selectedSlot + base),
							Strings.get("limit3TimeDropWorm"));
					return;
				} else if (plot.weedCount < 3) {
					queueAction(selectedSlot + base, (byte) 92,
							plot.plotId, -1);
				}

			}
			break;
		// Visited farms only. Phase 5 is refused with bubble t3, wormsTreated of 3 or more shows
		// the limit bubble, and action 90 is queued only while wormCount is below 3.
		case STATE_SPADE:
			if (!isHomeFarm() && plot.plantId > 0) {
				if (plot.phase == 5) {
					showBubbleText((byte) (selectedSlot + base),
							Strings.get("t3"));
					return;
				} else if (plot.wormsTreated >= 3) {
					showBubbleText((byte) (selectedSlot + base),
							Strings.get("limit3TimeDropWorm"));
					return;
				} else if (plot.wormCount < 3) {
					queueAction(selectedSlot + base, (byte) 90,
							plot.plotId, -1);
				}

			}
			break;
		// Home farm only. A plant in phase 5 is queued with action 88; any other phase shows
		// bubble t5.
		case STATE_DIG:
			if (isHomeFarm() && plot.plantId > 0) {
				if (plot.phase == 5) {
					queueAction(selectedSlot + base, (byte) 88,
							plot.plotId, -1);
				} else {
					showBubbleText((byte) (selectedSlot + base),
							Strings.get("t5"));
				}
			}

			break;

		// Runs on either farm type and only when isReady finds less than a whole minute left on
		// the plot's timer.
		case STATE_FERTILIZER:
			if (isReady(plot)) {
				queueAction(selectedSlot + base, (byte) 94,
						plot.plotId, -1);
			}
			break;

		// Planting and applying items are home-farm actions. consumeItem follows each queued
		// action so the inventory count drops at once.
		case STATE_USE_ITEM:
			if (isHomeFarm()) {

				if (selectedItem.status == 1 || selectedItem.status == 2) {
					if (plot.plantId == 0) {
						queueAction(selectedSlot + base, (byte) 85,
								plot.plotId, selectedItem.id);
						consumeItem();
						return;
					} else {
						showBubbleText((byte) (selectedSlot + base),
								Strings.get("landHadTree"));
						return;
					}
				} else if (selectedItem.status == 3) {
					if (plot.plantId > 0 && plot.overlay == 0
							&& plot.phase < 5) {
						queueAction(selectedSlot + base, (byte) 84,
								plot.plotId, selectedItem.id);
						consumeItem();

					}
				}

			}
			break;

		case STATE_VIEW:
			break;
		}
	}

	public final void pointerPressed(int x, int y) {

		// Outside the tool and item states, or on the header strip at the bottom, the press goes
		// to the base class, for example to the tool panel.
		if ((state != STATE_USE_ITEM && state != STATE_CLEAR && state != STATE_FERTILIZER
				&& state != STATE_SCISSORS && state != STATE_DIG
				&& state != STATE_SPADE && state != STATE_INSECTICIDE && state != STATE_STEAL)
				|| y >= (Display.height - Theme.headerHeight)) {
			super.pointerPressed(x, y);
			return;
		}

		int gx = boardX + offsetX;
		int gy = boardY + offsetY;

		final int unitX = growingTile.getWidth();
		final int unitY = growingTile.getHeight();

		// Hit-tests all 16 cells with strict bounds, so a tap exactly on a cell border selects
		// nothing. For example, with gx 40 and 40 px cells, x = 125 lies in column 2 (120 to 160).
		for (int column = 0; column < 4; column++) {
			for (int row = 0; row < 4; ++row) {
				int x1 = gx + (column * unitX);
				int y1 = gy + (row * unitY);

				if (x > x1 && x < x1 + unitX) {
					if (y > y1 && y < y1 + unitY) {
						int slot = row * 4 + column;
						// The first tap on a cell only moves the cursor; a second tap on the same
						// cell acts on it, just as the use key does.
						if (selectedSlot != slot) {
							selectedSlot = slot;

						} else {
							actOnTile();
						}
					}

				}
			}
		}

	}

	public final boolean onKeyEvent(int type, int keyCode) {
		if (super.onKeyEvent(type, keyCode)) {
			return true;
		} else {
			switch (this.state) {
			// this.state is the screen mode. In mode 100 a key with type 0 is left unhandled. Any
			// other key falls through and hits the break below, so the cursor never moves in mode 100.
			case 100:
				if (type == 0) {
					return false;
				}
			case STATE_VIEW:
			case STATE_CLEAR:
			case STATE_FERTILIZER:
			case STATE_SCISSORS:
			case STATE_DIG:
			case STATE_SPADE:
			case STATE_INSECTICIDE:
			case STATE_STEAL:
			case STATE_USE_ITEM:
				// Only events of type 0 move the cursor; other types break out and return false.
				if (type != 0) {
					break;
				}
				switch (keyCode) {
				// Moving up from the top row wraps to the bottom row of the same column: slot 1
				// becomes 13.
				case -1: // up
					if (selectedSlot < 4)
						selectedSlot = 16 + selectedSlot - 4;
					else {
						selectedSlot -= 4;
					}
					return true;

				// Down is consumed in every state, but in STATE_VIEW the cursor does not move.
				// Otherwise it wraps: 13 + 4 = 17, and 17 % 16 = 1.
				case -2: // down
					if (this.state != 100 && this.state != STATE_VIEW) {
						selectedSlot = (selectedSlot + 4) % 16;
					}
					return true;
				// In column 0, left turns back a page when there is one; selectedSlot is kept, so
				// the cursor stays in the same cell of the new page.
				case -3: // left
					if (selectedSlot % 4 != 0) {
						selectedSlot--;
					} else if (hasPreviousPage()) {
						setPage(pageIndex - 1);
					}
					return true;

				// In column 3, right turns to the next page when hasNextPage allows it, keeping
				// selectedSlot.
				case -4: // right
					if (selectedSlot % 4 != 3) {
						selectedSlot++;
					} else if (hasNextPage()) {
						setPage(pageIndex + 1);
					}
					return true;
				}
			}
		}
		return false;
	}

	public final void paint() {
		Graphics g = Display.graphics;
		g.setColor(0x000000);
		g.fillRect(0, 0, Display.width, Display.height);

		if (background != null)
			g.drawImage(background, offsetX, offsetY, 0);

		// The board shown in the status bar follows the farm being displayed, home or visited.
		owner = session.farm.homeFarm ? session.homeBoard
				: session.visitBoard;

		if (owner != null) {
			statusBar.drawBoard(g, owner, 20, 0);
		}

		final int gx = boardX + offsetX;
		final int gy = boardY + offsetY;
		Plot plot;
		final int unitX = growingTile.getWidth();
		final int unitY = growingTile.getHeight();

		// The page covers tiles first up to end, with end clipped to tileCount: with pageSize 16
		// and 20 tiles, page 1 draws tiles 16 to 19.
		final int first = firstTileIndex();
		final int end = lastTileIndex(first);
		for (int n = first; n < end; n++) {
			int tx = n - first;
			int x = gx + (tx % 4) * unitX;
			int y = gy + (tx / 4) * unitY;
			// Unowned tiles get only the blank tile, with no plant, counts or mark.
			if (!session.farm.owned[n]) {
				g.drawImage(blankTile, x, y, 0);
				continue;
			}
			plot = session.farm.plotAt(n);
			// Draw background
			if (!isReady(plot))
				if (plot.plantId == 56 || plot.plantId == 57
						|| plot.plantId == 120004)
					g.drawImage(cropTile, x, y, 0);

				else
					g.drawImage(growingTile, x, y, 0);

			else
				g.drawImage(readyTile, x, y, 0);

			// A non-zero overlay adds overlayImage on top of the ground tile; actOnTile blocks
			// status-3 items on such plots.
			if (plot.overlay != 0) {
				g.drawImage(overlayImage, x, y, 0);
			}

			if (plot.plantId != 0) {
				Image plantImage = null;
				// A negative plantId is a withered plant; it has its own image whatever the phase.
				if (plot.plantId < 0) {
					plantImage = ImageCache.witheredPlantImage;
				} else {

					switch (plot.phase) {
					case 0:
						plantImage = ImageCache.seedImage;
						break;
					case 1:
					case 2:
					case 3:
					case 4:
					// Any phase outside 0..5 leaves plantImage null, and the grey square below is drawn
					// instead.
					case 5:
						plantImage = ImageCache.getCachedImage(plot.plantId, plot.phase);
						break;
					}
				}
				// Draw the plant
				if (plantImage != null) {
					// The plant is drawn bottom-centred, 3 px above the tile's lower edge.
					g.drawImage(plantImage, x + (unitX >> 1), y + unitY - 3,
							Graphics.BOTTOM | Graphics.HCENTER);

					BitmapFont font = Game.font;

					// The weed count goes at the bottom left, with the number right of the icon;
					// the worm count goes at the bottom right, 6 px in from the edge.
					if (plot.weedCount > 0) {
						g.drawImage(weedIcon, x, y + unitY,
								Graphics.BOTTOM | Graphics.LEFT);
						font.drawString(g, Integer
										.toString(plot.weedCount),
										x + weedIcon.getWidth(),
										y + unitY - font.getHeight(),
										Graphics.TOP | Graphics.LEFT);
					}
					if (plot.wormCount > 0) {
						g.drawImage(wormIcon, x + unitX - 6
								- wormIcon.getWidth(), y + unitY,
								Graphics.BOTTOM | Graphics.LEFT);
						// Any exception while drawing the worm count is ignored, so the rest of
						// the frame still draws.
						try {
							font.drawString(g, Integer
											.toString(plot.wormCount),
									x + unitX - 6,
									y + unitY - font.getHeight(),
									Graphics.TOP | Graphics.LEFT);
						} catch (Exception e) {
						}
					}

				} else {
					g.setColor(128, 128, 128);
					g.fillRect(x, y, 10, 10);
				}
			}
			// Draw a bubble over tiles with a pending action
			if (marked[n]) {
				Event.bubble.draw(Display.graphics, animFrame, x + (unitX >> 1),
						y - (Event.bubble.height >> 1), 0, Graphics.HCENTER
								| Graphics.TOP);
			}
		}

		// Draw the slots past the last tile of the page
		for (int n = end; n < first + session.farm.pageSize; n++) {
			int tx = n - first;
			int x = gx + (tx % 4) * unitX;
			int y = gy + (tx / 4) * unitY;
			g.drawImage(blankTile, x, y, 0);

			// On the home farm, the slot right after the last plot shows the land offer that
			// actOnTile turns into a purchase request.
			if (n == session.farm.tileCount) {
				if (session.farm.homeFarm)
					g.drawImage(landOfferImage, x, y, 0);
			}
		}

		// Scroll arrows at each side show whether the keys can reach another page.
		if (hasPreviousPage())
			statusBar.drawScrollArrow(2, Display.pageArrowY, 0, g);

		if (hasNextPage())
			statusBar.drawScrollArrow(Display.width - 2, Display.pageArrowY, 1, g);

		// The info panel appears only in tool or item states, only for the selected tile with a
		// living plant, and never on a slot that currently has a text bubble.
		if (state != STATE_VIEW && state != STATE_INVENTORY) {
			for (int n = first; n < end; n++) {
				int tx = n - first;
				if (bubbleTimes[tx] != -1)
					continue;
				int x = gx + ((tx % 4) * unitX);
				int y = gy + ((tx / 4) * unitY);
				plot = session.farm.plotAt(n);

				if (selectedSlot == tx && plot.plantId > 0) {
					// A plant in phase 5 gets the harvest summary; earlier phases get the growth
					// and health bars.
					if (plot.phase == 5) {
						drawHarvestInfo(g, x, y, n);
					} else {
						drawStatusInfo(g, x, y, n);
					}
				}
			}
		}

		// Text bubbles are drawn after the info panels so they are not covered.
		drawBubbles(first, end, gx, unitX, gy, unitY, g);

		switch (state) {
		case STATE_VIEW:
			break;
		default:
			// In state 100 no cursor is drawn, matching onKeyEvent, which does not move it there.
			if (state != 100) {
				final int cursorX = boardX + offsetX;
				final int cursorY = boardY + offsetY;
				int cursorWidth = growingTile.getWidth();
				int cursorHeight = growingTile.getHeight();

				// The cursor is centred on the selected cell, using the same grid origin and cell
				// size as the tiles.
				int x = cursorX + (selectedSlot % 4) * cursorWidth
						+ (cursorWidth >> 1);
				int y = cursorY + (selectedSlot / 4) * cursorHeight
						+ (cursorHeight >> 1);

				Image im = null;
				// toolCursors is indexed by state and has 10 entries, so STATE_INVENTORY (10) must not
				// reach it. Index 9 is never loaded, so in the item state only the item icon
				// is drawn.
				if (state != STATE_INVENTORY) {
					if (flashTimer > 0)
						im = altToolCursors[state];
					else
						im = toolCursors[state];
				}
				if (im != null)
					g.drawImage(im, x, y, Graphics.HCENTER | Graphics.VCENTER);

				// In item mode the item's icon stands in for the tool cursor at the same centre.
				if (state == STATE_USE_ITEM) {
					Image icon = ImageCache.loadIcon(selectedItem.id);
					if (icon != null)
						g.drawImage(icon, x, y, Graphics.HCENTER
								| Graphics.VCENTER);
				}
			}
			break;
		}

		// Each butterfly is advanced with the current time during paint, so their motion follows
		// the painting rate rather than update.
		if (butterflies.size() > 0) {
			for (int n = 0; n < butterflies.size(); n++) {
				MoveEffect effect = (MoveEffect) butterflies.elementAt(n);
				effect.update(System.currentTimeMillis());
				effect.drawButterfly(0, 0);
			}
		}
	}

	/**
	 * Starts a butterfly at a position from MathUtil.random within the area above the header, and
	 * gives it that area as its bounds.
	 */
	private void addButterfly() {
		final MoveEffect effect = new MoveEffect();

		effect.startX = MathUtil.random(Display.width);
		effect.startY = MathUtil.random(Display.height - Theme.headerHeight);
		effect.x = effect.startX;
		effect.y = effect.startY;

		effect.areaWidth = Display.width;
		effect.areaHeight = Display.height - Theme.headerHeight;
		butterflies.addElement(effect);
	}

	/**
	 * Static because it only reads the shared bubble arrays; tx is the slot within the page, so
	 * the same bubble index applies to any page.
	 */
	private static void drawBubbles(int firstTileIndex, int lastTileIndex,
			int gx, int unitX, int gy, int unitY, Graphics graphics) {
		/* Draw the bubbles */
		for (int n = firstTileIndex; n < lastTileIndex; n++) {
			int tx = n - firstTileIndex;
			if (bubbleTimes[tx] == -1)
				continue;
			int x = gx + ((tx % 4) * unitX);
			int y = gy + ((tx / 4) * unitY);
			String[] lines = bubbleTexts[tx];
			int width = 0;

			// The bubble is as wide as the widest line plus 4 px.
			for (int i = 0; i < lines.length; i++) {
				int w;

				w = Event.textFont.stringWidth(lines[i]);
				if (w > width) {
					width = w;
				}
			}
			width += 4;

			int lineHeight;
			// For example, two lines with a 12 px font give height 28, and the lines are drawn at
			// y - 38 and y - 26, above the tile.
			int height = (lineHeight = Event.textFont.getHeight()) * lines.length + 4;

			Shapes.drawBubble(graphics, (x + (unitX >> 1)), y, width, height,
					10);
			for (int i = 0; i < lines.length; i++) {
				Event.textFont.drawString(graphics, lines[i],
						(x + (unitX >> 1)), y - 10 - height + (lineHeight * i),
						Graphics.TOP | Graphics.HCENTER);
			}

			// a bubble disappears after four seconds
			if (System.currentTimeMillis() - bubbleTimes[tx] >= (4000))
				bubbleTimes[tx] = -1;
		}
	}

	/**
	 * Returns the smaller of tileCount and first + pageSize: with 20 tiles, first 16 and pageSize
	 * 16, it returns 20.
	 */
	private int lastTileIndex(int firstIndex) {
		return session.farm.tileCount <= firstIndex + session.farm.pageSize ? session.farm.tileCount
				: firstIndex + session.farm.pageSize;
	}

	/**
	 * Pages are fixed-size runs of tile indices, so page 1 starts at pageSize.
	 */
	private int firstTileIndex() {
		return pageIndex * session.farm.pageSize;
	}

	/**
	 * Draws the growth bar, the remaining time to the next phase and the
	 * health of the plant on the specified tile, in a bubble.
	 * 
	 * @param graphics
	 *            the screen to be used for drawing
	 * @param x
	 *            the x coordinate of the selected tile
	 * @param y
	 *            the y coordinate of the selected tile
	 * @param tileIndex
	 *            the index of the Plot to draw the information for
	 */

	private void drawStatusInfo(Graphics graphics, int x, int y, int tileIndex) {
		Plot plot = session.farm.plotAt(tileIndex);
		BitmapFont font = Event.labelFont;
		int fontHeight = font.getHeight();
		int borderWidth = 6;
		String text;
		// The width is sized from a sample line with a 00:00 time, not from the real text.
		int w = font.stringWidth("00:00 " + Strings.get("untilHarvest"));

		// The extra 32 px holds the plant icon on the left; it is taken off again before the text
		// and bars are laid out.
		int bubbleWidth = w + borderWidth + 32;
		int bubbleHeight = (fontHeight * 3) + 12 + 4;

		int bubbleX = x + ((readyTile.getWidth() - bubbleWidth) >> 1); // center
		int bubbleY = y - bubbleHeight - 10;

		// The bubble is pushed back inside the screen on each edge, so tiles near the top get it
		// over the tile instead of above it.
		if (bubbleX < 0)
			bubbleX = 0;
		if (bubbleX + bubbleWidth > Display.width)
			bubbleX = Display.width - bubbleWidth;
		if (bubbleY < 0)
			bubbleY = 0;
		if (bubbleY + bubbleHeight > Display.height)
			bubbleY = Display.height - bubbleHeight;
		Shapes.drawPanel(bubbleX, bubbleY, bubbleWidth, bubbleHeight, graphics);

		Image image = ImageCache.loadIcon(plot.plantId);
		byte imageHeight = 30;
		int imageX = bubbleX;
		int imageY = bubbleY + ((bubbleHeight - imageHeight) >> 1);

		if (image != null) {
			graphics.setColor(0xffffff);
			graphics.drawImage(image, imageX + 6, imageY, 0);
		} else {
			graphics.setColor(128, 128, 128);
			graphics.fillRect(imageX + 5, imageY + 2, 10, 10);
		}
		bubbleWidth -= 32;
		bubbleX += 32;
		/* draw bars here */
		int barY = bubbleY + 4;
		// Both bars are half the width of the text column and centred in it.
		int maxBarWidth = (bubbleWidth - 6) >> 1;
		graphics.setColor(0x583825);
		int barXOrigin = bubbleX + ((bubbleWidth - maxBarWidth) >> 1);

		graphics.fillRect(barXOrigin, barY, maxBarWidth, fontHeight >> 1);
		// The fill is scaled by percent using integer division: with maxBarWidth 60 and
		// growthPercent 50, the fill is 58 * 50 / 100 = 29 px.
		int barFillWidth = (maxBarWidth - 2) * plot.growthPercent / 100;

		graphics.setColor(0x5fc0de);
		graphics.fillRect(barXOrigin + 1, barY + 1, barFillWidth,
				(fontHeight >> 1) - 2);

		int paddedY = barY + (3 + (fontHeight >> 1));

		// Phase 4 is the last before harvest, so its time counts down to harvest; earlier phases
		// name the next phase number.
		if (plot.phase == 4)
			text = plot.hours + ":" + plot.minutes + " "
					+ Strings.get("untilHarvest");
		else
			text = plot.hours + ":" + plot.minutes + " "
					+ Strings.get("toPhase") + " " + (plot.phase + 1);

		font.drawString(graphics, text, bubbleX + (bubbleWidth >> 1), paddedY,
				Graphics.TOP | Graphics.HCENTER);

		paddedY += fontHeight + 3;
		graphics.setColor(0x583825);
		graphics.fillRect(barXOrigin, paddedY, maxBarWidth, fontHeight >> 1);
		barFillWidth = ((maxBarWidth - 2) * plot.healthPercent) / 100;
		graphics.setColor(0x91be34);
		graphics.fillRect(barXOrigin + 1, paddedY + 1, barFillWidth,
				(fontHeight >> 1) - 2);

		paddedY = paddedY + 3 + (fontHeight >> 1);

		font.drawString(graphics,
				Strings.get("health") + " " + plot.healthPercent + "/100",
				bubbleX + (bubbleWidth >> 1), paddedY, Graphics.TOP
						| Graphics.HCENTER);

	}

	/**
	 * Draws a brief textual summary showing the current output, the stolen
	 * amounts and the number of times the plant has been harvested, in a
	 * bubble style small message box.
	 * 
	 * @param graphics
	 *            the Graphics instance used for rendering the text box
	 * @param x
	 *            the x coordinate of the selected tile
	 * @param y
	 *            the y coordinate of the selected tile
	 * @param tileIndex
	 *            the index of the selected Plot
	 */
	private void drawHarvestInfo(Graphics graphics, int x, int y, int tileIndex) {
		BitmapFont font = Event.labelFont;
		int fontHeight = font.getHeight();
		int borderWidth = 6;

		int bubbleWidth = font.stringWidth("00:00 "
				+ Strings.get("untilHarvest")) + borderWidth + 32;
		// Room for two lines (output and harvest number); each optional stolen line adds one more
		// line and 3 px.
		int bubbleHeight = (fontHeight << 1) + 9;

		Plot plot = session.farm.plotAt(tileIndex);
		if (plot.stolenCount > 0)
			bubbleHeight += fontHeight + 3;
		if (plot.stolenFromCount > 0)
			bubbleHeight += fontHeight + 3;

		int bubbleX = x + ((readyTile.getWidth() - bubbleWidth) >> 1);
		int bubbleY = y - bubbleHeight - 10;

		if (bubbleX < 0)
			bubbleX = 0;
		if (bubbleX + bubbleWidth > Display.width)
			bubbleX = Display.width - bubbleWidth;

		if (bubbleY < 0)
			bubbleY = 0;
		if (bubbleY + bubbleHeight > Display.height)
			bubbleY = Display.height - bubbleHeight;

		Shapes.drawPanel(bubbleX, bubbleY, bubbleWidth, bubbleHeight, graphics);

		// The icon is drawn in a 30 px frame at the left and centred vertically in the bubble.
		Image image = ImageCache.loadIcon(plot.plantId);
		byte height = 30;
		int imageX = bubbleX;
		int imageY = bubbleY + ((bubbleHeight - height) >> 1);

		if (image != null) {
			graphics.setColor(0xffffff);
			Shapes.drawFrame(imageX + 3, imageY, 30, 30, graphics);
			graphics.drawImage(image, imageX + 3, imageY, 0);
		} else {
			graphics.setColor(128, 128, 128);
			graphics.fillRect(imageX + 5, imageY + 2, 10, 10);
		}

		bubbleWidth -= 32;
		bubbleX += 32;

		int textY = bubbleY + 3;
		font.drawString(graphics, "" + Strings.get("output")
				+ ": " + plot.outputCount, bubbleX
				+ (bubbleWidth >> 1), textY, Graphics.TOP | Graphics.HCENTER);

		textY += font.getHeight() + 3;

		if (plot.stolenCount > 0) {
			font.drawString(graphics, ""
					+ Strings.get("beStolen") + ": "
					+ plot.stolenCount, bubbleX
					+ (bubbleWidth >> 1), textY, Graphics.TOP
					| Graphics.HCENTER);
			textY += font.getHeight() + 3;
		}

		if (plot.stolenFromCount > 0) {
			font.drawString(graphics, "("
					+ Strings.get("iStole") + ": "
					+ plot.stolenFromCount + ")", bubbleX
					+ (bubbleWidth >> 1), textY, Graphics.TOP
					| Graphics.HCENTER);

			textY += font.getHeight() + 3;
		}

		// The harvest number shown is harvestCount + 1.
		font.drawString(graphics, ""
				+ Strings.get("harvest") + " "
				+ Strings.get("time") + " "
				+ (plot.harvestCount + 1), bubbleX
				+ (bubbleWidth >> 1), textY, Graphics.TOP | Graphics.HCENTER);

	}

	/**
	 * Loads the images used in the farming view.
	 */
	private synchronized void loadFarmImages() {
		// Images are read by index from the pack at ImageCache.dataPath.
		ImageLoader.open(ImageCache.dataPath);
		// The landscape and portrait backgrounds have different board origins, which set the
		// static boardX and boardY.
		if (wide) {
			background = ImageLoader.loadImage(1);
			boardX = 80;
			boardY = 76;
		} else {
			background = ImageLoader.loadImage(0);
			boardX = 40;
			boardY = 118;
		}

		landOfferImage = ImageLoader.loadImage(2);
		weedIcon = ImageLoader.loadImage(37);

		wormIcon = ImageLoader.loadImage(36);
		growingTile = ImageLoader.loadImage(4);
		blankTile = ImageLoader.loadImage(5);
		overlayImage = ImageLoader.loadImage(3);
		readyTile = ImageLoader.loadImage(6);

		cropTile = ImageLoader.loadImage(7);

		final Image wateringCan = ImageLoader.loadImage(31);
		final Image scissor = ImageLoader.loadImage(35);
		final Image spray = ImageLoader.loadImage(33);
		final Image spade = ImageLoader.loadImage(34);
		final Image pickedSpade = ImageLoader.loadImage(30);
		final Image pickedWateringCan = ImageLoader.loadImage(29);
		final Image pickedScissor = ImageLoader.loadImage(28);
		final Image pickedSpray = ImageLoader.loadImage(32);

		toolImages[0] = wateringCan;
		toolImages[1] = scissor;
		toolImages[2] = spray;
		toolImages[3] = spade;
		toolImages[4] = pickedSpade;

		altToolImages[0] = pickedWateringCan;
		altToolImages[1] = pickedScissor;
		altToolImages[2] = spray;
		altToolImages[3] = spade;
		altToolImages[4] = pickedSpray;

		// Both cursor arrays are reallocated on each load, so layout can reload after
		// releaseImages.
		toolCursors = new Image[10];

		toolCursors[0] = null;
		toolCursors[1] = ImageLoader.loadImage(16);
		toolCursors[2] = ImageLoader.loadImage(14);
		toolCursors[3] = ImageLoader.loadImage(20);

		toolCursors[4] = ImageLoader.loadImage(18);
		toolCursors[5] = ImageLoader.loadImage(12);
		toolCursors[6] = ImageLoader.loadImage(10);
		toolCursors[7] = ImageLoader.loadImage(8);
		// Stealing reuses the dig cursor in both the normal and flashing forms.
		toolCursors[STATE_STEAL] = toolCursors[STATE_DIG];

		altToolCursors = new Image[10];

		altToolCursors[0] = null;
		altToolCursors[1] = ImageLoader.loadImage(17);
		altToolCursors[2] = ImageLoader.loadImage(15);
		altToolCursors[3] = ImageLoader.loadImage(21);

		altToolCursors[4] = ImageLoader.loadImage(19);
		altToolCursors[5] = ImageLoader.loadImage(13);
		altToolCursors[6] = ImageLoader.loadImage(11);
		altToolCursors[7] = ImageLoader.loadImage(9);
		altToolCursors[STATE_STEAL] = altToolCursors[STATE_DIG];
	}

	public final void layout() {
		loadFarmImages();
		// Leaves 5 px above the header strip, where the tool panel sits.
		bottomY = Display.height - 5 - Theme.headerHeight;
		int top = 37;

		// When the background is taller than the screen, the 4-row grid is centred between y = 37
		// and bottomY. For example, bottomY 295 and 40 px tiles put the grid top at 37 + (295 - 37
		// - 160) / 2 = 86.
		if (background.getHeight() > Display.height) {
			offsetY = top + (bottomY - top - (growingTile.getHeight() << 2)) / 2
					- boardY;
		} else {
			offsetY = (Display.height - background.getHeight()) >> 1;
		}

		// Each layout starts on the first page with no tile marks.
		pageIndex = 0;

		offsetX = (Display.width - background.getWidth()) >> 1;

		for (int n = 0; n < marked.length; n++)
			marked[n] = false;
	}

	public final void releaseImages() {

		background = null;
		landOfferImage = null;
		weedIcon = null;
		wormIcon = null;
		growingTile = null;
		blankTile = null;
		overlayImage = null;
		readyTile = null;
		cropTile = null;

		toolImages[0] = null;
		toolImages[1] = null;
		toolImages[2] = null;
		toolImages[3] = null;
		toolImages[4] = null;
		toolImages[5] = null;

		altToolImages[0] = null;
		altToolImages[1] = null;
		altToolImages[2] = null;
		altToolImages[3] = null;
		altToolImages[4] = null;

		// Slot 9 of each cursor array is not cleared here; loadFarmImages never fills it.
		toolCursors[0] = null;
		toolCursors[1] = null;
		toolCursors[2] = null;
		toolCursors[3] = null;
		toolCursors[4] = null;
		toolCursors[5] = null;
		toolCursors[6] = null;
		toolCursors[7] = null;
		toolCursors[8] = null;

		altToolCursors[0] = null;
		altToolCursors[1] = null;
		altToolCursors[2] = null;
		altToolCursors[3] = null;
		altToolCursors[4] = null;
		altToolCursors[5] = null;
		altToolCursors[6] = null;
		altToolCursors[7] = null;
		altToolCursors[8] = null;
		ImageCache.clearCache();
		ImageCache.clearTables();
	}

	/**
	 * Decrements the chosen item's count only when the inventory dialog has a focused item. At
	 * zero, the entry is removed from both the dialog and the vector and the inventory is
	 * reopened; otherwise the count label is updated.
	 */
	private void consumeItem() {
		CommandMenuItem item;

		item = (CommandMenuItem) inventoryList.getFocused(true);
		if (item != null) {
			selectedItem.count--;
			if (selectedItem.count == 0) {
				inventoryList.remove(item);
				inventory.removeElement(selectedItem);
				openInventory();

			} else
				item.text = "" + selectedItem.count;
		}
	}

	/**
	 * On success, the new plot takes index tileCount (the post-increment returns the old count)
	 * and is marked owned, so it is drawn and selectable at once.
	 */
	public final void addPurchasedPlot(int plotId) {
		closeDialog();
		// A plotId of 0 means the server refused the purchase.
		if (plotId != 0) {
			final Plot plot = new Plot();
			// The count is read before it is increased: with 12 plots, the new plot gets index 12
			// and tileCount becomes 13.
			int i = session.farm.tileCount++;
			session.farm.addPlot(plot);
			plot.init();
			plot.plotId = plotId;
			clearMarks();
			session.farm.owned[i] = true;
		} else {
			Dialogs.showMessage(Strings
					.get("transactionFailed"));
		}
	}

	/**
	 * Keeps the offered price and level on the home board and opens a confirmation dialog whose
	 * buy command (1000) carries the dialog as its data.
	 */
	public final void showLandPurchase(int amount, int level) {
		closeDialog();
		session.homeBoard.price = amount;
		session.homeBoard.levelRequire = level;

		Dialog dialog;

		dialog = new ConfirmDialog(Strings.get("landPurchase") + "\n"
				+ Strings.get("ricePrice") + ": "
				+ session.homeBoard.price + "\n"
				+ Strings.get("levelRequire") + ": "
				+ session.homeBoard.levelRequire, null, null, null,
				0);

		Command confirmCommand;

		confirmCommand = new Command(1000,
				Strings.get("buy"), this);
		confirmCommand.data = dialog;
		dialog.confirmCommand = confirmCommand;

		dialog.setVisible(true);
	}

	public final void update() {
		Plot plot;

		super.update();

		now = System.currentTimeMillis();
		// Marks expire after 5000 ms even if no reply has arrived, which unlocks the tile for
		// actOnTile.
		for (int i = marked.length; --i >= 0;) {
			if (marked[i] && (now - markedTimes[i]) > 5000) {
				marked[i] = false;
			}
		}
		statusBar.setTime(now);

		if ((now - lastFrameTime) > 100L) {
			animFrame++;

			animFrame = animFrame % 6;
			lastFrameTime = now;
		}

		// queued actions are sent two seconds after the first one
		if ((now - batchStartTime) >= 2000 && !pendingActions.isEmpty()) {
			// The whole batch goes at once, and the vector is emptied, so the next queued action
			// starts a new two-second window.
			ActionSender.sendPending(pendingActions);
			pendingActions.removeAllElements();
		}
		if (flashTimer > 0)
			flashTimer--;

		if (null != session.farm) {
			// Only owned plots with time left are ticked; a plot showing 0:01 is held there and
			// not ticked further.
			for (int n = 0; n < session.farm.tileCount; n++) {
				if (session.farm.owned[n]) {
					plot = session.farm.plotAt(n);
					if (plot.timeLeft == 0)
						continue;

					if (plot.hours == 0 && plot.minutes == 1) {
						continue;
					}

					plot.tick();
				}
			}
		}

		if (inventoryList != null) {
			final int count = inventoryList.size();
			if (count > 0) {
				// Icons are filled in lazily, one lookup per item still without an icon; the
				// dialog index is used to read the inventory vector.
				for (int i = count; --i >= 0;) {
					final int id = ((Friend) inventory.elementAt(i)).id;
					CommandMenuItem item = (CommandMenuItem) inventoryList
							.get(i);
					if (null != item.icon)
						continue;
					final Image image = ImageCache.loadIcon(id);
					// An image with a width of 10 or a height of 10 is not set, so the item is
					// tried again on the next update.
					if (image.getWidth() != 10 && image.getHeight() != 10) {
						item.setIcon(image);
					}
				}
			}

		}
	}

	private boolean hasPreviousPage() {
		if (pageIndex > 0)
			return true;
		return false;
	}

	/**
	 * There are at most three pages. The next page exists when tileCount is at least the end of
	 * this page: with 16 tiles and pageSize 16, page 0 has a next page holding only the land offer
	 * slot.
	 */
	private boolean hasNextPage() {
		if (pageIndex >= 2)
			return false;
		else {
			int i = firstTileIndex();
			if (session.farm.tileCount >= i + session.farm.pageSize)
				return true;
		}
		return false;
	}

	/**
	 * A timeLeft of 0 counts as ready; otherwise the remaining seconds are divided by 60 with
	 * truncation. With timeLeft 90 and 40 s elapsed, (90 - 40) / 60 = 0, so the plot is ready.
	 */
	private boolean isReady(Plot plot) {
		if (plot.timeLeft == 0)
			return true;

		final long minutes = (plot.timeLeft - ((System.currentTimeMillis() - plot.startTime) / 1000)) / 60;

		if (minutes <= 0)
			return true;

		return false;
	}

	public final void clearMarks() {
		for (int x = 0; x < marked.length; x++)
			marked[x] = false;
	}

	/**
	 * Marks the tile and adds the action to the batch; only the first action in an empty batch
	 * starts the two-second timer.
	 */
	private void queueAction(int tileIndex, byte action, int plotId, int itemId) {
		marked[tileIndex] = true;
		markedTimes[tileIndex] = System.currentTimeMillis();
		if (pendingActions.isEmpty())
			batchStartTime = System.currentTimeMillis();
		pendingActions.addElement(new PendingAction(
				action, plotId, itemId));
	}

	private boolean isHomeFarm() {
		return session.farm.homeFarm;
	}

	/**
	 * Only the upper bound is checked, against tileCount.
	 */
	private boolean isTileInRange(int tilePos) {
		if (tilePos >= session.farm.tileCount)
			return false;

		return true;
	}

	/**
	 * The cursor slot is kept across the page change; a page-turn effect is put at the front of
	 * backgroundEffects.
	 */
	private void setPage(int page) {
		pageIndex = (byte) page;
		PageView pageTurn;

		pageTurn = new PageView();
		pageTurn.init();

		backgroundEffects.insertElementAt(pageTurn, 0);
	}

	/**
	 * Helper method that allows a bubble to be displayed. With this method, the
	 * bubble can be updated even if it is already being displayed, without
	 * having to wait until it goes away.
	 * 
	 * @param tileIndex
	 *            the index of the tile for which the bubble is displayed
	 * @param text
	 *            the text to be displayed in the bubble
	 */
	private void showBubble(byte tileIndex, String[] text) {
		int firstTileIndex = firstTileIndex();

		// Bubbles for tiles outside the current page are dropped, because the bubble arrays are
		// indexed by page slot.
		if (tileIndex < firstTileIndex)
			return;

		if (tileIndex >= lastTileIndex(firstTileIndex))
			return;

		bubbleTimes[tileIndex - firstTileIndex] = System.currentTimeMillis();
		bubbleTexts[tileIndex - firstTileIndex] = text;
	}

	/**
	 * Displays the specified message in a bubble. If the text exceeds half the
	 * screen's width, the text will be word-wrapped.
	 * <p>
	 * The function used is the showBubble function.
	 * 
	 * @param tileIndex
	 *            the index of the Plot to display the bubble on
	 * @param text
	 *            the text to be placed in the bubble
	 */
	public final void showBubbleText(byte tileIndex, String text) {
		int maxWidth = (Display.width / 2) - 4;
		BitmapFont font;

		font = Event.textFont;
		if (font.stringWidth(text) > maxWidth)
			showBubble(tileIndex, font.wrapText(text, maxWidth));
		else
			showBubble(tileIndex, new String[] { text });
	}

	public final void showInventory(Vector inventory) {
		String[] counts;
		this.inventory = inventory;
		Command command;

		// Each grid cell is labelled with its item count, in inventory order.
		counts = new String[inventory.size()];
		for (int i = 0; i < inventory.size(); i++)
			counts[i] = "" + ((Friend) inventory.elementAt(i)).count;

		final Rect rect = new Rect(5, Display.height - 60 - 20,
				Display.width - 10, 56);

		command = new Command(211, Strings.get("use"),
				this);
		Command selectCommand = new Command(10,
				Strings.get("select"), this);
		// In gift mode the grid's command is select (10), which picks a gift, instead of use
		// (211).
		command = giftMode ? selectCommand : command;
		inventoryList = Dialogs.buildGridDialog(rect, new Dimension(47, 50), counts, command);

		// An empty inventory offers the shop or close instead of an empty grid.
		if (inventory.size() > 0) {
			inventoryList.cancelCommand = cancelCommand;
			inventoryList.setVisible(true);
			inventoryList.show();
		} else {
			Dialogs.showChoice(Strings
					.get("nothingInInventory"), new Command(3, Strings.get("shop"), this),
					new Command(0, Strings.get("close"), this));
		}

	}

	/**
	 * Enters a tool or item state: the panel is removed, the right soft key is cleared, and the
	 * centre key becomes use. In item mode the left key is back (212), which reopens the
	 * inventory; otherwise it is cancel.
	 */
	private void setState(int state) {
		this.state = state;
		menuHost.clear();
		rightCommand = null;

		leftCommand = state == STATE_USE_ITEM ? new Command(
				212, Strings.get("back"), this)
				: cancelCommand;

		centerCommand = (this.state == STATE_VIEW ? null : useCommand);
	}

	/**
	 * Returns to viewing: restores the panel and the exit and menu soft keys, drops the inventory
	 * dialog and leaves gift mode.
	 */
	private void resetState() {
		this.state = STATE_VIEW;
		closeDialog();
		refreshPanel(false);
		inventoryList = null;
		leftCommand = exitCommand;
		rightCommand = menuCommand;

		centerCommand = null;
		giftMode = false;
	}

	public final void handleCommand(Object data) {
		Plot plot;

		// The command arrives as the first element of an Object array.
		Command command = (Command) ((Object[]) data)[0];

		switch (command.commandId) {

		case 1: // exit
			// Leaving the home farm needs confirmation (command 20). Leaving a visited farm sends
			// any queued actions first, then leaves and saves.
			if (isHomeFarm())
				Dialogs.showChoice(Strings.get("confirmExit"),
						new Command(20, Strings
								.get("close"), this), Dialogs.noCommand);
			else {
				ActionSender.sendPending(pendingActions);
				ActionSender.leaveVisitedFarm();
				session.farm.save();
			}
			break;

		case 2: // menu
			Vector menuItems = new Vector();

			// Shop and store appear only on the home farm.
			if (isHomeFarm()) {
				menuItems.addElement(new Command(3, Strings
						.get("shop"), this));
				menuItems.addElement(new Command(4, Strings
								.get("store"), this));
			}
			menuItems.addElement(new Command(9,
					Strings.get("sendGift"), this));
			menuItems.addElement(new Command(5, Strings
					.get("friend"), this));
			menuItems.addElement(new Command(6,
					Strings.get("topPlayer"), this));

			menuItems.addElement(exitCommand);
			showMenu(menuItems, 0);

			break;

		case 3: // shop
			resetState();
			clearFarmPanel(farmPanel);
			new FarmShopScreen((byte) 0).activate(0, true);
			break;

		// Leaving the game switches to the splash screen, releases images and caches, saves the
		// farm and disconnects.
		case 20: // leave the game
			closeDialog();
			new SplashScreen(1).activate(0, false);
			releaseImages();
			ImageCache.releaseImages();
			ImageCache.clearCache();
			ImageCache.clearTables();
			FarmShopScreen.resetLists();
			this.session.farm.save();
			Requests.disconnect(0);
			break;

		case 4: // store
			clearFarmPanel(farmPanel);
			Requests.send(98, new byte[] { 18, 120 });
			Dialogs.close();
			break;

		case 5: // friends
			Dialogs.close();
			Requests.requestFarmFriends(session.homeBoard.id, 0);
			break;

		// giftMode makes the next showInventory build the grid with the select command.
		case 9: // send gift
			ActionSender.requestInventory();
			Dialogs.close();
			giftMode = true;
			break;

		case 6: // top players
			Vector topMenuItems = new Vector();
			topMenuItems.addElement(new Command(7,
					Strings.get("topLevel"), this));
			topMenuItems.addElement(new Command(8, Strings
					.get("topMonmey"), this));
			showMenu(topMenuItems, 0);
			break;

		case 7: // top level
			clearFarmPanel(farmPanel);
			Dialogs.close();
			ActionSender.requestRanking((byte) 90);
			break;
		case 8: // top money
			clearFarmPanel(farmPanel);
			Dialogs.close();
			ActionSender.requestRanking((byte) 91);
			break;

		case 208:
			ActionSender.requestInventory();
			Dialogs.close();
			break;
		case 0: // cancel
			this.resetState();
			break;
		case 1000: // buy land
			closeDialog();
			Dialogs.close();
			Requests.send(99, new byte[] { 1, 93 });
			break;

		case 10: // select gift
			clearFarmPanel(farmPanel);
			pickedItem = null;
			int selectedIndex;

			// The picked item is stored in the static pickedItem before the friend list is
			// requested.
			selectedIndex = inventoryList.getSelectedIndex();
			if (selectedIndex >= 0 && selectedIndex < inventory.size()) {
				pickedItem = (Friend) inventory.elementAt(selectedIndex);
			}

			ActionSender
					.requestFriends(0, FriendListScreen.itemsPerPage);

			Dialogs.close();
			break;

		case 205:
			setState(STATE_STEAL);
			break;

		case 202:
			setState(STATE_INSECTICIDE);
			break;

		case 201:
			setState(STATE_SPADE);
			break;

		case 203:
			setState(STATE_DIG);
			break;

		case 204:
			setState(STATE_CLEAR);
			break;

		case 210:
			actOnTile();
			break;

		case 207:
			setState(STATE_SCISSORS);
			break;

		case 206:
			setState(STATE_FERTILIZER);
			break;

		case 212:
			openInventory();
			break;

		// A selection outside the inventory leaves the state unchanged, but the dialog is closed
		// either way.
		case 211: // use an inventory item
			selectedIndex = inventoryList.getSelectedIndex();
			if (selectedIndex >= 0 && selectedIndex < inventory.size()) {
				this.selectedItem = (Friend) inventory.elementAt(selectedIndex);
				setState(STATE_USE_ITEM);
			}
			closeDialog();
			break;

		default:
			// ids from 3000 on carry the tile index
			if (command.commandId >= 3000) {
				int tileIndex = command.commandId - 3000;

				plot = session.farm.plotAt(tileIndex);

				closeMenu();
				queueAction(tileIndex, (byte) 93, plot.plotId, -1);
			}
		}
	}

	/**
	 * STATE_INVENTORY stops paint from drawing a cursor or info panel while the dialog is open.
	 */
	private void openInventory() {
		this.state = STATE_INVENTORY;
		if (inventoryList.size() <= 0) {
			Dialogs
					.showChoice(Strings
							.get("nothingInInventory"), new Command(3, Strings.get("shop"), this),
							new Command(0, Strings.get("close"), this));
		} else {
			int selectedIndex = inventoryList.getSelectedIndex();

			// With no selection, focus goes to the first item.
			selectedIndex = selectedIndex >= 0 ? selectedIndex : 0;
			inventoryList.get(selectedIndex).focus();

			inventoryList.setVisible(true);
			leftCommand = new Command(0, Strings
					.get("close"), this);

		}
	}

	/**
	 * Static entry that lets other classes queue an action and mark the tile through this screen.
	 */
	static void queueActionFor(FarmScreen farmScreen, int slot, byte action,
			int plotId, int itemId) {
		farmScreen.queueAction(slot, action, plotId, itemId);
	}

	/**
	 * Deselects and resets every button; a null or empty panel is left alone.
	 */
	private static void clearFarmPanel(ItemList panel) {
		if (panel != null && panel.children.length > 0) {
			for (int i = panel.children.length; --i >= 0;) {
				panel.children[i].selected = false;
				panel.children[i].reset();
			}
		}
	}
}
