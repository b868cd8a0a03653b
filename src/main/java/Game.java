import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Holds the shared images and fonts; images are entries of /common.dat.
 */
public final class Game extends MIDlet implements ActionListener {
    public static Game instance;
    /** Bound to the entries of map-object popups (see handleCommand). */
    public static ActionListener keyHandler;
    public static ActionListener menuHandler;
    public static Image splashImage;
    public static Image emotionIcon, assignIcon, diaryIcon, transportIcon, takeAwayTransportIcon, cryIcon,
            lightingIcon, smileIcon, angryIcon, netpoIcon, makeFIcon, actIcon, friendDiaryIcon,
            inviteGoHomeIcon, infoIcon, friendlistIcon, friendIcon, handshakeIcon, kissIcon, fightIcon,
            xaKhoiIcon, fireWorkIcon;
    public static Image shadowImage, coinImage, avatarImage, checkedImage, uncheckedImage, goldIcon, riceIcon, beanIcon;
    public static Image firstAlertIcon, secondAlertIcon, thirdAlertIcon, spinnerStrip, statusPanel;
    public static Image[] extraImages;
    public static Image[] touchImages;
    public static BitmapFont font;
    public static BitmapFont priceFont;
    private static BitmapFont largeFont;
    private static Image emptyImage;
    /** Images loaded by name, kept until reset. */
    private static Hashtable namedImages = new Hashtable();

    protected void startApp() {
        if (instance == null) {
            instance = this;
            keyHandler = this;
            menuHandler = this;
            Display.init(this);
            new SplashScreen(0).activate(0, false);
        }
    }

    protected void pauseApp() {
        // The game loop keeps its state; nothing is released while paused.
    }

    protected void destroyApp(boolean unconditional) {
        reset();
        // Ends the game loop.
        Display.canvas = null;
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * Told after an entry of a map object's popup has fired (ActionHandler.showMenu binds it):
     * the scene's held keys are cleared, as after an auto-triggered command, so the hero stops.
     */
    public void handleCommand(Object args) {
        if (ActionHandler.currentScene != null) {
            ActionHandler.currentScene.clearKeys();
        }
    }

    private static Image[] images(int first, int count) {
        ImageLoader.open("/common.dat");
        Image[] a = new Image[count];
        for (int i = 0; i < count; i++) {
            a[i] = ImageLoader.loadImage(first + i);
        }
        return a;
    }

    /**
     * Action-button icons (entries 41-62) and the shared small images (63-70). Loads once.
     */
    public static void loadImages() {
        if (emotionIcon != null) {
            return;
        }
        Image[] a = images(41, 30);
        emotionIcon = a[0];
        assignIcon = a[1];
        diaryIcon = a[2];
        transportIcon = a[3];
        takeAwayTransportIcon = a[4];
        cryIcon = a[5];
        lightingIcon = a[6];
        smileIcon = a[7];
        angryIcon = a[8];
        netpoIcon = a[9];
        makeFIcon = a[10];
        actIcon = a[11];
        friendDiaryIcon = a[12];
        inviteGoHomeIcon = a[13];
        infoIcon = a[14];
        friendlistIcon = a[15];
        friendIcon = a[16];
        handshakeIcon = a[17];
        kissIcon = a[18];
        fightIcon = a[19];
        xaKhoiIcon = a[20];
        fireWorkIcon = a[21];
        shadowImage = a[22];
        coinImage = a[23];
        avatarImage = a[24];
        checkedImage = a[25];
        uncheckedImage = a[26];
        goldIcon = a[27];
        riceIcon = a[28];
        beanIcon = a[29];
    }

    /**
     * The map HUD: alert icons, spinner strip, status panel (entries 71-75) and touch marks (76-78).
     */
    public static void loadExtras() {
        extraImages = images(71, 5);
        firstAlertIcon = extraImages[0];
        secondAlertIcon = extraImages[1];
        thirdAlertIcon = extraImages[2];
        spinnerStrip = extraImages[3];
        statusPanel = extraImages[4];
        touchImages = images(76, 3);
    }

    /**
     * The fonts derived from Event's: pest counts and prices (drawn bold).
     */
    public static void loadFonts() {
        font = Event.labelFont;
        priceFont = new BitmapFont(Event.textFont, 1, 0);
    }

    public static BitmapFont getSmallFont() {
        return Event.defaultFont;
    }

    public static BitmapFont getLargeFont() {
        if (largeFont == null) {
            largeFont = Event.font(javax.microedition.lcdui.Font.SIZE_LARGE, javax.microedition.lcdui.Font.STYLE_BOLD);
        }
        return largeFont;
    }

    /**
     * A transparent 10x10 image, the placeholder for icons that have not arrived.
     */
    public static Image emptyImage() {
        if (emptyImage == null) {
            emptyImage = Image.createRGBImage(new int[100], 10, 10, true);
        }
        return emptyImage;
    }

    /**
     * Shop pictures are icons fetched from the server like the farm's (blank until it arrives).
     */
    public static Image itemImage(int shopId, int imageId) {
        return ImageCache.loadIcon(imageId);
    }

    /**
     * Frees the pictures held for shops and named images; they load again when next asked for.
     */
    public static void reset() {
        namedImages.clear();
        ImageCache.clearCache();
    }

    /**
     * The image /name.png, kept by name until reset; null when there is none.
     */
    public static Image loadImage(String name, byte kind) {
        Image img = (Image) namedImages.get(name);
        if (img == null) {
            try {
                img = Image.createImage("/" + name + ".png");
                namedImages.put(name, img);
            } catch (Exception e) {
            }
        }
        return img;
    }

    /**
     * The appearance part ids now on the map: their pictures are fetched ahead of drawing.
     */
    public static void prefetchIcons(Hashtable ids) {
        for (Enumeration e = ids.keys(); e.hasMoreElements();) {
            ImageCache.loadIcon(((Integer) e.nextElement()).intValue());
        }
    }
}
