import javax.microedition.lcdui.Graphics;

/**
 * Text written on the map at (x, y), top-centred; with a command it can be selected (the
 * home-name label of the own house renames it).
 */
public final class Label extends Sprite {
	public Label(String text, int x, int y, Command cmd) {
		super(text, x, y, y, new Rect(x - 20, y, 40, 14), cmd, false);
		int w = Event.defaultFont.stringWidth(text) + 8;
		if (w > 40) position = new Rect(-(w >> 1), 0, w, Event.defaultFont.getHeight() + 4);
	}

	public void draw(int offsetX, int offsetY) {
		super.draw(offsetX, offsetY);
		drawBody(offsetX, offsetY);
	}

	public void drawBody(int offsetX, int offsetY) {
		int sx = x - offsetX;
		int sy = y - offsetY;
		if (command != null) {
			Display.graphics.setColor(0xfff0c0);
			Display.graphics.fillRect(sx + position.x, sy, position.size.width, position.size.height);
		}
		Event.defaultFont.drawString(Display.graphics, name, sx, sy + 2, Graphics.HCENTER | Graphics.TOP);
	}
}
