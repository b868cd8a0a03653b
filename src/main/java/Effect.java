import javax.microedition.lcdui.Graphics;

/**
 * Timed animation kept in GameCanvas.effects (or backgroundEffects). Each frame the screen calls
 * updateAnimation(now) while active and paints it; one that clears active is dropped.
 */
public abstract class Effect {
    public boolean active;

    public abstract void paint(Graphics g);

    public abstract void updateAnimation(long now);
}
