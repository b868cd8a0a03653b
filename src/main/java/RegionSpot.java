/*
 * Marks a selectable map spot as a blue ellipse with a white rim and its name above it, drawn
 * relative to the scroll offset; its 36 by 24 hit box is centred on (x, y).
 */
import javax.microedition.lcdui.Graphics;

/**
 * A marked spot that lists the map's rooms or zones when selected (command 1103).
 */
public final class RegionSpot extends Sprite {
	public RegionSpot(int x, int y, String name, Command cmd) {
		super(name, x, y, y, new Rect(x - 18, y - 12, 36, 24), cmd, false);
	}

	public void draw(int offsetX, int offsetY) {
		super.draw(offsetX, offsetY);
		drawBody(offsetX, offsetY);
	}

	public void drawBody(int offsetX, int offsetY) {
		Graphics g = Display.graphics;
		int sx = x - offsetX;
		int sy = y - offsetY;
		g.setColor(0x2060d0);
		g.fillArc(sx - 9, sy - 5, 18, 10, 0, 360);
		g.setColor(0xffffff);
		g.drawArc(sx - 9, sy - 5, 18, 10, 0, 360);
		Event.defaultFont.drawString(g, name, sx, sy - 8 - Event.defaultFont.getHeight() - bobOffset, Graphics.HCENTER | Graphics.TOP);
	}
}
