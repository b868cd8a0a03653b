/**
 * Modal panel shown over the current screen. The left soft key fires confirmCommand (or the
 * screen's left command when there is none), fire runs the focused item, the right soft key fires
 * cancelCommand or, without one, closes the dialog. Setting targetY below posY slides it in.
 */
public class Dialog extends ItemList {
    public Command confirmCommand, cancelCommand;
    public int targetY;
    /** Screen the dialog is shown on. */
    GameCanvas owner;

    public Dialog(int x, int y, int w, int h) {
        super(x, y, w, h);
        bordered = true;
    }

    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        targetY = y;
    }

    public void setVisible(boolean v) {
        if (v) {
            show();
        } else {
            close();
        }
    }

    /** Shows the dialog on top of the screen shown now. */
    public void show() {
        if (GameCanvas.current != null) {
            GameCanvas.current.push(this);
        }
    }

    public void close() {
        if (owner != null) {
            owner.removePanel(this);
        }
    }

    /** One step of the slide toward targetY. */
    void slide() {
        int d = targetY - posY;
        posY += d > 3 || d < -3 ? d / 3 : d;
    }
}
