import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A player figure on a map: the local hero (ActionHandler.hero) or a remote actor. It is drawn
 * from plain shapes whose colours come from its appearance parts (tiles).
 */
public class Building extends Sprite {
	private static final int[] COLORS = { 0x3060c0, 0xc03030, 0x30a050, 0xe0a020, 0x8040b0, 0x208890, 0x704020, 0x202020 };
	/** Emote marks drawn in the bubble, by action id (1 cry, 2 lighting, 3 smile, 4 angry, 5 fight, 6 handshake, 7 kiss). */
	private static final String[] MARKS = { "", ":(", "/--", ":)", ":@", "x", "(y)", ":*" };

	public int id;
	public byte type;
	public int speed = 4;
	public int power;
	/** Packed status; Rect.unpack splits it. */
	public int status;
	public boolean busy;
	/** 0 on foot, 1 on a vehicle. */
	public int transportState;
	/** 2 when already a friend of the player. */
	public int friendStatus;
	/** 0 standing, 1 walking. */
	public int moveState;
	public boolean remote;
	public boolean placed;
	/** Foot box relative to x, y; the walk test probes its edges. */
	public Rect footprint = new Rect(-6, -3, 12, 3);
	public Tile[] tiles = new Tile[0];
	/** Vehicle picture while on a vehicle; null draws a plain cart. */
	public Image vehicle;

	private boolean left;
	private int[] path;
	private int pathIndex;
	private byte endFacing;
	private long stopTime;
	private long nextFrame;
	private int frame;
	private int emote;
	private long emoteEnd;
	private String sayText;
	private long sayEnd;
	private int shirt = COLORS[0];
	private int hair = COLORS[7];

	public Building(int id) {
		this.id = id;
		this.position = new Rect(-8, -34, 16, 34);
		this.collidable = true;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void rename(String name) {
		this.name = name;
	}

	public void setTiles(Tile[] parts, boolean keepOld) {
		if (parts == null) parts = new Tile[0];
		if (keepOld && this.tiles.length > 0) {
			Tile[] all = new Tile[this.tiles.length + parts.length];
			System.arraycopy(this.tiles, 0, all, 0, this.tiles.length);
			System.arraycopy(parts, 0, all, this.tiles.length, parts.length);
			parts = all;
		}
		this.tiles = parts;
	}

	/** Takes the colours from the parts and the bounds from the current position. */
	public void refresh() {
		if (tiles.length > 0) shirt = COLORS[Math.abs(tiles[0].id) % COLORS.length];
		if (tiles.length > 1) hair = COLORS[Math.abs(tiles[1].id) % COLORS.length];
		bounds.x = position.x + x;
		bounds.y = position.y + y;
		bounds.size.width = position.size.width;
		bounds.size.height = position.size.height;
	}

	/** Delay in ms before the next walk frame; negative steps at the next update. */
	public void setNextTick(int delay) {
		nextFrame = System.currentTimeMillis() + delay;
	}

	public boolean facingLeft() {
		return left;
	}

	public void moveTo(int tx, int ty) {
		if (tx != x) left = tx < x;
		x = tx;
		y = ty;
		moveState = 1;
		stopTime = 0;
	}

	/** A negative or past time stops at once, a later one at that time. */
	public void stopMoving(long when) {
		if (when < 0 || when <= System.currentTimeMillis()) {
			moveState = 0;
			path = null;
			stopTime = 0;
		} else {
			stopTime = when;
		}
	}

	/** Walks the relayed path: x,y pairs in order, then faces left (0) or right (1). */
	public void followPath(byte facing, int[] points) {
		path = points;
		pathIndex = 0;
		endFacing = facing;
		moveState = 1;
	}

	public void say(String text) {
		sayText = text;
		sayEnd = System.currentTimeMillis() + 4000L;
	}

	public void play(int action) {
		emote = action;
		emoteEnd = System.currentTimeMillis() + 2000L;
	}

	/** Puts who on (on true) or off its vehicle. */
	public void setRiding(Building who, Image picture, boolean on) {
		who.vehicle = picture;
		who.transportState = on ? 1 : 0;
	}

	public void update(long now) {
		if (stopTime != 0 && now >= stopTime) stopMoving(-1L);
		if (path != null && now >= nextFrame) {
			int tx = path[pathIndex];
			int ty = path[pathIndex + 1];
			int dx = tx - x;
			int dy = ty - y;
			if (dx != 0) left = dx < 0;
			x += Math.abs(dx) <= speed ? dx : (dx < 0 ? -speed : speed);
			y += Math.abs(dy) <= speed ? dy : (dy < 0 ? -speed : speed);
			if (x == tx && y == ty) {
				pathIndex += 2;
				if (pathIndex + 1 >= path.length) {
					path = null;
					moveState = 0;
					left = endFacing == 0;
				}
			}
		}
		if (now >= nextFrame) {
			frame = moveState != 0 ? frame + 1 : 0;
			nextFrame = now + 60L;
		}
		super.update(now);
	}

	public void draw(int offsetX, int offsetY) {
		super.draw(offsetX, offsetY);
		drawBody(offsetX, offsetY);
	}

	public void drawBody(int offsetX, int offsetY) {
		Graphics g = Display.graphics;
		int sx = x - offsetX;
		int sy = y - offsetY;
		int step = (frame >> 1) % 2 == 0 ? 0 : 2;
		if (transportState == 1) {
			if (vehicle != null) {
				g.drawImage(vehicle, sx, sy, Graphics.HCENTER | Graphics.BOTTOM);
			} else {
				g.setColor(0x505050);
				g.fillRoundRect(sx - 13, sy - 9, 26, 9, 6, 6);
			}
		}
		g.setColor(0x303040);
		g.fillRect(sx - 5, sy - 11 + step, 4, 11 - step);
		g.fillRect(sx + 1, sy - 11 + 2 - step, 4, 9 + step);
		g.setColor(shirt);
		g.fillRect(sx - 6, sy - 23, 12, 13);
		g.setColor(0xf0c8a0);
		g.fillArc(sx - 5, sy - 33, 10, 10, 0, 360);
		g.setColor(hair);
		g.fillArc(sx - 5, sy - 34, 10, 8, 0, 180);
		g.fillRect(left ? sx - 5 : sx + 2, sy - 29, 3, 2);
		BitmapFont f = Event.defaultFont;
		long now = System.currentTimeMillis();
		int top = sy - 36 - f.getHeight();
		if (name != null) f.drawString(g, name, sx, top, Graphics.HCENTER | Graphics.TOP);
		String bubble = null;
		if (sayText != null && now < sayEnd) bubble = sayText;
		else if (emote != 0 && now < emoteEnd) bubble = emote < MARKS.length ? MARKS[emote] : "(s)";
		if (bubble != null) {
			int w = f.stringWidth(bubble) + 6;
			int h = f.getHeight() + 4;
			top -= h + 2;
			g.setColor(0xffffff);
			g.fillRoundRect(sx - (w >> 1), top, w, h, 6, 6);
			g.setColor(0);
			g.drawRoundRect(sx - (w >> 1), top, w, h, 6, 6);
			f.drawString(g, bubble, sx, top + 2, Graphics.HCENTER | Graphics.TOP);
		}
	}
}
