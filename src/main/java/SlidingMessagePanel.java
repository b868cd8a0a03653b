/*
 * Shows a message in a box at the right edge that rises from the bottom header strip, stays for 3
 * seconds and sinks back. The constructor wraps and measures the text. start resets the position
 * and phase and adds the effect to the current game canvas's effects. Each updateAnimation call
 * moves the box 3 pixels or advances the phase, and paint draws the box at its current panelY.
 * Once the box is back down, active becomes false.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Slides a message box from the bottom, pauses 3 seconds, then slides back down
 */
public final class SlidingMessagePanel extends Effect {

    private String[] lines;

    private int panelWidth;
    private int panelHeight;
    private int panelX;
    private int panelY;

    private int shownY;

    private byte phase;
    private long startTime;

    public SlidingMessagePanel(String message) {
        // Lines wrap at half the display width.
        this.lines = Event.defaultFont.wrapText(message, Display.width >> 1);

        // The width is the widest line plus 4, which leaves 2 pixels on each side of the text
        // drawn at panelX + 2.
        this.panelWidth = Event.defaultFont.stringWidth(this.lines[0]) + 4;
        for (int i = 1; i < this.lines.length; i++) {
            int w = Event.defaultFont.stringWidth(this.lines[i]) + 4;
            if (w > this.panelWidth) {
                this.panelWidth = w;
            }
        }
        // Right-aligned to the display edge.
        this.panelX = Display.width - this.panelWidth;

        // One font height per line plus 2, since the text starts 1 pixel below the top.
        this.panelHeight = Event.defaultFont.getHeight() * this.lines.length + 2;
    }

    public final void start() {
        this.active = true;
        this.phase = 0;
        // Starts just above the bottom header strip. shownY is the top position once the panel is
        // fully raised.
        this.panelY = Display.height - Theme.headerHeight;
        this.shownY = (Display.height - Theme.headerHeight) - this.panelHeight;

        GameCanvas canvas = GameCanvas.current;
        // Without a current canvas the panel is not added to any effects list.
        if (canvas == null) {
            return;
        }
        canvas.effects.addElement(this);
    }

    public final void paint(Graphics g) {
        g.setColor(0xDAA402);
        g.fillRect(this.panelX, this.panelY, this.panelWidth, this.panelHeight);

        for (int i = 0; i < this.lines.length; i++) {
            Event.defaultFont.drawString(g, this.lines[i], this.panelX + 2, this.panelY + 1 + i * Event.defaultFont.getHeight(), 0);
        }
    }

    public final void updateAnimation(long now) {
        switch (this.phase) {
            case 0: {
                // Slide panel up into view
                if (MathUtil.abs(this.panelY - this.shownY) >= 3) {
                    // Moves 3 pixels per update. Within 3 pixels of shownY it snaps there, so a
                    // distance that is not a multiple of 3 never overshoots.
                    this.panelY -= 3;
                    return;
                }
                this.panelY = this.shownY;
                this.phase = 1;
                // The 3-second hold is measured from here.
                this.startTime = now;
                return;
            }
            case 1: {
                // Hold for 3 seconds
                if (now - this.startTime < 3000L) {
                    return;
                }
                this.phase = 2;
                return;
            }
            case 2: {
                // Slide panel back down
                if (MathUtil.abs((Display.height - Theme.headerHeight) - this.panelY) >= 3) {
                    // Moves back down in the same 3-pixel steps to the strip's top, then clears
                    // active.
                    this.panelY += 3;
                    return;
                }
                this.active = false;
                return;
            }
            default:
                return;
        }
    }
}
