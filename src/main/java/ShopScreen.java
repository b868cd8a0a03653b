/*
 * Shows one page of shop items as a grid of cards, with the details of the item at selectedIndex
 * drawn above the grid, and runs the purchase flow. show must run before loadItems, because show
 * creates the list that loadItems clears and fills. In loadItems, each card gets command id index
 * + 1000. In handleCommand, a card click checks gender, may ask for confirmation (ids 2 and 3),
 * and then opens the payment panel. The panel offers one command per affordable currency (ids 10
 * to 12). In mode 6 a quantity prompt follows (OK ids 20 to 22); in other modes the purchase is
 * sent at once. Other code pages and selects through the static accessors at the end.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ShopScreen extends GameCanvas implements ActionListener {

    public int shopId;
    /**
     * Static, so one value is shared by every screen; loadItems uses it only to work out
     * pageCount, not to limit how many cards it builds.
     */
    public static int itemsPerPage = 10;
    private Vector items;
    /**
     * itemCount is the size of the Vector given to loadItems (the current page), while totalItems
     * is the count across all pages as reported by the caller.
     */
    private int itemCount = 0;
    private int totalItems = 0;
    private int pageIndex = 0;
    private int pageCount;
    /**
     * Index into items for the item whose details paint draws and whose card gets focus back after
     * a dialog closes; show resets it to 0.
     */
    private int selectedIndex;
    /**
     * Set when a card is clicked and then read by the payment panel, the quantity prompt and the
     * buy request.
     */
    private ShopItem selectedItem;
    private ItemCard[] itemCards;
    private ItemList itemList;
    /**
     * Mode 6 asks for a quantity before buying and hides the gender label in paint; any other
     * value buys without a quantity.
     */
    public int mode = 0;
    private byte previewMode = 0; // nonzero also draws the item picture
    private Image frameImage;
    private Image[] tabImages;
    private Image arrowImage;
    private boolean loaded = false;
    /**
     * Picked by item type in paint: index 1 for type 22, index 3 for type 30 and index 0
     * otherwise, each ending in a space so the expiry text can follow; index 2 replaces the expiry
     * text when expiry is 0 or less.
     */
    private String[] expiryLabels = {
        new StringBuffer().append(Strings.get("shopExpiryDate")).append(" ").toString(),
        new StringBuffer().append(Strings.get("shopDurability")).append(" ").toString(),
        Strings.get("shopForever"),
        new StringBuffer().append(Strings.get("guarantee")).append(" ").toString()
    };
    /**
     * paint uses index 0 for gender 0, index 1 for gender 1 and index 2 for any other value.
     */
    private String[] genderLabels;
    /**
     * Indexed by price type (0 gold, 1 rice, 2 bean), matching prices, payable and affordable;
     * each unit starts with a space so it can follow a number directly.
     */
    private String[] priceUnits;
    private byte focusAfterLoad;
    /**
     * Built once in the constructor and refilled by showPaymentOptions on each purchase.
     */
    private Dialog paymentPanel;
    private long lastBlinkTime;
    /**
     * Alternates between -1 and 1 and is added to the page arrows' x positions, so they shift by 2
     * pixels at each flip.
     */
    private int blinkPhase;
    /**
     * One flag per price type, recomputed by showPaymentOptions before the panel is rebuilt.
     */
    private boolean[] affordable;
    /**
     * Screens wider than 128 pixels leave more room above the grid for the detail text.
     */
    private static int getListTop() { return Display.width > 128 ? 63 : 53; }
    private static int getMarginTop() { return Display.width > 128 ? 16 : 6; }

    /**
     * Takes one page of ShopItem objects plus the total across all pages and rebuilds the grid.
     * pageCount rounds up: 25 items at 10 per page gives 25 / 10 = 2 with remainder 5, so 3 pages;
     * 20 items gives exactly 2.
     */
    public void loadItems(Vector items, int totalItems) {
        this.items = items;
        this.totalItems = totalItems;
        this.pageCount = this.totalItems / itemsPerPage;
        if (this.totalItems % itemsPerPage != 0) {
            this.pageCount++;
        }
        this.itemCount = this.items.size();
        // Old cards are removed first, so the grid holds only the cards for this page.
        this.itemList.removeAll();
        Game.reset();
        // One card per element of items, not per itemsPerPage, so the grid always matches the
        // Vector it was given.
        this.itemCards = new ItemCard[this.itemCount];
        for (int i = 0; i < this.itemCount; i++) {
            this.itemCards[i] = new ItemCard(this);
            ItemCard.setIndex(this.itemCards[i], i);
            this.itemCards[i].setBounds(0, 0, 47, 57);
            this.itemCards[i].padding = 0;
            // Command id is the card index plus 1000, so handleCommand can map a click back to its
            // entry in items.
            this.itemCards[i].command = new Command(i + 1000, Strings.get("buy"), this);
            this.itemList.add(this.itemCards[i]);
        }
        this.itemList.alignment = 0;
        this.itemList.padding = 5;
        this.itemList.spacing = 5;
        this.itemList.enabled = true;
        this.itemList.setLayout(2);
        // Set before focus moves so that paint starts drawing the selected item's details from
        // this point on.
        this.loaded = true;
        // focusAfterLoad 1 starts focus on the last card and -1 on the first; 0 leaves focus
        // alone.
        switch (focusAfterLoad) {
            case 1:
                this.itemList.get(this.itemCount - 1).focus();
                break;
            case -1:
                this.itemList.get(0).focus();
                break;
        }
    }

    /**
     * Must be called before loadItems because it creates the list that loadItems fills. For
     * example, with Display 240 × 320 the list starts at y 63 and is 320 − 20 − 63 − 6 = 231
     * pixels tall, 230 wide.
     */
    public void show(int mode, byte previewMode) {
        Game.reset();
        this.mode = mode;
        this.previewMode = previewMode;
        this.itemList = new ScrollKeyHandler(this);
        this.itemList.setBounds(5, getListTop(), Display.width - 10, Display.height - Theme.titleBarHeight - getListTop() - 6);
        content.add(this.itemList);
        this.selectedIndex = 0;
    }

    /**
     * Image indexes 30, 36 and 19 to 21 are read from /common.dat, which must be opened first. The
     * right soft key gets Close (id 100) and the payment panel's cancel uses id 3, the same id
     * handleCommand uses for a declined confirmation.
     */
    public ShopScreen(int shopId) {
        super(true);
        this.genderLabels = new String[] {
            new StringBuffer().append("(").append(Strings.get("nam")).append(")").toString(),
            new StringBuffer().append("(").append(Strings.get("nu")).append(")").toString(),
            new StringBuffer().append("(").append(Strings.get("nam")).append(",").append(Strings.get("nu")).append(")").toString()
        };
        this.priceUnits = new String[] {
            new StringBuffer().append(" ").append(Strings.get("gold")).toString(),
            new StringBuffer().append(" ").append(Strings.get("rice")).toString(),
            new StringBuffer().append(" ").append(Strings.get("bean")).toString()
        };
        this.focusAfterLoad = 0;
        this.lastBlinkTime = System.currentTimeMillis();
        // Starting at -1 makes updateBlink alternate the phase between -1 and 1.
        this.blinkPhase = -1;
        this.affordable = new boolean[3];
        this.shopId = shopId;
        ImageLoader.open("/common.dat");
        this.frameImage = ImageLoader.loadImage(30);
        this.arrowImage = ImageLoader.loadImage(36);
        this.tabImages = new Image[3];
        this.tabImages[0] = ImageLoader.loadImage(19);
        this.tabImages[1] = ImageLoader.loadImage(20);
        this.tabImages[2] = ImageLoader.loadImage(21);
        this.leftCommand = null;
        this.rightCommand = new Command(100, Strings.get("close"), this);
        this.paymentPanel = new Dialog(0, 0, 150, 120);
        this.paymentPanel.padding = Theme.margin;
        this.paymentPanel.cancelCommand = new Command(3, Strings.get("cancel"), this);
    }

    @Override
    public void updateBlink() {
        super.updateBlink();
        long now;
        // now is assigned inside the test; the phase flips only once more than 200 ms has passed
        // since the last flip.
        if ((now = System.currentTimeMillis()) - this.lastBlinkTime > 200L) {
            this.blinkPhase = -this.blinkPhase;
            this.lastBlinkTime = now;
        }
    }

    @Override
    public void paintArrows() {
        super.paintArrows();
        // Both arrows are centred on the vertical middle of the item list.
        int arrowY = this.itemList.posY + (this.itemList.height >> 1);
        // Arrows appear only with more than one page: the mirrored left arrow when a previous page
        // exists, the right arrow when a next page exists. With phase -1 they sit at x 5 and width
        // − 6; with phase 1 at x 7 and width − 8.
        if (this.pageCount > 1) {
            if (this.pageIndex > 0) {
                Display.graphics.drawRegion(
                    this.arrowImage, 0, 0, 11, 20,
                    Sprite.TRANS_MIRROR,
                    6 + this.blinkPhase, arrowY,
                    Graphics.VCENTER | Graphics.HCENTER
                );
            }
            if (this.pageIndex < this.pageCount - 1) {
                Display.graphics.drawRegion(
                    this.arrowImage, 0, 0, 11, 20,
                    Sprite.TRANS_NONE,
                    Display.width - 7 - this.blinkPhase, arrowY,
                    Graphics.VCENTER | Graphics.HCENTER
                );
            }
        }
    }

    @Override
    public void paint() {
        // Clears everything above the title bar before drawing the details.
        Display.graphics.setColor(Theme.colorWhite);
        Display.graphics.fillRect(0, 0, Display.width, Display.height - Theme.titleBarHeight);
        // Text starts at x 12, y 14; preview mode moves it to x 60 to clear the picture, and on
        // screens 128 pixels or narrower x 50, y 4 is used whatever the preview mode.
        int textX = 12;
        int baseY = 14;
        if (this.previewMode != 0) {
            textX = 60;
        }
        if (Display.width <= 128) {
            textX = 50;
            baseY = 4;
        }
        // Nothing is drawn until loadItems has run and selectedIndex falls inside the current
        // page.
        if (this.loaded && this.items.size() > this.selectedIndex) {
            ShopItem item = (ShopItem) this.items.elementAt(this.selectedIndex);
            Image img = Game.itemImage(this.shopId, item.imageId);
            if (this.previewMode != 0) {
                Display.graphics.drawImage(this.frameImage, 12, getMarginTop(), 0);
                if (img != null) {
                    // Type 22 items are drawn 10 pixels lower inside the frame, on top of each
                    // item's own offset.
                    Display.graphics.drawImage(img, 12 + item.imageOffsetX, getMarginTop() + item.imageOffsetY + (item.type == 22 ? 10 : 0), 0);
                }
            }
            Event.textFont.drawString(Display.graphics, item.name, textX, baseY, Graphics.TOP | Graphics.LEFT);
            int nameWidth = Event.textFont.stringWidth(item.name);
            // Only the gold price is shown here; the other currencies appear only in the payment
            // panel.
            String priceStr = MathUtil.formatPrice((long) item.prices[0]);
            String priceLabel = priceStr + this.priceUnits[0];
            Game.priceFont.drawString(Display.graphics, priceLabel, textX, baseY + 15, Graphics.TOP | Graphics.LEFT);
            String expiryStr = ((item.type == 22) ? this.expiryLabels[1] : (item.type == 30) ? this.expiryLabels[3] : this.expiryLabels[0])
                + ((item.expiry > 0) ? item.expiryText : this.expiryLabels[2]);
            Event.textFont.drawString(Display.graphics, expiryStr, textX, baseY + 30, Graphics.TOP | Graphics.LEFT);
            // The gender label follows the name with a 7-pixel gap, measured with the same font
            // the name was drawn in.
            if (this.mode != 6) {
                Event.textFont.drawString(Display.graphics, (item.gender == 1) ? this.genderLabels[1] : ((item.gender == 0) ? this.genderLabels[0] : this.genderLabels[2]), textX + nameWidth + 7, baseY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * A currency counts as affordable only when the item accepts it and the player's balance
     * covers the price; for example, gold price 500 with 400 gold gives false. If no currency
     * qualifies, the player is only told there is not enough money.
     */
    private void showPaymentOptions() {
        this.affordable[0] = this.selectedItem.payable[0] && Dialogs.player.gold >= this.selectedItem.prices[0];
        this.affordable[1] = this.selectedItem.payable[1] && Dialogs.player.rice >= this.selectedItem.prices[1];
        this.affordable[2] = this.selectedItem.payable[2] && Dialogs.player.bean >= this.selectedItem.prices[2];
        if (this.affordable[0] || this.affordable[1] || this.affordable[2]) {
            // The title label is added first, so index 1 is the first currency row, which takes
            // focus.
            this.paymentPanel.removeAll();
            TextLabel popup = new TextLabel(Strings.get("payment"));
            popup.alignment = Graphics.TOP | Graphics.HCENTER;
            this.paymentPanel.add(popup);
            for (int i = 0; i < 3; i++) {
                if (this.affordable[i]) {
                    CommandMenuItem cmi = new CommandMenuItem();
                    // The gold icon is given a square size equal to its height; rice and bean keep
                    // their own size and use a different alignment.
                    if (i == 0) {
                        cmi.setIcon(Game.goldIcon,
                            new Dimension(Game.goldIcon.getHeight(), Game.goldIcon.getHeight()),
                            true);
                        cmi.imageAlign = 3;
                        cmi.setStyle(4);
                    } else if (i == 1) {
                        cmi.setIcon(Game.riceIcon);
                        cmi.imageAlign = 2;
                    } else {
                        cmi.setIcon(Game.beanIcon);
                        cmi.imageAlign = 2;
                    }
                    cmi.setText(new StringBuffer().append(this.selectedItem.prices[i]).append(this.priceUnits[i]).toString());
                    // Id 10 + price type lets handleCommand tell which currency was picked.
                    cmi.command = new Command(i + 10, Strings.get("buy"), this);
                    this.paymentPanel.add(cmi);
                }
            }
            this.paymentPanel.get(1).focus();
            // Subtraction binds tighter than the shift, so x is (screen width − panel width) / 2;
            // for example (240 − 150) >> 1 = 45. The panel starts just below the screen at y =
            // Display.height.
            this.paymentPanel.setBounds(
                Display.width - this.paymentPanel.width >> 1,
                Display.height,
                this.paymentPanel.width,
                this.paymentPanel.height
            );
            // Target y centres the panel vertically; for example (320 − 120) >> 1 = 100.
            this.paymentPanel.targetY = Display.height - this.paymentPanel.height >> 1;
            this.paymentPanel.setLayout(1);
            this.paymentPanel.enabled = true;
            this.paymentPanel.setVisible(true);
        } else {
            Dialogs.showMessage(Strings.get("notEnoughMoney"));
        }
    }

    @Override
    public void handleCommand(Object event) {
        // The event is an Object[] whose first element is the Command that fired.
        Command command = (Command) ((Object[]) event)[0];
        // Card ids start at 1000, so the index is recovered by subtraction; those ids match no
        // case in the switch below, so they fall to default.
        if (command.commandId >= 1000) {
            int itemIndex = command.commandId - 1000;
            this.selectedItem = (ShopItem) this.items.elementAt(itemIndex);
            // Gender -1 means the item suits anyone; otherwise an item for the other gender needs
            // a Yes (id 2) or Cancel (id 3) confirmation first.
            if (this.selectedItem.gender == Dialogs.player.gender || this.selectedItem.gender == -1) {
                showPaymentOptions();
            } else {
                Command confirmYes = new Command(2, Strings.get("yes"), this);
                Command confirmNo = new Command(3, Strings.get("cancel"), this);
                ConfirmDialog confirm = new ConfirmDialog(Strings.get("buyOtherGender"), null, confirmYes, confirmNo, 0);
                ActionHandler.currentScene.push(confirm);
            }
        }
        switch (command.commandId) {
            // Yes on the gender confirmation: it is popped before the payment panel opens.
            case 2:
                ActionHandler.currentScene.pop();
                showPaymentOptions();
                return;
            // Id 3 comes from the confirmation and the payment panel, id 30 from the quantity
            // prompt; each pops the top scene and returns focus to the card at selectedIndex.
            case 3:
            case 30:
                ActionHandler.currentScene.pop();
                this.itemList.get(this.selectedIndex).focus();
                return;
            // Ids 10 to 12 are the currency rows of the payment panel; mode 6 asks for a quantity
            // first.
            case 10:
                if (this.mode == 6) {
                    askQuantity(0);
                    return;
                }
                buyWithoutQuantity(0);
                return;
            case 11:
                if (this.mode == 6) {
                    askQuantity(1);
                    return;
                }
                buyWithoutQuantity(1);
                return;
            case 12:
                if (this.mode == 6) {
                    askQuantity(2);
                    return;
                }
                buyWithoutQuantity(2);
                return;
            // Ids 20 to 22 are the quantity prompt's OK for each currency; the typed text is read
            // from the current canvas, which is cast to ShopCanvas.
            case 20:
                submitPurchase(0, ((ShopCanvas) GameCanvas.current).input.getText());
                return;
            case 21:
                submitPurchase(1, ((ShopCanvas) GameCanvas.current).input.getText());
                return;
            case 22:
                submitPurchase(2, ((ShopCanvas) GameCanvas.current).input.getText());
                return;
            // Close: resets the game state and leaves this screen.
            case 100:
                Game.reset();
                showScreen(null);
                return;
            default:
                return;
        }
    }

    /**
     * The OK id is priceType + 20 so handleCommand knows the currency. Input starts at 1.
     */
    private void askQuantity(int priceType) {
        // Up to 3 characters allows numbers up to 999; submitPurchase later caps the count at 127.
        ShopCanvas inputScreen = Dialogs.showInput(
            Strings.get("quantity"),
            new Command(priceType + 20, Strings.get("OK"), this),
            new Command(30, Strings.get("cancel"), this),
            1
        );
        inputScreen.input.inputMode = 2;
        inputScreen.input.maxLength = 3;
        inputScreen.input.setText("1");
    }

    /**
     * Empty input sends nothing but still closes. The count is capped at 127, the largest byte.
     * The two pops close the input and the scene beneath it.
     */
    private void submitPurchase(int priceType, String quantityStr) {
        if (quantityStr.length() > 0) {
            // For example, "250" becomes min(250, 127) = 127 and "5" stays 5 before the cast to
            // byte.
            Requests.sendBuy(this.shopId, this.selectedItem.id, (byte) Math.min(Integer.parseInt(quantityStr), 127), (byte) priceType);
        }
        ActionHandler.currentScene.pop();
        ActionHandler.currentScene.pop();
        this.itemList.get(this.selectedIndex).focus();
    }

    private void buyWithoutQuantity(int priceType) {
        // -1 stands in the quantity slot for modes that do not ask for one; only one pop is needed
        // here because no input scene was pushed.
        Requests.sendBuy(this.shopId, this.selectedItem.id, (byte) -1, (byte) priceType);
        ActionHandler.currentScene.pop();
        this.itemList.get(this.selectedIndex).focus();
    }

    // Static accessors for the screen's private state.
    static int selectedIndexOf(ShopScreen screen) {
        return screen.selectedIndex;
    }

    static Vector itemsOf(ShopScreen screen) {
        return screen.items;
    }

    static int totalItemsOf(ShopScreen screen) {
        return screen.totalItems;
    }

    /**
     * Post-increment: returns the old page and then moves forward, so a screen on page 2 gets 2
     * back and is left on page 3; previousPage works the same way going back.
     */
    static int nextPage(ShopScreen screen) {
        return screen.pageIndex++;
    }

    static int pageIndexOf(ShopScreen screen) {
        return screen.pageIndex;
    }

    static int pageCountOf(ShopScreen screen) {
        return screen.pageCount;
    }

    static int setPageIndex(ShopScreen screen, int pageIndex) {
        screen.pageIndex = pageIndex;
        return pageIndex;
    }

    /**
     * Sets loaded to false whatever the argument, and returns false; paint then skips the item
     * details until loadItems sets loaded again.
     */
    static boolean clearLoaded(ShopScreen screen, boolean loaded) {
        screen.loaded = false;
        return false;
    }

    /**
     * Read by the next loadItems call: 1 focuses the last card, -1 the first, 0 neither.
     */
    static byte setFocusAfterLoad(ShopScreen screen, byte focusAfterLoad) {
        screen.focusAfterLoad = focusAfterLoad;
        return focusAfterLoad;
    }

    static int previousPage(ShopScreen screen) {
        return screen.pageIndex--;
    }

    /**
     * Changes which item paint describes and which card gets focus back after a dialog.
     */
    static int setSelectedIndex(ShopScreen screen, int selectedIndex) {
        screen.selectedIndex = selectedIndex;
        return selectedIndex;
    }

    static Image[] tabImagesOf(ShopScreen screen) {
        return screen.tabImages;
    }
}
