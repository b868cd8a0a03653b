/*
 * Runs the map scene: each frame, update() reads held keys or a touch drag, moves the hero over
 * walkable ground, steers two camera axes, picks the closest actor and an overlapping object to
 * set the centre soft key, records the walked path and sends it in pieces, then advances actors,
 * objects and queued action effects. paint() then draws the ground, tiles and sprites merged by
 * depth, timed screen effects and a status HUD. Commands from soft keys and the action-button row
 * all come back to handleCommand, which opens button rows, sends requests or switches screens.
 * Removing sprites and sorting them both lock on the sprites vector.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each Command built here names this canvas as its listener, so presses on soft keys and buttons
 * come back to handleCommand.
 */
public class MapCanvas extends GameCanvas
  implements ActionListener
{
  /**
   * paint merges these tiles with sprites by comparing tiles[i][2] with sprite y, so drawing
   * follows depth when tiles are listed in that order. clearScene sets this to null, and paint,
   * update, moveHero and clampScroll all read it.
   */
  public SceneConfig tileMap;
  public ActorList actors = new ActorList();
  /**
   * ActionEffect animations queued by requestAction and onInteraction; update advances each one
   * and removes the finished ones.
   */
  protected Vector pendingEvents = new Vector();

  /**
   * Interactive sprites that are not actors, the chat box among them. Each is also in sprites so
   * it gets drawn, and update checks them for overlap with the hero.
   */
  protected Vector objects = new Vector();
  /**
   * Draw list holding both actors and objects, sorted again by y on every paint.
   */
  private Vector sprites = new Vector();

  /**
   * Recomputed every update: the closest other active actor within 35 pixels of a point 5 pixels
   * ahead of the hero, or null.
   */
  public Building nearestActor = null;
  /**
   * The first active object that has a command and overlaps the hero, or null. This and
   * nearestActor get draw() in paint instead of drawBody().
   */
  public Sprite nearestObject = null;
  /**
   * Visible map size: the screen size, shrunk to the scene size when the scene is smaller than the
   * screen. It is used for culling and for clamping the camera.
   */
  public int viewWidth;
  public int viewHeight;
  /**
   * Scroll per axis: updateCamera sets target, the axis update() moves offset, and paint draws
   * with offset. clearScene sets both axes to null.
   */
  public CameraAxis cameraX = new CameraAxis();

  public CameraAxis cameraY = new CameraAxis();

  /**
   * Sent with every path; the value 1 also turns on the sparkle animation in paint.
   */
  public int mapId;

  /**
   * Held state per direction. moveHero treats index 0..3 as up, down, left, right; onKeyEvent sets
   * the flags and clearKeys clears them.
   */
  private boolean[] keyPressed = new boolean[4];
  /**
   * True while a touch drag is at least 10 pixels from the press point; dragDirection then steers
   * like a held key.
   */
  public boolean dragging = false;

  private int dragDirection;
  /**
   * Points the hero passed since startPathRecording, with middle points on straight runs removed;
   * flushPath sends them.
   */
  private Vector walkPath = new Vector();
  private boolean recordingPath = false;
  /**
   * Centre command (id 1) used when both an actor and an object are near, so the player can choose
   * between them.
   */
  private Command selectCommand;

  /**
   * Moves animFrame through 0..4 at most once per 100 ms; animFrame picks a 14-pixel cell of the
   * spinner strip drawn at the top left.
   */
  protected long lastFrameTime;

  protected int animFrame = 0;
  private Command chatCommand;
  private Rect viewRect;
  /**
   * Centre command when nothing is near; its id 2 opens the hero's own button row.
   */
  protected Command emptyCommand;
  protected boolean menuOpen;
  /**
   * Layout for showButtons: each button is 28 pixels wide with this gap between, and the row sits
   * buttonHeight plus 5 pixels above the header-adjusted bottom.
   */
  private int buttonSpacing = 3;
  private int buttonHeight = 27;
  private ActionButton fireworkButton;
  ActionButton emotionButton;
  private ActionButton diaryButton;
  private ActionButton transportButton;
  private ActionButton takeAwayTransportButton;
  private ActionButton cryButton;
  private ActionButton lightingButton;
  private ActionButton smileButton;
  private ActionButton angryButton;
  private ActionButton netpoButton;

  private ActionButton makeFButton;

  private ActionButton actButton;

  private ActionButton friendDiaryButton;

  private ActionButton inviteGoHomeButton;

  private ActionButton infoButton;

  private ActionButton friendlistButton;

  private ActionButton friendButton;
  private ActionButton handshakeButton;
  private ActionButton kissButton;
  private ActionButton fightButton;
  private ActionButton xaKhoiButton;
  /**
   * Floating horizontal list that holds the current button row; showButtons pushes it onto the
   * overlay, and resetMenu and prepareMenu empty it.
   */
  private ItemList actionMenu;
  /**
   * Full-screen effect state set by startEffect. activeEffect 0 means none, 1 and 2 pick the two
   * drawing styles in paint, and the effect ends once effectDuration seconds have passed.
   */
  private long effectStartTime;
  private int activeEffect = 0;

  private int effectDuration;
  private Image effectImage;
  private byte effectFrame;
  public boolean walkEnabled = true;
  /**
   * Time of the last locally shown action animation, checked by requestAction.
   */
  private long lastEventTime;
  /**
   * Font and position of the player name; on screens 128 pixels wide or less the font becomes the
   * small one and the position shifts.
   */
  private BitmapFont nameFont;
  private int nameY;
  private int nameX;
  /**
   * Reused buffer that getBounds fills with four values, compared against the viewport rectangle,
   * so paint allocates nothing per sprite.
   */
  private int[] spriteBounds = new int[4];
  /**
   * Sparkle state for map 1: every 150 ms sparkleFrame cycles 0..8 and sparkleIndex cycles 0..9.
   * Each time sparkleIndex wraps, a random roll may place the overlay at one of sparklePositions.
   */
  private long lastEffectTime;
  private int sparkleFrame;
  private int sparkleIndex;
  private int sparkleX;
  private int sparkleY;
  /**
   * Four map-space spots where the overlay may appear; roll % 4 picks the row.
   */
  private int[][] sparklePositions = { { 623, 34 }, { 694, 34 }, { 664, 43 }, { 735, 43 } };
  private Image sparkleImage;
  private Image sparkleOverlay;
  /**
   * Touch press point. It is parked at -1000 while no finger is down, so the joystick circle and
   * arrow fall off screen.
   */
  int touchX = -1000;
  int touchY = -1000;
  /**
   * Diameter of the joystick circle; its radius of 25 caps the drag distance used to scale speed.
   */
  private int touchDiameter = 50;
  /**
   * Amount taken off the hero's step while dragging: 0 at the full radius, up to the full speed
   * near the centre.
   */
  private int dragOffset = 0;
  private long pathStartTime;

  /**
   * Builds every action button once, each tied to a command id that handleCommand dispatches, then
   * sets the soft keys and the name layout for small screens. Game.loadImages runs before the
   * buttons are made, since they read their icons from Game.
   */
  public MapCanvas()
  {
    super(true);

    this.fullScreen = true;

    this.font = Event.defaultFont;
    Game.loadImages();

    this.emotionButton = new ActionButton(this, Game.emotionIcon, new Command(50, Strings.get("emotion"), this));

    new ActionButton(this, Game.assignIcon, new Command(51, shortLabel(Strings.get("assign")), this));

    this.diaryButton = new ActionButton(this, Game.diaryIcon, new Command(52, Strings.get("diary"), this));
    this.transportButton = new ActionButton(this, Game.transportIcon, new Command(53, shortLabel(Strings.get("transport")), this));

    this.takeAwayTransportButton = new ActionButton(this, Game.takeAwayTransportIcon, new Command(531, Strings.get("takeAwayTransport"), this));
    this.cryButton = new ActionButton(this, Game.cryIcon, new Command(54, Strings.get("cry"), this));
    this.lightingButton = new ActionButton(this, Game.lightingIcon, new Command(55, Strings.get("lighting"), this));
    this.smileButton = new ActionButton(this, Game.smileIcon, new Command(56, Strings.get("smile"), this));
    this.angryButton = new ActionButton(this, Game.angryIcon, new Command(57, Strings.get("angry"), this));
    this.netpoButton = new ActionButton(this, Game.netpoIcon, new Command(75, Strings.get("netpo"), this));

    this.makeFButton = new ActionButton(this, Game.makeFIcon, new Command(58, Strings.get("makeF"), this));

    this.actButton = new ActionButton(this, Game.actIcon, new Command(59, shortLabel(Strings.get("act")), this));

    this.friendDiaryButton = new ActionButton(this, Game.friendDiaryIcon, new Command(60, shortLabel(Strings.get("friendDiary")), this));

    this.inviteGoHomeButton = new ActionButton(this, Game.inviteGoHomeIcon, new Command(62, shortLabel(Strings.get("inviteGoHome")), this));

    this.infoButton = new ActionButton(this, Game.infoIcon, new Command(81, Strings.get("info"), this));

    this.friendlistButton = new ActionButton(this, Game.friendlistIcon, new Command(82, Strings.get("friendlist"), this));

    this.friendButton = new ActionButton(this, Game.friendIcon, new Command(83, Strings.get("friend"), this));

    this.handshakeButton = new ActionButton(this, Game.handshakeIcon, new Command(63, Strings.get("handshake"), this));
    this.kissButton = new ActionButton(this, Game.kissIcon, new Command(64, Strings.get("kiss"), this));
    this.fightButton = new ActionButton(this, Game.fightIcon, new Command(65, Strings.get("fight"), this));

    this.xaKhoiButton = new ActionButton(this, Game.xaKhoiIcon, new Command(80, Strings.get("xaKhoi"), this));

    this.fireworkButton = new ActionButton(this, Game.fireWorkIcon, new Command(76, Strings.get("fireWork"), this));

    this.actionMenu = new ItemList(0, 0, Display.width, Display.height);

    this.actionMenu.floating = true;
    this.actionMenu.horizontal = true;
    this.viewWidth = Display.width;
    this.viewHeight = Display.height;

    this.selectCommand = new Command(1, Strings.get("select"), this);
    showSoftKeys(true);
    this.leftCommand = new Command(100, Strings.get("menu"), this);
    this.chatCommand = new Command(201, Strings.get("chat"), this);

    // shortLabel only shortens on screens up to 128 pixels wide, so the two branches give
    // different labels only there.
    if (Display.canvas.hasPointerEvents())
    {
      this.rightCommand = new Command(200, shortLabel(Strings.get("info")), this);
      this.rightCommand.label = Strings.get("info");
    } else {
      this.rightCommand = new Command(200, shortLabel(Strings.get("info")), this);

      this.rightCommand.label = shortLabel(Strings.get("info"));
    }

    this.viewRect = new Rect(0, 0, Display.width, Display.height);
    this.emptyCommand = new Command(2, "", this);
    // Extra images are kept in Game and loaded only when absent, so later canvases skip the load.
    if (Game.extraImages == null) {
      Game.loadExtras();
    }
    this.nameY = 2;
    this.nameX = 20;
    this.nameFont = Event.defaultFont;
    if (Display.width <= 128) {
      this.nameFont = Game.getSmallFont();

      this.nameY = 6;
      this.nameX = 18;
    }
  }

  /**
   * Shortens known labels to fit soft keys on screens 128 pixels wide or less. On wider screens
   * the label comes back untouched; on small screens an unmatched label comes back trimmed.
   */
  protected static String shortLabel(String label)
  {
    if (Display.width <= 128) {
      label = label.trim();
      if (label.equals(Strings.get("info"))) return "T.tin";
      if (label.equals(Strings.get("message"))) return "T.nhắn";
      if (label.equals("Phương tiện")) return "P.tiện";
      if (label.equals("Hành động")) return "H.động";
      if (label.equals("Mời về nhà")) return "Mời về";
      if (label.equals("Nhật ký bạn")) return "Nhật ký";
    }
    return label;
  }

  /**
   * Releases every held direction and resets dragOffset, so the hero stops. It runs on pointer
   * release, activation, hide and before an auto-triggered command.
   */
  public final void clearKeys() {
    for (int i = 0; i < this.keyPressed.length; i++) {
      this.keyPressed[i] = false;
    }
    this.dragOffset = 0;
  }

  /**
   * Sends the text, shows it over the hero at once, and closes any open button row.
   */
  public final void sendChat(String text) {
    Requests.sendChat(text);
    ActionHandler.hero.say(text);
    resetMenu();
  }

  public final boolean handleKey(int code)
  {
    // The '#' key starts a fight (5), or action 50 when the hero is on a vehicle. It
    // does nothing if no actor is near or the actor is on a vehicle, and it consumes the key
    // either way.
    if (code == Canvas.KEY_POUND) {
      if (this.nearestActor == null) return true;
      if (this.nearestActor.transportState == 1) return true;

      if (ActionHandler.hero.transportState == 1)
        this.requestAction(50);
      else {
        this.requestAction(5);
      }

      return true;
    }

    return super.handleKey(code);
  }

  /**
   * The base class gets the key first. Otherwise type 0 marks the direction held and any other
   * type releases it, and the key is always reported as consumed.
   */
  public boolean onKeyEvent(int type, int code) {
    if (super.onKeyEvent(type, code)) {
      return true;
    }
    switch (code) {
    case -1:
      this.keyPressed[0] = (type == 0);
      break;
    case -2:
      this.keyPressed[1] = (type == 0);
      break;
    case -3:
      this.keyPressed[2] = (type == 0);
      break;
    case -4:
      this.keyPressed[3] = (type == 0);
    }

    return true;
  }

  /**
   * Sends an interaction with the nearest actor unless no actor is near or either side is busy,
   * then queues the local ActionEffect for it.
   */
  private void requestAction(int actionId)
  {
    // Any open button row closes first, even when the request is then dropped.
    resetMenu();
    if (this.nearestActor == null) return;
    if (ActionHandler.hero.busy) return;
    if (this.nearestActor.busy) return;
    Requests.sendAction(this.nearestActor.id, actionId);

    // local animation is shown at most once every 30 seconds
    long now = System.currentTimeMillis();
    if (now - this.lastEventTime < 30000L) return;
    this.lastEventTime = now;

    ActionEffect evt = new ActionEffect(this, this, (byte)actionId, ActionHandler.hero, this.nearestActor);
    // For actions 50 and up, no local event is queued when the hero's status is nonzero and its
    // fourth unpacked field is negative; the request itself has already gone out.
    if (actionId >= 50) {
      int[] statusFields = Rect.unpack(ActionHandler.hero.status);
      if ((statusFields[3] < 0) && (ActionHandler.hero.status != 0)) return;
    }
    // In a fight the hero's power moves by the opponent's absolute power: hero 10 against 30
    // becomes -20, hero 30 against 10 becomes 40, and equal powers mark a draw.
    if (actionId == 5) {
      if (ActionHandler.hero.power < this.nearestActor.power)
        ActionHandler.hero.power -= Math.abs(this.nearestActor.power);
      else if (ActionHandler.hero.power > this.nearestActor.power)
        ActionHandler.hero.power += Math.abs(this.nearestActor.power);
      else {
        evt.isDraw = true;
      }
    }
    this.pendingEvents.addElement(evt);
  }

  private void drawTile(int tileIndex, Rect viewRect, int scrollX, int scrollY)
  {
    // tileEntry holds the image index, anchor x, anchor y and a vertical offset; tileSizes gives
    // the width and height for each image index.
    short[] tileEntry = this.tileMap.tiles[tileIndex];
    int[] tileSize = this.tileMap.tileSizes[tileEntry[0]];
    // The visibility test rebuilds the tile's box from its anchor: x is centred on tileEntry[1],
    // and the bottom edge sits at tileEntry[2] plus the offset in tileEntry[3]. For a 40x30 tile
    // at (100, 200) with offset 4 and no scroll, the box is x 80..120, y 174..204. The anchor
    // HCENTER | BOTTOM matches that box.
    if (viewRect.intersects(tileEntry[1] - (tileSize[0] >> 1) - scrollX, tileEntry[2] - tileSize[1] + tileEntry[3] - scrollY, tileSize[0], tileSize[1]))
      Display.graphics.drawImage(this.tileMap.tileImages[tileEntry[0]], tileEntry[1] - scrollX, tileEntry[2] + tileEntry[3] - scrollY, Graphics.HCENTER | Graphics.BOTTOM);
  }

  /**
   * Removes the actor from both the actor list and the draw list under the sprites lock, so the
   * removal cannot interleave with the sort in paint.
   */
  public final void removeActor(Building actor)
  {
    synchronized (this.sprites) {
      this.actors.remove(actor);
      this.sprites.removeElement(actor);
    }
  }

  /**
   * The first four entries are shared Dialogs commands; settings (15), logout (0) and exit (10000)
   * come back to handleCommand.
   */
  protected void showMainMenu() { Vector items = new Vector();
    items.addElement(Dialogs.profileCommand);
    items.addElement(Dialogs.friendsCommand);
    items.addElement(Dialogs.inboxCommand);
    items.addElement(Dialogs.helpCommand);

    items.addElement(new Command(15, Strings.get("setting"), this));
    items.addElement(new Command(0, Strings.get("logout"), this));
    items.addElement(new Command(10000, Strings.get("exit"), this));
    showMenu(items, 0);
  }

  /**
   * Draws the ground, then tiles and sprites merged by depth, then map 1's sparkle, the
   * full-screen effect, alert icons, name, spinner, the status panel with experience and energy
   * bars, popups, and last the touch joystick.
   */
  public void paint()
  {
    int scrollX = this.cameraX.offset;
    int scrollY = this.cameraY.offset;
    int tileCount = this.tileMap.tiles.length;
    this.tileMap.paintGround(scrollX, scrollY);


    // sort sprites by depth so that lower ones are drawn on top
    synchronized (this.sprites) {
      // Pairwise exchange sort, quadratic in the sprite count; sprites with equal y keep no set
      // order.
      for (int i = 0; i < this.sprites.size() - 1; i++) {
        for (int j = i + 1; j < this.sprites.size(); j++) {
          Sprite s1 = (Sprite)this.sprites.elementAt(i);
          Sprite s2 = (Sprite)this.sprites.elementAt(j);
          if (s1.y > s2.y) {
            this.sprites.setElementAt(s2, i);
            this.sprites.setElementAt(s1, j);
          }
        }
      }
    }

    int tileIdx = 0;
    int spriteIdx = 0;

    Sprite s = (Sprite)sprites.elementAt(0);

    // interleave map tiles and sprites by their depth
    while ((tileIdx < tileCount) && (spriteIdx < this.sprites.size())) {
      s = (Sprite)this.sprites.elementAt(spriteIdx);
      // A tile whose anchor y is above the sprite's y is drawn first so the sprite covers it. On a
      // tie the sprite goes first and the tile covers it.
      if (this.tileMap.tiles[tileIdx][2] < s.y) {
        drawTile(tileIdx, this.viewRect, scrollX, scrollY);
        tileIdx++;
      } else {
        s.getBounds(this.spriteBounds);
        // Only sprites that overlap the viewport are drawn.
        if (Rect.overlaps(scrollX, scrollY, this.viewWidth, this.viewHeight, this.spriteBounds[0], this.spriteBounds[1], this.spriteBounds[2], this.spriteBounds[3]))
          if ((this.nearestActor == s) || (this.nearestObject == s)) s.draw(scrollX, scrollY); else
            s.drawBody(scrollX, scrollY);
        spriteIdx++;
      }
    }

    // Whichever list runs out first, the rest of the other is drawn in order.
    for (int i = tileIdx; i < tileCount; i++) {
      drawTile(i, this.viewRect, scrollX, scrollY);
    }

    for (int i = spriteIdx; i < this.sprites.size(); i++) {
      s = (Sprite)this.sprites.elementAt(i);
      s.getBounds(this.spriteBounds);
      if (Rect.overlaps(scrollX, scrollY, this.viewWidth, this.viewHeight, this.spriteBounds[0], this.spriteBounds[1], this.spriteBounds[2], this.spriteBounds[3]))
        if ((this.nearestActor == s) || (this.nearestObject == s)) s.draw(scrollX, scrollY); else
          s.drawBody(scrollX, scrollY);
    }
    if (this.mapId == 1) {

      // Loaded on the first map-1 frame; a failed load is ignored and leaves the images null.
      if (this.sparkleImage == null) {
        try {
          this.sparkleImage = ImageLoader.load("/common.dat", 37);
          this.sparkleOverlay = ImageLoader.load("/common.dat", 1);
        }
        catch (Exception localException1)
        {
        }
      }
      long now = System.currentTimeMillis();
      if (now - this.lastEffectTime > 150L) {
        this.sparkleFrame = (++this.sparkleFrame % 9);
        this.sparkleIndex = (++this.sparkleIndex % 10);
        // Once every ten ticks a roll above 75 shows the overlay at position roll % 4 until the
        // next roll; for example, 90 picks position 2. Any other roll sets sparkleY to 0, which
        // hides it.
        if (this.sparkleIndex == 0) {
          int roll = MathUtil.random(100);
          this.sparkleY = 0;
          if (roll > 75) {
            int idx = roll % 4;
            this.sparkleX = this.sparklePositions[idx][0];
            this.sparkleY = this.sparklePositions[idx][1];
          }
        }
        this.lastEffectTime = now;
      }

      // Translating by the scroll lets the sparkle use map coordinates; the opposite translate
      // afterwards restores screen coordinates for the HUD.
      Display.graphics.translate(-scrollX, -scrollY);
      // For frames 0..8, frame / 3 picks one of three 26x47 cells and frame % 3 lifts it 0..2
      // pixels at map x 417, so frame 5 draws cell 1 at y 8.
      Display.graphics.drawRegion(this.sparkleImage, this.sparkleFrame / 3 * 26, 0, 26, 47, 0, 417, 10 - this.sparkleFrame % 3, 0);

      if (this.sparkleY != 0) {
        Display.graphics.drawImage(this.sparkleOverlay, this.sparkleX, this.sparkleY, 0);
      }
      Display.graphics.translate(scrollX, scrollY);
    }

    if (this.activeEffect != 0) {
      // Covers the screen with 24x24 cells. Each cell shows image row (i + effectFrame) % 3, and
      // effectFrame advances every paint, so the pattern repeats every three frames. A 240x320
      // screen gets 11 by 14 cells.
      if (this.activeEffect == 1) {
        int cols = Display.width / 24 + 1;
        int rows = Display.height / 24 + 1;
        for (int i = 0; i < cols * rows; i++) {
          int row = i / cols;
          int col = i % cols;
          int tile = (i + this.effectFrame) % 3;
          Display.graphics.drawRegion(this.effectImage, 0, tile * 24, 24, 24, 0, col * 24, row * 24, 0);
        }
        this.effectFrame = ((byte)((this.effectFrame + 1) % 3));
      }
      if (this.activeEffect == 2) {
        // Repeats the image on a grid 24 wide and 72 high that moves down one pixel per frame as
        // effectFrame runs 0..71, offset by the camera scroll. Starting at effectFrame - 72 puts
        // one extra row above the screen, so no gap shows at the top.
        int rows = Display.height / 72 + 2;
        int cols = Display.width / 24 + 2;
        for (int row = 0; row < rows; row++) {
          for (int col = 0; col < cols; col++) {
            Display.graphics.drawImage(this.effectImage, col * 24 - this.cameraX.offset % 24 - this.cameraX.offset / 24, this.effectFrame - 72 + row * 72 - this.cameraY.offset % 72 - this.cameraY.offset / 72, 0);
          }

        }

        this.effectFrame = ((byte)(++this.effectFrame % 72));
      }
      // The effect stops on the first paint after effectDuration seconds; a duration of 0 ends it
      // after one frame.
      if (System.currentTimeMillis() - this.effectStartTime >= this.effectDuration * 1000)
        this.activeEffect = 0;
    }
    // Alert icons blink: they are drawn when the frame count modulo 50 is above 10, which is 39 of
    // every 50 frames. Shown icons go left to right with 15 pixels between them.
    if ((InboxScreen.alerts != null) && (Display.frameCount % 50 > 10)) {
      int xPos = 1;
      if (InboxScreen.alerts[0]) {
        Display.graphics.drawImage(Game.firstAlertIcon, xPos, 20, 0);
        xPos += Game.firstAlertIcon.getWidth() + 15;
      }
      if (InboxScreen.alerts[1]) {
        Display.graphics.drawImage(Game.secondAlertIcon, xPos, 20, 0);
        xPos += Game.secondAlertIcon.getWidth() + 15;
      }
      if (InboxScreen.alerts[2]) {
        Display.graphics.drawImage(Game.thirdAlertIcon, xPos, 20, 0);
      }
    }
    this.nameFont.drawString(Display.graphics, Dialogs.player.name, this.nameX, this.nameY, 0);
    Display.graphics.drawRegion(Game.spinnerStrip, this.animFrame * 14, 0, 14, 14, 0, 2, 2, 0);
    Display.graphics.drawImage(Game.statusPanel, Display.width - 62, 1, Graphics.HCENTER | Graphics.TOP);

    Event.defaultFont.drawString(Display.graphics, Dialogs.player.moneyText, Display.width - 62, 4, Graphics.HCENTER | Graphics.TOP);
    // Two 6-pixel bars stacked and centred in the status panel: yPos = (panelHeight - 12) / 2, so
    // a 30-pixel panel gives 9.
    int yPos = Game.statusPanel.getHeight() - 12 >> 1;
    Display.graphics.setColor(13421772);

    Display.graphics.fillRect(Display.width - 48 - 2, yPos, 48, 6);
    Display.graphics.fillRect(Display.width - 48 - 2, yPos + 6, 48, 6);
    int expWidth = 0;
    Display.graphics.setColor(38874);
    // Experience is scaled within minExp..maxExp to 45 pixels, so exp 150 between 100 and 200
    // gives 22. A zero range skips the division and leaves the bar empty.
    if (Dialogs.player.maxExp - Dialogs.player.minExp != 0) expWidth = (Dialogs.player.exp - Dialogs.player.minExp) * 45 / (Dialogs.player.maxExp - Dialogs.player.minExp);
    Display.graphics.fillRect(Display.width - 48, yPos, expWidth, 6);
    Display.graphics.setColor(16754748);
    // Energy fill is energy * 45 / maxEnergy, so 30 of 60 gives 22 pixels.
    Display.graphics.fillRect(Display.width - 48, yPos + 6, Dialogs.player.energy * 45 / Dialogs.player.maxEnergy, 6);
    Display.graphics.setColor(0);
    // A black outline and then an inset light outline frame each bar.
    Display.graphics.drawRect(Display.width - 48 - 2, yPos, 48, 6);
    Display.graphics.drawRect(Display.width - 48 - 2, yPos + 6, 48, 6);
    Display.graphics.setColor(16777215);
    Display.graphics.drawRect(Display.width - 48 - 2 + 1, yPos + 1, 46, 4);
    Display.graphics.drawRect(Display.width - 48 - 2 + 1, yPos + 6 + 1, 46, 4);
    for (int i = 0; i < Popup.active.size(); i++) {
      ((Popup)Popup.active.elementAt(i)).paint();
    }
    // Joystick: a circle of touchDiameter and the arrow image, both centred on the press point;
    // with no touch down both sit off screen at -1000.
    if (Display.canvas.hasPointerEvents()) {
      Display.graphics.setColor(10264217);
      int circleX = this.touchX - (this.touchDiameter >> 1);
      int circleY = this.touchY - (this.touchDiameter >> 1);
      Display.graphics.drawArc(circleX, circleY, this.touchDiameter, this.touchDiameter, 0, 360);
      Image arrow = Game.touchImages[2];
      Display.graphics.drawImage(arrow, this.touchX - (arrow.getWidth() >> 1), this.touchY - (arrow.getHeight() >> 1), 0);
    }
  }

  /**
   * Also drops every open popup, which paint would otherwise keep drawing.
   */
  public final void reset()
  {
    super.reset();
    Popup.active.removeAllElements();
  }

  /**
   * Updates every actor except the hero, and every object. update() calls hero.update itself
   * later, after movement.
   */
  public void tick(long now) {
    for (int i = 0; i < this.actors.size(); i++) {
      Building a = this.actors.get(i);
      if (a != ActionHandler.hero) a.update(now);
    }
    for (int i = 0; i < this.objects.size(); i++) {
      Sprite s = (Sprite)this.objects.elementAt(i);
      s.update(now);
    }
  }

  /**
   * A press on the map puts the joystick at the touch point. With a dialog or menu open, only the
   * base class handles the press and walking stops.
   */
  public void pointerPressed(int x, int y)
  {
    super.pointerPressed(x, y);
    if ((this.activeDialog == null) && (this.activeMenu == null)) {
      this.touchX = x;
      this.touchY = y;
    } else {
      this.dragging = false;
    }
  }

  /**
   * Turns the drag into a direction and a speed cut. The distance is the larger axis offset capped
   * at the 25-pixel radius, and dragOffset = speed - dist * speed / 25. With speed 5, a 10-pixel
   * drag gives 5 - 2 = 3, so the hero steps 2 pixels; at 25 pixels or more it steps the full 5.
   */
  public final void pointerDragged(int x, int y) {
    if ((this.activeDialog == null) && (this.activeMenu == null)) {
      this.dragOffset = 0;
      int speed = ActionHandler.hero.speed;
      int radius = this.touchDiameter >> 1;
      if ((x != this.touchX) || (y != this.touchY)) {
        int dx = Math.abs(x - this.touchX);
        int dy = Math.abs(y - this.touchY);
        int dist = Math.max(dx > radius ? radius : dx, dy > radius ? radius : dy);
        this.dragOffset = (speed - dist * speed / radius);
        int direction;
        // The larger axis picks the direction and a tie goes vertical; 0 and 1 are up and down, 2
        // and 3 left and right, as moveHero reads them.
        if (Math.abs(x - this.touchX) > Math.abs(y - this.touchY)) {
          direction = x - this.touchX < 0 ? 2 : 3;
        }
        else
        {
          direction = y - this.touchY < 0 ? 0 : 1;
        }

        this.dragDirection = direction;
        this.dragging = true;
        // Drags under 10 pixels from the press point are a dead zone and do not walk.
        if (dist < 10) this.dragging = false;
      }
    } else {
      super.pointerDragged(x, y); this.dragging = false;
    }
  }
  /**
   * Ends the joystick and stops the drag; held keys are cleared only when no dialog or menu is
   * open.
   */
  public void pointerReleased(int x, int y) {
    super.pointerReleased(x, y);
    if ((this.activeDialog == null) && (this.activeMenu == null)) clearKeys();
    this.touchX = -1000;
    this.touchY = -1000;
    this.dragging = false;
  }

  /**
   * Per frame: refreshes scenes and view size, steps the spinner and ticks the others, moves the
   * hero, picks the near targets and centre command, fires auto-trigger objects, and records the
   * path. It then updates the hero, the camera axes and pending effects before the base update.
   */
  public void update()
  {
    SceneConfig.updateAll();

    int sceneW = ActionHandler.currentScene.tileMap.width;
    this.viewWidth = (sceneW < Display.width ? sceneW : Display.width);
    int sceneH = ActionHandler.currentScene.tileMap.height;
    this.viewHeight = (sceneH < Display.height ? sceneH : Display.height);
    Building hero = ActionHandler.hero;
    int prevState = hero.moveState;

    long now = System.currentTimeMillis();
    if (now - this.lastFrameTime > 100L) {
      this.animFrame = ((this.animFrame + 1) % 5);
      this.lastFrameTime = now;
    }

    this.tick(now);

    // -1 when not dragging, so only keys steer.
    int dragDir = this.dragging ? this.dragDirection : -1;
    boolean moved = false;
    // Keys and drag directions are checked in the order up, down, left, right, and the first one
    // held wins. With walkEnabled false, no branch moves the hero.
    if (((!this.keyPressed[0]) && (dragDir != 0)) || (!this.walkEnabled))
      if (((!this.keyPressed[1]) && (dragDir != 1)) || (!this.walkEnabled))
        if (((!this.keyPressed[2]) && (dragDir != 2)) || (!this.walkEnabled)) {
          if ((this.keyPressed[3]) || (dragDir == 3)) if (this.walkEnabled) {
            this.moveHero(3);
            moved = true;
            this.updateCamera(1);
          }
        } else {
          this.moveHero(2);
          moved = true;
          this.updateCamera(0);
        }
      else {
        this.moveHero(1);
        moved = true;
        // Vertical moves keep the camera mode in line with the hero's facing: 0 when facing left,
        // 1 otherwise.
        if (ActionHandler.hero.facingLeft())
          this.updateCamera(0);
        else
          this.updateCamera(1);
      }
    else {
      this.moveHero(0);
      moved = true;
      if (ActionHandler.hero.facingLeft())
        this.updateCamera(0);
      else {
        this.updateCamera(1);
      }
    }
    // Looks for the other active actor closest to a probe point 5 pixels ahead of the hero;
    // squared distances avoid square roots.
    int minDistSq = 1000000000;
    int checkX = ActionHandler.hero.facingLeft() ? ActionHandler.hero.x - 5 : ActionHandler.hero.x + 5;
    int bestIdx = -1;
    for (int i = 0; i < this.actors.size(); i++) {
      Building other = this.actors.get(i);
      if ((other == ActionHandler.hero) || (!other.active)) continue;
      int distSq = (other.x - checkX) * (other.x - checkX) + (other.y - ActionHandler.hero.y) * (other.y - ActionHandler.hero.y);
      if (distSq < minDistSq) {
        minDistSq = distSq;
        bestIdx = i;
      }
    }
    // Beyond 35 pixels (35 squared is 1225) nothing counts as near: an actor 30 right and 20 down
    // from the probe scores 1300 and is ignored.
    if ((minDistSq > 1225) || (bestIdx < 0) || (bestIdx >= this.actors.size())) {
      this.nearestActor = null;
    } else {
      this.nearestActor = this.actors.get(bestIdx);
    }
    this.nearestObject = null;
    for (int i = 0; i < this.objects.size(); i++) {
      Sprite obj = (Sprite)this.objects.elementAt(i);
      // The first active object that has a command and overlaps the hero wins.
      if ((obj.active) && (obj.command != null) && (ActionHandler.hero.bounds.intersects(obj.bounds))) {
        this.nearestObject = obj;
        break;
      }
    }
    // The centre soft key follows what is near: both gives the chooser, one gives that target's
    // own command, none gives emptyCommand.
    if ((this.nearestActor != null) && (this.nearestObject != null))
      this.centerCommand = this.selectCommand;
    else if (this.nearestActor != null)
      this.centerCommand = this.nearestActor.command;
    else if (this.nearestObject != null)
      this.centerCommand = this.nearestObject.command;
    else {
      this.centerCommand = this.emptyCommand;
    }
    if (moved) {
      // objects flagged for auto-trigger fire once when the hero walks onto them
      for (int i = 0; i < this.objects.size(); i++) {
        Sprite obj = (Sprite)this.objects.elementAt(i);
        if (ActionHandler.hero.bounds.intersects(obj.bounds)) {
          // triggered stays set while the hero overlaps, so walking on an object fires it once and
          // leaving re-arms it. The break lets at most one trigger fire per frame.
          if ((obj.autoTrigger) && (!obj.triggered)) {
            Command[] autoCmd = new Command[1];
            autoCmd[0] = obj.command;
            // Keys are cleared before dispatch so the hero does not keep walking into whatever the
            // command opens.
            this.clearKeys();

            obj.command.listener.handleCommand(autoCmd);
            obj.triggered = true;
            break;
          }
        } else if (obj.autoTrigger) {
          obj.triggered = false;
        }
      }
    }
    else {
      // With no movement the hero stops, and the camera still targets by facing.
      hero.stopMoving(-1L);
      if (hero.facingLeft())
        this.updateCamera(0);
      else {
        this.updateCamera(1);
      }
    }

    if (moved)
    {
      // Recording starts when the hero sets off from moveState 0. While moving it is flushed and
      // restarted every 2 seconds, so the walk is sent in pieces of about 2 seconds each.
      if ((prevState == 0) && (!this.recordingPath)) {
        this.startPathRecording();
      } else if (this.recordingPath)
      {
        if (now - this.pathStartTime >= 2000L)
        {
          this.flushPath();
          this.startPathRecording();
        } else {
          PathPoint pt = new PathPoint(ActionHandler.hero.x, ActionHandler.hero.y, 0);

          // drop the middle point when the last three points lie on one straight segment
          if (this.walkPath.size() >= 2) {
            PathPoint prev2 = (PathPoint)this.walkPath.elementAt(this.walkPath.size() - 2);
            PathPoint prev1 = (PathPoint)this.walkPath.elementAt(this.walkPath.size() - 1);
            PathPoint cur = pt;
            // For example (10,5), (10,8) then (10,12) run in one direction along x 10, so (10,8)
            // is removed; a turn back such as (10,5), (10,8), (10,6) keeps all three.
            boolean sameX = (prev2.x == prev1.x) && (prev1.x == cur.x) && ((prev2.y <= prev1.y) && (prev1.y <= cur.y) || ((cur.y <= prev1.y) && (prev1.y <= prev2.y)));

            boolean sameY = (prev2.y == prev1.y) && (prev1.y == cur.y) && ((prev2.x <= prev1.x) && (prev1.x <= cur.x) || ((cur.x <= prev1.x) && (prev1.x <= prev2.x)));

            if (sameX || sameY) {
              this.walkPath.removeElement(prev1);
            }
          }
          this.walkPath.addElement(pt);
        }
      }
    }
    else if ((this.recordingPath) && (now - this.pathStartTime > 2000L)) {
      this.flushPath();
    }
    hero.update(now);

    this.cameraX.update();
    this.cameraY.update();

    // Finished effects are removed in place. The removal shifts later elements down, so the
    // element after a removed one is next updated on the following frame.
    for (int i = 0; i < this.pendingEvents.size(); i++) {
      ActionEffect evt = (ActionEffect)this.pendingEvents.elementAt(i);
      if (evt.finished) this.pendingEvents.removeElement(evt); else
        evt.update(now);
    }
    super.update();
  }

  /**
   * Clears the old points and restarts the 2-second window.
   */
  private void startPathRecording() {
    this.pathStartTime = System.currentTimeMillis();
    this.recordingPath = true;
    this.walkPath.removeAllElements();
  }

  /**
   * Ends recording, adds the hero's current position, and sends the points as a flat x,y array, so
   * (10,5) and (10,12) become [10,5,10,12]. Facing is sent as 0 for left and 1 otherwise.
   */
  private void flushPath() {
    this.recordingPath = false;
    this.walkPath.addElement(new PathPoint(ActionHandler.hero.x, ActionHandler.hero.y, 0));
    if (this.walkPath.isEmpty()) return;
    int[] pathData = new int[this.walkPath.size() << 1];
    for (int i = 0; i < this.walkPath.size(); i++) {
      PathPoint pt = (PathPoint)this.walkPath.elementAt(i);
      pathData[(i << 1)] = pt.x;
      pathData[((i << 1) + 1)] = pt.y;
    }
    int facing = ActionHandler.hero.facingLeft() ? 0 : 1;
    Requests.sendPath(this.mapId, ActionHandler.hero.id, (byte)facing, pathData);
  }

  /**
   * Objects join both the interaction list and the draw list.
   */
  public final void addObject(Sprite obj) {
    this.objects.addElement(obj);
    addSprite(obj);
  }

  /**
   * Leaves the object list, then the draw list under the sprites lock.
   */
  public final void removeObject(Sprite obj) {
    this.objects.removeElement(obj);
    synchronized (this.sprites) {
      this.sprites.removeElement(obj);
    }
  }

  public final void addActor(Building a, int x, int y, boolean isHero) {
    // For the local hero (isHero) the camera is retargeted. Any other actor is
    // flagged remote. The position is set before the actor is added as a sprite and marked placed.
    this.actors.add(a);
    if (isHero)
      updateCamera(1);
    else
      a.remote = true;
    a.x = x;
    a.y = y;
    addSprite(a);
    a.placed = true;
  }

  /**
   * Appends to the draw list; the next paint sorts it into depth order.
   */
  private void addSprite(Sprite s)
  {
    this.sprites.addElement(s);
  }

  /**
   * Keeps a scroll value within 0..mapSize - viewSize: for a 600-wide map and a 240 view, 400
   * becomes 360 and -10 becomes 0.
   */
  protected final int clampScroll(int value, boolean horizontal) {
    int minPos = 0; int maxPos = 0; int result = 0;
    if (horizontal) {
      minPos = 0; maxPos = this.tileMap.width - this.viewWidth;
    } else {
      minPos = 0; maxPos = this.tileMap.height - this.viewHeight;
    }
    result = value;
    if (result < minPos) result = minPos; else if (result > maxPos) result = maxPos;
    return result;
  }

  /**
   * Mode 0 puts the hero two thirds across the view and mode 1 one third across; both put him two
   * thirds down. With a 240x320 view and the hero at (500, 400), mode 1 targets x 420 and y 188
   * before clamping, and mode 0 targets x 340. Only the targets are set here; the axis update
   * calls move the offsets.
   */
  private void updateCamera(int mode)
  {
    int targetX = 0;
    int targetY = 0;
    switch (mode) {
    case 0:
      targetX = ActionHandler.hero.x - (this.viewWidth / 3 << 1);
      targetY = ActionHandler.hero.y - (this.viewHeight / 3 << 1); break;
    case 1:
      targetX = ActionHandler.hero.x - this.viewWidth / 3;
      targetY = ActionHandler.hero.y - (this.viewHeight / 3 << 1);
    }
    targetX = clampScroll(targetX, true);
    targetY = clampScroll(targetY, false);
    this.cameraX.target = targetX;
    this.cameraY.target = targetY;
  }

  /**
   * Releases the tile map, empties the sprite, actor and object lists and clears both near
   * targets. It also sets both camera axes to null, so new axes and a tileMap must be assigned
   * before paint, update or updateCamera run again.
   */
  final void clearScene() {
    if (this.tileMap != null) {
      this.tileMap.release();
      this.tileMap = null;
    }
    this.effectImage = null;
    synchronized (this.sprites) {
      this.sprites.removeAllElements();
    }
    for (int i = 0; i < this.actors.size(); i++) {
      this.actors.get(i);
    }
    this.actors.clear();
    for (int i = 0; i < this.objects.size(); i++) {
      this.objects.elementAt(i);
    }

    this.objects.removeAllElements();
    this.nearestActor = null;
    this.nearestObject = null;
    this.cameraX = null;
    this.cameraY = null;
  }

  /**
   * Applies a single-actor action reported for actorId; unknown ids are ignored. Types 50 and up
   * also call setRiding, and a positive values[3] replaces the status.
   */
  public final void onSoloAction(int actorId, byte actionType, int[] values) { Building actor = this.actors.findById(actorId);
    if (actor != null) {
      if (actionType >= 50) {
        actor.setRiding(actor, null, true);
      }
      if (values[3] > 0) actor.status = values[3];
      actor.play(actionType);
    }
  }

  /**
   * Applies a two-actor result. results[0] >= 0 copies powers from results[1] and [2], and a
   * positive results[3] sets A's status. A busy A gets no animation.
   */
  public final void onInteraction(int aid, int bid, byte actionType, int[] results, String[] texts) {
    Building actorA = this.actors.findById(aid);
    Building actorB = this.actors.findById(bid);
    if ((actorA == null) || (actorB == null)) return;
    if (results[0] >= 0) {
      actorA.power = results[1];
      actorB.power = results[2];
    }
    if (results[3] > 0) actorA.status = results[3];
    if (actorA.busy) return;

    ActionEffect event = new ActionEffect(this, this, actionType, actorA, actorB);
    // In a fight, results[0] of -1 lowers A's power by B's absolute power, 1 raises it, and any
    // other value marks a draw; a results[0] of 0 therefore both copies powers and draws.
    if (actionType == 5) {
      if (results[0] == -1) {
        actorA.power -= Math.abs(actorB.power);
      } else if (results[0] == 1) {
        actorA.power += Math.abs(actorB.power);
      } else {
        event.isDraw = true;
      }
    } else if ((actionType == 50) && (texts[0].length() > 0)) {
      FloatingText floatingText = new FloatingText();
      floatingText.show("-1", actorA.x - this.cameraX.offset, actorA.y - 5 - this.cameraY.offset);
      this.floatingTexts.addElement(floatingText);
    }
    this.pendingEvents.addElement(event);
  }

  /**
   * Dispatches on commandId; ids not listed go to the base class. The buttons use 50..83, 531 and
   * 76, the soft keys 100 and 200, and the menus 0, 15 and 10000.
   */
  public void handleCommand(Object data)
  {
    Command cmd = (Command)((Object[])data)[0];
    switch (cmd.commandId) {
    case 0:
      Requests.logout();
      Session.getInstance().close();
      new StartScreen().activate(0, false);
      return;
    case 1:
      // Offers both near targets. Ids 101 and 102 then fire the chosen target's own command, with
      // the target itself in the data.
      CommandMenuItem[] choices = new CommandMenuItem[2];
      choices[0] = new CommandMenuItem(new StringBuffer().append(Strings.get("select")).append(" ").append(this.nearestActor.name).toString());

      choices[0].command = new Command(101, Strings.get("select"), this);

      choices[1] = new CommandMenuItem(new StringBuffer().append(Strings.get("select")).append(" ").append(this.nearestObject.name).toString());

      choices[1].command = new Command(102, Strings.get("select"), this);

      ActionHandler.showMenu(ActionHandler.hero, choices);
      return;
    case 2:
      // The empty centre key opens the hero's own row only when no row is open, so a second press
      // does nothing. Any vehicle state other than 0 gets the take-away button in place of
      // transport.
      if (!this.menuOpen) {
        prepareMenu();
        ActionHandler.selectedId = Dialogs.player.id;
        this.menuOpen = true;

        if (ActionHandler.hero.transportState != 0)
          this.showButtons(new ActionButton[] { this.emotionButton, this.takeAwayTransportButton, this.diaryButton });
        else {
          this.showButtons(new ActionButton[] { this.emotionButton, this.transportButton, this.diaryButton });
        }
        this.menuOpen = true;
        return;
      }
      break;
    case 15:
      Dialogs.openSettings();
      return;
    case 20:
      ActionHandler.showInbox();
      return;
    case 21:
      ActionHandler.showContacts();
      return;
    case 22:
      Dialogs.openPage(Pages.inventory);
      return;
    case 23:
      return;
    case 50:
      resetMenu();
      prepareMenu();
      this.menuOpen = true;

      // Riding (state 1) offers only the single riding action; otherwise the four emotions are
      // offered.
      if (ActionHandler.hero.transportState != 1)
        this.showButtons(new ActionButton[] { this.cryButton, this.smileButton, this.lightingButton, this.angryButton });
      else {
        this.showButtons(new ActionButton[] { this.netpoButton });
      }
      return;
    case 51:
      Dialogs.showWaiting();
      Requests.requestAssign();
      return;
    case 52:
      resetMenu();
      Dialogs.showWaiting();
      Requests.requestDiary(ActionHandler.selectedId, 0);
      return;
    case 53:
      resetMenu();
      Dialogs.openPage(Pages.transport);
      return;
    case 54:
      resetMenu();
      // Emotions play on the hero at once and are sent with -1 instead of an actor id.
      ActionHandler.hero.play(1);
      Requests.sendAction(-1, 1);
      return;
    case 55:
      resetMenu();
      ActionHandler.hero.play(2);
      Requests.sendAction(-1, 2);
      return;
    case 56:
      resetMenu();
      ActionHandler.hero.play(3);
      Requests.sendAction(-1, 3);
      return;
    case 57:
      resetMenu();
      ActionHandler.hero.play(4);
      Requests.sendAction(-1, 4);
      return;
    case 58:
      ActionHandler.askFriendRequest();
      resetMenu();
      return;
    case 59:
      resetMenu();
      prepareMenu();
      this.menuOpen = true;

      // The act row depends on who rides. Hero riding and target not gives two buttons, both
      // riding gives one, and only the target riding opens no row. Neither riding gives the four
      // pair actions.
      if ((ActionHandler.hero.transportState == 1) && (this.nearestActor.transportState != 1))
        this.showButtons(new ActionButton[] { this.xaKhoiButton, this.netpoButton });
      else if ((ActionHandler.hero.transportState == 1) && (this.nearestActor.transportState == 1))
        this.showButtons(new ActionButton[] { this.netpoButton });
      else if ((ActionHandler.hero.transportState != 1) && (this.nearestActor.transportState == 1)) {
        // no shared actions with a player on a vehicle
      }
      else {
        this.showButtons(new ActionButton[] { this.handshakeButton, this.kissButton, this.fightButton, this.fireworkButton });
      }

      return;
    case 60:
      Dialogs.showWaiting();
      Requests.requestDiary(ActionHandler.selectedId, 0);
      resetMenu();
      return;
    case 62:
      ActionHandler.inviteHome();
      resetMenu();
      return;
    case 63:
      requestAction(6);
      return;
    case 64:
      requestAction(7);
      return;
    case 65:
      requestAction(5);
      return;
    case 66:
      resetMenu();
      return;
    case 75:
      resetMenu();
      Requests.sendAction(-1, 51);
      // The action is sent first, then setRiding updates the hero before the local play.
      ActionHandler.hero.setRiding(ActionHandler.hero, null, true);
      ActionHandler.hero.play(51);
      return;
    case 76:
      resetMenu();
      // Fireworks bypass requestAction, so no local ActionEffect and no 30-second limit apply. A
      // blocked case breaks out of the switch and does nothing.
      if (this.nearestActor == null) break; if (ActionHandler.hero.busy) break; if (this.nearestActor.busy) break;
      Requests.sendAction(this.nearestActor.id, 52); return;
    case 80:
      resetMenu(); requestAction(50); return;
    case 81:
      resetMenu(); Requests.requestInfo(this.nearestActor.id); return;
    case 82:
      resetMenu(); ActionHandler.showFriendsOf(this.nearestActor.id); return;
    case 83:
      resetMenu();
      prepareMenu();
      this.menuOpen = true;

      // friendStatus 2 swaps the make-friend button for the friend list.
      if (ActionHandler.currentScene.nearestActor.friendStatus == 2)
        this.showButtons(new ActionButton[] { this.friendDiaryButton, this.inviteGoHomeButton, this.friendlistButton, this.infoButton });
      else {
        this.showButtons(new ActionButton[] { this.makeFButton, this.friendDiaryButton, this.inviteGoHomeButton, this.infoButton });
      }

      return;
    case 85:
      return;
    case 100:
      showMainMenu();
      return;
    case 101:
      if ((this.nearestActor == null) || (this.nearestActor.command == null)) break;
      this.nearestActor.command.fire(new Object[] { this.nearestActor.command, this.nearestActor }); return;
    case 102:
      this.nearestObject.command.fire(new Object[] { this.nearestObject.command, this.nearestObject }); return;
    case 200:
      Vector items = new Vector();
      items.addElement(Dialogs.ownInfoCommand);
      items.addElement(Dialogs.messageCommand);
      items.addElement(this.chatCommand);
      showMenu(items, 1); return;
    case 201:
      // Closes the chat box only when no dialog or menu is open; otherwise opens one if none
      // exists. The box is added as an object so it is drawn and ticked.
      if ((this.chatBox != null) && (this.activeDialog == null) && (this.activeMenu == null))
      {
        this.chatBox.dismissed = true;
        removeObject(this.chatBox);
        this.chatBox.close();
      }
      else if (this.chatBox == null)
      {
        this.chatBox = new ChatBox(this);
        addObject(this.chatBox);
      }
      return;
    case 202:
      new InboxScreen().activate(1, true); return;
    case 1111:
      new SettingsScreen().activate(1, true); return;
    case 531:
      resetMenu();
      // A list holding the single id "0" is sent, and the hero's vehicle is cleared here without
      // waiting for a reply.
      Vector vehicleIds = new Vector();
      vehicleIds.addElement("0");
      Dialogs.showWaiting();
      Requests.sendTransport(vehicleIds);
      ActionHandler.hero.vehicle = null;
      return;
    case 10000:
      Dialogs.exit();
      Session.getInstance().close();
      return;
    default:
      super.handleCommand(data);
    }
  }

  /**
   * Closes the button row and restores the info soft key that showButtons replaced with close.
   */
  public final void resetMenu()
  {
    if (Display.canvas.hasPointerEvents()) {
      this.rightCommand = new Command(200, shortLabel(Strings.get("info")), this);
    } else {
      this.rightCommand = new Command(200, shortLabel(Strings.get("info")), this);

      this.rightCommand.label = shortLabel(Strings.get("info"));
    }

    this.overlay.clear();
    this.actionMenu.removeAll();
    this.menuOpen = false;
  }

  /**
   * Empties the action-button row and closes the pop-up menus next to sprites, before a new row
   * or pop-up is shown.
   */
  public final void prepareMenu()
  {
    this.overlay.clear();
    this.actionMenu.removeAll();
    // Closes popups from the end of the list; the loop ends only when Popup.active is empty.
    while (!Popup.active.isEmpty())
      ((Popup)Popup.active.lastElement()).close();
  }

  /**
   * Opens the row for the nearest actor, and reads nearestActor when the hero's vehicle state is
   * 0. A nonzero state gets take-away; a riding target gets only friend and transport; otherwise
   * act, friend and transport.
   */
  public final void showContextMenu()
  {
    prepareMenu();
    this.menuOpen = true;

    if (ActionHandler.hero.transportState != 0)
    {
      showButtons(new ActionButton[] { this.actButton, this.friendButton, this.takeAwayTransportButton, this.diaryButton });
    }
    else if ((ActionHandler.hero.transportState != 1) && (this.nearestActor.transportState == 1))
    {
      showButtons(new ActionButton[] { this.friendButton, this.transportButton });
    }
    else showButtons(new ActionButton[] { this.actButton, this.friendButton, this.transportButton });
  }

  /**
   * Centres the buttons in a row above the bottom. Each starts at the hero's screen position and
   * targets its slot; the first gets focus and the right key becomes close (66). Three buttons
   * span 3*28 + 4*3 = 96 pixels, so on a 240-wide screen they land at x 72, 103 and 134.
   */
  public final void showButtons(ActionButton[] buttons)
  {
    this.rightCommand = new Command(66, Strings.get("close"), this);
    int totalWidth = buttons.length * 28 + (buttons.length + 1) * this.buttonSpacing;
    int startX = Display.width - totalWidth >> 1;
    int startY = Display.height - Theme.headerHeight - this.buttonHeight - 5;
    int heroScreenX = ActionHandler.hero.x - this.cameraX.offset;
    int heroScreenY = ActionHandler.hero.y - this.cameraY.offset;
    for (int i = 0; i < buttons.length; i++) {
      buttons[i].startX = heroScreenX;
      buttons[i].startY = heroScreenY;
      buttons[i].targetX = startX;
      buttons[i].targetY = startY;
      startX += this.buttonSpacing + 28;
      buttons[i].setFocused(i == 0);
      this.actionMenu.add(buttons[i]);
    }
    this.actionMenu.setVisible(true);
    this.overlay.push(this.actionMenu);
  }

  /**
   * Steps the hero by speed minus dragOffset in one direction, then tests one foot point at
   * targetY + footprint.y. That point is the footprint's left edge when moving left, its right
   * edge when moving right, and targetX itself when moving vertically. If the point is not
   * walkable the hero does not move; riding (state 1) passes flag 1 to isWalkable.
   */
  private void moveHero(int direction)
  {
    byte passFlag = ActionHandler.hero.transportState == 1 ? (byte)1 : (byte)0;
    int targetX = 0;
    int targetY = 0;
    int xOffset = 0;
    switch (direction) {
    case 0:
      targetX = ActionHandler.hero.x;
      targetY = ActionHandler.hero.y - ActionHandler.hero.speed + this.dragOffset;
      xOffset = 0; break;
    case 1:
      targetX = ActionHandler.hero.x;
      targetY = ActionHandler.hero.y + ActionHandler.hero.speed - this.dragOffset;
      xOffset = 0; break;
    case 2:
      targetX = ActionHandler.hero.x - ActionHandler.hero.speed + this.dragOffset;
      targetY = ActionHandler.hero.y;
      xOffset = ActionHandler.hero.footprint.x; break;
    case 3:
      targetX = ActionHandler.hero.x + ActionHandler.hero.speed - this.dragOffset;
      targetY = ActionHandler.hero.y;
      xOffset = ActionHandler.hero.footprint.x + ActionHandler.hero.footprint.size.width;
    }

    if (this.tileMap.isWalkable(targetX + xOffset, targetY + ActionHandler.hero.footprint.y, passFlag) && 
      (!isBlocked(targetX + xOffset, targetY + ActionHandler.hero.footprint.y)))
      ActionHandler.hero.moveTo(targetX, targetY);
  }

  /**
   * Overridable extra obstacle check; this class blocks nothing beyond isWalkable.
   */
  protected boolean isBlocked(int x, int y) {
    return false;
  }

  /**
   * Clears held keys so a direction held when leaving does not keep walking on return.
   */
  public final void onActivate(Dialog returnTo)
  {
    super.onActivate(returnTo);
    clearKeys();
  }

  /**
   * Loads the image for effect 1 or 2 and starts the timer with duration in seconds. Any other id
   * keeps the old image, and paint draws nothing for it until the time runs out.
   */
  public final void startEffect(byte effectId, int duration)
  {
    this.effectDuration = duration;
    if (effectId == 1)
      this.effectImage = ImageLoader.load("/common.dat", 34);
    if (effectId == 2) {
      this.effectImage = ImageLoader.load("/common.dat", 38);
    }
    this.effectFrame = 0;
    this.effectStartTime = System.currentTimeMillis();
    this.activeEffect = effectId;
  }

  /**
   * Also clears held keys so the hero is not left walking while hidden.
   */
  public final void onHide()
  {
    super.onHide();
    clearKeys();
  }
}
