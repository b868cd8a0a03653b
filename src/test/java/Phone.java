import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test driver: the real MIDlet in MicroEmulator's Headless mode, in this JVM, against the server
 * stand-in on a free loopback port. Input goes in as the device sends it; state is read on the
 * game loop thread.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static int port;

    /** Starts the server and the MIDlet once per JVM and waits for the name prompt. */
    public static synchronized void start() throws Exception {
        if (port != 0) {
            return;
        }
        port = GameServer.start(0);
        System.setProperty("server", "127.0.0.1:" + port);
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Game"});
        waitFor("name prompt", () -> GameCanvas.current instanceof ShopCanvas);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        idle();
    }

    public static void type(String text) throws Exception {
        for (int i = 0; i < text.length(); i++) {
            key(text.charAt(i));
        }
    }

    public static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        idle();
    }

    /** Fires a command the screens created, on the loop thread, as a click on item does. */
    public static void fire(Command cmd, Object item) throws Exception {
        onLoop(() -> {
            cmd.fire(new Object[] {cmd, item});
            return null;
        });
        idle();
    }

    /** Runs c on the game loop thread and returns its result. */
    public static <T> T onLoop(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<T>(c);
        Display.post(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /** Waits until the loop has run a few frames, so queued input has been handled. */
    static void idle() throws Exception {
        int frame = Display.frameCount;
        while (Display.frameCount < frame + 3 && Display.canvas != null) {
            Thread.sleep(10);
        }
    }

    public static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!onLoop(cond)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The command with this id in the menu open on the current screen. */
    public static Command menuCommand(int id) throws Exception {
        return onLoop(() -> {
            Popup m = GameCanvas.current.activeMenu;
            for (int i = 0; m != null && i < m.items.length; i++) {
                if (m.items[i].command != null && m.items[i].command.commandId == id) {
                    return m.items[i].command;
                }
            }
            throw new AssertionError("no command " + id + " in the open menu");
        });
    }

    /** The text of the dialog open on the current screen, or null. */
    public static String dialogText() throws Exception {
        return onLoop(() -> {
            Dialog d = GameCanvas.current.activeDialog;
            if (d == null) {
                return null;
            }
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < d.size(); i++) {
                if (d.get(i) instanceof TextLabel) {
                    b.append(((TextLabel) d.get(i)).text);
                }
            }
            return b.toString();
        });
    }

    /** From the name prompt: types the name, confirms, and waits for the first map. */
    public static MapCanvas login(String name) throws Exception {
        type(name);
        key(SOFT_LEFT);
        waitFor("first map", () -> GameCanvas.current instanceof MapCanvas);
        return ActionHandler.currentScene;
    }
}
