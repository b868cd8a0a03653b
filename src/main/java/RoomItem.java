import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A piece of furniture of the own house. Its picture stands bottom-centred on (x, y).
 */
public final class RoomItem extends Sprite {
	public String key;
	public boolean placed;
	/** 0 while editing, 2 on a refused spot, 3 on a free one (RoomEditScreen). */
	public int placeState;
	/** Only layer 0 items block walking; higher layers hang on walls or lie on the floor. */
	public int layer;

	/** Without a picture a plain box is made, so the item can still be seen and tapped. */
	public RoomItem(String key, int x, int y, boolean placed, int layer, Image image) {
		this.key = key;
		this.name = key;
		this.x = x;
		this.y = y;
		this.placed = placed;
		this.layer = layer;
		if (image == null) {
			image = Image.createImage(24, 24);
			Graphics g = image.getGraphics();
			g.setColor(0x906030 + (key.hashCode() & 0x3f3f3f));
			g.fillRect(0, 0, 24, 24);
			g.setColor(0x402010);
			g.drawRect(0, 0, 23, 23);
		}
		this.image = image;
		int w = image.getWidth();
		int h = image.getHeight();
		this.position = new Rect(-(w >> 1), -h, w, h);
	}

	public void draw(int offsetX, int offsetY) {
		super.draw(offsetX, offsetY);
		drawBody(offsetX, offsetY);
	}

	public void drawBody(int offsetX, int offsetY) {
		Graphics g = Display.graphics;
		int sx = x - offsetX;
		int sy = y - offsetY;
		g.drawImage(image, sx, sy, Graphics.HCENTER | Graphics.BOTTOM);
		if (placeState >= 2) {
			g.setColor(placeState == 2 ? 0xff0000 : 0x00c000);
			g.drawRect(sx + position.x, sy + position.y, position.size.width - 1, position.size.height - 1);
		}
	}
}
