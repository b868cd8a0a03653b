/*
 * A startup screen with two modes. In mode 0, activate starts run on its own thread, which loads
 * settings, strings, events, images and fonts, sleeps three seconds and sets splashDone. Meanwhile
 * paint shows the splash image with loading dots, and update opens StartScreen once the countdown
 * is spent, loading is done and this screen is current. Mode 1 draws ten slices of a sprite strip,
 * and each slice bobs as a wave passes along them; its thread only sleeps and then sets
 * splashDone.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends GameCanvas implements Runnable {
    private int mode;
    /**
     * Static, so a second mode-0 splash starts from the value the first one left. update
     * decrements it on every update while waiting, so it can go below zero, and the splash waits
     * at least 40 updates.
     */
    private static int countdown = 40;
    private Image spriteImage;
    /**
     * Each pair is a slice's start x and width within spriteImage; for example, slice 3 covers
     * columns 43 to 57.
     */
    private byte[][] frameRects;
    /**
     * Each value runs from 0 to 3 and indexes barOffsets.
     */
    private byte[] barHeights;
    private byte[] barOffsets;
    private byte barIndex;
    public static boolean splashDone;

    public SplashScreen(int mode) {
        super(true);
        this.mode = mode;
        if (this.mode == 0) {
            loadImages(0);
        } else if (this.mode == 1) {
            loadImages(1);
            frameRects = new byte[][] {
                {0, 16}, {17, 12}, {29, 14}, {43, 15}, {64, 10}, {75, 12}, {88, 5}, {97, 6}, {105, 6}, {113, 6}
            };
            barHeights = new byte[10];
            // A slice's height is set to 3 when the wave reaches it and drops by one on each later
            // update. Its lift therefore runs 3, 0, -2 and then 0 pixels.
            barOffsets = new byte[] {0, -2, 0, 3};
        }
    }

    /**
     * Neither argument is used. splashDone is cleared before the thread starts, so update waits
     * for this run to finish.
     */
    public final void activate(int value, boolean push) {
        Display.setScreen(this);
        splashDone = false;
        new Thread(this).start();
        Shapes.reset();
        content.removeAll();
    }

    public final void update() {
        switch (mode) {
            case 0:
                // Waiting continues while the countdown runs, while the loader thread is busy, or
                // while another screen is current.
                if (countdown > 0 || !splashDone || current != this) {
                    countdown--;
                } else {
                    (new StartScreen()).activate(0, false);
                }
                break;
            case 1:
                for (int i = 0; i < 10; i++) {
                    if (barHeights[i] > 0) {
                        barHeights[i] = (byte) (barHeights[i] - 1);
                    }
                }
                if (barIndex < 10) {
                    barHeights[barIndex] = 3;
                }
                // barIndex cycles from 0 to 15, but only 0 to 9 light a slice, so each wave is
                // followed by a six-update pause.
                barIndex = (byte) (barIndex + 1);
                if (barIndex > 15) {
                    barIndex = 0;
                }
        }
    }

    public final void paint() {
        switch (mode) {
            case 0:
                Display.graphics.setColor(13428479);
                Display.graphics.fillRect(0, 0, Display.width, Display.height);
                Display.graphics.drawImage(Game.splashImage, Display.centerX, Display.centerY, Graphics.HCENTER | Graphics.VCENTER);
                Display.graphics.setColor(16736256);
                // Loading dots appear one after another
                int tick = Display.frameCount % 40;
                // tick 25, for example, shows the left and middle dots, and ticks 0 to 10 show
                // none.
                if (tick > 30) {
                    Display.graphics.fillRect(Display.centerX + 8, Display.centerY + 40, 4, 4);
                }
                if (tick > 20) {
                    Display.graphics.fillRect(Display.centerX - 2, Display.centerY + 40, 4, 4);
                }
                if (tick > 10) {
                    Display.graphics.fillRect(Display.centerX - 12, Display.centerY + 40, 4, 4);
                }
                break;

            case 1:
                Display.graphics.setColor(0);
                Display.graphics.fillRect(0, 0, Display.width, Display.height);
                int h = spriteImage.getHeight();
                for (int i = 0; i < 10; i++) {
                    // Each slice keeps its own x within the strip, so together they form the whole
                    // image with its right edge 10 pixels from the screen edge, each bottom lifted
                    // by its offset.
                    Display.graphics.drawRegion(spriteImage, frameRects[i][0], 0, frameRects[i][1], h, 0,
                            Display.width - spriteImage.getWidth() - 10 + frameRects[i][0], Display.height - barOffsets[barHeights[i]] - 5,
                            Graphics.BOTTOM | Graphics.LEFT);
                }
        }
    }

    private void loadImages(int mode) {
        // A failed load is swallowed and leaves the target image null.
        ImageLoader.open("/common.dat");
        try {
            if (mode == 0) {
                Game.splashImage = ImageLoader.loadImage(27);
            } else if (mode == 1) {
                spriteImage = ImageLoader.loadImage(28);
            }
        } catch (Exception e) {
        }
    }

    public final void run() {
        switch (mode) {
            case 0:
                SceneConfig.init();
                Dialogs.instance = new Dialogs();
                Integer lang = Storage.getInt("lang");
                // A missing language setting makes the same load call as value 0, and every other
                // value makes the call used for 1.
                if (lang == null) {
                    Strings.load("/common.dat", 24);
                } else {
                    int l = lang.intValue();
                    if (l == 0) {
                        Strings.load("/common.dat", 24);
                    } else if (l == 1) {
                        Strings.load("/common.dat", 23);
                    } else {
                        Strings.load("/common.dat", 23);
                    }
                }
                Event.load();
                Game.loadImages();
                Game.loadFonts();
                Dialogs.init();
        }
        // Both modes sleep before signalling, so the mode-0 splash lasts at least three seconds
        // after loading.
        try {
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        splashDone = true;
    }
}
