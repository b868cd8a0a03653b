import javax.microedition.lcdui.Graphics;

/**
 * A butterfly that wanders about: it flies from (startX, startY) toward (targetX, targetY), then
 * on to random points of its area (areaWidth x areaHeight from 0,0). On a map the area is
 * taken from the first target, the far corner of the map's spawn area.
 */
public final class MoveEffect extends Sprite {
	public int startX;
	public int startY;
	public int targetX;
	public int targetY;
	public int areaWidth;
	public int areaHeight;
	private long nextStep;
	private int wing;

	public MoveEffect() {
		super(new Rect(-4, -4, 8, 8));
		this.collidable = false;
	}

	public void update(long now) {
		super.update(now);
		if (now < nextStep) return;
		nextStep = now + 80L;
		wing ^= 1;
		if (areaWidth <= 0) {
			areaWidth = targetX > 0 ? targetX : 1;
			areaHeight = targetY > 0 ? targetY : 1;
		}
		if (x == targetX && y == targetY) {
			startX = x;
			startY = y;
			targetX = MathUtil.random(areaWidth);
			targetY = MathUtil.random(areaHeight);
		}
		x += x < targetX ? 1 : (x > targetX ? -1 : 0);
		y += y < targetY ? 1 : (y > targetY ? -1 : 0);
	}

	/** Draws the butterfly shifted by the scroll offset. */
	public void drawButterfly(int offsetX, int offsetY) {
		Graphics g = Display.graphics;
		int sx = x - offsetX;
		int sy = y - offsetY - bobOffset;
		int w = wing == 0 ? 4 : 2;
		g.setColor(0xf08030);
		g.fillTriangle(sx, sy, sx - w, sy - 3, sx - w, sy + 3);
		g.fillTriangle(sx, sy, sx + w, sy - 3, sx + w, sy + 3);
		g.setColor(0x202020);
		g.drawLine(sx, sy - 2, sx, sy + 2);
	}

	public void drawBody(int offsetX, int offsetY) {
		drawButterfly(offsetX, offsetY);
	}
}
