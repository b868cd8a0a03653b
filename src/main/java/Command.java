/*
 * Binds an id, a label, an optional icon and an optional payload to the listener that handles
 * them. Widgets and menus call fire, which passes its argument straight to that listener.
 */
import javax.microedition.lcdui.Image;

public final class Command {
    public int commandId;
    public String label;
    public Object data;
    public ActionListener listener;
    public Image icon;

    public Command(String label, ActionListener listener) {
        this(-1, label, listener);
    }

    /**
     * commandId is set after chaining, since the delegate receives -1.
     */
    public Command(int commandId, String label, ActionListener listener) {
        this(-1, label, null, listener);
        this.commandId = commandId;
    }

    /**
     * data is set after chaining, so it keeps the payload that handlers read back, such as the
     * vehicle id or item name used by Dialogs for ids 301 and 302.
     */
    public Command(Object data, int commandId, String label, ActionListener listener) {
        this(commandId, label, null, listener);
        this.data = data;
    }

    public Command(int commandId, String label, Image icon, ActionListener listener) {
        this.commandId = commandId;
        this.label = label;
        this.icon = icon;
        this.listener = listener;
    }

    /**
     * Without a listener, firing does nothing. args reach handleCommand unchanged.
     */
    public final void fire(Object args) {
        if (listener != null) {
            listener.handleCommand(args);
        }
    }
}
