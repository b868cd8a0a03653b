import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static facade of the screen. One full-screen lcdui Canvas runs the game loop on its own thread:
 * each frame it runs the posted Runnables and input events, calls the current screen's update(),
 * draws the screen into an off-screen image through Display.graphics, flushes it and counts
 * frameCount.
 */
public final class Display {
    public static int width, height, centerX, centerY, frameCount;
    /** Height of the farm board's page arrows: the middle of the screen. */
    public static int pageArrowY;
    public static Graphics graphics;
    public static javax.microedition.lcdui.Canvas canvas;
    private static Image buffer;
    /** Runnables from post() and input events as int[]{kind, a, b}, run on the loop thread. */
    private static Vector queue = new Vector();

    public static void init(MIDlet midlet) {
        Loop loop = new Loop();
        loop.setFullScreenMode(true);
        width = loop.getWidth();
        height = loop.getHeight();
        centerX = width >> 1;
        centerY = pageArrowY = height >> 1;
        buffer = Image.createImage(width, height);
        graphics = buffer.getGraphics();
        canvas = loop;
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(loop);
        new Thread(loop).start();
    }

    /** Runs r on the loop thread before the next frame. */
    public static void post(Runnable r) {
        queue.addElement(r);
    }

    /** Makes s the screen shown (the screen stack is left to GameCanvas.activate). */
    public static void setScreen(GameCanvas s) {
        GameCanvas old = GameCanvas.current;
        Popup.active.removeAllElements();
        if (old != null && old != s) {
            old.waitOverlay = null;
            old.onHide();
        }
        GameCanvas.current = s;
        if (s != null && s != old) {
            s.onActivate(null);
        }
    }

    /** One frame: queued work and input, update, paint, flush. */
    static void frame() {
        while (!queue.isEmpty()) {
            Object o = queue.elementAt(0);
            queue.removeElementAt(0);
            GameCanvas s = GameCanvas.current;
            try {
                if (o instanceof Runnable) {
                    ((Runnable) o).run();
                } else if (s != null) {
                    int[] e = (int[]) o;
                    if (e[0] == 0 && !s.handleKey(e[1])) {
                        s.onKeyEvent(0, e[1]);
                    } else if (e[0] == 1) {
                        s.onKeyEvent(1, e[1]);
                    } else if (e[0] == 2) {
                        s.pointerPressed(e[1], e[2]);
                    } else if (e[0] == 3) {
                        s.pointerDragged(e[1], e[2]);
                    } else if (e[0] == 4) {
                        s.pointerReleased(e[1], e[2]);
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        GameCanvas s = GameCanvas.current;
        if (canvas == null) {
            return;
        }
        if (s != null) {
            try {
                s.update();
                graphics.setClip(0, 0, width, height);
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                GameCanvas.current.draw();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        canvas.repaint();
        canvas.serviceRepaints();
        frameCount++;
    }

    /** The one real lcdui Canvas; its thread is the game loop (about 18 frames a second). */
    static final class Loop extends javax.microedition.lcdui.Canvas implements Runnable {

        public void run() {
            while (canvas == this) {
                long start = System.currentTimeMillis();
                frame();
                long rest = 55 - (System.currentTimeMillis() - start);
                try {
                    Thread.sleep(rest > 5 ? rest : 5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        protected void paint(Graphics g) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        protected void keyPressed(int code) {
            queue.addElement(new int[] {0, code, 0});
        }

        protected void keyReleased(int code) {
            queue.addElement(new int[] {1, code, 0});
        }

        protected void pointerPressed(int x, int y) {
            queue.addElement(new int[] {2, x, y});
        }

        protected void pointerDragged(int x, int y) {
            queue.addElement(new int[] {3, x, y});
        }

        protected void pointerReleased(int x, int y) {
            queue.addElement(new int[] {4, x, y});
        }
    }
}
