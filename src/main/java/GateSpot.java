import javax.microedition.lcdui.Graphics;

/**
 * A map exit: walking onto its area fires its command once (autoTrigger). An arrow at (x, y)
 * points the way out: dir 0 up, 1 down, 2 left, 3 right.
 */
public final class GateSpot extends Sprite {
	private int dir;

	public GateSpot(String name, int x, int y, Rect area, int dir, Command cmd) {
		super(name, x, y, y, area, cmd, false);
		this.dir = dir;
		this.autoTrigger = true;
	}

	public void draw(int offsetX, int offsetY) {
		super.draw(offsetX, offsetY);
		drawBody(offsetX, offsetY);
	}

	public void drawBody(int offsetX, int offsetY) {
		Graphics g = Display.graphics;
		int sx = x - offsetX;
		int sy = y - offsetY - bobOffset;
		int arrowSize = 6;
		g.setColor(0xffd020);
		if (dir == 0) g.fillTriangle(sx, sy - arrowSize, sx - arrowSize, sy + arrowSize, sx + arrowSize, sy + arrowSize);
		else if (dir == 1) g.fillTriangle(sx, sy + arrowSize, sx - arrowSize, sy - arrowSize, sx + arrowSize, sy - arrowSize);
		else if (dir == 2) g.fillTriangle(sx - arrowSize, sy, sx + arrowSize, sy - arrowSize, sx + arrowSize, sy + arrowSize);
		else g.fillTriangle(sx + arrowSize, sy, sx - arrowSize, sy - arrowSize, sx - arrowSize, sy + arrowSize);
		BitmapFont f = Event.defaultFont;
		f.drawString(g, name, dir == 3 ? sx - arrowSize : sx, sy - arrowSize - f.getHeight(), dir == 3 ? Graphics.RIGHT | Graphics.TOP : Graphics.HCENTER | Graphics.TOP);
	}
}
