/*
 * Runs a room-layout editor on top of the map canvas. Mode 0 is the normal scene, with input and
 * drawing passed to MapCanvas; mode 1 chooses one of the placed items; mode 2 moves the chosen
 * item on a 12-pixel grid. Buttons and soft keys arrive at handleCommand, which changes mode
 * through setMode, while keys and taps reach onKeyEvent and pointerReleased. Those move the
 * selection or the item and call applyPosition, so that checkPlacement marks the spot allowed or
 * blocked. allObjects holds every item given to addItem, roomItems and the scene hold only the
 * placed ones, and closing sends allObjects to the server.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class RoomEditScreen extends MapCanvas {

    /**
     * Command ids matched in handleCommand. Each Command built here carries one of them and uses
     * this screen as its listener.
     */
    private static final int MENU_CLOSE = 385;
    private static final int MENU_SELECT = 320;
    private static final int MENU_CANCEL_PLACEMENT = 321;
    private static final int MENU_CANCEL_MOVE = 322;
    private static final int MENU_ARRANGE = 311;
    private static final int MENU_OK = 310;
    private static final int MENU_OPEN = 301;
    private static final int MENU_GROUND = 302;
    private static final int MENU_PUT_OFF = 312;
    private static final int MENU_REPAIR = 313;
    private static final int MENU_SHOP = 388;
    private static final int MENU_STORE = 389;

    /**
     * Every item passed to addItem, placed or not. indexOfObject searches it by key, and
     * MENU_CLOSE sends all of it as the room layout.
     */
    private Vector allObjects = new Vector();
    /**
     * Placed items only, in selection order. selectedIndex indexes into it, and each entry is also
     * added to the scene through addObject.
     */
    public Vector roomItems = new Vector();
    /**
     * Snapshot filled by saveItemPositions: the placed items, and at the same index a PathPoint
     * holding each one's x and y at snapshot time.
     */
    private Vector savedObjects = new Vector();
    private Vector savedPositions = new Vector();

    /**
     * Index into roomItems of the item held in nearestObject. setMode(1) clamps it to the last
     * entry.
     */
    private int selectedIndex;
    private Command closeCommand = new Command(MENU_CLOSE, Strings.get("close"), this);
    private Command selectItemCommand = new Command(MENU_SELECT, Strings.get("select"), this);
    private Command arrangeCommand = new Command(MENU_ARRANGE, Strings.get("arrange"), this);
    private Command okCommand = new Command(MENU_OK, Strings.get("OK"), this);

    private ActionButton groundButton;
    private ActionButton shopButton;
    private ActionButton storeButton;

    private ActionButton arrangeButton;
    private ActionButton putOffButton;
    private ActionButton repairButton;

    /**
     * 0 is the normal scene, 1 is choosing a placed item and 2 is moving the chosen item. Only
     * setMode writes it.
     */
    private int mode;
    /**
     * Position of nearestObject when mode 2 began; MENU_CANCEL_MOVE restores it.
     */
    private int savedX;
    private int savedY;
    /**
     * Counts taps on the same item in mode 1; the tap made while the count is 1 enters mode 2. It
     * is reset when another item is tapped and in setMode(1).
     */
    private byte tapCount;

    public RoomEditScreen() {
        tapCount = 0;

        // emptyCommand fires MENU_OPEN, which opens the house button menu.
        emptyCommand = new Command(MENU_OPEN, "", this);

        // The icon file is opened before the loadImage calls that read from it.
        ImageLoader.open("/buttonicon.dat");

        Image groundIcon = ImageLoader.loadImage(13);
        Image arrangeIcon = ImageLoader.loadImage(16);
        Image putOffIcon = ImageLoader.loadImage(17);
        Image repairIcon = ImageLoader.loadImage(18);
        Image shopIcon = ImageLoader.loadImage(21);
        Image storeIcon = ImageLoader.loadImage(22);

        this.groundButton = new ActionButton(this, groundIcon, new Command(MENU_GROUND, Strings.get("ground"), this));
        this.shopButton = new ActionButton(this, shopIcon, new Command(MENU_SHOP, Strings.get("shop2"), this));
        this.storeButton = new ActionButton(this, storeIcon, new Command(MENU_STORE, Strings.get("store"), this));

        // Shares arrangeCommand so that placeItemByName can set its data before dispatching it.
        this.arrangeButton = new ActionButton(this, arrangeIcon, this.arrangeCommand);
        this.putOffButton = new ActionButton(this, putOffIcon, new Command(MENU_PUT_OFF, Strings.get("putoff"), this));
        this.repairButton = new ActionButton(this, repairIcon, new Command(MENU_REPAIR, Strings.get("repair"), this));
    }

    /**
     * Leaves mode 2 for mode 1 only when the current spot was not rejected. checkPlacement sets
     * placeState 2 for a blocked spot.
     */
    private void confirmPlacement() {
        if (((RoomItem) this.nearestObject).placeState == 2) {
            Dialogs.showMessage(Strings.get("cantPlaceHere"));
            return;
        }

        // An item with placeState 0 (just selected, not yet checked) passes here, and so does one
        // with placeState 3.
        this.resetMenu();
        this.setMode(1);
    }

    /**
     * The event is an Object[] whose element 0 is the Command that fired.
     */
    public final void handleCommand(Object event) {
        Command item = (Command) ((Object[]) event)[0];

        switch (item.commandId) {
            case MENU_CLOSE:
                // Sends the whole layout, placed and unplaced items alike, with the waiting dialog
                // up, then returns the screen to mode 0.
                this.prepareMenu();
                Dialogs.showWaiting();
                Requests.sendRoomLayout(this.allObjects);
                this.resetMenu();
                this.setMode(0);
                return;

            case MENU_OPEN:
                // A second MENU_OPEN while the menu is already open breaks out of the switch and
                // does nothing.
                if (!this.menuOpen) {
                    this.prepareMenu();
                    ActionHandler.selectedId = Dialogs.player.id;
                    this.menuOpen = true;
                    // Ground, store and shop are offered only when the visited house is the hero's
                    // own; visitors get only the emotion button.
                    if (ActionHandler.visitedHouse == ActionHandler.hero.id) {
                        this.showButtons(new ActionButton[]{this.emotionButton, this.groundButton, this.storeButton, this.shopButton});
                    } else {
                        this.showButtons(new ActionButton[]{this.emotionButton});
                    }
                    this.menuOpen = true;
                    return;
                }
                break;

            case MENU_GROUND:
                this.resetMenu();
                // setMode(1) reads roomItems at selectedIndex, so an empty room shows a prompt
                // instead. Otherwise positions are snapshotted before selection starts.
                if (!this.roomItems.isEmpty()) {
                    this.saveItemPositions();
                    this.setMode(1);
                } else {
                    Dialogs.showMessage(Strings.get("emptyGroundPrompt"));
                }
                return;

            case MENU_PUT_OFF:
                ((RoomItem) this.nearestObject).placed = false;
                this.removeObject(this.nearestObject);
                this.roomItems.removeElement((RoomItem) this.nearestObject);
                // Steps the selection back by one. For example, removing the item at index 0 gives
                // -1, which is clamped to 0.
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }
                // With items left, OK goes through confirmPlacement back into mode 1. With none
                // left, close sends the layout and returns to mode 0, because mode 1 needs an
                // item.
                if (this.roomItems.size() > 0) {
                    this.handleCommand(new Object[]{this.okCommand});
                } else {
                    this.handleCommand(new Object[]{this.closeCommand});
                }
                return;

            case MENU_REPAIR:
                Dialogs.showMessage(Strings.get("comingSoon"));
                return;

            case MENU_OK:
                this.confirmPlacement();
                return;

            case MENU_ARRANGE:
                this.setMode(2);
                // placeItemByName sets data to mark a new placement, and its cancel removes the
                // item. Null means an existing item is being moved, and its cancel restores savedX
                // and savedY.
                if (item.data != null) {
                    this.leftCommand = new Command(MENU_CANCEL_PLACEMENT, Strings.get("cancel"), this);
                } else {
                    this.leftCommand = new Command(MENU_CANCEL_MOVE, Strings.get("cancel"), this);
                }
                // Cleared so that the next arrange from the item menu counts as a move.
                item.data = null;
                return;

            case MENU_CANCEL_PLACEMENT:
                // A cancelled new placement leaves the scene and roomItems and goes back to the
                // store, so the layout sends it unplaced.
                this.removeObject(this.nearestObject);
                ((RoomItem) this.nearestObject).placed = false;
                this.roomItems.removeElement(this.nearestObject);
                this.setMode(0);
                return;

            case MENU_CANCEL_MOVE:
                // savedX and savedY were stored by setMode(2) when the move began.
                this.nearestObject.x = this.savedX;
                this.nearestObject.y = this.savedY;
                // Rebuilds bounds and rechecks the spot at the restored position before going back
                // to mode 1.
                this.applyPosition();
                this.setMode(1);
                return;

            case MENU_SELECT:
                this.prepareMenu();
                this.menuOpen = true;
                this.showButtons(new ActionButton[]{this.arrangeButton, this.putOffButton, this.repairButton});
                // This soft key is labelled cancel but issues MENU_OK, so leaving the item menu
                // goes through the confirmPlacement check.
                this.leftCommand = new Command(MENU_OK, Strings.get("cancel"), this);
                return;

            case MENU_SHOP:
                this.resetMenu();
                Dialogs.openShop(53, 20);
                return;

            case MENU_STORE:
                // While editing, store only runs close, which sends the layout and returns to mode
                // 0. Storage opens only when store is pressed in mode 0.
                if (this.mode != 0) {
                    this.handleCommand(new Object[]{this.closeCommand});
                    return;
                }
                this.resetMenu();
                Dialogs.openPage(Pages.storage);
                return;

            default:
                // Other ids, including the main-menu commands built in showMainMenu, go to
                // MapCanvas.
                super.handleCommand(event);
                return;
        }
    }

    public final void update() {
        switch (this.mode) {
            case 0:
                // Mode 0 leaves all updating to MapCanvas; modes 1 and 2 run their own loop below.
                super.update();
                return;

            case 1:
            case 2:
                int mapWidth = ActionHandler.currentScene.tileMap.width;
                // The view size is the smaller of map and display. For example, a 200-wide map on
                // a 240-wide display gives 200, which centerViewOn halves.
                this.viewWidth = mapWidth < Display.width ? mapWidth : Display.width;

                int mapHeight = ActionHandler.currentScene.tileMap.height;
                this.viewHeight = mapHeight < Display.height ? mapHeight : Display.height;

                long now = System.currentTimeMillis();
                // animFrame cycles through 0 to 4, stepping at most once per 100 ms of wall time.
                if (now - this.lastFrameTime > 100L) {
                    this.animFrame = (this.animFrame + 1) % 5;
                    this.lastFrameTime = now;
                }

                super.tick(now);
                ActionHandler.hero.update(now);
                this.cameraX.update();
                this.cameraY.update();

                // Finished pending effects are removed; the rest are advanced to now.
                for (int i = 0; i < this.pendingEvents.size(); ++i) {
                    ActionEffect event = (ActionEffect) this.pendingEvents.elementAt(i);
                    if (event.finished) {
                        this.pendingEvents.removeElement(event);
                    } else {
                        event.update(now);
                    }
                }

                if (this.menuOverlay != null) {
                    this.menuOverlay.animate();
                }
                if (this.modalOverlay != null) {
                    this.modalOverlay.animate();
                }
                if (this.waitOverlay != null) {
                    this.waitOverlay.animate();
                }

                // The index advances only when nothing was removed, because removeElement shifts
                // the later entries down into the current slot.
                int index = 0;
                while (index < this.effects.size()) {
                    Effect renderable = (Effect) this.effects.elementAt(index);
                    if (renderable != null && renderable.active) {
                        renderable.updateAnimation(System.currentTimeMillis());
                    }
                    if (!renderable.active) {
                        this.effects.removeElement(renderable);
                        continue;
                    }
                    ++index;
                }
                return;

            default:
                return;
        }
    }

    private boolean handleSoftKey(int type, int keyCode) {
        // Key -5 acts only on event type 1 and goes to onSelectKey. Keys -6 and -7 go to the left
        // and right soft-key handlers on type 0 and are consumed on any type.
        if (type == 1 && keyCode == -5) {
            this.onSelectKey(this.getFocusedList());
            return true;
        }

        if (keyCode == -6) {
            if (type == 0) {
                this.onLeftSoftKey(this.getFocusedList());
            }
            return true;
        }

        if (keyCode == -7) {
            if (type == 0) {
                this.onRightSoftKey(this.getFocusedList());
            }
            return true;
        }

        // Any other key is offered to the focused list, if one is shown.
        ItemList menu = this.getFocusedList();
        if (menu != null) {
            return menu.handleKey(type, keyCode);
        }

        return false;
    }

    public final void tick(long now) {
        super.tick(now);
    }

    /**
     * Mode 1 arrows change the selection. Mode 2 arrows move the item. Key releases (type
     * not 0) are ignored in both modes.
     */
    public final boolean onKeyEvent(int type, int keyCode) {
        switch (this.mode) {
            case 0:
                // Mode 0 uses MapCanvas key handling unchanged.
                return super.onKeyEvent(type, keyCode);

            case 1:
                if (this.handleSoftKey(type, keyCode)) {
                    return true;
                }
                // On a press, -3 or -1 steps to the previous item and -4 or -2 to the next,
                // wrapping at both ends.
                if (type == 0) {
                    switch (keyCode) {
                        case -3:
                        case -1:
                            this.selectPreviousItem();
                            return true;

                        case -4:
                        case -2:
                            this.selectNextItem();
                            return true;
                    }
                }
                // Keys not handled here go through the shared handling below

            case 2:
                if (this.handleSoftKey(type, keyCode)) {
                    return true;
                }
                if (type != 0) {
                    break;
                }

                // Each press moves the item by one 12-pixel grid step, clamped to x in 0..map
                // width and y in 12..map height. applyPosition then recentres the view and
                // rechecks the spot.
                switch (keyCode) {
                    case -3:
                        this.nearestObject.x -= 12;
                        if (this.nearestObject.x < 0) {
                            this.nearestObject.x = 0;
                        }
                        this.applyPosition();
                        return true;

                    case -4:
                        this.nearestObject.x += 12;
                        if (this.nearestObject.x > this.tileMap.width) {
                            this.nearestObject.x = this.tileMap.width;
                        }
                        this.applyPosition();
                        return true;

                    case -1:
                        this.nearestObject.y -= 12;
                        if (this.nearestObject.y < 12) {
                            this.nearestObject.y = 12;
                        }
                        this.applyPosition();
                        return true;

                    case -2:
                        this.nearestObject.y += 12;
                        if (this.nearestObject.y > this.tileMap.height) {
                            this.nearestObject.y = this.tileMap.height;
                        }
                        this.applyPosition();
                        return true;
                }
                break;

            default:
                return false;
        }

        return false;
    }

    /**
     * Sets placeState 3 when the item's bounds touch no actor, no other collidable object, and
     * only free tiles. Otherwise it sets 2, which confirmPlacement refuses.
     */
    private void checkPlacement() {
        // Actors are checked first, then other collidable objects except the item itself, then
        // tiles; the first overlap ends the search.
        RoomItem item = (RoomItem) this.nearestObject;
        Rect hitBox = item.bounds;
        int index = 0;
        boolean canPlace;

        while (true) {
            if (index >= this.actors.size()) {
                canPlace = true;
                for (int j = 0; j < this.objects.size(); ++j) {
                    Sprite sprite = (Sprite) this.objects.elementAt(j);
                    Rect spriteBox = sprite.bounds;
                    if (spriteBox.intersects(hitBox) && sprite.collidable && sprite != this.nearestObject) {
                        canPlace = false;
                        break;
                    }
                }
                if (canPlace) {
                    // The tile check runs only when no sprite overlaps.
                    canPlace = this.tileMap.isFree(hitBox, (byte) 0);
                }
                break;
            }

            Rect actorBox = this.actors.get(index).bounds;
            if (actorBox.intersects(hitBox)) {
                canPlace = false;
                break;
            }
            ++index;
        }

        if (canPlace) {
            item.placeState = 3;
        } else {
            ((RoomItem) this.nearestObject).placeState = 2;
        }
    }

    /**
     * bounds must be rebuilt from position plus x/y before checkPlacement, because every collision
     * test there reads bounds.
     */
    private void applyPosition() {
        this.centerViewOn(this.nearestObject.x, this.nearestObject.y);
        // bounds is the position offset plus the item coordinates. For example, position.x -6 with
        // x 48 gives bounds.x 42.
        this.nearestObject.bounds.x = this.nearestObject.position.x + this.nearestObject.x;
        this.nearestObject.bounds.y = this.nearestObject.position.y + this.nearestObject.y;
        this.nearestObject.bounds.size.width = this.nearestObject.position.size.width;
        this.nearestObject.bounds.size.height = this.nearestObject.position.size.height;
        this.checkPlacement();
    }

    public final void pointerPressed(int x, int y) {
        // In modes 1 and 2, presses on the map are ignored and only presses in the bottom header
        // strip reach MapCanvas, so map taps are handled on release.
        if ((this.mode != 1 && this.mode != 2) || y > Display.height - Theme.headerHeight) {
            super.pointerPressed(x, y);
        }
    }

    public final void pointerReleased(int x, int y) {
        // Touch state is cleared on every release, whichever branch follows.
        this.touchX = -1000;
        this.touchY = -1000;
        this.dragging = false;

        // A release on the bottom strip, or while a menu or modal overlay is up, goes to MapCanvas
        // and resets tapCount.
        if (y > Display.height - Theme.headerHeight || this.activeMenu != null || this.modalOverlay != null) {
            this.tapCount = 0;
            super.pointerReleased(x, y);
            return;
        }

        int objectCount;
        switch (this.mode) {
            case 1:
                // Mode 1 tests each placed item against the tap in screen coordinates, using the
                // camera offsets; the first hit wins.
                objectCount = this.roomItems.size();
                if (this.roomItems != null || objectCount != 0) {
                    for (int index = 0; index < objectCount; ++index) {
                        Sprite sprite = (Sprite) this.roomItems.elementAt(index);
                        if (sprite.hitTest(x, y, this.cameraX.offset, this.cameraY.offset)) {
                            System.out.println("da touch vao object.....");
                            if (index != this.selectedIndex) {
                                this.tapCount = 0;
                            }

                            this.selectedIndex = index;
                            this.nearestObject = sprite;
                            ((RoomItem) this.nearestObject).placeState = 0;
                            this.centerViewOn(this.nearestObject.x, this.nearestObject.y);

                            // A second tap on the same item starts moving it; a first tap only
                            // selects it and centres the view.
                            if (this.tapCount == 1) {
                                this.setMode(2);
                            }

                            ++this.tapCount;
                            return;
                        }
                    }
                }
                // A tap that hits no item does nothing.
                return;

            case 2:
                // Tapping the moving item itself confirms the spot through confirmPlacement.
                if (this.nearestObject.hitTest(x, y, this.cameraX.offset, this.cameraY.offset)) {
                    this.confirmPlacement();
                    this.tapCount = 0;
                    return;
                }

                // A tap anywhere else moves the item toward the tap, rounding the distance to the
                // nearest 12-pixel step. For example, with item x 48 and world tap x 75 the offset
                // is 27, which is 2 steps with remainder 3, so x becomes 72. A tap at x 80 gives
                // offset 32 with remainder 8 > 6, so x becomes 84.
                int offsetX = Math.abs(x + this.cameraX.offset - this.nearestObject.x);
                int snapX = offsetX / 12;
                int offsetY = Math.abs(y + this.cameraY.offset - this.nearestObject.y);
                int snapY = offsetY / 12;

                if (x + this.cameraX.offset > this.nearestObject.x) {
                    this.nearestObject.x += 12 * (snapX + (offsetX % 12 > 6 ? 1 : 0));
                } else {
                    this.nearestObject.x -= 12 * (snapX + (offsetX % 12 > 6 ? 1 : 0));
                }

                if (y + this.cameraY.offset > this.nearestObject.y) {
                    this.nearestObject.y += 12 * (snapY + (offsetY % 12 > 6 ? 1 : 0));
                } else {
                    this.nearestObject.y -= 12 * (snapY + (offsetY % 12 > 6 ? 1 : 0));
                }

                // Clamped as for the arrow keys: x to 0..map width and y to 12..map height.
                if (this.nearestObject.x > this.tileMap.width) {
                    this.nearestObject.x = this.tileMap.width;
                } else if (this.nearestObject.x < 0) {
                    this.nearestObject.x = 0;
                }

                if (this.nearestObject.y > this.tileMap.height) {
                    this.nearestObject.y = this.tileMap.height;
                } else if (this.nearestObject.y < 12) {
                    this.nearestObject.y = 12;
                }

                this.applyPosition();
                return;

            default:
                // Taps in mode 0 go to MapCanvas.
                super.pointerReleased(x, y);
                return;
        }
    }

    private void selectNextItem() {
        // Wraps forward; for example, with 3 items, index 2 goes to 0.
        this.selectedIndex = (this.selectedIndex + 1) % this.roomItems.size();
        this.nearestObject = (Sprite) this.roomItems.elementAt(this.selectedIndex);
        ((RoomItem) this.nearestObject).placeState = 0;
        this.centerViewOn(this.nearestObject.x, this.nearestObject.y);
    }

    private void selectPreviousItem() {
        --this.selectedIndex;
        if (this.selectedIndex < 0) {
            // Wraps from the first item to the last.
            this.selectedIndex = this.roomItems.size() - 1;
        }
        this.nearestObject = (Sprite) this.roomItems.elementAt(this.selectedIndex);
        ((RoomItem) this.nearestObject).placeState = 0;
        this.centerViewOn(this.nearestObject.x, this.nearestObject.y);
    }

    public final void paint() {
        // All three modes draw through MapCanvas; any other mode value draws nothing.
        switch (this.mode) {
            case 0:
                super.paint();
                return;

            case 1:
                super.paint();
                return;

            case 2:
                super.paint();
                return;

            default:
                return;
        }
    }

    /**
     * Only layer-0 items block. A point blocks when it lies inside bounds, edge pixels included;
     * for example, x 24 with width 12 covers 24 to 35.
     */
    protected final boolean isBlocked(int x, int y) {
        for (int index = 0; index < this.roomItems.size(); ++index) {
            Sprite sprite = (Sprite) this.roomItems.elementAt(index);
            if (((RoomItem) sprite).layer != 0) {
                continue;
            }

            Rect bounds = sprite.bounds;
            if (bounds.x <= x && bounds.y <= y
                    && bounds.x + bounds.size.width - 1 >= x
                    && bounds.y + bounds.size.height - 1 >= y) {
                return true;
            }
        }
        return false;
    }

    protected final void showMainMenu() {
        Vector menuItems = new Vector();
        menuItems.addElement(Dialogs.profileCommand);
        menuItems.addElement(Dialogs.friendsCommand);
        menuItems.addElement(Dialogs.inboxCommand);
        menuItems.addElement(Dialogs.helpCommand);
        // These commands use this screen as listener and reach MapCanvas through the default case
        // of handleCommand.
        menuItems.addElement(new Command(15, Strings.get("setting"), this));
        menuItems.addElement(new Command(0, Strings.get("logout"), this));
        menuItems.addElement(new Command(10000, Strings.get("exit"), this));
        this.showMenu(menuItems, 0);
    }

    /**
     * Linear search of allObjects by key, returning the first match or -1.
     */
    public final int indexOfObject(String key) {
        int size = this.allObjects.size();
        for (int index = 0; index < size; ++index) {
            if (((RoomItem) this.allObjects.elementAt(index)).key.equals(key)) {
                return index;
            }
        }
        return -1;
    }

    public final void addItem(RoomItem item) {
        this.allObjects.addElement(item);
        // Snaps down to the 12-pixel grid by integer division; for example, 37 becomes 36.
        item.x = item.x / 12 * 12;
        item.y = item.y / 12 * 12;
        // Only placed items enter the scene and roomItems; unplaced ones stay only in allObjects.
        if (item.placed) {
            this.addObject(item);
            this.roomItems.addElement(item);
        }
    }

    public final void placeItemByName(String name) {
        this.saveItemPositions();

        // name must match a key in allObjects, because an index of -1 would make elementAt throw.
        int index = this.indexOfObject(name);
        RoomItem item = (RoomItem) this.allObjects.elementAt(index);

        // The item starts at the hero's position, snapped to the grid.
        item.x = ActionHandler.hero.x / 12 * 12;
        item.y = ActionHandler.hero.y / 12 * 12;
        item.placed = true;

        this.nearestObject = item;
        // The item becomes the last entry of roomItems, so selectedIndex points to it once it is
        // added.
        this.selectedIndex = this.roomItems.size();
        this.addObject(item);
        this.roomItems.addElement(item);

        // Non-null data makes MENU_ARRANGE install the cancel that removes a new placement.
        this.arrangeCommand.data = new Byte((byte) 1);
        this.handleCommand(new Object[]{this.arrangeCommand});
        // setMode(2) checked the spot using the item's old bounds. applyPosition rebuilds them at
        // the new position and checks again.
        this.applyPosition();
    }

    private void saveItemPositions() {
        // New vectors are created each time, so a snapshot never mixes with an earlier one.
        this.savedObjects = new Vector();
        this.savedPositions = new Vector();

        for (int index = 0; index < this.roomItems.size(); ++index) {
            RoomItem item = (RoomItem) this.roomItems.elementAt(index);
            this.savedObjects.addElement(item);

            PathPoint position = new PathPoint();
            position.x = item.x;
            position.y = item.y;
            this.savedPositions.addElement(position);
        }
    }

    private void setMode(int newMode) {
        this.mode = newMode;

        switch (newMode) {
            case 0:
                // The scene's usual soft keys, as MapCanvas sets them: menu left, info right.
                this.leftCommand = new Command(100, Strings.get("menu"), this);
                // With pointer input, the right key is a new command whose label becomes the info
                // text. Otherwise the shared info command is used with a shortened label.
                if (Display.canvas.hasPointerEvents()) {
                    this.rightCommand = new Command(200, this.shortLabel(Strings.get("message")), this);
                    this.rightCommand.label = Strings.get("info");
                } else {
                    this.rightCommand = Dialogs.infoMenuCommand;
                    this.rightCommand.label = this.shortLabel(Strings.get("info"));
                }
                return;

            case 1:
                // Every placed item loses its placement mark on returning to selection.
                for (int index = 0; index < this.roomItems.size(); ++index) {
                    ((RoomItem) this.roomItems.elementAt(index)).placeState = 0;
                }
                this.nearestActor = null;
                this.tapCount = 0;
                // Clamps after removals. With an empty roomItems this gives -1 and elementAt
                // throws, so callers check for items first.
                if (this.selectedIndex > this.roomItems.size() - 1) {
                    this.selectedIndex = this.roomItems.size() - 1;
                }
                this.nearestObject = (Sprite) this.roomItems.elementAt(this.selectedIndex);
                this.leftCommand = this.closeCommand;
                this.rightCommand = this.selectItemCommand;
                this.centerViewOn(this.nearestObject.x, this.nearestObject.y);
                return;

            case 2:
                // The start position is kept for MENU_CANCEL_MOVE.
                this.savedX = this.nearestObject.x;
                this.savedY = this.nearestObject.y;
                this.checkPlacement();
                this.centerViewOn(this.nearestObject.x, this.nearestObject.y);
                this.resetMenu();
                this.rightCommand = this.okCommand;
                return;

            default:
                return;
        }
    }

    private void centerViewOn(int x, int y) {
        // Aims the camera so that (x, y) sits in the middle of the view, then clampScroll limits
        // each axis. For example, view width 240 and x 300 give a target of 180 before clamping.
        int targetX = x - (this.viewWidth >> 1);
        int targetY = y - (this.viewHeight >> 1);
        int clampedX = this.clampScroll(targetX, true);
        int clampedY = this.clampScroll(targetY, false);
        this.cameraX.target = clampedX;
        this.cameraY.target = clampedY;
    }
}
