/*
 * Holds a map object at a world point (x, y), with a position rect relative to that point and an
 * absolute bounds rect. update rebuilds bounds from position and advances a bob offset every 50
 * ms. draw paints the shared shadow image at ground level, lifted by the bob offset. hitTest
 * checks a screen point against the image area, which is anchored at its bottom centre on (x, y).
 * drawBody does nothing here.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	public String name;
	public Command command;
	public int x;// 当前被放置的x
	public int y;
	public int baseY;
	public Rect position;//相对定位
	public Rect bounds = new Rect(0, 0, 0, 0);//绝对定位
	public boolean hidden = false;
	public boolean selected = false;
	public int bobOffset = 1;
	private int bobStep = 1;
	/**
	 * Must share a clock with the time passed to update, which is compared against it.
	 */
	private long lastBobTime = System.currentTimeMillis();
	public boolean active = true;
	public boolean collidable = true;
	public Image image;
	/** Fires command once when the hero walks onto it (MapCanvas.update); triggered until he steps off. */
	public boolean autoTrigger;
	public boolean triggered;

	public Sprite() {
	}

	public Sprite(Rect rect) {
		position = rect;
	}

	public Sprite(String name, int posX, int groundY, int posY,
			Rect position, Command command, boolean dynamic) {
		this.name = name;
		this.x = posX;
		this.y = posY;
		// baseY is the distance from y down to the ground, so draw can add it back to place the
		// shadow at groundY.
		this.baseY = groundY - this.y;
		// Converts the absolute rect to one relative to (posX, posY); position.x 120 with posX 100
		// gives relX 20.
		int relX = position.x - this.x;
		int relY = position.y - this.y;
		int width = position.size.width;
		int height = position.size.height;
		this.position = new Rect(relX, relY, width, height);
		this.command = command;
		this.hidden = false;
		// Sprites built this way are not collidable.
		this.collidable = false;
	}

	public void drawBody(int offsetX, int offsetY) {
	}

	public void update(long now) {
		// bounds is only refreshed here, so getBounds returns the state from the last update call.
		this.bounds.x = position.x + this.x;
		this.bounds.y = position.y + this.y;
		this.bounds.size.width = position.size.width;
		this.bounds.size.height = position.size.height;
		// bob up and down, one step every 50 ms
		if (now - lastBobTime > 50L) {
			lastBobTime = now;
			this.bobOffset += bobStep;
			// Starting at offset 1 with step 1, the offset goes 2 (flip), 1, 0, -1 (flip), 0, 1,
			// 2, so it cycles between -1 and 2.
			if (this.bobOffset < 0 || this.bobOffset > 1)
				this.bobStep *= -1;
		}
	}

	public void draw(int offsetX, int offsetY) {
		// The shadow is horizontally centred on x, and its bottom edge sits at y + baseY minus
		// bobOffset.
		Display.graphics.drawImage(Game.shadowImage, this.x - offsetX, -offsetY
				+ this.y + this.baseY - Game.shadowImage.getHeight()
				- bobOffset, Graphics.HCENTER | Graphics.TOP);
	}

	public final boolean hitTest(int screenX, int screenY, int offsetX, int offsetY) {
		if (this.image == null)
			return false;
		// The test region spans half the image width on each side of x and the full image height
		// above y, with every edge excluded. With width 20, x 100 and offset 0, only screenX
		// values 91 to 109 hit.
		if (screenX > this.x - offsetX - (this.image.getWidth() >> 1)
				&& screenX < this.x - offsetX + (this.image.getWidth() >> 1)
				&& screenY > this.y - offsetY - (this.image.getHeight())
				&& screenY < this.y - offsetY){
			return true;	
		}
		return false;
	}

	/**
	 * out needs at least four slots, which are filled with x, y, width and height.
	 */
	public void getBounds(int[] out) {
		out[0] = this.bounds.x;
		out[1] = this.bounds.y;
		out[2] = this.bounds.size.width;
		out[3] = this.bounds.size.height;
	}
}
