/*
 * The caller builds an instance with a kind, a variant and a Graphics, then supplies bounds,
 * images, fonts and texts through the setters. It calls paint for static pieces and update once
 * per frame for animated ones. Each animated update draws, then calls tick, which steps offsetY or
 * frameIndex once frameDelay has passed, and advance, which moves or trims bounds. Kind 50
 * variants 1 and 2 set images to null when their sequence ends, so later update calls for them
 * draw nothing. The bobbing-marker variants cast currentItem to CommandMenuItem to place the
 * marker.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws one element chosen by kind and variant. paint draws static parts. update draws animated parts
 * and advances their state on every call.
 */
public class SlideAnimator {
    public int        kind          = 0;
    private Object    currentItem;
    public int        variant       = 0;
    /**
     * What each index means depends on kind and variant. advance changes the values in place.
     */
    public int[]      bounds        = null;
    public Image[]    images        = null;
    public String[]   texts         = null;
    public BitmapFont[] textFonts   = null;
    public int        scrollIndex;
    public Graphics   graphics;
    /**
     * Pixels added to bounds[0] per advance(502) call; the constructor and resetSlide both set it
     * to 0.
     */
    public int        slideDx       = 0;
    /**
     * Pixels added to bounds[1] per advance(501) call while sliding down; 2 by default.
     */
    public int        slideStep;
    /**
     * Shared by every tick type, so one timer paces whichever animation this instance runs.
     */
    private long      lastFrameTime = 0L;
    /**
     * Column of the sprite strip images[1] drawn by kind 50 variant 2; tick wraps it back to 0 at
     * frameCount.
     */
    public int        frameIndex    = 0;
    public String     imageName;
    /**
     * Number of equal-width frames in the strip; 1 keeps frameIndex at 0.
     */
    public int        frameCount    = 1;
    /**
     * Milliseconds between tick steps, but advance also changes it as a pause counter, so pauses
     * slow the frame rate too.
     */
    private int       frameDelay    = 70;
    /**
     * Stepped by tick(1); the turn happens after crossing 0, so the value swings between -1 and 1.
     */
    public int        offsetY;
    private int       reverse       = 0;

    public void paint() {
        switch (kind) {
            case 0:
                switch (variant) {
                    case 0: // Image at the origin
                        graphics.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1: // Black background
                        graphics.setColor(0x000000);
                        // bounds[0] to bounds[3] are x, y, width and height.
                        graphics.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
                        break;
                    case 2: // Store panel
                        graphics.setColor(0xDD8833);
                        // The title sits at y bounds[6] + bounds[7] + bounds[4], and the text one
                        // title height plus 2 × bounds[5] below bounds[6] + bounds[7]. For
                        // example, with bounds[4] 5, bounds[5] 3, bounds[6] + bounds[7] = 10 and a
                        // 12-pixel title font, the title is at y 15 and the text at 28.
                        graphics.fillRoundRect(0, 0, bounds[2], bounds[3], 7, 7);
                        // Title
                        textFonts[0].drawString(graphics, Strings.get("store").toUpperCase(),
                            bounds[2] >> 1, bounds[6] + bounds[7] + bounds[4],
                            Graphics.TOP | Graphics.HCENTER);
                        // Draw text
                        textFonts[1].drawString(graphics, texts[0], bounds[4], bounds[6] + bounds[7] + 
                        		(bounds[5] << 1) + textFonts[0].getHeight(),
                            0);
                        // Image right after the text
                        graphics.drawImage(images[0], bounds[4] + textFonts[1].stringWidth(texts[0]),
                            bounds[6] + bounds[7] + (bounds[5] << 1) + textFonts[0].getHeight(),
                            0);
                        break;
                    case 3: // Light rounded box
                        graphics.setColor(0xFEE5A3);
                        graphics.fillRoundRect(bounds[0], bounds[1], bounds[2], bounds[3], 7, 7);
                        break;
                    case 4:
                        graphics.drawImage(images[0], 0, 0, 0);
                        break;
                }
                break;
            case 1:
                switch (variant) {
                    case 0: // Centered text
                        // For example, box width 100 and text width 40 put the text at x 30.
                        textFonts[0].drawString(graphics, texts[0],
                            (bounds[2] - textFonts[0].stringWidth(texts[0])) / 2,
                            (bounds[3] - textFonts[0].getHeight()) / 2,
                            0);
                        break;
                    case 1: // Text on a blue box
                        graphics.setColor(0x3377EE);
                        graphics.fillRect(0, 0, bounds[2], bounds[3]);
                        // The x position centres the text's width in Event.labelFont within
                        // bounds[4], while the vertical centring uses textFonts[0] and bounds[3].
                        textFonts[0].drawString(graphics, texts[0],
                            (bounds[4] - Event.labelFont.stringWidth(texts[0])) / 2,
                            (bounds[3] - textFonts[0].getHeight()) / 2,
                            0);
                        break;
                    case 2: // Left half of the image
                        if (images[0] != null) {
                            // Half the image width is used as the source width, so only the left
                            // half is drawn.
                            graphics.drawRegion(images[0], 0, 0, images[0].getWidth() >> 1,
                                images[0].getHeight(), 0, bounds[0], bounds[1],
                                0);
                        }
                        break;
                }
        }
    }

    public void update() {
        switch (kind) {
            case 0:
                switch (variant) {
                    case 2: // Bobbing marker beside the current item
                        // Draws the left half of images[1] rotated 270 degrees above the item: 44
                        // pixels up when the graphics origin is translated down by 20 or more, 10
                        // pixels up otherwise, plus the offsetY bob.
                        if (images[1] != null) {
                            CommandMenuItem menuItem = (CommandMenuItem) currentItem;
                            if (graphics.getTranslateY() >= 20) {
                                graphics.drawRegion(images[1], 0, 0, images[1].getWidth() >> 1,
                                    images[1].getHeight(), Sprite.TRANS_ROT270,
                                    menuItem.getX() + 20,
                                    menuItem.getY() + offsetY - 42 - 2,
                                    0);
                            } else {
                                graphics.drawRegion(images[1], 0, 0, images[1].getWidth() >> 1,
                                    images[1].getHeight(), Sprite.TRANS_ROT270,
                                    menuItem.getX() + 20,
                                    menuItem.getY() + offsetY - 8 - 2,
                                    0);
                            }
                            tick(1);
                        }
                        break;
                }
                break;
            case 50:
                switch (variant) {
                    case 0: // Bobbing marker beside the current item
                        // Same marker as kind 0 variant 2, but drawn from images[0], with the test
                        // made on the array rather than on the element.
                        if (images != null) {
                            CommandMenuItem item = (CommandMenuItem) currentItem;
                            if (graphics.getTranslateY() >= 20) {
                                graphics.drawRegion(images[0], 0, 0, images[0].getWidth() >> 1,
                                    images[0].getHeight(), Sprite.TRANS_ROT270,
                                    item.getX() + 20, item.getY() + offsetY - 42 - 2,
                                    0);
                            } else {
                                graphics.drawRegion(images[0], 0, 0, images[0].getWidth() >> 1,
                                    images[0].getHeight(), Sprite.TRANS_ROT270,
                                    item.getX() + 20, item.getY() + offsetY - 8 - 2,
                                    0);
                            }
                            tick(1);
                        }
                        break;
// Named image sliding in, then shrinking away with its text
                case 1:
                    if (images != null) {
                        // The image is looked up by name on every call; if it is null, this frame
                        // draws nothing and the timers do not move.
                        images[0] = Game.loadImage(imageName, (byte) 3);
                        if (images[0] == null)
                            break;
                        // The source starts bounds[4] rows down and is that much shorter, so as
                        // advance raises bounds[4] the picture loses rows from the top; it is
                        // centred horizontally, less the margin, at y bounds[1].
                        graphics.drawRegion(images[0], 0, bounds[4], images[0].getWidth(),
                            images[0].getHeight() - bounds[4], Sprite.TRANS_NONE,
                            (Display.width >> 1) - (images[0].getWidth() >> 1) - Theme.margin, bounds[1],
                            0);
                        tick(501);
                        advance(501);
                    }
                    break;
// Text above an image, with animated frames on both sides
                case 2:
                    if (images != null) {
                        // x centres the text over the image: bounds[0] plus half the image width
                        // minus half the text width; y puts it one font height plus the margin
                        // above bounds[1].
                        textFonts[0].drawString(graphics, texts[0], bounds[0] + (images[0].getWidth() >> 1) -
                            (textFonts[0].stringWidth(texts[0]) >> 1), bounds[1] - textFonts[0].getHeight() - Theme.margin,
                            0);
                        graphics.drawRegion(images[0], 0, 0 + bounds[4], images[0].getWidth(),
                            images[0].getHeight() - bounds[5], Sprite.TRANS_NONE,
                            bounds[0], bounds[1], 0);
                        // For example, a 64-pixel strip with frameCount 4 gives 16-pixel frames,
                        // and frameIndex 2 reads from source x 32.
                        int frameWidth = images[1].getWidth() / frameCount;
                        // Four copies of the current frame are drawn on each side of the image,
                        // stepping one frame width outward from leftX and rightX.
                        int leftX = bounds[0] - (frameWidth >> 1) - (Theme.margin << 1);
                        int rightX = bounds[0] + images[0].getWidth() + (frameWidth >> 1) - Theme.margin;
                        for (int i = 3; i >= 0; i--) {
                            graphics.drawRegion(images[1],
                                frameIndex * (images[1].getWidth() / frameCount), 0 + bounds[5],
                                images[1].getWidth() / frameCount, images[1].getHeight() - bounds[5],
                                Sprite.TRANS_NONE, leftX - frameWidth * i, bounds[1], 0);
                        }
                        for (int i = 3; i >= 0; i--) {
                            graphics.drawRegion(images[1],
                                frameIndex * (images[1].getWidth() / frameCount), 0 + bounds[5],
                                images[1].getWidth() / frameCount, images[1].getHeight() - bounds[5],
                                Sprite.TRANS_NONE, rightX + frameWidth * i, bounds[1], 0);
                        }
                        tick(502);
                        advance(502);
                    }
                    break;
            }
        }
    }

    /**
     * Every array starts null, so the matching setters must be called before paint or update reach
     * a branch that uses them.
     */
    public SlideAnimator(int kind, int variant, Graphics graphics) {
        this.kind = kind;
        this.variant = variant;
        this.graphics = graphics;
        this.bounds = null;
        this.images = null;
        this.texts = null;
        this.textFonts = null;
        this.scrollIndex = 0;
        this.slideDx = 0;
        this.slideStep = 2;
    }

    /**
     * Only types 1, 501 and 502 do anything; each steps once when strictly more than frameDelay ms
     * have passed, then restarts the timer.
     */
    public void tick(int type) {
        long now = System.currentTimeMillis();
        switch (type) {
            case 1: // Bob offsetY up and down
                if (now - this.lastFrameTime > this.frameDelay) {
                    if (reverse == 0) {
                        offsetY++;
                        if (offsetY > 0)
                            reverse = 1;
                    } else {
                        offsetY--;
                        if (offsetY < 0)
                            reverse = 0;
                    }
                    lastFrameTime = now;
                }
                break;
            case 501:
            case 502:
                if (now - lastFrameTime > frameDelay) {
                    frameIndex++;
                    if (frameIndex >= frameCount)
                        frameIndex = 0;
                    lastFrameTime = now;
                }
                break;
        }
    }

    /**
     * Type 501: bounds[1] grows by slideStep until it reaches bounds[3]. Then frameDelay rises by
     * 2 per call from 70 to 90 as a pause (10 calls). Then each call adds 3 to bounds[4] and drops
     * the first character of texts[0], until bounds[4] reaches the image height; a 30-pixel image
     * takes 10 calls, after which images is null.
     */
    public void advance(int type) {
        switch (type) {
            case 501: // Slide down, pause, then shrink the image and trim the text
                if (bounds[1] < bounds[3]) {
                    bounds[1] = bounds[1] + slideStep;
                } else {
                    if (frameDelay < 90) {
                        frameDelay += 2;
                    } else {
                        if (bounds[4] < images[0].getHeight()) {
                            bounds[4] += 3;
                        }
                        if (texts[0].length() > 0) {
                            texts[0] = texts[0].substring(1);
                        }
                        if (bounds[4] >= images[0].getHeight()) {
                            images = null;
                        }
                    }
                }
                break;
            // Type 502, for example with bounds[2] 240 and a 240-pixel screen: x moves by slideDx
            // until it reaches 115. Then, within 10 of 120, it snaps to 120 and frameDelay rises
            // 75, 80 … 105, a 7-call pause. At 105, frameDelay returns to 70 and bounds[2] becomes
            // 960, so the target is now 475. x slides again, and once it passes 340 images is set
            // to null.
            case 502: // Slide to the center, pause, then slide off to the right
                if (bounds[0] > Display.width + 100) {
                    images = null;
                } else {
                    if (bounds[0] < (bounds[2] >> 1) - 5) {
                        bounds[0] += slideDx;
                    } else {
                        if (frameDelay > 100) {
                            frameDelay = 70;
                            bounds[2] = bounds[2] << 2;
                        } else if (frameDelay > 70) {
                            frameDelay += 5;
                        } else if ((bounds[0] > (bounds[2] >> 1) - 10)
                            && (bounds[0] < (bounds[2] >> 1) + 10)) {
                            bounds[0] = bounds[2] >> 1;
                            frameDelay += 5;
                        }
                    }
                }
                break;
        }
    }

    public void setBounds(int[] bounds) {
        this.bounds = bounds;
    }

    /**
     * The cast needs an array created as Image[]; any other Object[] throws ClassCastException.
     */
    public void setImages(Object[] images) {
        this.images = (Image[]) images;
    }

    /**
     * As with setImages, the argument must be created as BitmapFont[].
     */
    public void setFonts(Object[] fonts) {
        this.textFonts = (BitmapFont[]) fonts;
    }

    public void setTexts(String[] texts) {
        this.texts = texts;
    }

    /**
     * Sets slideDx to 0 whatever speed is passed, which keeps bounds[0] still in the 502 slide.
     */
    public void resetSlide(int speed) {
        this.slideDx = 0;
    }

    public void setSlideStep(int speed) {
        this.slideStep = speed;
    }

    /**
     * Kind 50 variant 1 loads this name again on every update call.
     */
    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
}
