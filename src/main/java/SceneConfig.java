import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The layout of one map, read from /maps/N.txt. Lines of that file:
 * <pre>
 * size W H          map size in pixels
 * ground RRGGBB     ground colour
 * spawn W H         area (from 0,0) where wandering MoveEffects start
 * block X Y W H [P] area nobody walks on, except with passFlag P
 * tile W H RRGGBB [RRGGBB]  next tile picture: a plain box; a second colour makes it blink
 * put T X BASE [DY] tile picture T centred on X, bottom on BASE (+DY)
 * </pre>
 */
public final class SceneConfig {
	private static final int[] MAPS = { 1, 2, 3, 4, 5, 6, 10, 11 };
	private static Hashtable texts = new Hashtable();
	/** The map made last, the one on screen; only its tiles blink. */
	private static SceneConfig shown;
	private static int tick;

	public int width;
	public int height;
	public int spawnWidth;
	public int spawnHeight;
	/** {picture, centreX, baseY, yOffset}, sorted by baseY for depth. */
	public short[][] tiles;
	/** {w, h} by picture. */
	public int[][] tileSizes;
	public Image[] tileImages;
	private Image[][] frames;
	private int ground;
	/** x, y, w, h, passFlag per blocked area (passFlag -1: nobody passes). */
	private int[][] blocks;

	/** Reads every map file once at start. */
	public static void init() {
		for (int i = 0; i < MAPS.length; i++) {
			String text = Strings.readText("/maps/" + MAPS[i] + ".txt");
			if (text != null) texts.put(new Integer(MAPS[i]), text);
		}
	}

	/** Steps the blinking tiles of the map shown every eight frames. */
	public static void updateAll() {
		tick++;
		if (tick % 8 != 0 || shown == null) return;
		for (int k = 0; k < shown.frames.length; k++)
			shown.tileImages[k] = shown.frames[k][(tick >> 3) % shown.frames[k].length];
	}

	public SceneConfig(int mapId) {
		String text = (String) texts.get(new Integer(mapId));
		if (text == null) text = Strings.readText("/maps/" + mapId + ".txt");
		if (text == null) throw new IllegalArgumentException("no map " + mapId);
		Vector blockList = new Vector();
		Vector pictures = new Vector();
		Vector sizes = new Vector();
		Vector placed = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) end = text.length();
			Vector w = words(text.substring(start, end));
			start = end + 1;
			if (w.isEmpty()) continue;
			String key = (String) w.elementAt(0);
			if (key.equals("size")) {
				width = num(w, 1, 10);
				height = num(w, 2, 10);
			} else if (key.equals("ground")) {
				ground = num(w, 1, 16);
			} else if (key.equals("spawn")) {
				spawnWidth = num(w, 1, 10);
				spawnHeight = num(w, 2, 10);
			} else if (key.equals("block")) {
				blockList.addElement(new int[] { num(w, 1, 10), num(w, 2, 10), num(w, 3, 10), num(w, 4, 10), w.size() > 5 ? num(w, 5, 10) : -1 });
			} else if (key.equals("tile")) {
				int tw = num(w, 1, 10);
				int th = num(w, 2, 10);
				Image[] f = new Image[w.size() - 3];
				for (int k = 0; k < f.length; k++) f[k] = box(tw, th, num(w, 3 + k, 16));
				pictures.addElement(f);
				sizes.addElement(new int[] { tw, th });
			} else if (key.equals("put")) {
				placed.addElement(new short[] { (short) num(w, 1, 10), (short) num(w, 2, 10), (short) num(w, 3, 10), (short) (w.size() > 4 ? num(w, 4, 10) : 0) });
			}
		}
		blocks = new int[blockList.size()][];
		blockList.copyInto(blocks);
		frames = new Image[pictures.size()][];
		pictures.copyInto(frames);
		tileSizes = new int[sizes.size()][];
		sizes.copyInto(tileSizes);
		tileImages = new Image[frames.length];
		for (int k = 0; k < frames.length; k++) tileImages[k] = frames[k][0];
		tiles = new short[placed.size()][];
		// insertion sort by baseY, the order MapCanvas.paint merges with the sprites
		for (int i = 0; i < tiles.length; i++) {
			short[] t = (short[]) placed.elementAt(i);
			int j = i;
			while (j > 0 && tiles[j - 1][2] > t[2]) {
				tiles[j] = tiles[j - 1];
				j--;
			}
			tiles[j] = t;
		}
		shown = this;
	}

	private static Vector words(String line) {
		Vector v = new Vector();
		int i = 0;
		int n = line.length();
		while (i < n) {
			while (i < n && line.charAt(i) <= ' ') i++;
			int s = i;
			while (i < n && line.charAt(i) > ' ') i++;
			if (i > s) v.addElement(line.substring(s, i));
		}
		if (!v.isEmpty() && ((String) v.elementAt(0)).startsWith("#")) v.removeAllElements();
		return v;
	}

	private static int num(Vector w, int i, int radix) {
		return Integer.parseInt((String) w.elementAt(i), radix);
	}

	/** A plain box with a darker frame and roof band. */
	private static Image box(int w, int h, int color) {
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.setColor((color >> 1) & 0x7f7f7f);
		g.fillRect(0, 0, w, h > 12 ? 6 : 1);
		g.drawRect(0, 0, w - 1, h - 1);
		return img;
	}

	/** Fills the view with the ground colour, which is the same at every scroll. */
	public void paintGround(int scrollX, int scrollY) {
		Display.graphics.setColor(ground);
		Display.graphics.fillRect(0, 0, Display.width, Display.height);
	}

	public boolean isWalkable(int x, int y, byte passFlag) {
		if (x < 0 || y < 0 || x >= width || y >= height) return false;
		for (int i = 0; i < blocks.length; i++) {
			int[] b = blocks[i];
			if (b[4] != passFlag && x >= b[0] && y >= b[1] && x < b[0] + b[2] && y < b[1] + b[3]) return false;
		}
		return true;
	}

	/** True when the whole box lies on the map and touches no blocked area. */
	public boolean isFree(Rect r, byte passFlag) {
		if (r.x < 0 || r.y < 0 || r.x + r.size.width > width || r.y + r.size.height > height) return false;
		for (int i = 0; i < blocks.length; i++) {
			int[] b = blocks[i];
			if (b[4] != passFlag && r.intersects(new Rect(b[0], b[1], b[2], b[3]))) return false;
		}
		return true;
	}

	public void release() {
		if (shown == this) shown = null;
		tileImages = new Image[0];
		frames = new Image[0][];
		tiles = new short[0][];
	}
}
